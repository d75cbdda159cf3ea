package com.google.rtl.player.demo.rtlapp;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * GETs a JSON service and hands the answer to the listeners with the call's tag: an array, or the
 * array under "data", to onLoadedArray; an object under "data", or any other object, to
 * onLoadedObject. A failed request or an answer that is not JSON reports nothing.
 */
public class CallAPI {

    public interface Listener {
        void onLoadedArray(JSONArray jsonArray, String tag);
        void onLoadedObject(JSONObject jsonObject, String tag);
    }

    private final ArrayList<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void execute(String url) {
        execute(url, url);
    }

    public void execute(String url, final String tag) {
        // A path without a scheme, as the bundled assets give, is taken from the base address.
        if (!url.contains("://")) url = RtlConfig.BaseUrl + url;
        // A client for each call, as the app's other requests have: a client keeps each request's
        // connection in one context, so calls that overlap on one client could take another's.
        new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    Object json = new JSONTokener(new String(response, StandardCharsets.UTF_8)).nextValue();
                    Object data = json instanceof JSONObject ? ((JSONObject) json).opt("data") : null;
                    if (data instanceof JSONArray || data instanceof JSONObject) json = data;
                    for (Listener listener : new ArrayList<>(listeners)) {
                        if (json instanceof JSONArray) listener.onLoadedArray((JSONArray) json, tag);
                        else if (json instanceof JSONObject) listener.onLoadedObject((JSONObject) json, tag);
                    }
                } catch (JSONException e) {
                    Log.e("CallAPI", tag + ": " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                Log.e("CallAPI", tag + ": " + statusCode);
            }
        });
    }
}
