/*
 * Base for the top-level calendar and task screens that share a ViewPager, a bottom navigation bar
 * and an add button. onCreate restores the shown date, registers a receiver for a shared finish
 * action, starts calendar sync when permissions are already held, and posts a message to
 * startupHandler. That handler runs a chain of numbered startup checks and stops at the first one
 * that shows a dialog. Moving between screens records the current screen and date in the static
 * taskStack, which onBackPressed pops in startup mode 1. onGlobalLayout loads the page design for
 * the pager's size and positions the nav icons, the task badge and the add button; subclasses
 * supply onAddClick and onOptionMenuSelected and may override onTimeChanged and applyDisplayMode.
 */
package app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import compat.ReceiverCompat;
import logging.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.SelectCalendarActivity;
import jp.co.gartalin.refills.TaskIncompletedIconView;
import jp.co.gartalin.refills.calendar.DayActivity;
import jp.co.gartalin.refills.calendar.MonthActivity;
import jp.co.gartalin.refills.calendar.WeekActivity;
import jp.co.gartalin.refills.task.TaskListActivity;

/**
 * ViewPager を持つトップ画面Activityの基底クラス
 */
public abstract class TopViewBaseActivity extends FragmentActivity
        implements
        KeyMaterial,
        SensorEventListener,
        ViewPager.OnPageChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        MainMenuDialog.MenuListener {

    /**
     * Immutable pair of a screen's component and the time in milliseconds it was showing, as one
     * entry of taskStack. pushCurrentPage creates entries; onBackPressed reopens the component and
     * passes the time as the intent_key_display_time extra.
     */
    public static final class TopViewInfo {
        public final ComponentName componentName;
        public final long displayTime;

        public TopViewInfo (ComponentName componentName, long displayTime) {
            this.componentName = componentName;
            this.displayTime = displayTime;
        }

        @Override
        public final String toString() {
            // Formats both fields for logging, for example TopViewInfo{componentName='…',
            // displayTime=1700000000000}.
            return "TopViewInfo{" +
                    "componentName='" + componentName + '\'' +
                    ", displayTime=" + displayTime +
                    '}';
        }
    }

    // 戻る操作で遡るページの履歴
    public static final ArrayDeque<TopViewInfo> taskStack = new ArrayDeque<>();

    // 表示中の日付
    public Time displayTime = null;

    /**
     * Reset to -1 in onCreate and onNewIntent.
     */
    public int lastPosition = -1;

    /**
     * onPause unregisters this activity from sensorManager only while this is true, then clears
     * it, so whatever registers the listener must set this flag and sensorManager together;
     * volatile makes writes visible across threads.
     */
    public volatile boolean sensorRegistered;
    /**
     * Despite its name, onPageScrollStateChanged sets this true while the pager is dragging or
     * settling and false when idle; onCreate and onNewIntent also reset it to false.
     */
    public volatile boolean isDialogShowing;

    /**
     * Not assigned in this class; when ads are enabled, onStart hands this activity to
     * InterstitialLoadCallback.
     */
    public InterstitialAd interstitialAd;

    /**
     * Set to true in onPause.
     */
    public volatile boolean isPaused = false;

    /**
     * Key handed to LicenseChecker in startup step 9, assembled once in the static block below
     * from encodedParts in the order given by shuffleOrder.
     */
    public static final String licenseKey;
    // AESObfuscator 用のソルト（20バイト、任意の値に置き換える）
    public static final byte[] obfuscatorSalt = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    static {

        {
            // Appends parts[order[i]] for i from 0 to 39, so order needs at least 40 entries and
            // each value must be a valid index into parts; otherwise class initialization throws
            // and the activity cannot load.
            StringBuilder sb = new StringBuilder();
            final int[] order = shuffleOrder;
            final String[] parts = encodedParts;
            for (int i = 0; i < 40; i++) {
                sb.append(parts[order[i]]);
            }
            licenseKey = sb.toString();
        }

    }

    /**
     * Used here only by onPause to unregister the listener; it must be non-null whenever
     * sensorRegistered is true.
     */
    public SensorManager sensorManager;


    // ライセンスチェック
    public LicenseChecker licenseChecker = null;


    static {
        Time t = new Time();
        t.set(0, 0, 0, 1, 3, 2013);
        t.normalize(true);
        t = new Time();
        t.parse3339("1970-01-01T00:00:00.000");
    }
    /**
     * Static switch read in onStart; while it is false the ads SDK is not initialized and no
     * interstitial is loaded.
     */
    public static boolean adsEnabled = false;


    // ページデザインの情報
    public ThemeLoader layoutInfo = null;

    // ページデザインを支える対象ビューのサイズ
    public int viewWidth = 0;
    /**
     * Last pager size seen by onGlobalLayout, together with viewWidth; starting both at 0 makes
     * the first real layout count as a size change and load a design.
     */
    public int viewHeight = 0;

    public View placeholderView = null;

    // スライドするコンテンツを内包するページ
    public ViewPager viewPager = null;
    // コンテンツに付随する追加ボタン
    public ImageButton addButton = null;
    // ページ下部に配置するメニュー
    public LinearLayout navLayout = null;
    /**
     * Navigation items that bindViews finds inside navLayout; a single click listener tells them
     * apart by view id.
     */
    public RelativeLayout dayLayout = null;
    public RelativeLayout weekLayout = null;
    public RelativeLayout monthLayout = null;
    public RelativeLayout taskLayout = null;
    public RelativeLayout menuLayout = null;
    /**
     * Labels whose measured height sizeToText uses as the side of the matching square icon.
     */
    public TextView dayLabel = null;
    public TextView weekLabel = null;
    public TextView monthLabel = null;
    public TextView taskLabel = null;
    public TextView menuLabel = null;
    /**
     * Icons sized from their labels in onGlobalLayout; each one's parent must be a RelativeLayout
     * for the new params to apply.
     */
    public View dayIcon = null;
    public View weekIcon = null;
    public View monthIcon = null;
    public View taskIcon = null;
    public View menuIcon = null;
    /**
     * Badge with the incomplete-task count; onResume reloads it and onGlobalLayout repositions it
     * without resizing.
     */
    public TaskIncompletedIconView taskIconView = null;

    // アプリの設定値
    public AppSettings settings = null;

    // 他Activityからの終了要求を受け取る
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String localFinishActivity = "jp.co.gartalin.refills.TopViewBaseActivity.ACTION_FINISH_ACTIVITY";
            // Matches the action that onBackPressed broadcasts on the second back press, so every
            // top screen whose onCreate registered this receiver finishes; the isFinishing check
            // avoids finishing twice.
            boolean doesJob = localFinishActivity.equals(intent.getAction());
            if (doesJob) {
                if (!TopViewBaseActivity.this.isFinishing()) {
                    TopViewBaseActivity.this.finish();
                }
            }
        }
    };

    // コンテンツの配置設定変更
    public void applyDisplayMode(int mode) {
    }
    /**
     * Makes target a square whose side is the text view's current height, centred in its
     * RelativeLayout parent; a label 48 px tall gives a 48×48 icon. Call it only after layout (as
     * onGlobalLayout does), because before that getHeight returns 0 and the icon would collapse to
     * 0×0.
     */
    public static void sizeToText(TextView txt, View target) {
        // 文字部分の高さを基準にアイコンを設定する
        final int textHeight = txt.getHeight();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(textHeight, textHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        target.setLayoutParams(lp);
    }
    /**
     * Walks the view tree depth-first from view, clearing image drawables on image views and
     * backgrounds on every view so that drawables stop referencing destroyed views; a null view
     * returns at once. onDestroy calls it on the content root.
     */
    public final void releaseViews(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageButton) {
            final ImageButton ib = (ImageButton) view;
            ib.setImageDrawable(null);
        } else if (view instanceof ImageView) {
            final ImageView iv = (ImageView) view;
            iv.setImageDrawable(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            final int childViewCount = vg.getChildCount();
            for (int i = 0; i < childViewCount; i += 1) {
                final View childView = vg.getChildAt(i);
                releaseViews(childView);
            }
        }
    }

    /**
     * @return ページ表示に利用している日付を取得
     */
    public final Time getDisplayTime() {
        // Creates the date lazily and sets it to now on first use; setDate and setTimeMillis also
        // create it when missing, so callers never see null.
        if (displayTime == null) {
            displayTime = new Time();
            displayTime.setToNow();
        }
        return displayTime;
    }

    /**
     * カレンダー等の参照、書き込みの許可を確認する。
     * @param requestIfNeeded  許可されていない場合に、許可を要求するか否か
     * @return  許可が完了している場合は true
     */
    public final boolean checkPermissions(boolean requestIfNeeded) {
        // Checks calendar read/write and contacts on every API level, plus storage read/write
        // below API 33 (TIRAMISU) or READ_MEDIA_IMAGES from API 33, and returns true only when
        // every required permission is granted.
        final int statusReadCalendar = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);
        final int statusWriteCalendar = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);
        final int statusReadContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        final int statusReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        final int statusWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int statusReadMediaImages = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);

        boolean allowed = true;
        final List<String> deniedPermissions = new ArrayList<>();

        if (statusReadCalendar != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.READ_CALENDAR);
            allowed = false;
        }
        if (statusWriteCalendar != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.WRITE_CALENDAR);
            allowed = false;
        }
        if (statusReadContacts != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.READ_CONTACTS);
            allowed = false;
        }

        // The storage permissions and READ_MEDIA_IMAGES are mutually exclusive here, so each
        // device is asked for exactly one of these two sets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (statusReadStorage != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                allowed = false;
            }
            if (statusWriteStorage != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                allowed = false;
            }
        } else {
            if (statusReadMediaImages != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                allowed = false;
            }
        }

        // Requests only the denied permissions, with request code 0. The request is asynchronous,
        // so this call still returns false and the answer arrives in onRequestPermissionsResult;
        // for example, if only contacts and media images are denied on API 34, just those two are
        // requested.
        if (!allowed && requestIfNeeded) {
            final String[] permissions = deniedPermissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, permissions, 0);
        }

        deniedPermissions.toString();
        return allowed;
    }

    /**
     * Hook that runs after setDate or setTimeMillis changes the date and whenever the pager's
     * scroll state returns to idle.
     */
    public void onTimeChanged() {
        // 各ページで必要なら実装
    }
    /**
     * Time.set takes day, month, year, the reverse of this method's parameters, and its month is
     * zero-based. normalize(true) rolls out-of-range values forward, so setDate(2024, 0, 32)
     * becomes 1 February 2024 before onTimeChanged runs.
     */
    public final void setDate(final int year, final int month, final int day) {
        if (displayTime == null) {
            displayTime = new Time();
        }
        displayTime.set(day, month, year);
        displayTime.normalize(true);

        onTimeChanged();
    }
    /**
     * Sets the date from epoch milliseconds in the Time object's time zone, then notifies
     * subclasses through onTimeChanged.
     */
    public final void setTimeMillis(long timeMillis) {
        if (displayTime == null) {
            displayTime = new Time();
        }
        displayTime.set(timeMillis);

        onTimeChanged();
    }

    /**
     * ライセンス確認の結果を受け取るリスナ
     */
    public final class LicenseCallback implements LicenseCheckerCallback {
        /**
         * A licensed result is only logged, and the app carries on.
         */
        @Override
        public final void allow(int policyReason) {
            Logger.debug("GooglePlayLicenseCheckerCallback", "allow() policyReason=%d", policyReason);
        }

        /**
         * An unlicensed result shows NotLicensedDialog; once that dialog is dismissed, its
         * onDismiss closes every activity in the app's affinity.
         */
        @Override
        public final void dontAllow(int policyReason) {
            Logger.debug("GooglePlayLicenseCheckerCallback", "dontAllow() policyReason=%d", policyReason);
            final NotLicensedDialog nld = new NotLicensedDialog();
            nld.show(getSupportFragmentManager(), NotLicensedDialog.class.getSimpleName());
        }

        /**
         * A checker error is only logged, so the app keeps running.
         */
        @Override
        public final void applicationError(int errorCode) {
            Logger.error("GooglePlayLicenseCheckerCallback", "applicationError() errorCode=%d", errorCode);
        }
    }

    /**
     * Tells the user the license check failed. Whichever button is pressed, and even if the dialog
     * is cancelled, dismissal follows and onDismiss closes the app; the positive button first
     * opens the store page.
     */
    public static class NotLicensedDialog extends DialogFragment
            implements DialogInterface.OnClickListener {

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity = getActivity();
            final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(R.string.notify_icon_desc);
            adb.setMessage(R.string.google_play_license_failed);
            adb.setPositiveButton(R.string.ok, this);
            adb.setNegativeButton(R.string.cancel, this);
            // Because the dialog is cancelable, Back or an outside tap also dismisses it, and that
            // path closes the app too.
            adb.setCancelable(true);

            return adb.create();
        }

        @Override
        public final void onClick(DialogInterface di, int i) {
            // Ignores clicks that arrive after the fragment has detached or while the activity is
            // already finishing.
            final Activity activity = NotLicensedDialog.this.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (i) {
                // Only the positive button starts an activity; the negative button just lets the
                // dialog dismiss.
                case AlertDialog.BUTTON_POSITIVE:
                    // 購入画面へ誘導
                    final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.gartalin.refills.lite");
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The store page opens in a new task so it survives the finishAffinity call
                    // that onDismiss makes right after this click.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
            }
        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            final Activity activity = getActivity();
            // finishAffinity ends every activity in this task with the same affinity, not just the
            // current one.
            if (activity != null && !activity.isFinishing()) {
                // アプリを終了
                activity.finishAffinity();
            }
        }
    }

    /**
     * Created during construction on the main thread, so it uses the main looper. Message what=1
     * runs the startup chain, and arg1 picks the step it starts from. Cases fall through in
     * ascending order, and a step that shows a dialog or leaves for another screen returns, which
     * stops the chain. onCreate and onNewIntent start at step 1, and onActivityResult resumes at
     * step 8.
     */
    public final Handler startupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 起動時の確認処理を順に行い、ダイアログを出した時点で中断する
                    switch (msg.arg1) {
                        // Empty labels 1, 2, 4 and 8 are entry points that fall straight through;
                        // arg1=8, as sent after calendar selection, skips the popups and calendar
                        // step and goes straight to the license check.
                        case 1: // no break;

                        case 2: // no break;
                        // showOncePopup returns true only when it has just shown the dialog,
                        // meaning the preference key was not yet true, and the chain then stops
                        // here. The step number 3 is passed on to the confirm listener.
                        case 3:
                            // ライセンスについての確認
                            if (showOncePopup(TopViewBaseActivity.this, 3, "displayedLicensingPopup", 
                                    R.string.licensing_declaration_title,
                                    R.string.licensing_declaration_message,
                                    R.string.licensing_declaration_accept,
                                    R.string.licensing_declaration_decline)) {
                                return;
                            }
                            // no break;

                        case 4: // no break;

                        // showWhatsNewPopup shows its dialog at most once per process, so later
                        // passes through here fall through.
                        case 5:
                            // バージョンアップに伴う更新情報通知
                            if (showWhatsNewPopup(TopViewBaseActivity.this)) {
                                return;
                            }
                            // no break;

                        case 6:
                            // カレンダーに詳しくない人向けの説明。
                            if (showOncePopup(TopViewBaseActivity.this, 6, "displayedExplanationOfCalendarPopup",
                                    R.string.you_dont_need_admin_mode_title,
                                    R.string.you_dont_need_admin_mode_msg,
                                    R.string.you_dont_need_admin_mode_ok, -1)) {
                                return;
                            }
                            // no break;

                        case 7:
                            // With no calendar selected (-1), the user is asked for permissions
                            // and, once all are granted, taken to SelectCalendarActivity with
                            // request code 1. The chain stops either way. Its result later resumes
                            // the chain at step 8; a permission grant instead goes through
                            // onRequestPermissionsResult, which opens the same screen.
                            if (TopViewBaseActivity.this.settings.getSelectedCalendarId() == -1) {
                                // カレンダーの選択を促す
                                if (TopViewBaseActivity.this.checkPermissions(true)) {
                                    final Intent intent = new Intent(TopViewBaseActivity.this, SelectCalendarActivity.class);
                                    intent.putExtra("request_calendar", 1);
                                    TopViewBaseActivity.this.startActivityForResult(intent, 1);
                                }
                                return;
                            }
                            // no break;

                        case 8: // no break;

                        case 9: {
                            // ライセンスチェック
                            final TopViewBaseActivity parent = TopViewBaseActivity.this;
                            final Context ctx = parent.getApplicationContext();
                            final String deviceId = Settings.Secure.getString(parent.getContentResolver(), Settings.Secure.ANDROID_ID);
                            final AESObfuscator aes = new AESObfuscator(obfuscatorSalt, "jp.co.gartalin.refills.lite", deviceId);
                            final ServerManagedPolicy policy = new ServerManagedPolicy(ctx, aes);
                            parent.licenseChecker = new LicenseChecker(ctx, policy, licenseKey);
                            parent.licenseChecker.checkAccess(
                                    parent.new LicenseCallback()
                            );
                            break;
                        }
                    }
            }
        }
    };

    /**
     * Reads the boolean preference at sharedPreferencesKey, defaulting to false. If it is false,
     * shows a non-cancelable dialog and returns true; otherwise returns false. A button is added
     * only when its resource id is greater than 0, so step 6 passes -1 to get a single button.
     * This method never writes the preference itself: the button listeners receive pref and key,
     * and only the confirm listener receives the message step number.
     */
    public static boolean showOncePopup(
            final TopViewBaseActivity activity,
            int message,
            String sharedPreferencesKey,
            int titleId, int msgId, int btnIdPositive, int btnIdNegative
    ) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final String key = sharedPreferencesKey;
        final boolean hasDisplayed = pref.getBoolean(key, false);
        if (!hasDisplayed) {
            final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(titleId);
            adb.setMessage(msgId);
            if (btnIdPositive > 0) {
                adb.setPositiveButton(btnIdPositive, new ConfirmPrefDialogListener(
                        activity, pref, key, message
                ));
            }
            if (btnIdNegative > 0) {
                adb.setNegativeButton(btnIdNegative, new DeclinePrefDialogListener(
                        activity, pref, key
                ));
            }
            adb.setCancelable(false);
            adb.show();
            return true;
        }
        return false;
    }

    /**
     * Picks the notice text by R.bool.is_main, then shows it only on the first call in a process.
     * The current version code is stored on every such call, and the popup is shown unless the
     * stored code equals the current one and the preference flag at firstRunNotificationKey is
     * false. For example, stored 120 and package 121 shows it; stored 121 with the flag false does
     * not.
     */
    private static boolean showWhatsNewPopup(final TopViewBaseActivity parent) {
        final String firstRunNotification;
        if (parent.getResources().getBoolean(R.bool.is_main)) {
            firstRunNotification = "<h3>v4.5.2 の変更点</h3><ul>"
                    + "<li>マイナーバージョンアップ</li>"
                    + "</ul>";
        } else {
            firstRunNotification = "<h3>What's new in v4.5.2</h3><ul>"
                    + "<il>Minor update.</il>"
                    + "</ul>";
        }
        if (!RefillsApplication.firstRun || TextUtils.isEmpty(firstRunNotification)) {
            // 今回は通知なし。
            return false;
        }
        // The flag is cleared before the preferences are checked, so even a suppressed notice is
        // not reconsidered until the process restarts.
        RefillsApplication.firstRun = false;

        // 初回起動でかつ通知があれば表示する
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(parent.getApplicationContext());
        final String prefKey = parent.getString(R.string.firstRunNotificationKey);
        final String prefKeyVersionCode = parent.getString(R.string.firstRunNotificationVersionCodeKey);
        final boolean hasDisplayedFirstRunNotification = pref.getBoolean(prefKey, false);
        final int prefVersionCode = pref.getInt(prefKeyVersionCode, -1);
        final int packageVersionCode = CalendarHelper.getVersionCode(parent.getApplicationContext());

        // バージョンが一致し、かつ再表示の指定がない場合は表示しない
        final SharedPreferences.Editor editor = pref.edit();
        // commit writes synchronously before the comparison, so the next process compares against
        // this version even if it dies right after; a fresh install reads -1, which never equals a
        // real version code.
        editor.putInt(parent.getResources().getString(R.string.firstRunNotificationVersionCodeKey), packageVersionCode);
        editor.commit();
        if (prefVersionCode == packageVersionCode && !hasDisplayedFirstRunNotification) {
            return false;
        }

        // 表示
        final View checkboxContainer = View.inflate(parent, R.layout.dialog_firstrun, null);
        final CheckBox checkbox = (CheckBox) checkboxContainer.findViewById(R.id.cb_firstrun);
        final TextView tv = (TextView) checkboxContainer.findViewById(R.id.tv_firstrun_notify);
        // Text starting with '<' is parsed as HTML, with links made clickable by
        // LinkMovementMethod; anything else is shown as plain text.
        if (firstRunNotification.startsWith("<")) {
            tv.setText(Html.fromHtml(firstRunNotification));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            tv.setText(firstRunNotification);
        }

        final AlertDialog.Builder adb = new AlertDialog.Builder(parent);
        adb.setTitle(R.string.firstRunTitle);
        adb.setView(checkboxContainer);
        // The dialog's only button receives the checkbox through ToggleCheckboxDialogListener; the
        // dialog cannot be cancelled, so this button is the only way out.
        adb.setPositiveButton(R.string.firstRunOk, new ToggleCheckboxDialogListener(parent, checkbox));
        adb.setCancelable(false);
        adb.show();
        return true;
    }

    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 34 and above, pads the decor view by the system bar insets through
        // InsetsListener, so content is not drawn under the bars.
        if (Build.VERSION.SDK_INT >= 34) {
            final InsetsListener listener = new InsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(
                    getWindow().getDecorView(),
                    listener
            );
        }

        // 画面サイズによらず縦固定
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }

        // 前回値を再現
        setTimeMillis(getIntent().getLongExtra("intent_key_display_time", System.currentTimeMillis()));
        // A saved date overrides the intent's only when it is positive; getLong returns 0 for a
        // missing key, so a first launch keeps the intent's value or now.
        if (savedInstanceState != null) {
            final long savedInstanceStartTime = savedInstanceState.getLong("saved_instance_state_key_display_time");
            if (0L < savedInstanceStartTime) {
                setTimeMillis(savedInstanceStartTime);
            }
        }

        // settings is assigned only after the setTimeMillis calls above, so an onTimeChanged
        // override that runs at that point sees settings and all view fields still null.
        settings = AppSettings.getInstance(getApplicationContext());

        this.isDialogShowing = false;
        this.lastPosition = -1;

        // register finish receiver
        final IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.gartalin.refills.TopViewBaseActivity.ACTION_FINISH_ACTIVITY");
        // On API 26 and above, registration goes through ReceiverCompat; onDestroy unregisters the
        // receiver unconditionally, so this registration must always happen.
        if (Build.VERSION.SDK_INT >= 26) {
            ReceiverCompat.registerReceiver(this, finishReceiver, filter);
        } else {
            this.registerReceiver(finishReceiver, filter);
        }

        // カレンダーの動的参照権限を確認
        if (checkPermissions(false)) {
            // Calendar sync starts here only if every permission is already granted, without
            // prompting; otherwise onRequestPermissionsResult starts it after a grant.
            RefillsApplication app = (RefillsApplication) getApplication();
            app.startCalendarSync();
        }

        // 起動時の確認処理を開始
        {
            // Posts what=1 with arg1=1, meaning start at step 1, after removing any pending what=1
            // so only one chain is queued. Posting instead of calling directly defers the checks
            // until after onCreate, including the subclass's part of it, has returned.
            final Message msg = startupHandler.obtainMessage(1, 1, -1);
            startupHandler.removeMessages(1);
            startupHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the license checker, strips drawables from the view tree and unregisters the
        // finish receiver.
        super.onDestroy();

        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }

        final View rootView = findViewById(android.R.id.content);
        releaseViews(rootView);

        // finish receiverを解除
        this.unregisterReceiver(finishReceiver);
        {
            // Each destroyed activity decrements the application's activeCount while holding the
            // application's monitor. When the count reaches 0, the calendar, task and settings
            // content observers are unregistered and the application handler's pending message 1
            // is removed.
            final RefillsApplication rfApp = (RefillsApplication) getApplication();
            synchronized (rfApp) {
                rfApp.activeCount -= 1;
                if (rfApp.activeCount == 0) {
                    final ContentResolver resolver = rfApp.getContentResolver();
                    resolver.unregisterContentObserver(rfApp.calendarObserver);
                    resolver.unregisterContentObserver(rfApp.taskObserver);
                    resolver.unregisterContentObserver(rfApp.settingsObserver);
                    rfApp.handler.removeMessages(1);
                }
            }
        }
    }

    /**
     * Subclasses call this after setting their content view. One listener handles every button by
     * id. Week, month and task push the current page, then start their activity with the shown
     * date and SINGLE_TOP | REORDER_TO_FRONT | NO_ANIMATION, so an existing instance is brought
     * forward and receives onNewIntent rather than being created again.
     */
    public void bindViews() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                switch (v.getId()) {
                    case R.id.addButton:
                        // Without permissions this only triggers the permission request;
                        // onAddClick does not run, so the user must tap again after granting.
                        if (checkPermissions(true)) {
                            TopViewBaseActivity.this.onAddClick();
                        }
                        break;
                    case R.id.dayLayout: {
                        openDayView();
                    }
                    break;

                    case R.id.weekLayout:
                        // Recording the current page before leaving is what lets mode-1 back
                        // navigation return here with the same date.
                        pushCurrentPage();
                        intent = new Intent(TopViewBaseActivity.this, WeekActivity.class);
                        intent.putExtra("intent_key_display_time", getDisplayTime().toMillis(true));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        TopViewBaseActivity.this.startActivity(intent);
                        break;
                    case R.id.monthLayout:
                        pushCurrentPage();
                        intent = new Intent(TopViewBaseActivity.this, MonthActivity.class);
                        intent.putExtra("intent_key_display_time", getDisplayTime().toMillis(true));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        TopViewBaseActivity.this.startActivity(intent);
                        break;
                    case R.id.taskLayout:
                        // The task list, like the add button, requires permissions, whereas day,
                        // week and month open without a check.
                        if (checkPermissions(true)) {
                            pushCurrentPage();
                            intent = new Intent(TopViewBaseActivity.this, TaskListActivity.class);
                            intent.putExtra("intent_key_display_time", getDisplayTime().toMillis(true));
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            TopViewBaseActivity.this.startActivity(intent);
                        }
                        break;
                    case R.id.menuLayout:
                        showMenuDialog();
                        break;
                }
            }
        };
        addButton = (ImageButton) findViewById(R.id.addButton);
        // The add button is optional. When navLayout is present, however, all five items and their
        // labels must exist inside it, because their lookups are dereferenced without null checks.
        if (addButton != null) {
            addButton.setOnClickListener(listener);
        }

        navLayout = (LinearLayout) findViewById(R.id.navLayout);

        if (navLayout != null) {
            dayLayout = (RelativeLayout) navLayout.findViewById(R.id.dayLayout);
            dayLabel = (TextView) dayLayout.findViewById(R.id.dayLabel);
            dayIcon = dayLayout.findViewById(R.id.navDay);
            dayLayout.setOnClickListener(listener);

            weekLayout = (RelativeLayout) navLayout.findViewById(R.id.weekLayout);
            weekLabel = (TextView) weekLayout.findViewById(R.id.weekLabel);
            weekIcon = weekLayout.findViewById(R.id.navWeek);
            weekLayout.setOnClickListener(listener);

            monthLayout = (RelativeLayout) navLayout.findViewById(R.id.monthLayout);
            monthLabel = (TextView) monthLayout.findViewById(R.id.monthLabel);
            monthIcon = monthLayout.findViewById(R.id.navMonth);
            monthLayout.setOnClickListener(listener);

            taskLayout = (RelativeLayout) navLayout.findViewById(R.id.taskLayout);
            taskLabel = (TextView) taskLayout.findViewById(R.id.taskLabel);
            taskIcon = taskLayout.findViewById(R.id.navTask);
            // The badge is looked up from navLayout rather than from taskLayout, so it may sit
            // anywhere under the nav bar.
            taskIconView = (TaskIncompletedIconView) navLayout.findViewById(R.id.navTask_count);
            taskLayout.setOnClickListener(listener);

            menuLayout = (RelativeLayout) navLayout.findViewById(R.id.menuLayout);
            menuLabel = (TextView) menuLayout.findViewById(R.id.menuLabel);
            menuIcon = menuLayout.findViewById(R.id.navMenu);
            menuLayout.setOnClickListener(listener);
        }
    }

    /**
     * Maps this activity's runtime class to one of the four top screens; any other subclass pushes
     * nothing. offer appends at the tail and onBackPressed removes from the tail, so the stack is
     * last in, first out. It is static and unbounded, so it is shared by every screen in the
     * process and grows with each navigation. For example, Month on 5 March, then Week, then Day,
     * leaves [Month@5 Mar, Week@…], and Back from Day reopens Week.
     */
    public final void pushCurrentPage() {
        final ComponentName componentName;
        if (this instanceof DayActivity) {
            componentName = new ComponentName(this, DayActivity.class);
        } else if (this instanceof WeekActivity) {
            componentName = new ComponentName(this, WeekActivity.class);
        } else if (this instanceof MonthActivity) {
            componentName = new ComponentName(this, MonthActivity.class);
        } else if (this instanceof TaskListActivity) {
            componentName = new ComponentName(this, TaskListActivity.class);
        } else {
            componentName = null;
        }

        if (componentName != null) {
            final long time = getDisplayTime().toMillis(true);
            taskStack.offer(new TopViewInfo(componentName, time));
        }
    }

    /**
     * 日別表示を開く
     */
    public final void openDayView() {
        // Same sequence as the week and month buttons: push this page, then bring DayActivity
        // forward with the shown date.
        pushCurrentPage();
        final Intent intent = new Intent(
                TopViewBaseActivity.this, DayActivity.class
        );
        intent.putExtra("intent_key_display_time", getDisplayTime().toMillis(true));
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION
        );
        TopViewBaseActivity.this.startActivity(intent);
    }


    /**
     * 日別表示を開く
     */
    public void onDayButtonClicked() {
        // An overridable entry point that by default behaves exactly like tapping the day button.
        openDayView();
    }

    public void showMenuDialog() {
        // The activity serves both as the dialog's context and as its MenuListener, so the menu
        // calls back into isButtonVisible and onButtonClicked below.
        MainMenuDialog dialog = new MainMenuDialog(TopViewBaseActivity.this, TopViewBaseActivity.this);
        dialog.show();
    }

    /**
     * 指定された日付を表示する
     *
     * @param yearId  年
     * @param monthId 月
     * @param dayId   日
     */
    public void onDateSelected2(final int yearId, final int monthId, final int dayId) {
        // Parameters arrive as year, month, day, and setDate reorders them for Time; the month is
        // zero-based.
        setDate(yearId, monthId, dayId);
    }

    // 操作があれば「もう一度押すと終了」の状態を解除する
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch cancels a pending "press again to exit" and hides its toast, so the two Back
        // presses must come with no touch in between.
        if (backPressedOnce) {
            backPressedOnce = false;
            if (exitToast != null) {
                exitToast.cancel();
                exitToast = null;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Leaving the screen also cancels the pending exit.
        if (backPressedOnce) {
            backPressedOnce = false;
            if (exitToast != null) {
                exitToast.cancel();
                exitToast = null;
            }
        }

        isPaused = true;
        // Unregisters the sensor listener only if it was registered, so a pause without a
        // registration never touches sensorManager.
        if (sensorRegistered) {
            sensorManager.unregisterListener(this);
            sensorRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (taskIconView != null) {
            // Reloads the incomplete-task count on every resume, so changes made on other screens
            // show up.
            taskIconView.loadCount();
        }
        // Resume also clears a pending exit, in case a pause was missed.
        if (backPressedOnce) {
            backPressedOnce = false;
            if (exitToast != null) {
                exitToast.cancel();
                exitToast = null;
            }
        }

        // settings is set in onCreate, so it is present here.
        applyDisplayMode(settings.getDisplayDaysSetting());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance takes the new intent's date, or now if the extra is missing, and
        // resets its scroll state. It then restarts the startup chain from step 1: popups already
        // recorded are skipped, the calendar selection is checked again, and the license check
        // runs again on each such navigation.
        setTimeMillis(intent.getLongExtra("intent_key_display_time", System.currentTimeMillis()));
        isDialogShowing = false;
        lastPosition = -1;

        final Message msg = startupHandler.obtainMessage(1, 1, -1);
        startupHandler.removeMessages(1);
        startupHandler.sendMessage(msg);
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only grantResults[0] decides, and requestCode is ignored. An empty array, as when the
        // request is interrupted, counts as denial.
        boolean canStart = false;
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // SUCCESS
                canStart = true;
            }
        }

        if (canStart) {
            // Rechecks every permission, because the first result may be granted while others are
            // denied. For example, if contacts is granted but media images is denied, canStart is
            // true yet neither sync nor calendar selection happens.
            if (checkPermissions(false)) {
                RefillsApplication app = (RefillsApplication) getApplication();
                app.startCalendarSync();
            }

            // カレンダーが未選択であれば選択UIを出す
            if (settings.getSelectedCalendarId() == -1) {
                // Uses request code 1, so onActivityResult resumes the startup chain at step 8
                // after the selection screen returns.
                if (checkPermissions(false)) {
                    Intent intent = new Intent(TopViewBaseActivity.this, SelectCalendarActivity.class);
                    intent.putExtra("request_calendar", 1);
                    startActivityForResult(intent, 1);
                }
            }
        } else {
            // Only READ_CALENDAR is consulted, whichever permission was denied. When the system
            // will not show a rationale for it, the app cannot usefully ask again, so a
            // non-cancelable dialog points the user to the app's details page in Settings.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)) {
                // 権限要求を再表示できないので、設定アプリへ誘導する
                AlertDialog.Builder adb = new AlertDialog.Builder(this)
                        .setCancelable(false);
                adb.setIcon(R.drawable.ic_permission_alert);
                adb.setTitle(R.string.permission_denied_title);
                adb.setMessage(R.string.cant_continue_work_due_to_lack_of_permission);
                adb.setPositiveButton(R.string.startsettingapp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package:" URI with this app's package name opens that app's details
                        // page.
                        final Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                // The close button uses the empty listener; the button click alone dismisses the
                // dialog.
                adb.setNegativeButton(R.string.permission_dialog_close, new NoopClickListener());
                adb.show();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // カレンダー選択後、起動時の確認処理を再開する
                final Message msg = startupHandler.obtainMessage(1, 8, -1);
                startupHandler.removeMessages(1);
                startupHandler.sendMessage(msg);

                RefillsApplication.refreshWidgets(getApplicationContext());

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Save selected date
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as epoch milliseconds; onCreate restores the value only when it is greater than 0.
        outState.putLong("saved_instance_state_key_display_time", getDisplayTime().toMillis(true));
    }

    /**
     * Set by the first Back press in the default startup mode; a touch, onPause or onResume clears
     * it together with exitToast.
     */
    public boolean backPressedOnce = false;
    /**
     * Kept so the toast can be cancelled when the pending exit is cleared.
     */
    public Toast exitToast = null;

    @Override
    public final void onBackPressed() {
        // 設定値に合わせて、戻り先を変えるか、アプリ終了させる。
        switch (settings.getStartupMode()) {
            // Mode 1 walks back through taskStack. The popped screen is brought forward and gets
            // its date through onNewIntent, while the current activity is not finished. With an
            // empty stack, all activities of the affinity are closed.
            case 1:
                // スタックに積まれた前のページへ戻る。無ければアプリを終了する
                final TopViewInfo top = taskStack.pollLast();
                if (top != null) {
                    final Intent intent = new Intent();
                    intent.setComponent(top.componentName);
                    intent.putExtra("intent_key_display_time", top.displayTime);
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );
                    startActivity(intent);
                } else {
                    this.finishAffinity();
                }
                break;

            default:
                // もう一度押すと終了する
                if (this.backPressedOnce) {
                    // The second consecutive Back closes this task's activities and broadcasts the
                    // finish action, so every registered top screen also finishes through
                    // finishReceiver.
                    this.finishAffinity();
                    final String shutdownAction = "jp.co.gartalin.refills.TopViewBaseActivity.ACTION_FINISH_ACTIVITY";
                    final Intent intent = new Intent(shutdownAction);
                    sendBroadcast(intent);
                } else {
                    this.backPressedOnce = true;
                    this.exitToast = Toast.makeText(this, this.getResources().getString(R.string.onePressToExit), Toast.LENGTH_SHORT);
                    this.exitToast.show();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // On every start while ads are enabled, this initializes the ads SDK and starts loading an
        // interstitial for the unit id from resources. The load does not wait for initialization,
        // since InitializationListener ignores the result.
        if (adsEnabled) {
            MobileAds.initialize(TopViewBaseActivity.this, new InitializationListener());
            // Load an ad.
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(TopViewBaseActivity.this, getString(R.string.ad_unit_interstitial),
                    adRequest, new InterstitialLoadCallback(this));
        }
    }

    @Override
    public boolean isButtonVisible(int itemId) {
        // In the main menu, only the header button is shown.
        return itemId == R.id.menu_header_button;
    }

    @Override
    public boolean onButtonClicked(int itemId) {
        // The header button forwards to the subclass's onOptionMenuSelected and reports the click
        // as handled; any other id returns false so the menu handles it itself.
        boolean handled;
        if (itemId != R.id.menu_header_button) {
            handled = false;
        } else {
            onOptionMenuSelected();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Values match ViewPager's scroll states: 1 is dragging, 2 is settling and 0 is idle. Any
        // state other than 1 or 2 clears the flag and calls onTimeChanged, even if the page did
        // not change.
        switch (state) {
            case 2:
            case 1:
                if (!this.isDialogShowing) {
                    this.isDialogShowing = true;
                }
                break;

            case 0:
            default:
                if (this.isDialogShowing) {
                    this.isDialogShowing = false;
                }
                onTimeChanged();
                break;
        }
    }

    /**
     * Must be registered on a view tree observer by the subclass. It dereferences viewPager, every
     * nav label and icon, taskIconView, taskLayout and addButton without null checks, so all of
     * them must exist before the first layout pass.
     */
    @Override
    public final void onGlobalLayout() {
        // 不要な再計算を防ぐ
        final int w = viewPager.getWidth();
        final int h = viewPager.getHeight();
        // Returns early when the pager size is unchanged. The layout is reapplied only when
        // ThemeLoader.obtain returns a different object, since the comparison is by reference.
        if (viewWidth != w || viewHeight != h) {
            viewWidth = w;
            viewHeight = h;
        } else {
            return;
        }

        // 表示サイズに合ったページデザインを取得する
        final ThemeLoader tmpLayoutInfo = ThemeLoader.obtain(
                this,
                this.settings.getSelectedCatalogId(this),
                this.settings.getSelectedCatalogPackage(this),
                w, h,
                getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK,
                getResources().getConfiguration().orientation
        );
        if (tmpLayoutInfo != layoutInfo) {
            layoutInfo = tmpLayoutInfo;

            settings.getPrimaryTypeface();
            settings.getSecondaryTypeface();

            // アイコンサイズを文字に合わせる
            sizeToText(dayLabel, dayIcon);
            sizeToText(weekLabel, weekIcon);
            sizeToText(monthLabel, monthIcon);
            sizeToText(taskLabel, taskIcon);
            sizeToText(menuLabel, menuIcon);
            // 未完了件数のサイズは変更せず、位置だけを調整する
            final int w1 = taskIconView.getWidth();
            final int h1 = taskIconView.getHeight();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w1, h1);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            final int x = taskLayout.getWidth() / 2;
            final int y = taskLayout.getHeight() / 2;
            final int w2 = w1 / 2;

            final int margin = (x + y - w2);

            // 右にあふれるか否かで、左寄せ/右寄せを変える
            if (margin + w1 < taskLayout.getWidth()) {
                // Left-aligned, Top-positioned.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.leftMargin = margin;
            } else {
                // Right-aligned, Top-positioned.
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            taskIconView.setLayoutParams(lp);

            // The theme's rectangle supplies the add button's size and its absolute x and y, so
            // the button's parent must be an AbsoluteLayout. The button is made visible only once
            // a design has been applied.
            final Rect addButtonLayoutInfo = layoutInfo.rectAddButton;
            AbsoluteLayout.LayoutParams addButtonLayoutParams;
            addButtonLayoutParams = new AbsoluteLayout.LayoutParams(
                    addButtonLayoutInfo.width(),
                    addButtonLayoutInfo.height(),
                    addButtonLayoutInfo.left,
                    addButtonLayoutInfo.top
            );
            addButton.setLayoutParams(addButtonLayoutParams);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only after checkPermissions(true) has confirmed that every permission is granted.
     */
    public abstract void onAddClick();

    /**
     * Runs when the main menu's header button is clicked.
     */
    public abstract void onOptionMenuSelected();

    /**
     * Button handler with no action; AlertDialog dismisses itself after any button click, so this
     * simply closes the dialog.
     */
    public static final class NoopClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // do nothing
            // NOTE: just close dialog
        }
    }

    /**
     * Ignores the initialization status; onStart starts loading the interstitial without waiting
     * for this callback.
     */
    public static final class InitializationListener
            implements OnInitializationCompleteListener {
        @Override
        public final void onInitializationComplete(
                InitializationStatus initializationStatus
        ) {
            // do nothing
        }
    }

    public static final class InsetsListener
            implements OnApplyWindowInsetsListener {
        // システムインセット分だけレイアウトに余白を追加する
        @Override
        public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
            // Replaces any existing padding on the decor view with the system window insets.
            // Consuming the insets stops them from being dispatched to child views, so children do
            // not pad a second time.
            v.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
            return insets.consumeSystemWindowInsets();
        }
    }

}
