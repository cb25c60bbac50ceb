package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receiver registration for Android 8.0 (API 26) and later. From Android 13 (API 33) a runtime
 * receiver states whether other apps may reach it; before that, the platform ignores that flag, so
 * the receiver asks senders for a signature permission that this app declares and holds.
 */
public final class ReceiverCompat {

    /**
     * Registers a receiver that only this app and the system can send to. Returns the first
     * matching sticky broadcast, or null.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter,
                context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    private ReceiverCompat() {
    }
}
