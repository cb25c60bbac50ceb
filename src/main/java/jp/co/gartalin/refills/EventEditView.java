/*
 * Builds and runs the event edit form: the constructor inflates the layout, wires the listeners,
 * then fills the form. Groups 2 and 3 load it from a stored event instance; the other groups load
 * it from intent extras and settings defaults through loadFromIntent. The form state lives in
 * public fields (times, repeat parts, calendar, reminders, attendees, guest options), which
 * syncFormToEvent copies into editedEvent. editedEvent is then compared with originalEvent, the
 * snapshot taken at load, to decide the save icon and the discard prompt. saveChanges turns
 * editedEvent into a ZeroInitializedEntry and inserts it, or updates it through saveEvent, first
 * asking how to save when an existing recurring event keeps its calendar.
 */
package jp.co.gartalin.refills;

import logging.Logger;
import app.support.ColorTimeUtils;
import app.ui.Attendee;
import app.ui.BaseEditorView;
import app.ui.CalendarEvent;
import app.ui.CalendarHelper;
import app.ui.ClearTextClickListener;
import app.ui.ClearTextClickListener3;
import app.ui.ConditionalFinishClickListener;
import app.ui.DialogActionListener;
import app.ui.EditCalendarClickListener;
import app.ui.EditEventOptionsClickListener;
import app.ui.EventHistoryClickListener;
import app.ui.EventRecurrenceClickListener;
import app.ui.EventTimeClickListener;
import app.ui.FieldFocusChangeListener;
import app.ui.FieldTextWatcher;
import app.ui.FinishActivityClickListener;
import app.ui.FinishOnClickListener;
import app.ui.InputHistoryClickListener;
import app.ui.NamedValue;
import app.ui.OpenMapClickListener;
import app.ui.RecurrenceRule;
import app.ui.Reminder;
import app.ui.SearchFocusChangeListener;
import app.ui.SearchFocusListener;
import app.ui.TaskDetails;
import app.ui.TitleTextWatcher;
import app.ui.TopViewBaseActivity;
import app.ui.TypefaceActivity;
import app.ui.ZeroInitializedEntry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

/**
 * viewIndex holds the constructor's group. In saveChanges, groups 0, 1, 2, 7 and 8 insert a new
 * event and group 3 edits the stored one. Group 2 loads a stored event without its attendees and
 * saves it as a new event. Both originalEvent and editedEvent must be set before refreshSaveState,
 * saveChanges or confirmDiscard run, because they read and write them.
 */
public final class EventEditView extends BaseEditorView {

    // ヘッダーのタイトル入力
    public ExpandedEditText titleContainer = null;
    /**
     * The EditText inside titleContainer. Its text is what getTitle returns, and an empty title
     * keeps the save icon off in refreshSaveState.
     */
    public EditText titleEdit = null;

    /**
     * Location row built from the same container layout as the title, with history and clear
     * buttons found inside it by the same ids.
     */
    public ExpandedEditText locationContainer = null;
    public EditText locationEdit = null;

    // 日付時間設定
    public TextView startDateText = null;
    /**
     * Start and end date and time labels are filled only by updateDateTexts, which also hides the
     * time labels for all-day events and the end date when it matches the start date.
     */
    public TextView startTimeText = null;
    public TextView endDateText = null;
    public TextView endTimeText = null;

    // 繰り返し設定
    public TextView repeatText = null;

    // カレンダー設定
    public TextView calendarText = null;

    /**
     * Opens the options editor; summaryText beside it shows the reminder and guest counts from
     * updateReminderSummary.
     */
    public Button optionsButton = null;

    // リマインダー設定(0分前１個)・参加者(1人)
    public TextView summaryText = null;

    // 説明
    public EditText descriptionEdit = null;

    // 時間指定
    public long startMillis = 0L;
    /**
     * For all-day events this holds the last day of the event, one day before the stored exclusive
     * end. The constructor subtracts the day when loading and syncFormToEvent adds it back, so a
     * stored end of day 11 at midnight shows as day 10.
     */
    public long endMillis = 0L;
    /**
     * Chooses the time handling in syncFormToEvent and updateRepeatText: all-day values are
     * rebuilt as UTC midnights, timed values keep the current zone.
     */
    public boolean allDay = false;
    // 繰り返し設定
    public int repeatType = 0;
    /**
     * These repeat fields mirror a RecurrenceRule. syncFormToEvent builds a rule only when
     * repeatType is 4, 5, 6 or 7, and any other value saves no rule. updateRepeatText rewrites
     * repeatDays, repeatByDayNum and repeatByMonthDay to follow the start date.
     */
    public String repeatUntil = null;
    public int repeatInterval = 0;
    public String[] repeatDays = null;
    public int[] repeatByDayNum = null;
    public int[] repeatByMonthDay = null;
    // カレンダーID
    public long calendarId = 0L;
    // リマインダー
    public ArrayList<Reminder> reminders = null;
    // 参加者
    public ArrayList<Attendee> attendees = null;

    // 追加の設定
    public boolean guestsCanModify = false;
    /**
     * Both load paths overwrite these options: loadFromIntent sets invite and see-guests to true,
     * modify to false, and visibility and transparency to 0, while the stored-event path copies
     * them from the event.
     */
    public boolean guestsCanInviteOthers = false;
    public boolean guestsCanSeeGuests = false;
    public int visibility = 0;
    public int transparency = 1;

    /**
     * originalEvent is the snapshot taken at load and editedEvent is the working copy that
     * syncFormToEvent rewrites. They start as separate clones so that equals tells whether the
     * user changed anything.
     */
    public TaskDetails originalEvent = null;
    public TaskDetails editedEvent = null;

    // 繰り返し予定の保存方法の選択
    public final class ConfirmDialogListener implements DialogInterface.OnClickListener {

        /**
         * The entry built by saveChanges, held until the user picks a button and then passed
         * unchanged to saveEvent.
         */
        public final ZeroInitializedEntry entry;

        public ConfirmDialogListener(ZeroInitializedEntry entry) {
            this.entry = entry;
        }

        /**
         * Maps the dialog button to the saveEvent mode: positive to 0, negative to 1, neutral to
         * 2. saveEvent hands each mode to updateEventInstance together with the original start.
         */
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            EventEditView view = EventEditView.this;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    view.saveEvent(0, entry);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    view.saveEvent(1, entry);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    view.saveEvent(2, entry);
                    break;
            }
        }
    }

    /**
     * Installed on the description field at the end of the constructor, so leaving that field also
     * re-checks whether saving is allowed.
     */
    public final class TitleFocusListener implements View.OnFocusChangeListener {
        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // フォーカスがはずれたときに再度保存ボタンの可/否を切り替える
                EventEditView.this.refreshSaveState();
            }
        }
    }

    /**
     * start, end and extra are stored in the inherited startTime, endTime and dueTime. For groups
     * 2 and 3, endTime is the event id and dueTime the instance time. Groups 0, 1, 7 and 8 use
     * startTime as the base time, and any other group uses the current time.
     */
    public EventEditView(EditorActivity activity, int group, long start, long end, long extra) {
        super(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The layout is inflated without a parent and then added as this view's child, so every
        // findViewById below searches the inflated form.
        View target = inflater.inflate(R.layout.event_form, null);
        addView(target);

        TextView titleHeaderView = (TextView) findViewById(R.id.event_form_header);
        titleContainer = (ExpandedEditText) findViewById(R.id.event_form_title);
        titleEdit = (EditText) titleContainer.findViewById(R.id.edittext);
        Button titleHistoryButton = (Button) titleContainer.findViewById(R.id.sub_button);
        Button titleClearButton = (Button) titleContainer.findViewById(R.id.clear_button);

        locationContainer = (ExpandedEditText) findViewById(R.id.event_form_location);
        locationEdit = (EditText) locationContainer.findViewById(R.id.edittext);
        Button locationHistoryButton = (Button) locationContainer.findViewById(R.id.sub_button);
        Button locationClearButton = (Button) locationContainer.findViewById(R.id.clear_button);

        ImageButton locationMapButton = (ImageButton) findViewById(R.id.event_form_map_button);
        TableLayout timeTable = (TableLayout) findViewById(R.id.event_form_time_table);
        startDateText = (TextView) findViewById(R.id.event_form_start_date_text);
        startTimeText = (TextView) findViewById(R.id.event_form_start_time_text);
        endDateText = (TextView) findViewById(R.id.event_form_end_date_text);
        endTimeText = (TextView) findViewById(R.id.event_form_end_time_text);
        Button repeatButton = (Button) findViewById(R.id.event_form_repeat_button);
        repeatText = (TextView) findViewById(R.id.event_form_repeat_text);
        Button calendarButton = (Button) findViewById(R.id.event_form_calendar_button);
        calendarText = (TextView) findViewById(R.id.event_form_calendar_text);
        optionsButton = (Button) findViewById(R.id.event_form_options_button);
        summaryText = (TextView) findViewById(R.id.event_form_options_text);
        descriptionEdit = (EditText) findViewById(R.id.event_form_description);
        // Defaults set before loading. Both load paths replace the times, and the stored-event
        // path replaces the repeat fields and the calendar only when the event is found and its id
        // matches.
        this.allDay = false;
        this.startMillis = System.currentTimeMillis();
        this.endMillis = System.currentTimeMillis();
        this.repeatType = 0;
        this.repeatUntil = null;
        this.repeatInterval = 0;
        this.repeatDays = null;
        this.repeatByDayNum = null;
        this.repeatByMonthDay = null;
        this.calendarId = 0L;
        // Keeps the group and the raw arguments in base-class fields; viewIndex is read again in
        // refreshSaveState and saveChanges.
        this.viewIndex = group;
        this.startTime = start;
        this.endTime = end;
        this.dueTime = extra;
        int padding = getResources().getDimensionPixelSize(R.dimen.edit_page_padding);
        titleContainer.setPadding(padding, 0, padding, 0);
        titleEdit.setHint(R.string.editor_title_hint);
        // Hands the input method a private options string for the title; the same string is later
        // given to the description field, while location gets its own.
        titleEdit.setPrivateImeOptions("jp.co.gartalin.fskaren:AppliCooperation=schedule");
        titleEdit.requestFocus();
        // getInputExtras(true) creates the extras bundle when none exists, and the allowEmoji flag
        // is added only when a bundle comes back.
        Bundle titleInputExtra = titleEdit.getInputExtras(true);
        if (titleInputExtra != null) {
            titleInputExtra.putBoolean("allowEmoji", true);
        }
        titleEdit.setOnFocusChangeListener(new FieldFocusChangeListener(this));
        titleEdit.addTextChangedListener(new TitleTextWatcher(this, 0));
        titleHistoryButton.setText(R.string.editor_history_button);
        Typeface primaryTypeface = this.primaryTypeface;
        titleHistoryButton.setTypeface(primaryTypeface);
        titleHistoryButton.setBackgroundResource(R.drawable.ic_history_night);
        titleHistoryButton.setOnClickListener(new EventHistoryClickListener(this));
        titleClearButton.setBackgroundResource(R.drawable.cancel_night);
        titleClearButton.setOnClickListener(new ClearTextClickListener3(this));
        locationContainer.setPadding(padding, 0, padding, 0);
        locationContainer.setButtonVisibility(View.VISIBLE);
        locationEdit.setHint(R.string.editor_location_hint);
        locationEdit.setPrivateImeOptions("jp.co.gartalin.fskaren:PredictPri=station,spot");
        locationEdit.setOnFocusChangeListener(new SearchFocusChangeListener(this));
        locationEdit.addTextChangedListener(new FieldTextWatcher(this, 0));
        locationHistoryButton.setText(R.string.editor_history_button);
        locationHistoryButton.setTypeface(primaryTypeface);
        locationHistoryButton.setBackgroundResource(R.drawable.ic_history_night);
        locationHistoryButton.setOnClickListener(new InputHistoryClickListener(this));
        locationClearButton.setBackgroundResource(R.drawable.cancel_night);
        locationClearButton.setOnClickListener(new ClearTextClickListener(this));
        locationMapButton.setOnClickListener(new OpenMapClickListener(this));
        // A click anywhere on the time table, not only on one label, starts time editing.
        timeTable.setOnClickListener(new EventTimeClickListener(this));
        repeatButton.setOnClickListener(new EventRecurrenceClickListener(this));
        calendarButton.setOnClickListener(new EditCalendarClickListener(this));
        optionsButton.setOnClickListener(new EditEventOptionsClickListener(this));
        descriptionEdit.setPrivateImeOptions("jp.co.gartalin.fskaren:AppliCooperation=schedule");
        Bundle descriptionInputExtra = descriptionEdit.getInputExtras(true);
        if (descriptionInputExtra != null) {
            descriptionInputExtra.putBoolean("allowEmoji", true);
        }
        descriptionEdit.setOnFocusChangeListener(new SearchFocusListener(this));
        switch (group) {
            case 0:
            case 1:
                titleHeaderView.setVisibility(View.VISIBLE);
                // Groups 0 and 1 keep the header visible and fill the form from the intent, using
                // startTime as the base day.
                loadFromIntent(activity, group, this.startTime);
                break;
            case 2:
            case 3:
                titleHeaderView.setVisibility(View.GONE);
                // For edit groups the constructor's end argument is reused as the event id and the
                // extra argument as the instance time for findEventInstance.
                long eventId = this.endTime;
                long instanceTime = this.dueTime;
                CalendarEventController ec = CalendarEventController.getInstance(activity);
                EventContent source = ec.findEventInstance(eventId, instanceTime);
                // A missing instance shows error type 1 with termination true and leaves the form
                // fields at their defaults.
                if (source == null) {
                    showErrorDialog(activity, 1, true);
                } else {
                    // Group 2 drops the source attendees, so the loaded form, its counts and any
                    // inserted event carry none.
                    if (group == 2) {
                        source.attendees = null;
                    }
                    // Copies the stored instance into a TaskDetails and turns null or empty
                    // strings into "", so later equals checks and text fields get non-null values.
                    // saveChanges turns "" back into null before writing.
                    TaskDetails result = new TaskDetails();
                    result.eventId = source.eventId;
                    String strTitle = source.title;
                    result.title = TextUtils.isEmpty(strTitle) ? "" : strTitle;
                    String strLoc = source.location;
                    result.location = TextUtils.isEmpty(strLoc) ? "" : strLoc;
                    String strDesc = source.description;
                    result.description = TextUtils.isEmpty(strDesc) ? "" : strDesc;
                    result.start = source.start;
                    result.end = source.end;
                    result.allDay = source.allDay;
                    String strRule = source.recurrenceDate;
                    result.recurrenceDate = TextUtils.isEmpty(strRule) ? "" : strRule;
                    String strExRule = source.exceptionRule;
                    result.exceptionRule = TextUtils.isEmpty(strExRule) ? "" : strExRule;
                    String strExDate = source.exceptionDate;
                    result.exceptionDate = TextUtils.isEmpty(strExDate) ? "" : strExDate;
                    String strDur = source.duration;
                    result.duration = TextUtils.isEmpty(strDur) ? "" : strDur;
                    result.setTimeZone(source.timeZone);
                    result.visibility = source.visibility;
                    result.transparency = source.transparency;
                    result.hasAlarm = source.hasAlarm;
                    result.hasAttendeeData = source.hasAttendeeData;
                    result.calendarId = source.calendarId;
                    result.calendarColor = source.calendarColor;
                    result.guestsCanModify = source.guestsCanModify;
                    result.guestsCanInviteOthers = source.guestsCanInviteOthers;
                    result.guestsCanSeeGuests = source.guestsCanSeeGuests;
                    String strSync = source.syncId;
                    result.syncId = TextUtils.isEmpty(strSync) ? "" : strSync;
                    String strOrg = source.organizer;
                    result.organizer = TextUtils.isEmpty(strOrg) ? "" : strOrg;
                    String strSyncType = source.syncAccountType;
                    result.syncAccountType = TextUtils.isEmpty(strSyncType) ? "" : strSyncType;
                    String strSyncAcc = source.syncAccount;
                    result.syncAccount = TextUtils.isEmpty(strSyncAcc) ? "" : strSyncAcc;
                    // The rule fields change names between the two classes: byDayNames becomes
                    // byDay, byDayOrdinals becomes byDayNum, byMonthDays becomes byMonthDay, and
                    // parsed becomes editRule. toEventData maps them back the same way.
                    if (source.recurrenceRule != null) {
                        RecurrenceRule rule = new RecurrenceRule();
                        EventContent.RecurrenceRule sourceRule = source.recurrenceRule;
                        rule.frequency = sourceRule.frequency;
                        rule.weekStart = sourceRule.weekStart;
                        rule.byDay = sourceRule.byDayNames;
                        rule.byDayNum = sourceRule.byDayOrdinals;
                        rule.byMonthDay = sourceRule.byMonthDays;
                        rule.count = sourceRule.count;
                        rule.interval = sourceRule.interval;
                        rule.until = sourceRule.until;
                        rule.editRule = sourceRule.parsed;
                        result.recurrenceRule = rule;
                    }
                    // Each reminder is rebuilt as a new app-side Reminder carrying only its method
                    // and minutes; a null source list stays null.
                    if (source.reminders != null) {
                        ArrayList<Reminder> mapRem = new ArrayList<>();
                        for (EventContent.Reminder srcRem : source.reminders) {
                            Reminder rem = new Reminder();
                            rem.mMethod = srcRem.method;
                            rem.mMinutes = srcRem.minutes;
                            mapRem.add(rem);
                        }
                        result.reminders = mapRem;
                    }
                    if (source.attendees != null) {
                        ArrayList<Attendee> mapAtt = new ArrayList<>();
                        for (EventContent.Attendee srcAtt : source.attendees) {
                            // Name and email default to "" and are then replaced by the source
                            // values only when those are non-empty, so a null from the database
                            // ends up as "".
                            Attendee attendee = new NamedValue();
                            attendee.name = "";
                            attendee.email = "";
                            // アプリのDBにnullが含まれる可能性に対応する
                            String strName = srcAtt.name;
                            if (TextUtils.isEmpty(strName)) {
                                strName = "";
                            }
                            attendee.name = strName;
                            String strEmail = srcAtt.email;
                            if (TextUtils.isEmpty(strEmail)) {
                                strEmail = "";
                            }
                            attendee.email = strEmail;
                            attendee.relation = srcAtt.relation;
                            attendee.status = srcAtt.status;
                            attendee.type = srcAtt.type;
                            mapAtt.add(attendee);
                        }
                        result.attendees = mapAtt;
                    }
                    // Only for group 2: when the source calendar's accessLevel equals 200, the
                    // event is moved to the calendar currently selected in settings.
                    if (group == 2) {
                        AppSettings.CalendarInfo calenderInfo = settings.getCalendarContent(result.calendarId);
                        if (calenderInfo != null && calenderInfo.accessLevel == 200) {
                            result.calendarId = settings.getSelectedCalendarId();
                        }
                    }
                    // Two separate clones of result, so later assignments to editedEvent's fields
                    // leave originalEvent as it was loaded.
                    originalEvent = (TaskDetails) result.clone();
                    editedEvent = (TaskDetails) result.clone();
                    // result.eventId comes from the found instance; when it differs from the
                    // requested id, error type 2 is shown and nothing is written into the form.
                    if (eventId != editedEvent.eventId) {
                        showErrorDialog(activity, 2, true);
                    } else {
                        titleEdit.setText(editedEvent.title);
                        locationEdit.setText(editedEvent.location);
                        CalendarEvent current = editedEvent;
                        boolean isAllDay = current.allDay;
                        this.allDay = isAllDay;
                        this.startMillis = current.start;
                        long endMillis = current.end;
                        this.endMillis = endMillis;
                        // All-day ends are stored as the next midnight, so one day is taken off
                        // for display. With a stored end of day 11 at midnight the form shows day
                        // 10, and normalize rolls day 1 back into the previous month.
                        if (isAllDay) {
                            Time endTimeMillis2 = new Time();
                            endTimeMillis2.set(endMillis);
                            endTimeMillis2.normalize(true);
                            endTimeMillis2.monthDay -= 1;
                            endTimeMillis2.normalize(true);
                            this.endMillis = endTimeMillis2.toMillis(true);
                        }
                        updateDateTexts(activity, this.startMillis, this.endMillis, this.allDay);
                        repeatText.setText(R.string.editor_repeat_none);
                        RecurrenceRule recur = editedEvent.recurrenceRule;
                        // Without a rule the repeat fields keep their defaults, and repeatType 0
                        // means syncFormToEvent saves no rule.
                        if (recur != null) {
                            this.repeatType = recur.frequency;
                            this.repeatUntil = recur.until;
                            this.repeatInterval = recur.interval;
                            this.repeatDays = recur.byDay;
                            this.repeatByDayNum = recur.byDayNum;
                            this.repeatByMonthDay = recur.byMonthDay;
                            repeatText.setText(RecurrenceRule.toDisplayString(this.editor, this.repeatType, this.repeatInterval, this.repeatDays, this.repeatByDayNum, this.repeatByMonthDay));
                        }
                        this.calendarId = editedEvent.calendarId;
                        calendarText.setText(settings.getCalendarName(this.calendarId));
                        // New lists are made so that adding or removing items in the form does not
                        // change the lists held by editedEvent; the items themselves are shared.
                        if (editedEvent.reminders != null) {
                            this.reminders = new ArrayList<>(editedEvent.reminders);
                        }
                        if (editedEvent.attendees != null) {
                            this.attendees = new ArrayList<>(editedEvent.attendees);
                        }
                        List<Reminder> listRem = editedEvent.reminders;
                        int reminderCount = listRem == null ? 0 : listRem.size();
                        // 参加者数
                        List<Attendee> listAtt = editedEvent.attendees;
                        // Only attendees whose relation is 0, 1, 3 or 4 are counted in the
                        // summary; other relation values are loaded but not counted.
                        int attendeeCount;
                        if (listAtt == null) {
                            attendeeCount = 0;
                        } else {
                            attendeeCount = 0;
                            for (Attendee att : listAtt) {
                                int relation = att.relation;
                                if (relation == 0 || relation == 1 || relation == 3 || relation == 4) {
                                    attendeeCount++;
                                }
                            }
                        }
                        updateReminderSummary(reminderCount, attendeeCount);
                        CalendarEvent withDescription = editedEvent;
                        // String.matches needs the whole text to match, and "." does not cross
                        // line breaks. So only a single-line description that contains "<...>"
                        // takes the HTML path: "a<b>c" is converted, while "a<b>\nc" is shown as
                        // plain text.
                        if (!withDescription.description.matches(".*<.+?>.*") || withDescription.description.matches(".*\n.*")) {
                            descriptionEdit.setText(editedEvent.description);
                        } else {
                            // HTMLタグがあるケース
                            AlertDialog.Builder alert = new AlertDialog.Builder(this.editor);
                            alert.setTitle("");
                            alert.setMessage(getResources().getString(R.string.editor_html_description_message));
                            alert.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
                            // OK keeps the form open, while Cancel hands off to
                            // FinishOnClickListener.
                            alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), new FinishOnClickListener(this));
                            alert.show();
                            // The field shows the tag-free text, so after syncFormToEvent
                            // editedEvent.description holds that text rather than the stored HTML
                            // and no longer equals originalEvent's.
                            descriptionEdit.setText(Html.fromHtml(editedEvent.description));
                        }
                        CalendarEvent options = editedEvent;
                        this.guestsCanModify = options.guestsCanModify;
                        this.guestsCanInviteOthers = options.guestsCanInviteOthers;
                        this.guestsCanSeeGuests = options.guestsCanSeeGuests;
                        this.visibility = options.visibility;
                        this.transparency = options.transparency;
                    }
                }
                break;
            case 7:
            case 8:
                // Groups 7 and 8 hide the header and still load from the intent, with title and
                // text taken from its extras in loadFromIntent.
                titleHeaderView.setVisibility(View.GONE);
                loadFromIntent(activity, group, this.startTime);
                break;
            default:
                // Any other group starts from the current time.
                loadFromIntent(activity, group, System.currentTimeMillis());
                break;
        }
        // A view holds one focus listener, so this replaces the SearchFocusListener set on the
        // description earlier.
        descriptionEdit.setOnFocusChangeListener(new TitleFocusListener());
        // Starts with the exit icon; refreshSaveState switches it to save once the title is filled
        // in.
        setSaveButton(false);
        // Base sizes come from integer resources and are passed through the detail-size setting;
        // the title and location fields use one size and every other label and field the other.
        float titleTextSize = (float) getResources().getInteger(R.integer.edittext_size);
        titleTextSize = settings.getDetailTextSize(titleTextSize);
        float descTextSize = (float) getResources().getInteger(R.integer.others_size);
        descTextSize = settings.getDetailTextSize(descTextSize);
        titleEdit.setTextSize(titleTextSize);
        locationEdit.setTextSize(titleTextSize);
        titleHeaderView.setTextSize(descTextSize);
        startDateText.setTextSize(descTextSize);
        startTimeText.setTextSize(descTextSize);
        endDateText.setTextSize(descTextSize);
        endTimeText.setTextSize(descTextSize);
        repeatButton.setTextSize(descTextSize);
        repeatText.setTextSize(descTextSize);
        calendarButton.setTextSize(descTextSize);
        calendarText.setTextSize(descTextSize);
        optionsButton.setTextSize(descTextSize);
        summaryText.setTextSize(descTextSize);
        descriptionEdit.setTextSize(descTextSize);
        ((TextView) findViewById(R.id.event_form_start_label)).setTextSize(descTextSize);
        ((TextView) findViewById(R.id.event_form_end_label)).setTextSize(descTextSize);
        ((TextView) findViewById(R.id.event_form_repeat_label)).setTextSize(descTextSize);
        ((TextView) findViewById(R.id.event_form_calendar_label)).setTextSize(descTextSize);
        ((TextView) findViewById(R.id.event_form_options_label)).setTextSize(descTextSize);
        ((TextView) findViewById(R.id.event_form_description_label)).setTextSize(descTextSize);
        // Entry fields and value texts use the secondary typeface, while the header and row labels
        // use the primary one.
        Typeface secondaryTypeface = this.secondaryTypeface;
        titleEdit.setTypeface(secondaryTypeface);
        locationEdit.setTypeface(secondaryTypeface);
        startDateText.setTypeface(secondaryTypeface);
        startTimeText.setTypeface(secondaryTypeface);
        endDateText.setTypeface(secondaryTypeface);
        endTimeText.setTypeface(secondaryTypeface);
        repeatText.setTypeface(secondaryTypeface);
        calendarText.setTypeface(secondaryTypeface);
        summaryText.setTypeface(secondaryTypeface);
        descriptionEdit.setTypeface(secondaryTypeface);
        titleHeaderView.setTypeface(primaryTypeface);
        ((TextView) findViewById(R.id.event_form_start_label)).setTypeface(primaryTypeface);
        ((TextView) findViewById(R.id.event_form_end_label)).setTypeface(primaryTypeface);
        ((TextView) findViewById(R.id.event_form_repeat_label)).setTypeface(primaryTypeface);
        ((TextView) findViewById(R.id.event_form_calendar_label)).setTypeface(primaryTypeface);
        ((TextView) findViewById(R.id.event_form_options_label)).setTypeface(primaryTypeface);
        ((TextView) findViewById(R.id.event_form_description_label)).setTypeface(primaryTypeface);
    }

    /**
     * Static wrapper that lets other classes reach the private icon toggle.
     */
    public static void setSaveButton(EventEditView view, boolean enable) {
        view.setSaveButton(enable);
    }

    public String getDescription() {
        return descriptionEdit.getText().toString();
    }

    public long getStartTime() {
        return startMillis;
    }

    /**
     * Returns the current text of the title field; refreshSaveState compares it with "" to decide
     * whether saving is possible.
     */
    public String getTitle() {
        return titleEdit.getText().toString();
    }

    public EditText getTitleEditTextInstance() {
        return titleEdit;
    }

    /**
     * One button serves both roles, and only its background changes: the save image when enabled,
     * the exit image otherwise.
     */
    private void setSaveButton(boolean enable) {
        TypefaceActivity editor = this.editor;
        if (enable) {
            editor.cancelButton.setBackgroundResource(R.drawable.save);
        } else {
            editor.cancelButton.setBackgroundResource(R.drawable.exit);
        }
    }

    /**
     * A non-empty title enables saving. For viewIndex 3 the form must also differ from the loaded
     * event: syncFormToEvent runs first, so this call also rewrites editedEvent. With an empty
     * title no sync is done and the icon goes to exit.
     */
    public final void refreshSaveState() {
        boolean isEmptyTitle = "".equals(getTitle());
        boolean enable = !isEmptyTitle;
        if (this.viewIndex == 3 && !isEmptyTitle) {
            this.syncFormToEvent();
            enable = !this.editedEvent.equals(this.originalEvent);
        }
        this.setSaveButton(enable);
    }

    /**
     * syncFormToEvent runs first so the entry reflects the form. Group 3 may read the stored event
     * again, and then saves directly or asks through a dialog. Every path, failures included, ends
     * with the sync request and the change notice below.
     */
    public final void saveChanges() {
        this.syncFormToEvent();
        CalendarEvent source = this.editedEvent;
        long id = source.eventId;
        String title = source.title;
        String location = source.location;
        String description = source.description;
        long startMillis = source.start;
        long endMillis = source.end;
        List<Attendee> attendees = source.attendees;
        List<Reminder> reminders = source.reminders;
        RecurrenceRule rule = source.recurrenceRule;
        String rdate = source.recurrenceDate;
        String exrule = source.exceptionRule;
        String exdate = source.exceptionDate;
        boolean allday = source.allDay;
        String duration = source.duration;
        String timeZone = source.timeZone;
        int visibility = source.visibility;
        int transparency = source.transparency;
        boolean hasalarm = source.hasAlarm;
        boolean hasattendee = source.hasAttendeeData;
        long calendarId = source.calendarId;
        long calendarColor = source.calendarColor;
        boolean guestModify = source.guestsCanModify;
        boolean guestInvite = source.guestsCanInviteOthers;
        boolean guestVisible = source.guestsCanSeeGuests;
        String syncId = source.syncId;
        String organizer = source.organizer;
        String syncAcc = source.syncAccount;
        String syncAccType = source.syncAccountType;
        // Copies every field of editedEvent into a fresh entry; strings are then set again so that
        // each empty one is written as null.
        ZeroInitializedEntry result = new ZeroInitializedEntry();
        result.eventId = id;
        result.title = title;
        result.location = location;
        result.description = description;
        result.start = startMillis;
        result.end = endMillis;
        result.attendees = attendees;
        result.reminders = reminders;
        result.recurrenceRule = rule;
        result.recurrenceDate = rdate;
        result.exceptionRule = exrule;
        result.exceptionDate = exdate;
        result.allDay = allday;
        result.duration = duration;
        result.timeZone = timeZone;
        result.visibility = visibility;
        result.transparency = transparency;
        result.hasAlarm = hasalarm;
        result.hasAttendeeData = hasattendee;
        result.calendarId = calendarId;
        result.calendarColor = calendarColor;
        result.guestsCanModify = guestModify;
        result.guestsCanInviteOthers = guestInvite;
        result.guestsCanSeeGuests = guestVisible;
        result.syncId = syncId;
        result.organizer = organizer;
        result.syncAccount = syncAcc;
        result.syncAccountType = syncAccType;
        // 空文字はnullとして保存する
        result.title = TextUtils.isEmpty(title) ? null : title;
        result.location = TextUtils.isEmpty(location) ? null : location;
        result.description = TextUtils.isEmpty(description) ? null : description;
        result.recurrenceDate = TextUtils.isEmpty(rdate) ? null : rdate;
        result.exceptionRule = TextUtils.isEmpty(exrule) ? null : exrule;
        result.exceptionDate = TextUtils.isEmpty(exdate) ? null : exdate;
        result.duration = TextUtils.isEmpty(duration) ? null : duration;
        result.timeZone = TextUtils.isEmpty(timeZone) ? null : timeZone;
        result.syncId = TextUtils.isEmpty(syncId) ? null : syncId;
        result.organizer = TextUtils.isEmpty(organizer) ? null : organizer;
        result.syncAccount = TextUtils.isEmpty(syncAcc) ? null : syncAcc;
        result.syncAccountType = TextUtils.isEmpty(syncAccType) ? null : syncAccType;

        // Inserts for groups 0, 1, 2, 7 and 8, edits for 3, and does nothing for any other value.
        int typeIndex = this.viewIndex;
        EditorActivity editor = this.editor;
        switch (typeIndex) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
                // 新規登録
                if (result.calendarId < 0L) {
                    showErrorDialog(editor, 5, false);
                } else {
                    EventContent event = toEventData(result);
                    // On success the title and location go into the input history before leaving;
                    // on failure error type 3 is shown and the form stays.
                    if (CalendarEventController.getInstance(editor).insertEvent(event)) {
                        showNotices(result);
                        // Groups other than 7 and 8 reopen the last screen at the new event's
                        // start; the single-top and reorder-to-front flags bring an existing
                        // instance forward rather than stacking another. Groups 7 and 8 just close
                        // the editor.
                        if (typeIndex != 7 && typeIndex != 8) {
                            String addClassName = settings.getLastScreenClassName();
                            Intent addIntent = new Intent();
                            addIntent.setClassName(getContext(), addClassName);
                            addIntent.putExtra("intent_key_display_time", result.start);
                            addIntent.putExtra("time", result.start);
                            addIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            editor.startActivity(addIntent);
                            editor.finish();
                            TopViewBaseActivity.adsEnabled = true;
                        } else {
                            editor.finish();
                        }
                    } else {
                        showErrorDialog(editor, 3, false);
                    }
                }
                break;
            case 3:
                // 既存予定の編集
                TaskDetails original = this.originalEvent;
                RecurrenceRule checkRecur = original.recurrenceRule;
                // A direct save (mode -1) happens for a non-recurring original or when the
                // calendar changed; a recurring event that stays in its calendar goes to the
                // save-choice dialog.
                if (checkRecur == null || checkRecur.frequency == 0 || result.calendarId != original.calendarId) {
                    // Only a recurring event moved to another calendar reads the stored row again,
                    // so the series start replaces the instance start that was edited.
                    if (checkRecur != null && checkRecur.frequency != 0) {
                        // カレンダーを変更した繰り返し予定は、保存済みの予定の開始時間を使う
                        CalendarEventController helper = CalendarEventController.getInstance(editor);
                        long originalId = this.originalEvent.eventId;
                        Uri uriForId = ContentUris.withAppendedId(helper.eventsUri, originalId);
                        EventContent stored;
                        // Every failure inside this block sets stored to null and breaks out of
                        // it; the check after the block then shows error type 4.
                        search:
                        {
                            Cursor cursor;
                            try {
                                cursor = helper.resolver.query(uriForId, CalendarEventController.eventProjection, null, null, null);
                            } catch (Exception e) {
                                Logger.error("CalendarEventController", "search(eventId)  query for Event is Error");
                                stored = null;
                                break search;
                            }
                            // stored.eventId is assigned originalId only when a row is read. For a
                            // null cursor or an empty result the comparison with originalId after
                            // the block is what decides.
                            stored = new EventContent();
                            if (cursor == null) {
                                Logger.error("CalendarEventController", "search(eventId)  eventCursor null");
                            } else if (cursor.moveToFirst()) {
                                stored.eventId = originalId;
                                String storedTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                                if (storedTitle != null && !cursor.isNull(cursor.getColumnIndexOrThrow("title"))) {
                                    stored.title = storedTitle;
                                }
                                String storedDescription = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                                if (storedDescription != null
                                        && !cursor.isNull(cursor.getColumnIndexOrThrow("description"))) {
                                    stored.description = storedDescription;
                                }
                                String storedLocation = cursor.getString(cursor.getColumnIndexOrThrow("eventLocation"));
                                if (storedLocation != null
                                        && !cursor.isNull(cursor.getColumnIndexOrThrow("eventLocation"))) {
                                    stored.location = storedLocation;
                                }
                                // Flag columns are read as strings, and any value other than "0"
                                // counts as true.
                                boolean storedAllDay = !cursor.getString(cursor.getColumnIndexOrThrow("allDay"))
                                        .equals("0");
                                long storedStart = cursor.getLong(cursor.getColumnIndexOrThrow("dtstart"));
                                long storedEnd = cursor.getLong(cursor.getColumnIndexOrThrow("dtend"));
                                stored.start = storedStart;
                                stored.end = storedEnd;
                                stored.allDay = storedAllDay;
                                stored.hasAlarm = !cursor.getString(cursor.getColumnIndexOrThrow("hasAlarm")).equals("0");
                                stored.hasAttendeeData = !cursor.getString(cursor.getColumnIndexOrThrow("hasAttendeeData"))
                                        .equals("0");
                                stored.calendarId = cursor.getLong(cursor.getColumnIndexOrThrow("calendar_id"));
                                stored.calendarColor = cursor.getLong(cursor.getColumnIndexOrThrow("eventColor"));
                                stored.visibility = cursor.getInt(cursor.getColumnIndexOrThrow("accessLevel"));
                                stored.transparency = cursor.getInt(cursor.getColumnIndexOrThrow("availability"));
                                stored.guestsCanModify = !cursor.getString(cursor.getColumnIndexOrThrow("guestsCanModify"))
                                        .equals("0");
                                stored.guestsCanInviteOthers = !cursor.getString(cursor.getColumnIndexOrThrow("guestsCanInviteOthers"))
                                        .equals("0");
                                stored.guestsCanSeeGuests = !cursor.getString(cursor.getColumnIndexOrThrow("guestsCanSeeGuests"))
                                        .equals("0");
                                stored.organizer = cursor.getString(cursor.getColumnIndexOrThrow("organizer"));
                                stored.timeZone = cursor.getString(cursor.getColumnIndexOrThrow("eventTimezone"));
                                stored.duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                                String storedSyncId = cursor.getString(cursor.getColumnIndexOrThrow("_sync_id"));
                                if (storedSyncId != null && !cursor.isNull(cursor.getColumnIndexOrThrow("_sync_id"))) {
                                    stored.syncId = storedSyncId;
                                }
                                // A rule object is attached only when the rrule column holds text,
                                // which parseRule then turns into fields.
                                EventContent.RecurrenceRule storedRule = new EventContent.RecurrenceRule();
                                String rrule = cursor.getString(cursor.getColumnIndexOrThrow("rrule"));
                                if (rrule != null && !cursor.isNull(cursor.getColumnIndexOrThrow("rrule"))) {
                                    storedRule.parseRule(rrule);
                                    stored.recurrenceRule = storedRule;
                                }
                                String storedRdate = cursor.getString(cursor.getColumnIndexOrThrow("rdate"));
                                if (storedRdate != null && !cursor.isNull(cursor.getColumnIndexOrThrow("rdate"))) {
                                    stored.recurrenceDate = storedRdate;
                                }
                                String storedExrule = cursor.getString(cursor.getColumnIndexOrThrow("exrule"));
                                if (storedExrule != null && !cursor.isNull(cursor.getColumnIndexOrThrow("exrule"))) {
                                    stored.exceptionRule = storedExrule;
                                }
                                String storedExdate = cursor.getString(cursor.getColumnIndexOrThrow("exdate"));
                                if (storedExdate != null && !cursor.isNull(cursor.getColumnIndexOrThrow("exdate"))) {
                                    stored.exceptionDate = storedExdate;
                                }
                                // Reminder and attendee rows are queried only when the stored
                                // flags say they exist, and each list is rebuilt from its own
                                // query.
                                if (stored.hasAlarm) {
                                    ArrayList<EventContent.Reminder> remList = new ArrayList<>();
                                    // The long id is formatted straight into the selection here,
                                    // while the attendee query passes it as a selection argument.
                                    String selection = String.format("event_id=%d", Long.valueOf(originalId));
                                    Cursor reminderCursor;
                                    try {
                                        reminderCursor = helper.resolver.query(helper.remindersUri,
                                                CalendarEventController.reminderProjection, selection, null, null);
                                    } catch (Exception e) {
                                        Logger.error("CalendarEventController",
                                                "search(eventId)  query for Reminder is Error");
                                        // The events cursor is still open on these early exits, so
                                        // it is closed before leaving the block.
                                        cursor.close();
                                        stored = null;
                                        break search;
                                    }
                                    if (reminderCursor == null) {
                                        Logger.error("CalendarEventController", "search(eventId)  Reminder null");
                                        cursor.close();
                                        stored = null;
                                        break search;
                                    }
                                    while (reminderCursor.moveToNext()) {
                                        EventContent.Reminder reminderObj = new EventContent.Reminder();
                                        int mins = reminderCursor.getInt(reminderCursor.getColumnIndexOrThrow("minutes"));
                                        int method = reminderCursor.getInt(reminderCursor.getColumnIndexOrThrow("method"));
                                        reminderObj.minutes = mins;
                                        reminderObj.method = method;
                                        remList.add(reminderObj);
                                    }
                                    stored.reminders = remList;
                                    reminderCursor.close();
                                }
                                if (stored.hasAttendeeData) {
                                    ArrayList<EventContent.Attendee> attList = new ArrayList<>();
                                    String[] args = {Long.toString(originalId)};
                                    Cursor attendeeCursor;
                                    try {
                                        attendeeCursor = helper.resolver.query(helper.attendeesUri,
                                                CalendarEventController.attendeeProjection, "event_id=?", args, null);
                                    } catch (Exception e) {
                                        Logger.error("CalendarEventController",
                                                "search(eventId)  query for Attendee is Error");
                                        cursor.close();
                                        stored = null;
                                        break search;
                                    }
                                    if (attendeeCursor == null) {
                                        Logger.error("CalendarEventController", "search(eventId)  Attendee null");
                                        cursor.close();
                                        stored = null;
                                        break search;
                                    }
                                    while (attendeeCursor.moveToNext()) {
                                        EventContent.Attendee attObj = new EventContent.Attendee();
                                        String attName = attendeeCursor.getString(attendeeCursor.getColumnIndexOrThrow("attendeeName"));
                                        String attEmail = attendeeCursor.getString(attendeeCursor.getColumnIndexOrThrow("attendeeEmail"));
                                        int attRel = attendeeCursor.getInt(attendeeCursor.getColumnIndexOrThrow("attendeeRelationship"));
                                        int attType = attendeeCursor.getInt(attendeeCursor.getColumnIndexOrThrow("attendeeType"));
                                        int attStatus = attendeeCursor.getInt(attendeeCursor.getColumnIndexOrThrow("attendeeStatus"));
                                        attObj.name = attName;
                                        attObj.email = attEmail;
                                        attObj.relation = attRel;
                                        attObj.type = attType;
                                        attObj.status = attStatus;
                                        attList.add(attObj);
                                    }
                                    stored.attendees = attList;
                                    attendeeCursor.close();
                                }
                                // Closes the events cursor after a row was read, and the else
                                // branch does the same for an empty result.
                                cursor.close();
                            } else {
                                cursor.close();
                            }
                        }
                        // This break leaves the switch rather than the method, so the sync request
                        // and change notice below still run after the error dialog.
                        if (stored == null || stored.eventId != originalId) {
                            showErrorDialog(editor, 4, false);
                            break;
                        }
                        // Only the start is replaced with the stored series start; result.end
                        // keeps the edited value.
                        result.start = stored.start;
                        // 繰り返しルールの変更のチェックをしておく
                        if (result.recurrenceRule != null) {
                            // Forcing editRule on means toEventData passes the rule with parsed
                            // set to true.
                            result.recurrenceRule.editRule = true;
                        }
                    }
                    // Mode -1 goes to saveEvent's default branch, which compares calendar ids to
                    // choose between update and delete-then-insert.
                    saveEvent(-1, result);
                } else {
                    // 繰り返し予定の保存方法を選択する
                    boolean noSyncId = TextUtils.isEmpty(original.syncId);
                    // The "this event" choice is offered only when the original has a sync id; the
                    // "following" choice is always shown.
                    AlertDialog.Builder alert = new AlertDialog.Builder(editor);
                    alert.setMessage(R.string.editor_repeat_save_message);
                    // The listener keeps result, so the entry built here is the one saved after
                    // the user's choice.
                    ConfirmDialogListener dialog = new ConfirmDialogListener(result);
                    if (!noSyncId) {
                        alert.setPositiveButton(R.string.editor_repeat_save_this, dialog);
                    }
                    alert.setNeutralButton(R.string.editor_repeat_save_following, dialog);
                    // show returns at once: the sync request and change notice below run before
                    // the user picks a button.
                    alert.show();
                }
                break;
            default:
                break;
        }
        // Upload sync is requested unless isSkipUploadSync is set. The change notification is sent
        // in every branch.
        if (!settings.isSkipUploadSync()) {
            // CalendarHelper requests a calendar sync with upload; isSkipUploadSync is the only
            // gate.
            CalendarHelper.requestCalendarSyncWithUpload();
        }
        // Sent whether the save succeeded, failed or is still waiting on a dialog.
        RefillsApplication.notifyEventsChanged(this.getContext());
    }

    /**
     * Modes 0, 1 and 2 come from ConfirmDialogListener and update an instance range based on
     * originalEvent.start; any other mode writes the whole event. Success records history and
     * opens the event's view screen; failure shows error type 4 without closing.
     */
    public final void saveEvent(int mode, ZeroInitializedEntry event) {
        // ZeroInitializedEntry -> EventContentに変換
        EventContent result = toEventData(event);
        EditorActivity editor = this.editor;
        CalendarEventController helper = CalendarEventController.getInstance(editor);

        boolean success;
        switch (mode) {
            case 0:
                // Mode 0 is the only one that passes the original end as well; modes 1 and 2 pass
                // 0 for the end and differ only in the final argument.
                success = helper.updateEventInstance(result, originalEvent.start, originalEvent.end, 0);
                break;
            case 1:
                success = helper.updateEventInstance(result, originalEvent.start, 0L, 1);
                break;
            case 2:
                success = helper.updateEventInstance(result, originalEvent.start, 0L, 2);
                break;
            default:
                // The calendar id is compared with the loaded one: if unchanged the row is
                // updated, otherwise it is deleted and inserted into the new calendar. The insert
                // runs only when the delete succeeds, so a failed delete inserts nothing.
                if (event.calendarId == originalEvent.calendarId) {
                    // 編集したカレンダーが変更されていない場合はupdate
                    success = helper.updateEvent(result);
                } else {
                    // 編集したカレンダーが他のカレンダーの場合は削除してinsert
                    success = helper.deleteEvent(result.eventId);
                    if (success) {
                        success = helper.insertEvent(result);
                    }
                }
                break;
        }
        if (success) {
            showNotices(event);
            // The view screen is the class name at index 3 of activityClassNames, opened at the
            // saved start with the event id and a flag to return to the last screen on finish.
            String className = RefillsApplication.activityClassNames[3];
            long id = result.eventId;
            long startMillis = result.start;
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setClassName(editor, className);
            intent.putExtra("time", startMillis);
            intent.putExtra("id", id);
            intent.putExtra("INTENT_EXTRA_KEY_FINISH_TO_LAST_SCREEN", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            editor.startActivity(intent);
            editor.finish();
        } else {
            showErrorDialog(editor, 4, false);
        }
    }

    // ZeroInitializedEntry -> EventContentに変換
    public static EventContent toEventData(ZeroInitializedEntry schedule) {
        // Copies field by field into a new EventContent. Reminder and attendee lists become new
        // lists of new elements, null lists stay null, and the rule is mapped with the renamed
        // fields.
        EventContent result = new EventContent();
        result.eventId = schedule.eventId;
        result.title = schedule.title;
        result.location = schedule.location;
        result.description = schedule.description;
        result.start = schedule.start;
        result.end = schedule.end;
        result.allDay = schedule.allDay;
        result.recurrenceDate = schedule.recurrenceDate;
        result.exceptionRule = schedule.exceptionRule;
        result.exceptionDate = schedule.exceptionDate;
        result.duration = schedule.duration;
        result.timeZone = schedule.timeZone;
        result.visibility = schedule.visibility;
        result.transparency = schedule.transparency;
        result.hasAlarm = schedule.hasAlarm;
        result.hasAttendeeData = schedule.hasAttendeeData;
        result.calendarId = schedule.calendarId;
        result.calendarColor = schedule.calendarColor;
        result.guestsCanModify = schedule.guestsCanModify;
        result.guestsCanInviteOthers = schedule.guestsCanInviteOthers;
        result.guestsCanSeeGuests = schedule.guestsCanSeeGuests;
        result.syncId = schedule.syncId;
        result.organizer = schedule.organizer;
        result.syncAccountType = schedule.syncAccountType;
        result.syncAccount = schedule.syncAccount;
        RecurrenceRule sRecurrenceRule = schedule.recurrenceRule;
        if (sRecurrenceRule != null) {
            EventContent.RecurrenceRule rule = new EventContent.RecurrenceRule();
            int frequency = sRecurrenceRule.frequency;
            String weekStart = sRecurrenceRule.weekStart;
            String[] byDay = sRecurrenceRule.byDay;
            int[] byDayNum = sRecurrenceRule.byDayNum;
            int[] byMonthDay = sRecurrenceRule.byMonthDay;
            int count = sRecurrenceRule.count;
            int interval = sRecurrenceRule.interval;
            String until = sRecurrenceRule.until;
            boolean editRule = sRecurrenceRule.editRule;
            rule.frequency = frequency;
            rule.weekStart = weekStart;
            rule.byDayNames = byDay;
            rule.byDayOrdinals = byDayNum;
            rule.byMonthDays = byMonthDay;
            rule.count = count;
            rule.interval = interval;
            rule.until = until;
            rule.parsed = editRule;
            result.recurrenceRule = rule;
        }
        if (schedule.reminders != null) {
            ArrayList<EventContent.Reminder> mapRem = new ArrayList<>();
            for (Reminder rem : schedule.reminders) {
                EventContent.Reminder aRem = new EventContent.Reminder();
                aRem.method = rem.mMethod;
                aRem.minutes = rem.mMinutes;
                mapRem.add(aRem);
            }
            result.reminders = mapRem;
        }
        if (schedule.attendees != null) {
            ArrayList<EventContent.Attendee> mapAtt = new ArrayList<>();
            for (Attendee att : schedule.attendees) {
                EventContent.Attendee aAtt = new EventContent.Attendee();
                aAtt.name = att.name;
                aAtt.email = att.email;
                aAtt.relation = att.relation;
                aAtt.status = att.status;
                aAtt.type = att.type;
                mapAtt.add(aAtt);
            }
            result.attendees = mapAtt;
        }
        return result;
    }

    // timeAの日付とtimeBの時刻を組み合わせる
    public static long combineDateAndTime(long timeA, long timeB) {
        // Takes the date from timeA and the time of day from timeB, both read in the default zone.
        // For example, A on day 5 at 08:00 and B on day 9 at 14:30:15 give day 5 at 14:30:15.
        Time start = new Time();
        start.set(timeA);
        start.normalize(true);

        int startYear = start.year;
        int startMonth = start.month;
        int startDay = start.monthDay;

        Time start2 = new Time();
        start2.set(timeB);
        start2.normalize(true);

        int startHour = start2.hour;
        int startMinute = start2.minute;
        int startSec = start2.second;

        Time result = new Time();
        // The three-argument set gives a date with zeroed time; the six-argument set then adds B's
        // hour, minute and second on that date.
        result.set(startDay, startMonth, startYear);
        result.normalize(true);

        result.set(startSec, startMinute, startHour, result.monthDay, result.month, result.year);
        result.normalize(true);

        return result.toMillis(true);
    }

    /**
     * Types 1 to 5 pick title and message strings. Any other type passes 0 for both. termination
     * is handed to ConditionalFinishClickListener on the only button, and with
     * setCancelable(false) that button is the only way out.
     */
    public static void showErrorDialog(EditorActivity editorActivity, int type, boolean termination) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(editorActivity);
        int titleResource;
        int messageResource;
        switch (type) {
            case 1:
                // 予定が見つからない
                titleResource = R.string.editor_error_title;
                messageResource = R.string.editor_error_event_not_found;
                break;
            case 2:
                // 予定のIDが一致しない
                titleResource = R.string.warning_title;
                messageResource = R.string.editor_error_event_mismatch;
                break;
            case 3:
                // 予定の新規登録に失敗
                titleResource = R.string.warning_title;
                messageResource = R.string.editor_error_insert_failed;
                break;
            case 4:
                // 予定の更新に失敗
                titleResource = R.string.warning_title;
                messageResource = R.string.editor_error_update_failed;
                break;
            case 5:
                // 保存先のカレンダーがない
                titleResource = R.string.warning_title;
                messageResource = R.string.editor_error_no_calendar;
                break;
            default:
                titleResource = 0;
                messageResource = 0;
                break;
        }
        dialog.setTitle(titleResource);
        dialog.setMessage(messageResource);
        dialog.setPositiveButton(R.string.editor_error_button, new ConditionalFinishClickListener(termination, editorActivity));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Fills the form for new events and builds originalEvent from the filled fields, so an
     * untouched form can be compared later. Group 7 reads title, eventLocation and description
     * extras; group 8 splits shared text; the others start blank. Times, calendar and one default
     * reminder follow.
     */
    public final void loadFromIntent(EditorActivity activity, int group, long baseTime) {
        Intent intent = activity.getIntent();
        String title;
        String location;
        String description;
        if (group != 7) {
            CharSequence sharedText;
            // The first line of shared text becomes the title and the rest the description.
            // "Lunch\nBring notes\nRoom 2" gives title "Lunch" and description "Bring notes\nRoom
            // 2"; text without a newline becomes the title only.
            if (group == 8
                    && !TextUtils.isEmpty(sharedText = intent.getCharSequenceExtra("android.intent.extra.TEXT"))) {
                // 1行目をタイトル、残りを説明とする
                title = sharedText.toString();
                int newline = title.indexOf("\n");
                if (newline == -1) {
                    description = null;
                } else {
                    String firstLine = title.substring(0, newline);
                    description = title.substring(newline + 1, title.length());
                    title = firstLine;
                }
                location = null;
            } else {
                title = null;
                location = null;
                description = null;
            }
        } else {
            title = intent.getStringExtra("title");
            location = intent.getStringExtra("eventLocation");
            description = intent.getStringExtra("description");
        }
        // Empty or null values are written as "", so the fields never hold null.
        if (TextUtils.isEmpty(title)) {
            titleEdit.setText("");
        } else {
            titleEdit.setText(title);
        }
        if (TextUtils.isEmpty(location)) {
            locationEdit.setText("");
        } else {
            locationEdit.setText(location);
        }
        this.startMillis = baseTime;
        this.endMillis = baseTime;
        Time startDate = new Time();
        Time endDate = new Time();
        // Group 1 uses the appointed start and end extras as given, and a missing extra falls back
        // to the current time.
        if (group == 1) {
            this.allDay = false;
            long begin = intent.getLongExtra("appointed_start_time", System.currentTimeMillis());
            long finish = intent.getLongExtra("appointed_end_time", System.currentTimeMillis());
            startDate.set(begin);
            startDate.normalize(true);
            endDate.set(finish);
            endDate.normalize(true);
        } else if (group == 7) {
            this.allDay = false;
            long begin = intent.getLongExtra("beginTime", System.currentTimeMillis());
            long finish = intent.getLongExtra("endTime", System.currentTimeMillis());
            startDate.set(begin);
            startDate.normalize(true);
            endDate.set(finish);
            endDate.normalize(true);
        } else if (settings.getNewEventAllDay() != 1) {
            this.allDay = false;
            startDate.set(baseTime);
            startDate.normalize(true);
            endDate.set(baseTime);
            endDate.normalize(true);
            int hour = settings.getStartHour();
            startDate.set(0, 0, hour, startDate.monthDay, startDate.month, startDate.year);
            startDate.normalize(true);
            endDate.set(0, 0, hour + 1, endDate.monthDay, endDate.month, endDate.year);
            endDate.normalize(true);
        } else {
            // All-day: both start and end become UTC midnight of the base time's local date. The
            // end equals the start because the form keeps the last day inclusive.
            this.allDay = true;
            startDate.timezone = Time.TIMEZONE_UTC;
            startDate.normalize(true);
            endDate.timezone = Time.TIMEZONE_UTC;
            endDate.normalize(true);
            Time local = new Time();
            local.set(baseTime);
            local.normalize(true);
            int year = local.year;
            int month = local.month;
            int monthDay = local.monthDay;
            startDate.set(monthDay, month, year);
            startDate.normalize(true);
            endDate.set(monthDay, month, year);
            endDate.normalize(true);
            startDate.set(0, 0, 0, startDate.monthDay, startDate.month, startDate.year);
            startDate.normalize(true);
            endDate.set(0, 0, 0, endDate.monthDay, endDate.month, endDate.year);
            endDate.normalize(true);
        }
        // Both times are taken from the Time objects, overwriting the baseTime set just above.
        this.startMillis = startDate.toMillis(true);
        this.endMillis = endDate.toMillis(true);
        updateDateTexts(activity, this.startMillis, this.endMillis, this.allDay);
        repeatText.setText(R.string.editor_repeat_none);
        // New events go into the calendar currently selected in settings.
        this.calendarId = settings.getSelectedCalendarId();
        calendarText.setText(settings.getCalendarName(this.calendarId));
        // One default reminder is added when the minutes setting is positive; its method comes
        // from getDefaultViewIndex. Zero or less leaves no reminders and hasAlarm false.
        int minutes = settings.getDurationSetting();
        int method = settings.getDefaultViewIndex();
        boolean hasAlarm;
        if (minutes > 0) {
            Reminder reminder = new Reminder(method, minutes);
            this.reminders = new ArrayList<>();
            this.reminders.add(reminder);
            hasAlarm = true;
        } else {
            this.reminders = null;
            hasAlarm = false;
        }
        this.attendees = null;
        ArrayList<Reminder> reminderList = this.reminders;
        int reminderCount = reminderList != null ? reminderList.size() : 0;
        ArrayList<Attendee> attendeeList = this.attendees;
        updateReminderSummary(reminderCount, attendeeList != null ? attendeeList.size() : 0);
        if (TextUtils.isEmpty(description)) {
            descriptionEdit.setText("");
        } else {
            descriptionEdit.setText(description);
        }
        // Defaults for a new event, also copied into originalEvent below so they count as
        // unchanged.
        this.guestsCanModify = false;
        this.guestsCanInviteOthers = true;
        this.guestsCanSeeGuests = true;
        this.visibility = 0;
        this.transparency = 0;
        // originalEvent is built from what the fields now show, with empty text stored as "", the
        // same way syncFormToEvent later fills editedEvent.
        TaskDetails event = new TaskDetails();
        this.originalEvent = event;
        String titleText = titleEdit.getText().toString();
        event.title = TextUtils.isEmpty(titleText) ? "" : titleText;
        String locationText = locationEdit.getText().toString();
        event.location = TextUtils.isEmpty(locationText) ? "" : locationText;
        event.start = this.startMillis;
        event.end = this.endMillis;
        event.allDay = this.allDay;
        event.calendarId = this.calendarId;
        event.hasAlarm = hasAlarm;
        event.reminders = this.reminders;
        event.attendees = this.attendees;
        event.guestsCanModify = this.guestsCanModify;
        event.guestsCanInviteOthers = this.guestsCanInviteOthers;
        event.guestsCanSeeGuests = this.guestsCanSeeGuests;
        event.visibility = this.visibility;
        event.transparency = this.transparency;
        String descriptionText = descriptionEdit.getText().toString();
        event.description = TextUtils.isEmpty(descriptionText) ? "" : descriptionText;
        // Sync account fields are filled only when settings know the calendar; otherwise they are
        // left unset.
        AppSettings.CalendarInfo calenderInfo = settings.getCalendarContent(this.calendarId);
        if (calenderInfo != null) {
            String accountType = calenderInfo.syncAccountType;
            event.syncAccountType = TextUtils.isEmpty(accountType) ? "" : accountType;
            String account = calenderInfo.syncAccount;
            event.syncAccount = TextUtils.isEmpty(account) ? "" : account;
        }
        // All-day snapshots use the UTC zone and timed ones the current zone, matching what
        // syncFormToEvent assigns.
        if (this.allDay) {
            this.originalEvent.setTimeZone(Time.TIMEZONE_UTC);
        } else {
            this.originalEvent.setTimeZone(Time.getCurrentTimezone());
        }
        // editedEvent starts as a clone, so the first comparison after load finds no changes in
        // fields that match.
        this.editedEvent = (TaskDetails) this.originalEvent.clone();
    }

    /**
     * Formats the date and time labels in the zone ColorTimeUtils picks for the all-day flag. All
     * four labels are made visible first and then hidden as needed.
     */
    public final void updateDateTexts(EditorActivity context, long startMillis, long endMillis, boolean allDay) {
        // 入力した時間のテキスト化（日時部分）
        Context e = context.getApplicationContext();
        String timeZoneId = ColorTimeUtils.getTimeZoneId(e, allDay);

        // Date labels use one flag set and time labels another. Start and end are each formatted
        // as a one-instant range, so each call yields a single date or time.
        String startDateString = DateUtils.formatDateRange(e, new Formatter(), startMillis,
                startMillis, 524310, timeZoneId).toString();
        String startTimeString = DateUtils.formatDateRange(e, new Formatter(), startMillis,
                startMillis, 1, timeZoneId).toString();

        String endDateString = DateUtils.formatDateRange(e, new Formatter(), endMillis,
                endMillis, 524310, timeZoneId).toString();
        String endTimeString = DateUtils.formatDateRange(e, new Formatter(), endMillis,
                endMillis, 1, timeZoneId).toString();

        startDateText.setText(startDateString);
        startTimeText.setText(startTimeString);

        endDateText.setText(endDateString);
        endTimeText.setText(endTimeString);

        startDateText.setVisibility(View.VISIBLE);
        startTimeText.setVisibility(View.VISIBLE);
        endDateText.setVisibility(View.VISIBLE);
        endTimeText.setVisibility(View.VISIBLE);
        // All-day events hide both times; a timed event on one day hides the end date, so 09:00 to
        // 10:00 on the same day shows the date only once.
        if (allDay) {
            startTimeText.setVisibility(View.INVISIBLE);
            endTimeText.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals(startDateString, endDateString)) {
            // INVISIBLE keeps the label's space in the layout, so the time columns stay aligned.
            endDateText.setVisibility(View.INVISIBLE);
        }
    }

    // Reminder and Guest summary
    public final void updateReminderSummary(int reminderCount, int guestCount) {
        // Chooses the none, one or many string for each count and puts both into the summary
        // format. For example, 2 reminders and 0 guests give the many-reminders text formatted
        // with 2 beside the no-guests text.
        String result = String.format(getResources().getString(R.string.editor_summary_format),
                reminderCount != 0
                ? reminderCount != 1 ? String.format(getResources().getString(R.string.editor_summary_reminders), Integer.valueOf(reminderCount))
                : getResources().getString(R.string.editor_summary_one_reminder) : getResources().getString(R.string.editor_summary_no_reminders),
                guestCount != 0
                ? guestCount != 1 ? String.format(getResources().getString(R.string.editor_summary_guests), Integer.valueOf(guestCount))
                : getResources().getString(R.string.editor_summary_one_guest) : getResources().getString(R.string.editor_summary_no_guests));
        summaryText.setText(result);
    }

    /**
     * Aligns the repeat fields with the current start date, then redraws the repeat label; call it
     * after the start changes.
     */
    public final void updateRepeatText() {
        Time eventTime = new Time();
        // All-day starts are read in UTC, matching how syncFormToEvent stores them; timed starts
        // use the default zone.
        if (allDay) {
            eventTime.timezone = Time.TIMEZONE_UTC;
            eventTime.normalize(true);
        }

        eventTime.set(startMillis);
        eventTime.normalize(true);
        switch (repeatType) {
            case 5:
                // 毎週: 開始日の曜日を含める
                if (repeatDays == null) {
                    // With no days chosen, the weekly rule repeats on the start's weekday.
                    repeatDays = new String[1];
                    repeatDays[0] = RecurrenceRule.dayCodeOf(eventTime.weekDay);
                } else if (repeatDays.length == 1) {
                    // A single chosen day is replaced by the start's weekday.
                    repeatDays[0] = RecurrenceRule.dayCodeOf(eventTime.weekDay);
                } else {
                    // With several days the start's weekday is appended if missing; an existing
                    // list keeps its other days. Monday and Wednesday with a Friday start become
                    // Monday, Wednesday and Friday.
                    ArrayList<String> weekList = new ArrayList<>(Arrays.asList(repeatDays));
                    String dayOfWeek = RecurrenceRule.dayCodeOf(eventTime.weekDay);
                    if (weekList.indexOf(dayOfWeek) == -1) {
                        weekList.add(dayOfWeek);
                        repeatDays = weekList.toArray(new String[0]);
                    }
                }
                repeatByDayNum = null;
                repeatByMonthDay = null;
                break;
            case 6:
                // 毎月: 日付指定か第n曜日指定かに合わせて更新
                if (repeatByMonthDay != null) {
                    // A day-of-month rule moves to the start's day, and the weekday fields are
                    // cleared, so the block below is skipped.
                    repeatByMonthDay = new int[1];
                    repeatByMonthDay[0] = eventTime.monthDay;
                    repeatDays = null;
                    repeatByDayNum = null;
                }
                // A weekday rule becomes the start's weekday together with its ordinal within the
                // month.
                if (repeatDays != null) {
                    repeatDays = new String[1];
                    repeatDays[0] = RecurrenceRule.dayCodeOf(eventTime.weekDay);
                    repeatByDayNum = new int[1];
                    int dayOfMonth = eventTime.monthDay;
                    // Rounds day/7 up: days 1 to 7 give 1, 8 to 14 give 2, 22 to 28 give 4, and 29
                    // to 31 give 5. For example, day 14 gives 2 + 0 = 2 and day 15 gives 2 + 1 =
                    // 3.
                    repeatByDayNum[0] = dayOfMonth / 7 + (dayOfMonth % 7 <= 0 ? 0 : 1);
                    // A fifth occurrence (days 29 to 31) is stored as -1, so 5 is never kept in
                    // repeatByDayNum.
                    if (repeatByDayNum[0] == 5) {
                        repeatByDayNum[0] = -1;
                    }
                    repeatByMonthDay = null;
                }
                break;
            default:
                break;
        }

        int rType = repeatType;
        int interval = repeatInterval;
        String[] days = repeatDays;
        int[] dayOffsets = repeatByDayNum;
        int[] weekOffsets = repeatByMonthDay;
        // The label is always rebuilt from the fields, including for repeat types the switch
        // leaves alone.
        String recurRepeatDesc = RecurrenceRule.toDisplayString(this.editor, rType, interval, days,
                dayOffsets, weekOffsets);

        repeatText.setText(recurRepeatDesc);
    }

    // タイトルと場所を入力履歴に保存する
    public final void showNotices(ZeroInitializedEntry aEventData) {
        // Empty values are skipped; title is stored under kind 0 and location under kind 1.
        InputHistoryStore store = new InputHistoryStore(this.editor);

        // Title
        String strTitle = aEventData.title;
        if (!TextUtils.isEmpty(strTitle)) {
            store.addHistory(strTitle, 0, false);
        }
        // Location
        String strLoc = aEventData.location;
        if (!TextUtils.isEmpty(strLoc)) {
            store.addHistory(strLoc, 1, false);
        }
    }

    /**
     * Syncs the form into editedEvent, then closes at once when it equals originalEvent. Otherwise
     * it offers save, discard or cancel, where cancel just dismisses the dialog.
     */
    public final void confirmDiscard() {
        this.syncFormToEvent();
        boolean isEqual = this.editedEvent.equals(this.originalEvent);
        Activity a = this.editor;
        if (isEqual) {
            // ユーザーが何も変更していない場合
            a.finish();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(a);
            dialog.setTitle(R.string.dialog_title_confirm);
            dialog.setMessage(R.string.editor_discard_message);
            // Save is handled by DialogActionListener and discard by FinishActivityClickListener.
            dialog.setPositiveButton(R.string.editor_save, new DialogActionListener(this));
            dialog.setNeutralButton(R.string.editor_discard, new FinishActivityClickListener(this));
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * Writes every form field into editedEvent. All-day times become UTC midnights with the
     * exclusive end restored, the repeat fields become a rule, and hasAlarm and hasAttendeeData
     * follow the lists. It is called before every comparison and save.
     */
    public final void syncFormToEvent() {
        String titleText = this.titleEdit.getText().toString();
        editedEvent.title = TextUtils.isEmpty(titleText) ? "" : titleText;
        String locationText = this.locationEdit.getText().toString();
        this.editedEvent.location = TextUtils.isEmpty(locationText) ? "" : locationText;
        editedEvent.start = this.startMillis;
        editedEvent.end = this.endMillis;
        editedEvent.allDay = this.allDay;
        // Timed events take the current zone; the all-day branch below replaces it with UTC.
        editedEvent.setTimeZone(Time.getCurrentTimezone());
        if (this.allDay) {
            Time start = new Time();
            // The zone is set to UTC before reading startMillis, so year, month and day are the
            // UTC date, and the time is then cleared to UTC midnight.
            start.timezone = Time.TIMEZONE_UTC;
            start.normalize(true);
            start.set(this.startMillis);
            start.normalize(true);
            int startYear = start.year;
            int startMonth = start.month;
            start.set(start.monthDay, startMonth, startYear);
            start.normalize(true);
            start.set(0, 0, 0, start.monthDay, start.month, start.year);
            start.normalize(true);
            this.editedEvent.start = start.toMillis(true);
            Time end = new Time();
            end.timezone = Time.TIMEZONE_UTC;
            end.normalize(true);
            end.set(this.endMillis);
            end.normalize(true);
            int endYear = end.year;
            int endMonth = end.month;
            // The end gains one day to become exclusive, undoing the subtraction made at load: a
            // form end of day 10 is saved as day 11 at midnight.
            end.set(end.monthDay + 1, endMonth, endYear);
            end.normalize(true);
            end.set(0, 0, 0, end.monthDay, end.month, end.year);
            end.normalize(true);
            this.editedEvent.end = end.toMillis(true);
            this.editedEvent.setTimeZone(Time.TIMEZONE_UTC);
        }
        int type = this.repeatType;
        RecurrenceRule recur = null;
        // Only types 4, 5, 6 and 7 build a rule; 0 and any other value leave recurrenceRule null.
        if (type != 0 && (type == 4 || type == 5 || type == 6 || type == 7)) {
            String[] repeatDays = this.repeatDays;
            int[] repeatByDayNum = this.repeatByDayNum;
            int[] repeatByMonthDay = this.repeatByMonthDay;
            int interval = this.repeatInterval;
            String until = this.repeatUntil;
            recur = new RecurrenceRule(0);
            recur.frequency = type;
            // Built rules always use week start "SU" and count 0. The end limit comes from
            // repeatUntil as until.
            recur.weekStart = "SU";
            recur.byDay = repeatDays;
            recur.byDayNum = repeatByDayNum;
            recur.byMonthDay = repeatByMonthDay;
            recur.count = 0;
            recur.interval = interval;
            recur.until = until;
            recur.editRule = false;
            RecurrenceRule oldRecur = this.originalEvent.recurrenceRule;
            // editRule is false while comparing with the original rule. It ends up true when there
            // was no original rule or the new one differs, which marks the rule as edited.
            recur.editRule = oldRecur == null ? true : !oldRecur.equals(recur);
        }
        editedEvent.recurrenceRule = recur;
        editedEvent.calendarId = this.calendarId;
        editedEvent.reminders = this.reminders;
        editedEvent.attendees = this.attendees;
        editedEvent.guestsCanModify = this.guestsCanModify;
        editedEvent.guestsCanInviteOthers = this.guestsCanInviteOthers;
        editedEvent.guestsCanSeeGuests = this.guestsCanSeeGuests;
        editedEvent.transparency = this.transparency;
        editedEvent.visibility = this.visibility;
        String descriptionText = "" + this.descriptionEdit.getText().toString();
        editedEvent.description = TextUtils.isEmpty(descriptionText) ? "" : descriptionText;
        // The sync account follows the chosen calendar, so changing calendarId also changes these
        // fields when settings know that calendar.
        AppSettings.CalendarInfo calenderInfo = this.settings.getCalendarContent(this.calendarId);
        if (calenderInfo != null) {
            String accountType = calenderInfo.syncAccountType;
            this.editedEvent.syncAccountType = TextUtils.isEmpty(accountType) ? "" : accountType;
            String account = calenderInfo.syncAccount;
            this.editedEvent.syncAccount = TextUtils.isEmpty(account) ? "" : account;
        }
        ArrayList<Reminder> reminderList = this.reminders;
        // The flags are derived from the lists: null or empty gives false, so they always match
        // what is saved.
        this.editedEvent.hasAlarm = reminderList != null && reminderList.size() != 0;
        ArrayList<Attendee> attendeeList = this.attendees;
        this.editedEvent.hasAttendeeData = attendeeList != null && attendeeList.size() != 0;
    }
}
