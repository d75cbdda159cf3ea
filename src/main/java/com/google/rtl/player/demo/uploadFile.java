/*
 * An AsyncTask whose background step reads the first map passed to execute, builds the request and
 * posts it with SyncHttpClient, so the answer is in before doInBackground returns.
 */
package com.google.rtl.player.demo;

import android.os.AsyncTask;

import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Sends the contest video and the entrant's fields as one multipart POST to
 * RtlConfig.ContestUploadUrl. The result is the HTTP status, or 0 when nothing could be sent.
 */
public class uploadFile extends AsyncTask<HashMap<String, String>, Void, Integer> {

    @SafeVarargs
    @Override
    protected final Integer doInBackground(HashMap<String, String>... params) {
        HashMap<String, String> fields = params[0];
        RequestParams request = new RequestParams();
        try {
            // A map without "selectedMediaPath" makes new File throw NullPointerException, and a
            // path with no file gives FileNotFoundException; both give 0 with nothing sent.
            request.put("file", new File(fields.get("selectedMediaPath")), fields.get("selectedMediaMimeType"));
        } catch (FileNotFoundException | NullPointerException e) {
            return 0;
        }
        for (String key : new String[]{"Name", "FamilyName", "Email", "Mobile"})
            request.put(key, fields.get(key));

        // A one-element array, since the anonymous handler can write into a final local but cannot
        // reassign it.
        final int[] status = {0};
        // true puts the handler in synchronous mode, so its callbacks run on this background
        // thread, which has no Looper, before post returns.
        new SyncHttpClient().post(RtlConfig.ContestUploadUrl, request, new AsyncHttpResponseHandler(true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                status[0] = statusCode;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                status[0] = statusCode;
            }
        });
        return status[0];
    }
}
