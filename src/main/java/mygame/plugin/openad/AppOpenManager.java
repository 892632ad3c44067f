/*
 * Manages full-screen app open ads for a Unity game. It is driven by the process lifecycle and
 * activity lifecycle callbacks that the constructor registers. Configuration is kept through
 * PreUtil: the ad unit id, show type, orientation, launch-count thresholds and delay. It comes
 * either from a bundled asset on first run or from setCfAdOpen. fetchAd loads one ad into
 * appOpenAd, and showAdIfAvailable shows it once checkConditionShow allows it, reporting each step
 * to the Unity object named by NameClassBridge through a reflective UnitySendMessage call. The
 * class also runs the consent form, covers display cutouts with black bars while the Unity
 * activity is paused, and can restack views above the Unity player.
 */
package mygame.plugin.openad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mygame.plugin.myads.adsmob.AdsAdmobMy;
import mygame.plugin.util.PreUtil;
import mygame.plugin.util.TimeUtil;

/**
 * One live instance is expected: the constructor overwrites the static Instance, and the static
 * setCfAdOpen reaches the object only through it. Most fields are touched from main-thread
 * callbacks. The background executors touch PreUtil plus openAdTypeShow and openAdOrien, which
 * readDefaultConfig sets.
 */
public class AppOpenManager implements DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    public static AppOpenManager Instance;
    /**
     * Static, so it spans instances. It turns true only when the SDK reports the ad on screen and
     * turns false on dismissal or show failure.
     */
    private static boolean isShowingAd = false;
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity;
    private final Application mPluginApp;
    private static final String TAG = "mysdk";
    private int openAdTypeShow = 0;
    private int openAdOrien = 0;
    /**
     * True until the first process start after construction. That start only schedules a load, and
     * every later start takes the show path.
     */
    private static boolean isOpenSession =true; // is open app from first
    /**
     * Marks the first show check of a launch. checkConditionShow consumes it to apply
     * cf_adopen_first, and checkShowOpenAd clears it after any check.
     */
    private static boolean isGameOpen = true; // is open game
    /**
     * Filled by findUnityPlayer with the FrameLayout holding the Unity player, next to
     * mUnityPlayer for the player view itself. doBring and resumeUnityPlayer do nothing while
     * these are null.
     */
    ViewGroup mRootView=null;
    View mUnityPlayer=null;
    boolean isFixBugBanner = false;

    /**
     * Seconds since the epoch of the last show call and of the last dismissal. At 0, the first
     * delay check in checkConditionShow passes.
     */
    private long timeShow = 0;
    /**
     * Prevents overlapping loads: set just before AppOpenAd.load and cleared in both load
     * callbacks.
     */
    private boolean isLoaddingAppOpenAd = false;
    private boolean isAllowShowOpen = true;
    /**
     * With show type 4, lets only the first foreground check show directly. Later checks go to the
     * Unity message instead.
     */
    private boolean isShowFirstOpenAd = true;
    /**
     * Becomes true at the first show call. It picks the 0 or 1 prefix of onOpenAdShow and stops
     * first-only requests from showOpenAdOnUiThread.
     */
    private boolean isFirstOpenAdShowed = false;
    /**
     * Read by onStart to choose the wasScrOff argument, then reset there, so it only affects the
     * next foreground check.
     */
    public boolean isScrOff = false;
    private BrcScrOffForOpenAd mRcvScrOff = null;
    public static final String NameClassBridge = "GameAdsHelperBridge";

    /**
     * Holds the datanoti_game launch extra of the Unity activity when it is longer than five
     * characters. It is cleared on the next resume of that activity.
     */
    private String mDataNoti = "";

    /**
     * Any activity callbacks delivered before this runs are missed, so currentActivity and
     * unityActivity stay null until the next activity event. The counter update and the config
     * read run on a background thread, so openAdTypeShow may still be 0 when the first callbacks
     * arrive.
     */
    public AppOpenManager(Application myApplication) {
        Instance = this;
        this.mPluginApp = myApplication;
        isOpenSession = true;
        this.mPluginApp.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        isGameOpen = true;
        isShowFirstOpenAd = true;
        isFirstOpenAdShowed = false;
        mDataNoti = "";
        doReadBg();

        // The receiver is registered on the application context and is released when a Unity
        // activity is destroyed.
        mRcvScrOff = new BrcScrOffForOpenAd();
        IntentFilter mscreenfilter = new IntentFilter();
        mscreenfilter.addAction(Intent.ACTION_SCREEN_OFF);
        myApplication.registerReceiver(mRcvScrOff, mscreenfilter);

        getTimeOnline(myApplication);
    }

    /**
     * Increments the persisted launch counter once per construction, then loads the ad config,
     * both on one background thread so the read sees the new count. For example, a stored
     * count_game_open of 2 becomes 3, which checkConditionShow later compares with cf_adopen_at.
     */
    private void doReadBg() {
        final Executor myExecutor = Executors.newSingleThreadExecutor();
        myExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int count_game_open = PreUtil.getInt(mPluginApp, "count_game_open", 0);
                ++count_game_open;
                PreUtil.setInt(mPluginApp, "count_game_open", count_game_open);
                readDefaultConfig();
            }
        });
    }

    /**
     * Stores first-seen elapsed and wall-clock times once. It then reads the Date header of a web
     * response and hands the parsed epoch milliseconds to TimeUtil on the main thread.
     */
    private void getTimeOnline(final Context context) {

        final Executor myExecutor = Executors.newSingleThreadExecutor();
        final Handler mMyHandler= new Handler(Looper.getMainLooper());

        myExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A value of zero or below means nothing was stored yet, so these keys keep the
                // earliest recorded value across launches.
                if (PreUtil.getLong(mPluginApp,"mem_estime",0)<=0)
                {
                    PreUtil.setLong(mPluginApp,"mem_estime",SystemClock.elapsedRealtime());
                }
                if (PreUtil.getLong(mPluginApp,"mem_cutime",0)<=0)
                {
                    PreUtil.setLong(mPluginApp,"mem_cutime",System.currentTimeMillis());
                }
                HttpURLConnection connection = null;
                long timeThread = 0;
                try {
                    URL url = new URL("https://www.google.com/");
                    connection = (HttpURLConnection) url.openConnection();
                    // Only an HTTP 200 response is parsed. Any other code leaves timeThread at 0.
                    int code = connection.getResponseCode();
                    String date = "";
                    if (code == HttpURLConnection.HTTP_OK) {
                        date = connection.getHeaderField("Date");
                        // Locale.ENGLISH makes the weekday and month names in the header parse on
                        // devices set to other languages.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                        timeThread = sdf.parse(date).getTime();

                    }
                }catch (Exception e)
                {
                    // Network and parse failures are only logged, and timeThread stays 0.
                    Log.d("aaaa", "getTimeOnline er="+e.toString());

                }finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Copied into a final local so the main-thread runnable can capture it.
                final long mTime = timeThread;
                mMyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check skips the 0 left by a failed or non-200 request, so TimeUtil
                        // only ever receives a parsed server time.
                        if (mTime>100)
                        {
                            TimeUtil.setTimeLocal(context,mTime);
                            Log.d(TAG, "setTimeLocal time="+mTime);
                        }
                    }
                });
            }
        });
    }

    //region list MyAppLifecycle
    private List<MyAppLifecycle> listMyAppLifecycle = new ArrayList<>();

    /**
     * Listeners are kept in the order added and are called in reverse on each Unity activity
     * resume. Adding the same object twice makes it run twice.
     */
    public void registerMyAppLifecycle(MyAppLifecycle mMyApp)
    {
        listMyAppLifecycle.add(mMyApp);
    }

    /**
     * Removes one occurrence and reports whether it was present.
     */
    public boolean unRegisterMyAppLifecycle(MyAppLifecycle mMyApp)
    {
        return listMyAppLifecycle.remove(mMyApp);
    }
    //endregion

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Process start. The first start after construction only schedules a load 2.5 s later.
        // Every later return to the foreground schedules a show check 250 ms later, passing
        // whether isScrOff was set. Both flags are reset at the end of each call.
        DefaultLifecycleObserver.super.onStart(owner);
            if (!isOpenSession) {
                if (!isScrOff) {
                    // new Handler() binds to the calling thread's looper, which is the main thread
                    // for ProcessLifecycleOwner callbacks.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkShowOpenAd(false);
                        }
                    }, 250);

                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkShowOpenAd(true);
                        }
                    }, 250);

                }
            } else {
                log("AppOpenManager onStart isOpenSession");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchAd();
                    }
                }, 2500);

            }
            isOpenSession = false;
            isScrOff = false;
    }

    /**
     * Chooses between showing now and letting the game decide. Types 0 and 2 show directly; type 4
     * shows directly only on its first check. Any other type, or a stored id of ten characters or
     * fewer, sends Unity the showOpenAd message unless an ad is on screen. Type 3 also starts a
     * load first. Nothing happens when ads were removed or showing is disabled, and wasScrOff is
     * only logged. For example, type 4 shows on the first foreground return and messages Unity on
     * later ones.
     */
    void checkShowOpenAd(boolean wasScrOff) {
        String adunitid = PreUtil.getString(mPluginApp, "cf_adopen_id", "");
        int removeAds = PreUtil.getInt(mPluginApp, "mem_remove_ads", 0);
        log("AppOpenManager checkShowOpenAd typeshow=" + openAdTypeShow + ", adunitid=" + adunitid + ", isff=" + wasScrOff + ", rm="+removeAds);
        if (removeAds == 1 || !isAllowShowOpen) {
            // remove ads

        } else {
            if ((openAdTypeShow == 0 || openAdTypeShow == 2 || (openAdTypeShow == 4 && isShowFirstOpenAd))
                    && adunitid != null && adunitid.length() > 10) {
                // coi ngay
                isShowFirstOpenAd = false;
                showAdIfAvailable(false, false);
            } else {
                // coi ngam
                if (openAdTypeShow == 3) {
                    fetchAd();
                }

                if (!isShowingAd)
                    callUnityShowOpenAds();
            }

        }
        // Cleared even when checkConditionShow was never reached, so later checks treat the launch
        // as no longer the first.
        isGameOpen = false;
    }

    private static void log(String msg) {
        Log.d(TAG, "AppOpenManager: " + msg);

    }

    /**
     * Uses -100 as a marker meaning setCfAdOpen never stored cf_adopen_at, so the bundled asset
     * seeds the whole config. After that, only type and orientation are reloaded from preferences.
     */
    private void readDefaultConfig() {
        try {
            int cf_adopen_at = PreUtil.getInt(mPluginApp, "cf_adopen_at", -100);
            if (cf_adopen_at == -100) {
                int showat;
                int del;
                int showfirst;
                String adid;

                AssetManager _as = mPluginApp.getAssets();
                try (InputStream _is = _as.open("appopenad.dat");
                     DataInputStream dis = new DataInputStream(_is)) {
                    // available() is taken before any read and used as the total length, so the id
                    // is whatever follows the five one-byte fields. For example, 30 bytes gives a
                    // 25-byte id. A file shorter than five bytes throws before the id is read.
                    int sz = dis.available();
                    // Each field is a single signed byte, so values range from -128 to 127.
                    openAdOrien = dis.readByte();
                    openAdTypeShow = dis.readByte();
                    showat = dis.readByte();
                    showfirst = dis.readByte();
                    del = dis.readByte();

                    byte[] _buff = new byte[sz - 5];
                    dis.read(_buff, 0, sz - 5);
                    // Decoded with the platform default charset.
                    adid = new String(_buff);
                }
                PreUtil.setInt(mPluginApp, "cf_adopen_oren", openAdOrien);
                // Passing isFromConfig true stores the values without touching the live instance
                // or starting a load.
                setCfAdOpen(mPluginApp, openAdTypeShow, showat, showfirst, del, adid, true);

                log("AppOpenManager readDefaultConfig oren=" + openAdOrien + ", typeshow=" + openAdTypeShow  + ", showat=" + showat + ", showfirst=" + showfirst + ", del=" + del + ", adid=" + adid);

            } else {
                // Defaults to type 2 and orientation 0 when the keys are missing.
                this.openAdTypeShow = PreUtil.getInt(mPluginApp, "cf_adopen_type", 2);
                this.openAdOrien = PreUtil.getInt(mPluginApp, "cf_adopen_oren", 0);
            }

        } catch (Exception aa) {
            // A missing asset or read error leaves both fields at 0 and stores nothing, so the
            // asset is tried again on the next launch.
            log("ads openad read default ex=" + aa.toString());
        }
    }

    /**
     * Persists the config and, when the call is not from the asset, may preload an ad. The three
     * stored values are read before being overwritten, so the preload test mixes the old
     * cf_adopen_at and cf_adopen_first with the new showat and showfirst. Example: count 1, old at
     * 2, first 1, new showat 1 and showfirst 1 gives 1<2 and 1>=1, so a load is posted. Context
     * must then be an Activity for the cast.
     */
    public static void setCfAdOpen(Context context, int typeofshow, int showat, int showfirst, int delTime, String adunitid, boolean isFromConfig) {

        Log.d(TAG, "configAppOpenAd typeshow="+typeofshow+", showat="+showat+", showfirst="+showfirst+", del="+delTime);

        int count_game_open = PreUtil.getInt(context, "count_game_open", 1);
        int cf_adopen_at = PreUtil.getInt(context, "cf_adopen_at", 2);
        int cf_adopen_first = PreUtil.getInt(context, "cf_adopen_first", 1);

        PreUtil.setInt(context, "cf_adopen_type", typeofshow);
        PreUtil.setInt(context, "cf_adopen_at", showat);
        PreUtil.setInt(context, "cf_adopen_first", showfirst);
        PreUtil.setInt(context, "cf_adopen_del", delTime);
        // An id of ten characters or fewer is ignored and any stored id is kept.
        if (adunitid != null && adunitid.length() > 10)
            PreUtil.setString(context, "cf_adopen_id", adunitid);

        AppOpenManager _p = Instance;
        if (_p == null) return;
        // Asset-sourced calls stop here, which is why readDefaultConfig sets openAdTypeShow
        // itself.
        if (isFromConfig) return;

        _p.openAdTypeShow = typeofshow;

        // Only the direct-show types preload here, and only with showfirst at 1 or more.
        if(typeofshow == 0 || typeofshow == 2 || typeofshow == 4){
            if ((count_game_open < cf_adopen_at || cf_adopen_first == 0) && count_game_open >= showat && showfirst >= 1) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Instance.fetchAd();
                    }
                });
            }
        }

    }

    /**
     * Request an ad
     */

    public void fetchAd() {
        // Returns at once when an ad is already held, ads were removed, a load is running or the
        // stored id has ten characters or fewer. Otherwise it tells Unity onOpenAdLoad and starts
        // one load. The result message starts with 1 and carries the ad network name, or starts
        // with 0 and carries the error code.
        int removeAds = PreUtil.getInt(mPluginApp, "mem_remove_ads", 0);
        log("ads openad fetchAd 1 rm=" + removeAds);
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }

        if (removeAds == 1) {
            return;
        }
        log("ads openad fetchAd 2");
        String adunitid = PreUtil.getString(mPluginApp, "cf_adopen_id", "");
        if (isLoaddingAppOpenAd
                || adunitid == null || adunitid.length() <= 10
        ) {
            log("ads openad fetchAd id=" + adunitid + ", isLoaddingAppOpenAd=" + isLoaddingAppOpenAd);
            return;

        }
        /*
          No ad available, fetch an ad.
         */
        log("ads openad fetchAd id=" + adunitid);
        // Set before the load so a second call during the load returns at the guard above.
        isLoaddingAppOpenAd = true;

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        appOpenAd = ad;
                        // The network name is taken once at load and reused for every paid event
                        // of this ad.
                        String mAdNet = AdsAdmobMy.getNetAd(ad.getResponseInfo());


                        // Sets the ad value listener
                        appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(@NonNull AdValue adValue) {
                                // The paid event text is unit id;network;precision;currency;value,
                                // with valueMicros multiplied by 1000. For example, 2500 micros is
                                // sent as 2500000.
                                String paidOpen = ad.getAdUnitId() + ";" + mAdNet + ";" + adValue.getPrecisionType() + ";"
                                        + adValue.getCurrencyCode() + ";" + adValue.getValueMicros() * 1000L;

                                callUnity(NameClassBridge, "onOpenAdPaidEvent", paidOpen);
                            }
                        });

                        // Runs after appOpenAd is stored, so isAdAvailable is already true when
                        // Unity hears of the load.
                        isLoaddingAppOpenAd = false;
                        callUnity(NameClassBridge, "onOpenAdLoadResult", "1;" + adunitid + ";" + mAdNet);
                        log("ads openad fetchAd ok");

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        isLoaddingAppOpenAd = false;

                        log("ads openad fetchAd fail1=" + loadAdError);

                        // After a failure nothing retries here. The next fetchAd call starts a new
                        // attempt.
                        callUnity(NameClassBridge, "onOpenAdLoadResult", "0;" + adunitid + ";" + loadAdError.getCode());
                    }

                };
        AdRequest request = getAdRequest();

        int cf_orient = PreUtil.getInt(mPluginApp, "cf_adopen_oren", 0);
        // Unity is told the id before the load begins, so it sees onOpenAdLoad before any result.
        callUnity(NameClassBridge, "onOpenAdLoad", adunitid);
        if (cf_orient == 0) {
            AppOpenAd.load(mPluginApp, adunitid, request,
                    loadCallback);
            log("ads openad fetchAd portrait");

        } else {
            AppOpenAd.load(mPluginApp, adunitid, request,
                    loadCallback);
            log("ads openad fetchAd lanscape");

        }
    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Returns -1 while the launch count is below cf_adopen_at or that threshold is not positive.
     * It returns 0 when the launch's first check is barred by cf_adopen_first 0 or the delay since
     * timeShow has not passed, and 1 otherwise. Example: count 5, at 2, del 30, last show 20 s ago
     * gives 0; 31 s ago gives 1. Any exception also gives 0.
     */
    private int checkConditionShow() {
        try {
            int count_game_open = PreUtil.getInt(currentActivity, "count_game_open", 1);
            int cf_adopen_at = PreUtil.getInt(currentActivity, "cf_adopen_at", 2);
            int cf_adopen_first = PreUtil.getInt(currentActivity, "cf_adopen_first", 1);
            int del = PreUtil.getInt(currentActivity, "cf_adopen_del", 30);

            if (count_game_open < cf_adopen_at || cf_adopen_at <= 0) {
                log("ads openad checkConditionShow show at count < cf || showAt <= 0, c=" + count_game_open + ", cf=" + cf_adopen_at);
                // The -1 path also consumes isGameOpen, so the first-launch rule is not applied on
                // a later call.
                isGameOpen = false;
                return -1;
            }
            if (isGameOpen) {
                // Cleared even when cf_adopen_first allows the first show.
                isGameOpen = false;
                if (cf_adopen_first == 0) {
                    log("ads openad checkConditionShow not show fist");
                    return 0;
                }
            }
            // Both values are in seconds. With timeShow at 0 the difference is the whole epoch
            // time, so the first check passes.
            long secondsSinceShow = System.currentTimeMillis() / 1000 - timeShow;
            // The comparison is inclusive, so exactly del seconds still blocks.
            if (secondsSinceShow <= del) {
                log("ads openad checkConditionShow not allow deltime cf=" + del);
                return 0;
            }

            log("ads openad checkConditionShow ok");
            return 1;
        } catch (Exception aa) {
            log("ads openad checkConditionShow ex=" + aa.toString());
            return 0;
        }
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public boolean showAdIfAvailable(boolean isunity, boolean isNotRe) {
        // isunity forces a show past checkConditionShow but never past isAllowShowOpen. When
        // nothing is shown and the result was not -1, or the call was forced, a load is started.
        // With type 2 and no ad ready, Unity gets showOpenAdsRe unless isNotRe is set. The return
        // value says whether show was called, not whether the ad appeared.
        log("ads openad showAdIfAvailable isForceShow=" + isunity + ", isAllowShowOpen=" + isAllowShowOpen
                + ", isGameOpen=" + isGameOpen + ", isFirstOpenAdShowed=" + isFirstOpenAdShowed);

        // Runs on every call, so isGameOpen is consumed even when a forced call ignores the
        // result.
        int m = checkConditionShow();
        boolean isShowed = false;
        if ((m > 0 || isunity) && isAllowShowOpen) {
            if (isShowingAd || !isAdAvailable()) {
                if (isShowingAd) {
                    log("ads openad showAdIfAvailable is ads showing");

                } else {
                    log("ads openad showAdIfAvailable is ads no avaiable");
                    if (openAdTypeShow == 2 && !isNotRe) {
                        callUnity(NameClassBridge, "showOpenAdsRe", "showOpenAds open re");
                    }
                }
            } else {


                log("ads openad showAdIfAvailable show");
                // Stamped before showing so another call within the delay window is refused.
                // Dismissal stamps it again, so the delay counts from when the user leaves the ad.
                timeShow = System.currentTimeMillis() / 1000;
                // The id and network are captured now because the callbacks clear appOpenAd before
                // reporting.
                String adid = appOpenAd.getAdUnitId();
                String netads = AdsAdmobMy.getNetAd(appOpenAd.getResponseInfo());
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // Set the reference to null so isAdAvailable() returns false.
                                appOpenAd = null;
                                // Clearing the reference here lets the fetchAd call below pass its
                                // isAdAvailable test.
                                isShowingAd = false;

                                timeShow = System.currentTimeMillis() / 1000;
                                callUnity(NameClassBridge, "onOpenAdDismiss", adid + ";" + netads);
                                // A replacement load starts right after dismissal. The
                                // show-failure path clears the ad but starts no load.
                                fetchAd();
                            }

                            @Override
                            public void onAdClicked() {

                                callUnity(NameClassBridge, "onOpenAdClicked", adid + ";" + netads);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                isShowingAd = false;
                                callUnity(NameClassBridge, "onOpenAdShowFailed", adid + ";" + netads + ";" + adError.getCode());
                                appOpenAd = null;

                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();

                                callUnity(NameClassBridge, "onOpenAdImpression", adid + ";" + netads);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                // Set only when the SDK reports the ad on screen. Until then, the
                                // delay window from timeShow is what refuses a repeated non-forced
                                // call.
                                isShowingAd = true;
                            }
                        };
                // Unity gets prefix 0 for the first show by this instance and 1 for later ones.
                if (!isFirstOpenAdShowed) {
                    callUnity(NameClassBridge, "onOpenAdShow", "0;" + adid);
                } else {
                    callUnity(NameClassBridge, "onOpenAdShow", "1;" + adid);
                }
                isFirstOpenAdShowed = true;

                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                // Shown over currentActivity, which is the most recently created, started or
                // resumed activity.
                appOpenAd.show(currentActivity);
                isShowed = true;

            }
        }
        if ((m >= 0 || isunity) && !isShowed)
            fetchAd();
        return isShowed;
    }

    /**
     * Posts to the current activity's UI thread and does nothing when no activity has been seen.
     * With isfirst, it shows only if no ad was shown yet by this instance. isfirst is also passed
     * as isNotRe, which suppresses the showOpenAdsRe message.
     */
    public void showOpenAdOnUiThread(boolean isunity, boolean isfirst) {
        try {
            if (currentActivity != null) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isfirst)
                            showAdIfAvailable(isunity, isfirst);
                        else {
                            if (!isFirstOpenAdShowed) {
                                showAdIfAvailable(isunity, isfirst);
                            }
                        }

                    }
                });


            }
        } catch (Exception aa) {
            log("ads openad showOpenAdOnUiThread ex=" + aa.toString());
        }
    }

    /**
     * Returns false without a Unity activity or when the reflective call throws.
     */
    private boolean callUnityShowOpenAds() {
        if (unityActivity != null) {
            try {
                Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                //public static void UnitySendMessage(String name, String functionName, String message)
                Method method = unityPlayer.
                        getMethod("UnitySendMessage", String.class, String.class, String.class);
                method.invoke(null, NameClassBridge, "showOpenAd", "showOpenAds open");
                return true;
            } catch (Exception aa) {
                return false;
            }
        }
        return false;
    }

    /**
     * Looks up UnitySendMessage by reflection on every call, so there is no compile-time
     * dependency on the Unity classes. Messages sent before a UnityPlayerActivity starts, with a
     * null name, or that throw are dropped without notice.
     */
    public void callUnity(String className, String method, String data) {
        if (unityActivity != null && className != null && method != null) {
            try {
                Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                //public static void UnitySendMessage(String name, String functionName, String message)
                Method method1 = unityPlayer.
                        getMethod("UnitySendMessage", String.class, String.class, String.class);
                method1.invoke(null, className, method, data);

            } catch (Exception aa) {
            }
        }
    }

    //region cmp

    private ConsentInformation consentInformation;
    /**
     * Test mode forces EEA geography and registers this device by the uppercase MD5 of its
     * ANDROID_ID. Otherwise the request is marked as not under the age of consent. A successful
     * info update goes on to loading the form, and a failure sends AndroidCBOnShowCMP with 0.
     */
    public void ShowconsentCMP(Activity m,boolean isTest) {
        Log.d(TAG, "ShowconsentCMP: test="+isTest);
        ConsentRequestParameters params ;
        if (isTest) {
            String android_id = Settings.Secure.getString(m.getContentResolver(), Settings.Secure.ANDROID_ID);
            String mDeviceID = MD5(android_id).toUpperCase();
            Log.d(TAG, "ShowconsentCMP: test device="+mDeviceID);
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(m)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId(mDeviceID)
                    .build();
            params = new ConsentRequestParameters
                    .Builder()
                    .setConsentDebugSettings(debugSettings)
                    .build();
        } else {
            params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        }

        consentInformation = UserMessagingPlatform.getConsentInformation(m);
        consentInformation.requestConsentInfoUpdate(
                m,
                params,
                () -> {
                    Log.d(TAG, "ShowconsentCMP: onConsentInfoUpdateSuccess");
                    loadForm(m);
                },
                requestConsentError -> {
                    Log.d(TAG, "ShowconsentCMP: onConsentInfoUpdateFailure="+requestConsentError.toString());
                    callUnity(NameClassBridge, "AndroidCBOnShowCMP", "0");

                });
    }

    /**
     * A dismissal with no error sends Unity the stored IAB TCF consent string, which is empty when
     * none was saved; gdprApplies is only logged. A dismissal with an error sends
     * AndroidCBOnShowCMP with 0.
     */
    private void loadForm(Activity m) {
        Log.d(TAG, "ShowconsentCMP: loadForm");
        // Loads a consent form. Must be called on the main thread.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                m,
                new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError loadAndShowError){
                        if(loadAndShowError != null){
                            // Consent gathering failed.
                            Log.w(TAG, String.format("%s: %s",
                                    loadAndShowError.getErrorCode(),
                                    loadAndShowError.getMessage()));
                            callUnity(NameClassBridge, "AndroidCBOnShowCMP", "0");
                        } else {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m.getApplicationContext());
                            // These keys are the IAB TCF values kept in default shared
                            // preferences.
                            String TCString = prefs.getString("IABTCF_TCString", "");
                            int gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0);
                            Log.d(TAG, "ShowconsentCMP: consentString="+TCString);
                            Log.d(TAG, "ShowconsentCMP: gdprApplies="+gdprApplies);
                            callUnity(NameClassBridge, "AndroidCBCMP", TCString);
                        }
                    }
                }
        );
    }

    /**
     * Each byte is OR-ed with 0x100 so toHexString always yields three digits, and substring(1,3)
     * keeps the last two. For example, 0x0A becomes 10a and then 0a. The result is 32 lowercase
     * hex characters from the default-charset bytes, or null when MD5 is unavailable.
     */
    public String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
    //endregion

    /**
     * ActivityLifecycleCallback interface methods
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Each creation of a Unity activity resets the notification data and the ad-error flag to
        // 0. The datanoti_game extra is kept only when it is longer than five characters.
        currentActivity = activity;

        String activityName = activity.getClass().getName();
        //process push
        if (activityName.contains("UnityPlayerActivity")) {
            mDataNoti = "";
            flagCheckAdErr = 0;
            Intent mIntent = activity.getIntent();
            if (mIntent != null && mIntent.getExtras() != null) {
                Bundle mbd = mIntent.getExtras();
                String mdatanoti = mbd.getString("datanoti_game", "");
                if (mdatanoti != null && mdatanoti.length() > 5) {
                    mDataNoti=mdatanoti;
                }
            }
        }

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // unityActivity is set here and is not cleared on stop or destroy, so callUnity keeps
        // sending after the Unity activity has started once.
        currentActivity = activity;
        Log.d(TAG, "AppOpenManager: onActivityStarted=" + activity.getClass().getName());
        String activityName = activity.getClass().getName();
        if (activityName.contains("UnityPlayerActivity")) {
            unityActivity = activity;


        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // For the Unity activity, this runs in order: clear the notification data, notify
        // listeners from last to first, restack views when the banner fix is on, hide the cutout
        // overlay shown on pause, and advance the ad-error check.
        Log.d(TAG, "AppOpenManager: onActivityResumed=" + activity.getClass().getName());
        currentActivity = activity;
        if (activity == null) return;
        String activityName = activity.getClass().getName();
        if (activityName.contains("UnityPlayerActivity")) {
            if (mDataNoti.length() > 5) {
                mDataNoti = "";
            }

            // Walking backwards lets a listener unregister itself during its call without another
            // listener being skipped.
            for (int kk=listMyAppLifecycle.size()-1;kk>=0;kk--)
                listMyAppLifecycle.get(kk).onActivityResume(activity);

            if (isFixBugBanner) {
                if(mRootView == null) {
                    // Searched only while mRootView is null; later resumes reuse the stored views.
                    findUnityPlayer(activity.getWindow().getDecorView().getRootView(),"000");
                }
                bringToFront(true);

            }
            hideBlackSafeAreaView();

            // flagCheckAdErr goes from 0 to 1 on the first resume after creation and from 1 to 2
            // on the next, when the check runs if enabled. onCbCheckAdErr and the delayed check
            // set it back to 1.
            if(flagCheckAdErr == 1) {
                flagCheckAdErr = 2;
                if(isCheckAdErr) sendFlagCheckMaxAdsErr(currentActivity);
            } else if(flagCheckAdErr == 0) {
                flagCheckAdErr = 1;
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Log.d(TAG, "AppOpenManager: onActivityPaused=" + activity.getClass().getName());
        if(activity == null) return;

        String activityName = activity.getClass().getName();
        // Display cutout insets and the cutout layout mode only exist from API 28.
        if (activityName.contains("UnityPlayerActivity") && Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            addBg4Ad(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Log.d(TAG, "AppOpenManager: onActivityStopped=" + activity.getClass().getName());

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        Log.d(TAG, "AppOpenManager: onActivitySaveInstanceState=" + activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        String activityName = activity.getClass().getName();
        if (activityName.contains("UnityPlayerActivity")) {
            // Unregistered once. The null check keeps a second Unity destroy from unregistering a
            // receiver that is no longer registered, which would throw.
            if(mRcvScrOff != null) {
                mPluginApp.unregisterReceiver(mRcvScrOff);
                mRcvScrOff = null;
            }
        }
    }

    // Bring visible children of the root view (except the UnityPlayer) to the front
    protected void bringToFront(boolean isPause) {

        // With isPause, waits 100 ms on the calling thread's looper; otherwise restacks at once.
        if (isPause) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doBring();
                }
            }, 100);
        } else doBring();

    }

    void doBring() {
        // Moves each visible child except the Unity player to the top, in its current order, so
        // these views end above the player with their relative order kept. Example: [A, Unity, B]
        // becomes [Unity, B, A] after A, then [Unity, A, B] after B.
        if (mRootView != null) {
            // bringChildToFront moves a child to the end, so the walk goes over a copy of the order.
            View[] children = new View[mRootView.getChildCount()];
            for (int i = 0; i < children.length; i++) {
                children[i] = mRootView.getChildAt(i);
            }
            for (View child : children) {
                String fullname = child.getClass().getName();
                if (fullname.contains("UnityPlayer")) {
                    Log.d(TAG, "aabbcc notbring " + fullname);
                } else {
                    if (child.getVisibility() == View.VISIBLE) {
                        mRootView.bringChildToFront(child);
                        Log.d(TAG, "aabbcc bring to front " + fullname);
                    } else {
                        Log.d(TAG, "aabbcc notbring invisible " + fullname);
                    }
                }
            }
        }
    }

     // add fill đen mỗi khi vào background:
    View blackSafeTop = null;
    View blackSafeBottom = null;
    View blackSafeLeft = null;
    View blackSafeRight = null;
    ViewGroup parentBlackSafeAreaView = null;
    /**
     * A value of -1 means the insets were not read yet. A device reporting no cutout keeps -1, so
     * the read is retried on every pause.
     */
    int sSafeTop=-1, sSafeBottom=-1, sSafeLeft=-1, sSafeRight=-1;

    /**
     * Runs when the Unity activity pauses on API 28 or later. It sets short-edges cutout mode and
     * reads the safe insets once. It then shows a full-screen RelativeLayout overlay with a black
     * bar along each edge whose inset is positive. For example, a top inset of 80 px gives a
     * full-width bar 80 px high pinned to the top. Edges with no inset are hidden, and the resume
     * callback hides the whole overlay.
     */
    void addBg4Ad(Activity mActivity) {

        if (sSafeTop < 0) {
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            mActivity.getWindow().setAttributes(lp);

            WindowInsets mInsets =  mActivity.getWindow().getDecorView().getRootView().getRootWindowInsets();
            if(mInsets != null) {
                DisplayCutout mCutOut = mInsets.getDisplayCutout();
                if (mCutOut != null) {
                    sSafeTop = mCutOut.getSafeInsetTop();
                    sSafeBottom = mCutOut.getSafeInsetBottom();
                    sSafeLeft = mCutOut.getSafeInsetLeft();
                    sSafeRight = mCutOut.getSafeInsetRight();

                    Log.d(TAG, "top="+sSafeTop);
                    Log.d(TAG, "bottom="+sSafeBottom);
                    Log.d(TAG, "left="+sSafeLeft);
                    Log.d(TAG, "right="+sSafeRight);
                }
            }
        }

        // The overlay is added once per activity with addContentView, so it sits above the existing
        // content for the rest of that activity's life. A new activity gets a new overlay and bars.
        if((parentBlackSafeAreaView == null || parentBlackSafeAreaView.getContext() != mActivity) && mActivity != null) {
            parentBlackSafeAreaView = new RelativeLayout(mActivity);
            // Bars from an earlier activity belong to its old overlay, so they are dropped and
            // rebuilt inside the new one.
            blackSafeTop = blackSafeBottom = blackSafeLeft = blackSafeRight = null;
            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mActivity.addContentView(parentBlackSafeAreaView,lp1);
        }


        if(parentBlackSafeAreaView != null) {
            parentBlackSafeAreaView.setVisibility(View.VISIBLE);

            // The bar is created lazily with the inset as its height. Later pauses only toggle
            // visibility, so the size stays fixed to the first read.
            if (sSafeTop > 0) {
                if (blackSafeTop == null) {
                    blackSafeTop = new View(mActivity);
                    RelativeLayout.LayoutParams mLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sSafeTop);

                    mLp.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
                    parentBlackSafeAreaView.addView(blackSafeTop, mLp);
                    blackSafeTop.setBackgroundColor(Color.BLACK);
                }

                blackSafeTop.setVisibility(View.VISIBLE);
            } else {
                if (blackSafeTop != null)
                    blackSafeTop.setVisibility(View.INVISIBLE);
            }


            if (sSafeBottom > 0) {
                if (blackSafeBottom == null) {
                    blackSafeBottom = new View(mActivity);
                    RelativeLayout.LayoutParams mLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sSafeBottom);

                    mLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                    parentBlackSafeAreaView.addView(blackSafeBottom, mLp);
                    blackSafeBottom.setBackgroundColor(Color.BLACK);
                }

                blackSafeBottom.setVisibility(View.VISIBLE);
            } else {
                if (blackSafeBottom != null)
                    blackSafeBottom.setVisibility(View.INVISIBLE);
            }



            if (sSafeLeft >0) {
                if (blackSafeLeft == null) {
                    blackSafeLeft = new View(mActivity);
                    RelativeLayout.LayoutParams mLp = new RelativeLayout.LayoutParams( sSafeLeft, ViewGroup.LayoutParams.MATCH_PARENT );

                    mLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
                    parentBlackSafeAreaView.addView(blackSafeLeft, mLp);
                    blackSafeLeft.setBackgroundColor(Color.BLACK);

                }

                blackSafeLeft.setVisibility(View.VISIBLE);
            } else {
                if (blackSafeLeft != null)
                    blackSafeLeft.setVisibility(View.INVISIBLE);
            }

            if (sSafeRight>0) {
                if (blackSafeRight == null) {
                    blackSafeRight = new View(mActivity);
                    RelativeLayout.LayoutParams mLp = new RelativeLayout.LayoutParams( sSafeRight, ViewGroup.LayoutParams.MATCH_PARENT);

                    mLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                    parentBlackSafeAreaView.addView(blackSafeRight, mLp);
                    blackSafeRight.setBackgroundColor(Color.BLACK);

                }

                blackSafeRight.setVisibility(View.VISIBLE);
            } else {
                if (blackSafeRight != null)
                    blackSafeRight.setVisibility(View.INVISIBLE);
            }
        }
    }


    // Hide the black safe-area overlay
    void hideBlackSafeAreaView() {
        // Hides only the container. The bars keep their own visibility for the next pause.
        if(parentBlackSafeAreaView != null) {
            parentBlackSafeAreaView.setVisibility(View.INVISIBLE);
        }
    }



     // Report message check max ads error:
    public void onCbCheckAdErr() {
        // Setting 1 before the 1500 ms check in sendFlagCheckMaxAdsErr runs means the Unity player
        // is not resumed.
        Log.d(TAG, "AppOpenManager onCbCheckAdErr="+flagCheckAdErr);

        flagCheckAdErr=1;
    }
    private boolean isCheckAdErr=false;
    /**
     * Enables the check that runs on the second Unity resume after creation.
     */
    public void cfCheckAdErr(Boolean isCheck) {
        Log.d(TAG, "AppOpenManager cfCheckAdErr="+isCheck);

        isCheckAdErr=isCheck;

    }

    /**
     * Locates the Unity player if needed and messages Unity. After 1500 ms it resumes the player
     * by reflection if flagCheckAdErr is still 2, then sets it to 1 so the next resume runs the
     * check again.
     */
    private void sendFlagCheckMaxAdsErr(Activity mActivity)
    {
        if(mRootView == null) {
            findUnityPlayer(mActivity.getWindow().getDecorView().getRootView(),"000");
        }

        callUnity(NameClassBridge,"sendFlagCheckMaxAdsErr", "");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flagCheckAdErr == 2) {
                    Log.d(TAG, "AppOpenManager do resume UnityPlayyer");
                    flagCheckAdErr = 1;
                    resumeUnityPlayer();
                } else {
                    Log.d(TAG, "AppOpenManager Ads normal");
                }
            }
        }, 1500);
    }

    int flagCheckAdErr=0;


    private void resumeUnityPlayer()
    {
        // Calls the player's public no-argument resume method by reflection. Errors are only
        // logged, and nothing happens if the player was not found.
        if( mUnityPlayer != null )
        {
            try{
                Method unityPlayer_resume = mUnityPlayer.getClass().getMethod("resume");
                if( unityPlayer_resume != null )
                {
                    unityPlayer_resume.invoke(mUnityPlayer);
                }
            } catch(Exception e) {
                Log.d(TAG, "AppOpenManager resumeUnityPlayer err="+e);
            }
        }
    }

    // Walks the view tree to find the UnityPlayer view and its FrameLayout parent
    private void findUnityPlayer(View v,String sloop)
    {
        // Depth-first search. A match needs a child whose simple class name contains UnityPlayer
        // under a parent whose simple name contains FrameLayout. The return ends only the current
        // level, so outer loops continue; a later match can replace mUnityPlayer while mRootView
        // keeps the first parent.
        if( v instanceof ViewGroup )
        {
            ViewGroup the_parent = (ViewGroup) v;
            boolean isFound = the_parent.getClass().getSimpleName().contains("FrameLayout");
            for( int i=0; i < the_parent.getChildCount(); i++ )
            {

                if (isFound && the_parent.getChildAt(i).getClass().getSimpleName().contains("UnityPlayer")) {
                    mUnityPlayer = the_parent.getChildAt(i);
                    if(mRootView == null) {
                        mRootView = the_parent;
                    }
                    return;

                }

                findUnityPlayer( the_parent.getChildAt( i ),v.getClass().getSimpleName() );
            }
        }
    }

    public void fixBannerBug ()
    {
        // Only turns the restacking on; nothing here turns it off.
        isFixBugBanner = true;

    }

    public int getAppOrient() {
        // Holds 0 until the background config read has finished.
        return openAdOrien;
    }
    public boolean isAdAvailable() {
        // True from a successful load until the ad is dismissed or fails to show.
        return appOpenAd != null;
    }

        public boolean isFixBugBanner(){
        return isFixBugBanner;
    }
    public void setAllowShowOpen(boolean isAllow){
        // False stops checkShowOpenAd entirely and makes every showAdIfAvailable call skip
        // showing, forced or not. That method can still start a load afterwards.
        isAllowShowOpen = isAllow;
    }

    /**
     * Set when a UnityPlayerActivity starts. callUnity and callUnityShowOpenAds send nothing while
     * it is null.
     */
    public Activity unityActivity = null;
}
