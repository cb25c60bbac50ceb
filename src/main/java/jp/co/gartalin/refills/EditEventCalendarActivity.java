/*
 * Lets the user choose which calendar an event belongs to. One CheckBox is listed, tinted with the
 * calendar's color, for each calendar whose access level is at least contributor. The box for the
 * calendar id passed in, or for the default calendar, starts checked. Tapping a box unchecks the
 * others, checks the tapped one, returns that calendar id under Events.CALENDAR_ID with RESULT_OK
 * and closes the screen. The save-slot button shows the abort label and cancels, and the other
 * button is hidden.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;
import app.ui.CancelResultClickListener;
import app.ui.ConfirmResultClickListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class EditEventCalendarActivity extends Activity {
   
   /**
    * Holds the selected calendar id; it is first read from the intent and is overwritten when a
    * box is tapped.
    */
   public long calendarId = 0;

   public TextView   titleView = null;
   public Button     saveButton = null;
   public Button     cancelButton = null;
   public LinearLayout calendarList = null;
   public AppSettings   settings = null;
   public Typeface   typeface = null;

   /**
    * Gives the list one-choice behavior: each listener holds the id of the calendar its box was
    * created for.
    */
   public final class CalendarClickListener implements View.OnClickListener {

      public final long calendarId;

      public CalendarClickListener(long calendarId) {
         super();
         this.calendarId = calendarId;
      }

      @Override
      public void onClick(View v) {
         // Every CheckBox child is unchecked first, so only the tapped box is left checked.
         int   count = calendarList.getChildCount();
         for (int i = 0; i < count; ++i) {
            View   child = calendarList.getChildAt(i);
            if (child instanceof CheckBox) {
               ((CheckBox)child).setChecked(false);
            }
         }
         if (v instanceof CheckBox)
            ((CheckBox)v).setChecked(true);
         EditEventCalendarActivity.this.calendarId = calendarId;
         Intent   intent = new Intent();
         // The id goes back under the same extra key it came in on, so the caller reads and writes
         // one key.
         intent.putExtra(Events.CALENDAR_ID, EditEventCalendarActivity.this.calendarId);
         setResult(RESULT_OK, intent);
         finish();
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      settings = AppSettings.getInstance(this);
      typeface = settings.getPrimaryTypeface();
      // ActionBarを非表示にする。
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setSoftInputMode(
         WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED |
         WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      setContentView(R.layout.edit_event_calendar_activity);
      // On API 34 and above, the decor view and an InsetsPaddingListener are passed to ViewCompat.setOnApplyWindowInsetsListener.
      if (Build.VERSION.SDK_INT >= 34) {
         View decorView = getWindow().getDecorView();
         EditEventCalendarActivity$InsetsPaddingListener insetsListener = new EditEventCalendarActivity$InsetsPaddingListener();
         ViewCompat.setOnApplyWindowInsetsListener(decorView, insetsListener);
      }
      Intent   intent =  getIntent();
      // When the caller passes no calendar id, the default calendar from the settings is
      // preselected.
      calendarId = intent.getLongExtra(Events.CALENDAR_ID, settings.getDefaultCalendarId());
      titleView = (TextView)findViewById(R.id.title);
      saveButton = (Button)findViewById(R.id.save_button);
      cancelButton = (Button)findViewById(R.id.cancel_button);
      titleView.setText(R.string.select_calendar);
      saveButton.setText(R.string.abort);
      cancelButton.setText(R.string.ok);
      // Setting typefaces.
      titleView.setTypeface(typeface);
      saveButton.setTypeface(typeface);
      cancelButton.setTypeface(typeface);
      saveButton.setOnClickListener(new CancelResultClickListener(this));
      // This button is hidden, so the visible button, which cancels, and a tap on a calendar are
      // the ways to leave the screen.
      cancelButton.setVisibility(View.INVISIBLE);
      cancelButton.setOnClickListener(new ConfirmResultClickListener(this));
      calendarList = (LinearLayout)findViewById(R.id.calendar_list);
      // The current id is copied to a local because the loop's own calendarId local hides the
      // field inside the loop.
      long currentCalendarId = calendarId;
      LinearLayout.LayoutParams   paras = new  LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      LayoutInflater layoutInflater = LayoutInflater.from(this);
      ArrayList<AppSettings.CalendarInfo> calendars = AppSettings.getCalendars(this, -1);
      RefillsApplication application = (RefillsApplication)getApplication();
      Iterator<AppSettings.CalendarInfo> calendarIterator = calendars.iterator();
      while (calendarIterator.hasNext()) {
         AppSettings.CalendarInfo   calendar = calendarIterator.next();
         // Calendars below contributor access, which cannot have events written to them, are left
         // out of the list.
         if (calendar.accessLevel < Calendars.CAL_ACCESS_CONTRIBUTOR)
            continue;
         CheckBox checkBox = (CheckBox)layoutInflater.inflate(R.layout.task_menu_item_checkbox_task, null);
         checkBox.setText(calendar.calendarName);
         long   calendarId = calendar.calendarId;
         // The box text takes the color that the application object gives to this calendar.
         checkBox.setTextColor(application.getCalendarColor(calendarId));
         checkBox.setTypeface(typeface);
         calendarList.addView(checkBox, paras);
         // Only the box for the incoming calendar starts checked; if that calendar was filtered
         // out, no box is checked.
         if (currentCalendarId == calendarId)
            checkBox.setChecked(true);
         else
            checkBox.setChecked(false);
         // Each box gets its own listener that holds this calendar's id, because the loop variable
         // changes on the next pass.
         checkBox.setOnClickListener(new CalendarClickListener(calendarId));
      }
   }

   @Override
   public final void onStart() {
      super.onStart();
      ((RefillsApplication)getApplication()).notifyActivityStarted(this);
   }
}
