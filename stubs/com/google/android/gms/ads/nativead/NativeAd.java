/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the plug-in calls. */
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdStandIn;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * The stand-in's native ad. NativeAdView reports its impression and clicks through here; a
 * destroyed ad reports nothing more.
 */
public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /** The stand-in's icon: one solid blue square. */
    public static class Image {
        public Drawable getDrawable() {
            return new ColorDrawable(Color.BLUE);
        }
    }

    private final AdListener adListener;
    private OnPaidEventListener paidListener;
    private boolean destroyed = false;

    public NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getHeadline() {
        return "Stand-in native ad";
    }

    public String getBody() {
        return "An ad served by the stand-in.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public Image getIcon() {
        return new Image();
    }

    public MediaContent getMediaContent() {
        return new MediaContent();
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    /**
     * Only stops later reports here; the real destroy also frees the ad's resources.
     */
    public void destroy() {
        destroyed = true;
    }

    void recordImpression() {
        if (!destroyed) {
            adListener.onAdImpression();
            // Needs a paid listener set first, which the real SDK does not.
            paidListener.onPaidEvent(AdStandIn.paidValue());
        }
    }

    void recordClick() {
        if (!destroyed) {
            adListener.onAdClicked();
        }
    }
}
