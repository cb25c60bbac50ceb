package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;

/**
 * The accept button of a once-only startup popup: stores the preference as true, then resumes the
 * startup chain at the popup's own step, which now passes the popup by.
 */
public final class ConfirmPrefDialogListener implements DialogInterface.OnClickListener {
    public final TopViewBaseActivity activity;
    public final SharedPreferences preferences;
    public final String prefKey;
    public final int step;

    public ConfirmPrefDialogListener(TopViewBaseActivity activity, SharedPreferences preferences, String prefKey, int step) {
        this.activity = activity;
        this.preferences = preferences;
        this.prefKey = prefKey;
        this.step = step;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(prefKey, true);
        // commit writes synchronously, so the resumed chain already sees the key as true.
        editor.commit();

        final Message msg = activity.startupHandler.obtainMessage(1, step, -1);
        activity.startupHandler.removeMessages(1);
        activity.startupHandler.sendMessage(msg);
    }
}
