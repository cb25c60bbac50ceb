/*
 * Positive-button handler for CalendarActivity's one-time popups. It stores true under the popup's
 * key so the popup will not show again, then calls onResume so the remaining startup checks
 * continue.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PreferenceSetListener implements DialogInterface.OnClickListener
{

    public final String preferenceKey;
    public final CalendarActivity activity;

    public PreferenceSetListener(CalendarActivity activity, String preferenceKey)
    {
        this.activity = activity;
        this.preferenceKey = preferenceKey;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(this.preferenceKey, true);
        // commit writes synchronously, so the flag is stored before onResume checks it again.
        editor.commit();

        this.activity.onResume();
    }
}
