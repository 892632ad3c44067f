/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the plug-in calls. */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Not in the real SDK: the stand-in's load rule, and the base of its full-screen ads. A shown ad
 * is a full-screen dialog that stays until the person closes it; tapping the ad is a click.
 */
public abstract class AdStandIn {
    /** What the stand-in earns for each impression, in micros of a dollar. */
    static final long VALUE_MICROS = 1000;

    private final String adUnitId;
    private OnPaidEventListener paidListener;
    private FullScreenContentCallback callback;
    private boolean shown = false;

    protected AdStandIn(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * On the main looper's next turn, a well-formed unit id (ca-app-pub-digits/digits) loads and
     * anything else fails.
     */
    public static void loadLater(String adUnitId, Runnable onLoaded, Consumer<LoadAdError> onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
                onLoaded.run();
            } else {
                onFailed.accept(new LoadAdError(1, "Invalid ad unit id: " + adUnitId));
            }
        });
    }

    public static AdValue paidValue() {
        // Every impression earns this same fixed value, where the real SDK reports each one's own.
        return new AdValue(1, "USD", VALUE_MICROS);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad once; onWatched, if any, runs when the person closes it. */
    protected void present(Activity activity, Runnable onWatched) {
        if (shown || activity == null || activity.isFinishing()) {
            callback.onAdFailedToShowFullScreenContent(shown
                    ? new AdError(1, "The ad has already been shown.")
                    : new AdError(3, "No activity to show the ad in."));
            return;
        }
        shown = true;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView ad = new TextView(activity);
        ad.setText("Ad " + adUnitId);
        ad.setOnClickListener(v -> callback.onAdClicked());
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close);
        layout.addView(ad);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(d -> {
            if (onWatched != null) {
                onWatched.run();
            }
            callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        // The real SDK shows an ad with no content callback or paid listener set; here both must
        // be set first, and a repeat show or a missing activity also needs the callback.
        paidListener.onPaidEvent(paidValue());
    }
}
