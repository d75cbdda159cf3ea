/*
 * Stand-in for Google Mobile Ads' NativeContentAdView (an ad service, not rebuilt): a plain frame.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {
    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageView(View view) {
    }

    public void setNativeAd(NativeAd ad) {
    }
}
