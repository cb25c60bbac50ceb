package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The decline button of a once-only startup popup: stores the preference as false, then finishes
 * the activity, so the popup is shown again on the next start.
 */
public final class DeclinePrefDialogListener implements DialogInterface.OnClickListener {
    public final TopViewBaseActivity activity;
    public final SharedPreferences preferences;
    public final String prefKey;

    public DeclinePrefDialogListener(TopViewBaseActivity activity, SharedPreferences preferences, String prefKey) {
        this.activity = activity;
        this.preferences = preferences;
        this.prefKey = prefKey;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(prefKey, false);
        // commit writes the value synchronously, so it is stored before finish runs.
        editor.commit();
        activity.finish();
    }
}
