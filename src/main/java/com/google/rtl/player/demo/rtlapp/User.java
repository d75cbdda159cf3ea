/*
 * Keeps one signed-in account's tokens and profile in static fields, fetching them from a token
 * endpoint and a profile endpoint and copying them into private SharedPreferences. login posts a
 * password grant. Its success handler sets the tokens and expiry, starts getUserDetail, and saves;
 * getUserDetail's own handler then fills the profile and saves again. refresh trades the refresh
 * token for new tokens and calls logout if that fails, while logout blanks the fields and saves.
 * retrieveLoginParams restores the fields, and both it and storeLoginParams recompute
 * isUserLogged.
 */
package com.google.rtl.player.demo.rtlapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.rtl.player.demo.R;
import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * All account state is static, so the process holds a single user, and the success callbacks
     * write these fields directly.
     */
    private static String username = "";
    private static String password = "";
    public static String firstName = "";
    private static String familyName = "";
    private static int comMemId = 0;
    private static boolean isUnderAge;
    private static boolean isActive;
    private static String accessToken = "";
    private static String refreshToken = "";
    public static String expirationDateUTC = "";
    /**
     * Cached result of checkIfUserIsLogged. Within this class it is recomputed only by
     * storeLoginParams and retrieveLoginParams, so it can stay true after the expiry passes until
     * one of them runs again.
     */
    public static boolean isUserLogged = false;

    public static void storeLoginParams(){

        // Writes every field except password under the keys retrieveLoginParams reads back.
        // apply() writes in the background, so the flag below comes from the in-memory fields, not
        // the stored copy.
        SharedPreferences.Editor userData = RTL1025.applicationContext.getSharedPreferences(RTL1025.LOGINPARAMS,Context.MODE_PRIVATE).edit();
        userData.putString("username",username);
        userData.putString("accessToken",accessToken);
        userData.putString("refreshToken",refreshToken);
        userData.putString("expirationDate", expirationDateUTC);
        userData.putInt("comMemId",comMemId);
        userData.putString("firstName",firstName);
        userData.putString("familyName",familyName);
        userData.putBoolean("isUnderAge",isUnderAge);
        userData.putBoolean("isActive",isActive);
        userData.apply();

        isUserLogged = checkIfUserIsLogged();

    }

    public static void retrieveLoginParams(){

        // Missing keys fall back to empty strings, zero and false, so on a first launch the access
        // token is empty and the user counts as not logged in.
        SharedPreferences userData = RTL1025.applicationContext.getSharedPreferences(RTL1025.LOGINPARAMS,Context.MODE_PRIVATE);
        username = userData.getString("username","");
        accessToken = userData.getString("accessToken","");
        refreshToken = userData.getString("refreshToken","");
        expirationDateUTC = userData.getString("expirationDate","");
        comMemId = userData.getInt("comMemId",0);
        firstName = userData.getString("firstName","");
        familyName = userData.getString("familyName","");
        isUnderAge = userData.getBoolean("isUnderAge",false);
        isActive = userData.getBoolean("isActive",false);

        isUserLogged = checkIfUserIsLogged();
    }

    public static boolean checkIfUserIsLogged(){
        Date now = new Date();
        now.setTime(System.currentTimeMillis());

        // The && short-circuits, so an empty expiry string left by logout is never parsed. The
        // expiry must be strictly later than now; if expires_in is missing, optInt gives 0 and the
        // expiry is set to the moment the response arrived.
        return !accessToken.equals("") && Utils.readUTCDate(expirationDateUTC).compareTo(now) > 0;
    }

    public static void login(final String username, final String password){
        AsyncHttpClient currentClient = new AsyncHttpClient();
        // Ten-second connect timeout; the grant parameters below go in a form-encoded body.
        currentClient.setConnectTimeout(10000);
        currentClient.addHeader("Content-Type","application/x-www-form-urlencoded");

        RequestParams params = new RequestParams();
        params.add("grant_type", "password");
        params.add("username", username);
        params.add("password", password);
        currentClient.post(RtlConfig.TokenService, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Save credentials
                User.username = username;
                User.password = password;
                String json = new String(response, StandardCharsets.UTF_8);
                try {
                    JSONObject data = new JSONObject(json);
                    // optString yields an empty string when the key is absent, which keeps
                    // checkIfUserIsLogged false.
                    User.accessToken = data.optString("access_token");
                    User.refreshToken = data.optString("refresh_token");
                    // For example, expires_in 3600 gives now plus 3,600,000 ms. The 1000L keeps
                    // the product in long arithmetic, since int would overflow above about
                    // 2,147,483 seconds.
                    int expirationSeconds = data.optInt("expires_in");
                    Date expirationDate = new Date();
                    expirationDate.setTime(System.currentTimeMillis() + expirationSeconds*1000L);
                    User.expirationDateUTC = Utils.writeUTCDate(expirationDate);

                    // accessToken must already be set, because getUserDetail copies it into its
                    // Bearer header when called. The fetch is asynchronous, so the save below
                    // stores the profile fields still held from before; getUserDetail saves again
                    // once the profile arrives.
                    getUserDetail();

                    // Store login params
                    storeLoginParams();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // A failed login only shows a message; fields and stored data stay unchanged.
                Toast.makeText(RTL1025.applicationContext, RTL1025.applicationContext.getString(R.string.verify_username_password), Toast.LENGTH_LONG).show();
                Log.d("ZZZ",e.getMessage());
            }
        });
    }

    public static void logout(){
        // reset data
        username = "";
        password = "";
        firstName = "";
        familyName = "";
        isUnderAge = false;
        isActive = false;
        accessToken = "";
        refreshToken = "";
        expirationDateUTC = "";

        // comMemId is not reset above, so this event carries the id of the account just signed
        // out, and the stored id keeps that value.
        Utils.traceFirebaseEvent("user_logout","comMemId",comMemId);

        // store data
        storeLoginParams();
    }

    public static void refresh(){
        AsyncHttpClient currentClient = new AsyncHttpClient();
        currentClient.setConnectTimeout(10000);
        currentClient.addHeader("Content-Type","application/x-www-form-urlencoded");

        RequestParams params = new RequestParams();
        params.add("grant_type", "refresh_token");
        // Sends the refresh token currently in memory, which is an empty string after logout or on
        // a first launch.
        params.add("refresh_token", refreshToken);

        currentClient.post(RtlConfig.TokenService, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response, StandardCharsets.UTF_8);
                try {
                    JSONObject data = new JSONObject(json);
                    User.accessToken = data.optString("access_token");
                    User.refreshToken = data.optString("refresh_token");
                    int expirationSeconds = data.optInt("expires_in");
                    Date expirationDate = new Date();
                    expirationDate.setTime(System.currentTimeMillis() + expirationSeconds * 1000L);
                    User.expirationDateUTC = Utils.writeUTCDate(expirationDate);
                    // Unlike login, refresh does not fetch the profile again; only the tokens and
                    // expiry change before saving.
                    Utils.traceFirebaseEvent("user_refresh","comMemId",comMemId);
                    // Store login params
                    storeLoginParams();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                Toast.makeText(RTL1025.applicationContext, RTL1025.applicationContext.getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                Log.d("ZZZ", e.getMessage());
                // Any refresh failure, including a timeout, clears the session and stores the
                // blank state.
                User.logout();
            }
        });
    }

    public static void getUserDetail(){
        AsyncHttpClient currentClient = new AsyncHttpClient();
        currentClient.setConnectTimeout(10000);
        currentClient.addHeader("Content-Type","application/json");
        // The header is built from the token at call time, so a call made before any login or
        // refresh sends an empty bearer value.
        currentClient.addHeader("Authorization","Bearer " + User.accessToken);

        currentClient.get(RtlConfig.CommunityDetailService, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String json = new String(response, StandardCharsets.UTF_8);
                try {
                    JSONObject o = new JSONObject(json);
                    JSONObject data = o.optJSONObject("data");
                    // Missing keys default to 0, empty strings and false.
                    comMemId = data.optInt("id");
                    firstName = data.optString("name");
                    familyName = data.optString("familyName");
                    isUnderAge = data.optBoolean("isUnderAge");
                    isActive = data.optBoolean("active");

                    // The login event fires only here, after the profile arrives, so it carries
                    // the real comMemId.
                    Utils.traceFirebaseEvent("user_login","comMemId",comMemId);

                    // Store login params
                    storeLoginParams();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // A failed profile fetch shows the credentials message, although the tokens from
                // login have already been saved.
                Toast.makeText(RTL1025.applicationContext, RTL1025.applicationContext.getString(R.string.verify_username_password), Toast.LENGTH_LONG).show();
                Log.d("ZZZ",e.getMessage());
            }
        });
    }
}
