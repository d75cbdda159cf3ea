/*
 * Stand-in for Google Mobile Ads' PublisherAdRequest (an ad service, not rebuilt): keeps its
 * custom targeting.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public class PublisherAdRequest {
    public final Bundle customTargeting;

    private PublisherAdRequest(Bundle customTargeting) {
        this.customTargeting = customTargeting;
    }

    public static class Builder {
        private final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(customTargeting);
        }
    }
}
