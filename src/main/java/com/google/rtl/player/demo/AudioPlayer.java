/*
 * Plays one audio stream with ExoPlayer, using a progressive source for URLs that contain ".mp3"
 * and HLS for all others. prepare builds a fresh player and passes the URL to setSource; start and
 * pause then switch playback on and off, taking and letting go of a wake lock and a Wi-Fi lock.
 * For HLS streams the player also sends ID3 text frames to the registered MetadataListener and, on
 * a playback error, rebuilds itself from the stored URL and resumes. seekTo, position and
 * setSource use the player without a null check, so prepare has to run first.
 */
package com.google.rtl.player.demo;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;

public class AudioPlayer implements Player.EventListener {

  private BandwidthMeter bandwidthMeter;
  private SimpleExoPlayer player;
  /**
   * Set only by start and pause, and only when a player exists, so it tracks the requested state
   * rather than whether audio is actually sounding.
   */
  public boolean isPlaying;
  /**
   * Last URL given to prepare; onPlayerError rebuilds the player from it.
   */
  private String streamUrl;
  /**
   * Set through setContext and read only when the MP3 player is built.
   */
  private Context context;
  /**
   * Both locks are reference counted, so each acquire in start is matched by at most one release
   * in pause.
   */
  private PowerManager.WakeLock powerlock;
  private WifiManager.WifiLock wifilock;

  /**
   * addListener replaces the whole list, so it holds at most the most recently added listener.
   */
  private ArrayList<MetadataListener> listeners = new ArrayList<>();

  public interface MetadataListener {
    void onMetadataChange(String value);
  }

  /* metodi pubblici */

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    // Releases the failed player, prepares a new one from the stored URL with its position reset,
    // and resumes playing. Only the HLS branch of prepare registers this listener, so errors on
    // MP3 streams never reach this method.
    this.player.release();
    prepare(this.streamUrl, true);
    this.player.setPlayWhenReady(true);
  }

  @Override
  public void onLoadingChanged(boolean isLoading) {
  }

  @Override
  public void onPositionDiscontinuity(int reason) {
  }

  @Override
  public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
  }

  public void seekTo(long millis) {
    // Seeks within window 0, the first window of the single prepared source.
    this.player.seekTo(0, millis);
  }

  public long position() {
    return this.player.getCurrentPosition();
  }

  public void addListener(MetadataListener listener) {
    listeners = new ArrayList<>();
    listeners.add(listener);
  }

  /**
   * Each call creates a new player and releases the previous one. The locks are made by the first
   * call and kept, so a lock that start holds is never replaced.
   */
  public void prepare(String streamUrl, boolean resetPosition) {

    try {
      // Reads system services through the application context kept on RTL1025, which
      // AudioStreamService.onCreate fills in if it is null; any failure here is only logged, and
      // the lock stays null.
      PowerManager powerManager = (PowerManager)RTL1025.applicationContext.getSystemService(Context.POWER_SERVICE);
      if (powerlock == null)
        powerlock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RTL:AudioStreamServicePowerlock");
      powerlock.setReferenceCounted(true);
    } catch(Exception e) {
      Log.e("ZZZ", "AudioPlayer Powerlock non creato");
    }

    try {
      WifiManager wifiManager = (WifiManager)RTL1025.applicationContext.getSystemService(Context.WIFI_SERVICE);
      if (wifilock == null)
        wifilock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AudioStreamServiceWifilock");
      wifilock.setReferenceCounted(true);
    } catch(Exception e) {
      Log.e("ZZZ", "AudioPlayer Wifilock non creato");
    }

    this.streamUrl = streamUrl;
    // The old player is released before the field is overwritten, so its playback stops and its
    // resources are freed.
    if (this.player != null)
      this.player.release();

    boolean isMp3 = false;
    // For example, "live.mp3" takes the progressive branch and "live.m3u8" the HLS branch; a null
    // URL, or one of four characters or fewer, counts as not MP3.
    if (this.streamUrl != null && this.streamUrl.length() > 4)
      isMp3 = this.streamUrl.contains(".mp3");

    if (isMp3) {
      AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
      DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
      DefaultLoadControl loadControl = new DefaultLoadControl();
      // Built with the context from setContext, and with no listener or metadata output, so this
      // branch gets neither error recovery nor metadata callbacks.
      this.player = new SimpleExoPlayer.Builder(this.context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

      if(null != this.streamUrl){
        setSource(this.streamUrl, resetPosition);
      }
    } else {
      AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
      DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
      this.player = new SimpleExoPlayer.Builder(RTL1025.applicationContext).setTrackSelector(trackSelector).build();
      this.player.addListener(this);

      this.player.addMetadataOutput(new MetadataOutput() {
        @Override
        public void onMetadata(Metadata metadata) {
          try {
            // Reads only the first entry as an ID3 text frame; empty metadata or any other frame
            // type throws, the exception is swallowed, and no listener is called.
            TextInformationFrame entry = (TextInformationFrame) metadata.get(0);
            for (int k = 0; k < listeners.size(); k++)
              listeners.get(k).onMetadataChange(entry.value);
          }catch(Exception e){
            // in questo caso non ritorno nulla
          }
        }
      });

      if(null != this.streamUrl){
        setSource(this.streamUrl, resetPosition);
      }
    }
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
  }

  @Override
  public void onSeekProcessed() {
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
  }

  /**
   * Acquires the locks even when no player exists; while they are held, the CPU and Wi-Fi stay
   * awake during playback.
   */
  public void start() {
    if ( powerlock != null ) {
      powerlock.acquire();
    }
    if ( wifilock != null ) {
      wifilock.acquire();
    }
    if ( this.player != null ) {
      this.isPlaying = true;
      this.player.setPlayWhenReady(true);
    }
  }

  public void pause() {
    // Each lock is released only while held, because releasing an unheld reference-counted lock
    // throws.
    if ( powerlock != null && powerlock.isHeld() ) {
      powerlock.release();
    }
    if ( wifilock != null && wifilock.isHeld() ) {
      wifilock.release();
    }
    if ( this.player != null ) {
      this.isPlaying = false;
      this.player.setPlayWhenReady(false);
    }
  }

  /**
   * Pauses, which lets the locks go, and releases the player for good.
   */
  public void release() {
    pause();
    // The field still points at the released instance afterwards, so only a new prepare makes the
    // player usable again.
    if (this.player != null)
      this.player.release();
  }

  public void setVolume(float volume) {
    if (player != null)
      player.setVolume(volume);
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public void setSource(String streamUrl, boolean resetPosition) {

    boolean isMp3 = false;
    if (streamUrl != null && streamUrl.length() > 4)
      isMp3 = streamUrl.contains(".mp3");

    // A new data source factory, with an RTL user agent, is built on every call.
    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(RTL1025.applicationContext,
        Util.getUserAgent(RTL1025.applicationContext, "RTL"), (TransferListener) bandwidthMeter);

    // This is the MediaSource representing the media to be played.
    BaseMediaSource mediaSource = null;
    if (isMp3)
      mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
          .createMediaSource(Uri.parse(streamUrl));
    else
      mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
          .createMediaSource(Uri.parse(streamUrl));

    // The three-argument prepare resets both position and state to the start; the one-argument
    // form keeps the player's current position.
    if (resetPosition)
      player.prepare(mediaSource, true, true);
    else
      player.prepare(mediaSource);
  }

}
