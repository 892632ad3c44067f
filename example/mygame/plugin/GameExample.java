/*
 * Runs the plug-in end to end under Robolectric, acting as the Unity game: it starts the startup
 * provider, waits for the launch bookkeeping and opens the Unity activity. It then goes through
 * consent, the open ad, a rewarded ad, a full-screen native ad and a background-and-return cycle.
 * Each ad opens a dialog, and the person's taps are played on the latest dialog, so every step has
 * to come after the step whose dialog it closes. Nothing is asserted; the listener proxy and the
 * plug-in print what happens.
 */
package mygame.plugin;

import static mygame.plugin.PluginRule.background;
import static mygame.plugin.PluginRule.click;
import static mygame.plugin.PluginRule.foreground;
import static mygame.plugin.PluginRule.idle;

import android.app.Activity;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import mygame.plugin.myads.adsmob.AdsAdmobMy;
import mygame.plugin.myads.adsmob.IFAdsAdmobMy;
import mygame.plugin.openad.AppOpenManager;
import mygame.plugin.util.PreUtil;

/**
 * Plays the game's part: Robolectric is Android and has started the plug-in's Application from
 * the manifest; this calls the plug-in as the Unity game does and acts as the person where an ad
 * waits for one. Unity's messages and the listener's events are printed as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Ad unit id given to the open-ad settings; the rewarded and native ids are passed inline
     * further down.
     */
    static final String OPEN_ID = "ca-app-pub-3940256099942544/9257395921";

    static void step(String what) {
        System.out.println("== " + what);
    }

    @Test
    public void play() throws Exception {
        // Android runs the manifest's startup provider, which starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // The later steps need the stored launch settings, so await polls the main looper for up
        // to 5 s until the open-ad id is non-empty.
        PluginRule.await(() -> !PreUtil.getString(RuntimeEnvironment.getApplication(), "cf_adopen_id", "").isEmpty());

        step("the game starts");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnityPlayerActivity.class)
                .putExtra("datanoti_game", "reward=daily");
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
        Activity activity = game.get();
        // Gives the main looper 2.5 s so that the first start's delayed work, the open-ad preload
        // that AppOpenManagerTest checks, has run.
        idle(2500);

        step("consent");
        AppOpenManager.Instance.ShowconsentCMP(activity, false);

        step("open-ad settings: show type 2 from launch 1, with no interval");
        // Stores show type 2, show-at launch 1 and an interval of 0 s, in the argument order that
        // setCfAdOpenFromGame checks; idle(0) lets any prefetch this starts complete.
        AppOpenManager.setCfAdOpen(activity, 2, 1, 1, 0, OPEN_ID, false);
        idle(0);

        step("the game shows the open ad; the person taps it, then closes it");
        // The first true forces the show, so the launch count and the interval cannot block it;
        // the second flag, false, allows any open ad and not only the first.
        AppOpenManager.Instance.showOpenAdOnUiThread(true, false);
        // The open-ad dialog has a view whose text starts with "Ad "; tapping it counts as a click
        // on the ad.
        click(ShadowDialog.getLatestDialog(), "Ad ");
        click(ShadowDialog.getLatestDialog(), "Close");

        // A dynamic proxy plays the game's listener: every call prints the method name and its
        // arguments and returns null, which works because every IFAdsAdmobMy method is void.
        IFAdsAdmobMy listener = (IFAdsAdmobMy) Proxy.newProxyInstance(IFAdsAdmobMy.class.getClassLoader(),
                new Class<?>[]{IFAdsAdmobMy.class}, (proxy, method, args) -> {
                    System.out.println("listener " + method.getName() + Arrays.toString(args));
                    return null;
                });
        AdsAdmobMy ads = new AdsAdmobMy(activity, listener);

        step("rewarded ad: load, show; the person watches it to the close");
        // The load completes through main-looper callbacks; idle(0) runs them, so the ad is ready
        // before showGift is called.
        ads.loadGift("coins", "ca-app-pub-3940256099942544/5224354917");
        idle(0);
        ads.showGift("coins");
        // The reward is reported when this close happens, just before the dismiss, as rewardedAd
        // in AdsAdmobMyTest expects.
        click(ShadowDialog.getLatestDialog(), "Close");

        step("full-screen native ad: load, show; the close button comes after 3 s; the person taps the ad, then closes it");
        ads.loadNativeFull("menu", "ca-app-pub-3940256099942544/2247696110", 0, true);
        idle(0);
        // No isShow_nham, close button after 3 s, no delay, default theme 0, style 0 and no image.
        ads.showNativeFull("menu", false, 3, false, 0, 0, "");
        // Lets the 3 s countdown run out, so the close button is visible when the final tap comes.
        idle(3000);
        // "Open" matches the start of the ad's call-to-action text on the dialog's button.
        click(ShadowDialog.getLatestDialog(), "Open");
        click(ShadowDialog.getLatestDialog(), "Close");

        step("the app goes to the background and comes back: the open ad shows at once; the person closes it");
        // The interval is counted in whole seconds of the wall clock.
        Thread.sleep(1000);
        background(game);
        foreground(game);
        // The return shows the ad a short time after the resume; 300 ms covers that delay, and the
        // tests use 250.
        idle(300);
        click(ShadowDialog.getLatestDialog(), "Close");
        step("done");
    }
}
