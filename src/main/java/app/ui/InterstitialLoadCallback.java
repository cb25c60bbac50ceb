/*
 * Receives the outcome of an interstitial ad load and writes it into a field of the given
 * TopViewBaseActivity. That field is the only state this callback touches, and it is written on
 * success and on failure alike.
 */
package app.ui;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import logging.Logger;

/**
 * Keeps the loaded interstitial on the activity, or clears it when loading failed.
 */
public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    public final TopViewBaseActivity activity;

    public InterstitialLoadCallback(TopViewBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAdLoaded(InterstitialAd interstitialAd) {
        activity.interstitialAd = interstitialAd;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        Logger.info("InterstitialLoadCallback", "onAdFailedToLoad() error=%s", loadAdError);
        // Clearing the field on failure means an ad from an earlier load cannot stay on the
        // activity after a failed one; the error itself is only logged.
        activity.interstitialAd = null;
    }
}
