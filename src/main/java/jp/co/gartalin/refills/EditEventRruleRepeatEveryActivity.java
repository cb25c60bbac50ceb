/*
 * Lets the user pick a repeat interval from a fixed list and returns it at once. onCreate reads
 * repeat_freq and repeat_interval and turns each numeric entry of R.array.repeat_interval_array
 * into a check row labelled for the frequency. It ticks the row equal to the current interval.
 * Tapping a row returns that number in repeat_interval with RESULT_OK and finishes.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.ui.CancelActivityClickListener;
import app.ui.RepeatIntervalOkClickListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditEventRruleRepeatEveryActivity extends Activity
{
    /**
     * Frequency code from the caller; only 4 to 7 pick a unit label, and other values fall back to
     * bare numbers.
     */
    public int repeatFreq = 0;
    public int repeatInterval = 0;

    public TextView titleView = null;
    public Button okButton = null;
    public Button cancelButton = null;
    public LinearLayout optionsContainer = null;
    public Typeface typeface = null;


    /**
     * Row handler; interval is the number parsed from that row's array entry.
     */
    public final class IntervalClickListener implements View.OnClickListener {
        public final int interval;

        public IntervalClickListener(int interval)
        {
            this.interval = interval;
        }

        @Override
        public final void onClick(View v)
        {
            // Every row is unchecked first, so only the tapped one is ticked while the screen
            // finishes.
            final int count = optionsContainer.getChildCount();
            int i;
            for (i = 0; i < count; i++) {
                final View child = optionsContainer.getChildAt(i);
                if(child instanceof CheckBox) ((CheckBox)child).setChecked(false);
            }
            if(v instanceof CheckBox) ((CheckBox)v).setChecked(true);

            repeatInterval = interval;
            final Intent intent = new Intent();
            intent.putExtra("repeat_interval", repeatInterval);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        typeface = AppSettings.getInstance(this).getPrimaryTypeface();

        setContentView(R.layout.rrule_option);

        // On API 34 and up, the decor view is padded by the system bar insets.
        if (Build.VERSION.SDK_INT >= 34) {
            final View mainView = this.getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(mainView, new EveryInsetsPaddingListener());
        }

        final Intent intent = getIntent();
        repeatFreq = intent.getIntExtra("repeat_freq", 0);
        // With no extra, the interval defaults to 1, so a row for 1 starts ticked if the array has
        // one.
        repeatInterval = intent.getIntExtra("repeat_interval", 1);

        titleView = (TextView) this.findViewById(R.id.title_textview);
        okButton = (Button) this.findViewById(R.id.ok_button);
        cancelButton = (Button) this.findViewById(R.id.cancel_button);
        titleView.setText(R.string.repeat_every_title);
        okButton.setText(R.string.yes);
        cancelButton.setText(R.string.no);

        titleView.setTypeface(typeface);
        okButton.setTypeface(typeface);
        cancelButton.setTypeface(typeface);

        okButton.setOnClickListener(new CancelActivityClickListener(this));

        //キャンセルボタン
        cancelButton.setVisibility(View.INVISIBLE);
        cancelButton.setOnClickListener(new RepeatIntervalOkClickListener(this));

        optionsContainer = (LinearLayout) this.findViewById(R.id.options_container);
        final int freq = repeatFreq;
        final int interval = repeatInterval;
        String string;
        final String[] strings = getResources().getStringArray(R.array.repeat_interval_array);
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        final LayoutInflater inflater = LayoutInflater.from(this);
        CheckBox checkBox;
        int ii;

        for (String spinnerItem : strings) {
            // Entries that are not plain digits are skipped and get no row.
            if (!spinnerItem.matches("[0-9]+")) {
                continue;
            }

            ii = Integer.parseInt(spinnerItem);
            string = "";

            // Interval 1 uses a singular label. This switch has no default branch, so with freq
            // outside 4 to 7 that row's text stays empty.
            if(ii == 1) {
                switch (freq) {
                    case 7:
                        string = getResources().getString(R.string.repeat_interva_yearly);
                        break;

                    case 6:
                        string = getResources().getString(R.string.repeat_interva_monthly);
                        break;

                    case 5:
                        string = getResources().getString(R.string.repeat_interva_weekly);
                        break;

                    case 4:
                        string = getResources().getString(R.string.repeat_interva_daily);
                        break;
                }
            }
            else {
                // Larger intervals format the number into a plural label; for example, freq 6 and
                // ii 3 fill 3 into repeat_interva_months. An unknown freq shows just the number.
                switch (freq) {
                    case 7:
                        string = String.format(getResources().getString(R.string.repeat_interva_years), ii);
                        break;

                    case 6:
                        string = String.format(getResources().getString(R.string.repeat_interva_months), ii);
                        break;

                    case 5:
                        string = String.format(getResources().getString(R.string.repeat_interva_weeks), ii);
                        break;

                    case 4:
                        string = String.format(getResources().getString(R.string.repeat_interva_days), ii);
                        break;

                    default:
                        string = String.format("%d", ii);
                        break;
                }
            }

            checkBox = (CheckBox) inflater.inflate(R.layout.dialog_select2_right, null);
            checkBox.setText(string);
            checkBox.setTextColor(Color.BLACK);
            checkBox.setBackgroundColor(Color.WHITE);
            checkBox.setBackgroundResource(R.drawable.row_bg_white);
            checkBox.setButtonDrawable(R.drawable.btn_check_holo_light_selector);

            checkBox.setTypeface(typeface);

            optionsContainer.addView(checkBox, p);
            // Ticked when it matches the incoming interval; if no row matches, none is ticked.
            checkBox.setChecked(ii == interval);
            checkBox.setOnClickListener(new IntervalClickListener(ii));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((RefillsApplication)getApplication()).notifyActivityStarted(this);
    }
}
