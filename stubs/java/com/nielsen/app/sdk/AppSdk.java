/*
 * Stand-in for the Nielsen app SDK (a measurement service, not served): keeps its config and the
 * metadata it is given; the opt-out address is built from the config, under the base address of
 * the Java system property rtl.api.
 */
package com.nielsen.app.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppSdk {
    private final JSONObject config;
    public final List<JSONObject> loadedMetadata = new ArrayList<>();
    public boolean closed;

    public AppSdk(Context context, JSONObject config, Object notifier) {
        this.config = config;
    }

    public void loadMetadata(JSONObject metadata) {
        loadedMetadata.add(metadata);
    }

    public void close() {
        closed = true;
    }

    public String userOptOutURLString() {
        return Uri.parse(System.getProperty("rtl.api", "https://api.radio.example/") + "nielsen/optout").buildUpon()
                .appendQueryParameter("appid", config.optString("appid"))
                .appendQueryParameter("sfcode", config.optString("sfcode"))
                .build().toString();
    }
}
