/*
 * Stand-in for the YouTube player API, which is not served: an Intent for the YouTube app carrying
 * the video id; it fails to start where no YouTube app is installed.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis,
                                           boolean autoplay, boolean lightboxMode) {
        return new Intent(Intent.ACTION_VIEW)
                .setPackage("com.google.android.youtube")
                .putExtra("video_id", videoId)
                .putExtra("developer_key", developerKey)
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode);
    }
}
