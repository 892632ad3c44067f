/*
 * Checks AppOpenManager, the singleton that the Application creates, through what it stores in
 * PreUtil and the messages to Unity that PluginRule captures. Tests start the Unity activity, then
 * load and show open ads, tap the ad dialog and move the app to the background and back, relying
 * on the 700 ms stop delay. Unless a test overrides them first, the settings are those stored at
 * launch: show type 2, show from launch 2, first-open rule 1 and a 30 s interval, with the launch
 * count at 1.
 */
package mygame.plugin.openad;

import static mygame.plugin.PluginRule.await;
import static mygame.plugin.PluginRule.background;
import static mygame.plugin.PluginRule.click;
import static mygame.plugin.PluginRule.foreground;
import static mygame.plugin.PluginRule.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import mygame.plugin.PluginRule;
import mygame.plugin.util.PreUtil;
import mygame.plugin.web.https.Handler;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {
    /**
     * Open-ad unit id that the launch stores as cf_adopen_id; every open-ad message carries it.
     */
    static final String ID = "ca-app-pub-3940256099942544/9257395921";
    /**
     * Network name that the open-ad messages carry after the id.
     */
    static final String NET = "Stand-in";

    @Rule
    public PluginRule rule = new PluginRule();

    private ActivityController<UnityPlayerActivity> startGame() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /**
     * fetchAd followed by idle(0) completes the load; the returned dialog is null when the show
     * was refused and no dialog had opened earlier in the test.
     */
    private Dialog loadAndShow(boolean fromUnity) {
        AppOpenManager.Instance.fetchAd();
        idle(0);
        AppOpenManager.Instance.showOpenAdOnUiThread(fromUnity, false);
        return ShadowDialog.getLatestDialog();
    }

    // The first launch stores the asset's settings, the first times and the online time;
    // a later launch counts, reads the settings and keeps the first times.
    @Test
    public void launchBookkeeping() throws Exception {
        // The rule has already run the launch, so this is launch 1 with the values the manager
        // stores by default.
        assertEquals(1, PreUtil.getInt(rule.app, "count_game_open", 0));
        assertEquals(ID, PreUtil.getString(rule.app, "cf_adopen_id", ""));
        assertEquals(2, PreUtil.getInt(rule.app, "cf_adopen_type", -1));
        assertEquals(2, PreUtil.getInt(rule.app, "cf_adopen_at", -1));
        assertEquals(1, PreUtil.getInt(rule.app, "cf_adopen_first", -1));
        assertEquals(30, PreUtil.getInt(rule.app, "cf_adopen_del", -1));
        // The expected online time is Handler.DATE parsed in the HTTP date format; it is stored
        // asynchronously, so the test awaits it instead of reading it directly.
        long online = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(Handler.DATE).getTime();
        await(() -> PreUtil.getLong(rule.app, "mem_time_online", 0) == online);
        long firstTime = PreUtil.getLong(rule.app, "mem_cutime", 0);
        assertTrue(firstTime > 0);

        // A value changed after launch 1 survives launch 2, so the second launch reads the
        // settings instead of storing them again, and it keeps the first mem_cutime.
        PreUtil.setInt(rule.app, "cf_adopen_at", 5);
        // A second manager on the same Application plays the part of a second launch.
        new AppOpenManager(rule.app);
        await(() -> PreUtil.getInt(rule.app, "count_game_open", 0) == 2);
        assertEquals(5, PreUtil.getInt(rule.app, "cf_adopen_at", -1));
        assertEquals(firstTime, PreUtil.getLong(rule.app, "mem_cutime", 0));
    }

    // The first start preloads after 2.5 s; the next return to the foreground shows the ad.
    @Test
    public void returnToForegroundShowsOpenAd() {
        // Show-at 1 lets launch 1 show the ad on its return.
        PreUtil.setInt(rule.app, "cf_adopen_at", 1);
        ActivityController<UnityPlayerActivity> game = startGame();
        // Nothing has been sent at 2400 ms, and the preload has run by 2500 ms.
        idle(2400);
        assertTrue(rule.unity().isEmpty());
        idle(100);
        assertEquals(List.of("onOpenAdLoad(" + ID + ")", "onOpenAdLoadResult(1;" + ID + ";" + NET + ")"), rule.unity());

        // After the stop, the return shows the loaded ad within 250 ms.
        background(game);
        foreground(game);
        idle(250);
        assertTrue(rule.unity().contains("onOpenAdShow(0;" + ID + ")"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showTypesOnReturn() {
        ActivityController<UnityPlayerActivity> game = startGame();
        // Waits the 2.5 s, so the first start's preload has completed.
        idle(2500);
        // Type 1 leaves the show to the game.
        AppOpenManager.setCfAdOpen(game.get(), 1, 1, 1, 30, ID, false);
        background(game);
        foreground(game);
        idle(250);
        assertTrue(rule.unity().contains("showOpenAd(showOpenAds open)"));
        assertFalse(rule.unity().contains("onOpenAdShow(0;" + ID + ")"));

        // Type 4 shows at once only on its first return, then asks the game.
        AppOpenManager.setCfAdOpen(game.get(), 4, 1, 1, 0, ID, false);
        background(game);
        foreground(game);
        idle(250);
        assertTrue(rule.unity().contains("onOpenAdShow(0;" + ID + ")"));
        // After the first show is closed, the second return with type 4 sends showOpenAd one more
        // time than before and shows nothing itself.
        click(ShadowDialog.getLatestDialog(), "Close");
        idle(1000);
        // Counted first, because earlier returns may already have sent the same message.
        int asked = count("showOpenAd(showOpenAds open)");
        background(game);
        foreground(game);
        idle(250);
        assertEquals(asked + 1, count("showOpenAd(showOpenAds open)"));
        assertFalse(rule.unity().contains("onOpenAdShow(1;" + ID + ")"));
    }

    private int count(String message) {
        return (int) rule.unity().stream().filter(message::equals).count();
    }

    @Test
    public void removeAdsAndDisallowBlockTheShow() {
        PreUtil.setInt(rule.app, "cf_adopen_at", 1);
        ActivityController<UnityPlayerActivity> game = startGame();
        idle(2500);
        // mem_remove_ads 1 stops the first return's show; with it back at 0,
        // setAllowShowOpen(false) stops the second return's show, and neither return asks the
        // game.
        PreUtil.setInt(rule.app, "mem_remove_ads", 1);
        background(game);
        foreground(game);
        idle(250);
        PreUtil.setInt(rule.app, "mem_remove_ads", 0);
        AppOpenManager.Instance.setAllowShowOpen(false);
        background(game);
        foreground(game);
        idle(250);
        assertFalse(rule.unity().toString().contains("onOpenAdShow"));
        assertFalse(rule.unity().contains("showOpenAd(showOpenAds open)"));
    }

    @Test
    public void screenOffMarksTheNextReturn() {
        ActivityController<UnityPlayerActivity> game = startGame();
        background(game);
        // Sent while the app is in the background; BrcScrOffForOpenAd sets the flag, and the next
        // foreground clears it.
        rule.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue(AppOpenManager.Instance.isScrOff);
        foreground(game);
        assertFalse(AppOpenManager.Instance.isScrOff);
    }

    // A load reports its start, result and, when shown, the paid event.
    @Test
    public void fetchAdReportsLoadResult() {
        startGame();
        AppOpenManager.Instance.fetchAd();
        // The second fetch comes while the first is loading and is dropped, so only one
        // onOpenAdLoad is sent.
        AppOpenManager.Instance.fetchAd();
        idle(0);
        // The result is "1;id;network" on success and "0;id;code" on failure.
        assertEquals(List.of("onOpenAdLoad(" + ID + ")", "onOpenAdLoadResult(1;" + ID + ";" + NET + ")"), rule.unity());
        assertTrue(AppOpenManager.Instance.isAdAvailable());
    }

    @Test
    public void fetchAdFailureIsReported() {
        startGame();
        String badId = "ca-app-pub-3940256099942544";
        PreUtil.setString(rule.app, "cf_adopen_id", badId);
        AppOpenManager.Instance.fetchAd();
        idle(0);
        // The malformed id fails with code 1.
        assertEquals(List.of("onOpenAdLoad(" + badId + ")", "onOpenAdLoadResult(0;" + badId + ";1)"), rule.unity());
        assertFalse(AppOpenManager.Instance.isAdAvailable());
    }

    // The game's show: events in order, a click, the dismiss and the next load.
    @Test
    public void showFromGameReportsEvents() {
        PreUtil.setInt(rule.app, "cf_adopen_at", 1);
        startGame();
        // The game's show with show-at 1; after the dismiss, the manager loads the next ad at
        // once.
        Dialog ad = loadAndShow(false);
        click(ad, "Ad ");
        click(ad, "Close");
        String adNet = ID + ";" + NET;
        // Load, result, show, impression, paid event (precision 1, USD, value 1000000), click,
        // dismiss, then the next load and its result.
        assertEquals(List.of("onOpenAdLoad(" + ID + ")", "onOpenAdLoadResult(1;" + adNet + ")",
                "onOpenAdShow(0;" + ID + ")", "onOpenAdImpression(" + adNet + ")",
                "onOpenAdPaidEvent(" + adNet + ";1;USD;1000000)", "onOpenAdClicked(" + adNet + ")",
                "onOpenAdDismiss(" + adNet + ")", "onOpenAdLoad(" + ID + ")", "onOpenAdLoadResult(1;" + adNet + ")"),
                rule.unity());
    }

    @Test
    public void showConditions() {
        startGame();
        // Launch 1 is below cf_adopen_at 2: no show unless the game forces it.
        assertNull(loadAndShow(false));
        // When the game forces it, the same show opens the dialog.
        assertNotNull(loadAndShow(true));
        click(ShadowDialog.getLatestDialog(), "Close");
        idle(0);
        // The interval of 30 s counts from the dismiss.
        PreUtil.setInt(rule.app, "cf_adopen_at", 1);
        AppOpenManager.Instance.showOpenAdOnUiThread(false, false);
        assertFalse(rule.unity().contains("onOpenAdShow(1;" + ID + ")"));
        // cf_adopen_del -1 lifts the interval, so the same call now shows the ad, with 1 in
        // onOpenAdShow.
        PreUtil.setInt(rule.app, "cf_adopen_del", -1);
        AppOpenManager.Instance.showOpenAdOnUiThread(false, false);
        assertTrue(rule.unity().contains("onOpenAdShow(1;" + ID + ")"));
        // isfirst asks for the first open ad only.
        click(ShadowDialog.getLatestDialog(), "Close");
        idle(0);
        // Forced, but with isfirst: no new show is made, so the count stays at 1.
        AppOpenManager.Instance.showOpenAdOnUiThread(true, true);
        assertEquals(1, count("onOpenAdShow(1;" + ID + ")"));
    }

    @Test
    public void firstOpenRuleRefusesOnlyTheFirstCheck() {
        PreUtil.setInt(rule.app, "cf_adopen_at", 1);
        // With cf_adopen_first 0 the first show check of the launch is refused, and the next check
        // shows the ad.
        PreUtil.setInt(rule.app, "cf_adopen_first", 0);
        startGame();
        assertNull(loadAndShow(false));
        AppOpenManager.Instance.showOpenAdOnUiThread(false, false);
        assertTrue(rule.unity().contains("onOpenAdShow(0;" + ID + ")"));
    }

    @Test
    public void showWithoutAdAsksAgainOrFails() {
        PreUtil.setInt(rule.app, "cf_adopen_at", 1);
        // The malformed id makes the load fail, so the show finds no ad and asks the game again
        // with showOpenAdsRe.
        PreUtil.setString(rule.app, "cf_adopen_id", "ca-app-pub-0");
        ActivityController<UnityPlayerActivity> game = startGame();
        AppOpenManager.Instance.showOpenAdOnUiThread(false, false);
        assertTrue(rule.unity().contains("showOpenAdsRe(showOpenAds open re)"));

        idle(0);
        PreUtil.setString(rule.app, "cf_adopen_id", ID);
        AppOpenManager.Instance.fetchAd();
        idle(0);
        // With the ad loaded but the activity finishing, the show fails with code 3 and the ad is
        // dropped.
        game.get().finish();
        AppOpenManager.Instance.showOpenAdOnUiThread(false, false);
        assertTrue(rule.unity().contains("onOpenAdShowFailed(" + ID + ";" + NET + ";3)"));
        assertFalse(AppOpenManager.Instance.isAdAvailable());
    }

    // The game's settings are stored, change the live show type and may prefetch.
    @Test
    public void setCfAdOpenFromGame() {
        ActivityController<UnityPlayerActivity> game = startGame();
        // Stores type 0, show-at 1 and an interval of 10 s; since launch 1 has reached show-at 1
        // and the type is not 1, the ad is prefetched at once.
        AppOpenManager.setCfAdOpen(game.get(), 0, 1, 1, 10, ID, false);
        idle(0);
        assertEquals(0, PreUtil.getInt(rule.app, "cf_adopen_type", -1));
        assertEquals(1, PreUtil.getInt(rule.app, "cf_adopen_at", -1));
        assertEquals(10, PreUtil.getInt(rule.app, "cf_adopen_del", -1));
        assertEquals(List.of("onOpenAdLoad(" + ID + ")", "onOpenAdLoadResult(1;" + ID + ";" + NET + ")"), rule.unity());

        background(game);
        foreground(game);
        idle(250);
        assertTrue(rule.unity().contains("onOpenAdShow(0;" + ID + ")"));
    }

    @Test
    public void setCfAdOpenPrefetchRule() {
        ActivityController<UnityPlayerActivity> game = startGame();
        // Launch 1 is below the new show-at 3, and type 1 never prefetches.
        AppOpenManager.setCfAdOpen(game.get(), 0, 3, 1, 10, ID, false);
        AppOpenManager.setCfAdOpen(game.get(), 1, 1, 1, 10, ID, false);
        // A short id is not stored.
        AppOpenManager.setCfAdOpen(game.get(), 1, 1, 1, 10, "ca-app", false);
        idle(0);
        // None of the three calls prefetched, and the short id left the stored id unchanged.
        assertTrue(rule.unity().isEmpty());
        assertEquals(ID, PreUtil.getString(rule.app, "cf_adopen_id", ""));
    }

    // Consent sends the stored TC string, or "0" when it fails.
    @Test
    public void consent() {
        ActivityController<UnityPlayerActivity> game = startGame();
        Settings.Secure.putString(rule.app.getContentResolver(), Settings.Secure.ANDROID_ID, "7f3a9c2e1b5d4f60");
        // The consent result is read from the default preferences under IABTCF_TCString, and
        // AndroidCBCMP passes it on to the game.
        PreferenceManager.getDefaultSharedPreferences(rule.app).edit().putString("IABTCF_TCString", "CQtc").apply();
        AppOpenManager.Instance.ShowconsentCMP(game.get(), false);
        assertEquals(List.of("AndroidCBCMP(CQtc)"), rule.unity());

        // With the activity finishing, the forced form cannot show, so the game gets
        // AndroidCBOnShowCMP(0).
        game.get().finish();
        AppOpenManager.Instance.ShowconsentCMP(game.get(), true);
        assertEquals(List.of("AndroidCBCMP(CQtc)", "AndroidCBOnShowCMP(0)"), rule.unity());
    }

    // With a cutout, the pause covers its insets with black bars and the resume hides them.
    @Test
    public void safeAreaBarsWhilePaused() {
        ActivityController<UnityPlayerActivity> game = startGame();
        AppOpenManager manager = AppOpenManager.Instance;
        // Only a top inset of 80 px: the pause shows a top bar of that height and never creates
        // the bottom bar.
        manager.sSafeTop = 80;
        manager.sSafeBottom = 0;
        manager.sSafeLeft = 0;
        manager.sSafeRight = 0;
        game.pause();
        assertEquals(View.VISIBLE, manager.parentBlackSafeAreaView.getVisibility());
        assertEquals(80, manager.blackSafeTop.getLayoutParams().height);
        assertNull(manager.blackSafeBottom);
        game.resume();
        assertEquals(View.INVISIBLE, manager.parentBlackSafeAreaView.getVisibility());
    }

    // On resume, visible views other than the UnityPlayer are raised above it.
    @Test
    public void fixBannerBugRaisesBanners() {
        ActivityController<UnityPlayerActivity> game = startGame();
        ViewGroup content = game.get().findViewById(android.R.id.content);
        View banner = new View(game.get());
        View nativeAd = new View(game.get());
        View hidden = new View(game.get());
        hidden.setVisibility(View.GONE);
        // Added at index 0 one after another, so they sit as hidden, banner, nativeAd beneath the
        // existing children; the resume moves the two visible views to the top in that same order
        // and leaves the GONE view in place.
        content.addView(nativeAd, 0);
        content.addView(banner, 0);
        content.addView(hidden, 0);
        AppOpenManager.Instance.fixBannerBug();
        game.pause().resume();
        // idle(100) lets the raise run before the child order is read.
        idle(100);
        int last = content.getChildCount() - 1;
        assertEquals(hidden, content.getChildAt(0));
        assertEquals(banner, content.getChildAt(last - 1));
        assertEquals(nativeAd, content.getChildAt(last));
    }

    // Without the game's answer within 1.5 s, the UnityPlayer is resumed.
    @Test
    public void stuckPlayerIsResumed() {
        ActivityController<UnityPlayerActivity> game = startGame();
        // Turns the check on: each resume sends sendFlagCheckMaxAdsErr and then waits for the
        // game's answer.
        AppOpenManager.Instance.cfCheckAdErr(true);
        game.pause().resume();
        assertEquals(List.of("sendFlagCheckMaxAdsErr()"), rule.unity());
        // After 1500 ms with no answer, the UnityPlayer is resumed, which shows up as the printed
        // line.
        idle(1500);
        assertTrue(rule.printed().contains("UnityPlayer.resume()"));
    }

    @Test
    public void answeredPlayerIsLeftAlone() {
        ActivityController<UnityPlayerActivity> game = startGame();
        AppOpenManager.Instance.cfCheckAdErr(true);
        game.pause().resume();
        // The game's answer arrives within 1.5 s, so no resume follows.
        AppOpenManager.Instance.onCbCheckAdErr();
        idle(1500);
        assertFalse(rule.printed().contains("UnityPlayer.resume()"));
    }

    // Each registered listener hears the Unity activity's resume until it unregisters.
    @Test
    public void resumeListeners() {
        ActivityController<UnityPlayerActivity> game = startGame();
        // An array, because the lambda cannot change a local int but can change an array element.
        int[] resumes = {0};
        MyAppLifecycle listener = activity -> resumes[0]++;
        AppOpenManager.Instance.registerMyAppLifecycle(listener);
        game.pause().resume();
        // Returns true because the listener was registered; the second resume is not heard, so the
        // count stays at 1.
        assertTrue(AppOpenManager.Instance.unRegisterMyAppLifecycle(listener));
        game.pause().resume();
        assertEquals(1, resumes[0]);
    }
}
