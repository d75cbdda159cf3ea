package com.google.rtl.player.demo.rtlapp.adv;

import android.app.Activity;
import android.util.Log;
import android.util.Xml;
import android.view.ViewGroup;

import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;

/**
 * Plays the pre-roll named by the VAST answer at RtlConfig.vastUrl (its first MediaFile) in the
 * VideoPlayer, then hands over to the home screen: when the ad ends or fails, when there is none,
 * or when the pre-roll is turned off.
 */
public class VideoPlayerController {

    private final Activity activity;
    private final VideoPlayer videoPlayer;
    private boolean dismissed = false;

    public VideoPlayerController(Activity activity, VideoPlayer videoPlayer, ViewGroup adUiContainer) {
        this.activity = activity;
        this.videoPlayer = videoPlayer;
    }

    /**
     * With skipPreroll, or with the pre-roll turned off, it goes straight on to the home screen.
     */
    public void play(boolean skipPreroll) {
        if (skipPreroll || !RTL1025.isPrerollEnabled) {
            dismiss();
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(10000);
        client.get(RtlConfig.vastUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String mediaFile = firstMediaFile(new String(response, StandardCharsets.UTF_8));
                if (mediaFile.equals("")) {
                    dismiss();
                    return;
                }
                videoPlayer.addPlayerCallback(new VideoPlayer.PlayerCallback() {
                    public void onPlay() {
                    }

                    public void onPause() {
                    }

                    public void onResume() {
                    }

                    public void onError() {
                        dismiss();
                    }

                    public void onCompleted() {
                        dismiss();
                    }
                });
                videoPlayer.disablePlaybackControls();
                videoPlayer.setVideoPath(mediaFile);
                videoPlayer.play();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                dismiss();
            }
        });
    }

    /**
     * The text of the first MediaFile element, or "" when the XML has none or does not parse.
     */
    static String firstMediaFile(String vast) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(vast));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("MediaFile"))
                    return parser.nextText().trim();
            }
        } catch (Exception e) {
            Log.e("VideoPlayerController", "VAST: " + e.getMessage());
        }
        return "";
    }

    private void dismiss() {
        if (dismissed) return;
        dismissed = true;
        videoPlayer.stopPlayback();
        activity.finish();
        VideoPrerollPlayer.dismissAndPlay();
    }
}
