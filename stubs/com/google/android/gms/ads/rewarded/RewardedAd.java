// Stand-in for the Google Mobile Ads SDK, which is not served here: a plain replacement that
// lets MainActivity's ad code run. It answers later on the main thread and logs what a person would see.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static final String TAG = "MobileAds";
    private final String adUnitId;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "Rewarded ad loaded: " + adUnitId);
            callback.onAdLoaded(new RewardedAd(adUnitId));
        });
    }

    /** Shows the ad, then hands the listener the reward once it has been watched to the end. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        Log.i(TAG, "Rewarded ad shown: " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> listener.onUserEarnedReward(new RewardItem() {}));
    }
}
