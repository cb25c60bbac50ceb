/*
 * Builds an editor form that creates or changes one calendar event through the Android calendar
 * provider, in one of two modes: a timed memo stamped with the current minute, or an all-day entry
 * on a chosen date. The constructor inflates the form and starts a background task:
 * CalendarIdLoader finds the calendar for a new event, and EventLoader fills the form from an
 * existing one. Those tasks, the date picker and save share the fields year, month, monthDay,
 * calendarId and originalValues. confirmDiscard compares the form with originalValues and either
 * closes or asks. save hands three value sets to EventInsertTask or EventUpdateTask, which write
 * on a worker thread and close the editor on success.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;

import app.support.ColorTimeUtils;
import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class EventEditView extends BaseEditorView
    implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Column order matters: the insert task and CalendarIdLoader read the id, display name,
     * account type, account name and owner account by cursor indexes 0 through 4.
     */
    public static final String[] CALENDAR_PROJECTION = new String[]{
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CalendarContract.Calendars.ACCOUNT_TYPE,
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.OWNER_ACCOUNT
    };

    /**
     * EventLoader reads these columns by position, 0 through 6, so reordering the array changes
     * which value lands in which field.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
        CalendarContract.Events._ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.DESCRIPTION,
        CalendarContract.Events.CALENDAR_ID
    };

    /**
     * A value of 1 selects the timed memo mode, with no date row and the time taken from now; any
     * other value selects the all-day mode on a chosen date.
     */
    public final int timed;
    /**
     * A value of 1 means the form inserts a new event; any other value means it loads and then
     * updates the event eventId.
     */
    public final int newEvent;
    public final long eventId;

    /**
     * The calendar the event is written to. It starts at 0 and is set by CalendarIdLoader for a
     * new event, or to -1 when no calendar matches, or by EventLoader from the stored event.
     */
    public long calendarId;

    public final EditText titleField;
    public final TextView dateView;
    public final EditText descriptionField;

    /**
     * The date shown and saved in all-day mode, with months counted from 0 as in Time and
     * DatePicker. The constructor, EventLoader and onDateSet each write all three fields together.
     */
    public int year;
    public int month;
    public int monthDay;

    /**
     * The baseline title and description that confirmDiscard compares the form against. It stays
     * null until the constructor sets it for a new event or EventLoader sets it after loading.
     */
    public ContentValues originalValues;

    /**
     * day is a Julian day number; it is used only in all-day mode, to preset the date.
     */
    public EventEditView(EditorActivity activity, int timed, int newEvent, long eventId, int day) {
        super(activity);

        View rootView = LayoutInflater.from(activity).inflate(R.layout.note_form, this);

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.note_form_scroll);

        View content = (LinearLayoutCompat) scrollView.findViewById(R.id.note_form_content);
        TextView titleLabel = (TextView) content.findViewById(R.id.note_form_title_label);

        View groupRoot = (LinearLayoutCompat) content.findViewById(R.id.note_form_group);
        titleField = (EditText) groupRoot.findViewById(R.id.note_form_title);

        View dateRow = (LinearLayoutCompat) groupRoot.findViewById(R.id.note_form_date_row);
        TextView dateLabel = (TextView) dateRow.findViewById(R.id.note_form_date_label);
        dateView = (TextView) dateRow.findViewById(R.id.note_form_date_text);

        TextView descriptionLabel = (TextView) groupRoot.findViewById(R.id.note_form_description_label);
        descriptionField = (EditText) groupRoot.findViewById(R.id.note_form_description);

        dateRow.setOnClickListener(this);

        Resources res = getResources();
        // The title field uses its own size setting, and every label and the other fields share
        // the second one.
        float scale = settings.getDetailTextSize(res.getInteger(R.integer.edittext_size));
        float normalSize = settings.getDetailTextSize(res.getInteger(R.integer.others_size));

        titleLabel.setTextSize(normalSize);
        titleField.setTextSize(scale);

        dateLabel.setTextSize(normalSize);
        dateView.setTextSize(normalSize);

        descriptionLabel.setTextSize(normalSize);
        descriptionField.setTextSize(normalSize);

        this.timed = timed;
        this.newEvent = newEvent;
        this.eventId = eventId;

        if (timed == 1) {
            titleLabel.setText(R.string.note_form_memo_title_label);
            titleField.setHint(R.string.note_form_memo_title_hint);
            descriptionLabel.setText(R.string.note_form_memo_description_label);
            dateRow.setVisibility(View.GONE);
        } else {
            titleLabel.setText(R.string.note_form_day_title_label);
            titleField.setHint(R.string.note_form_day_title_hint);
            dateLabel.setText(R.string.note_form_date_label);
            descriptionLabel.setText(R.string.note_form_day_description_label);

            // Working in UTC matches the UTC midnight that save and updateDateLabel build from the
            // same three fields.
            Time time = new Time("UTC");
            time.setJulianDay(day);
            this.year = time.year;
            this.month = time.month;
            this.monthDay = time.monthDay;
            updateDateLabel(year, month, monthDay);
        }

        // A new event needs a calendar id looked up from the saved account. The baseline is two
        // empty strings, so an untouched form closes without asking.
        if (newEvent == 1) {
            String account = settings.getSavedPathSetting();
            CalendarIdLoader loader = new CalendarIdLoader();
            loader.execute(new String[]{account});

            originalValues = new ContentValues();
            originalValues.put(CalendarContract.Events.TITLE, "");
            originalValues.put(CalendarContract.Events.DESCRIPTION, "");
        } else {
            // An existing event is loaded asynchronously, and its fields stay empty until
            // EventLoader.onPostExecute fills them.
            titleLabel.setVisibility(View.GONE);

            EventLoader loader = new EventLoader();
            loader.execute(new Long[]{eventId});
        }
    }

    /**
     * Builds UTC midnight of the given day and formats it in UTC as well, so the label shows that
     * same day whatever the device zone. Passing the same start and end yields a single date with
     * an abbreviated weekday, date and year.
     */
    public final void updateDateLabel(int year, int month, int monthDay) {
        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(0, 0, 0, monthDay, month, year);
        long millis = time.normalize(true);

        // A fresh Formatter is made on each call because formatDateRange appends to the one it is
        // given, and a reused one would keep earlier labels.
        Formatter formatter = new Formatter();
        int flags = DateUtils.FORMAT_SHOW_DATE |
            DateUtils.FORMAT_SHOW_YEAR |
            DateUtils.FORMAT_SHOW_WEEKDAY |
            DateUtils.FORMAT_ABBREV_ALL;

        String label = DateUtils.formatDateRange(
            editor,
            formatter,
            millis,
            millis,
            flags,
            Time.TIMEZONE_UTC
        ).toString();

        dateView.setText(label);
    }

    /**
     * Runs when the user leaves the form. Only the title and description are compared, so a
     * changed date alone closes the form without a prompt.
     */
    public final void confirmDiscard() {
        String title = titleField.getText().toString();
        String description = descriptionField.getText().toString();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);

        // ContentValues.equals compares the stored key-value pairs. This is false, and the dialog
        // is shown, when originalValues is still null or is empty because loading found no row.
        if (values.equals(originalValues)) {
            editor.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(editor);
            builder.setTitle(R.string.dialog_title_confirm);
            builder.setMessage(R.string.editor_discard_message);
            // Save runs save() and Discard closes the editor. Cancel has no listener, so it only
            // dismisses the dialog and leaves the form open.
            builder.setPositiveButton(
                R.string.editor_save,
                new DiscardConfirmListener(this)
            );
            builder.setNeutralButton(
                R.string.editor_discard,
                new DiscardExitListener(this)
            );
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Collects three value sets in a fixed order, account, event and extended property, which both
     * tasks read by index 0, 1 and 2. The write happens on a worker thread, so this method returns
     * at once.
     */
    public final void save() {
        String account = settings.getSavedPathSetting();
        String title = titleField.getText().toString();
        String description = descriptionField.getText().toString();

        ContentValues accountValues = new ContentValues();
        ContentValues eventValues = new ContentValues();
        ContentValues extendedValues = new ContentValues();

        accountValues.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);

        // _ID travels along only for the tasks to use: the insert task drops it so the provider
        // assigns an id, and the update task reads it to build the row URI and then drops it.
        eventValues.put(CalendarContract.Events._ID, eventId);
        eventValues.put(CalendarContract.Events.TITLE, title);
        eventValues.put(CalendarContract.Events.DESCRIPTION, description);
        // This value comes from whichever loader has finished; see the calendarId field.
        eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        eventValues.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES, 1);

        // The extended property records the mode: value 1 for a timed memo and 2 for an all-day
        // entry, set in the branches below.
        extendedValues.put(CalendarContract.ExtendedProperties.NAME, "private:EventType@Refills");

        // Timed memo: a zero-length event at the current local minute.
        if (timed == 1) {
            Time time = new Time();
            time.setToNow();
            // Setting the time again with second 0 cuts it to the whole minute, so 14:05:37
            // becomes 14:05:00. Start and end are the same instant.
            time.set(
                0,
                time.minute,
                time.hour,
                time.monthDay,
                time.month,
                time.year
            );

            long millis = time.normalize(true);

            eventValues.put(CalendarContract.Events.DTSTART, millis);
            eventValues.put(CalendarContract.Events.DTEND, millis);
            eventValues.put(
                CalendarContract.Events.EVENT_TIMEZONE,
                Time.getCurrentTimezone()
            );
            eventValues.put(CalendarContract.Events.ALL_DAY, 0);

            extendedValues.put(
                CalendarContract.ExtendedProperties.VALUE,
                String.valueOf(1)
            );
        } else {
            // All-day: the calendar provider expects all-day events to start at UTC midnight and
            // to use the UTC zone.
            Time time = new Time(Time.TIMEZONE_UTC);
            time.set(0, 0, 0, monthDay, month, year);

            long start = time.normalize(true);
            // The end is one day later, 86,400,000 ms after start, so the event covers exactly the
            // chosen day.
            long end = start + DateUtils.DAY_IN_MILLIS;

            eventValues.put(CalendarContract.Events.DTSTART, start);
            eventValues.put(CalendarContract.Events.DTEND, end);
            eventValues.put(
                CalendarContract.Events.EVENT_TIMEZONE,
                Time.TIMEZONE_UTC
            );
            eventValues.put(CalendarContract.Events.ALL_DAY, 1);

            extendedValues.put(
                CalendarContract.ExtendedProperties.VALUE,
                String.valueOf(2)
            );
        }

        // Both tasks receive the same three-element array.
        if (newEvent == 1) {
            new EventInsertTask().execute(new ContentValues[]{
                accountValues,
                eventValues,
                extendedValues
            });
        } else {
            new EventUpdateTask().execute(new ContentValues[]{
                accountValues,
                eventValues,
                extendedValues
            });
        }
    }

    /**
     * Called by the DatePickerDialog opened in onClick; monthOfYear counts from 0, like the field
     * it replaces. The label is refreshed right away, but nothing is stored until save() runs.
     */
    @Override
    public final void onDateSet(
        DatePicker datePicker,
        int year,
        int monthOfYear,
        int dayOfMonth
    ) {
        this.year = year;
        this.month = monthOfYear;
        this.monthDay = dayOfMonth;
        updateDateLabel(year, monthOfYear, dayOfMonth);
    }

    /**
     * Inserts a new event and its extended property as one batch on a worker thread, then returns
     * the new event id, or -1 if the batch threw.
     */
    public final class EventInsertTask extends AsyncTask {

        @Override
        public final Object doInBackground(Object[] params) {
            ContentValues[] values = (ContentValues[]) params;
            Arrays.toString(values);

            ContentValues accountValues = values[0];
            ContentValues eventValues = values[1];
            ContentValues extendedValues = values[2];

            // Removing _ID lets the provider pick the new row id.
            eventValues.remove(CalendarContract.Events._ID);

            String[] args = new String[]{
                accountValues.getAsString(CalendarContract.Calendars.OWNER_ACCOUNT)
            };

            ContentResolver resolver = editor.getContentResolver();

            // Looks up the calendar owned by the saved account to get its account type and name,
            // which the extended-property URI below needs. Only the first matching row is used,
            // and the other columns are read but not kept.
            Cursor cursor = resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_PROJECTION,
                "ownerAccount = ? ",
                args,
                null
            );

            String accountType = null;
            String accountName = null;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.getLong(0);
                    cursor.getString(1);
                    accountType = cursor.getString(2);
                    accountName = cursor.getString(3);
                    cursor.getString(4);
                }
                cursor.close();
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList();
            // This stays -1 unless applyBatch succeeds.
            long newEventId = -1;

            ContentProviderOperation.Builder insertEvent =
                ContentProviderOperation.newInsert(
                    CalendarContract.Events.CONTENT_URI.buildUpon().build()
                ).withValues(eventValues);

            operations.add(insertEvent.build());

            Uri.Builder uriBuilder =
                CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon();

            // Writing extended properties requires the sync-adapter flag together with the owning
            // account's name and type as query parameters.
            uriBuilder.appendQueryParameter(
                CalendarContract.CALLER_IS_SYNCADAPTER,
                "true"
            );
            uriBuilder.appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                accountType
            );
            uriBuilder.appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_NAME,
                accountName
            );

            ContentProviderOperation.Builder insertExtended =
                ContentProviderOperation.newInsert(uriBuilder.build()).withValues(extendedValues);

            // The extended property belongs to the event inserted by the first operation
            insertExtended.withValueBackReference(
                CalendarContract.ExtendedProperties.EVENT_ID,
                0
            );

            operations.add(insertExtended.build());

            try {
                // applyBatch runs both inserts in order. results[0] belongs to the event insert,
                // whose URI ends in the new id; for example, a URI ending in /events/42 parses to
                // 42.
                ContentProviderResult[] results =
                    resolver.applyBatch(CalendarContract.AUTHORITY, operations);
                Uri eventUri = results[0].uri;
                newEventId = ContentUris.parseId(eventUri);
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            } catch (OperationApplicationException operationException) {
                operationException.printStackTrace();
            }

            return newEventId;
        }

        /**
         * Runs on the main thread and finishes the editor unless the insert failed.
         */
        @Override
        public final void onPostExecute(Object result) {
            // The worker's Long result is unboxed here, and -1 marks a failure.
            long eventId = ((Long) result).longValue();

            // The sync request and the change notification run whether or not the insert
            // succeeded.
            if (!settings.isSkipUploadSync()) {
                CalendarHelper.requestCalendarSyncWithUpload();
            }

            RefillsApplication.notifyEventsChanged(getContext());

            if (eventId == -1) {
                Toast.makeText(editor, R.string.editor_error_insert_failed, Toast.LENGTH_LONG).show();
            } else if (!editor.isFinishing()) {
                editor.finish();
            }

            // Sets a shared static flag on TopViewBaseActivity after every insert attempt,
            // successful or not.
            TopViewBaseActivity.adsEnabled = true;
        }
    }

    /**
     * Updates the existing event row on a worker thread and returns the number of rows changed,
     * which is 0 when the batch threw or matched nothing.
     */
    public final class EventUpdateTask extends AsyncTask {
        /**
         * The start time is kept from the background step so that onPostExecute, which only
         * receives the count, can pass it to the next screen.
         */
        public long startMillis;

        @Override
        public final Object doInBackground(Object[] params) {
            ContentValues[] values = (ContentValues[]) params;
            Arrays.toString(values);

            ContentValues accountValues = values[0];
            ContentValues eventValues = values[1];
            ContentValues extendedValues = values[2];

            // _ID is read before it is removed, because it names the row in the URI instead of
            // being written as a column.
            long eventId = eventValues.getAsLong(CalendarContract.Events._ID).longValue();
            eventValues.remove(CalendarContract.Events._ID);

            startMillis = eventValues.getAsLong(CalendarContract.Events.DTSTART);

            Uri updateUri = ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI,
                eventId
            );

            // Only the event row is updated here.
            ArrayList<ContentProviderOperation> operations = new ArrayList();
            ContentProviderOperation.Builder updateEvent =
                ContentProviderOperation.newUpdate(updateUri).withValues(eventValues);

            operations.add(updateEvent.build());

            ContentResolver resolver = editor.getContentResolver();
            int updatedCount = 0;

            try {
                ContentProviderResult[] results =
                    resolver.applyBatch(CalendarContract.AUTHORITY, operations);
                Arrays.toString(results);
                // count is the number of rows the update changed.
                updatedCount = results[0].count;
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            } catch (OperationApplicationException operationException) {
                operationException.printStackTrace();
            }

            return Integer.valueOf(updatedCount);
        }

        @Override
        public final void onPostExecute(Object result) {
            int count = ((Integer) result).intValue();

            // When no row changed, the user sees a warning and the editor stays open.
            if (count == 0) {
                Toast.makeText(editor, R.string.editor_error_update_failed, Toast.LENGTH_LONG).show();
                return;
            }

            if (!settings.isSkipUploadSync()) {
                CalendarHelper.requestCalendarSyncWithUpload();
            }

            RefillsApplication.notifyEventsChanged(getContext());

            // Opens the screen at position 3 of the application's activity list on the saved
            // event, passing its start time and id.
            String activityName = RefillsApplication.activityClassNames[3];
            Intent view = new Intent("android.intent.action.VIEW");

            view.setClassName(editor, activityName);
            view.putExtra("time", startMillis);
            // eventId here is the view's field, the same id that save sent to this task.
            view.putExtra("id", eventId);
            view.putExtra("INTENT_EXTRA_KEY_FINISH_TO_LAST_SCREEN", true);
            // SINGLE_TOP together with REORDER_TO_FRONT brings an already running instance of that
            // screen forward instead of stacking a new one.
            view.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );

            editor.startActivity(view);
            editor.finish();

            if (!editor.isFinishing()) {
                editor.finish();
            }
        }
    }

    /**
     * Reads one event row by id on a worker thread and returns its columns as ContentValues, or
     * null if the query gives no cursor or no row.
     */
    public final class EventLoader extends AsyncTask {

        @Override
        public final Object doInBackground(Object[] params) {
            Long[] ids = (Long[]) params;
            Arrays.toString(ids);

            Context context = editor.getApplicationContext();
            long eventId = ids[0].longValue();

            Uri uri = ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI,
                eventId
            );

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, EVENT_PROJECTION, null, null, null);

            ContentValues values = null;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    values = new ContentValues();

                    long id = cursor.getLong(0);
                    String title = cursor.getString(1);
                    long start = cursor.getLong(2);
                    long end = cursor.getLong(3);
                    // ALL_DAY is stored as a boolean, and only the value 1 counts as true.
                    boolean allDay = cursor.getInt(4) == 1;
                    String description = cursor.getString(5);
                    long calendarId = cursor.getLong(6);

                    values.put(CalendarContract.Events._ID, id);
                    values.put(CalendarContract.Events.TITLE, title);
                    values.put(CalendarContract.Events.DTSTART, start);
                    values.put(CalendarContract.Events.DTEND, end);
                    values.put(CalendarContract.Events.ALL_DAY, allDay);
                    values.put(CalendarContract.Events.DESCRIPTION, description);
                    values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                }
                cursor.close();
            }

            return values;
        }

        @Override
        public final void onPostExecute(Object result) {
            ContentValues values = (ContentValues) result;

            // If the editor is already closing, the form is left untouched.
            if (editor.isFinishing()) {
                return;
            }

            // A fresh, empty baseline. When no row was found it stays empty, so confirmDiscard
            // will always prompt.
            originalValues = new ContentValues();

            if (values != null) {
                String title = values.getAsString(CalendarContract.Events.TITLE);
                long dtstart = values.getAsLong(CalendarContract.Events.DTSTART).longValue();
                String description = values.getAsString(CalendarContract.Events.DESCRIPTION);
                calendarId = values.getAsLong(CalendarContract.Events.CALENDAR_ID).longValue();

                titleField.setText(title);

                // The stored start is read back in UTC, the zone save uses for all-day starts, so
                // the saved day is shown unchanged.
                Time time = new Time("UTC");
                time.set(dtstart);
                year = time.year;
                month = time.month;
                monthDay = time.monthDay;
                updateDateLabel(year, month, monthDay);

                descriptionField.setText(description);

                // The baseline comes from the same strings just put into the fields, so an
                // unchanged form compares equal.
                originalValues.put(CalendarContract.Events.TITLE, title);
                originalValues.put(CalendarContract.Events.DESCRIPTION, description);
            }
        }
    }

    /**
     * Acts only on clicks from the date row registered in the constructor and ignores any other
     * view id.
     */
    @Override
    public final void onClick(View view) {
        int id = view.getId();

        if (id != R.id.note_form_date_row) {
            return;
        }

        int year = this.year;
        int month = this.month;
        int monthDay = this.monthDay;

        // The dialog opens on the currently chosen date and reports back to onDateSet on this
        // view.
        DatePickerDialog dialog = new DatePickerDialog(
            editor,
            R.style.EditorDatePickerDialog,
            this,
            year,
            month,
            monthDay
        );

        DatePicker picker = dialog.getDatePicker();

        // Dates are limited to the range from the epoch up to ColorTimeUtils.endOfDayMillis.
        picker.setMinDate(0L);
        picker.setMaxDate(ColorTimeUtils.endOfDayMillis);

        dialog.show();
    }

    /**
     * Finds the first calendar whose owner account equals the given account and returns its id, or
     * -1 if none is found. onPostExecute stores the result in calendarId.
     */
    public final class CalendarIdLoader extends AsyncTask {

        @Override
        public final Object doInBackground(Object[] params) {
            String[] accounts = (String[]) params;
            Arrays.toString(accounts);

            Context context = editor.getApplicationContext();
            String account = accounts[0];

            String[] args = new String[]{account};
            Arrays.toString(args);

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_PROJECTION,
                "ownerAccount = ? ",
                args,
                null
            );

            ContentValues values = null;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    String displayName = cursor.getString(1);
                    String accountType = cursor.getString(2);
                    String accountName = cursor.getString(3);

                    values = new ContentValues();
                    values.put(CalendarContract.Calendars._ID, id);
                    values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
                    values.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
                    values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
                    values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
                }
                cursor.close();
            }

            // Calendars._ID and Events._ID name the same column, so this reads back the id stored
            // above.
            long result = values != null
                ? values.getAsLong(CalendarContract.Events._ID).longValue()
                : (long) -1;

            return Long.valueOf(result);
        }

        @Override
        public final void onPostExecute(Object result) {
            long id = ((Long) result).longValue();
            calendarId = id;
        }
    }
}
