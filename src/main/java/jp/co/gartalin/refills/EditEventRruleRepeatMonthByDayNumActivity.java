/*
 * Occurrence picker for the Nth-weekday monthly rule: first through fourth, or last. Each row of
 * R.array.repeat_by_day_num_array returns the value at the same index of DAY_NUMS in by_day_num
 * with RESULT_OK and finishes. Back returns the current value the same way. The row whose value
 * equals the incoming by_day_num starts ticked.
 */
package jp.co.gartalin.refills;

import app.ui.MonthDayNumClickListener;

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

public class EditEventRruleRepeatMonthByDayNumActivity extends Activity
{
    /**
     * Used when the caller passes no by_day_num, which ticks the first-occurrence row.
     */
    private static final int DEFAULT_VALUE = 1;
    /**
     * Values returned by the rows, in row order; -1 means the last occurrence. The string array
     * must not be longer than this, or the loop indexes past its end.
     */
    public static final int[] DAY_NUMS = new int[] {
            1, 2, 3, 4, -1
    };
    /**
     * Value to return; it starts as the caller's choice and is replaced by a row tap.
     */
    public int selectedNum = 0;

    public TextView titleView = null;
    public Button okButton = null;
    public Button cancelButton = null;
    public LinearLayout container = null;

    public final class DayNumClickListener implements View.OnClickListener {
        public final int num;

        public DayNumClickListener(final int num) {
            this.num = num;
        }

        @Override
        public final void onClick(View v) {
            selectedNum = num;
            saveAndFinish();
        }
    }

    public final void saveAndFinish() {
        final Intent result = new Intent();
        result.putExtra("by_day_num",  selectedNum);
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
        selectedNum = intent.getIntExtra("by_day_num", DEFAULT_VALUE);

        titleView = (TextView) findViewById(R.id.title_textview);
        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        titleView.setText(R.string.repeat_every_title);
        okButton.setText(R.string.yes);
        cancelButton.setText(R.string.no);

        okButton.setOnClickListener(new MonthDayNumClickListener(this));

        //キャンセルボタン
        cancelButton.setVisibility(View.INVISIBLE);

        container = (LinearLayout)this.findViewById(R.id.options_container);
        final LayoutInflater inflater = this.getLayoutInflater();

        String string;
        CheckBox checkBox;
        final String[] strings = this.getResources().getStringArray(R.array.repeat_by_day_num_array);

        for (int i = 0; i < strings.length; i++) {
            string = strings[i];
            checkBox = (CheckBox) inflater.inflate(R.layout.dialog_select2_right, null);
            checkBox.setText(string);
            checkBox.setTextColor(Color.BLACK);
            checkBox.setBackgroundColor(Color.WHITE);
            checkBox.setBackgroundResource(R.drawable.row_bg_white);
            checkBox.setButtonDrawable(R.drawable.btn_check_holo_light_selector);

            // Row i maps to DAY_NUMS[i]; for example, the fifth row returns -1.
            checkBox.setOnClickListener(new DayNumClickListener(DAY_NUMS[i]));
            // An incoming value not found in DAY_NUMS leaves every row unticked.
            if(DAY_NUMS[i] == selectedNum) {
                checkBox.setChecked(true);
            }
            else {
                checkBox.setChecked(false);
            }
            container.addView(checkBox);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((RefillsApplication)getApplication()).notifyActivityStarted(this);
    }
}
