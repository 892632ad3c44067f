/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the plug-in calls. */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    public static final int MEDIA_ASPECT_RATIO_LANDSCAPE = 2;
    public static final int MEDIA_ASPECT_RATIO_PORTRAIT = 3;

    public static class Builder {
        /**
         * Settings are dropped here; the real builder keeps them.
         */
        public Builder setMediaAspectRatio(int mediaAspectRatio) {
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
