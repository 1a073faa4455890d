// Stand-in for the Google Mobile Ads SDK, which is not served here: a plain replacement that
// lets MainActivity's ad code run. It answers later on the main thread and logs what a person would see.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    private static final String TAG = "MobileAds";
    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "Interstitial loaded: " + adUnitId);
            callback.onAdLoaded(new InterstitialAd(adUnitId));
        });
    }

    public void show(Activity activity) {
        Log.i(TAG, "Interstitial shown: " + adUnitId);
    }
}
