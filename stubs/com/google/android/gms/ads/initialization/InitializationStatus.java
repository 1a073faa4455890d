// Stand-in for the Google Mobile Ads SDK, which is not served here: a plain replacement that
// lets MainActivity's ad code run. It answers later on the main thread and logs what a person would see.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
