/*
 * Week screen built from a ViewSwitcher of WeekView children, a horizontal swipe that moves the
 * shown week by seven days, an add button and a five-tab bar. dispatchTouchEvent reads swipes
 * before the children see them, keeping lastTouchX, lastTouchY and swipeState across events, and
 * hands the new time to transitionTo. Each tab shows a highlight on press and fades it on release,
 * and its action runs from the fade's end listener. onResume applies the settings typeface while
 * views are not initialized and reloads the unfinished-task count.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.util.TreeMap;

//週表示アクティビティ
public class WeekActivity extends CalendarActivity implements ViewSwitcher.ViewFactory{
// メン機能 start
    public ImageButton addButton = null;
    /**
     * Each tab has a button, a highlight image shown while pressed, and its own fade-out animation
     * whose end starts the tab's action. All of them are assigned in onCreate.
     */
    public Button taskTabButton = null;
    public Button calendarTabButton = null;
    public Button memoTabButton = null;
    public Button taskListTabButton = null;
    public Button settingsTabButton = null;
    public ImageView taskTabHighlight = null;
    public ImageView calendarTabHighlight = null;
    public ImageView memoTabHighlight = null;
    public ImageView taskListTabHighlight = null;
    public ImageView settingsTabHighlight = null;
    public Animation taskTabAnimation = null;
    public Animation calendarTabAnimation = null;
    public Animation memoTabAnimation = null;
    public Animation taskListTabAnimation = null;
    public Animation settingsTabAnimation = null;
    public LinearLayout contentLayout = null;
// メン機能 end

@Override
public final void onShakeGesture() { EditorActivity.launchNewEvent(this, this.currentTime.toMillis()); }


@Override
public final void onPrepareRefresh() {
// Drops every cached entry before a refresh. The field starts null, so the check is needed.
if(this.eventCache != null) {
    this.eventCache.clear();
}
     }
    /**
     * Assigned in onCreate and asked to reload its count on every resume.
     */
    public TaskIncompletedIconView taskIncompleteIcon = null;


// 指操作の判断 start

    public TreeMap eventCache = null;
    // dispatchTouchEvent(public boolean dispatchTouchEvent (MotionEvent event);)関数は、タッチされた動作、つまり、触ったり、
    //持ち上がったり、滑ったりした場合に起動する。これが触るアクションか、持ち上がるアクションか、あるいはスリップ操作するアクションかを判断する。
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event)
    {
        //タッチやらメソッドに起動されてると、起動された具体的な操作、
        // つまるお操作の具体的なタイプに対して、その操作の前のX座標やらY座標を取得します。
        int action = event.getAction();
        // forward ends true for a step to the next week and false for the previous week. It is also
        // the direction passed to transitionTo.
        boolean forward = true;
        // Only DOWN, UP and MOVE are handled here. A MOVE that steps a week is consumed, and every
        // other event goes on to super.
        switch(action)
        {
            // lastTouchX and lastTouchY hold the last X and Y.
            // swipeState is the gesture state: 0 undecided, -1 vertical, 1 after a
            // forward step, 2 after a backward step.
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts undecided and is measured from the touch point.
                swipeState = 0;
                lastTouchX = (int)event.getX();
                lastTouchY = (int)event.getY();
                break;
            case MotionEvent.ACTION_UP:

                // -1 clears the start point until the next DOWN sets it again.
                lastTouchX = -1;
                lastTouchY = -1;
                swipeState = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture is judged vertical, the rest of it is left to the children.
                if( swipeState == -1) {
                       break;}

                int x = (int)event.getX();
                int y = (int)event.getY();
                // Distances are measured from the last accepted point, which is the DOWN point
                // only until the first accepted move.
                int dx = Math.abs(x - lastTouchX);
                int dy = Math.abs(y - lastTouchY);
                // While undecided and mostly vertical, the gesture is locked vertical only after
                // dy passes titleHeight. Smaller moves wait for more input.
                if(dx < dy && swipeState == 0){
                    if(titleHeight < dy) {
                        swipeState = -1;
                    }
                    break;
                }   else
                if(dx < titleHeight) {
                    break;
                }
                // The reference point moves here even if the step below is refused, so the next
                // move is measured from this point.
                int lastX = lastTouchX;
                lastTouchX = x;
                lastTouchY = y;
                RefTime refTime = new RefTime();
                refTime.copyFrom(currentTime);
                // A finger moving right shows the previous week, unless this gesture already
                // stepped backward. Example with titleHeight 50: DOWN at x 300, then MOVE to 380,
                // gives dx 80, so the week goes back and swipeState becomes 2. A further MOVE to
                // 460 is refused, while a MOVE back to 300 steps forward and sets swipeState to 1.
                if( x - lastX
                         > 0  && swipeState != 2){
                    refTime.subtractDays(7);
                    forward = false;
                }else{
                    // A leftward move steps forward unless this gesture already stepped forward. A
                    // move with no horizontal change never steps.
                    if((x - lastX) >= 0 || swipeState == 1) {
                        break;
                    }
                    refTime.addDays(7);
                }
                // Target weeks outside the years 1970 to 2036 are refused, and the shown week
                // stays as it is.
                if(refTime.time.year < 1970 || refTime.time.year >= 2037){
                    break;
                }
                int state;
                if(forward){
                    state = 1;
                }
                else{
                    state = 2;
                }
                // Records this step's direction so the same direction cannot repeat before the
                // next DOWN.
                swipeState = state;
                // A week step sets viewMode to 0, while onCreate and onNewIntent set it to 3.
                viewMode = 0;
                lastTouchX = x;
                lastTouchY = y;
                // Returning true keeps this MOVE from the children while the switcher changes
                // weeks.
                transitionTo(refTime, forward, false);
                return true;}

        // Events not consumed above, including refused moves, reach the views as usual.
        return super.dispatchTouchEvent(event);
    }
// 指操作の判断 end


// ビュー作成メソッド start
    @Override
    public final View makeView() {
        // Called by the ViewSwitcher for each child. Each WeekView fills the switcher.
        WeekView weekview = new WeekView(this);
        // Each child fills the switcher in both directions.
        weekview.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        return weekview;
    }
// ビュー作成メソッド end

// オンクリェートメソッド start
@Override
public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Every findViewById below looks in this layout, so it must be set first.
        setContentView(R.layout.week_activity);
        viewMode = 3;

        //メニュー再定義
        addButton = (ImageButton)findViewById(R.id.week_add_button);
        // Tapping add does the same as a shake: the editor opens for a new event at currentTime.
        addButton.setOnClickListener(new android.view.View.OnClickListener()
        {

            public final void onClick(View view)
            {
                onShakeGesture();
            }


        });
        taskTabButton = (Button)findViewById(R.id.week_task_tab);
        taskTabButton.setTypeface(typeface);
        taskTabHighlight = (ImageView)findViewById(R.id.week_task_tab_highlight);
        // Each tab loads its own Animation instance, so each end listener belongs to exactly one
        // tab.
        taskTabAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
        // Down shows the highlight. Up hides it and starts the
        // animation. Other actions are not consumed. The tab acts only when the animation ends, so
        // the press effect plays out first.
        taskTabButton.setOnTouchListener(new android.view.View.OnTouchListener()
        {
            public final boolean onTouch(View view, MotionEvent event){
                     boolean handled;
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            taskTabHighlight.setVisibility(View.VISIBLE);
                            handled = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            taskTabHighlight.setVisibility(View.INVISIBLE);
                            taskTabHighlight.startAnimation(taskTabAnimation);
                            handled = true;
                            break;
                        default:
                            handled = false;
                        break;
                }


                return handled;
            }
        });
        taskTabAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener(){

            public final void onAnimationEnd(Animation animation)
            {
                // Opens the screen named at index 0 of activityClassNames and passes the shown
                // time.
                CalendarHelper.openEvent(WeekActivity.this, RefillsApplication.activityClassNames[0], currentTime.toMillis());
            }

            public final void onAnimationRepeat(Animation animation) { }

            public final void onAnimationStart(Animation animation) {}


           }
       );


           // The calendar tab follows the same press-and-fade pattern as the task tab.
           calendarTabButton = (Button)findViewById(R.id.week_calendar_tab);
           calendarTabButton.setTypeface(typeface);
           calendarTabHighlight = (ImageView)findViewById(R.id.week_calendar_tab_highlight);
           calendarTabAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
           calendarTabButton.setOnTouchListener(new android.view.View.OnTouchListener(){
                 public final boolean onTouch(View view , MotionEvent event){
                boolean handled;
                switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    calendarTabHighlight.setVisibility(View.VISIBLE);
                    handled = true;
                    break;

                case MotionEvent.ACTION_UP:
                    calendarTabHighlight.setVisibility(View.INVISIBLE);
                    calendarTabHighlight.startAnimation(calendarTabAnimation);
                    handled = true;
                    break;
                default:     handled = false;
                     break;

            }
           return handled;
                 }
       });
       calendarTabAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
           @Override
           public void onAnimationStart(Animation animation) {

           }

           public final void onAnimationEnd(Animation animation)
           {
               // Targets the WeekActivity in the calendar package, a different class from this
               // one, with the shown time as an extra.
               Intent intent = new Intent(WeekActivity.this, jp.co.gartalin.refills.calendar.WeekActivity.class);
               intent.putExtra("intent_key_display_time", currentTime.toMillis());
               // An existing instance is brought forward instead of being stacked again.
               intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
               startActivity(intent);
           }

           public final void onAnimationRepeat(Animation animation) { }

       }
      );
        // Gives the calendar tab the selected look on this screen.
        calendarTabButton.setBackgroundResource(R.drawable.nav_week_selected);
                // Memo tab: same pattern, ending in the screen at index 2 of activityClassNames.
                memoTabButton = (Button)findViewById(R.id.week_memo_tab);
                memoTabButton.setTypeface(typeface);
                memoTabHighlight = (ImageView)findViewById(R.id.week_memo_tab_highlight);
                memoTabAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
                memoTabButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public final boolean onTouch(View view, MotionEvent event)
                        {
                            boolean handled;
                            switch(event.getAction()){
                                case MotionEvent.ACTION_DOWN:
                                    memoTabHighlight.setVisibility(View.VISIBLE);
                                    handled = true;
                                    break;

                                case MotionEvent.ACTION_UP:
                                    memoTabHighlight.setVisibility(View.INVISIBLE);
                                    memoTabHighlight.startAnimation(memoTabAnimation);
                                    handled = true;
                                    break;
                                default:
                                    handled = false;
                            }
                            return handled;

                        }



                    }
                );
                memoTabAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                            public final void onAnimationEnd(Animation animation)
                            {

                                CalendarHelper.openEvent(WeekActivity.this, RefillsApplication.activityClassNames[2], currentTime.toMillis());
                            }

                            public final void onAnimationRepeat(Animation animation){ }

                            public final void onAnimationStart(Animation animation){}


                 }
               );


                // Task-list tab: same pattern, opening TaskListActivity by its class name.
                taskListTabButton = (Button)findViewById(R.id.week_task_list_tab);
                taskListTabButton.setTypeface(typeface);
                taskListTabHighlight = (ImageView)findViewById(R.id.week_task_list_tab_highlight);
                taskListTabAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
                taskListTabButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                            public final boolean onTouch(View view, MotionEvent event)
                            {
                                boolean handled;
                               switch( event.getAction()){
                                   case MotionEvent.ACTION_DOWN:
                                       taskListTabHighlight.setVisibility(View.VISIBLE);
                                       handled = true;
                                       break;

                                   case MotionEvent.ACTION_UP:
                                       taskListTabHighlight.setVisibility(View.INVISIBLE);
                                       taskListTabHighlight.startAnimation(taskListTabAnimation);
                                       handled = true;
                                       break;
                                   default:
                                       handled = false;
                               }
                               return handled;

                            }
                         }
            );
                   taskListTabAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                           public final void onAnimationEnd(Animation animation)
                           {
                               CalendarHelper.openEvent(WeekActivity.this, TaskListActivity.class.getName(), currentTime.toMillis());
                           }

                           public final void onAnimationRepeat(Animation animation){}

                           public final void onAnimationStart(Animation animation){}
                   }


                  );

               // Settings tab: same pattern, but its fade ends in the main menu dialog rather than
               // in a new screen.
               settingsTabButton = (Button)findViewById(R.id.week_settings_tab);
               settingsTabButton.setTypeface(typeface);
               settingsTabHighlight = (ImageView)findViewById(R.id.week_settings_tab_highlight);
               settingsTabAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_animation);
               settingsTabButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                   public final boolean onTouch(View view, MotionEvent event)
                           {
                               boolean handled;
                               switch(event.getAction()){
                               case MotionEvent.ACTION_DOWN:
                                   settingsTabHighlight.setVisibility(View.VISIBLE);
                                   handled = true;
                                   break;

                               case MotionEvent.ACTION_UP:
                                   settingsTabHighlight.setVisibility(View.INVISIBLE);
                                   settingsTabHighlight.startAnimation(settingsTabAnimation);
                                   handled = true;
                                   break;
                               default:
                                   handled = false;
                               }
                               return handled;
                           }
               }
        );
              settingsTabAnimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                          public final void onAnimationEnd(Animation animation)
                          {
                              (new MainMenuDialog(WeekActivity.this)).show();
                          }

                          public final void onAnimationRepeat(Animation animation){}
                          public final void onAnimationStart(Animation animation){}

                  }
              );

        // Shows the count of unfinished tasks, which onResume reloads.
        taskIncompleteIcon = (TaskIncompletedIconView)findViewById(R.id.week_task_incomplete_icon);
        addButton.setFocusable(false);
        taskTabButton.setFocusable(false);
        calendarTabButton.setFocusable(false);
        memoTabButton.setFocusable(false);
        taskListTabButton.setFocusable(false);
        settingsTabButton.setFocusable(false);
        contentLayout = (LinearLayout)findViewById(R.id.week_content_layout);

     viewSwitcher = (ViewSwitcher)findViewById(R.id.week_switcher);
     // setFactory asks makeView for the switcher's children right away, so the switcher has its
     // WeekViews as soon as onCreate ends.
     viewSwitcher.setFactory(this);

     }

// オンクリェートメソッド end
@Override
public final void onNewIntent(Intent intent)
       {
           // A reused instance, such as one brought forward by the calendar tab's SINGLE_TOP and
           // REORDER_TO_FRONT flags, gets viewMode 3 as in onCreate.
           super.onNewIntent(intent);
           viewMode = 3;
       }



   @Override
   public final void onResume()
       {
           super.onResume();
           // While views are not initialized, the typeface is read from settings and applied to
           // the five tab buttons. The add button is an ImageButton and takes no typeface.
           if(!viewsInitialized)
           {
               typeface = settings.getPrimaryTypeface();
               taskTabButton.setTypeface(typeface);
               calendarTabButton.setTypeface(typeface);
               memoTabButton.setTypeface(typeface);
               taskListTabButton.setTypeface(typeface);
               settingsTabButton.setTypeface(typeface);
           }
           // Runs on every resume, not only the first.
           taskIncompleteIcon.loadCount();

       }

}
