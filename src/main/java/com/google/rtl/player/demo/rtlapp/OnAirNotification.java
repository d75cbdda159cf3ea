/*
 * Turns a NowOnAir into the two texts of the on-air notification and posts it. The RemoteViews,
 * the Notification.Builder and the NotificationManager live in static fields of RTL1025 and are
 * made on the first call only, so each later call changes the texts on the same objects and posts
 * again under one id.
 */
package com.google.rtl.player.demo.rtlapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.google.rtl.player.demo.HomePhone;
import com.google.rtl.player.demo.R;
import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.Utils;

/**
 * The now-on-air notification: artist and title for a song, show and speakers otherwise, posted on
 * the app's channel.
 */
public class OnAirNotification {
    /**
     * Posting again under this one id replaces the notification already shown instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 112;

    public static void sendNotification(NowOnAir nowOnAir) {
        Context context = RTL1025.applicationContext;
        // Only the cart types "Music" and "Video" show artist and title; any other type, ""
        // included, shows the show.
        boolean isSong = nowOnAir.CartType.equals("Music") || nowOnAir.CartType.equals("Video");
        String title = isSong ? nowOnAir.SongArtistName
                : (nowOnAir.ShowName.equals("") ? context.getString(R.string.application_name) : Utils.stripParenthesis(nowOnAir.ShowName));
        // The speakers get the prefix "con " only when present: "Giulia" gives "con Giulia", while
        // "" leaves the line empty.
        String text = isSong ? nowOnAir.SongTitle : (nowOnAir.ShowSpeakers.equals("") ? "" : "con " + nowOnAir.ShowSpeakers);

        if (RTL1025.notificationView == null)
            RTL1025.notificationView = new RemoteViews(context.getPackageName(), R.layout.on_air_notification);
        // The custom layout shows the title in capitals, while setContentTitle below keeps it as
        // given.
        RTL1025.notificationView.setTextViewText(R.id.notificationTitle, title.toUpperCase());
        RTL1025.notificationView.setTextViewText(R.id.notificationText, text);

        if (RTL1025.notificationBuilder == null) {
            RTL1025.notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, RtlConfig.notificationChannelId)
                    : new Notification.Builder(context);
            // These are set once with the builder; setOnlyAlertOnce keeps each repost for a new
            // song from sounding again while the notification is still showing.
            RTL1025.notificationBuilder.setSmallIcon(R.drawable.notificationlogo)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, HomePhone.class), 0));
        }
        RTL1025.notificationBuilder.setContent(RTL1025.notificationView)
                .setContentTitle(title)
                .setContentText(text);

        if (RTL1025.notifyManager == null)
            RTL1025.notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RTL1025.notifyManager.notify(NOTIFICATION_ID, RTL1025.notificationBuilder.build());
    }
}
