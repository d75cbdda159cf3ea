package com.google.rtl.player.demo.rtlapp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what is on air from a station's metadata JSON (the format is in the README), fetched from
 * its metadata URL or carried in the stream's ID3 text frame.
 */
public class PlayerViewController {

    /** True when the last text read differs from the one before it. */
    public static boolean hasChanged = false;
    public static String lastMetadataFetched = "";

    /**
     * Blocks while it reads the URL, so it must run off the main thread. A failed read changes
     * nothing and gives an empty NowOnAir.
     */
    public static NowOnAir fetchMetadata(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return processMetadata(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e("PlayerViewController", url + ": " + e.getMessage());
            hasChanged = false;
            return new NowOnAir();
        }
    }

    /**
     * Text that is not a JSON object changes nothing and gives an empty NowOnAir.
     */
    public static NowOnAir processMetadata(String text) {
        NowOnAir nowOnAir = new NowOnAir();
        try {
            JSONObject metadata = new JSONObject(text);
            nowOnAir.CartType = metadata.optString("cartType");

            JSONObject present = metadata.optJSONObject("present");
            nowOnAir.isPresent = present != null;
            if (present != null) {
                nowOnAir.SongArtistName = present.optString("artist");
                nowOnAir.SongTitle = present.optString("title");
                nowOnAir.SongCoverUrl = present.optString("cover");
                nowOnAir.ElementDuration = present.optInt("duration");
                nowOnAir.SongiTunesUrl = present.optString("itunes");
            }

            JSONObject show = metadata.optJSONObject("show");
            nowOnAir.isShow = show != null;
            if (show != null) {
                nowOnAir.ShowName = show.optString("name");
                nowOnAir.ShowSpeakers = show.optString("speakers");
                nowOnAir.ShowPictureUrl = show.optString("picture");
            }

            JSONObject future = metadata.optJSONObject("future");
            nowOnAir.isFuture = future != null;
            if (future != null) {
                nowOnAir.FutureCartType = future.optString("cartType");
                nowOnAir.FutureSongArtistName = future.optString("artist");
                nowOnAir.FutureSongTitle = future.optString("title");
            }
        } catch (JSONException e) {
            Log.e("PlayerViewController", "not metadata: " + text);
            hasChanged = false;
            return new NowOnAir();
        }
        hasChanged = !text.equals(lastMetadataFetched);
        lastMetadataFetched = text;
        return nowOnAir;
    }
}
