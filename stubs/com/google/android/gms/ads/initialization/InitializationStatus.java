// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization.InitializationStatus),
// which is not served here. The outcome of MobileAds.initialize; no ad adapters exist in this build.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
