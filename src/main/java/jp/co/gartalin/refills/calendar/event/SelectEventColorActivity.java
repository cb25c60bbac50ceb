package jp.co.gartalin.refills.calendar.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.fragment.app.FragmentActivity;

import app.ui.CalendarHelper;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.RefillsApplication;

/**
 * イベントカラー選択画面<br>
 * Shows the event colours of the calendar account of the event in "intent_extra_key_event_id"
 * (long) in a SelectEventColorFragment. A tap gives the event that colour and closes the screen.
 * Opened by EventColorClickListener from the event detail.
 */
public class SelectEventColorActivity extends FragmentActivity implements SelectEventColorFragment.OnColorSelectedListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            final long eventId = getIntent().getLongExtra("intent_extra_key_event_id", -1L);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SelectEventColorFragment.newInstance(eventId))
                    .commit();
        }
    }

    /**
     * Writes the colour key to the event. The provider takes the colour itself from the account's
     * colour table. As DetailActivity does after its writes, an upload sync is requested unless
     * isSkipUploadSync() is set.
     */
    @Override
    public final void onColorSelected(long eventId, String colorKey) {
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.EVENT_COLOR_KEY, colorKey);
        final int updated = getContentResolver().update(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null);
        if (updated > 0) {
            if (!AppSettings.getInstance(getApplicationContext()).isSkipUploadSync()) {
                CalendarHelper.requestCalendarSyncWithUpload();
            }
            RefillsApplication.refreshWidgets(getApplicationContext());
        }
        finish();
    }
}
