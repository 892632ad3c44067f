/*
 * Plain fields that each full-screen ad type of one placement holds; both load flags start false.
 */
package mygame.plugin.myads.adsmob;

import android.app.Activity;

/**
 * What every full-screen ad of one placement holds.
 */
public class AdmobMyBaseFull {
    Activity activity;
    IFAdsAdmobMy mCb;
    String placement;
    boolean isLoading = false;
    boolean isLoaded = false;
}
