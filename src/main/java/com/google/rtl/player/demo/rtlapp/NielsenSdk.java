/*
 * Creates the Nielsen AppSdk from a fixed JSON config and stores it in RtlConfig.nielsenAppSdk for
 * other code to use. If the config cannot be built, the error is logged and the field is left
 * unchanged.
 */
package com.google.rtl.player.demo.rtlapp;

import android.util.Log;

import com.google.rtl.player.demo.RTL1025;
import com.nielsen.app.sdk.AppSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NielsenSdk class for initializing Nielsen
 */
public class NielsenSdk {

	public void initialize () {
		try {
			JSONObject appSdkConfig = new JSONObject().put("appid", "YOUR_NIELSEN_APP_ID")
					.put("appversion", "5.2.2")
					.put("appname", "RTL 102.5")
					.put("sfcode", "it");
			RtlConfig.nielsenAppSdk = new AppSdk(RTL1025.applicationContext, appSdkConfig, null);
		} catch (JSONException ex) {
			Log.e("ZZZ-Nielsen", "Couldn\u2019t prepare JSONObject for appSdkConfig", ex);
		}

	}

}
