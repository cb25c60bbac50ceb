/*
 * Builds and runs a single editing screen that stacks event, task, week and day editors in one
 * container and shows one at a time. onCreate reads a mode and ids from the launching intent,
 * builds the editors that mode needs, sets the top bar, and wires the radio group and the two
 * buttons. currentTab is the shared state: the radio listener sets it, refreshViews reads it to
 * copy entered values between the event and task editors, and the buttons and back key use it to
 * choose which editor closes or saves. onActivityResult sends sub-screen results into eventView
 * fields or to taskView. Static launchers build the intent for each mode.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.support.PermissionChecker;
import app.ui.Attendee;
import app.ui.EventEditView;
import app.ui.Reminder;
import app.ui.RecurrenceRule;
import app.ui.TaskEditorView;
import app.ui.TypefaceActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The labelView, choice, button and regularFont fields used below are not declared here, so they
 * come from TypefaceActivity.
 */
public class EditorActivity extends TypefaceActivity {

    /**
     * Used when the action is neither ACTION_EDIT nor ACTION_SEND and no edit_mode extra is
     * present. Mode 0 builds the event and task editors, plus week and day editors when a saved
     * path is set, and shows the event one first.
     */
    public static final int DEFAULT_EDIT_MODE = 0;

    // 0: event, 1: task, 2: week view, 3: day view
    public int currentTab = 0;
    /**
     * Chooses which editors onCreate builds and how the top bar looks: 7 for ACTION_EDIT, 8 for
     * ACTION_SEND, otherwise the edit_mode extra. It is forced to -1 when required permissions are
     * missing; -1 builds nothing, and onStart then finishes the activity.
     */
    public int editMethod = DEFAULT_EDIT_MODE;

    /**
     * This is the time extra, or the instant onCreate ran. calendarDay for the week and day views
     * is derived from it.
     */
    public long startTime = 0L;
    /**
     * orgEventId and orgEventStartTime are used only in mode 2, where they replace eventId and
     * eventStartTime when eventView is built.
     */
    public long orgEventId = 0L;
    public long orgEventStartTime = 0L;
    public long eventId = 0L;
    public long eventStartTime = 0L;
    /**
     * orgTaskId replaces taskId only in mode 5; taskListId is passed to every TaskEditorView built
     * here.
     */
    public long orgTaskId = 0L;
    public long taskId = 0L;
    public long taskListId = 0L;

    /**
     * Every editor is added full-size to this FrameLayout. Only visibility decides which one
     * shows, so hidden editors keep what was typed into them.
     */
    public FrameLayout contentContainer = null;
    /**
     * This is the package's own EventEditView class, not the imported app.ui one used for weekView
     * and dayView. It serves tab 0 and receives the results of request codes 1 to 7.
     */
    public jp.co.gartalin.refills.EventEditView eventView = null;
    /**
     * weekView and dayView stay null unless the mode is 10 or 12, or the saved path setting is
     * non-empty in modes 0, 1 or 4. Any code touching them must check for null or run only in
     * those cases.
     */
    public EventEditView weekView = null;
    public EventEditView dayView = null;
    public TaskEditorView taskView = null;  // タスク編集/追加画面

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Intent intent = getIntent();
        // Read once, so every absent time extra falls back to the same instant.
        final long t = System.currentTimeMillis();

        // The intent action takes priority over any edit_mode extra.
        if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
            editMethod = 7;
        } else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            editMethod = 8;
        } else {
            editMethod = intent.getIntExtra("edit_mode", DEFAULT_EDIT_MODE);
        }

        startTime = intent.getLongExtra("time", t);
        intent.getLongExtra("appointed_start_time", t);
        intent.getLongExtra("appointed_end_time", t);
        // Absent id extras default to -1 and absent time extras to t. For example, launchNewEvent
        // leaves eventId at -1 and eventStartTime at the launch instant.
        orgEventId = intent.getLongExtra("original_event_id", -1L);
        orgEventStartTime = intent.getLongExtra("original_event_start_time", t);
        eventId = intent.getLongExtra("event_id", -1L);
        eventStartTime = intent.getLongExtra("event_start_time", t);
        orgTaskId = intent.getLongExtra("original_task_id", -1L);
        taskId = intent.getLongExtra("task_id", -1L);
        taskListId = intent.getLongExtra("task_list_id", -1L);

        // This must run before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The keyboard stays hidden on entry. The delayed message at the end of onCreate opens it
        // on purpose for modes 0, 1 and 4.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.editor_activity);

        // Pad the root view by the window insets
        if (Build.VERSION.SDK_INT >= 34) {
            final View decorView = getWindow().getDecorView();
            final WindowInsetsPadder insetsPadder = new WindowInsetsPadder();
            ViewCompat.setOnApplyWindowInsetsListener(decorView, insetsPadder);
        }
        labelView = (TextView) findViewById(R.id.tv_add_type_description);
        choiceGroup = (RadioGroup) findViewById(R.id.ll_choice);
        choiceA = (RadioButton) findViewById(R.id.rb_choice1);
        choiceB = (RadioButton) findViewById(R.id.rb_choice2);
        // The ids cross over here: choiceC is rb_choice4, the day choice, and choiceD is
        // rb_choice3, the task choice. This matches the listener, which maps rb_choice4 to tab 3
        // and rb_choice3 to tab 1.
        choiceC = (RadioButton) findViewById(R.id.rb_choice4);
        choiceD = (RadioButton) findViewById(R.id.rb_choice3);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        contentContainer = (FrameLayout) findViewById(R.id.fl_content_container);

        // -1 matches no case in either switch below, so no editor is built and no bar text is set.
        if (!PermissionChecker.hasRequiredPermissions(this)) {
            editMethod = -1; // No required permissions, then do nothing
        }

        // eventMode decides which editors are built, while editMethod alone decides the top bar
        // and keyboard. The two differ only when this second permission check fails.
        int eventMode = editMethod;
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A non-empty saved path setting is what enables the week and day editors and the choiceB
        // and choiceC buttons.
        final String epub = AppSettings.getInstance(getApplicationContext())
                .getSavedPathSetting();
        final Time tstar = new Time();
        tstar.set(startTime);
        // calendarDay is the Julian day of startTime at the local offset. For example, startTime 0
        // with gmtoff 0 gives 2440588.
        final int calendarDay = Time.getJulianDay(startTime, tstar.gmtoff);
        if (!PermissionChecker.hasRequiredPermissions(getApplicationContext())) {
            eventMode = -1;
        }

        // Each case sets currentTab to the editor shown first and adds its editors in order; later
        // additions sit on top in the FrameLayout.
        switch (eventMode) {
            // Modes 0, 1 and 4 build the full tabbed set: eventView, the optional week and day
            // editors, then taskView. Mode 4 matches mode 0 except that it starts on tab 1. Mode 1
            // passes 1 instead of 0 as eventView's second argument.
            case 0:
                currentTab = 0;
                eventView = new jp.co.gartalin.refills.EventEditView(this, 0,
                        startTime, eventId, eventStartTime);
                contentContainer.addView(eventView, lp);

                // The week and day editors start on calendarDay with -1 as id. The extra padding
                // spaces out the four choices that are then visible.
                if (!(TextUtils.isEmpty(epub))) {
                    weekView = new EventEditView(this, 1,
                            1, -1L, calendarDay);
                    contentContainer.addView(weekView, lp);

                    dayView = new EventEditView(this, 2,
                            1, -1L, calendarDay);
                    contentContainer.addView(dayView, lp);

                    applyButtonPadding();
                }

                // taskView is built in this mode because the top-bar setup and the radio listener
                // call it without a null check.
                taskView = new TaskEditorView(this, 4, startTime,
                        taskId, taskListId);
                contentContainer.addView(taskView, lp);
                break;

            case 1:
                if (PermissionChecker.hasRequiredPermissions(this)) {
                    currentTab = 0;
                    eventView = new jp.co.gartalin.refills.EventEditView(this, 1,
                            startTime, eventId, eventStartTime);
                    contentContainer.addView(eventView, lp);

                    if (!(TextUtils.isEmpty(epub))) {
                        weekView = new EventEditView(this, 1,
                                1, -1L, calendarDay);
                        contentContainer.addView(weekView, lp);

                        dayView = new EventEditView(this, 2,
                                1, -1L, calendarDay);
                        contentContainer.addView(dayView, lp);

                        applyButtonPadding();
                    }

                    taskView = new TaskEditorView(this, 4, startTime,
                            taskId, taskListId);
                    contentContainer.addView(taskView, lp);
                }
                break;

            // Mode 10 shows only a week editor opened on eventId.
            case 10:
                currentTab = 2;
                weekView = new EventEditView(this, 1, 2, eventId,
                        calendarDay);
                contentContainer.addView(weekView, lp);
                break;

            case 4:
                currentTab = 1;
                eventView = new jp.co.gartalin.refills.EventEditView(this, 0, startTime, eventId,
                        eventStartTime);
                contentContainer.addView(eventView, lp);

                if (!(TextUtils.isEmpty(epub))) {
                    weekView = new EventEditView(this, 1,
                            1, -1L, calendarDay);
                    contentContainer.addView(weekView, lp);

                    dayView = new EventEditView(this, 2,
                            1, -1L, calendarDay);
                    contentContainer.addView(dayView, lp);

                    applyButtonPadding();
                }

                taskView = new TaskEditorView(this, 4, startTime,
                        taskId, taskListId);
                contentContainer.addView(taskView, lp);
                break;

            // Mode 2 opens eventView on the original event id and start time rather than eventId.
            case 2:
                currentTab = 0;
                eventView = new jp.co.gartalin.refills.EventEditView(this, 2, startTime,
                        orgEventId, orgEventStartTime);
                contentContainer.addView(eventView, lp);
                break;

            // Mode 3 edits eventId at eventStartTime.
            case 3:
                currentTab = 0;
                eventView = new jp.co.gartalin.refills.EventEditView(this, 3, startTime, eventId,
                        eventStartTime);
                contentContainer.addView(eventView, lp);
                break;

            // Mode 12 shows only a day editor opened on eventId.
            case 12:
                currentTab = 3;
                dayView = new EventEditView(this, 2, 2,
                        eventId, calendarDay);
                contentContainer.addView(dayView, lp);
                break;

            // Modes 6 and 5 show only taskView: mode 6 on taskId and mode 5 on orgTaskId.
            case 6:
                currentTab = 1;
                taskView = new TaskEditorView(this, 6, startTime,
                        taskId, taskListId);
                contentContainer.addView(taskView, lp);
                break;

            case 5:
                currentTab = 1;
                taskView = new TaskEditorView(this, 5, startTime,
                        orgTaskId, taskListId);
                contentContainer.addView(taskView, lp);
                break;

            // Modes 7 and 8 come from ACTION_EDIT and ACTION_SEND, and the mode number is passed
            // straight to eventView.
            case 7:
            case 8:
                currentTab = 0;
                eventView = new jp.co.gartalin.refills.EventEditView(this, eventMode, startTime,
                        eventId, eventStartTime);
                contentContainer.addView(eventView, lp);
                break;

            // This includes -1, which leaves contentContainer empty.
            default:
                break;
        }

        // Top
        switch (editMethod) {
            // okButton gets the close text and cancelButton the save text. The click listeners
            // below act on those texts, not on the field names.
            case 0:
            case 1:
                labelView.setVisibility(View.INVISIBLE);
                okButton.setText(R.string.editor_close);
                cancelButton.setText(R.string.editor_save_button);
                choiceGroup.setVisibility(View.VISIBLE);
                choiceA.setText(R.string.editor_choice_event);
                choiceB.setText(R.string.editor_choice_memo);
                choiceC.setText(R.string.editor_choice_day);
                choiceD.setText(R.string.editor_choice_task);
                // The listener is attached only after this runs, so checking here fires no
                // onCheckedChanged and refreshViews is not called on startup.
                choiceA.setChecked(true);
                eventView.setVisibility(View.VISIBLE);
                taskView.setVisibility(View.INVISIBLE);
                if (weekView != null) {
                    weekView.setVisibility(View.INVISIBLE);
                }
                if (dayView != null) {
                    dayView.setVisibility(View.INVISIBLE);
                }
                break;

            case 4:
                labelView.setVisibility(View.INVISIBLE);
                okButton.setText(R.string.editor_close);
                cancelButton.setText(R.string.editor_save_button);
                choiceGroup.setVisibility(View.VISIBLE);
                choiceA.setText(R.string.editor_choice_event);
                choiceB.setText(R.string.editor_choice_memo);
                choiceC.setText(R.string.editor_choice_day);
                choiceD.setText(R.string.editor_choice_task);
                // Mode 4 checks choiceD, the task choice, to match the currentTab 1 set when the
                // editors were built.
                choiceD.setChecked(true);
                eventView.setVisibility(View.INVISIBLE);
                taskView.setVisibility(View.VISIBLE);
                if (weekView != null) {
                    weekView.setVisibility(View.INVISIBLE);
                }
                if (dayView != null) {
                    dayView.setVisibility(View.INVISIBLE);
                }
                break;

            // Single-editor modes keep the bar buttons but hide the choices. Each mode sets its
            // own title text.
            case 3:
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.editor_type_edit_event);
                okButton.setText(R.string.editor_close);
                cancelButton.setText(R.string.editor_save_button);
                choiceGroup.setVisibility(View.INVISIBLE);
                break;

            case 2:
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.editor_type_copy_event);
                okButton.setText(R.string.editor_close);
                cancelButton.setText(R.string.editor_save_button);
                choiceGroup.setVisibility(View.INVISIBLE);
                break;

            case 5:
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.editor_type_copy_task);
                okButton.setText(R.string.editor_close);
                cancelButton.setText(R.string.editor_save_button);
                choiceGroup.setVisibility(View.INVISIBLE);
                break;

            case 10:
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.editor_type_edit_memo);
                okButton.setText(R.string.editor_close);
                cancelButton.setText(R.string.editor_save_button);
                choiceGroup.setVisibility(View.INVISIBLE);
                break;

            case 12:
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.editor_type_edit_day);
                okButton.setText(R.string.editor_close);
                cancelButton.setText(R.string.editor_save_button);
                choiceGroup.setVisibility(View.INVISIBLE);
                break;

            case 6:
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.editor_type_edit_task);
                okButton.setText(R.string.editor_close);
                cancelButton.setText(R.string.editor_save_button);
                choiceGroup.setVisibility(View.INVISIBLE);
                break;

            case 8:
            case 7:
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.editor_type_new_event);
                okButton.setText(R.string.editor_close);
                cancelButton.setText(R.string.editor_save_button);
                choiceGroup.setVisibility(View.INVISIBLE);
                break;

            // -1 leaves the labels and choice bar as the layout defines them.
            case -1:
            default:
                break;
        }

        final AppSettings prefs = AppSettings.getInstance(getApplicationContext());
        // GONE rather than INVISIBLE, so the hidden choices take no space in the bar.
        int visibilityState = View.VISIBLE;
        if (TextUtils.isEmpty(prefs.getSavedPathSetting())) {
            visibilityState = View.GONE;
        }

        choiceB.setVisibility(visibilityState);
        choiceC.setVisibility(visibilityState);

        labelView.setTypeface(regularFont);
        choiceA.setTypeface(regularFont);
        choiceB.setTypeface(regularFont);
        choiceC.setTypeface(regularFont);
        choiceD.setTypeface(regularFont);
        okButton.setTypeface(regularFont);
        cancelButton.setTypeface(regularFont);
        // Each branch sets currentTab before calling refreshViews, which reads it to decide which
        // editor receives the copied values.
        choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                switch (checkedId) {
                    case R.id.rb_choice1:
                        currentTab = 0;
                        eventView.setVisibility(View.VISIBLE);
                        if (weekView != null) {
                            weekView.setVisibility(View.INVISIBLE);
                        }
                        if (dayView != null) {
                            dayView.setVisibility(View.INVISIBLE);
                        }
                        taskView.setVisibility(View.INVISIBLE);
                        refreshViews(EditorActivity.this);
                        // After copying, the save state is recomputed so the save button reflects
                        // the copied values. The task branch uses updateSaveButton instead.
                        eventView.refreshSaveState();
                        break;

                    // weekView and dayView are used here without null checks. This id and
                    // rb_choice4 belong to choiceB and choiceC, which are GONE whenever the saved
                    // path is empty, the same condition under which those views are not built.
                    case R.id.rb_choice2:
                        currentTab = 2;
                        eventView.setVisibility(View.INVISIBLE);
                        weekView.setVisibility(View.VISIBLE);
                        dayView.setVisibility(View.INVISIBLE);
                        taskView.setVisibility(View.INVISIBLE);
                        refreshViews(EditorActivity.this);
                        eventView.refreshSaveState();
                        break;

                    // rb_choice3 is choiceD, the task choice.
                    case R.id.rb_choice3:
                        currentTab = 1;
                        eventView.setVisibility(View.INVISIBLE);
                        if (weekView != null) {
                            weekView.setVisibility(View.INVISIBLE);
                        }
                        if (dayView != null) {
                            dayView.setVisibility(View.INVISIBLE);
                        }
                        taskView.setVisibility(View.VISIBLE);
                        refreshViews(EditorActivity.this);
                        taskView.updateSaveButton();
                        break;

                    case R.id.rb_choice4:
                        currentTab = 3;
                        eventView.setVisibility(View.INVISIBLE);
                        weekView.setVisibility(View.INVISIBLE);
                        dayView.setVisibility(View.VISIBLE);
                        taskView.setVisibility(View.INVISIBLE);
                        refreshViews(EditorActivity.this);
                        eventView.refreshSaveState();
                        break;

                    default:
                        break;
                }
            }
        });

        // Close action: tabs 0 to 3 let the visible editor confirm before discarding. Any other
        // tab finishes directly.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch (currentTab) {
                    case 0:
                        eventView.confirmDiscard();
                        break;

                    case 1:
                        taskView.confirmDiscardOrFinish();
                        break;

                    case 2:
                        weekView.confirmDiscard();
                        break;

                    case 3:
                        dayView.confirmDiscard();
                        break;

                    default:
                        finish();
                        break;

                }
            }
        });

        // Save action, dispatched on currentTab in the same way as the close action.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch (currentTab) {
                    case 0:
                        eventView.saveChanges();
                        break;

                    case 1:
                        taskView.saveTask();
                        break;

                    case 2:
                        weekView.save();
                        break;

                    case 3:
                        dayView.save();
                        break;

                    default:
                        finish();
                        break;
                }
            }
        });

        // Focus to the title edit field
        final Handler popupKeyboard = new Handler();
        if ((editMethod == 0) || (editMethod == 1)) {
            final EditText titleEditText = eventView.getTitleEditTextInstance();
            // Message.obtain with a Runnable sets it as the message callback, so the Handler runs
            // it on the thread that created it, here the main thread.
            popupKeyboard.sendMessageDelayed(
                    Message.obtain(popupKeyboard, new Runnable() {
                        public void run() {
                            final InputMethodManager inputMethodManager =
                                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(titleEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }), 700);
        } else if (editMethod == 4) {
            final EditText titleEditText = taskView.getTitleEditTextInstance();
            popupKeyboard.sendMessageDelayed(
                    Message.obtain(popupKeyboard, new Runnable() {
                        public void run() {
                            final InputMethodManager inputMethodManager =
                                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(titleEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }), 700);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The activity finishes only when onCreate marked the mode -1 and permissions are still
        // missing. The application is notified either way, because finish does not return early.
        if (!PermissionChecker.hasRequiredPermissions(this) && (editMethod == -1)) {
            finish();
        }

        final RefillsApplication app = (RefillsApplication)getApplication();
        app.notifyActivityStarted(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                // Each inner case ignores results other than RESULT_OK. refreshSaveState after the
                // inner switch still runs for every code from 1 to 7, including cancelled results.
                final jp.co.gartalin.refills.EventEditView eventEditView = eventView;
                final TextView locationView = eventEditView.locationEdit;
                switch (requestCode) {
                    case 1:
                        if (resultCode != RESULT_OK) {
                            break;
                        }
                        // Absent extras keep the current values. The date and repeat texts are
                        // then redrawn from the new start, end and all-day values.
                        eventEditView.startMillis = data.getLongExtra("event_start_time", eventEditView.startMillis);
                        eventEditView.endMillis = data.getLongExtra("event_end_time", eventEditView.endMillis);
                        eventEditView.allDay = data.getBooleanExtra("event_all_day", eventEditView.allDay);
                        eventEditView.updateDateTexts(eventEditView.editor, eventEditView.startMillis,
                                eventEditView.endMillis, eventEditView.allDay);
                        eventEditView.updateRepeatText();
                        break;

                    case 2:
                        if (resultCode != RESULT_OK) {
                            break;
                        }
                        // Only the frequency keeps its old value when its extra is absent. The
                        // interval falls back to 0, and the array and until fields become null,
                        // because the getter returns null for a missing key.
                        eventEditView.repeatType = data.getIntExtra("rrule_freq", eventEditView.repeatType);
                        eventEditView.repeatDays = data.getStringArrayExtra("rrule_by_day");
                        eventEditView.repeatByDayNum = data.getIntArrayExtra("rrule_by_day_num");
                        eventEditView.repeatByMonthDay = data.getIntArrayExtra("rrule_by_month_day");
                        eventEditView.repeatInterval = data.getIntExtra("rrule_interval", 0);
                        eventEditView.repeatUntil = data.getStringExtra("rrule_until");
                        final String repeatDescription = RecurrenceRule.toDisplayString(eventEditView.editor,
                                eventEditView.repeatType, eventEditView.repeatInterval, eventEditView.repeatDays,
                                eventEditView.repeatByDayNum, eventEditView.repeatByMonthDay);
                        eventEditView.repeatText.setText(repeatDescription);
                        break;

                    case 3:
                        if (resultCode != RESULT_OK) {
                            break;
                        }
                        eventEditView.calendarId = data.getLongExtra("calendar_id", eventEditView.calendarId);
                        // The display name is looked up in settings for the chosen calendar id.
                        final String calendarName = eventEditView.settings.getCalendarName(eventEditView.calendarId);
                        eventEditView.calendarText.setText(calendarName);
                        break;

                    case 4:
                        if (resultCode != RESULT_OK) {
                            break;
                        }
                        // Codes 4 and 5 both read historyString from the extras bundle: code 4
                        // fills the title, code 5 the location.
                        eventEditView.titleEdit.setText(data.getExtras().getString("historyString"));
                        break;

                    case 5:
                        if (resultCode != RESULT_OK) {
                            break;
                        }
                        locationView.setText(data.getExtras().getString("historyString"));
                        break;

                    case 6:
                        // Only this case checks data for null. An empty location name leaves the
                        // field unchanged.
                        if (resultCode != RESULT_OK || data == null) {
                            break;
                        }
                        final String locationName = data.getStringExtra("INTENT_EXTRA_KEY_LOCATION_NAME");
                        if (!TextUtils.isEmpty(locationName)) {
                            locationView.setText(locationName);
                        }
                        break;

                    case 7: {
                        if (resultCode != RESULT_OK) {
                            break;
                        }
                        // Reminders and attendees are replaced outright and may become null. The
                        // guest flags, transparency and visibility keep their old values when
                        // absent.
                        eventEditView.reminders = (ArrayList<Reminder>) data.getSerializableExtra("reminder_list");
                        eventEditView.attendees = (ArrayList<Attendee>) data.getSerializableExtra("attendee_list");
                        eventEditView.guestsCanModify = data.getBooleanExtra("guests_can_modify", eventEditView.guestsCanModify);
                        eventEditView.guestsCanInviteOthers = data.getBooleanExtra("guests_can_invite_others",
                                eventEditView.guestsCanInviteOthers);
                        eventEditView.guestsCanSeeGuests = data.getBooleanExtra("guests_can_see_guests",
                                eventEditView.guestsCanSeeGuests);
                        eventEditView.transparency = data.getIntExtra("transparency", eventEditView.transparency);
                        eventEditView.visibility = data.getIntExtra("visibility", eventEditView.visibility);
                        final ArrayList<Reminder> reminders = eventEditView.reminders;
                        // A null reminder list counts 0. Attendees count only when their status is
                        // not 2, so statuses 1, 2 and 0 give guestCount 2.
                        final int reminderCount = reminders != null ? reminders.size() : 0;
                        int guestCount = 0;
                        final ArrayList<Attendee> attendees = eventEditView.attendees;
                        if (attendees != null) {
                            for (Attendee attendee : attendees) {
                                if (attendee.status != 2) {
                                    guestCount++;
                                }
                            }
                        }
                        eventEditView.updateReminderSummary(reminderCount, guestCount);
                        break;
                    }

                    default:
                        break;
                }
                eventEditView.refreshSaveState();
                break;
            }

            case 8:
            case 9:
            case 10:
                taskView.handleActivityResult(requestCode, resultCode, data);
                break;

            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        switch (currentTab) {
            case 0:
                eventView.confirmDiscard();
                break;

            case 1:
                taskView.confirmDiscardOrFinish();
                break;

            default:
                finish();
                break;
        }
    }

    // Copies the entered values from the other editor into the one of the current tab
    public static void refreshViews(final EditorActivity activity) {
        // When the event tab is chosen, this pulls the title, due date and notes from taskView.
        // When the task tab is chosen, it pushes eventView's start, title and description into
        // taskView. Tabs 2 and 3 copy nothing.
        switch (activity.currentTab) {
            case 0:
                final jp.co.gartalin.refills.EventEditView eventEditView = activity.eventView;
                final String title = activity.taskView.getTitle();
                final long dueDate = activity.taskView.getDueDate();
                final String description = activity.taskView.getNotes();

                // Title and description are overwritten even when the task fields are empty. The
                // dates change only when a due date is set.
                eventEditView.titleEdit.setText(title);
                // A due date of 0 or less means none. Otherwise the start is rebuilt by
                // combineDateAndTime from dueDate and the current start. The end is rebuilt the
                // same way only if the new start now lies after it, so an end still after the
                // start is kept.
                if (dueDate > 0L) {
                    eventEditView.startMillis = jp.co.gartalin.refills.EventEditView.combineDateAndTime(dueDate, eventEditView.startMillis);
                    if (eventEditView.startMillis > eventEditView.endMillis) {
                        eventEditView.endMillis = jp.co.gartalin.refills.EventEditView.combineDateAndTime(dueDate, eventEditView.endMillis);
                    }

                    eventEditView.updateDateTexts(eventEditView.editor, eventEditView.startMillis,
                            eventEditView.endMillis, eventEditView.allDay);
                    eventEditView.updateRepeatText();
                }

                eventEditView.descriptionEdit.setText(description);
                break;

            case 1:
                final TaskEditorView taskEditView = activity.taskView;
                final String eventTitle = activity.eventView.getTitle();

                taskEditView.applyPrefill(activity.eventView.getStartTime(), eventTitle,
                        activity.eventView.getDescription());
                break;

            default:
                break;
        }
    }

    /**
     * Mode 0. Each launcher targets this class explicitly and sets edit_mode plus the extras that
     * mode reads. SINGLE_TOP and REORDER_TO_FRONT may bring an existing instance forward, and
     * onNewIntent ignores its new extras.
     */
    public static void launchNewEvent(final Activity activity, final long time) {

        final Intent editIntent = new Intent(Intent.ACTION_VIEW);
        editIntent.setClassName(activity, EditorActivity.class.getName());
        editIntent.putExtra("edit_mode", 0);
        editIntent.putExtra("time", time);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(editIntent);
    }

    /**
     * Mode 4: the tabbed editor, opening on the task tab in the given list.
     */
    public static void launchNewTask(final Activity activity, final long time, final long taskListId) {

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(activity, EditorActivity.class.getName());
        intent.putExtra("edit_mode", 4);
        intent.putExtra("time", time);
        intent.putExtra("task_list_id", taskListId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Mode 12: only the day editor, opened on the event id.
     */
    public static void launchEventById(final Context context, final long eventId) {

        final Intent editIntent = new Intent(Intent.ACTION_VIEW);
        editIntent.setClassName(context, EditorActivity.class.getName());
        editIntent.putExtra("edit_mode", 12);
        editIntent.putExtra("event_id", eventId);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(editIntent);
    }

    /**
     * Mode 3: edits the event at the given start time.
     */
    public static void launchEditEventAt(final Context context, final long eventId, final long time) {

        final Intent editIntent = new Intent(Intent.ACTION_VIEW);
        editIntent.setClassName(context, EditorActivity.class.getName());
        editIntent.putExtra("edit_mode", 3);
        editIntent.putExtra("event_id", eventId);
        editIntent.putExtra("event_start_time", time);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(editIntent);
    }

    /**
     * Mode 1: the same tabbed set as mode 0, with eventView built with 1 as its second argument.
     */
    public static void launchAppointment(final Context context, final long startTime, final long endTime) {

        final Intent editIntent = new Intent(Intent.ACTION_VIEW);
        editIntent.setClassName(context, EditorActivity.class.getName());
        editIntent.putExtra("edit_mode", 1);
        editIntent.putExtra("appointed_start_time", startTime);
        editIntent.putExtra("appointed_end_time", endTime);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(editIntent);
    }

    /**
     * Mode 10: only the week editor, opened on the event id.
     */
    public static void launchEventView(final Context context, final long eventId) {

        final Intent editIntent = new Intent(Intent.ACTION_VIEW);
        editIntent.setClassName(context, EditorActivity.class.getName());
        editIntent.putExtra("edit_mode", 10);
        editIntent.putExtra("event_id", eventId);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(editIntent);
    }

    /**
     * Mode 6: edits the task; taskListId stays -1 because no list id is passed.
     */
    public static void launchEditTask(final Context context, final long taskId) {

        final Intent editIntent = new Intent(Intent.ACTION_VIEW);
        editIntent.setClassName(context, EditorActivity.class.getName());
        editIntent.putExtra("edit_mode", 6);
        editIntent.putExtra("task_id", taskId);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(editIntent);
    }

    /**
     * Mode 2: the ids go into the original_ extras, so onCreate builds eventView from orgEventId
     * and orgEventStartTime and labels it with the copy-event title.
     */
    public static void launchEditEvent(final Context context, final long eventId, final long eventStartTime) {

        final Intent editIntent = new Intent(Intent.ACTION_VIEW);
        editIntent.setClassName(context, EditorActivity.class.getName());
        editIntent.putExtra("edit_mode", 2);
        editIntent.putExtra("original_event_id", eventId);
        editIntent.putExtra("original_event_start_time", eventStartTime);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(editIntent);
    }

    /**
     * Called only when the week and day editors are built, so all four choices show. It sets equal
     * left and right padding from one dimension, keeps each view's top and bottom padding, and
     * gives okButton and the choices one minimum width. cancelButton is left as laid out.
     */
    public final void applyButtonPadding() {
        Resources resources = getResources();
        int leftPadding = resources.getDimensionPixelSize(R.dimen.editor_choice_padding);
        okButton.setPadding(leftPadding, okButton.getPaddingTop(), leftPadding, okButton.getPaddingBottom());
        choiceA.setPadding(leftPadding, choiceA.getPaddingTop(), leftPadding, choiceA.getPaddingBottom());
        choiceB.setPadding(leftPadding, choiceB.getPaddingTop(), leftPadding, choiceB.getPaddingBottom());
        choiceC.setPadding(leftPadding, choiceC.getPaddingTop(), leftPadding, choiceC.getPaddingBottom());
        choiceD.setPadding(leftPadding, choiceD.getPaddingTop(), leftPadding, choiceD.getPaddingBottom());

        int minWidth = resources.getDimensionPixelSize(R.dimen.editor_choice_min_width);
        okButton.setMinWidth(minWidth);
        choiceA.setMinWidth(minWidth);
        choiceB.setMinWidth(minWidth);
        choiceC.setMinWidth(minWidth);
        choiceD.setMinWidth(minWidth);
    }
}
