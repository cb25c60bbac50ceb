// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient), which is
// not served here (there is no Play services app on these machines). connect() returns at once and
// the client then connects on the main thread and calls back its ConnectionCallbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Every stand-in API works with any connected client, so the API is only named here. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** The stand-in's connection never fails, so this listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final ArrayList<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            if (!connecting) return;
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
                if (!connected) break;
                callback.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
    }

    /** The context the client was built with (the stand-in location API reads its LocationManager). */
    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        handler.post(connectTask);
    }

    /** A pending connect is dropped; listeners registered through this client stop getting calls. */
    public void disconnect() {
        connecting = false;
        connected = false;
        handler.removeCallbacks(connectTask);
    }

    public boolean isConnected() {
        return connected;
    }
}
