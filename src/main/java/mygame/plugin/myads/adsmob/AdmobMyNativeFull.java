/*
 * Loads a native ad for a placement and shows it full screen in a NativeFullView dialog, reporting
 * each ad event to the IFAdsAdmobMy callback with a type code of 30 when the icon option is on and
 * 3 otherwise. load fetches the ad through an AdLoader and keeps it in nativeFullAd.
 * showWithDialog wraps it in a dialog and registers for activity-resume events through
 * AppOpenManager while the dialog is open. Dismissal destroys the ad, clears isLoaded and hides
 * black bars that, from API 28, cover the display cutout insets; those insets and bars are static
 * and shared by all instances.
 */
package mygame.plugin.myads.adsmob;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import mygame.plugin.openad.AppOpenManager;
import mygame.plugin.openad.MyAppLifecycle;
import mygame.plugin.util.PreUtil;

public class AdmobMyNativeFull extends AdmobMyBaseFull implements MyAppLifecycle {

    /**
     * Cutout safe insets in pixels, read at most once per process by addBg4Ad. The value -1 means
     * not yet read, and it stays -1 when the window gave no insets or cutout, so the read is tried
     * again on the next show.
     */
    static int sSafeTop = -1;
    static int sSafeBottom = -1;
    static int sSafeLeft = -1;
    static int sSafeRight = -1;

    /**
     * Black bars covering the cutout insets. They are created once per activity and reused across
     * its shows.
     */
    static View blackSafeTop;
    static View blackSafeBottom;
    static View blackSafeLeft;
    static View blackSafeRight;
    static ViewGroup parentBlackSafeAreaView;

    /**
     * Handed to NativeFullView on each show; showWithDialog overwrites it with its argument.
     */
    private int timeShowBtClose = 3;
    /**
     * 0 requests portrait media; any other value requests landscape.
     */
    private int orient = 0;

    NativeAd nativeFullAd = null;
    NativeFullView mDialogNativeFull = null;

    /**
     * Unit id and mediation adapter class of the last loaded ad. They are set only on a successful
     * load and are used in the show, click, impression, paid and dismiss reports.
     */
    String adUnitId = "";
    String adNet = "";

    /**
     * True once a click has been counted for the current impression; onAdImpression resets it, so
     * only the first click per impression updates the stored click count.
     */
    boolean isHandleClick = false;
    /**
     * Clicks since the current show while auto-close is on. showWithDialog resets it to 0, and
     * onActivityResume closes the dialog only when it is exactly 1.
     */
    int flagClick4AutoClose = 0;

    AdsAdmobMy mAdParent;

    /**
     * Delay option of the current show; onActivityResume consumes it once to make the dialog
     * recount.
     */
    boolean mIsDelay = false;
    boolean mIsShowIc = false;
    /**
     * Type code passed to every callback; the constructor sets it from the icon option.
     */
    int typeAdNtFull = 3;

    public AdmobMyNativeFull(Activity act, String placement, AdsAdmobMy parent, int orient, boolean isShowIc, IFAdsAdmobMy callBack) {
        this.activity = act;
        this.mCb = callBack;
        this.placement = placement;
        this.mAdParent = parent;
        this.orient = orient;
        this.mIsShowIc = isShowIc;

        if (isShowIc) {
            typeAdNtFull = 30;
        } else {
            typeAdNtFull = 3;
        }

    }


    /**
     * Runs only while registered, which showWithDialog does for the time the dialog is open. With
     * ntFullAutoClose set, returning to the activity after exactly one click closes the dialog; a
     * second click raises the count to 2, and the close is then skipped.
     */
    @Override
    public void onActivityResume(Activity activity) {
        if (mIsDelay) {
            mIsDelay = false;
            reCount();
        }

        if (mAdParent.ntFullAutoClose && flagClick4AutoClose == 1) {
            // The Handler posts to the calling thread's looper and closes 600 ms later. The
            // dismiss listener also calls hideNativeFull, and a repeated call finds nothing left
            // to destroy.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mDialogNativeFull != null) {
                        mDialogNativeFull.dismiss();
                    }
                    hideNativeFull();
                }
            }, 600);

        }
    }

    /**
     * Requests a native ad unless a request is in flight or a loaded ad is waiting.
     */
    public void load(String adUnitId) {

        if (!isLoading && !isLoaded) {
            AdsAdmobMy.log("full nt " + placement + " load=" + adUnitId);
            isLoading = true;
            isLoaded = false;

            // Destroys any ad still held before it is replaced.
            if (nativeFullAd != null) {
                nativeFullAd.destroy();
                nativeFullAd = null;
            }

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(false)
                    .setCustomControlsRequested(true)
                    .build();

            NativeAdOptions.Builder adOp;

            if (orient == 0) {
                AdsAdmobMy.log("full nt " + placement + " load " + "MediaAspectRatio.PORTRAIT");
                adOp = new NativeAdOptions.Builder().setMediaAspectRatio(NativeAdOptions.MEDIA_ASPECT_RATIO_PORTRAIT);
            } else {
                AdsAdmobMy.log("full nt " + placement + " load " + "MediaAspectRatio.LANDSCAPE");
                adOp = new NativeAdOptions.Builder().setMediaAspectRatio(NativeAdOptions.MEDIA_ASPECT_RATIO_LANDSCAPE);
            }


            // The video options go onto whichever aspect-ratio builder was chosen above.
            adOp.setVideoOptions(videoOptions);

            // Inside this lambda, this is the enclosing instance, so this.adUnitId is the field. A
            // bare adUnitId, here and in the listener below, is the load parameter that shadows
            // it.
            AdLoader adLoader = new AdLoader.Builder(activity, adUnitId).forNativeAd(nativeAd -> {
                if (activity != null) {
                    // An ad that arrives after the activity is destroyed is destroyed at once, and
                    // the flags are reset without any callback, so the next load call is accepted.
                    if (activity.isDestroyed()) {
                        nativeAd.destroy();
                        isLoading = false;
                        isLoaded = false;
                        nativeFullAd = null;
                        return;
                    }
                }

                String mediaDetail = AdsAdmobMy.getNetAd(nativeAd.getResponseInfo());
                AdsAdmobMy.log("full nt " + placement + " onloaded me=" + mediaDetail);
                isLoading = false;
                isLoaded = true;
                nativeFullAd = nativeAd;

                this.adUnitId = adUnitId;
                this.adNet = nativeFullAd.getResponseInfo().getMediationAdapterClassName();

                mCb.onLoaded(typeAdNtFull, placement, this.adUnitId, this.adNet);

                // Reads nativeFullAd when the event fires. The value is sent as 1000 times the
                // micros, so 1,200 micros become 1,200,000.
                nativeFullAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {

                        AdsAdmobMy.log("full nt " + placement + " onPaidEvent=" + adValue.getValueMicros() + "-" + adValue.getCurrencyCode());

                        String mediaDetail = AdsAdmobMy.getNetAd(nativeFullAd.getResponseInfo());

                        mCb.onPaidEvent(
                                typeAdNtFull,
                                placement,
                                AdmobMyNativeFull.this.adUnitId,
                                mediaDetail,
                                adValue.getPrecisionType(),
                                adValue.getCurrencyCode(),
                                1000 * adValue.getValueMicros()
                        );
                    }
                });

            }).withAdListener(new AdListener() {
                // Clears the flags so a later load is accepted, and reports the parameter unit id
                // because the field may still name an earlier ad.
                public void onAdFailedToLoad(LoadAdError adError) {
                    AdsAdmobMy.log("full nt " + placement + " onload id=" + adUnitId + " fail err=" + adError.getCode() + "-" + adError.getMessage());
                    isLoading = false;
                    isLoaded = false;
                    nativeFullAd = null;

                    mCb.onLoadFail(typeAdNtFull, placement, adUnitId, adError.getCode() + "-" + adError.getMessage());
                }

                public void onAdOpened() {
                    AdsAdmobMy.log("full nt " + placement + " onAdOpened");
                }

                // Each impression adds one to the stored mem_co_imp_ntf count, re-arms first-click
                // counting and passes 1 to NativeFullView.setCountAfterlic.
                public void onAdImpression() {
                    AdsAdmobMy.log("full nt " + placement + " onAdImpression");

                    if (activity != null) {
                        int count = PreUtil.getInt(activity, "mem_co_imp_ntf", 0);
                        count++;
                        PreUtil.setInt(activity, "mem_co_imp_ntf", count);
                    }

                    isHandleClick = false;
                    NativeFullView.setCountAfterlic(activity, 1);

                    mCb.onImpresstion(typeAdNtFull, placement, AdmobMyNativeFull.this.adUnitId, adNet);
                }

                @Override
                public void onAdSwipeGestureClicked() {
                    AdsAdmobMy.log("full nt " + placement + " onAdSwipeGestureClicked");
                }

                // Every click is reported and forwarded to an open dialog. The stored
                // mem_co_click_ntf count and the setCountAfterlic call run only for the first
                // click of an impression; with ntFullNonAfter 2, that call receives -2.
                public void onAdClicked() {
                    AdsAdmobMy.log("full nt " + placement + " onAdClicked");

                    if (mAdParent.ntFullAutoClose) {
                        // Counts only while auto-close is enabled; onActivityResume acts only when
                        // the count is exactly one.
                        flagClick4AutoClose = flagClick4AutoClose + 1;
                    }
                    mCb.onClick(typeAdNtFull, placement, AdmobMyNativeFull.this.adUnitId, adNet);

                    if (mDialogNativeFull != null) {
                        mDialogNativeFull.afterClick();
                    }

                    if (activity != null) {
                        if (!isHandleClick) {
                            isHandleClick = true;

                            int count = PreUtil.getInt(activity, "mem_co_click_ntf", 0);
                            count++;
                            PreUtil.setInt(activity, "mem_co_click_ntf", count);

                            NativeFullView.setCountAfterlic(activity, -mAdParent.ntFullNonAfter);
                        }
                    }

                }

                public void onAdClosed() {
                    AdsAdmobMy.log("full nt " + placement + " onAdClosed");
                }

            }).withNativeAdOptions(adOp.build()).build();

            // Until a load callback arrives, isLoading stays true and further load calls only log.
            adLoader.loadAd(new AdRequest.Builder().build());
        } else {
            AdsAdmobMy.log("full nt " + placement + " load=" + adUnitId + ", loading=" + isLoading + ", loaded=" + isLoaded);
        }
    }

    /**
     * Shows the held ad in a new NativeFullView dialog. Only nativeFullAd is checked, not
     * isLoaded, and dismissing the dialog destroys the ad, so each shown ad needs a new load.
     */
    void showWithDialog(boolean isShow_nham, int timeShowBtClose, boolean isDelay, int themeDialog, int btShowStyle, String img) {

        this.timeShowBtClose = timeShowBtClose;

        if (this.nativeFullAd != null) {

            AdsAdmobMy.log("full nt " + placement + " show width dialog=" + this.adUnitId + ", isNham=" + isShow_nham);

            mDialogNativeFull = new NativeFullView(this.activity, mAdParent, this.nativeFullAd, isShow_nham, this.timeShowBtClose, isDelay, themeDialog, btShowStyle, img, mIsShowIc);

            // Registration lets onActivityResume run while the dialog is open; the dismiss
            // listener unregisters it.
            if (AppOpenManager.Instance != null) {
                AppOpenManager.Instance.registerMyAppLifecycle(this);
            }

            // Click counting for auto-close restarts with every show.
            flagClick4AutoClose = 0;

            mIsDelay = isDelay;

            // On dismiss, the ad is destroyed, isLoaded is cleared and the black bars are hidden
            // before onDismissed is reported with the stored unit id and adapter.
            mDialogNativeFull.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    if (AppOpenManager.Instance != null) {
                        AppOpenManager.Instance.unRegisterMyAppLifecycle(AdmobMyNativeFull.this);
                    }


                    hideNativeFull();
                    hideBlackSafeAreaView();

                    mCb.onDismissed(typeAdNtFull, placement, adUnitId, adNet);

                }
            });

            mDialogNativeFull.show();

            // onShowed is reported right after the dialog's show call, not from an ad event.
            mCb.onShowed(typeAdNtFull, placement, adUnitId, adNet);

            // DisplayCutout exists from API 28, so the bars are added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                addBg4Ad(this.activity);
            }


        } else {
            AdsAdmobMy.log("full nt " + placement + " show width dialog errrr");
            // With no ad, the state is still reset so the next load is accepted, and onShowFail
            // carries the last stored unit id and adapter.
            hideNativeFull();
            mCb.onShowFail(typeAdNtFull, placement, adUnitId, adNet, "null ad");
        }

    }

    //region handle recheck layout
    private void reCount() {
        // Forwards to the dialog only while one is held; onActivityResume clears the delay flag
        // before calling this.
        if (mDialogNativeFull != null) {
            mDialogNativeFull.reCount();
        }
    }
    //endregion

    public void hideNativeFull() {
        // Ends the loaded state and destroys the ad. The dialog reference is dropped but not
        // dismissed, so a caller that needs the dialog closed dismisses it first, as
        // onActivityResume does.
        isLoaded = false;

        if (nativeFullAd != null) {
            nativeFullAd.destroy();
            nativeFullAd = null;
        }

        mDialogNativeFull = null;
    }

    /**
     * Covers the cutout insets with black bars placed above the activity content.
     */
    void addBg4Ad(final Activity activity) {
        // The insets are read once. The short-edges cutout mode is set on the window first, so the
        // window may extend into cutouts on the short edges. A null inset set or cutout leaves the
        // values at -1.
        if (sSafeTop < 0) {
            //hd display - notch
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attrs);
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    sSafeTop = displayCutout.getSafeInsetTop();
                    sSafeBottom = displayCutout.getSafeInsetBottom();
                    sSafeLeft = displayCutout.getSafeInsetLeft();
                    sSafeRight = displayCutout.getSafeInsetRight();

                    Log.d("mysdk", "top=" + sSafeTop);
                    Log.d("mysdk", "bottom=" + sSafeBottom);
                    Log.d("mysdk", "left=" + sSafeLeft);
                    Log.d("mysdk", "right=" + sSafeRight);
                }
            }
        }

        // The container fills the content area and is added once per activity as an overlay above
        // the existing content, with new bars. Later shows on that activity only make it visible.
        if (parentBlackSafeAreaView == null || parentBlackSafeAreaView.getContext() != activity) {
            if (activity != null) {
                parentBlackSafeAreaView = new RelativeLayout(activity);
                // The old bars belong to the previous container, so they are cleared and will be
                // recreated inside the new one.
                blackSafeTop = blackSafeBottom = blackSafeLeft = blackSafeRight = null;
                ViewGroup.LayoutParams rl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                activity.addContentView(parentBlackSafeAreaView, rl);
            }
        }

        if (parentBlackSafeAreaView != null) {
            parentBlackSafeAreaView.setVisibility(View.VISIBLE);

            // Each bar is created once, sized to its inset, pinned to its edge and made visible.
            // An inset of 0 or -1 hides an existing bar instead. For sSafeTop 80, the top bar
            // spans the full width and is 80 px high.
            if (sSafeTop > 0) {
                if (blackSafeTop == null) {
                    blackSafeTop = new View(activity);

                    RelativeLayout.LayoutParams rlTop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            sSafeTop);
                    rlTop.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                    parentBlackSafeAreaView.addView(blackSafeTop, rlTop);
                    blackSafeTop.setBackgroundColor(Color.BLACK);
                }
                blackSafeTop.setVisibility(View.VISIBLE);
            } else {
                if (blackSafeTop != null) {
                    blackSafeTop.setVisibility(View.INVISIBLE);
                }
            }

            if (sSafeBottom > 0) {
                if (blackSafeBottom == null) {
                    blackSafeBottom = new View(activity);

                    RelativeLayout.LayoutParams rlBot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            sSafeBottom);
                    rlBot.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                    parentBlackSafeAreaView.addView(blackSafeBottom, rlBot);
                    blackSafeBottom.setBackgroundColor(Color.BLACK);
                }
                blackSafeBottom.setVisibility(View.VISIBLE);
            } else {
                if (blackSafeBottom != null) {
                    blackSafeBottom.setVisibility(View.INVISIBLE);
                }
            }


            if (sSafeLeft > 0) {
                if (blackSafeLeft == null) {
                    blackSafeLeft = new View(activity);

                    // The side bars span the full height and are as wide as their inset.
                    RelativeLayout.LayoutParams rlLeft = new RelativeLayout.LayoutParams(sSafeLeft, RelativeLayout.LayoutParams.MATCH_PARENT);
                    rlLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                    parentBlackSafeAreaView.addView(blackSafeLeft, rlLeft);
                    blackSafeLeft.setBackgroundColor(Color.BLACK);
                }
                blackSafeLeft.setVisibility(View.VISIBLE);
            } else {
                if (blackSafeLeft != null) {
                    blackSafeLeft.setVisibility(View.INVISIBLE);
                }
            }

            if (sSafeRight > 0) {
                if (blackSafeRight == null) {
                    blackSafeRight = new View(activity);

                    RelativeLayout.LayoutParams rlRight = new RelativeLayout.LayoutParams(sSafeRight, RelativeLayout.LayoutParams.MATCH_PARENT);
                    rlRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                    parentBlackSafeAreaView.addView(blackSafeRight, rlRight);
                    blackSafeRight.setBackgroundColor(Color.BLACK);
                }
                blackSafeRight.setVisibility(View.VISIBLE);
            } else {
                if (blackSafeRight != null) {
                    blackSafeRight.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Hides the container rather than removing it, so the next addBg4Ad on the same activity
     * reuses it and its bars.
     */
    void hideBlackSafeAreaView() {
        if (parentBlackSafeAreaView != null) {
            parentBlackSafeAreaView.setVisibility(View.INVISIBLE);
        }
    }
}
