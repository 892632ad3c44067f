/*
 * Checks AdsAdmobMy against the ad SDK as Robolectric runs it. Each test starts the Unity activity
 * and records every listener call as its name plus its argument list. It then drives loads, shows
 * and taps and compares the recorded sequence or the stored counters. Loads complete on idle(0),
 * and each show's dialog is taken from ShadowDialog. The last test changes AdmobMyNativeFull's
 * static safe-area fields and sets them back afterwards.
 */
package mygame.plugin.myads.adsmob;

import static mygame.plugin.PluginRule.click;
import static mygame.plugin.PluginRule.find;
import static mygame.plugin.PluginRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mygame.plugin.PluginRule;
import mygame.plugin.util.PreUtil;

@RunWith(RobolectricTestRunner.class)
public class AdsAdmobMyTest {
    /**
     * Well-formed ids, which the loads succeed with; the failure tests use malformed ids instead.
     */
    static final String GIFT_ID = "ca-app-pub-1111111111111111/2222222222";
    static final String NATIVE_ID = "ca-app-pub-1111111111111111/3333333333";
    /**
     * Adapter class name that the listener is expected to receive as adNet.
     */
    static final String ADAPTER = "com.google.android.gms.ads.AdStandIn";

    @Rule
    public PluginRule rule = new PluginRule();

    /**
     * One entry per listener call, such as "onLoaded[5, coins, <id>, <adapter>]"; Arrays.toString
     * supplies the bracketed list.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<UnityPlayerActivity> game;
    private AdsAdmobMy ads;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        IFAdsAdmobMy listener = (IFAdsAdmobMy) Proxy.newProxyInstance(IFAdsAdmobMy.class.getClassLoader(),
                new Class<?>[]{IFAdsAdmobMy.class}, (proxy, method, args) -> events.add(method.getName() + Arrays.toString(args)));
        ads = new AdsAdmobMy(game.get(), listener);
    }

    /**
     * Loads, lets the load complete and shows with theme 0, style 0 and no image, then returns the
     * dialog that the show opened.
     */
    private Dialog showNative(String placement, int timeShowBtClose, boolean isDelay) {
        ads.loadNativeFull(placement, NATIVE_ID, 0, false);
        idle(0);
        ads.showNativeFull(placement, false, timeShowBtClose, isDelay, 0, 0, "");
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Counters that were never set read as 0.
     */
    private int pref(String key) {
        return PreUtil.getInt(rule.app, key, 0);
    }

    // A rewarded ad loads, shows, is clicked and earns its reward at the close.
    @Test
    public void rewardedAd() {
        ads.loadGift("coins", GIFT_ID);
        idle(0);
        ads.showGift("coins");
        Dialog ad = ShadowDialog.getLatestDialog();
        click(ad, "Ad ");
        click(ad, "Close");
        // Every event carries type 5, the placement, the id and the adapter. Only onPaidEvent
        // differs: it carries a network name, precision 1, USD and the value 1000000. The reward
        // comes after the click, when the ad closes, and just before onDismissed.
        String ids = "5, coins, " + GIFT_ID + ", " + ADAPTER + "]";
        assertEquals(List.of("onLoaded[" + ids, "onShowed[" + ids, "onImpresstion[" + ids,
                "onPaidEvent[5, coins, " + GIFT_ID + ", Stand-in, 1, USD, 1000000]", "onClick[" + ids,
                "onRewarded[" + ids, "onDismissed[" + ids), events);
    }

    @Test
    public void rewardedAdFailures() {
        // Showing before any load fails with an empty id and network; the malformed id then fails
        // at load with code 1 and the SDK's message, joined by "1-".
        ads.showGift("coins");
        ads.loadGift("coins", "ca-app-pub-1111");
        idle(0);
        assertEquals(List.of("onShowFail[5, coins, , , ad gift null]",
                "onLoadFail[5, coins, ca-app-pub-1111, 1-Invalid ad unit id: ca-app-pub-1111]"), events);
    }

    @Test
    public void secondLoadWaitsForTheFirstAndTheShow() {
        // The second load arrives while the first is still running, and the third comes while the
        // ad is loaded and not yet shown; neither makes a new request, so "coins" reports one
        // onLoaded. "gems" has its own object and loads on its own.
        ads.loadGift("coins", GIFT_ID);
        ads.loadGift("coins", GIFT_ID);
        idle(0);
        ads.loadGift("coins", GIFT_ID);
        idle(0);
        ads.loadGift("gems", GIFT_ID);
        idle(0);
        assertEquals(List.of("onLoaded[5, coins, " + GIFT_ID + ", " + ADAPTER + "]",
                "onLoaded[5, gems, " + GIFT_ID + ", " + ADAPTER + "]"), events);
    }

    // A native ad in a full-screen dialog, its close button after 3 s, the counters, a
    // click and the dismiss.
    @Test
    public void nativeFullAd() {
        // With 4 here, the first click stores -4 as count_afterlic.
        ads.ntFullNonAfter = 4;
        Dialog dialog = showNative("menu", 3, false);
        assertTrue(dialog.isShowing());
        // The impression counter and count_afterlic are both 1 as soon as the show has happened.
        assertEquals(1, pref("mem_co_imp_ntf"));
        assertEquals(1, pref("count_afterlic"));
        View close = find(dialog, "Close");
        // 2900 ms and then 100 more bracket the 3 s countdown that started with the show.
        idle(2900);
        assertEquals(View.INVISIBLE, close.getVisibility());
        idle(100);
        assertEquals(View.VISIBLE, close.getVisibility());
        click(dialog, "Open");
        // The ad is tapped twice: the listener hears both onClick calls, but mem_co_click_ntf
        // counts 1 and count_afterlic is set only once.
        click(dialog, "Open");
        assertEquals(1, pref("mem_co_click_ntf"));
        assertEquals(-4, pref("count_afterlic"));
        click(dialog, "Close");
        String ids = "3, menu, " + NATIVE_ID + ", " + ADAPTER + "]";
        // The ad view reports the impression as it gets the ad, before the dialog opens.
        assertEquals(List.of("onLoaded[" + ids, "onImpresstion[" + ids,
                "onPaidEvent[3, menu, " + NATIVE_ID + ", Stand-in, 1, USD, 1000000]", "onShowed[" + ids, "onClick[" + ids,
                "onClick[" + ids, "onDismissed[" + ids), events);
    }

    @Test
    public void nativeFullWithIconAndWithoutAd() {
        // A show with no load reports type 3; the placement loaded with the icon reports 30 for
        // both its load failure and its show failure.
        ads.showNativeFull("menu", false, 3, false, 0, 0, "");
        ads.loadNativeFull("shop", "bad id", 1, true);
        idle(0);
        ads.showNativeFull("shop", false, 3, false, 0, 0, "");
        assertEquals(List.of("onShowFail[3, menu, , , null ad]", "onLoadFail[30, shop, bad id, 1-Invalid ad unit id: bad id]",
                "onShowFail[30, shop, , , null ad]"), events);
    }

    @Test
    public void closeButtonAfterClickAndAfterDelayedCountdown() {
        // With isDelay the countdown waits, so the button is still hidden after 5 s; the
        // activity's pause and resume start the countdown, and the button shows 3 s later.
        Dialog dialog = showNative("menu", 3, true);
        View close = find(dialog, "Close");
        idle(5000);
        assertEquals(View.INVISIBLE, close.getVisibility());
        game.pause().resume();
        idle(2900);
        assertEquals(View.INVISIBLE, close.getVisibility());
        idle(100);
        assertEquals(View.VISIBLE, close.getVisibility());

        // After the close, a new show without delay: one tap on the ad shows the close button at
        // once instead of after 3 s.
        close.performClick();
        idle(0);
        dialog = showNative("menu", 3, false);
        click(dialog, "Open");
        assertEquals(View.VISIBLE, find(dialog, "Close").getVisibility());
    }

    @Test
    public void autoCloseAfterExactlyOneClick() {
        // One click followed by a return dismisses the dialog within 600 ms; after two clicks the
        // same return leaves it open.
        ads.ntFullAutoClose = true;
        Dialog dialog = showNative("menu", 3, false);
        click(dialog, "Open");
        game.pause().resume();
        idle(600);
        assertFalse(dialog.isShowing());
        assertTrue(events.get(events.size() - 1).startsWith("onDismissed[3, menu"));

        dialog = showNative("menu", 3, false);
        click(dialog, "Open");
        click(dialog, "Open");
        game.pause().resume();
        idle(600);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void safeAreaBarsWhileShown() {
        // These statics persist from test to test, so this test sets them first: only a right
        // inset of 60 px, which gives the right-hand black bar that width while the dialog shows.
        AdmobMyNativeFull.parentBlackSafeAreaView = null;
        AdmobMyNativeFull.sSafeTop = 0;
        AdmobMyNativeFull.sSafeBottom = 0;
        AdmobMyNativeFull.sSafeLeft = 0;
        AdmobMyNativeFull.sSafeRight = 60;
        Dialog dialog = showNative("menu", 3, false);
        assertEquals(View.VISIBLE, AdmobMyNativeFull.parentBlackSafeAreaView.getVisibility());
        assertEquals(60, AdmobMyNativeFull.blackSafeRight.getLayoutParams().width);
        dialog.dismiss();
        idle(0);
        assertEquals(View.INVISIBLE, AdmobMyNativeFull.parentBlackSafeAreaView.getVisibility());
        // Puts the statics back, with sSafeTop at -1, so later tests do not inherit the bars.
        AdmobMyNativeFull.parentBlackSafeAreaView = null;
        AdmobMyNativeFull.blackSafeRight = null;
        AdmobMyNativeFull.sSafeTop = -1;
    }
}
