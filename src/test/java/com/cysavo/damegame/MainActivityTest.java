/*
 * Robolectric tests that drive MainActivity through its lifecycle with an ActivityController,
 * inspect its WebView through the shadow, and call the JavaScript bridge object directly, as the
 * page would. The ad classes post their loads, initialization and rewards to the main looper, so
 * nothing answers until idle() runs the queue. Results are judged by exact counts of log lines and
 * by what the shadow recorded. create() must run before bridge() or any field is used, because it
 * fills controller, activity and webView for the current test.
 */
package com.cysavo.damegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The default uncaught-exception handler from before each test is put back afterwards, so a
     * handler installed during one test cannot reach the next.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * This is the shadow, not the view; it records the last URL loaded, the registered interfaces,
     * goBack calls and lifecycle calls.
     */
    private ShadowWebView webView;

    @Before
    public void start() {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /** Creates the activity; the ad service has not answered yet. */
    private void create() {
        // Only onCreate runs here; the ad work it starts stays queued on the main looper until
        // idle().
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        webView = shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private void launch() {
        create();
        controller.start().postCreate(null).resume().visible();
    }

    private MainActivity.AdMobBridge bridge() {
        // The cast fails the test if something other than MainActivity.AdMobBridge is registered
        // under the name the page uses.
        return (MainActivity.AdMobBridge) webView.getJavascriptInterface("AdMobBridge");
    }

    /** Launches the app and lets the ad service answer, as the page's bridge then finds it. */
    private MainActivity.AdMobBridge launchWithAds() {
        launch();
        idle();
        return bridge();
    }

    private static void idle() {
        // Runs the queued main-looper tasks, including ad loads, reloads and reward callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long logged(String tag, String message) {
        // Log lines accumulate over the whole test, so the assertions below compare running
        // totals, not counts since the last call.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(message)).count();
    }

    @Test
    public void launchSetsUpWebViewAndLoadsGame() {
        launch();
        WebView view = activity.findViewById(R.id.webView);
        WebSettings ws = view.getSettings();
        assertEquals("file:///android_asset/public/index.html", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("AdMobBridge") instanceof MainActivity.AdMobBridge);
        assertEquals(Color.parseColor("#0A0E1A"), webView.getBackgroundColor());
        assertTrue(ws.getJavaScriptEnabled());
        assertTrue(ws.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, ws.getCacheMode());
        assertTrue(ws.getAllowFileAccess());
        assertFalse(ws.getAllowUniversalAccessFromFileURLs());

        // The client callbacks are called by hand, and these lines check only the log text the
        // activity produces for them.
        webView.getWebViewClient().onPageFinished(view, webView.getLastLoadedUrl());
        webView.getWebChromeClient().onConsoleMessage("hello", 7, "index.html");
        assertEquals(1, logged("DameGameMain", "Page loaded: file:///android_asset/public/index.html"));
        // The console format keeps the message and line number but drops the source file name.
        assertEquals(1, logged("DameGameMain", "JS Console: hello (line 7)"));
    }

    @Test
    public void gamePageIsInAssetsAndUsesBridge() throws Exception {
        launch();
        String page;
        // The page is read from the packaged assets, which ties the native bridge's method names
        // and the window.onAdReward callback to the page that actually ships.
        try (InputStream in = activity.getAssets().open("public/index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("AdMobBridge.showBanner("));
        assertTrue(page.contains("AdMobBridge.showInterstitial("));
        assertTrue(page.contains("AdMobBridge.showRewardedAd("));
        assertTrue(page.contains("window.onAdReward = function (type, amount)"));
    }

    @Test
    public void adsLoadOnceInitialized() {
        create();
        // Before idle() nothing has loaded; one idle() then loads the banner and each of the five
        // full-screen ads exactly once.
        assertEquals(0, logged("MobileAds", "Banner loaded"));
        idle();
        assertEquals(1, logged("MobileAds", "Banner loaded"));
        for (String ad : new String[] {"Game Over Interstitial", "Break Interstitial",
                "Coins Rewarded ad", "Energy Rewarded ad", "Entry Rewarded ad"}) {
            assertEquals(ad, 1, logged("DameGameMain", ad + " loaded"));
        }
    }

    @Test
    public void showBannerTogglesVisibilityOnceAdsStarted() {
        create();
        View banner = activity.findViewById(R.id.adView);
        MainActivity.AdMobBridge bridge = bridge();
        // Before ads have started, showBanner(false) leaves the banner visible; the same call
        // hides it once idle() has let initialization finish.
        bridge.showBanner(false);
        assertEquals(View.VISIBLE, banner.getVisibility());

        idle();
        bridge.showBanner(false);
        assertEquals(View.GONE, banner.getVisibility());
        bridge.showBanner(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void showInterstitialShowsLoadedAdAndLoadsNext() {
        MainActivity.AdMobBridge bridge = launchWithAds();
        String shown = "Interstitial shown: YOUR_GAME_OVER_INTERSTITIAL_AD_UNIT_ID";

        // "GameOver" and "gameover" select the same ad, so type matching ignores case.
        bridge.showInterstitial("GameOver");
        assertEquals(1, logged("MobileAds", shown));
        bridge.showInterstitial("gameover");
        assertEquals(1, logged("MobileAds", shown));
        assertEquals(1, logged("DameGameMain", "Game Over Interstitial not loaded yet, requesting reload"));
        idle();
        // The total is 3: the first load, the reload queued after the first show, and the reload
        // requested when the second call found no ad ready. Both reloads run only during this
        // idle().
        assertEquals(3, logged("DameGameMain", "Game Over Interstitial loaded"));

        bridge.showInterstitial("break");
        assertEquals(1, logged("MobileAds", "Interstitial shown: YOUR_BREAK_INTERSTITIAL_AD_UNIT_ID"));
        idle();

        // An unknown type and a null type add no log line, either at once or from queued work.
        int before = ShadowLog.getLogs().size();
        bridge.showInterstitial("pause");
        bridge.showInterstitial(null);
        idle();
        assertEquals(before, ShadowLog.getLogs().size());
    }

    @Test
    public void rewardedAdsSendRewardToPage() {
        MainActivity.AdMobBridge bridge = launchWithAds();
        // Each pair is the type to pass and the amount the page should receive; "ENERGY" reaches
        // the page as 'energy'.
        String[][] rewards = {{"coins", "500"}, {"ENERGY", "3"}, {"entry", "1"}};
        for (String[] reward : rewards) {
            String type = reward[0].toLowerCase();
            bridge.showRewardedAd(reward[0]);
            // The reward is posted after show, so the JavaScript call to window.onAdReward is only
            // evaluated once idle() runs.
            idle();
            assertEquals("if (typeof window.onAdReward === 'function') { window.onAdReward('"
                    + type + "', " + reward[1] + "); }", webView.getLastEvaluatedJavascript());
        }
        // The coins ad has loaded twice: the initial load plus the reload after the ad was shown
        // in the loop.
        assertEquals(2, logged("DameGameMain", "Coins Rewarded ad loaded"));

        bridge.showRewardedAd("coins");
        // The reload queued by the previous call has not run yet, so this call finds no ad; the
        // shown count rises from 1 to 2, not 3.
        bridge.showRewardedAd("coins");
        assertEquals(1, logged("DameGameMain", "Coins Rewarded ad not loaded yet"));
        assertEquals(2, logged("MobileAds", "Rewarded ad shown: YOUR_COINS_REWARDED_AD_UNIT_ID"));

        idle();
        String last = webView.getLastEvaluatedJavascript();
        int before = ShadowLog.getLogs().size();
        // An unknown reward type logs nothing and evaluates no script; assertSame checks that the
        // last evaluated string is the very same object.
        bridge.showRewardedAd("gems");
        idle();
        assertEquals(before, ShadowLog.getLogs().size());
        assertSame(last, webView.getLastEvaluatedJavascript());
    }

    @Test
    public void backKeyGoesBackInWebViewThenFinishes() {
        launch();
        webView.setCanGoBack(true);
        // With history available, the key is consumed and the WebView goes back without finishing
        // the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        // Both down and up are dispatched because the default back handling acts on key up; with
        // no history, goBack is not called again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesWebViewAndBanner() {
        launchWithAds();
        assertTrue(webView.wasOnResumeCalled());
        assertFalse(webView.wasOnPauseCalled());
        controller.pause();
        assertTrue(webView.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(webView.wasDestroyCalled());
        // The banner is destroyed exactly once when the activity is destroyed.
        assertEquals(1, logged("MobileAds", "Banner destroyed"));
    }

    @Test
    public void uncaughtExceptionWritesLatestCrashLogThenPassesOn() throws Exception {
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // This recorder is installed before launch, so the activity's handler captures it as the
        // handler it passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.set(throwable));
        launch();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        controller.recreate();
        // Recreating the activity keeps the same default handler, so a second onCreate does not
        // wrap the handler again.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        File log = new File(activity.getExternalFilesDir(null), "dame_game_crash.log");

        handler.uncaughtException(new Thread(), new IllegalStateException("first"));
        RuntimeException crash = new RuntimeException("second");
        handler.uncaughtException(new Thread(), crash);

        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("----- FATAL CRASH IN MAIN -----\nTime: "));
        assertTrue(text.contains("java.lang.RuntimeException: second\n\tat "));
        // Only the second crash is in the file, so each crash replaces the log instead of
        // appending to it.
        assertFalse(text.contains("first"));
        assertSame(crash, passedOn.get());
    }
}
