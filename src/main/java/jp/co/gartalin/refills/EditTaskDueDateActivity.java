/*
 * Edits a task's due date, kept as the UTC midnight of a calendar day, and returns it with a
 * has-due-date flag. onCreate reads the current values, precomputes today, tomorrow and one week
 * ahead as UTC midnights of the device's local dates, wires the buttons and shows the current date
 * through setDueDate. setDueDate is the one place that keeps dueDate, hasDueDate and the label in
 * step, using -1 for no due date. A date picked under request code 1 is converted the same way and
 * returned at once, while back returns whatever is current.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.ui.DueDateClickListener;
import app.ui.DueDateClearListener;
import app.ui.StartDateListener;
import app.ui.EndDateListener;
import app.ui.EditTaskDueDateClickListener;
import app.ui.EditTaskDueDateTimeListener;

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
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

public class EditTaskDueDateActivity extends Activity {

    public static final int DUE_DATE_DEFAULT = 0;

    /**
     * Kept in step with dueDate by setDueDate: true for any value except -1.
     */
    public boolean hasDueDate = false;

    /**
     * 期限日付(時刻なし仕様）0:00～
     */
    public long dueDate = 0l;

    // タイトルテキストビュー
    public TextView titleView = null;

    public Button hiddenButton = null;

    public Button okButton = null;

    /**
     * 開いた日時仕様（0:00へ整形）
     */
    public long todayMillis = 0l;

    /**
     * 翌日仕様（0:00へ整形）
     */
    public long tomorrowMillis = 0l;

    /**
     * １週間後仕様（0:00へ整形）
     */
    public long nextWeekMillis = 0l;

    // 期限テキストラベル
    public TextView dueDateLabel = null;

    // 期限キャンセルボタン
    public ImageButton backButton = null;

    // 本日（期限）ボタン
    public Button todayButton = null;

    // 翌日（期限）ボタン
    public Button tomorrowButton = null;

    // 1週間後（期限）ボタン
    public Button nextWeekButton = null;

    // 期限クリアボタン
    public Button clearButton = null;

    // コントロールビューフォント
    public Typeface typeface = null;

    /**
     * The same AppSettings instance that supplies both typefaces in onCreate.
     */
    public AppSettings fontHelper;

    /**
     * Secondary typeface, applied only to the due date label.
     */
    public Typeface dateTypeface;

    /**
     * Returns both extras with RESULT_OK and finishes; due_date is -1 whenever setDueDate last
     * cleared the date.
     */
    public final void saveResult() {

        Intent intent = new Intent();
        intent.putExtra("has_due_date", hasDueDate);
        intent.putExtra("due_date", dueDate);
        setResult(RESULT_OK, intent);

        finish(); // 設定内容を返して呼び出し元完了
    }


    /**
     * -1 is the no-date marker and any other value, including 0, counts as a date; formatting in
     * GMT keeps a UTC-midnight value on its own calendar day instead of showing the previous day
     * in zones behind UTC.
     */
    public final void setDueDate(long millis) {
        if (millis == -1l) {
            hasDueDate = false;
            dueDateLabel.setText(R.string.no_due_date);
        } else {
            hasDueDate = true;
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date date = new Date(millis);
            String text = dateFormat.format(date);
            dueDateLabel.setText(text);
        }
        // Stored even when it is -1, so saveResult then sends -1 as due_date.
        dueDate = millis;
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Intent#getLongExtra: If no match found, default Value returned
        // 対象なし＝無期限
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A missing time extra yields -1 and is handled as no due date.
            long millis = data.getLongExtra("time", -1l);
            if (millis >= 0l) {
                Time time = new Time();
                // Reads the picked instant in the device's zone; only its year, month and day are
                // kept.
                time.set(millis);
                time.normalize(true);
                int year = time.year;
                int month = time.month;
                int day = time.monthDay;

                // UTCで日付を作成
                Time dueDateTime = new Time();
                // Rebuilds that date at 00:00:00 UTC, e.g. a local pick at 02:00 on some day
                // becomes UTC midnight of that same day whatever the device offset.
                dueDateTime.timezone = "UTC";
                dueDateTime.normalize(true);
                dueDateTime.set(day, month, year);
                dueDateTime.normalize(true);
                // The three-argument set gives date-only fields; this call pins the time to
                // midnight before toMillis reads it.
                dueDateTime.set(0, 0, 0, dueDateTime.monthDay, dueDateTime.month, dueDateTime.year);
                dueDateTime.normalize(true);

                setDueDate(dueDateTime.toMillis(true));
                // A valid pick is returned straight away, closing the screen without pressing
                // done.
                saveResult();
            } else {
                // An empty pick clears the due date but leaves the screen open.
                setDueDate(-1l);
            }
        }
    }


    @Override
    public final void onBackPressed() {
        // Back confirms rather than cancels; saveResult already finishes, so super is not called.
        saveResult();
        // super を呼ばない
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        hasDueDate = intent.getBooleanExtra("has_due_date", false);
        // Without a due_date extra the current instant is used, which setDueDate later treats as a
        // date.
        dueDate = intent.getLongExtra("due_date", System.currentTimeMillis());

        // スクリーンタイトルの無効化
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_edit_task_due_date);

        if (Build.VERSION.SDK_INT >= 34) {
            View decorView = getWindow().getDecorView();
            EditTaskDueDateInsetsListener insetsListener = new EditTaskDueDateInsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(decorView, insetsListener);
        }

        // タイポフェイス取得
        AppSettings appSettingsInstance = AppSettings.getInstance(this);
        fontHelper = appSettingsInstance;
        typeface = appSettingsInstance.getPrimaryTypeface();
        dateTypeface = fontHelper.getSecondaryTypeface();

        // 開いた時刻（ミリ秒絶対時刻）から逆算して今日00:00を取得
        Time todayTime = new Time();
        Time tomorrowTime = new Time();
        Time thisWeekTime = new Time();

        // Each of the three targets runs in UTC, so toMillis yields UTC midnight.
        todayTime.timezone = "UTC";
        todayTime.normalize(true);
        tomorrowTime.timezone = "UTC";
        tomorrowTime.normalize(true);
        thisWeekTime.timezone = "UTC";
        thisWeekTime.normalize(true);
        // Local date fields of this moment drive all three targets.
        long millis = System.currentTimeMillis();
        Time nowTime = new Time();
        nowTime.set(millis);
        nowTime.normalize(true);
        int currentYear = nowTime.year;
        int currentMonth = nowTime.month;
        int currentDay = nowTime.monthDay;
        todayTime.set(currentDay, currentMonth, currentYear);
        todayTime.normalize(true);
        todayTime.set(0, 0, 0, todayTime.monthDay, todayTime.month, todayTime.year);
        todayTime.normalize(true);
        todayMillis = todayTime.toMillis(true);

        // Day overflow is left to normalize, e.g. day 31 plus 1 in a 31-day month becomes day 1 of
        // the next month.
        tomorrowTime.set(currentDay + 1, currentMonth, currentYear);
        tomorrowTime.normalize(true);
        tomorrowTime.set(0, 0, 0, tomorrowTime.monthDay, tomorrowTime.month, tomorrowTime.year);
        tomorrowTime.normalize(true);
        tomorrowMillis = tomorrowTime.toMillis(true);

        // Day 28 of a 31-day month plus 7 gives 35, which normalize turns into day 4 of the next
        // month.
        thisWeekTime.set(currentDay + 7, currentMonth, currentYear);
        thisWeekTime.normalize(true);
        thisWeekTime.set(0, 0, 0, thisWeekTime.monthDay, thisWeekTime.month, thisWeekTime.year);
        thisWeekTime.normalize(true);
        nextWeekMillis = thisWeekTime.toMillis(true);

        // キャプションビュー
        titleView = (TextView) findViewById(R.id.titlePicker);

        // 確定ボタン
        okButton = (Button) findViewById(R.id.action);

        // キャンセルボタン（隠し仕様）
        hiddenButton = (Button) findViewById(R.id.gotoDate);

        // タイトル設定
        titleView.setText(R.string.due_date_edit);
        okButton.setText(R.string.done);
        okButton.setOnClickListener(new DueDateClickListener(this));

        // キャンセルボタン非表示
        hiddenButton.setVisibility(View.INVISIBLE);

        // 期限ラベル
        dueDateLabel = (TextView) findViewById(R.id.dueDateLabel);

        // 期限キャンセルボタン
        backButton = (ImageButton) findViewById(R.id.dueDateBackBtn);

        // 本日（期限）ボタン
        todayButton = (Button) findViewById(R.id.todayBtn);

        // 翌日（期限）ボタン
        tomorrowButton = (Button) findViewById(R.id.tommorowBtn);

        // １週間後（期限）ボタン
        nextWeekButton = (Button) findViewById(R.id.nextWeekBtn);

        // 期限クリアボタン
        clearButton = (Button) findViewById(R.id.clearBtn);

        // タイポフェイス適用
        dueDateLabel.setTypeface(dateTypeface);
        todayButton.setTypeface(typeface);
        tomorrowButton.setTypeface(typeface);
        nextWeekButton.setTypeface(typeface);
        clearButton.setTypeface(typeface);
        titleView.setTypeface(typeface);
        okButton.setTypeface(typeface);
        hiddenButton.setTypeface(typeface);

        // 期限キャンセルボタンクリックリスナー
        backButton.setOnClickListener(new DueDateClearListener(this));

        // 期限本日ボタンクリックリスナー
        todayButton.setOnClickListener(new StartDateListener(this));

        // 期限翌日ボタンクリックリスナー
        tomorrowButton.setOnClickListener(new EndDateListener(this));

        // 期限１週間ボタンクリックリスナー
        nextWeekButton.setOnClickListener(new EditTaskDueDateClickListener(this));

        // 期限クリアボタンクリックリスナー
        clearButton.setOnClickListener(new EditTaskDueDateTimeListener(this));

        // setDueDate derives hasDueDate from dueDate alone, so the has_due_date extra read earlier
        // is overwritten: only a due_date of -1 shows no due date.
        setDueDate(dueDate);
    }

    @Override
    public final void onStart() {
        // Same start notification to RefillsApplication as the other editor screens.
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted(this);
    }
}
