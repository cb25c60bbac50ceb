// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult), which is not
// served here. The stand-in APIs do their work at once and wrap the answer in a PendingResult; like
// the real one, it hands the answer to the callback later, on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
