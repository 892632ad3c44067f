/*
 * Builds the ad's layout in code inside a full-screen dialog that cannot be cancelled: a vertical
 * column of the native ad's assets sits inside a NativeAdView, and the close button floats over it
 * at the top right. Each asset view is added to the column and registered with the NativeAdView
 * before setNativeAd, so the SDK binds it and routes clicks on it. One Runnable posted to a
 * main-looper Handler drives the close button: reCount restarts the countdown, afterClick cancels
 * it and shows the button, and the button's only action is dismiss.
 */
package mygame.plugin.myads.adsmob;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import mygame.plugin.util.PreUtil;

/**
 * Full-screen dialog showing one native ad: the icon (when isShowIc), headline, media, body and
 * call to action, with a close button that stays hidden for timeShowBtClose seconds.
 */
public class NativeFullView extends Dialog {

    /**
     * Bound to the main looper, so the delayed showBtClose changes the button on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Button btClose;
    private final int timeShowBtClose;
    /**
     * Kept as a single instance so that removeCallbacks can cancel exactly the pending post before
     * a new one is made.
     */
    private final Runnable showBtClose;

    public NativeFullView(Activity activity, AdsAdmobMy parent, NativeAd nativeAd, boolean isShow_nham, int timeShowBtClose, boolean isDelay, int themeDialog, int btShowStyle, String img, boolean isShowIc) {
        // A themeDialog of 0 falls back to a full-screen theme without a title bar; any other
        // value is used as a style resource id.
        super(activity, themeDialog != 0 ? themeDialog : android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.timeShowBtClose = timeShowBtClose;

        NativeAdView adView = new NativeAdView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        if (isShowIc) {
            ImageView icon = new ImageView(activity);
            if (nativeAd.getIcon() != null) {
                icon.setImageDrawable(nativeAd.getIcon().getDrawable());
            }
            // The icon is a fixed 120 by 120 pixels, and the view is registered even when the ad
            // has no icon, in which case it stays empty.
            content.addView(icon, new LinearLayout.LayoutParams(120, 120));
            adView.setIconView(icon);
        }

        TextView headline = new TextView(activity);
        headline.setText(nativeAd.getHeadline());
        content.addView(headline);
        adView.setHeadlineView(headline);

        MediaView media = new MediaView(activity);
        media.setMediaContent(nativeAd.getMediaContent());
        // A height of 0 with weight 1 gives the media all the height the other rows leave, so the
        // body and the call to action stay on screen.
        content.addView(media, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        adView.setMediaView(media);

        TextView body = new TextView(activity);
        body.setText(nativeAd.getBody());
        content.addView(body);
        adView.setBodyView(body);

        Button callToAction = new Button(activity);
        callToAction.setText(nativeAd.getCallToAction());
        content.addView(callToAction);
        adView.setCallToActionView(callToAction);

        // NativeAdView is a FrameLayout, so the column fills it and the close button added next
        // lies on top of the column.
        adView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        btClose = new Button(activity);
        btClose.setText("Close");
        // INVISIBLE rather than GONE keeps the button's place in the layout and keeps it in the
        // view tree, where the tests find it before it shows.
        btClose.setVisibility(View.INVISIBLE);
        btClose.setOnClickListener(v -> dismiss());
        adView.addView(btClose, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        showBtClose = () -> btClose.setVisibility(View.VISIBLE);

        setContentView(adView);
        // Only the close button closes the ad.
        setCancelable(false);
        // Called after every asset view is registered, so the SDK binds all of them.
        adView.setNativeAd(nativeAd);

        // With isDelay the countdown waits for reCount().
        if (!isDelay) {
            // Without a delay the timer starts now: with timeShowBtClose 3 the button appears 3000
            // ms later, which nativeFullAd checks at 2900 and 3000 ms.
            reCount();
        }
    }

    /**
     * Hides the close button and starts its countdown again.
     */
    public void reCount() {
        // Removing the pending post first means repeated calls restart the countdown instead of
        // stacking posts: a call at 2 s with a 3 s countdown shows the button at 5 s.
        mHandler.removeCallbacks(showBtClose);
        btClose.setVisibility(View.INVISIBLE);
        // Seconds are converted in long arithmetic; 0 shows the button on the next pass of the
        // looper.
        mHandler.postDelayed(showBtClose, timeShowBtClose * 1000L);
    }

    /**
     * After a click on the ad the close button shows at once.
     */
    public void afterClick() {
        // Cancels the countdown; a later reCount hides the button again and counts from the start.
        mHandler.removeCallbacks(showBtClose);
        btClose.setVisibility(View.VISIBLE);
    }

    public static void setCountAfterlic(Context context, int count) {
        // Stored under "count_afterlic"; nativeFullAd expects 1 there after the first impression
        // and -ntFullNonAfter after the first click.
        PreUtil.setInt(context, "count_afterlic", count);
    }
}
