/*
 * Lets the user pick a date from a 42-cell month grid or a DatePicker and hands it back as a
 * result. onCreate reads the "edit" mode and the time extras, fills two shared RefTime values and
 * draws the grid with showMonth. pickerDate holds the first day of the shown month and
 * selectedDate the chosen day. Both listener classes and the DatePicker update those two values
 * and redraw. On back press, returnResult puts the original hour and minute onto the picked date,
 * builds the result extras per mode and finishes, returning RESULT_CANCELED if end would fall
 * before start.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.ui.RefTime;
import app.ui.InputDateResetClickListener;
import app.ui.InputDateSubmitClickListener;
import app.ui.DecrementDateClickListener;
import app.ui.IncrementDateClickListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TableRow;
import android.widget.TextView;

public class InputDateActivity extends Activity {
    public static final int EDIT_MODE_NONE = 0;
    public Typeface typeface;
    /**
     * Selects which incoming time is edited: 0 uses time, 1 start_time, 2 end_time, and any other
     * value starts from the current moment.
     */
    public int editMode = EDIT_MODE_NONE;
    public long time = 0;
    /**
     * Together with endTime this gives the event length that returnResult keeps when the start is
     * moved in mode 1.
     */
    public long startTime = 0;
    public long endTime = 0;
    /**
     * Never changed here; it is only passed back unchanged in the result.
     */
    public boolean allDay = false;

    public DatePicker datePicker = null;
    public Button previousMonthButton = null;
    public Button nextMonthButton = null;

    public TextView monthTitle = null;
    /**
     * Seven rows, matching the seven layout ids looked up in onCreate.
     */
    public final TableRow[] weekRows = new TableRow[7];
    public final TextView[] weekDayLabels = new TextView[7];
    /**
     * Six weeks of seven days, so any month fits however its first day falls in the week.
     */
    public final Button[] dayButtons = new Button[42];

    public Button submitButton = null;
    public Button cancelButton = null;
    public TextView titleView = null;
    /**
     * Always normalised to day 1, so it identifies only the shown month; showMonth compares its
     * year and month to decide which cells are visible.
     */
    public RefTime pickerDate = null;
    /**
     * The exact chosen day, marked with the red panel in the grid.
     */
    public RefTime selectedDate = null;
    public AppSettings settings = null;

    /**
     * Settings must be loaded before the dates because the week start day they give is applied to
     * both RefTime values.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        settings = AppSettings.getInstance(this);
        typeface = settings.getPrimaryTypeface();
        Intent intent = getIntent();
        editMode = intent.getIntExtra("edit", EDIT_MODE_NONE);
        // Each time extra falls back to the current moment when absent, so a missing extra still
        // gives a valid date.
        time = intent.getLongExtra("time", System.currentTimeMillis());
        startTime = intent.getLongExtra("start_time", System.currentTimeMillis());
        endTime = intent.getLongExtra("end_time", System.currentTimeMillis());
        allDay = intent.getBooleanExtra("all_day", false);
        selectedDate = new RefTime();
        pickerDate = new RefTime();
        int weekStart = settings.getWeekStartDay();
        selectedDate.setWeekStart(weekStart);
        pickerDate.setWeekStart(weekStart);
        switch (editMode) {
            case 0:
                selectedDate.setMillis(time);
                pickerDate.setMillis(time);
                break;
            case 1:
                selectedDate.setMillis(startTime);
                pickerDate.setMillis(startTime);
                break;
            case 2:
                selectedDate.setMillis(endTime);
                pickerDate.setMillis(endTime);
                break;
            default:
                selectedDate.setMillis(System.currentTimeMillis());
                pickerDate.setMillis(System.currentTimeMillis());
                break;
        }
        // Keeps the day-1 invariant of pickerDate from the start; selectedDate keeps the actual
        // day.
        pickerDate.setDate(pickerDate.time.year, pickerDate.time.month, 1);
        setContentView(R.layout.input_date_view);
        // The insets listener is installed only on API 34 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            View view = getWindow().getDecorView();
            WindowInsetsListener insetsListener = new WindowInsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(view, insetsListener);
        }
        titleView = (TextView) findViewById(R.id.title);
        submitButton = (Button) findViewById(R.id.input_date_reset);
        cancelButton = (Button) findViewById(R.id.input_date_close);
        datePicker = (DatePicker) findViewById(R.id.input_date_date_picker);
        previousMonthButton = (Button) findViewById(R.id.ok);
        nextMonthButton = (Button) findViewById(R.id.cancel);
        monthTitle = (TextView) findViewById(R.id.main_view_month_title);
        // API 23 and below get an explicit picker background colour from resources.
        if (android.os.Build.VERSION.SDK_INT <= 23) {
            datePicker.setBackgroundColor(getResources().getColor(R.color.input_date_picker_background));
        }
        weekRows[0] = (TableRow) findViewById(R.id.input_date_week_1);
        weekRows[1] = (TableRow) findViewById(R.id.input_date_week_2);
        weekRows[2] = (TableRow) findViewById(R.id.input_date_week_3);
        weekRows[3] = (TableRow) findViewById(R.id.input_date_week_4);
        weekRows[4] = (TableRow) findViewById(R.id.input_date_week_5);
        weekRows[5] = (TableRow) findViewById(R.id.input_date_week_6);
        weekRows[6] = (TableRow) findViewById(R.id.input_date_week_7);
        weekDayLabels[0] = (TextView) findViewById(R.id.day_1);
        weekDayLabels[1] = (TextView) findViewById(R.id.day_2);
        weekDayLabels[2] = (TextView) findViewById(R.id.day_3);
        weekDayLabels[3] = (TextView) findViewById(R.id.day_4);
        weekDayLabels[4] = (TextView) findViewById(R.id.day_5);
        weekDayLabels[5] = (TextView) findViewById(R.id.day_6);
        weekDayLabels[6] = (TextView) findViewById(R.id.day_7);
        dayButtons[0] = (Button) findViewById(R.id.date_1);
        dayButtons[1] = (Button) findViewById(R.id.date_2);
        dayButtons[2] = (Button) findViewById(R.id.date_3);
        dayButtons[3] = (Button) findViewById(R.id.date_4);
        dayButtons[4] = (Button) findViewById(R.id.date_5);
        dayButtons[5] = (Button) findViewById(R.id.date_6);
        dayButtons[6] = (Button) findViewById(R.id.date_7);
        dayButtons[7] = (Button) findViewById(R.id.date_8);
        dayButtons[8] = (Button) findViewById(R.id.date_9);
        dayButtons[9] = (Button) findViewById(R.id.date_10);
        dayButtons[10] = (Button) findViewById(R.id.date_11);
        dayButtons[11] = (Button) findViewById(R.id.date_12);
        dayButtons[12] = (Button) findViewById(R.id.date_13);
        dayButtons[13] = (Button) findViewById(R.id.date_14);
        dayButtons[14] = (Button) findViewById(R.id.date_15);
        dayButtons[15] = (Button) findViewById(R.id.date_16);
        dayButtons[16] = (Button) findViewById(R.id.date_17);
        dayButtons[17] = (Button) findViewById(R.id.date_18);
        dayButtons[18] = (Button) findViewById(R.id.date_19);
        dayButtons[19] = (Button) findViewById(R.id.date_20);
        dayButtons[20] = (Button) findViewById(R.id.date_21);
        dayButtons[21] = (Button) findViewById(R.id.date_22);
        dayButtons[22] = (Button) findViewById(R.id.date_23);
        dayButtons[23] = (Button) findViewById(R.id.date_24);
        dayButtons[24] = (Button) findViewById(R.id.date_25);
        dayButtons[25] = (Button) findViewById(R.id.date_26);
        dayButtons[26] = (Button) findViewById(R.id.date_27);
        dayButtons[27] = (Button) findViewById(R.id.date_28);
        dayButtons[28] = (Button) findViewById(R.id.date_29);
        dayButtons[29] = (Button) findViewById(R.id.date_30);
        dayButtons[30] = (Button) findViewById(R.id.date_31);
        dayButtons[31] = (Button) findViewById(R.id.date_32);
        dayButtons[32] = (Button) findViewById(R.id.date_33);
        dayButtons[33] = (Button) findViewById(R.id.date_34);
        dayButtons[34] = (Button) findViewById(R.id.date_35);
        dayButtons[35] = (Button) findViewById(R.id.date_36);
        dayButtons[36] = (Button) findViewById(R.id.date_37);
        dayButtons[37] = (Button) findViewById(R.id.date_38);
        dayButtons[38] = (Button) findViewById(R.id.date_39);
        dayButtons[39] = (Button) findViewById(R.id.date_40);
        dayButtons[40] = (Button) findViewById(R.id.date_41);
        dayButtons[41] = (Button) findViewById(R.id.date_42);
        // Stays 0 for unknown modes, so the layout's default title text is left in place.
        int titleId = 0;
        switch (editMode) {
            case 0:
                titleId = R.string.input_date_title;
                break;
            case 1:
                titleId = R.string.input_date_title_start;
                break;
            case 2:
                titleId = R.string.input_date_title_end;
                break;
        }
        if (titleId != 0) {
            titleView.setText(titleId);
        }
        submitButton.setText(R.string.input_date_set);
        cancelButton.setText(R.string.input_date_close);
        submitButton.setOnClickListener(new InputDateSubmitClickListener(this));
        // Hidden but still wired, so it takes no taps while invisible.
        submitButton.setVisibility(View.INVISIBLE);
        cancelButton.setOnClickListener(new InputDateResetClickListener(this));
        // Style
        previousMonthButton.setTypeface(typeface);
        nextMonthButton.setTypeface(typeface);
        monthTitle.setTypeface(typeface);
        for (TextView textView : weekDayLabels) {
            textView.setTypeface(typeface);
        }
        for (Button dayButton : dayButtons) {
            dayButton.setTypeface(typeface);
        }

        titleView.setTypeface(typeface);
        submitButton.setTypeface(typeface);
        cancelButton.setTypeface(typeface);
        DateChangedListener dateChangedListener = new DateChangedListener(pickerDate, selectedDate);
        // Starts the picker on the selected day and registers the listener that keeps the grid in
        // step with it.
        datePicker.init(selectedDate.time.year, selectedDate.time.month, selectedDate.time.monthDay, dateChangedListener);
        previousMonthButton.setOnClickListener(new DecrementDateClickListener(this));
        nextMonthButton.setOnClickListener(new IncrementDateClickListener(this));

        // First draw of the grid; it needs every view above looked up and styled.
        showMonth(pickerDate);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Reports each start to the application object.
        RefillsApplication application = (RefillsApplication) getApplication();
        application.notifyActivityStarted(this);
    }

    @Override
    public final void onBackPressed() {
        // Back always goes through returnResult, so leaving the screen this way still returns a
        // result.
        returnResult();
    }

    /**
     * Works on a copy so the caller's date, usually pickerDate, is not moved while the 42 cells
     * are walked. Month and year in the title come from the copy; each day cell gets its own
     * listener holding that cell's date.
     */
    public final void showMonth(RefTime date) {
        RefTime showMonthDate = new RefTime();
        showMonthDate.copyFrom(date);
        monthTitle.setText(showMonthDate.time.year + "年" + showMonthDate.getMonthString() + "月");
        RefillsApplication application = (RefillsApplication) getApplication();
        ThemeLoader themeLoader = ThemeLoader.getInstance(getApplicationContext());
        ThemeLoader.MonthDesign colorTheme = themeLoader.monthDesign;
        int weekStartDay = settings.getWeekStartDay();
        for (int i = 0; i != 7; i++) {
            // Rotates the header by the week start day; with start day 1 (Monday), i = 6 gives (1
            // + 6) % 7 = 0, so Sunday is the last column.
            int weekDay = (weekStartDay + i) % 7;
            weekDayLabels[i].setText(colorTheme.weekdayStrings[weekDay]);
            switch (weekDay) {
                case Time.SUNDAY:
                    weekDayLabels[i].setTextColor(colorTheme.sunColor);
                    break;
                case Time.SATURDAY:
                    weekDayLabels[i].setTextColor(colorTheme.satColor);
                    break;
                default:
                    weekDayLabels[i].setTextColor(colorTheme.day.color);
            }
        }
        // From here the copy is advanced one day per cell, so cell 0 is whatever day
        // moveToWeekStart yields and cell 41 is 41 days later.
        showMonthDate.moveToWeekStart();
        for (int i = 0; i != 42; i++) {
            dayButtons[i].setText(showMonthDate.getDayString());
            switch (showMonthDate.time.weekDay) {
                case Time.SUNDAY:
                    dayButtons[i].setTextColor(colorTheme.sunColor);
                    break;
                case Time.SATURDAY:
                    dayButtons[i].setTextColor(colorTheme.satColor);
                    break;
                default:
                    dayButtons[i].setTextColor(colorTheme.day.color);
            }
            // Highlighting compares against selectedDate, which can lie in another month, so cells
            // from a neighbouring month may be marked even though they are hidden.
            if (showMonthDate.isSameDay(selectedDate)) {
                dayButtons[i].setBackgroundResource(R.drawable.red_panel);
            } else {
                dayButtons[i].setBackgroundResource(R.drawable.month_day_background);
            }
            // Cells outside the shown month are made invisible but keep their text and listener,
            // so the grid keeps its shape.
            if (showMonthDate.time.year == pickerDate.time.year && showMonthDate.time.month == pickerDate.time.month) {
                dayButtons[i].setVisibility(Button.VISIBLE);
            } else {
                dayButtons[i].setVisibility(Button.INVISIBLE);
            }
            DayClickListener dayClickListener = new DayClickListener(datePicker, showMonthDate.time.year, showMonthDate.time.month, showMonthDate.time.monthDay);
            dayButtons[i].setOnClickListener(dayClickListener);
            showMonthDate.addDays(1);
        }
    }

    /**
     * Mode 1 moves the start and shifts the end by the same length; for a 2-hour event it returns
     * start plus 2 hours as end. Mode 2 keeps the start and replaces the end, and mode 0 returns
     * only time with start and end left at 0. Any other mode passes the original three values
     * back.
     */
    public final void returnResult() {
        long endMilis = 0;
        long startMilis = 0;
        long timeMilis = 0;
        Time oldDay = new Time();
        // Event length is taken before any value changes, from the incoming start and end.
        long eventMilis = endTime - startTime;

        // The date being replaced is read again from the same extra chosen in onCreate, only to
        // recover its hour and minute.
        switch (editMode) {
            case 0:
                oldDay.set(this.time);
                oldDay.normalize(true);
                break;
            case 1:
                oldDay.set(this.startTime);
                oldDay.normalize(true);
                break;
            case 2:
                oldDay.set(this.endTime);
                oldDay.normalize(true);
                break;
            default:
                oldDay.set(System.currentTimeMillis());
                oldDay.normalize(true);
                break;
        }
        int oldHour = oldDay.hour;
        int oldMinute = oldDay.minute;
        int newYear = datePicker.getYear();
        int newMonth = datePicker.getMonth();
        int newDay = datePicker.getDayOfMonth();
        // Keep the original time of day on the newly picked date
        Time newDate = new Time();
        // Seconds are set to 0, so a time of 10:30:45 comes back as 10:30:00 on the new day.
        newDate.set(0, oldMinute, oldHour, newDay, newMonth, newYear);
        newDate.normalize(true);
        switch (editMode) {
            case 0:
                timeMilis = newDate.toMillis(true);
                break;
            case 1:
                startMilis = newDate.toMillis(true);
                endMilis = startMilis + eventMilis;
                break;
            case 2:
                startMilis = startTime;
                endMilis = newDate.toMillis(true);
                break;
            default:
                timeMilis = time;
                startMilis = startTime;
                endMilis = endTime;
                break;
        }
        Intent i = new Intent();
        // Mode 0 always passes this test because start and end are both 0. In mode 2, an end
        // picked on a day before the start, say start 10:00 on the 5th and new end 12:00 on the
        // 3rd, gives a negative span and returns RESULT_CANCELED with no extras.
        if (endMilis - startMilis >= 0) {
            i.putExtra("time", timeMilis);
            i.putExtra("start_time", startMilis);
            i.putExtra("end_time", endMilis);
            i.putExtra("all_day", allDay);
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_CANCELED, i);
        }
        finish();
    }

    /*===============
     /* Listener Classes
     /*===============
     */

    public final class DateChangedListener implements DatePicker.OnDateChangedListener {
        /**
         * The same RefTime instances the activity holds, so changes here are seen by showMonth and
         * returnResult.
         */
        public final RefTime pickerDate;
        public final RefTime selectedDate;

        public DateChangedListener(RefTime pickerDate, RefTime selectedDate) {
            this.pickerDate = pickerDate;
            this.selectedDate = selectedDate;
        }

        /**
         * Called when the user changes the picker; the grid jumps to the chosen month with day 1
         * in pickerDate and the full date in selectedDate.
         */
        @Override
        public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickerDate.setDate(year, monthOfYear, 1);
            selectedDate.setDate(year, monthOfYear, dayOfMonth);
            showMonth(pickerDate);
        }
    }

    /**
     * Holds the date of one grid cell, fixed when showMonth builds that cell.
     */
    public final class DayClickListener implements View.OnClickListener {
        public final DatePicker picker;
        public final int year;
        public final int month;
        public final int day;

        public DayClickListener(DatePicker picker, int year, int month, int day) {
            this.picker = picker;
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * Updates the shared dates and redraws first, then moves the picker; when the date
         * changes, updateDate notifies DateChangedListener, which sets the same values and redraws
         * again.
         */
        @Override
        public final void onClick(View view) {
            pickerDate.setDate(year, month, 1);
            selectedDate.setDate(year, month, day);
            showMonth(pickerDate);
            picker.updateDate(year, month, day);
        }
    }
}
