/*
 * Lets the user choose when an event's recurrence ends and returns it as an RFC 2445 date-time
 * string, or null for no end. onCreate reads the current end string, the event start and the
 * all-day flag from the intent, loads the end into untilTime (or the start when there is none) and
 * precomputes month-end and year-end marks from the start date. showUntilDate and onActivityResult
 * update untilTime, hasUntil and the label; saveResult turns them into the result and finishes.
 * All five RefTime fields are switched to UTC for all-day events.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.ui.RefTime;
import app.ui.UntilConfirmListener;
import app.ui.UntilNoEndListener;
import app.ui.UntilDateSelectListener;
import app.ui.UntilWeekSelectListener;
import app.ui.OpenDatePickerListener;
import app.ui.UntilCountSelectListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

public class EditEventRruleRepeatUntilActivity extends Activity {

    public static final int REPEAT_UNTIL_DEFAULT = 0;

    /**
     * Null or empty means no end; otherwise a string Time.parse accepts on entry, and saveResult
     * replaces it with format2445 output.
     */
    public String repeatUntil = null;

    public long startTime = 0;

    public boolean allDay = false;

    public RefTime startDayTime = null;

    /**
     * Holds a day even while hasUntil is false, in which case onCreate starts it at the event
     * start.
     */
    public RefTime untilTime = null;

    public RefTime monthEndCurrent = null;

    public RefTime monthEndNext = null;

    public RefTime yearEnd = null;

    public TextView untilLabel = null;

    public ImageButton backButton = null;

    public Button monthEndButton = null;

    public Button nextMonthEndButton = null;

    public Button nextYearEndButton = null;

    public Button noEndButton = null;

    public TextView titleView = null;

    public Button hiddenButton = null;

    public Button okButton = null;

    /**
     * Decides whether saveResult emits a date or null; showUntilDate and onActivityResult set it
     * true, and here only onCreate sets it false.
     */
    public boolean hasUntil = false;


    public final void saveResult() {
        // Only the year, month and day of untilTime are kept; the time of day is replaced below.
        Time untilDate = untilTime.time;
        int year = untilDate.year;
        int month = untilDate.month;
        int day = untilDate.monthDay;

        if (hasUntil) {
            Time time = new Time();
            // Ends on 23:59:59 local time of that day, then converts to UTC, e.g. in a zone nine
            // hours ahead of UTC it becomes 14:59:59 UTC the same day.
            time.set(59, 59, 23, day, month, year);
            time.normalize(false);
            time.switchTimezone(Time.TIMEZONE_UTC);
            repeatUntil = time.format2445();
        } else {
            // No end is sent as a null repeat_until extra.
            repeatUntil = null;
        }

        Intent intent = new Intent();
        intent.putExtra("repeat_until", repeatUntil);
        setResult(RESULT_OK, intent);

        finish(); // 設定内容を返して呼び出し元完了
    }


    /**
     * Setting hasUntil here means any date shown is also the one saveResult will emit.
     */
    public final void showUntilDate(RefTime time) {
        hasUntil = true;

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        // All-day times are kept in UTC, so formatting in GMT shows their calendar day instead of
        // shifting it by the device offset.
        if (allDay) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        Date date = new Date(time.toMillis());
        String text = dateFormat.format(date);
        untilLabel.setText(text);
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled; a cancelled picker leaves the current end
        // unchanged.
        if (requestCode != 1 || resultCode != RESULT_OK)
            return;

        hasUntil = true;
        // A missing time extra falls back to the current untilTime, so the date stays as it was
        // while hasUntil still turns on.
        long millis = data.getLongExtra("time", untilTime.toMillis());
        untilTime.setMillis(millis);
        showUntilDate(untilTime);
    }


    @Override
    public final void onBackPressed() {
        // Back confirms instead of cancelling; saveResult already finishes, so super is not
        // called.
        saveResult();
        // super を呼ばない
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        repeatUntil = intent.getStringExtra("repeat_until");
        // A missing start_time defaults to the current instant.
        startTime = intent.getLongExtra("start_time", System.currentTimeMillis());
        allDay = intent.getBooleanExtra("all_day", false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_edit_event_rrule_repeat_until);

        if (Build.VERSION.SDK_INT >= 34) {
            View decorView = getWindow().getDecorView();
            EditEventRruleRepeatUntilInsetsListener insetsListener = new EditEventRruleRepeatUntilInsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(decorView, insetsListener);
        }

        startDayTime = new RefTime();
        untilTime = new RefTime();
        monthEndCurrent = new RefTime();
        monthEndNext = new RefTime();
        yearEnd = new RefTime();
        // For all-day events every RefTime runs in UTC, matching the GMT formatting in
        // showUntilDate.
        if (allDay) {
            startDayTime.setTimezone(Time.TIMEZONE_UTC);
            untilTime.setTimezone(Time.TIMEZONE_UTC);
            monthEndCurrent.setTimezone(Time.TIMEZONE_UTC);
            monthEndNext.setTimezone(Time.TIMEZONE_UTC);
            yearEnd.setTimezone(Time.TIMEZONE_UTC);
        }

        if (TextUtils.isEmpty(repeatUntil)) {
            hasUntil = false;
            untilTime.setMillis(startTime);
        } else {
            hasUntil = true;
            Time time = new Time();
            time.parse(repeatUntil);
            // normalize(true) ignores the DST flag when resolving the parsed fields into the
            // instant given to untilTime.
            time.normalize(true);
            untilTime.setMillis(time.toMillis(true));
        }

        startDayTime.setMillis(startTime);
        Time startDate = startDayTime.time;
        int year = startDate.year;
        int month = startDate.month;

        // Each mark is set to day 1 of a later month or year and then given setTimeOfDay(0, 0,
        // -1); for a December start (month 11) the month passed here is 12, and 13 for
        // monthEndNext, past Time's 0 to 11 range.
        monthEndCurrent.setDate(year, month + 1, 1);
        monthEndCurrent.setTimeOfDay(0, 0, -1);

        monthEndNext.setDate(year, month + 2, 1);
        monthEndNext.setTimeOfDay(0, 0, -1);

        yearEnd.setDate(year + 1, 0, 1);
        yearEnd.setTimeOfDay(0, 0, -1);

        // Inflates the layout a second time; the view lookups below bind to this new hierarchy.
        setContentView(R.layout.activity_edit_event_rrule_repeat_until);

        untilLabel = (TextView) findViewById(R.id.untilLabel);
        backButton = (ImageButton) findViewById(R.id.backBtn);
        monthEndButton = (Button) findViewById(R.id.monthEnd);
        nextMonthEndButton = (Button) findViewById(R.id.nextMonthEnd);
        nextYearEndButton = (Button) findViewById(R.id.nextYearEnd);
        noEndButton = (Button) findViewById(R.id.noEnd);

        titleView = (TextView) findViewById(R.id.titlePicker);
        hiddenButton = (Button) findViewById(R.id.gotoDate);
        okButton = (Button) findViewById(R.id.action);
        titleView.setText(R.string.repeat_until);
        okButton.setText(R.string.ok);
        hiddenButton.setText(R.string.cancel);

        // 確定ボタンクリック
        okButton.setOnClickListener(new UntilConfirmListener(this));

        // 隠しキャンセルボタンは使わない
        hiddenButton.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new UntilNoEndListener(this));

        // Untilボタンクリックリスナー
        monthEndButton.setOnClickListener(new UntilDateSelectListener(this));
        nextMonthEndButton.setOnClickListener(new UntilCountSelectListener(this));
        nextYearEndButton.setOnClickListener(new UntilWeekSelectListener(this));
        noEndButton.setOnClickListener(new OpenDatePickerListener(this));

        // Without an end the label shows the no_end text while untilTime keeps the start instant.
        if (hasUntil) {
            showUntilDate(untilTime);
        } else {
            untilLabel.setText(R.string.no_end);
        }
    }

    @Override
    public final void onStart() {
        // Same start notification to RefillsApplication as the other editor screens.
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted(this);
    }
}
