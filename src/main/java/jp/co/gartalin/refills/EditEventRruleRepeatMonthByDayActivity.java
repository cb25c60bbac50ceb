/*
 * Weekday picker for the Nth-weekday monthly rule. onCreate builds seven check rows from
 * RecurrenceRule.dayCodeOf(0) through dayCodeOf(6), labelled through getDayLabel, and ticks the
 * one matching the incoming by_day code. Tapping a row or pressing back returns the chosen code in
 * by_day with RESULT_OK. Back returns the incoming code unchanged.
 */
package jp.co.gartalin.refills;

import app.ui.MonthByDayClickListener;
import app.ui.RecurrenceRule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditEventRruleRepeatMonthByDayActivity extends Activity
{
    public static final int DEFAULT_VALUE = 0;
    /**
     * Weekday code to return; it starts as the caller's by_day and is replaced by a row tap.
     */
    public String selectedDay = null;

    public TextView titleView = null;
    public Button okButton = null;
    public Button cancelButton = null;
    public LinearLayout dayContainer = null;

    public final class DayClickListener implements View.OnClickListener {
        public final String day;

        public DayClickListener(final String day) {
            this.day = day;
        }

        @Override
        public final void onClick(View v) {
            selectedDay = day;
            saveAndFinish();
        }
    }

    /**
     * Always reports RESULT_OK, even when nothing was tapped. In that case selectedDay is whatever
     * the caller sent, which is null if the extra was absent.
     */
    public final void saveAndFinish() {
        final Intent result = new Intent();
        result.putExtra("by_day",  selectedDay);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public final void onBackPressed() {
        saveAndFinish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.select_item);

        final Intent intent = getIntent();
        selectedDay = intent.getStringExtra("by_day");

        titleView = (TextView) findViewById(R.id.title_textview);
        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        titleView.setText(R.string.repeat_by_day);
        okButton.setText(R.string.yes);
        cancelButton.setText(R.string.no);

        okButton.setOnClickListener(new MonthByDayClickListener(this));

        //キャンセルボタン
        cancelButton.setVisibility(View.INVISIBLE);

        dayContainer = (LinearLayout)this.findViewById(R.id.options_container);
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        final LayoutInflater inflater = this.getLayoutInflater();
        final String[] strings = new String[7];
        // Label of the incoming code, used to find the row to tick.
        final String userSetting = RecurrenceRule.getDayLabel(this, selectedDay);
        String string;
        CheckBox checkBox;

        for (int i = 0; i < strings.length; i++) {
            final String day = RecurrenceRule.dayCodeOf(i);
            strings[i] = RecurrenceRule.getDayLabel(this, day);
            string = strings[i];
            checkBox = (CheckBox) inflater.inflate(R.layout.dialog_select2_right, null);
            checkBox.setText(string);
            checkBox.setTextColor(Color.BLACK);
            checkBox.setBackgroundColor(Color.WHITE);
            checkBox.setBackgroundResource(R.drawable.row_bg_white);
            checkBox.setButtonDrawable(R.drawable.btn_check_holo_light_selector);

            checkBox.setOnClickListener(new DayClickListener(day));
            // Rows are matched by label text rather than by code, so the tick depends on what
            // getDayLabel returns for both.
            if(userSetting.equals(string)) {
                checkBox.setChecked(true);
            }
            else {
                checkBox.setChecked(false);
            }
            dayContainer.addView(checkBox, p);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((RefillsApplication)getApplication()).notifyActivityStarted(this);
    }
}
