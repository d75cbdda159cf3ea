/*
 * Runs as a foreground service that keeps the device and Wi-Fi awake and owns an AudioPlayer;
 * bound clients reach it through a binder that returns the service itself. onCreate fills in the
 * shared application context if it is missing, acquires the service's own wake and Wi-Fi locks,
 * records whether the screen is large, and posts the ongoing notification. onStartCommand starts
 * playback only for a non-empty URL, and onDestroy undoes these steps. These locks are separate
 * objects from the ones AudioPlayer creates in prepare, though they use the same tags.
 */
package com.google.rtl.player.demo;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.google.rtl.player.demo.rtlapp.RtlConfig;

public class AudioStreamService extends Service {

  private PowerManager.WakeLock powerlock;
  private WifiManager.WifiLock wifilock;
  public class AudioStreamServiceBinder extends Binder {
    /**
     * Clients in the same package cast the returned binder to this class and call this method to
     * reach the service and its public player.
     */
    AudioStreamService getService() {
      // Restituisce un riferimento al servizio per l'utilizzo da parte del client
      return AudioStreamService.this;
    }
  }

  private IBinder audioStreamServiceBinder = new AudioStreamServiceBinder();
  /**
   * Created with the service, so the null check in onStartCommand matters only if a caller sets
   * this public field to null.
   */
  public AudioPlayer player = new AudioPlayer();

  private String streamUrl = "";

  public AudioStreamService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.d("ZZZ", "audioStreamServiceBinder onBind -> bound");
    return audioStreamServiceBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d("ZZZ", "audioStreamServiceBinder onUnbind -> unbound");
    // Returning true asks the system to call onRebind when clients bind again; onRebind is not
    // overridden here.
    return true;
  }

  @Override
  public void onCreate() {
    // AudioPlayer reads system services through this shared context, so it is set here in case the
    // service starts before anything else has set it.
    if (RTL1025.applicationContext == null)
      RTL1025.applicationContext = AudioStreamService.this.getApplicationContext();

    PowerManager powerManager = (PowerManager)RTL1025.applicationContext.getSystemService(Context.POWER_SERVICE);
    // Held for the whole life of the service. Exceptions are ignored, which can leave the field
    // null; onDestroy checks for that.
    try {
      this.powerlock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RTL:AudioStreamServicePowerlock");
      this.powerlock.setReferenceCounted(true);
      this.powerlock.acquire();
    }catch (Exception e)
    {}

    WifiManager wifiManager = (WifiManager)RTL1025.applicationContext.getSystemService(WIFI_SERVICE);
    try {
      this.wifilock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AudioStreamServiceWifilock");
      this.wifilock.setReferenceCounted(true);
      this.wifilock.acquire();
    }catch (Exception e)
    {}

    // Keeps only the size bits of screenLayout, so both LARGE and XLARGE count as a tablet.
    RTL1025.isTablet = ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    if (RtlConfig.notificationChannelId == null)
      RtlConfig.notificationChannelId = "RTL1025";

    // From Android O a notification must name a channel, which is why there are two builders; both
    // post under id 111 and open HomePhone when tapped.
    if (RTL1025.currentApiVersion >= Build.VERSION_CODES.O) {
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomePhone.class), 0);
      startForeground(111, new Notification.Builder(this, RtlConfig.notificationChannelId)
          .setOngoing(true)
          .setContentTitle(getResources().getString(R.string.application_name))
          .setContentText(getResources().getString(R.string.application_claim))
          .setSmallIcon(R.drawable.notificationlogo)
          .setCategory(Notification.CATEGORY_SERVICE)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setContentIntent(pendingIntent)
          .build());
    }
    else {
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomePhone.class), 0);
      startForeground(111,
          new Notification.Builder(this)
              .setVibrate(new long[]{0})
              .setContentTitle(getResources().getString(R.string.application_name))
              .setContentText(getResources().getString(R.string.application_claim))
              .setSmallIcon(R.drawable.notificationlogo)
              .setContentIntent(pendingIntent)
              .build());
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(this.player == null)
      this.player = new AudioPlayer();

    // The stream URL field is only ever the empty string here, and an empty URL can't play: the
    // player's error handler would rebuild it from the same URL without end. So only a set URL is
    // prepared and started.
    if (!this.streamUrl.equals("")) {
      this.player.prepare(this.streamUrl, false);
      this.player.start();
    }
    // START_STICKY asks the system to recreate the service after it is killed and call this method
    // again, possibly with a null intent, which is not read here.
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() {
    if ( powerlock != null && powerlock.isHeld() )
      powerlock.release();

    if ( wifilock != null && wifilock.isHeld() )
      wifilock.release();

    // Locks are released before leaving the foreground; the player is paused, then released.
    stopForeground(true);
    // release calls pause again; the isHeld checks inside it leave the locks untouched on that
    // second pass.
    this.player.pause();
    this.player.release();
  }

}
