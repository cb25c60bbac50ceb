/*
 * Runs the one-day schedule screen. Days are shown through a ViewSwitcher whose factory creates
 * DayView pages. `dispatchTouchEvent` turns a horizontal drag into a move to the previous or next
 * day via `transitionTo`. Each bottom button shows a highlight on touch-down and starts a fade-out
 * on touch-up, and the end of that fade opens its screen. The back button and the shake gesture
 * both open the editor, for an appointment over the edit range when `isEditing` is set and for a
 * new event at the current day otherwise.
 */
package jp.co.gartalin.refills;

import app.ui.CalendarActivity;
import app.ui.CalendarHelper;
import app.ui.MainMenuDialog;
import app.ui.RefTime;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.util.TreeMap;

/**
 * このActivityは1日単位でのスケジュール管理画面を担当します。
 */
public class DayActivity extends CalendarActivity implements ViewSwitcher.ViewFactory
{

   public ImageButton calendarTabButton = null;
   public Button      calendarButton    = null;
   public Button      noteButton        = null;
   public Button      memoButton        = null;
   public Button      taskButton        = null;
   public Button      moreButton        = null;
   public ImageView   calendarHighlight = null;
   public ImageView   noteHighlight     = null;
   public ImageView   memoHighlight     = null;
   public ImageView   taskHighlight     = null;
   public ImageView   moreHighlight     = null;
   public Animation   calendarAnimation = null;
   public Animation   noteAnimation     = null;
   public Animation   memoAnimation     = null;
   public Animation   taskAnimation     = null;
   public Animation   moreAnimation     = null;

   public LinearLayout containerLayout = null;
   /**
    * Shows the count of incomplete tasks; it is reloaded on every resume.
    */
   public TaskIncompletedIconView taskIconView = null;

   /**
    * Together with editStartTime and editEndTime, this chooses between an appointment over that
    * range and a new event in `onShakeGesture`; `onCreate` resets all three to not-editing and -1.
    */
   public boolean  isEditing  = false;
   public long  editStartTime = -1;
   public long  editEndTime = -1;

   /**
    * May be null, which is why `onPrepareRefresh` checks it before clearing.
    */
   public TreeMap   eventCache = null;

   @Override
   public final void onShakeGesture() {
      // The editor gets the saved start and end millis when editing; otherwise it gets only the
      // shown day's time.
      if (isEditing)
         EditorActivity.launchAppointment(this, editStartTime, editEndTime);
      else {
         EditorActivity.launchNewEvent(this, currentTime.toMillis());
      }
   }

   @Override
   public final void onPrepareRefresh() {
      // Dropping cached events before a refresh makes the next draw fetch them again.
      if (eventCache != null)
         eventCache.clear();
   }

   /**
    * Turns a horizontal drag into a day change. lastTouchX and lastTouchY hold the
    * last anchor x and y. swipeState is the gesture state: 0 undecided, -1 vertical, 1 after
    * a next-day turn, 2 after a previous-day turn.
    */
   @Override
   public final boolean dispatchTouchEvent (MotionEvent event) {
      // Every branch ends by passing the event to the superclass unless a day change was made, so
      // taps and vertical scrolls still reach the child views.
      switch (event.getAction()) {
         case MotionEvent.ACTION_UP: {
            // Clearing the anchor and the state on lift makes every gesture start undecided.
            lastTouchX = -1;
            lastTouchY = -1;
            swipeState = 0;
            break;
         }
         case MotionEvent.ACTION_DOWN: {
            swipeState = 0;
            lastTouchX = (int)event.getX();
            lastTouchY = (int)event.getY();
            break;
         }
         case MotionEvent.ACTION_MOVE: {
            // After a drag is judged vertical (-1), later moves are ignored until the next DOWN or
            // UP.
            if (swipeState != -1) {
               int x = (int)event.getX();
               int y = (int)event.getY();

               // Both differences are measured from the anchor, which moves to the current point
               // each time a horizontal step passes the threshold.
               int wDiff = Math.abs(x - lastTouchX);
               int mDiff = Math.abs(y - lastTouchY);

               // 動きが縦スクロールだった場合対処する。
               if ((wDiff < mDiff) && (swipeState == 0)) {
                  // The drag is marked vertical only if it moves farther than titleHeight
                  // vertically while still undecided; a shorter vertical wobble leaves it
                  // undecided.
                  if (this.titleHeight < mDiff)
                        swipeState = -1;
               } else if (wDiff >= this.titleHeight) {
                  // 動きが横スクロールだった場合対処する。
                  int   previousPosition = lastTouchX;
                  // The anchor moves even when no day change follows, so the next move is measured
                  // from this point.
                  lastTouchX = x;
                  lastTouchY = y;
                  RefTime newTime = new RefTime();
                  newTime.copyFrom(currentTime);
                  // A positive delta is a drag to the right (previous day) and a negative delta is
                  // a drag to the left (next day). For example, with titleHeight 30, a drag from
                  // x=100 to x=140 with y steady gives delta +40, which moves back one day and
                  // sets swipeState to 2.
                  int   delta = x - previousPosition;
                  boolean isRight;

                  // State 2 blocks a second previous-day turn in the same gesture, so a continued
                  // rightward drag does not change the day again.
                  if (delta > 0 && swipeState != 2) {
                     // 前ページに移る場合
                     newTime.subtractDays(1);
                     isRight = false;
                  } else {
                     // A zero delta, or a leftward drag after a next-day turn (state 1), goes to
                     // the superclass without changing the day.
                     if (delta >= 0 || swipeState == 1) {
                        return super.dispatchTouchEvent(event);
                     }
                     // 次ページに移る場合
                     newTime.addDays(1);
                     isRight = true;
                  }
                  // 現在の表示日付、及びページを更新する。
                  if (newTime.time.year >= 1970 && newTime.time.year < 2037) {
                     // The day changes only when the new year is between 1970 and 2036; outside
                     // that range the event goes to the superclass and the day stays the same.
                     swipeState = isRight?1:2;
                     lastTouchX = x;
                     lastTouchY = y;
                     // Returning true consumes this move so the child views do not also scroll.
                     transitionTo(newTime, isRight, false);
                     return true;
                  }
               }
            }
            break;
         }
      }
      return super.dispatchTouchEvent(event);
   }

   @Override
   public final View makeView () {
      // ViewSwitcher calls this factory to build its pages; each one is a DayView that fills the
      // container.
      View   view = new DayView(this);
      view.setLayoutParams(new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
      return view;
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.day_activity);
      // Set before any view is built so that shared code sees this screen's mode.
      viewMode = 3;
      isEditing = false;
      editStartTime = -1;
      editEndTime = -1;
      calendarTabButton = (ImageButton)findViewById(R.id.back_button);
      // The back button opens the editor through the same path as a shake.
      calendarTabButton.setOnClickListener(new View.OnClickListener() {
         public void onClick (View v) {
            onShakeGesture();
         }
      });
      calendarButton = (Button)findViewById(R.id.calendar_button);
      calendarButton.setTypeface(typeface);
      calendarHighlight = (ImageView)findViewById(R.id.calendar_highlight);
      calendarAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
      // Returning true for DOWN and UP stops the Button's own handling of them; every other action
      // returns false and goes to the Button.
      calendarButton.setOnTouchListener(new View.OnTouchListener() {
         public boolean  onTouch (View v, MotionEvent event) {
       switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN: {
                  calendarHighlight.setVisibility(View.VISIBLE);
                  break;
               }
               case MotionEvent.ACTION_UP: {
                  calendarHighlight.setVisibility(View.INVISIBLE);
                  calendarHighlight.startAnimation(calendarAnimation);
                  break;
               }
               default:
                  return false;
       }
       return true;
         }
      });
      // Navigation happens when the fade finishes, not on the touch itself, so the highlight fade
      // is seen before the screen changes.
      calendarAnimation.setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationStart (Animation animation) {
         }
         public void onAnimationEnd (Animation animation) {
            Intent   intent = new Intent(DayActivity.this, jp.co.gartalin.refills.calendar.DayActivity.class);
            intent.putExtra("intent_key_display_time", currentTime.toMillis());
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing calendar DayActivity forward
            // instead of stacking a new one, and `onNewIntent` delivers the display time to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
         }
         public void onAnimationRepeat (Animation animation) {
         }
      });
      // Only the calendar button gets the button_bottom background here.
      calendarButton.setBackgroundResource(R.drawable.button_bottom);
      noteButton = (Button)findViewById(R.id.note_button);
      noteButton.setTypeface(typeface);
      noteHighlight = (ImageView)findViewById(R.id.note_highlight);
      noteAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
      noteButton.setOnTouchListener(new View.OnTouchListener() {
         public boolean  onTouch (View v, MotionEvent event) {
           switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN: {
                  noteHighlight.setVisibility(View.VISIBLE);
                  break;
               }
               case MotionEvent.ACTION_UP: {
                  noteHighlight.setVisibility(View.INVISIBLE);
                  noteHighlight.startAnimation(noteAnimation);
                  break;
               }
               default:
                  return false;
         }
          return true;
         }
      });
      noteAnimation.setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationStart (Animation animation) {
         }
         public void onAnimationEnd (Animation animation) {
            // Opens the activity named at index 1 of activityClassNames for the shown day; the
            // memo button uses index 2 the same way.
            CalendarHelper.openEvent(DayActivity.this, RefillsApplication.activityClassNames[1], currentTime.toMillis());
         }
         public void onAnimationRepeat (Animation animation) {
         }
      });
      memoButton = (Button)findViewById(R.id.memo_button);
      memoButton.setTypeface(typeface);
      memoHighlight = (ImageView)findViewById(R.id.memo_highlight);
      memoAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
      memoButton.setOnTouchListener(new View.OnTouchListener() {
         public boolean  onTouch (View v, MotionEvent event) {
           switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN: {
                  memoHighlight.setVisibility(View.VISIBLE);
                  break;
               }
               case MotionEvent.ACTION_UP: {
                  memoHighlight.setVisibility(View.INVISIBLE);
                  memoHighlight.startAnimation(memoAnimation);
                  break;
               }
               default:
                  return false;
         }
          return true;
         }
      });
      memoAnimation.setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationStart (Animation animation) {
         }
         public void onAnimationEnd (Animation animation) {
            CalendarHelper.openEvent(DayActivity.this, RefillsApplication.activityClassNames[2], currentTime.toMillis());
         }
         public void onAnimationRepeat (Animation animation) {
         }
      });
      taskButton = (Button)findViewById(R.id.task_button);
      taskButton.setTypeface(typeface);
      taskHighlight = (ImageView)findViewById(R.id.task_highlight);
      taskAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
      taskButton.setOnTouchListener(new View.OnTouchListener() {
         public boolean  onTouch (View v, MotionEvent event) {
           switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN: {
                  taskHighlight.setVisibility(View.VISIBLE);
                  break;
               }
               case MotionEvent.ACTION_UP: {
                  taskHighlight.setVisibility(View.INVISIBLE);
                  taskHighlight.startAnimation(taskAnimation);
                  break;
               }
               default:
                  return false;
         }
          return true;
         }
      });
      taskAnimation.setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationStart (Animation animation) {
         }
         public void onAnimationEnd (Animation animation) {
            // Opens the task list at the shown day's time.
            CalendarHelper.openEvent(DayActivity.this, TaskListActivity.class.getName(), currentTime.toMillis());
         }
         public void onAnimationRepeat (Animation animation) {
         }
      });
      moreButton = (Button)findViewById(R.id.more_button);
      moreButton.setTypeface(typeface);
      moreHighlight = (ImageView)findViewById(R.id.more_highlight);
      moreAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
      moreButton.setOnTouchListener(new View.OnTouchListener() {
         public boolean  onTouch (View v, MotionEvent event) {
           switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN: {
                  moreHighlight.setVisibility(View.VISIBLE);
                  break;
               }
               case MotionEvent.ACTION_UP: {
                  moreHighlight.setVisibility(View.INVISIBLE);
                  moreHighlight.startAnimation(moreAnimation);
                  break;
               }
               default:
                  return false;
         }
          return true;
         }
      });
      moreAnimation.setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationStart (Animation animation) {
         }
         public void onAnimationEnd (Animation animation) {
            // The "more" button opens the main menu dialog instead of another screen.
            new MainMenuDialog(DayActivity.this).show();
         }
         public void onAnimationRepeat (Animation animation) {
         }
      });
      taskIconView = (TaskIncompletedIconView)findViewById(R.id.task_incomplete_icon);
      // ボタンがFocusをとらないようにする。
      calendarTabButton.setFocusable(false);
      // Each bottom button is made non-focusable.
      calendarButton.setFocusable(false);
      noteButton.setFocusable(false);
      memoButton.setFocusable(false);
      taskButton.setFocusable(false);
      moreButton.setFocusable(false);
      containerLayout = (LinearLayout)findViewById(R.id.container_layout);
      // Viewswitcherを設定
      viewSwitcher = (ViewSwitcher)findViewById(R.id.container_flipper);
      // `setFactory` makes the switcher call `makeView` to create the two pages it flips between,
      // so it must run after setContentView has produced the switcher.
      viewSwitcher.setFactory(this);
   }

   /**
    * Results from activities started by this screen are ignored.
    */
   @Override
   public final void onActivityResult (int requestCode, int resultCode, Intent data) {
      // Do nothing.
   }

   @Override
   public final void onResume () {
      super.onResume();
      // The primary typeface is read from the settings again and put on the five text buttons only
      // while viewsInitialized is false; the image back button takes no typeface.
      if (!viewsInitialized) {
         // フォントの取得
         typeface = settings.getPrimaryTypeface();
         calendarButton.setTypeface(typeface);
         noteButton.setTypeface(typeface);
         memoButton.setTypeface(typeface);
         taskButton.setTypeface(typeface);
         moreButton.setTypeface(typeface);
      }
      // The incomplete-task count is reloaded on every resume so it reflects changes made on other
      // screens.
      taskIconView.loadCount();
   }
}
