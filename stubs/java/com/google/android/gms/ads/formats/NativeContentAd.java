/*
 * Stand-in for Google Mobile Ads' NativeContentAd (an ad service, not rebuilt).
 */
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {
    public abstract List<NativeAd.Image> getImages();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
