/*
 * Handles a selection in the repeat-option radio group of an AlertDialog opened from a
 * MonthGridView. It saves a numeric repeat code for the given date through the view, broadcasts
 * forced reloads for calendar events and tasks, and then refreshes every open CalendarActivity in
 * the application's activity list. Resumed calendars are refreshed at once; the others are flagged
 * to refresh when they regain focus. The dialog is dismissed at the end of every call.
 */
package jp.co.gartalin.refills;

import app.ui.CalendarActivity;
import app.ui.RefTime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 *  選択された設定を反映して画面を更新し、ダイアログを閉じるリスナ。
 */
public final class RepeatOptionListener implements RadioGroup.OnCheckedChangeListener {

    public final MonthGridView owner;

    public final RefTime date;

    public final AlertDialog dialog;

    /**
     * <p>
     * 選択肢がどれか選択された場合に設定を反映し、ダイアログを閉じる。
     * </p>
     *
     * @param owner 設定対象のビュー
     * @param date 日付
     * @param dialog 閉じるダイアログ
     */
    public RepeatOptionListener( final MonthGridView owner, final RefTime date,
            final AlertDialog dialog ) {
        this.owner = owner;
        this.date = date;
        this.dialog = dialog;
    }

    /*
     * (非Javadoc)
     * 
     * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup,
     * int)
     */
    @Override
    public final void onCheckedChanged( final RadioGroup radiogroup,
            final int optionId ) {
        // Local copies of the final fields used through the rest of the method.
        final RefTime date = this.date;
        final MonthGridView owner = this.owner;
        // The codes are the ones MonthGridView reads back to check the buttons: dateReminder 0,
        // dayReminder 1, weekReminder 2, monthReminder 3. An unmatched id stores nothing, but the
        // reloads and the dismiss below still run.
        switch ( optionId ) {
            case R.id.dateReminder:
                owner.setRepeatOption( date.toDateInt(), 0 );
                break;
            case R.id.weekReminder:
                owner.setRepeatOption( date.toDateInt(), 2 );
                break;
            case R.id.monthReminder:
                owner.setRepeatOption( date.toDateInt(), 3 );
                break;
            case R.id.dayReminder:
                owner.setRepeatOption( date.toDateInt(), 1 );
                break;
        }
        // The cast requires the owning activity's application to be a RefillsApplication, which
        // holds the activity list read below.
        final RefillsApplication application = (RefillsApplication)owner.activity.getApplication();
        application.sendBroadcast( new Intent( "jp.co.gartalin.refills.calendar.CalendarFragment.ACTION_RELOAD_EVENT_FORCE" ) );
        application.sendBroadcast( new Intent( "jp.co.gartalin.refills.task.TaskListFragment.ACTION_RELOAD_TASK_FORCE" ) );
        final ArrayList<Activity> activities = (ArrayList<Activity>)application.activities;
        // The size is read once, so the loop expects the list to keep its length while the
        // calendars are refreshed.
        final int size = activities.size();
        for ( int i = 0; i < size; i++ ) {
            final Activity activity = activities.get( i );
            if ( activity.isFinishing() == false
                    && activity instanceof CalendarActivity ) {
                final CalendarActivity calendar = (CalendarActivity)activity;

                // A calendar that is not resumed only gets refreshOnFocus set, so it reloads when
                // it next gains focus instead of now.
                if ( calendar.resumed ) {
                    calendar.onPrepareRefresh();

                    // Checked again because onPrepareRefresh runs in between; if the calendar is
                    // no longer resumed, the view update is deferred through refreshOnFocus.
                    if ( calendar.resumed ) {
                        final CalendarView calendarView =
                                (CalendarView)calendar.viewSwitcher.getCurrentView();
                        calendarView.setTime( calendar.currentTime );
                    } else {
                        calendar.refreshOnFocus = true;
                    }
                } else {
                    calendar.refreshOnFocus = true;
                }

            }
        }
        // Runs whether or not optionId matched a case, so any check change closes the dialog.
        dialog.dismiss();
    }
}
