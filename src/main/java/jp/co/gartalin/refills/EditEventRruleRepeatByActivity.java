/*
 * Edits the monthly "repeat by" part of a recurrence rule: fixed days of the month, the Nth
 * weekday, or the last day of the month. onCreate decodes the caller's by_month_day, by_day and
 * by_day_num extras into repeatMode and the by* fields. It then builds one check row per mode,
 * each with its sub-panel, and calls updateViews. Mode rows and the two picker activities change
 * those fields, and onActivityResult folds picker answers back in. saveAndFinish encodes the
 * fields into the same three extras; back and the last-day row both end there.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.ui.RecurrenceRule;
import app.ui.RepeatByClickListener;
import app.ui.RepeatByResetClickListener;
import app.ui.UncheckAllClickListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EditEventRruleRepeatByActivity extends Activity {
    /**
     * Request codes for the two sub-pickers; onActivityResult tells their answers apart by these.
     */
    private static final int REQUEST_CODE_BY_DAY = 1;
    private static final int REQUEST_CODE_BY_DAY_NUM = 2;
    /**
     * Mode indices double as positions in modeCheckBoxes and in R.array.repeat_by_array, because
     * onCreate gives the row at index i a ModeClickListener(i).
     */
    private static final int REPEAT_BY_MONTH_DAY = 0;
    private static final int REPEAT_BY_MONTH_DAY_NUM = 1;
    private static final int REPEAT_BY_MONTH_LAST_DAY = 2;
    /**
     * Layout ids of the 31 day boxes in the grid panel; index d holds the box for day d + 1.
     */
    public static final int[] dayCheckBoxIds;
    public Typeface typeface;

    static {
        dayCheckBoxIds = new int[] {
                R.id.repeat_by_month_day_1, R.id.repeat_by_month_day_2, R.id.repeat_by_month_day_3, R.id.repeat_by_month_day_4, R.id.repeat_by_month_day_5,
                R.id.repeat_by_month_day_6, R.id.repeat_by_month_day_7, R.id.repeat_by_month_day_8, R.id.repeat_by_month_day_9, R.id.repeat_by_month_day_10,
                R.id.repeat_by_month_day_11, R.id.repeat_by_month_day_12, R.id.repeat_by_month_day_13, R.id.repeat_by_month_day_14, R.id.repeat_by_month_day_15,
                R.id.repeat_by_month_day_16, R.id.repeat_by_month_day_17, R.id.repeat_by_month_day_18, R.id.repeat_by_month_day_19, R.id.repeat_by_month_day_20,
                R.id.repeat_by_month_day_21, R.id.repeat_by_month_day_22, R.id.repeat_by_month_day_23, R.id.repeat_by_month_day_24, R.id.repeat_by_month_day_25,
                R.id.repeat_by_month_day_26, R.id.repeat_by_month_day_27, R.id.repeat_by_month_day_28, R.id.repeat_by_month_day_29, R.id.repeat_by_month_day_30,
                R.id.repeat_by_month_day_31
        };
    }
    public LinearLayout dayGridPanel = null;
    /**
     * Filled in onCreate from dayCheckBoxIds, so entry d is day d + 1; saveAndFinish reads the
     * chosen days back from their checked state.
     */
    public final CheckBox[] dayCheckBoxes = new CheckBox[31];
    public LinearLayout byDayPanel = null;
    public int repeatMode = REPEAT_BY_MONTH_DAY;
    /**
     * Start day from the caller, used as the single day whenever month-day mode has no box
     * checked.
     */
    public int dayOfMonth = 1;
    /**
     * Days of the month to repeat on. A one-element array holding -1 encodes last-day mode and
     * null encodes Nth-weekday mode, both in the extras and when onCreate picks repeatMode.
     */
    public int[] byMonthDay = null;
    /**
     * Weekday code as made by RecurrenceRule.dayCodeOf, used in Nth-weekday mode.
     */
    public String byDay = null;
    /**
     * Which occurrence of byDay is meant: 1 to 4, or -1 for the last one.
     */
    public int byDayNum = 0;

    public TextView titleView = null;
    public Button okButton = null;
    public Button cancelButton = null;

    public LinearLayout optionsContainer = null;
    public CheckBox[] modeCheckBoxes = null;

    public Button byDayNumButton = null;
    public Button byDayButton = null;

    /**
     * Event start in milliseconds, read only to derive the default byDay and byDayNum.
     */
    public long startTime = 0;
    public boolean allDay = false;

    /**
     * Click handler for a mode row; modeIndex is the row's position and so one of the REPEAT_BY_
     * constants.
     */
    public final class ModeClickListener implements View.OnClickListener {
        public final int modeIndex;

        public ModeClickListener(int mode) {
            modeIndex = mode;
        }

        @Override
        public final void onClick(View v) {
            // Only direct CheckBox children are cleared; the day boxes sit inside dayGridPanel and
            // keep their state.
            final int count = optionsContainer.getChildCount();
            int i;
            for (i = 0; i < count; i++) {
                final View child = optionsContainer.getChildAt(i);
                if(child instanceof CheckBox) ((CheckBox)child).setChecked(false);
            }
            if(v instanceof CheckBox) ((CheckBox)v).setChecked(true);

            repeatMode = modeIndex;
            // Month-day mode restarts from the start day alone, while last-day mode needs no
            // further input and returns at once.
            if(REPEAT_BY_MONTH_DAY == repeatMode) {
                byMonthDay = new int[1];
                byMonthDay[0] = dayOfMonth;
            } else if(REPEAT_BY_MONTH_DAY_NUM == repeatMode) {
                byMonthDay = null;
            } else if(REPEAT_BY_MONTH_LAST_DAY == repeatMode) {
                saveAndFinish();
            }

            updateViews();
        }
    }

    /**
     * Syncs the mode rows with repeatMode and shows only the sub-panel of the active mode. Day
     * boxes are only ever set checked here, never cleared, so boxes ticked earlier stay ticked.
     */
    public final void updateViews() {
        boolean on;

        for (int i = 0; i < modeCheckBoxes.length; i++) {
            on = (i == REPEAT_BY_MONTH_DAY && REPEAT_BY_MONTH_DAY == repeatMode)
                    || (i == REPEAT_BY_MONTH_DAY_NUM && REPEAT_BY_MONTH_DAY_NUM == repeatMode)
                    || (i == REPEAT_BY_MONTH_LAST_DAY && REPEAT_BY_MONTH_LAST_DAY == repeatMode);
            modeCheckBoxes[i].setChecked(on);

            if(i == REPEAT_BY_MONTH_DAY) {
                if(on) {
                    dayGridPanel.setVisibility(View.VISIBLE);

                    if(byMonthDay != null) {
                        for(int d = 0; d < byMonthDay.length; d++) {
                            // Skips out-of-range entries such as the -1 last-day marker, which
                            // would otherwise index dayCheckBoxes at -2. Example: {5, 20} checks
                            // dayCheckBoxes[4] and [19].
                            if(byMonthDay[d] > 0 && byMonthDay[d] <= dayCheckBoxIds.length) {
                                dayCheckBoxes[byMonthDay[d] - 1].setChecked(true);
                            }
                        }
                    }
                }
                else {
                    dayGridPanel.setVisibility(View.GONE);
                }

            } else if(i == REPEAT_BY_MONTH_DAY_NUM) {
                if(on) {
                    byDayButton.setText(RecurrenceRule.getDayLabel(this, byDay));

                    String dayNumLabel = "";
                    // byDayNum values 2, 3, 4 and -1 get their own labels; 1 and any other value
                    // show the first-occurrence label.
                    switch(byDayNum) {
                        case 2:
                            dayNumLabel = getResources().getString(R.string.day_num_2nd);
                            break;
                        case 3:
                            dayNumLabel = getResources().getString(R.string.day_num_3rd);
                            break;
                        case 4:
                            dayNumLabel = getResources().getString(R.string.day_num_4th);
                            break;
                        case -1:
                            dayNumLabel = getResources().getString(R.string.day_num_last);
                            break;
                        case 1:
                        default:
                            dayNumLabel = getResources().getString(R.string.day_num_1st);
                            break;
                    }
                    byDayNumButton.setText(dayNumLabel);
                    byDayPanel.setVisibility(View.VISIBLE);
                }
                else {
                    byDayPanel.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens the weekday picker seeded with the current byDay; its answer comes back through
     * onActivityResult under REQUEST_CODE_BY_DAY.
     */
    public final class ByDayClickListener implements View.OnClickListener {
        public final EditEventRruleRepeatByActivity activity;

        public ByDayClickListener(EditEventRruleRepeatByActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(activity, EditEventRruleRepeatMonthByDayActivity.class.getName());
            intent.putExtra("by_day", byDay);
            activity.startActivityForResult(intent, REQUEST_CODE_BY_DAY);
        }
    }

    /**
     * Opens the occurrence picker seeded with byDayNum; its answer comes back under
     * REQUEST_CODE_BY_DAY_NUM.
     */
    public final class ByDayNumClickListener implements View.OnClickListener {
        public final EditEventRruleRepeatByActivity activity;

        public ByDayNumClickListener(EditEventRruleRepeatByActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(
                    activity,
                    EditEventRruleRepeatMonthByDayNumActivity.class.getName()
            );
            intent.putExtra("by_day_num", byDayNum);
            activity.startActivityForResult(intent, REQUEST_CODE_BY_DAY_NUM);
        }
    }

    /**
     * resultCode is not checked. A null data Intent keeps the old value, and a missing by_day_num
     * extra keeps byDayNum; updateViews then relabels both buttons.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_BY_DAY:
                if(data != null) {
                    byDay = data.getStringExtra("by_day");
                }
            break;

            case REQUEST_CODE_BY_DAY_NUM:
                if(data != null) {
                    byDayNum = data.getIntExtra("by_day_num", byDayNum);
                }
            break;
        }

        updateViews();
    }

    /**
     * Encodes the state into the three extras the caller gets back, then finishes. Month-day mode
     * sends the checked days in ascending order (boxes 3 and 17 give {3, 17}), or {dayOfMonth} if
     * none is checked. Nth-weekday mode sends null days with one-element by_day and by_day_num
     * arrays, and last-day mode sends {-1}. onCreate reads the same encoding, so a result can be
     * fed back in unchanged.
     */
    public final void saveAndFinish() {
        String[] rByDay = null;
        int[] rByDayNum = null;

        ArrayList<Integer> target;

        if(REPEAT_BY_MONTH_DAY == repeatMode){
            byDay = null;
            target = new ArrayList<Integer>();
            for(int i = 0; i < dayCheckBoxes.length; i++) {
                if(dayCheckBoxes[i].isChecked()) target.add(i + 1);
            }

            if(target.size() > 0) {
                byMonthDay = new int[target.size()];
                for(int i = 0; i < byMonthDay.length; i++) {
                    byMonthDay[i] = target.get(i);
                }
            }
            else {
                byMonthDay = new int[1];
                byMonthDay[0] = dayOfMonth;
            }
        }
        else if(REPEAT_BY_MONTH_DAY_NUM == repeatMode){
            byMonthDay = null;
            rByDay = new String[] { byDay };
            rByDayNum = new int[] { byDayNum };
        }
        else if(REPEAT_BY_MONTH_LAST_DAY == repeatMode){
            byDay = null;
            byMonthDay = new int[1];
            byMonthDay[0] = -1;
        }

        Intent result = new Intent();
        result.putExtra("by_month_day",  byMonthDay);
        result.putExtra("by_day",  rByDay);
        result.putExtra("by_day_num",  rByDayNum);

        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Back confirms rather than cancels: the current selection is returned with RESULT_OK.
     */
    @Override
    public final void onBackPressed() {
        saveAndFinish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.rrule_option);

        // On API 34 and up, the decor view is padded by the system bar insets so the dialog
        // content stays clear of the bars.
        if (Build.VERSION.SDK_INT >= 34) {
            final View mainView = this.getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(mainView, new ByActivityInsetsListener());
        }

        typeface = AppSettings.getInstance(this).getPrimaryTypeface();

        Intent intent = getIntent();
        // Every extra is optional; each one gets a fallback below.
        dayOfMonth = intent.getIntExtra("day_of_month", 1);

        //value loaded
        byMonthDay = intent.getIntArrayExtra("by_month_day");
        startTime = intent.getLongExtra("start_time", 0);
        allDay = intent.getBooleanExtra("all_day", false);

        String[] rByDay = intent.getStringArrayExtra("by_day");
        int[] rByDayNum = intent.getIntArrayExtra("by_day_num");

        // With no rule given at all, the screen defaults to month-day mode on the start day.
        if(byMonthDay == null && rByDay == null && rByDayNum == null) {
            byMonthDay = new int[1];
            byMonthDay[0] = dayOfMonth;
        }

        // by_day is used only when it holds exactly one code; otherwise the weekday of startTime
        // is taken.
        if(rByDay != null && rByDay.length == 1) {
            byDay = rByDay[0];
        }
        else {
            Time date = new Time();
            // All-day start times are read in UTC rather than in the device's local zone before
            // the weekday is taken.
            if(allDay) {
                date.timezone = Time.TIMEZONE_UTC;
                date.normalize(true);
            }
            date.set(startTime);
            date.normalize(true);
            byDay = RecurrenceRule.dayCodeOf(date.weekDay);
        }

        if(rByDayNum != null && rByDayNum.length == 1) {
            byDayNum = rByDayNum[0];
        }
        else {
            Time date = new Time();
            if(allDay) {
                date.timezone = Time.TIMEZONE_UTC;
                date.normalize(true);
            }
            date.set(startTime);
            date.normalize(true);

            // week of the month of the start date; the fifth week counts as the last one
            byDayNum = (date.monthDay / 7) + (date.monthDay % 7 > 0 ? 1 : 0);
            if(byDayNum == 5) byDayNum = -1;
        }

        titleView = (TextView)findViewById(R.id.title_textview);
        okButton = (Button)findViewById(R.id.ok_button);
        cancelButton = (Button)findViewById(R.id.cancel_button);
        titleView.setText(R.string.repeat_by);
        okButton.setText(R.string.yes);
        cancelButton.setText(R.string.no);

        titleView.setTypeface(typeface);
        okButton.setTypeface(typeface);
        cancelButton.setTypeface(typeface);

        okButton.setOnClickListener(new RepeatByClickListener(this));

        //キャンセルボタン
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setOnClickListener(new RepeatByResetClickListener(this));

        optionsContainer = (LinearLayout)this.findViewById(R.id.options_container);

        final LayoutInflater inflater = this.getLayoutInflater();
        // Both sub-panels are inflated unattached and added to optionsContainer later, each right
        // after its mode row.
        dayGridPanel = (LinearLayout)inflater.inflate(R.layout.rrule_option_by_month_day_grid, null);
        byDayPanel = (LinearLayout)inflater.inflate(R.layout.rrule_option_by_month_day_1, null);

        // The mode follows the byMonthDay encoding: {-1} is last day (2), any other array is month
        // day (0), and null is Nth weekday (1).
        if (byMonthDay != null) {
            if (byMonthDay.length == 1 && byMonthDay[0] == -1) {
                repeatMode = 2;
            } else {
                repeatMode = 0;
            }
        } else {
            repeatMode = 1;
        }
        final String[] strings = getResources().getStringArray(R.array.repeat_by_array);

        // One row is built per entry of repeat_by_array; the mode indices assume its order is
        // month day, Nth weekday, last day.
        modeCheckBoxes = new CheckBox[strings.length];
        String string;
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        for (int i = 0; i < strings.length; i++) {
            string = strings[i];
            modeCheckBoxes[i] = (CheckBox) inflater.inflate(R.layout.dialog_select2_right, null);
            modeCheckBoxes[i].setText(string);
            modeCheckBoxes[i].setTextColor(Color.BLACK);
            modeCheckBoxes[i].setBackgroundColor(Color.WHITE);
            modeCheckBoxes[i].setBackgroundResource(R.drawable.row_bg_white);
            modeCheckBoxes[i].setButtonDrawable(R.drawable.btn_check_holo_light_selector);

            modeCheckBoxes[i].setTypeface(typeface);

            optionsContainer.addView(modeCheckBoxes[i], p);
            // Index i is passed as the mode, which ties row order to the REPEAT_BY_ constants.
            modeCheckBoxes[i].setOnClickListener(new ModeClickListener(i));

            if(i == REPEAT_BY_MONTH_DAY) {
                // A single params object is shared by all 31 day boxes; the weight of 1 here and 4
                // for the uncheck-all button below set how spare width is split between them.
                final LinearLayout.LayoutParams dayCheckboxParams = new LinearLayout.LayoutParams(
                        optionsContainer.getWidth() / 7,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                dayCheckboxParams.weight = 1;

                for(int d = 0; d < dayCheckBoxes.length; d++) {
                    dayCheckBoxes[d] = (CheckBox)dayGridPanel.findViewById(dayCheckBoxIds[d]);
                    dayCheckBoxes[d].setText(String.valueOf(d + 1));
                    dayCheckBoxes[d].setTextColor(getResources().getColorStateList(R.color.dialog_dark_item_text_color));
                    dayCheckBoxes[d].setGravity(Gravity.CENTER);
                    dayCheckBoxes[d].setLayoutParams(dayCheckboxParams);

                    dayCheckBoxes[d].setTypeface(typeface);
                }

                final LinearLayout.LayoutParams uncheckAllParams = new LinearLayout.LayoutParams(
                        optionsContainer.getWidth() / 7 * 4,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                uncheckAllParams.weight = 4;

                Button buttonUncheckAll = (Button)dayGridPanel.findViewById(R.id.button_dialog_grid_uncheck_all);
                buttonUncheckAll.setLayoutParams(uncheckAllParams);
                buttonUncheckAll.setTypeface(typeface);
                buttonUncheckAll.setOnClickListener(new UncheckAllClickListener(this));

                // Added right after the month-day row, so the grid appears directly beneath it.
                optionsContainer.addView(dayGridPanel);
            }
            else if(i == REPEAT_BY_MONTH_DAY_NUM) {
                final ByDayClickListener byDayClickListener = new ByDayClickListener(this);
                byDayButton = (Button)byDayPanel.findViewById(R.id.repeat_byDay);
                byDayButton.setOnClickListener(byDayClickListener);
                byDayButton.setTypeface(typeface);

                final ByDayNumClickListener byDayNumClickListener = new ByDayNumClickListener(this);
                byDayNumButton = (Button)byDayPanel.findViewById(R.id.repeat_byDayNum);
                byDayNumButton.setOnClickListener(byDayNumClickListener);
                byDayNumButton.setTypeface(typeface);

                optionsContainer.addView(byDayPanel);
            }
        }

        // Applies the decoded mode and values to the newly built rows.
        updateViews();
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((RefillsApplication)getApplication()).notifyActivityStarted(this);
    }
}
