/*
 * Stand-in for Firebase Remote Config, which is not served here: fetchAndActivate reads the
 * key/value JSON object at "remote-config" under the base address of the Java system property
 * rtl.api (the app's stand-in server) and activates it; getString and getLong answer from what was
 * activated, "" and 0 for a missing key.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private JSONObject activated = new JSONObject();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                String base = System.getProperty("rtl.api", "https://api.radio.example/");
                HttpURLConnection connection = (HttpURLConnection) new URL(base + "remote-config").openConnection();
                connection.setConnectTimeout(10000);
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    activated = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
                result.setResult(true);
            } catch (Exception e) {
                result.setException(e);
            }
        }).start();
        return result.getTask();
    }

    public String getString(String key) {
        return activated.optString(key, "");
    }

    public long getLong(String key) {
        return activated.optLong(key, 0);
    }
}
