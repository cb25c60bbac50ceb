/*
 * Base activity for the calendar screens. It holds the displayed time in currentTime and flips
 * between two CalendarView children of a ViewSwitcher, animating forward or backward moves.
 * Navigation goes through switchToTime, which either refreshes the current view or calls
 * transitionTo to show the other view. onResume runs a chain of one-time popups, an expiration
 * check and calendar selection, stopping at the first that shows something. onWindowFocusChanged
 * styles both views once and schedules a redraw. Back presses, accelerometer shakes and a
 * looper-backed worker thread are also handled here.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import jp.co.gartalin.refills.CalendarView;
import jp.co.gartalin.refills.DayActivity;
import jp.co.gartalin.refills.DetailActivity;
import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.MonthActivity;
import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.SelectCalendarActivity;
import jp.co.gartalin.refills.WeekActivity;

/**
 * カレンダー表示アクティビティ。
 */
public class CalendarActivity extends Activity implements Animation.AnimationListener, SensorEventListener
{
    /**
     * 処理用スレッド。
     */
    public final class WorkerThread extends Thread
    {
        /**
         * Stays null until run() has prepared the looper. Because it is set on the worker thread,
         * callers such as postToWorker must check it for null.
         */
        public WorkerHandler handler;

        @Override
        public final void run()
        {
            // Looper.prepare must come before the Handler is created, because a Handler built
            // without an explicit looper binds to the calling thread's looper and fails if that
            // thread has none.
            Looper.prepare();
            this.handler = new WorkerHandler();
            // loop blocks until onDestroy quits this looper, which keeps the thread alive to run
            // posted work.
            Looper.loop();
        }
    }

    /**
     * Preferences.
     */
    public AppSettings settings = null;

    /**
     * 表示中の時刻。
     */
    public RefTime currentTime;

    /**
     * 表示ビューを切り替えるためのViewSwitcher。
     */
    public ViewSwitcher viewSwitcher;

    /**
     * 表示モード。
     */
    public int viewMode = 0;

    /**
     * 次候補のアニメーション設定。
     */
    public Animation slideInNext, slideOutNext;

    /**
     * 前候補のアニメーション設定。
     */
    public Animation slideInPrevious, slideOutPrevious;

    /**
     * ビューが初期化されたかどうか。
     */
    public boolean viewsInitialized = false;

    /**
     * 再描画をスキップするかどうか。
     */
    public boolean skipRedraw = false;

    /**
     * カレンダー選択を表示したかどうか。
     */
    public boolean calendarSelectShown = false;

    /**
     * バックボタンを押した履歴がある場合true。
     */
    public boolean backPressedOnce = false;

    /**
     * バックボタン押下時に表示する"もう一度押すと終了します"トースト。
     */
    public Toast backToast = null;

    /**
     * フォーカス獲得時に画面更新を行うときに設定するtrue。
     */
    public boolean refreshOnFocus = true;

    public int swipeState = 0;

    public int lastTouchX = 0;

    public int lastTouchY = 0;

    /**
     * 通常の表示領域。
     */
    public int titleHeight = 0;

    /**
     * onWindowFocusChanged compares this with currentTime, and when they differ it realigns the
     * display through switchToTime.
     */
    public long lastFocusTime = 0L;

    /**
     * resume処理をしたか否か。
     */
    public boolean resumed = false;

    /**
     * True only while the accelerometer listener is registered; onPause uses it so that it
     * unregisters only when a registration exists.
     */
    public boolean sensorRegistered;
    public SensorManager sensorManager;
    /**
     * Blocks shake handling while the activity is paused and for one second after each detected
     * shake.
     */
    public boolean paused = false;
    public Typeface typeface = null;
    /**
     * Created and started in onCreate; its looper is quit in onDestroy.
     */
    public CalendarActivity.WorkerThread workerThread = null;

    /**
     * Walks the view tree depth first and drops the image and background drawables of every view.
     * Null input does nothing.
     */
    public static void recycleViewTree(View view)
    {
        if (view != null)
        {
            if (view instanceof ImageButton)
            {
                ((ImageButton)view).setImageDrawable(null);
            }
            else
            {
                if (view instanceof ImageView)
                {
                    ((ImageView)view).setImageDrawable(null);
                }
            }
            view.setBackgroundDrawable(null);
            if (view instanceof ViewGroup)
            {
                ViewGroup viewGroup = (ViewGroup)view;
                int childCount = viewGroup.getChildCount();
                for (int count = 0; count < childCount; count++)
                {
                    recycleViewTree(viewGroup.getChildAt(count));
                }
            }
        }
    }

    /**
     * シェイクジェスチャーを行った場合に呼び出される。
     */
    public void onShakeGesture()
    {
    }

    /**
     * 更新処理実施前の事前処理。
     */
    public void onPrepareRefresh()
    {
    }

    /**
     * Shows a non-cancelable dialog once per preference key and returns true only when it was
     * shown, which lets onResume stop there. A button appears only for a resource id above zero,
     * so passing -1 omits it. Accepting stores true under the key and runs onResume again through
     * PreferenceSetListener.
     */
    public final boolean showOneTimePopup(String preference, int title, int message, int accept, int dismiss)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean shown = false;
        if (!preferences.getBoolean(preference, false))
        {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

            dlgBuilder.setTitle(title);
            dlgBuilder.setMessage(message);

            if (accept > 0)
            {
                dlgBuilder.setPositiveButton(accept, new PreferenceSetListener(this, preference));
            }

            if (dismiss > 0)
            {
                dlgBuilder.setNegativeButton(dismiss, new DismissClickListener(this, preference));
            }

            dlgBuilder.setCancelable(false);
            dlgBuilder.show();

            shown = true;
        }

        return shown;
    }

    /**
     * Any key other than back cancels a pending double-back exit. The current CalendarView gets
     * each event first, and only events it does not handle reach the default dispatch.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK)
        {
            this.backPressedOnce = false;
        }

        CalendarView calendarView = (CalendarView)this.viewSwitcher.getCurrentView();
        boolean handled = calendarView.handleKeyEvent(event);

        return handled ? true : super.dispatchKeyEvent(event);
    }

    /**
     * Any touch cancels a pending double-back exit.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        this.backPressedOnce = false;

        return super.dispatchTouchEvent(event);
    }

    /**
     * 指定時間に表示時刻を変更する。
     *
     * @param when   指定時間(UTC)。
     * @param jumped ジャンプ操作のとき true。
     */
    public final void switchToTime(long when, boolean jumped)
    {
        // Direction is measured against the time the current view shows. A target at or after that
        // time counts as forward, including an equal time.
        CalendarView currentView = (CalendarView)this.viewSwitcher.getCurrentView();
        long previousMillis = currentView.getTime().toMillis();
        boolean forward = when >= previousMillis;

        // currentTime is updated before the comparison, so the in-place refresh and the transition
        // both use the new time.
        this.currentTime.setMillis(when);

        // 引数の時刻を次の候補にセット
        Time targetTime = new Time();
        targetTime.set(when);
        targetTime.normalize(true);

        // Week start falls back to Monday when the value is outside Time's 0 to 6 range.
        int weekStart = currentView.getTime().weekStart;
        if (weekStart < 0 || weekStart > Time.SATURDAY)
        {
            weekStart = Time.MONDAY;
        }

        // nextTime mirrors the target in the target's timezone with the same week start, so it can
        // be aligned the same way as the shown time.
        RefTime nextTime = new RefTime();
        Time nextBase = nextTime.time;
        nextBase.timezone = targetTime.timezone;
        nextBase.set(targetTime.toMillis(true));
        nextBase.normalize(true);
        nextTime.setWeekStart(weekStart);

        // 現在の表示タイムを取得しておく
        RefTime compareTime = new RefTime();
        compareTime.copyFrom(currentView.getTime());

        // For view ids 1 and 2, both times are moved with RefTime's week-start methods before they
        // are compared, and viewMode becomes 3. For any other id, the raw days are compared.
        int viewId = currentView.getViewId();
        if (viewId == 1)
        {
            this.viewMode = 3;
            nextTime.moveCopyToWeekStart();
            compareTime.moveCopyToWeekStart();
        }
        else if (viewId == 2)
        {
            this.viewMode = 3;
            nextTime.moveToWeekStart();
            compareTime.moveToWeekStart();
        }

        // If both times match after alignment, the shown view takes the new time and refreshes
        // with no page change. Otherwise the other view is swapped in.
        if (nextTime.isSameDay(compareTime))
        {
            currentView.setTime(this.currentTime);
            currentView.refreshView();
        }
        else
        {
            // 異なる範囲にジャンプした場合のみアニメーション
            this.transitionTo(this.currentTime, forward, jumped);
        }
    }

    /**
     * 指定時間に切り替えアニメーションを行う。
     *
     * @param refTime  切り替え時刻
     * @param forward  前向き移動のとき true。
     * @param jumped   ジャンプ操作のとき true。
     */
    public final void transitionTo(RefTime refTime, boolean forward, boolean jumped)
    {
        // The views slide only when the setting allows it and the move is not a jump. Forward
        // moves use the next pair of animations and backward moves use the previous pair. Jumps,
        // and a disabled setting, clear both animations so the swap is instant.
        if (this.settings.isSwipeAnimationEnabled() && !jumped)
        {
            // アニメーション処理
            if (forward)
            {
                this.viewSwitcher.setInAnimation(this.slideInNext);
                this.viewSwitcher.setOutAnimation(this.slideOutNext);
            }
            else
            {
                this.viewSwitcher.setInAnimation(this.slideInPrevious);
                this.viewSwitcher.setOutAnimation(this.slideOutPrevious);
            }
        }
        else
        {
            // アニメーション無効化
            this.viewSwitcher.setInAnimation(null);
            this.viewSwitcher.setOutAnimation(null);
        }

        // 切り替え
        CalendarView nextView = (CalendarView)this.viewSwitcher.getNextView();
        // The view fetched just above has to be taken before showNext, because after the switch it
        // is the current view. It then receives the time, and currentTime takes the same value.
        this.viewSwitcher.showNext();

        // 切り替え先ビューの表示設定
        nextView.showTime(refTime);
        this.currentTime.copyFrom(refTime);
    }

    /**
     * The runnable is dropped silently if the worker thread was never created or has not yet set
     * its handler, which can happen right after onCreate starts the thread.
     */
    public final void postToWorker(Runnable r)
    {
        if (this.workerThread == null)
        {
            return;
        }

        Handler handler = this.workerThread.handler;
        if (handler == null)
        {
            return;
        }

        handler.post(r);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // 処理なし
    }

    /**
     * Only the in animations carry this listener, so this runs once per animated switch. Each view
     * clears its animating flag, and a view with a deferred update that is not busy runs that
     * update now and clears its pending flag.
     */
    @Override
    public final void onAnimationEnd(Animation animation)
    {
        CalendarView currentView = (CalendarView)this.viewSwitcher.getCurrentView();
        CalendarView nextView = (CalendarView)this.viewSwitcher.getNextView();

        currentView.animating = false;
        if (currentView.updatePending && !currentView.busy)
        {
            currentView.runPendingUpdate();
            currentView.updatePending = false;
        }

        nextView.animating = false;
        if (nextView.updatePending && !nextView.busy)
        {
            nextView.runPendingUpdate();
            nextView.updatePending = false;
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
        // 処理なし
    }

    /**
     * アニメーション開始時に呼び出される。
     *
     * @param animation アニメーション
     */
    @Override
    public final void onAnimationStart(Animation animation)
    {
        // Marks both views as animating so they can defer updates until onAnimationEnd.
        CalendarView currentView = (CalendarView)this.viewSwitcher.getCurrentView();
        CalendarView nextView = (CalendarView)this.viewSwitcher.getNextView();

        currentView.animating = true;
        nextView.animating = true;
    }

    /**
     * With startup mode 1, back behaves normally. Otherwise the first press shows a toast and sets
     * backPressedOnce. A second press, before any other key, touch or pause clears the flag, exits
     * the whole application.
     */
    @Override
    public final void onBackPressed()
    {
        if (this.settings.getStartupMode() == 1)
        {
            super.onBackPressed();
        }
        else if (this.backPressedOnce)
        {
            ((RefillsApplication)getApplication()).exitApplication();
        }
        else
        {
            this.backPressedOnce = true;
            this.backToast = Toast.makeText(this, getResources().getString(R.string.again_to_quit), Toast.LENGTH_SHORT);
            this.backToast.show();
        }
    }

    /**
     * Reads the starting time from the launching intent and loads the four slide animations. It
     * also registers this activity in the application's shared list and starts the worker thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.currentTime = new RefTime();

        Intent intent = getIntent();
        long start = CalendarHelper.getEventTime(intent);

        this.currentTime.setMillis(start);

        this.settings = AppSettings.getInstance(this);
        this.sensorRegistered = false;
        this.sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        this.slideInPrevious = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        this.slideOutPrevious = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

        this.slideInNext = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        this.slideOutNext = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        // Listeners go on the in animations only; the out animations run alongside them.
        this.slideInPrevious.setAnimationListener(this);
        this.slideInNext.setAnimationListener(this);
        this.viewsInitialized = false;
        this.typeface = this.settings.getPrimaryTypeface();
        this.settings.getSecondaryTypeface();
        this.titleHeight = getResources().getDimensionPixelSize(R.dimen.titleHeight);

        // アプリケーションが保持するActivityのリストへ追加
        RefillsApplication app = (RefillsApplication)this.getApplication();
        // The list is created on first use, and an activity already in it is not added again.
        if (app.activities == null)
        {
            app.activities = new ArrayList<>();
        }
        if (!app.activities.contains(this))
        {
            app.activities.add(this);
        }

        // 最初のonWindowFocusレイアウトのonDraw処理もスキップ
        this.skipRedraw = true;
        // The handler is cleared before the thread starts, so postToWorker ignores work until the
        // new thread's looper is ready.
        this.workerThread = new WorkerThread();
        this.workerThread.handler = null;
        this.workerThread.start();
    }

    /**
     * ダイアログ作成処理。
     */
    @Override
    public final Dialog onCreateDialog(int id)
    {
        // The id is ignored, so every requested dialog is this expiration notice. Download opens
        // the store page for this package, and both buttons finish the activity. The dialog is not
        // cancelable and DialogKeyListener swallows back and search, so pressing a button is the
        // only way out.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(R.string.expire_msg_title);
        dialogBuilder.setMessage(R.string.sub_msg_expired);

        dialogBuilder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                CalendarActivity activity = CalendarActivity.this;
                Uri uri = Uri.parse("http://market.android.com/details?id=" + activity.getPackageName());
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                activity.finish();
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                CalendarActivity.this.finish();
            }
        });

        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnKeyListener(new DialogKeyListener());

        return dialogBuilder.create();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the browse menu; group visibility is adjusted afterwards in
        // onPrepareOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionmenu_browseview, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs the onPrepareRefresh hook, strips drawables from the switcher's view tree, stops the
     * worker looper so its thread can end, and removes this activity from the application's list.
     */
    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        onPrepareRefresh();

        recycleViewTree(this.viewSwitcher);

        // The looper is reached through the handler, so quitting it requires the handler to be
        // set.
        if (this.workerThread != null && this.workerThread.handler != null)
        {
            this.workerThread.handler.getLooper().quit();
        }

        RefillsApplication app = (RefillsApplication)this.getApplication();
        ArrayList refList = app.activities;
        if (refList != null)
        {
            refList.remove(this);
        }
    }

    /**
     * Updates only the stored time and settings. The shown views pick up currentTime later, in
     * onWindowFocusChanged.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        long start = CalendarHelper.getEventTime(intent);
        this.currentTime.setMillis(start);

        this.settings = AppSettings.getInstance(this);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // The edit, delete and copy items cast this activity to DetailActivity, so they work only
        // when it is one. Edit and copy both open the editor with the event id and start time, but
        // through different launch methods.
        switch (item.getItemId())
        {
            case R.id.menu_event_edit:
            {
                DetailActivity detail = (DetailActivity)(Object)this;
                EditorActivity.launchEditEventAt(this, detail.eventId, detail.startTime.toMillis());

                break;
            }
            case R.id.menu_event_delete:
            {
                ((DetailActivity)(Object)this).showDeleteDialog();

                break;
            }
            case R.id.menu_event_copy:
            {
                DetailActivity detail = (DetailActivity)(Object)this;
                EditorActivity.launchEditEvent(this, detail.eventId, detail.startTime.toMillis());

                break;
            }
            case R.id.menu_refills_create:
            {
                // A new event starts at the time the current view shows.
                long start = ((CalendarView)this.viewSwitcher.getCurrentView()).getTime().toMillis();

                EditorActivity.launchNewEvent(this, start);

                break;
            }
            case R.id.menu_refills_refresh:
            {
                CalendarHelper.requestCalendarSync();

                break;
            }
            case R.id.menu_refills_date_picker:
            {
                // The date picker opens on today's local date.
                Time today = new Time();
                today.set(System.currentTimeMillis());
                today.normalize(true);

                DatePickedListener dateSetLis = new DatePickedListener();
                dateSetLis.activity = this;
                DatePickerDialog datePickerDlg = new DatePickerDialog(this, dateSetLis, today.year, today.month, today.monthDay);

                datePickerDlg.show();

                break;
            }
            default:
            {
                // 処理しない
                break;
            }
        }

        // Every item, handled or not, still goes on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears resumed before the superclass call and unregisters the accelerometer only if it was
     * registered. It also cancels a showing exit toast and disarms the double-back exit.
     */
    @Override
    public final void onPause()
    {
        this.resumed = false;
        super.onPause();

        this.paused = true;
        if (this.sensorRegistered)
        {
            this.sensorManager.unregisterListener(this);
            this.sensorRegistered = false;
        }

        if (this.backToast != null)
        {
            this.backToast.cancel();
        }

        this.backPressedOnce = false;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
        // The editing group is shown and enabled. The refresh group is enabled but ends up hidden,
        // because the last call sets it invisible.
        menu.setGroupVisible(R.id.menu_editing, true);
        menu.setGroupEnabled(R.id.menu_editing, true);

        menu.setGroupVisible(R.id.menu_refresh, true);
        menu.setGroupEnabled(R.id.menu_refresh, true);
        menu.setGroupVisible(R.id.menu_refresh, false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        this.resumed = true;
        super.onResume();

        this.settings = AppSettings.getInstance(this);
        RefillsApplication app = (RefillsApplication)this.getApplication();

        // The accelerometer is registered only for display settings 1 to 3, the same values
        // onSensorChanged acts on. SENSOR_DELAY_FASTEST delivers events as fast as the device
        // allows.
        int displayDaysSetting = this.settings.getDisplayDaysSetting();
        if (displayDaysSetting == 1 || displayDaysSetting == 2 || displayDaysSetting == 3)
        {
            this.paused = false;

            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // On a device with no accelerometer, registration is skipped and sensorRegistered
            // keeps its previous value.
            if (sensors.size() > 0)
            {
                Sensor sensor = sensors.get(0);
                this.sensorRegistered = this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

        String[] sharedStrings = RefillsApplication.activityClassNames;

        boolean refresh = false;
        // A true result here fetches the theme loader and empties the application cache if there
        // is one.
        if (this.settings.clearFlagBit(4096))
        {
            ThemeLoader.getInstance(this.getApplicationContext());
            // キャッシュクリア
            if (app.cache != null)
            {
                app.cache.clear();
            }
        }
        // The clearFlagBit calls are evaluated left to right, and each || chain stops at its first
        // true result. A true result for the matching subclass marks the views for restyling.
        if (this instanceof MonthActivity && (this.settings.clearFlagBit(32768) || this.settings.clearFlagBit(64) || this.settings.clearFlagBit(33554432)))
        {
            refresh = true;
        }

        if (this instanceof WeekActivity && (this.settings.clearFlagBit(16384) || this.settings.clearFlagBit(16777216) || this.settings.clearFlagBit(16) || this.settings.clearFlagBit(32)))
        {
            refresh = true;
        }

        if (this instanceof DayActivity && (this.settings.clearFlagBit(8192) || this.settings.clearFlagBit(1) || this.settings.clearFlagBit(8388608)))
        {
            refresh = true;
        }

        // A refresh makes onWindowFocusChanged apply styles again and skip its delayed reload
        // once.
        if (refresh)
        {
            this.viewsInitialized = false;
            this.skipRedraw = true;
        }

        // ライセンス未払いチェック
        if (this.showOneTimePopup("displayedLicensingPopup", R.string.licensing_check_title, R.string.licensing_check_description, R.string.purchase, R.string.ignore))
        {
            // Each step ends this resume when it shows something. A popup's accept button calls
            // onResume again, so the chain continues from the following step.
            return;
        }

        RefillsApplication application = (RefillsApplication)getApplication();
        // A true expiration result also ends this resume.
        if (application.checkExpiration(this))
        {
            return;
        }

        if (this.showOneTimePopup("displayedExplanationOfCalendarPopup", R.string.explanation_of_calendar_title, R.string.explanation_of_calendar_description, R.string.select_calendar, -1))
        {
            return;
        }

        // calendarSelectShown stops the selector from relaunching on every resume of this
        // instance. Request code 1 identifies the result.
        if (this.settings.getSelectedCalendarId() == -1L && !calendarSelectShown)
        {
            // カレンダー未選択時に自動起動。
            Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
            calendarIntent.putExtra("request_calendar", 1);
            calendarIntent.setClassName(this, SelectCalendarActivity.class.getName());
            startActivityForResult(calendarIntent, 1);
            calendarSelectShown = true;
        }
    }

    /**
     * The acceleration magnitude is sqrt(x*x + y*y + z*z) in m/s². Readings of 12, 12 and 12 give
     * about 20.8 and trigger a shake, while a device at rest reads about 9.8 from gravity alone.
     */
    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        if (this.paused)
        {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            double x2 = Math.pow(event.values[0], 2.0);
            double y2 = Math.pow(event.values[1], 2.0);
            double z2 = Math.pow(event.values[2], 2.0);

            double root = Math.sqrt(x2 + y2 + z2);
            if (root > 20.0)
            {
                // Setting 1 jumps to the current time, 2 requests a calendar sync, and 3 calls the
                // onShakeGesture hook.
                int displaySetting = this.settings.getDisplayDaysSetting();

                switch (displaySetting)
                {
                    case 1:
                    {
                        switchToTime(System.currentTimeMillis(), false);
                        break;
                    }
                    case 2:
                    {
                        CalendarHelper.requestCalendarSync();
                        break;
                    }
                    case 3:
                    {
                        onShakeGesture();
                        break;
                    }
                    default:
                    {
                        // 処理なし
                        break;
                    }
                }

                // paused blocks further readings for one second, so a single shake acts only once.
                // The reset is posted through the view switcher.
                this.paused = true;
                this.viewSwitcher.postDelayed(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        CalendarActivity.this.paused = false;
                    }
                }, 1000L);
            }
        }
    }

    /**
     * フォーカス変化時に呼び出される。
     *
     * @param hasFocus フォーカスが当たったかどうか
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        // Runs both when focus is gained and when it is lost.
        super.onWindowFocusChanged(hasFocus);

        if (this.refreshOnFocus)
        {
            onPrepareRefresh();
        }

        RefillsApplication application = (RefillsApplication)getApplication();

        ThemeLoader designs = ThemeLoader.getInstance(this.getApplicationContext());
        // Styles both switcher children once. A refresh in onResume clears viewsInitialized, so
        // they are styled again.
        if (!this.viewsInitialized)
        {
            ((CalendarView)this.viewSwitcher.getCurrentView()).applyStyle(designs);
            ((CalendarView)this.viewSwitcher.getNextView()).applyStyle(designs);

            this.viewsInitialized = true;
        }

        // The realignment passes jumped as true, so it never animates.
        if (this.viewsInitialized && this.lastFocusTime != this.currentTime.toMillis())
        {
            // フォーカス変更に応じて時間が変更されていたら、再設定を行う
            switchToTime(this.currentTime.toMillis(), true);
        }

        // While refreshOnFocus is true, the current view is shown at currentTime on every focus
        // change.
        if (this.refreshOnFocus)
        {
            ((CalendarView)this.viewSwitcher.getCurrentView()).showTime(this.currentTime);
        }

        // The delayed reload runs only when focus is gained, and is skipped once after onCreate or
        // a settings refresh. Clearing skipRedraw afterwards lets the following focus gain reload.
        if (hasFocus && !this.skipRedraw)
        {
            CalendarView currentView = (CalendarView)this.viewSwitcher.getCurrentView();
            currentView.postDelayed(new CalendarViewRefreshRunnable(currentView), 500L);
        }

        this.skipRedraw = false;
    }
}
