// Stand-in for Google Mobile Ads (com.google.android.gms.ads.interstitial.InterstitialAd), which is
// not served here. An interstitial never loads: load() reports a failure to its callback on the
// main thread, so no InterstitialAd is ever made.
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    /** Error code of a load that got no ad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        final LoadAdError error = new LoadAdError(ERROR_CODE_NO_FILL,
                "No ad for " + adUnitId + ": ads are not served in this build");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(error);
            }
        });
    }
}
