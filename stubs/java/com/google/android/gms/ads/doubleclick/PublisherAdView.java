/*
 * Stand-in for Google Mobile Ads' PublisherAdView (an ad service, not rebuilt): a plain view that
 * keeps the last request and shows no ad.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {
    public PublisherAdRequest lastRequest;

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public void loadAd(PublisherAdRequest request) {
        lastRequest = request;
    }
}
