/*
 * When a dialog button is clicked, stores false under the given preference key in the default
 * shared preferences and then finishes the activity.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final CalendarActivity activity;
    public final String prefKey;
    
    public DismissClickListener(CalendarActivity activity, String prefKey) {
        this.activity = activity;
        this.prefKey = prefKey;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Activity act = activity;
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(prefKey, false);
        // commit writes synchronously, so the value is stored before finish closes the activity.
        editor.commit();
        act.finish();
    }
}
