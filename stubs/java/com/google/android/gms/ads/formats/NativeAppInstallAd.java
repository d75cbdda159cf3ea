/*
 * Stand-in for Google Mobile Ads' NativeAppInstallAd (an ad service, not rebuilt).
 */
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
