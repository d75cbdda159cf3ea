package com.google.rtl.player.demo;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.rtl.player.demo.rtlapp.RtlConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers: dates as the services send them (ISO 8601 in UTC), Firebase tracing, text
 * clean-up and the car UI check.
 */
public class Utils {
    private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private static long firebaseSessionStart = 0;
    private static String firebaseSessionType = "";

    /**
     * Reads "2024-05-07T10:00:00Z" (anything after the seconds is ignored) or "2024-05-07" as UTC.
     * Text that is neither, "" included, gives the epoch, so it is never null.
     */
    public static Date readUTCDate(String utc) {
        Date date = parse(utc, UTC_PATTERN, true);
        if (date == null) date = parse(utc, DAY_PATTERN, true);
        return date != null ? date : new Date(0);
    }

    public static String writeUTCDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN + "'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The UTC date in local time, in outFormat; "" when the text is no date.
     */
    public static String convertUTCDate(String utc, String outFormat) {
        if (parse(utc, UTC_PATTERN, true) == null && parse(utc, DAY_PATTERN, true) == null) return "";
        return new SimpleDateFormat(outFormat, Locale.ITALY).format(readUTCDate(utc));
    }

    /**
     * A local date from inFormat ("" for the services' own format, with or without the time) to
     * outFormat; the text as it was when it does not parse.
     */
    public static String convertDate(String date, String inFormat, String outFormat) {
        Date parsed = inFormat.equals("") ? parse(date, UTC_PATTERN, false) : parse(date, inFormat, false);
        if (parsed == null && inFormat.equals("")) parsed = parse(date, DAY_PATTERN, false);
        return parsed != null ? new SimpleDateFormat(outFormat, Locale.ITALY).format(parsed) : date;
    }

    private static Date parse(String text, String pattern, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return text == null ? null : format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static void traceFirebaseEvent(String event, String param, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(param, value);
        logFirebaseEvent(event, bundle);
    }

    public static void traceFirebaseEvent(String event, String param, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(param, value);
        logFirebaseEvent(event, bundle);
    }

    private static void logFirebaseEvent(String event, Bundle bundle) {
        if (RtlConfig.firebaseAnalytics != null) RtlConfig.firebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Opens a listening session; stopFirebaseSession logs it with its length in seconds.
     */
    public static void storeFirebaseData(boolean isAudio) {
        firebaseSessionStart = System.currentTimeMillis();
        firebaseSessionType = isAudio ? "audio" : "video";
    }

    public static void stopFirebaseSession() {
        if (firebaseSessionStart == 0) return;
        Bundle bundle = new Bundle();
        bundle.putLong("seconds", (System.currentTimeMillis() - firebaseSessionStart) / 1000);
        firebaseSessionStart = 0;
        logFirebaseEvent("session_" + firebaseSessionType, bundle);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * "Morning Show (replica)" gives "Morning Show".
     */
    public static String stripParenthesis(String text) {
        return text.replaceAll("\\s*\\([^)]*\\)", "").trim();
    }

    public static String stripHtmlTags(String html) {
        return html.replaceAll("<[^>]*>", "").trim();
    }

    /**
     * The relative luminance, 0 (black) to 1 (white), of the pixel (x, y) of the image the view
     * shows, in the image's own size.
     */
    public static float getPixelLuminance(ImageView view, int x, int y) {
        Drawable drawable = view.getDrawable();
        int width = Math.max(drawable.getIntrinsicWidth(), x + 1);
        int height = Math.max(drawable.getIntrinsicHeight(), y + 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(x, y);
        return (0.2126f * Color.red(pixel) + 0.7152f * Color.green(pixel) + 0.0722f * Color.blue(pixel)) / 255f;
    }
}
