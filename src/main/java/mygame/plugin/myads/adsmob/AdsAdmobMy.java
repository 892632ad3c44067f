/*
 * Sends the game's load and show calls to one AdmobMyGift or AdmobMyNativeFull per placement,
 * creating each object the first time its placement is used and keeping it for later calls. Loads
 * go to the ad object on the caller's thread. Shows are posted to the UI thread, and a native show
 * for a placement with no object reports onShowFail to the listener. getNetAd and log are static
 * helpers that the ad objects use.
 */
package mygame.plugin.myads.adsmob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;

import java.util.HashMap;

/**
 * The game's entry to rewarded and full-screen native ads: one ad object per placement, every
 * event reported to the game's listener. Shows run on the UI thread.
 */
public class AdsAdmobMy {

    /**
     * Set by the game: a full-screen native ad closes itself when the game comes back after one
     * click on it.
     */
    public boolean ntFullAutoClose = false;
    /**
     * Set by the game: on the first click of an impression, -ntFullNonAfter goes to
     * NativeFullView.setCountAfterlic.
     */
    public int ntFullNonAfter = 0;

    private final Activity activity;
    private final IFAdsAdmobMy mCb;
    /**
     * Both maps are keyed by placement, and no entry is ever removed, so a placement keeps its ad
     * object for this instance's whole life.
     */
    private final HashMap<String, AdmobMyGift> gifts = new HashMap<>();
    private final HashMap<String, AdmobMyNativeFull> nativeFulls = new HashMap<>();

    public AdsAdmobMy(Activity activity, IFAdsAdmobMy callBack) {
        this.activity = activity;
        this.mCb = callBack;
    }

    /**
     * All plug-in logging goes out at debug level under the tag "mysdk".
     */
    public static void log(String msg) {
        Log.d("mysdk", msg);
    }

    /**
     * The name of the ad network that served the ad, or "" when it is unknown.
     */
    public static String getNetAd(ResponseInfo responseInfo) {
        // Any missing link (no response, no loaded adapter, no source name) yields "", so callers
        // can pass the result on without checking for null.
        if (responseInfo != null) {
            AdapterResponseInfo adapter = responseInfo.getLoadedAdapterResponseInfo();
            if (adapter != null && adapter.getAdSourceName() != null) {
                return adapter.getAdSourceName();
            }
        }
        return "";
    }

    private AdmobMyGift gift(String placement) {
        // showGift also goes through here, so showing a placement that was never loaded creates
        // its object first; rewardedAdFailures expects onShowFail with "ad gift null" in that
        // case.
        return gifts.computeIfAbsent(placement, p -> new AdmobMyGift(activity, p, mCb));
    }

    public void loadGift(String placement, String adUnitId) {
        gift(placement).load(adUnitId);
    }

    public void showGift(String placement) {
        // The lookup and the show are both posted; when the caller is already on the UI thread,
        // runOnUiThread runs them at once, which is why the tests find the dialog right after this
        // call.
        activity.runOnUiThread(() -> gift(placement).show());
    }

    /**
     * orient 0 asks for portrait media, any other value for landscape; isShowIc adds the icon.
     * Both are taken from the first load of the placement.
     */
    public void loadNativeFull(String placement, String adUnitId, int orient, boolean isShowIc) {
        // The new object gets this instance as its parent, and every load, first or later, passes
        // the new adUnitId to it.
        nativeFulls.computeIfAbsent(placement, p -> new AdmobMyNativeFull(activity, p, this, orient, isShowIc, mCb))
                .load(adUnitId);
    }

    /**
     * The close button appears timeShowBtClose seconds after the show, or with isDelay, that long
     * after the game next comes back. themeDialog is the dialog's theme, 0 for the default.
     */
    public void showNativeFull(String placement, boolean isShow_nham, int timeShowBtClose, boolean isDelay, int themeDialog, int btShowStyle, String img) {
        activity.runOnUiThread(() -> {
            // Unlike showGift, this lookup never creates an object, so a show before any load
            // takes the else branch.
            AdmobMyNativeFull nativeFull = nativeFulls.get(placement);
            if (nativeFull != null) {
                nativeFull.showWithDialog(isShow_nham, timeShowBtClose, isDelay, themeDialog, btShowStyle, img);
            } else {
                // Reached only for a placement that was never loaded, so the type here is always
                // 3; a loaded placement with no ad reports its own failure, with type 30 when it
                // shows the icon, as nativeFullWithIconAndWithoutAd expects.
                mCb.onShowFail(3, placement, "", "", "null ad");
            }
        });
    }
}
