/*
 * Lists the device's calendars so the user can choose or change them in one of several modes,
 * picked by the "request_calendar" intent extra (0 to 5). onCreate sets the title and layout, then
 * calls refreshList, which clears the container and calls populateList to sort, filter and add one
 * row per calendar. Each row gets either a CheckedChangeListener, which writes default
 * SharedPreferences and in most modes enables event sync and returns the pick to the caller, or a
 * ColorClickListener, which opens SelectColorActivity. onResume asks the calendar provider to sync
 * and rebuilds the list every 5 seconds for up to 60 seconds.
 */
package jp.co.gartalin.refills;

import jp.co.gartalin.refills.AppSettings.CalendarInfo;
import app.ui.CalendarHelper;
import app.ui.WearConnectionCallbacks;
import app.ui.WidgetUpdateService;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SelectCalendarActivity extends Activity {
    /**
     * Settings object set in onCreate before any list is built; populateList and the listeners
     * read the selected, default and saved-path values from it.
     */
    public AppSettings repository = null;
    /**
     * Row container that refreshList empties and refills; the refresh tasks are also posted on it,
     * so it must be set in onCreate before onResume runs.
     */
    public LinearLayout listLayout = null;
    /**
     * Margins for account header rows, set in onCreate before the first refreshList call.
     */
    public LayoutParams headerParams = null;
    public LayoutParams itemParams = null;
    /**
     * Set only when a box is checked in mode 0; unchecking alone does not set it. onBackPressed
     * syncs only when this is true, and onCreate clears it after the first build.
     */
    public boolean calendarChanged = false;
    /**
     * Lets RefreshTask reschedule itself; StopRefreshTask clears it and onResume sets it again.
     */
    public boolean refreshEnabled = true;
    /**
     * Mode read from the "request_calendar" extra; it picks the title, the filter, the initial
     * checked state and what a tap does.
     */
    public int requestType = DEFAULT_MODE;
    /**
     * Created only in mode 5 and disconnected in onDestroy when non-null.
     */
    public GoogleApiClient apiClient;
    /**
     * Set when SelectColorActivity returns; while it is true, onResume skips the provider sync and
     * the timed refresh.
     */
    public boolean colorPickerReturned = false;
    public static final int DEFAULT_MODE = 0;

    /**
     * Orders calendars by account type, account name, owner, access level and then name. Each step
     * returns only when it finds a difference. For example, a Google calendar (priority 1) against
     * a local one (priority 2) gives -1, so the Google calendar sorts first.
     */
    public static final class CalendarComparator implements Comparator {
        @Override
        public final int compare(Object first, Object second) {
            CalendarInfo entryA = (CalendarInfo) first;
            CalendarInfo entryB = (CalendarInfo) second;
            // Google accounts first, then local calendars, then everything else
            int priorityA = "com.google".equals(entryA.syncAccountType) ? 1 : app.calendar.CalendarInfo.ACCOUNT_TYPE_LOCAL.equals(entryA.syncAccountType) ? 2 : 3;
            int priorityB = "com.google".equals(entryB.syncAccountType) ? 1 : app.calendar.CalendarInfo.ACCOUNT_TYPE_LOCAL.equals(entryB.syncAccountType) ? 2 : 3;
            // Priorities are 1 to 3, so the difference stays in -2..2 and cannot overflow.
            int diff = priorityA - priorityB;
            if (diff != 0) {
                return diff;
            }
            // Within the third group, different non-Google, non-local account types sort
            // alphabetically, ignoring case.
            int accountCompare = entryA.syncAccountType.compareToIgnoreCase(entryB.syncAccountType);
            if (accountCompare != 0) {
                return accountCompare;
            }
            int nameCompare = entryA.syncAccount.compareToIgnoreCase(entryB.syncAccount);
            if (nameCompare != 0) {
                return nameCompare;
            }
            // The account's own primary calendar comes before the others
            int ownerCompare = (entryA.syncAccount.equals(entryA.ownerAccount) ? 1 : 3) - (entryB.syncAccount.equals(entryB.ownerAccount) ? 1 : 3);
            if (ownerCompare != 0) {
                return ownerCompare;
            }
            // Reversed operands give descending access, so 700 against 200 yields -500 and the
            // higher level comes first.
            int accessCompare = entryB.accessLevel - entryA.accessLevel;
            if (accessCompare != 0) {
                return accessCompare;
            }
            return entryA.calendarName.compareToIgnoreCase(entryB.calendarName);
        }
    }

    /**
     * One listener per checkbox row. It holds the mode and the calendar the row was built for, and
     * acts on a tap according to that mode.
     */
    public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        public final int mode;
        public final long calendarId;
        public final String calendarIdString;
        public final String accountName;
        public final SelectCalendarActivity owner;
        public String calendarName = null;

        /**
         * The id string is built once because it serves as the SharedPreferences key in several
         * modes.
         */
        public CheckedChangeListener(SelectCalendarActivity owner, int mode, long calendarId, String accountName, String calendarName) {
            this.owner = owner;
            this.mode = mode;
            this.calendarId = calendarId;
            this.calendarIdString = String.valueOf(calendarId);
            this.accountName = accountName;
            this.calendarName = calendarName;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String selection;
            // Each branch calls commit, which writes synchronously, so the new values are stored
            // before syncCalendars or finish runs.
            Editor editor = PreferenceManager.getDefaultSharedPreferences(owner).edit();
            switch (mode) {
                // Stores the checked state under the calendar id itself as the key.
                case 0:
                    editor.putBoolean(calendarIdString, isChecked);
                    editor.commit();
                    if (isChecked) {
                        calendarChanged = true;
                    }
                    return;
                // Stores the id as the display calendar and also marks it checked so it is
                // included in the sync batch, then returns the choice to the caller.
                case 1:
                    editor.putString(owner.getString(R.string.setting_display_calendar), calendarIdString);
                    editor.commit();
                    editor.putBoolean(calendarIdString, true);
                    editor.commit();
                    owner.syncCalendars();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("calendar_id", calendarId);
                    returnIntent.putExtra("calendar_name", calendarName);
                    // The caller receives the chosen calendar_id and calendar_name.
                    owner.setResult(Activity.RESULT_OK, returnIntent);
                    owner.finish();
                    return;
                // The color rows that refreshList adds in this mode pass their color value in the
                // calendarId slot. Only a positive id gets marked checked and synced, but any
                // value is stored as the default.
                case 2:
                    editor.putString(owner.getString(R.string.setting_default_calendar), String.valueOf(calendarId));
                    editor.commit();
                    ((RefillsApplication) owner.getApplication()).onDefaultCalendarChanged();
                    if (calendarId > 0) {
                        editor.putBoolean(calendarIdString, true);
                        editor.commit();
                        owner.syncCalendars();
                    }
                    Intent returnIntent2 = new Intent();
                    returnIntent2.putExtra("calendar_id", calendarId);
                    returnIntent2.putExtra("calendar_name", calendarName);
                    owner.setResult(Activity.RESULT_OK, returnIntent2);
                    owner.finish();
                    return;
                // accountName holds the row's owner account (see populateList), which is what
                // populateList compares with getSavedPathSetting when it sets the initial
                // checkbox.
                case 4:
                    editor.putString(owner.getString(R.string.setting_save_path), accountName);
                    editor.commit();
                    if (calendarId > 0) {
                        editor.putBoolean(calendarIdString, true);
                        editor.commit();
                        owner.syncCalendars();
                    }
                    Intent returnIntent3 = new Intent();
                    returnIntent3.putExtra("calendar_id", calendarId);
                    returnIntent3.putExtra("calendar_name", calendarName);
                    owner.setResult(Activity.RESULT_OK, returnIntent3);
                    owner.finish();
                    return;
                case 5:
                    // Toggle this calendar in the comma separated list of wear calendars
                    Boolean isOn = Boolean.FALSE;
                    // isChecked is ignored here; the new state comes from whether this id is
                    // already in the selected list.
                    long[] idArray = owner.repository.getSelectedCalendarIds();
                    String enabledIds = "";
                    for (long id : idArray) {
                        if (id == Long.parseLong(calendarIdString)) {
                            isOn = Boolean.TRUE;
                        } else {
                            enabledIds = enabledIds + id + ",";
                        }
                    }
                    // If this id was the only one selected, nothing remains, and "-1" is stored.
                    // For example, with only 7 selected, tapping 7 stores "-1". With no ids
                    // selected, the else branch below stores just this id.
                    if (TextUtils.isEmpty(enabledIds) && idArray.length > 0) {
                        selection = "-1";
                    } else if (enabledIds.endsWith(",")) {
                        // A trailing comma means other ids remain. If this calendar was on,
                        // dropping the last comma removes it; otherwise the list is joined
                        // with this id. For example, with 3 and 7 selected, tapping 7 stores "3",
                        // and tapping 9 passes "3,7," and "9".
                        selection = isOn.booleanValue() ? enabledIds.substring(0, enabledIds.lastIndexOf(",")) : enabledIds + calendarIdString;
                    } else {
                        selection = calendarIdString;
                    }
                    // Unlike modes 1, 2 and 4, this mode does not finish, so several calendars can
                    // be toggled in one visit.
                    editor.putString(owner.getString(R.string.setting_wear_calendars), selection);
                    editor.commit();
                    owner.syncCalendars();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Opens the color picker for one calendar and passes its id, name and current color.
     */
    public final class ColorClickListener implements View.OnClickListener {
        public final long calendarId;
        public final String calendarName;
        public final int calendarColor;
        public final SelectCalendarActivity owner;

        public ColorClickListener(SelectCalendarActivity owner, long calendarId, String calendarName, int calendarColor) {
            this.owner = owner;
            this.calendarId = calendarId;
            this.calendarName = calendarName;
            this.calendarColor = calendarColor;
        }

        @Override
        public final void onClick(View v) {
            Intent intent = new Intent(owner, SelectColorActivity.class);
            intent.putExtra("calendar_id", calendarId);
            intent.putExtra("calendar_name", calendarName);
            intent.putExtra("calendar_color", calendarColor);
            // Request code 3 is the one onActivityResult checks before clearing the color caches.
            owner.startActivityForResult(intent, 3);
        }
    }

    /**
     * Schedules the next run before rebuilding the list, so rebuilds repeat every 5000 ms until
     * StopRefreshTask clears refreshEnabled. A task that is already pending still rebuilds once
     * but does not repost.
     */
    public final class RefreshTask implements Runnable {
        @Override
        public final void run() {
            if (refreshEnabled) {
                listLayout.postDelayed(new RefreshTask(), 5000);
            }
            refreshList();
        }
    }

    /**
     * Posted by onResume 60000 ms after the refresh starts, so the repeating rebuilds stop after
     * about a minute.
     */
    public final class StopRefreshTask implements Runnable {
        @Override
        public final void run() {
            refreshEnabled = false;
        }
    }

    /**
     * Appends rows without clearing first, so callers must empty listLayout beforehand, as
     * refreshList does. Calendars are sorted first so that each account's calendars are adjacent
     * and one header per account is enough.
     */
    public final void populateList() {
        LayoutInflater inflater = LayoutInflater.from(this);
        long defaultCalendarId = repository.getDefaultCalendarId();
        RefillsApplication application = (RefillsApplication) getApplication();
        ArrayList<CalendarInfo> calendars = AppSettings.getCalendars(getApplicationContext(), -1L);
        Collections.sort(calendars, new CalendarComparator());
        // Starts empty so the first calendar with a non-null account always gets a header.
        String lastAccountName = "";
        for (CalendarInfo entry : calendars) {
            // Skip calendars that cannot be chosen in the current mode
            switch (requestType) {
                case 1:
                    // Mode 1 hides the current display calendar, so every row it shows starts
                    // unchecked.
                    if (entry.calendarId == repository.getSelectedCalendarId()) {
                        continue;
                    }
                    break;
                case 2:
                    // Access level 500 is the calendar provider's contributor level, so calendars
                    // that cannot take new events are hidden. The current default is hidden too,
                    // which leaves only the color rows from refreshList able to start checked in
                    // mode 2.
                    if (entry.accessLevel < 500 || entry.calendarId == defaultCalendarId) {
                        continue;
                    }
                    break;
                case 4:
                    // Mode 4 also limits the list to Google-account calendars.
                    if (entry.accessLevel < 500 || !TextUtils.equals("com.google", entry.syncAccountType) || entry.calendarId == defaultCalendarId) {
                        continue;
                    }
                    break;
                case 5:
                    if (entry.accessLevel < 500 || entry.calendarId == defaultCalendarId) {
                        continue;
                    }
                    break;
            }
            // Calendars are sorted by account, so comparing with the previous shown entry is
            // enough to add one header per run of the same account.
            if (!(entry.syncAccount == null || entry.syncAccount.equals(lastAccountName))) {
                TextView accountLabel = new TextView(this);
                accountLabel.setText(entry.syncAccount);
                listLayout.addView(accountLabel, headerParams);
            }
            lastAccountName = entry.syncAccount;
            String calendarName = entry.calendarName;
            long calendarId = entry.calendarId;
            CheckBox checkBox;
            RelativeLayout colorLayout;
            // Mode 3 builds a color row instead of a checkbox. Tapping its label opens the color
            // picker.
            if (requestType == 3) {
                colorLayout = (RelativeLayout) inflater.inflate(R.layout.calendar_color, null);
                TextView summary = (TextView) colorLayout.findViewById(R.id.chk_summary);
                summary.setText(calendarName);
                HashMap<Long, Integer> colorCache = application.calendarColors;
                // On a cache miss the whole cache is filled for every calendar in one pass.
                // onActivityResult clears it, so the next build reloads saved colors.
                if (!colorCache.containsKey(calendarId)) {
                    AppSettings.getInstance(application);
                    SQLiteOpenHelper helper = new CalendarColorStore(application).dbHelper;
                    HashMap<String, Integer> savedColors = new HashMap<>();
                    String[] columns = {"owner_account", "calendar_color"};
                    SQLiteDatabase database = helper.getReadableDatabase();
                    Cursor cursor = database.query("calendar_color_table", columns, null, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // Saved colors are keyed by owner account; if the table repeats an
                                // owner, the last row read wins.
                                savedColors.put(cursor.getString(cursor.getColumnIndex("owner_account")),
                                        cursor.getInt(cursor.getColumnIndex("calendar_color")));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    database.close();
                    // Saved colors are keyed by owner account; other calendars keep their own color
                    ArrayList<CalendarInfo> allCalendars = AppSettings.getCalendars(application, -1L);
                    for (CalendarInfo item : allCalendars) {
                        // Calendars sharing an owner account all get that owner's saved color; the
                        // rest keep the color the provider reports.
                        int color = savedColors.containsKey(item.ownerAccount) ? savedColors.get(item.ownerAccount).intValue() : item.calendarColor;
                        colorCache.put(item.calendarId, color);
                    }
                }
                int calendarColor = colorCache.get(calendarId).intValue();
                summary.setTextColor(calendarColor);
                summary.setOnClickListener(new ColorClickListener(this, entry.calendarId, entry.calendarName, calendarColor));
                listLayout.addView(colorLayout, itemParams);
            } else {
                checkBox = (CheckBox) inflater.inflate(R.layout.calendar_select, null);
                checkBox.setText(calendarName);
                checkBox.setTextColor(application.getCalendarColor(calendarId));
                listLayout.addView(checkBox, itemParams);
                Boolean valueOf;
                CheckedChangeListener checkedChangeListener;
                switch (requestType) {
                    case 0:
                        // Mode 0 reads the same per-id boolean key that the mode 0 listener
                        // writes.
                        valueOf = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(String.valueOf(calendarId), false));
                        break;
                    case 1:
                        valueOf = Boolean.valueOf(calendarId == repository.getSelectedCalendarId());
                        break;
                    case 2:
                        valueOf = Boolean.valueOf(calendarId == defaultCalendarId);
                        break;
                    case 4:
                        // Compared with the owner account, which is the same value the listener
                        // stores as the save path.
                        valueOf = Boolean.valueOf(TextUtils.equals(entry.ownerAccount, repository.getSavedPathSetting()));
                        break;
                    case 5:
                        valueOf = Boolean.FALSE;
                        for (long longValue : repository.getSelectedCalendarIds()) {
                            if (calendarId == longValue) {
                                valueOf = Boolean.TRUE;
                                break;
                            }
                        }
                        break;
                    default:
                        valueOf = Boolean.FALSE;
                        break;
                }
                // The state is set before the listener is attached below, so building the list
                // does not fire onCheckedChanged or write preferences.
                checkBox.setChecked(valueOf.booleanValue());
                // The display and default calendars always stay visible
                boolean enabled = true;
                switch (requestType) {
                    case 0:
                        if (calendarId == repository.getSelectedCalendarId() || calendarId == defaultCalendarId) {
                            enabled = false;
                        }
                        break;
                }
                // Only mode 0 disables rows; in every other mode all rows stay enabled.
                checkBox.setEnabled(enabled);
                // The owner account goes in the accountName slot, which only mode 4 uses.
                checkedChangeListener = new CheckedChangeListener(this, requestType, entry.calendarId, entry.ownerAccount, entry.calendarName);
                checkBox.setOnCheckedChangeListener(checkedChangeListener);
            }
        }
    }

    /**
     * Rebuilds from scratch each time, so a timed refresh or a return from the color picker never
     * duplicates rows. Modes outside 0 to 5 leave the list empty.
     */
    public final void refreshList() {
        listLayout.removeAllViews();
        switch (requestType) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                populateList();
                return;
            // Mode 2 puts a header and a set of color choices before the calendar rows; a color
            // row's checkbox starts checked when its value equals the stored default id.
            case 2:
                TextView headerView = new TextView(this);
                headerView.setText(getResources().getString(R.string.setting_new_default_calendar));
                listLayout.addView(headerView, headerParams);
                int[] colorValues = getResources().getIntArray(R.array.calendar_color_values);
                String[] colorNames = getResources().getStringArray(R.array.calendar_color_names);
                LayoutInflater inflater = LayoutInflater.from(this);
                long defaultCalendarId = repository.getDefaultCalendarId();
                // Starts at index 1, so the first array entry gets no row. colorNames needs at
                // least as many entries as colorValues.
                for (int i = 1; i < colorValues.length; i++) {
                    CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.calendar_select, null);
                    checkBox.setText(colorNames[i]);
                    checkBox.setTextColor(Color.BLACK);
                    listLayout.addView(checkBox, itemParams);
                    Boolean valueOf = Boolean.valueOf(colorValues[i] == defaultCalendarId);
                    checkBox.setChecked(valueOf.booleanValue());
                    // The color value stands in as the id and the color name as the name, so the
                    // mode 2 listener stores it and returns it like a calendar choice.
                    CheckedChangeListener checkedChangeListener = new CheckedChangeListener(this, requestType, (long) colorValues[i], null, colorNames[i]);
                    checkBox.setOnCheckedChangeListener(checkedChangeListener);
                }
                populateList();
                return;
            default:
                return;
        }
    }

    /**
     * Enables event syncing for every id that getCheckedCalendarIds returns, using one batched
     * update per calendar, then asks for a calendar sync. With no ids the batch is empty, but the
     * sync request is still made.
     */
    public final void syncCalendars() {
        CalendarEventController provider = CalendarEventController.getInstance(this);
        ArrayList<Long> enabledIds = repository.getCheckedCalendarIds();
        // Turn on event syncing for every enabled calendar
        ContentValues values = new ContentValues();
        // Sets the provider's sync_events column to 1 for each calendar row.
        values.put("sync_events", "1");
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (Long id : enabledIds) {
            long enabledId = id;
            operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(provider.calendarsUri, enabledId)).withValues(values)
                    .build());
        }
        try {
            // Failures are only printed, so callers carry on and the sync request below still
            // runs.
            provider.resolver.applyBatch("com.android.calendar", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        CalendarHelper.requestCalendarSync();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The flag is set whatever the result code. The result arrives before onResume, so the
        // return from the picker does not restart the provider sync and timed refresh.
        if (requestCode == 3) {
            colorPickerReturned = true;
            if (resultCode == Activity.RESULT_OK) {
                RefillsApplication application = (RefillsApplication) getApplication();
                // Both color caches are cleared so the rebuilt list and the widgets read the newly
                // saved colors.
                application.calendarColors.clear();
                application.colorCache.clear();
                refreshList();
                Intent updateIntent = new Intent(this, WidgetUpdateService.class);
                updateIntent.setAction("jp.co.gartalin.refills.action.REFILLS_ALL_WIDGET_UPDATE");
                startService(updateIntent);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Syncs before super finishes the activity, and only when mode 0 checked at least one
        // calendar.
        if (calendarChanged) {
            syncCalendars();
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = AppSettings.getInstance(this);
        // With no extra, the activity opens in mode 0.
        requestType = getIntent().getIntExtra("request_calendar", DEFAULT_MODE);
        switch (requestType) {
            case 0:
                setTitle(R.string.setting_calendar_select);
                break;
            case 1:
                setTitle(R.string.setting_display_calendar_title);
                break;
            case 2:
                setTitle(R.string.setting_default_calendar_title);
                break;
            case 3:
                setTitle(R.string.setting_calendar_colors);
                break;
            case 4:
                setTitle(R.string.setting_title_save_path);
                // Mode 4 also shows an information dialog with only an OK button.
                Builder alertBuilder = new Builder(this);
                alertBuilder.setTitle(R.string.alert_information);
                alertBuilder.setMessage(R.string.alert_message_save_path);
                alertBuilder.setPositiveButton(R.string.ok, null);
                alertBuilder.create().show();
                break;
            case 5:
                setTitle(R.string.wear_calendar_title);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // A non-zero state means the user already agreed, so the wearable client connects
                // at once. Otherwise the dialog below asks first and stores 1 on agreement.
                if (sharedPreferences.getInt("WearCalendarActivationState", 0) != 0) {
                    apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(new WearConnectionCallbacks(this)).build();
                    apiClient.connect();
                    break;
                } else {
                    // Ask once before connecting to the wearable
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Editor spEditor = PreferenceManager.getDefaultSharedPreferences(SelectCalendarActivity.this).edit();
                            spEditor.putInt("WearCalendarActivationState", 1).apply();
                            apiClient = new GoogleApiClient.Builder(SelectCalendarActivity.this).addApi(Wearable.API).addConnectionCallbacks(new WearConnectionCallbacks(SelectCalendarActivity.this)).build();
                            apiClient.connect();
                        }
                    };
                    Builder builder = new Builder(this);
                    builder.setTitle(R.string.wear_activate_title);
                    builder.setMessage(R.string.wear_description);
                    builder.setPositiveButton(R.string.wear_activate_activate, okListener);
                    builder.create();
                    builder.show();
                    break;
                }
            default:
                setTitle("");
                break;
        }
        setContentView(R.layout.calendar_mode);
        listLayout = (LinearLayout) findViewById(R.id.main);
        // Returning the consumed insets stops the same system bar insets from being applied again
        // by child views.
        if (Build.VERSION.SDK_INT >= 34) {
            // Pad the content so it is not drawn under the system bars
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    int left = insets.getSystemWindowInsetLeft();
                    int top = insets.getSystemWindowInsetTop();
                    int right = insets.getSystemWindowInsetRight();
                    int bottom = insets.getSystemWindowInsetBottom();
                    view.setPadding(left, top, right, bottom);
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        headerParams = new LayoutParams(-1, -2);
        headerParams.topMargin = getResources().getDimensionPixelSize(R.dimen.calendar_list_header_top_margin);
        headerParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.calendar_item_margin_left);
        headerParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.calendar_item_margin_right);
        itemParams = new LayoutParams(-1, -2);
        itemParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.calendar_item_like_inset_left);
        itemParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.calendar_item_like_inset_right);
        // The layout params must be set before this call, because every row is added with them.
        refreshList();
        listLayout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_padding));
        // Building the list above never fires a listener, so this reset leaves a later user check
        // in mode 0 as the only way to trigger a sync on back.
        calendarChanged = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!colorPickerReturned) {
            // Request a calendar list sync and refresh the list while it runs
            Uri uri = Uri.parse("content://com.android.calendar/calendars");
            Bundle extras = new Bundle();
            extras.putBoolean("force", true);
            extras.putBoolean("metafeedonly", true);
            // A null account requests the sync for all accounts under the calendar authority. The
            // extras force it and limit it to the calendar list, not events.
            ContentResolver.requestSync(null, uri.getAuthority(), extras);
            refreshEnabled = true;
            // The first rebuild runs after 5 seconds and the chain stops after 60 seconds, so new
            // calendars appear as the sync brings them in.
            listLayout.postDelayed(new RefreshTask(), 5000);
            listLayout.postDelayed(new StopRefreshTask(), 60000);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted(this);
    }

    @Override
    public final void onDestroy() {
        // Only mode 5 creates the client, so the null check covers every other mode.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }
}
