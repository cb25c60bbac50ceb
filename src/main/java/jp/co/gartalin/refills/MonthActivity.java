/*
 * Month screen of the calendar: it loads the month layout, wires a home button and five tabs, and
 * fills a ViewSwitcher with month grids built by makeView. Each tab shows its flash image on touch
 * down, hides it and plays an animation on touch up, and only that animation's end listener moves
 * to another screen. dispatchTouchEvent sees every touch before the child views and turns a long
 * enough horizontal drag into a one-month transition, using swipeState, lastTouchX, lastTouchY and
 * currentTime, which it shares with the base activity. onCreate creates the tabs that onResume
 * later re-styles with the typeface.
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

public class MonthActivity extends CalendarActivity implements ViewSwitcher.ViewFactory
{
    /**
     * Views and animations are looked up in onCreate and stay null until then, so the tab
     * listeners only work once onCreate has filled them.
     */
    public ImageButton homeButton = null;
    public Button dayTab = null;
    public Button weekTab = null;
    public Button monthTab = null;
    public Button taskTab = null;
    public Button settingsTab = null;
    /**
     * Overlay images shown while a tab is pressed, each paired with the tab of the same prefix.
     */
    public ImageView dayTabFlash = null;
    public ImageView weekTabFlash = null;
    public ImageView monthTabFlash = null;
    public ImageView taskTabFlash = null;
    public ImageView settingsTabFlash = null;



    /**
     * Each tab gets its own animation instance, even though all are loaded from the same resource,
     * because every instance carries a different end listener.
     */
    public Animation dayTabAnimation = null;
    public Animation weekTabAnimation = null;
    public Animation monthTabAnimation = null;
    public Animation taskTabAnimation = null;
    public Animation settingsTabAnimation = null;

    public LinearLayout headerLayout = null;
    /**
     * Its count is reloaded by loadCount on every onResume.
     */
    public TaskIncompletedIconView taskIcon = null;
    /**
     * Emptied by onPrepareRefresh, which does nothing while this is null.
     */
    public TreeMap cache = null;



    /**
     * Opens the editor for a new event at currentTime; the home button calls this too, so a shake
     * and a tap on home do the same thing.
     */
    @Override
    public final void onShakeGesture()
    {
        EditorActivity.launchNewEvent(this, currentTime.toMillis());
    }

    /**
     * Runs before the calendar refreshes and drops every cached entry, so nothing stored before
     * the refresh survives it.
     */
    @Override
    public final void onPrepareRefresh()
    {
        if (cache != null)
        {
            cache.clear();
        }
    }

    /**
     * swipeState is 0 while a drag is undecided, -1 once the drag has turned vertical, 1 after a
     * forward month switch and 2 after a backward one. DOWN and UP reset it to 0, and every event
     * not used for a switch goes to super so the child views keep working.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean consumed = false;
        int mx = 0;


        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts undecided and measures movement from the touch-down point.
                swipeState = 0;
                lastTouchX = (int) event.getX();
                lastTouchY = (int) event.getY();
                consumed = super.dispatchTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (swipeState != -1)
                {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int dx = Math.abs(x - lastTouchX);
                    int dy = Math.abs(y - lastTouchY);

                    // Vertical abandon is checked only while undecided: with titleHeight 40, a
                    // move of dx 15 and dy 50 sets -1, and the rest of the gesture passes straight
                    // to the children until UP.
                    if ((dx < dy) && (swipeState == 0))
                    {
                        // 縦方向の移動が閾値を超えたら横スワイプの判定をやめる.
                        if (titleHeight < dy)
                        {
                            swipeState = -1;
                            consumed = super.dispatchTouchEvent(event);
                            break;
                        }
                    }
                    // Horizontal travel below titleHeight is not yet a swipe; lastTouchX is left
                    // unchanged, so small moves add up against the same start point.
                    if (dx < titleHeight)
                    {
                        consumed = super.dispatchTouchEvent(event);
                        break;
                    }

                    // Past the threshold the current point becomes the new start, so a second
                    // switch in the same gesture needs another titleHeight of travel.
                    mx = lastTouchX;
                    lastTouchX = x;
                    lastTouchY = y;

                    boolean forward;

                    // The target is built on a copy, so currentTime stays unchanged unless the
                    // switch is accepted below; the copy steps back with previousDay and then
                    // moves by one month.
                    RefTime time = new RefTime();
                    time.copyFrom(currentTime);
                    time.previousDay();

                    // A right move goes back unless the last switch was already backward, and a
                    // left move goes forward unless it was already forward. For example, after a
                    // backward switch (state 2), a further 60 px right move falls to the else
                    // branch and is passed on, so one direction switches at most once until the
                    // finger reverses or lifts.
                    if ((0 < x - mx) && (swipeState != 2))
                    {
                        // ずらした
                        forward = false;
                        time.addMonths(-1);
                    }
                    else if ((x - mx < 0) && (swipeState != 1))
                    {
                        forward = true;
                        time.addMonths(1);
                    }
                    else
                    {
                        consumed = super.dispatchTouchEvent(event);
                        break;
                    }

                    // Switches only when the target year is from 1970 to 2036; outside that range
                    // the move is passed on and no transition happens.
                    int sw = time.time.year;
                    if ((1970 <= sw) && (sw < 2037))
                    {
                        CalendarView calView = (CalendarView)viewSwitcher.getCurrentView();
                        MotionEvent.obtainNoHistory(event);
                        // A copy of the event set to ACTION_CANCEL is fed to the visible view's
                        // gesture detector, so a press it was tracking is dropped before the view
                        // changes; the copy is recycled right after.
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        calView.gestureDetector.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();

                        // Records the direction for the checks above, then starts the animated
                        // transition; returning true keeps this move from reaching the children.
                        swipeState = forward ? 1 : 2;
                        viewMode = 0;
                        transitionTo(time, forward, false);
                        consumed = true;
                    }
                    else
                    {
                        consumed = super.dispatchTouchEvent(event);
                    }
                }
                else
                {
                    consumed = super.dispatchTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                // -1 marks that no touch point is active; the next DOWN stores real coordinates.
                lastTouchX = lastTouchY = -1;
                swipeState = 0;
                consumed = super.dispatchTouchEvent(event);
                break;

            default:
                consumed = super.dispatchTouchEvent(event);
                break;
        }
        return consumed;
    }

    /**
     * Called by the ViewSwitcher set up in onCreate to build each page; every page is a new
     * MonthGridView that fills the switcher's frame.
     */
    @Override
    public final View makeView()
    {
        MonthGridView monthGridView = new MonthGridView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                                                                             FrameLayout.LayoutParams.FILL_PARENT);
        monthGridView.setLayoutParams(layoutParams);
        return monthGridView;
    }

    /**
     * setContentView has to come before the findViewById calls below, and the switcher's factory
     * is set last, so the grids are created after the header and tabs exist.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.month_activity);

        // viewMode is 3 here and again in onNewIntent; dispatchTouchEvent sets it to 0 just before
        // a swipe transition.
        viewMode = 3;

        homeButton = (ImageButton)findViewById(R.id.home_btn);
        // Home does not wait for an animation; it goes straight to new-event editing.
        homeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onShakeGesture();
            }
        });

        dayTab = (Button)findViewById(R.id.mv_day_tab);
        dayTab.setTypeface(typeface);
        dayTabFlash = (ImageView)findViewById(R.id.mv_day_tab_flash);
        dayTabAnimation = AnimationUtils.loadAnimation(this, R.anim.refills_tab_always);
        // Returning true for DOWN and UP keeps those two actions from the button's own handling;
        // every other action returns false and leaves the flash as it is.
        dayTab.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent m)
            {
                switch (m.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    dayTabFlash.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    dayTabFlash.setVisibility(View.INVISIBLE);
                    dayTabFlash.startAnimation(dayTabAnimation);
                    break;
                default:
                    return false;
                }
                return true;
            }
        });
        // Navigation happens only when the flash animation ends, opening the first class name in
        // RefillsApplication.activityClassNames at currentTime.
        dayTabAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                CalendarHelper.openEvent(MonthActivity.this, RefillsApplication.activityClassNames[0], currentTime.toMillis());
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });


        weekTab = (Button)findViewById(R.id.mv_week_tab);
        weekTab.setTypeface(typeface);
        weekTabFlash = (ImageView)findViewById(R.id.mv_week_tab_flash);
        weekTabAnimation = AnimationUtils.loadAnimation(this, R.anim.refills_tab_always);
        weekTab.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent m)
            {
                switch (m.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    weekTabFlash.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    weekTabFlash.setVisibility(View.INVISIBLE);
                    weekTabFlash.startAnimation(weekTabAnimation);
                    break;
                default:
                    return false;
                }
                return true;
            }
        });
        // Same pattern as the day tab, but opening the second class name.
        weekTabAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                CalendarHelper.openEvent(MonthActivity.this, RefillsApplication.activityClassNames[1], currentTime.toMillis());
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });



        monthTab = (Button)findViewById(R.id.mv_month_tab);
        monthTab.setTypeface(typeface);
        monthTabFlash = (ImageView)findViewById(R.id.mv_month_tab_flash);
        monthTabAnimation = AnimationUtils.loadAnimation(this, R.anim.refills_tab_always);
        monthTab.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent m)
            {
                switch (m.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    monthTabFlash.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    monthTabFlash.setVisibility(View.INVISIBLE);
                    monthTabFlash.startAnimation(monthTabAnimation);
                    break;
                default:
                    return false;
                }
                return true;
            }
        });
        // Unlike the other tabs, this starts the MonthActivity in the calendar package directly,
        // passing currentTime under intent_key_display_time; REORDER_TO_FRONT with SINGLE_TOP
        // brings a running instance forward instead of stacking a new one.
        monthTabAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                Intent intent = new Intent(MonthActivity.this,
                                           jp.co.gartalin.refills.calendar.MonthActivity.class);
                intent.putExtra("intent_key_display_time",
                                currentTime.toMillis());
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });
        // Only the month tab gets the on background, marking it as the current view.
        monthTab.setBackgroundResource(R.drawable.refills_tab_on);



        taskTab = (Button)findViewById(R.id.mv_task_tab);
        taskTab.setTypeface(typeface);
        taskTabFlash = (ImageView)findViewById(R.id.mv_task_tab_flash);
        taskTabAnimation = AnimationUtils.loadAnimation(this, R.anim.refills_tab_always);
        taskTab.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent m)
            {
                switch (m.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    taskTabFlash.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    taskTabFlash.setVisibility(View.INVISIBLE);
                    taskTabFlash.startAnimation(taskTabAnimation);
                    break;
                default:
                    return false;
                }
                return true;
            }
        });
        // The task tab opens TaskListActivity by class name at currentTime.
        taskTabAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                CalendarHelper.openEvent(MonthActivity.this, TaskListActivity.class.getName(), currentTime.toMillis());
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });


        settingsTab = (Button)findViewById(R.id.mv_settings_tab);
        settingsTab.setTypeface(typeface);
        settingsTabFlash = (ImageView)findViewById(R.id.mv_settings_tab_flash);
        settingsTabAnimation = AnimationUtils.loadAnimation(this, R.anim.refills_tab_always);
        settingsTab.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent m)
            {
                switch (m.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    settingsTabFlash.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    settingsTabFlash.setVisibility(View.INVISIBLE);
                    settingsTabFlash.startAnimation(settingsTabAnimation);
                    break;
                default:
                    return false;
                }
                return true;
            }
        });
        // The settings tab stays on this screen and shows the main menu dialog once its animation
        // ends.
        settingsTabAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                MainMenuDialog mainMenudiaglog = new MainMenuDialog(MonthActivity.this);
                mainMenudiaglog.show();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });


        taskIcon = (TaskIncompletedIconView)findViewById(R.id.mv_task_icon);




        // The header controls are made non-focusable, so key focus does not land on them.
        homeButton.setFocusable(false);
        dayTab.setFocusable(false);
        weekTab.setFocusable(false);
        monthTab.setFocusable(false);
        taskTab.setFocusable(false);
        settingsTab.setFocusable(false);


        headerLayout = (LinearLayout)findViewById(R.id.header_layout);

        viewSwitcher = (ViewSwitcher)findViewById(R.id.switcher);
        viewSwitcher.setFactory(this);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // The typeface is reloaded from settings and applied to all five tabs only while
        // viewsInitialized is false; onCreate applied whatever typeface held at that earlier
        // point.
        if (viewsInitialized == false)
        {
            typeface = settings.getPrimaryTypeface();
            dayTab.setTypeface(typeface);

            weekTab.setTypeface(typeface);
            monthTab.setTypeface(typeface);
            taskTab.setTypeface(typeface);
            settingsTab.setTypeface(typeface);

        }

        // Runs on every resume, not only the first.
        taskIcon.loadCount();
    }

    @Override
    public final void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A reused instance gets viewMode reset to 3, the value onCreate sets.
        viewMode = 3;
    }

}
