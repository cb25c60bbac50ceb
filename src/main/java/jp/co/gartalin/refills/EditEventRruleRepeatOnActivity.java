/*
 * Lets the user pick which of the seven weekdays an event repeats on and hands that choice back to
 * the caller. onCreate reads the event's own weekday index and any existing day codes from the
 * launching intent, builds one styled CheckBox per index 0 to 6, and mirrors each box's state into
 * selectedDays. DayCheckListener keeps that array in step with taps and never lets the event's own
 * weekday be cleared. saveSelection turns selectedDays back into day codes and finishes with them;
 * onBackPressed calls it, so leaving by back returns the current selection rather than cancelling.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.ui.RecurrenceRule;
import app.ui.RepeatOnClickListener;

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

import java.util.ArrayList;

public class EditEventRruleRepeatOnActivity extends Activity {
    public static final int WEEKDAY_DEFAULT = 0;

    // 選択ウィークデー
    public int weekday = 0;

    // 選択曜日
    public String[] repeatByDay = null;

    // タイトル表示
    public TextView titleView = null;

    public Button okButton = null;

    public Button hiddenButton = null;

    // 7個のCheckBox を格納する親レイアウト
    public LinearLayout daysContainer = null;

    // 曜日ごとの選択状態
    public final boolean[] selectedDays = new boolean[7];

    // タイポフェイス
    public Typeface typeface = null;

    // 曜日チェックボックスのクリックリスナー（dayIndex はタップされたCheckBoxのindex）
    public final class DayCheckListener implements View.OnClickListener {
        /**
         * Position of the box in daysContainer, which is also the index passed to
         * RecurrenceRule.dayCodeOf for it.
         */
        public final int dayIndex;

        public DayCheckListener(int index) {
            this.dayIndex = index;
        }

        @Override
        public final void onClick(View view) {
            // A tap toggles the box before this runs, so tapping the event's own day re-checks it
            // here before its state is stored; any other day stores whatever the tap left.
            if (view instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) view;
                // イベント日が選択クリックされた
                if (weekday == dayIndex) {
                    checkBox.setChecked(true);
                }
                selectedDays[dayIndex] = checkBox.isChecked();
            }
        }
    }


    /**
     * Walks selectedDays in index order, so codes come out in weekday order whatever order the
     * incoming array had; with nothing checked the result is an empty array, not null.
     */
    public final void saveSelection() {
        // チェックされた曜日のindexから繰り返し曜日配列を作成
        ArrayList<String> newList = new ArrayList<String>();
        for (int i = 0; i < selectedDays.length; ++i) {
            if (selectedDays[i]) {
                newList.add(RecurrenceRule.dayCodeOf(i));
            }
        }

        repeatByDay = (String[]) newList.toArray(new String[0]);

        Intent intent = new Intent();
        intent.putExtra("repeat_by_day", repeatByDay);
        // setResult must come before finish for the caller to receive the repeat_by_day array.
        setResult(RESULT_OK, intent);
        finish(); // 設定内容を返して呼び出し元完了
    }


    @Override
    public final void onBackPressed() {
        // saveSelection already finishes with RESULT_OK, so super is skipped rather than run a
        // second finish path.
        saveSelection();
        // super を呼ばない
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since the window refuses feature requests once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        setContentView(R.layout.activity_edit_event_rrule_repeat_on);

        // On API 34 and above the decor view pads itself by the system window insets through
        // EditEventRruleRepeatOnInsetsListener.
        if (Build.VERSION.SDK_INT >= 34) {
            View decorView = getWindow().getDecorView();
            EditEventRruleRepeatOnInsetsListener insetsListener = new EditEventRruleRepeatOnInsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(decorView, insetsListener);
        }

        // タイポフェイス取得
        typeface = AppSettings.getInstance(this).getPrimaryTypeface();

        Intent intent = getIntent();
        // Defaults to 0 when absent, which then forces the first box on; a value outside 0 to 6
        // forces no box on.
        weekday = intent.getIntExtra("weekday", WEEKDAY_DEFAULT);
        repeatByDay = intent.getStringArrayExtra("repeat_by_day");

        titleView = (TextView) findViewById(R.id.titlePicker);
        okButton = (Button) findViewById(R.id.action);
        hiddenButton = (Button) findViewById(R.id.gotoDate);

        titleView.setText(R.string.repeat_on);
        okButton.setText(R.string.ok);
        hiddenButton.setText(R.string.cancel);

        titleView.setTypeface(typeface);
        okButton.setTypeface(typeface);
        hiddenButton.setTypeface(typeface);

        okButton.setOnClickListener(new RepeatOnClickListener(this));
        // 隠しキャンセルボタンは使わない
        hiddenButton.setVisibility(View.INVISIBLE);

        daysContainer = (LinearLayout) findViewById(R.id.days_container);

        int baseWeekday = weekday;
        String[] dayOfWeekArray = repeatByDay;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // ビューコントロールインフレーター取得
        LayoutInflater inflater = LayoutInflater.from(this);

        // 選択曜日文字列を連結
        StringBuffer buffer = new StringBuffer();
        // Joins the incoming codes, each followed by a slash, e.g. codes X and Y give "X/Y/"; a
        // null array leaves the text empty, so only the base weekday gets checked.
        if (null != dayOfWeekArray) {
            for (String day : dayOfWeekArray) {
                buffer.append(day).append("/");
            }
        }
        String dayBuffer = buffer.toString();

        // チェックボックスの動的生成
        String[] weekdayArray = new String[7];
        for (int i = 0; i < 7; ++i) {
            String weekSymbol = RecurrenceRule.dayCodeOf(i);
            weekdayArray[i] = RecurrenceRule.getDayLabel(this, weekSymbol);

            // layout定義を利用した装飾
            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.checkbox, null);
            checkBox.setText(weekdayArray[i]);
            checkBox.setTextColor(Color.BLACK);
            checkBox.setBackgroundColor(Color.WHITE);
            // This background resource replaces the white color set just before, so the drawable
            // decides the final background.
            checkBox.setBackgroundResource(R.drawable.cb_custom_day_of_wek);
            checkBox.setButtonDrawable(R.drawable.cb_checkbox);
            // タイポフェイス適用
            checkBox.setTypeface(typeface);
            // 親レイアウトに追加してリッスナーを追加
            daysContainer.addView(checkBox, layoutParams);
            // Index i ties the listener to this box's slot in selectedDays.
            checkBox.setOnClickListener(new DayCheckListener(i));

            // チェック状態を判定
            // 1) 基準曜日は必ずON
            // 2) 同じ dayCode が repeat_by_day に含まれていれば ON
            if (baseWeekday == i) {
                // The base weekday wins over the array, so it is checked even when the caller's
                // codes leave it out.
                selectedDays[i] = true;
                checkBox.setChecked(true);
            } else if (dayBuffer.indexOf(weekSymbol) >= 0) {
                // Membership is a substring search in the joined text, not an exact element
                // comparison.
                selectedDays[i] = true;
                checkBox.setChecked(true);
            } else {
                // Each of the seven slots is written explicitly, so selectedDays matches the boxes
                // before any tap.
                selectedDays[i] = false;
                checkBox.setChecked(false);
            }
        }
    }

    @Override
    public final void onStart() {
        // The cast requires the running Application to be a RefillsApplication.
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted(this);
    }
}
