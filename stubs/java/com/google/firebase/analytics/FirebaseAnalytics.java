/*
 * Stand-in for Firebase Analytics, which is not served here: it keeps the user properties and the
 * events it is given and writes each to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public final Map<String, String> userProperties = new HashMap<>();
    public final List<String> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.d("FirebaseAnalytics", "property " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
        Log.d("FirebaseAnalytics", "event " + name + " " + params);
    }
}
