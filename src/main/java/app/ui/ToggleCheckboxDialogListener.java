package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import jp.co.gartalin.refills.R;

/**
 * The OK button of the what's-new popup: stores whether the notice is to be shown again (the
 * checkbox), then resumes the startup chain after the what's-new step.
 */
public final class ToggleCheckboxDialogListener implements DialogInterface.OnClickListener {
    public final TopViewBaseActivity activity;
    public final CheckBox checkbox;

    public ToggleCheckboxDialogListener(TopViewBaseActivity activity, CheckBox checkbox) {
        this.activity = activity;
        this.checkbox = checkbox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(activity.getString(R.string.firstRunNotificationKey), checkbox.isChecked());
        editor.commit();

        // Step 6 is the one after the what's-new popup (step 5).
        final Message msg = activity.startupHandler.obtainMessage(1, 6, -1);
        activity.startupHandler.removeMessages(1);
        activity.startupHandler.sendMessage(msg);
    }
}
