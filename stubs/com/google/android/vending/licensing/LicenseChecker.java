// Stand-in for Google's Play licensing library (com.google.android.vending.licensing.LicenseChecker),
// which is not served here. No licensing server can be reached, so every check answers "not
// allowed": checkAccess calls the callback's dontAllow(Policy.NOT_LICENSED) on the main thread.
// The key is not read and nothing can make a check pass.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Answers still waiting are dropped. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
