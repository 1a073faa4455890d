// Stand-in for the Google Mobile Ads SDK, which is not served here: a plain replacement that
// lets MainActivity's ad code run. It answers later on the main thread and logs what a person would see.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    static final String TAG = "MobileAds";

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "Mobile Ads initialized");
            listener.onInitializationComplete(new InitializationStatus() {});
        });
    }
}
