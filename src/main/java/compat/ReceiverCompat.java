package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver registration for Android 8.0 (API 26) and later, where a runtime receiver states
 * whether other apps may reach it.
 */
public final class ReceiverCompat {

    /**
     * Registers a receiver that only this app and the system can send to. Returns the first
     * matching sticky broadcast, or null.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private ReceiverCompat() {
    }
}
