/*
 * Runs a game page bundled in the app's assets inside a WebView and connects it to the Mobile Ads
 * SDK. onCreate installs a process-wide crash logger, inflates the layout, configures the WebView,
 * registers a bridge object for the page's script, starts SDK initialization and loads the page
 * without waiting for it. When initialization completes, the banner and five full-screen ads are
 * requested on the UI thread, each cached in its own field. Script calls through the bridge reach
 * showBanner, showInterstitial and showRewardedAd, which show a cached ad if there is one, clear
 * it and request the next; rewarded ads report back through window.onAdReward.
 */
package com.cysavo.damegame;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Tag for every Logcat line this activity writes, including those from the crash logger.
     */
    private static final String TAG = "DameGameMain";
    // The crash handler this process installed, so that a recreated activity doesn't install another.
    private static Thread.UncaughtExceptionHandler crashHandler;
    private WebView webView;
    private AdView adView;
    /**
     * Each ad field holds at most one loaded ad or null: its load callback stores it, a failed
     * load nulls it, and the show method nulls it right after showing, so one ad object is shown
     * only once.
     */
    private InterstitialAd gameOverInterstitial;
    private InterstitialAd breakInterstitial;
    private RewardedAd coinsRewardedAd;
    private RewardedAd energyRewardedAd;
    private RewardedAd entryRewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Capture main thread crashes
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Context appContext = getApplicationContext();
        // The handler is installed before setContentView so that crashes while inflating the
        // layout are also logged, once per process: a recreated activity keeps it. It covers every
        // thread without its own handler and holds only the application context. After writing
        // the trace it passes the throwable on to the previous default handler, so normal crash
        // handling still runs.
        final Thread.UncaughtExceptionHandler crashLogger = (thread, throwable) -> {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                String stackTrace = sw.toString();
                Log.e(TAG, "FATAL CRASH DETECTED IN MAIN:\n" + stackTrace);
                
                // getExternalFilesDir can return null when shared storage is unavailable; the
                // trace then goes only to Logcat.
                File externalDir = appContext.getExternalFilesDir(null);
                if (externalDir != null) {
                    File file = new File(externalDir, "dame_game_crash.log");
                    // FileWriter without the append flag truncates the file, so it holds only the
                    // most recent crash.
                    FileWriter writer = new FileWriter(file);
                    writer.write("----- FATAL CRASH IN MAIN -----\n");
                    writer.write("Time: " + new Date().toString() + "\n\n");
                    writer.write(stackTrace);
                    writer.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error writing crash log", e);
            }
            // With no previous default handler, handling ends after logging.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        };
        // Trace: on first creation crashHandler is null, so the logger is installed. On recreation
        // the default handler is the one installed earlier, so both tests fail and nothing
        // changes. If other code replaced the default meanwhile, a new logger is installed that
        // chains to that replacement.
        if (crashHandler == null || defaultHandler != crashHandler) {
            crashHandler = crashLogger;
            Thread.setDefaultUncaughtExceptionHandler(crashLogger);
        }

        setContentView(R.layout.activity_main);

        // ── WebView Setup ──────────────────────────────────
        webView = findViewById(R.id.webView);
        // Settings and clients must be in place before the page is loaded below, or the first load
        // would run without JavaScript and logging.
        setupWebView();

        // ── Register JavaScript Interface ──────────────────
        webView.addJavascriptInterface(new AdMobBridge(), "AdMobBridge");

        // ── Initialize AdMob ───────────────────────────────
        try {
            // Ad requests wait for the initialization callback and are posted to the UI thread,
            // where the ad fields and adView are also read. The page loads without waiting, so
            // script may ask for ads before any are cached; the show methods handle that by
            // starting a load.
            MobileAds.initialize(this, initializationStatus -> {
                Log.d(TAG, "AdMob Initialized");
                runOnUiThread(() -> {
                    loadBannerAd();
                    loadGameOverInterstitial();
                    loadBreakInterstitial();
                    loadCoinsRewardedAd();
                    loadEnergyRewardedAd();
                    loadEntryRewardedAd();
                });
            });
        } catch (Exception e) {
            // Only logged: the page still loads, adView stays null and every show call finds an
            // empty field.
            Log.e(TAG, "Failed to initialize AdMob SDK: " + e.getMessage(), e);
        }

        // ── Load the Local Web Game ────────────────────────
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    private void setupWebView() {
        // Set initial background to match game theme immediately
        webView.setBackgroundColor(Color.parseColor("#0A0E1A"));

        // Settings apply to this WebView only and take effect for loads that start after they are
        // set.
        WebSettings ws = webView.getSettings();
        
        // Core JS settings
        ws.setJavaScriptEnabled(true);
        // Lets the page use localStorage and related storage, which persists between launches.
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        
        // Disable all caching
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Passing true also deletes cached files on disk, so with LOAD_NO_CACHE every start reads
        // the assets afresh.
        webView.clearCache(true);
        
        // Mixed content (http inside https)
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        
        // Allow local file access
        ws.setAllowFileAccess(true);
        // Script in a file: page may read other file: URLs, but the next line keeps it from
        // reaching other origins.
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setAllowUniversalAccessFromFileURLs(false);

        // Prevent opening links in external browser
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Page loaded: " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e(TAG, "WebView error: " + error.getDescription());
            }
        });

        // Enable console logging from JS
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d(TAG, "JS Console: " + message + " (line " + lineNumber + ")");
            }
        });

        // Enable WebView debugging in debuggable builds
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * When the WebView has no history to go back to, the key falls through to default activity
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle Android back button — go back in WebView history
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // Suspends or resumes the page's extra processing, such as animations, with the
            // activity; the null check covers a webView that was never assigned.
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    // ══════════════════════════════════════════════════════
    // ADMOB METHODS
    // ══════════════════════════════════════════════════════

    private void loadBannerAd() {
        // adView is looked up only after SDK initialization, so until then it is null and
        // showBanner does nothing.
        adView = findViewById(R.id.adView);
        if (adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Each load method starts a fresh asynchronous request; the field stays unchanged until a
     * callback arrives.
     */
    private void loadGameOverInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "YOUR_GAME_OVER_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        gameOverInterstitial = interstitialAd;
                        Log.d(TAG, "Game Over Interstitial loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing on failure makes the show methods treat this ad as unavailable
                        // and request another.
                        gameOverInterstitial = null;
                        Log.e(TAG, "Game Over Interstitial failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    private void loadBreakInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "YOUR_BREAK_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        breakInterstitial = interstitialAd;
                        Log.d(TAG, "Break Interstitial loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        breakInterstitial = null;
                        Log.e(TAG, "Break Interstitial failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Rewarded ads use the same store-on-success, null-on-failure scheme as the interstitials.
     */
    private void loadCoinsRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, "YOUR_COINS_REWARDED_AD_UNIT_ID", adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        coinsRewardedAd = rewardedAd;
                        Log.d(TAG, "Coins Rewarded ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        coinsRewardedAd = null;
                        Log.e(TAG, "Coins Rewarded ad failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    private void loadEnergyRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, "YOUR_ENERGY_REWARDED_AD_UNIT_ID", adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        energyRewardedAd = rewardedAd;
                        Log.d(TAG, "Energy Rewarded ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        energyRewardedAd = null;
                        Log.e(TAG, "Energy Rewarded ad failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    private void loadEntryRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, "YOUR_ENTRY_REWARDED_AD_UNIT_ID", adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        entryRewardedAd = rewardedAd;
                        Log.d(TAG, "Entry Rewarded ad loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        entryRewardedAd = null;
                        Log.e(TAG, "Entry Rewarded ad failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    // ══════════════════════════════════════════════════════
    // JAVASCRIPT BRIDGE
    // ══════════════════════════════════════════════════════

    public void showBanner(boolean show) {
        // Bridge methods run on a background thread, so view changes are posted to the UI thread;
        // GONE, unlike INVISIBLE, also frees the banner's layout space.
        runOnUiThread(() -> {
            if (adView != null) {
                adView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void showInterstitial(String type) {
        runOnUiThread(() -> {
            // Types match case-insensitively; any other string, or null, does nothing because
            // equalsIgnoreCase(null) is false.
            if ("gameover".equalsIgnoreCase(type)) {
                if (gameOverInterstitial != null) {
                    gameOverInterstitial.show(MainActivity.this);
                    // The field is cleared and a reload starts right after show, without waiting
                    // for dismissal, so the next call can find a fresh ad once it loads.
                    gameOverInterstitial = null;
                    loadGameOverInterstitial();
                } else {
                    // The request is not queued: the ad loaded here is shown only on a later call.
                    Log.w(TAG, "Game Over Interstitial not loaded yet, requesting reload");
                    loadGameOverInterstitial();
                }
            } else if ("break".equalsIgnoreCase(type)) {
                if (breakInterstitial != null) {
                    breakInterstitial.show(MainActivity.this);
                    breakInterstitial = null;
                    loadBreakInterstitial();
                } else {
                    Log.w(TAG, "Break Interstitial not loaded yet, requesting reload");
                    loadBreakInterstitial();
                }
            }
        });
    }

    public void showRewardedAd(String type) {
        runOnUiThread(() -> {
            // Each type gives a fixed amount: coins 500, energy 3, entry 1.
            if ("coins".equalsIgnoreCase(type)) {
                if (coinsRewardedAd != null) {
                    // The listener runs only when the user earns the reward; it sends the amount
                    // fixed here, not the value in rewardItem, e.g. window.onAdReward('coins',
                    // 500).
                    coinsRewardedAd.show(MainActivity.this, rewardItem -> {
                        triggerJSCallback("coins", 500);
                    });
                    coinsRewardedAd = null;
                    loadCoinsRewardedAd();
                } else {
                    Log.w(TAG, "Coins Rewarded ad not loaded yet");
                    loadCoinsRewardedAd();
                }
            } else if ("energy".equalsIgnoreCase(type)) {
                if (energyRewardedAd != null) {
                    energyRewardedAd.show(MainActivity.this, rewardItem -> {
                        triggerJSCallback("energy", 3);
                    });
                    energyRewardedAd = null;
                    loadEnergyRewardedAd();
                } else {
                    Log.w(TAG, "Energy Rewarded ad not loaded yet");
                    loadEnergyRewardedAd();
                }
            } else if ("entry".equalsIgnoreCase(type)) {
                if (entryRewardedAd != null) {
                    entryRewardedAd.show(MainActivity.this, rewardItem -> {
                        triggerJSCallback("entry", 1);
                    });
                    entryRewardedAd = null;
                    loadEntryRewardedAd();
                } else {
                    Log.w(TAG, "Entry Rewarded ad not loaded yet");
                    loadEntryRewardedAd();
                }
            }
        });
    }

    /**
     * Builds a script that calls window.onAdReward only if the page defined it, so a page without
     * the handler gets no error. type goes inside a single-quoted literal and is always one of the
     * three fixed strings. Posting to the UI thread is needed because evaluateJavascript must run
     * there. Example: ("energy", 3) gives window.onAdReward('energy', 3).
     */
    private void triggerJSCallback(String type, int amount) {
        runOnUiThread(() -> {
            if (webView != null) {
                String js = "if (typeof window.onAdReward === 'function') { window.onAdReward('" + type + "', " + amount + "); }";
                webView.evaluateJavascript(js, null);
            }
        });
    }

    public class AdMobBridge {
        @JavascriptInterface
        public void showBanner(boolean show) { MainActivity.this.showBanner(show); }

        @JavascriptInterface
        public void showInterstitial(String type) { MainActivity.this.showInterstitial(type); }

        @JavascriptInterface
        public void showRewardedAd(String type) { MainActivity.this.showRewardedAd(type); }
    }

    @Override
    protected void onDestroy() {
        // Destroys the banner and the WebView; both fields are then left pointing at destroyed
        // objects, which matters only if this instance were used again.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
    }
}
