// Stand-in for the Google Mobile Ads SDK, which is not served here: a plain replacement that
// lets MainActivity's ad code run. It answers later on the main thread and logs what a person would see.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> Log.i(MobileAds.TAG, "Banner loaded"));
    }

    public void destroy() {
        Log.i(MobileAds.TAG, "Banner destroyed");
    }
}
