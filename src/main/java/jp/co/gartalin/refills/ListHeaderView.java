/*
 * Shows one task list's tasks, or the names of all task lists when the current listId does not
 * resolve to a list, inside a themed header layout with a title, a date line and two "more" scroll
 * buttons. The constructor picks a task repository from the settings and calls applyLayout, which
 * sizes the rows from the theme and builds the view tree; refreshList then chooses
 * CheckableItemAdapter or ListNameAdapter for the drag-and-drop list. Horizontal swipes go through
 * ListGestureListener, which keeps its drag state in the savedOffset, savedTop and savedIndex
 * fields of TaskListActivity and asks that activity to switch lists; onTouchEvent clears that
 * state on ACTION_UP. ListScrollListener keeps the date line and the two buttons in step with the
 * visible rows.
 */
package jp.co.gartalin.refills;

import store.TaskRepository;
import app.ui.GoogleTaskStore;
import app.ui.RefillsTaskStore;
import app.ui.Task2;
import app.ui.TaskList2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Public fields here are shared state: the inner adapters and listeners read the sizes, colors and
 * typefaces on every bind, so values changed by applyLayout show on the next redraw or refresh.
 */
public final class ListHeaderView extends LinearLayout {
	public final Activity activity;
    /**
     * Stays null when the host activity is not a TaskListActivity; the gesture, checkbox and
     * bottom-button code all return early in that case, and refreshList falls back to fixed sort
     * values.
     */
    public TaskListActivity taskActivity;
    
	public TextView titleView = null;
	public TextView dateView = null;
	public TaskListDragnDropListView listView = null;
    /**
     * refreshList looks this id up in the repository: a match shows that list's tasks, and no
     * match shows the names of all lists.
     */
    public long listId = 0;
    public String listName = null;
    public float textSize = 0;
    /**
     * Pixel height of one row, derived in applyLayout from the theme's task rectangle and the
     * rows-per-page setting.
     */
    public int rowHeight = 0;
    public int textColor = 0;
    public Typeface primaryTypeface = null;
    public Typeface secondaryTypeface = null;

    public Button topButton = null;
    public Button bottomButton = null;

    /**
     * Created in the constructor after applyLayout, and fed every touch event by onTouchEvent.
     */
    public final GestureDetector gestureDetector;
    public final TaskRepository repository;
    public final AppSettings settings;
        
     /**
      * Turns horizontal drags over the list into list switches on TaskListActivity, ignoring every
      * other gesture.
      */
     public final class ListGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // The down point becomes the anchor from which onScroll measures travel.
            if (taskActivity != null) {
                // リストでの最初のYとXを保存
                taskActivity.savedOffset = (int) e.getX();
                taskActivity.savedTop = (int) e.getY();
            }
            // Returning false keeps the down event from being claimed by this listener.
            return false;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
        @Override
        public void onLongPress(MotionEvent e) {
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // As used here, savedIndex tracks one drag. 0 means no switch yet, -1 means swiping
            // is cancelled until ACTION_UP, 1 means it already switched forward, and 2 means it
            // already switched backward. Example with threshold 50 and a down at x=200: moving to
            // 260 switches backward and sets 2. Coming back to 200 then switches forward once.
            if (taskActivity == null) {
                return false;
            } else if (e1 == null || e2 == null || taskActivity.savedIndex == -1) {
            	return false;
            }
            // 横スワイプでタスクリストを切り替える
            gestureDetector.setIsLongpressEnabled(false);
            int x = (int) e2.getX();
            int y = (int) e2.getY();
            // Offsets are measured from the anchor in savedOffset/savedTop. That anchor is the
            // down point until a switch happens, and the point of the last switch after that. So
            // each further switch in one drag needs another full dimension_px of travel.
            int deltaX = Math.abs(x - taskActivity.savedOffset);
            int deltaY = Math.abs(y - taskActivity.savedTop);
            // A mostly vertical move is only checked before the first switch. Once savedIndex is
            // 1 or 2, vertical drift no longer cancels the gesture.
            if (deltaX < deltaY && taskActivity.savedIndex == 0) {
                // 縦方向の移動が閾値を超えたらスワイプを無効にする
                if (taskActivity.dimension_px < deltaY) {
                    // With -1 stored, every later onScroll call of this drag returns early at the
                    // null check until onTouchEvent resets the state on ACTION_UP.
                    taskActivity.savedIndex = -1;
                }
                return false;
            }
            // Example with dimension_px 50: a horizontal travel of 30 returns here and keeps the
            // old anchor, while 55 goes on to a switch.
            if (deltaX < taskActivity.dimension_px) {
                return false;
            }
            // The previous anchor is kept only to learn the direction; the anchor itself moves to
            // the current point before the direction checks.
            int lastX = taskActivity.savedOffset;
            taskActivity.savedOffset = x;
            taskActivity.savedTop = y;
            boolean forward;
            // Moving right (x grows) goes to the previous list and moving left goes to the next.
            // The savedIndex check allows only one switch per direction until the direction
            // reverses or the finger lifts.
            if (lastX < x && taskActivity.savedIndex != 2) {
                taskActivity.savedIndex = 2;
                forward = false;
            } else {
                // Reaching here with lastX < x means a backward switch already happened, so
                // nothing is switched; a leftward move is refused when savedIndex is already 1. In
                // both cases the anchor has already moved to this point.
                if (lastX <= x || taskActivity.savedIndex == 1) {
                    return false;
                }
                taskActivity.savedIndex = 1;
                forward = true;
            }
            long currentId = taskActivity.selectedTaskId;
            List<TaskList2> lists = taskActivity.taskStore.getAllTaskLists();
            long nextId;
            if (lists.size() > 0) {
                if (forward) {
                    if (taskActivity.selectedTaskId != -1L) {
                        // 次のリスト（見つからなければ最後のリスト）
                        List<TaskList2> allLists = taskActivity.taskStore.getAllTaskLists();
                        // Defaults to the last list. Example with ids 3, 7, 9: current 7 gives 9,
                        // current 9 gives 9, and a current id not in the list also gives 9.
                        nextId = allLists.get(allLists.size() - 1).taskListId;
                        for (int index = 0; index < allLists.size(); index++) {
                            if (allLists.get(index).taskListId == currentId) {
                                int nextIndex = index + 1;
                                if (nextIndex < allLists.size()) {
                                    nextId = allLists.get(nextIndex).taskListId;
                                }
                                break;
                            }
                        }
                    } else {
                        // With no list selected (-1), a forward swipe opens the first list.
                        nextId = lists.get(0).taskListId;
                    }
                } else if (taskActivity.selectedTaskId == -1L) {
                    // A backward swipe with no list selected keeps -1.
                    nextId = -1L;
                } else {
                    nextId = taskActivity.getPreviousTaskListId(currentId);
                }
            } else {
                // With no lists at all the target is -1.
                nextId = -1L;
            }
            taskActivity.switchTask(currentId, nextId, forward);
            // Returning true makes onTouchEvent consume this move event.
            return true;
        }
        @Override
        public void onShowPress(MotionEvent e) {
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

     /**
      * Binds Task2 rows with a completion checkbox, an optional date header, a note icon and drop
      * markers; the drag list reports pick and move positions through the Sortable callbacks.
      */
     public final class CheckableItemAdapter extends ArrayAdapter<Task2> implements TaskListDragnDropListView.Sortable {
        public LayoutInflater inflater = null;
        
        public final class CheckBoxClickListener implements View.OnClickListener {
            public final CheckBox checkBox;
            public final Task2 item;

            public CheckBoxClickListener(final CheckBox checkBox, final Task2 item) {
                this.checkBox = checkBox;
                this.item = item;
            }

            /**
             * The click writes the new checked state into the row's Task2 and saves it at once,
             * then reloads the incomplete-task count icon.
             */
            public void onClick(View view) {
                if (taskActivity == null) return;
                 this.item.completed = this.checkBox.isChecked();
                repository.saveTask(this.item);
                taskActivity.incompleteIcon.loadCount();
            }
        }

        public List<Task2> items = null;
        public boolean showDates = false;
        /**
         * -1 means no marker; both callbacks redraw the list only when the index actually changes.
         */
        public int topMarkerPosition = -1;
        public int bottomMarkerPosition = -1;
        
        @Override
        public void notifyPicked(int index) {
            if (this.topMarkerPosition != index) {
                this.topMarkerPosition = index;
                notifyDataSetChanged();
            }
        }

        @Override
        public void notifyMoved(int index) {
            // bottomMarkerPosition is the drop slot. getView draws the top marker on that row, or
            // the bottom marker on the last row when the slot equals getCount(). Example with 5
            // items: slot 2 marks row 2, slot 5 marks row 4 below it.
            if (this.bottomMarkerPosition != index) {
                this.bottomMarkerPosition = index;
                notifyDataSetChanged();
            }
        }
        
        public CheckableItemAdapter(final Context context, final List<Task2> items, final boolean showDates) {
            super(context, 0, items);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
            this.showDates = showDates;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            // A recycled row keeps its old state, so every visibility, text and listener below is
            // set on each bind instead of only on inflation.
            if (view == null) {
                view = inflater.inflate(R.layout.checkable_item, null);
            }
            final List<Task2> items = this.items;
            final Task2 item = items.get(position);
            if (item != null) {
                final TextView header = (TextView)view.findViewById(R.id.DateText);
                header.setTypeface(primaryTypeface);
                if (this.showDates) {
                    if (item.hasDueDate) {
                        final DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                        // Formatting in GMT ties the shown day to the stored millisecond value
                        // rather than to the device time zone.
                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                        final Date date = new Date(item.dueDate);
                        header.setText(df.format(date));
                    } else {
                        header.setText(R.string.date_not_set);
                    }
                    // Row 0 never shows a header, since the date line above the list already shows
                    // the first visible row's date. Further rows show it only when the due date
                    // changes: due dates A, A, B give a header on row 2 only.
                    if (position == 0) {
                        header.setVisibility(View.GONE);
                    } else {
                        final Task2 prev = items.get(position - 1);
                        if (item.dueDate == prev.dueDate) {
                            header.setVisibility(View.GONE);
                        } else {
                            header.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    header.setVisibility(View.GONE);
                }

                final CheckBox checkBox = (CheckBox)view.findViewById(R.id.CheckableItemCheckBox);
                checkBox.setChecked(item.completed);
                //チェックボックスの大きさを変更
                checkBox.setHeight(rowHeight);
                // A fresh listener is set on each bind so a recycled checkbox saves the item now
                // in this row.
                checkBox.setOnClickListener(new CheckBoxClickListener(checkBox, item));                

                final TextView textView = (TextView)view.findViewById(R.id.CheckableItemText);
                // タスクのタイトルを表示する
                textView.setText(item.title);
                //タイトルの大きさを変更
                textView.setTextSize(textSize);
                textView.setTypeface(secondaryTypeface);

                // タスクの高さを設定する
                LinearLayout layout = (LinearLayout)(view.findViewById(R.id.CheckableItemTitleArea));
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                // The title area takes the row height computed in applyLayout, so every row has
                // the same height.
                params.height = rowHeight;
                layout.setLayoutParams(params);

                final ImageView note = (ImageView)view.findViewById(R.id.CheckableItemNote);
                if (TextUtils.isEmpty(item.notes)) {
                    note.setVisibility(View.GONE);
                } else {
                    note.setVisibility(View.VISIBLE);
                }

                final TextView dms = (TextView)view.findViewById(R.id.DragMarkerTop);
                final TextView dmb = (TextView)view.findViewById(R.id.DragMarkerBottom);
                // Both markers are hidden first so a recycled row cannot keep a marker from its
                // earlier position.
                dms.setVisibility(View.GONE);
                dmb.setVisibility(View.GONE);
                if (position == bottomMarkerPosition) {
                    dms.setVisibility(View.VISIBLE);
                    dms.setHeight(rowHeight);
                } else if (position == getCount() - 1 && bottomMarkerPosition == getCount()) {
                    dmb.setVisibility(View.VISIBLE);
                    dmb.setHeight(rowHeight);
                }
            }
            return view;
        }
    }
    
    /**
     * Binds TaskList2 rows showing the list name, an optional task count and the same drop markers
     * as the task adapter.
     */
    public final class ListNameAdapter extends ArrayAdapter<TaskList2> implements TaskListDragnDropListView.Sortable {
        public LayoutInflater inflater = null;
        public List<TaskList2> names = null;
        public int topMarkerPosition = -1;
        public int bottomMarkerPosition = -1;
        public int displayMode = 0;
        
        @Override
        public void notifyPicked(int index) {
            if (this.topMarkerPosition != index) {
                this.topMarkerPosition = index;
                notifyDataSetChanged();
            }
        }

        @Override
        public void notifyMoved(int index) {
            if (this.bottomMarkerPosition != index) {
                this.bottomMarkerPosition = index;
                notifyDataSetChanged();
            }
        }
        
        public ListNameAdapter(final Context context, final List<TaskList2> items) {
            super(context, 0, items);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.names = items;
            // The count mode is read once here. refreshList builds a new adapter, which picks up
            // a changed mode.
            displayMode = settings.getTaskCountMode();
        }
        
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Rows are recycled, so each field below is set on every bind.
                view = inflater.inflate(R.layout.name_item, null);
            }
            final TaskList2 name = names.get(position);

            if (name != null) {
                LinearLayout layout = (LinearLayout)(view.findViewById(R.id.NameItemLayout));
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                params.height = rowHeight;
                layout.setLayoutParams(params);

                final TextView textView = (TextView)view.findViewById(R.id.NameItemTitle);
                // タスクリストの名前を表示する
                textView.setText(name.taskListName);
                // タイトルの大きさを設定する
                textView.setTextSize(textSize);
                textView.setTextColor(textColor);
                textView.setTypeface(secondaryTypeface);
                //高さを設定する
                textView.setHeight(rowHeight);

                final TextView countView = (TextView)view.findViewById(R.id.NameItemCount);
                int count = 0;
                // 表示モードに応じてタスクの数を数える
                if (displayMode == 1) {
                    // 完了していないタスクの数を表示する
                    countView.setVisibility(View.VISIBLE);
                    count = repository.countIncompleteTasks(name.taskListId);
                } else if (displayMode == 2) {
                    // 期限日タスクの数を表示する
                    countView.setVisibility(View.VISIBLE);
                    count = repository.countDueTasks(name.taskListId);
                } else {
                    countView.setVisibility(View.GONE);
                    count = 0;
                }
                // The text is set even when the count view is hidden, leaving 0 in that case.
                countView.setText(String.valueOf(count));

                // 大きさを設定する
                countView.setTextSize(textSize);
                // 高さを設定する
                countView.setHeight(rowHeight);
                // フォントを設定する
                countView.setTypeface(secondaryTypeface);

                final TextView dms = (TextView)view.findViewById(R.id.DragMarkerTop);
                final TextView dmb = (TextView)view.findViewById(R.id.DragMarkerBottom);
                dms.setVisibility(View.GONE);
                dmb.setVisibility(View.GONE);
                // Same marker rule as in CheckableItemAdapter: the drop slot's row gets the top
                // marker, and a slot equal to getCount() marks the bottom of the last row.
                if (position == bottomMarkerPosition) {
                    dms.setVisibility(View.VISIBLE);
                    dms.setHeight(rowHeight);
                } else if (position == getCount() - 1 && bottomMarkerPosition == getCount()) {
                    dmb.setVisibility(View.VISIBLE);
                    dmb.setHeight(rowHeight);
                }
            }
            return view;
        }
    }

    /**
     * Updates the date line and the two "more" buttons whenever the list scrolls.
     */
    public final class ListScrollListener implements AbsListView.OnScrollListener {

        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            if (view.getCount() > 0) {
                // 上部のテキストを設定する
                if (view.getItemAtPosition(firstVisibleItem) instanceof Task2) {
                    // タスクなら期限日を表示する
                    final Task2 item = (Task2) view.getItemAtPosition(firstVisibleItem);
                    if (item.hasDueDate) {
                        final DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                        final Date date = new Date((item.dueDate));
                        dateView.setText(df.format(date));
                    } else {
                        dateView.setText(R.string.date_not_set);
                    }
                } else {
                    // タスクリストなら日付を隠す
                    dateView.setVisibility(GONE);
                }
                // The top button shows only when row 0 is scrolled out of view.
                if (firstVisibleItem == 0) {
                    topButton.setVisibility(INVISIBLE);
                } else {
                    topButton.setVisibility(VISIBLE);
                }
                // The bottom button hides once the last row is visible. Example: 20 items, first
                // visible 12, 8 visible gives 20, so it hides.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    bottomButton.setVisibility(INVISIBLE);
                } else {
                    bottomButton.setVisibility(VISIBLE);
                }
            } else {
                // An empty list hides the date line and both buttons.
                dateView.setVisibility(GONE);
                topButton.setVisibility(INVISIBLE);
                bottomButton.setVisibility(INVISIBLE);
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

    }

    public ListHeaderView(final Activity activity) {
        super(activity);
        this.activity = activity;
        // The cast is made only for a TaskListActivity; other hosts leave taskActivity null.
        if (activity instanceof TaskListActivity) {
            this.taskActivity = (TaskListActivity)activity;
        }
        this.settings = AppSettings.getInstance(activity);
        // The repository is picked once here from the task source setting, and is final for the
        // life of this view.
        if (settings.getTaskSource() == 1) {
            // Task source 1 stores tasks through GoogleTaskStore. Every other source uses
            // RefillsTaskStore.
            this.repository = new GoogleTaskStore(activity);
        } else {
            this.repository = new RefillsTaskStore(activity);
        }
        RefillsApplication appState = ((RefillsApplication) activity.getApplication());
        // On this first call listView is still null, so applyLayout builds the views without
        // loading any data.
        applyLayout(ThemeLoader.getInstance(activity.getApplicationContext()));
        // The detector is created after applyLayout, which does not use it.
        gestureDetector = new GestureDetector(getContext(), new ListGestureListener());
     	((RefillsApplication)activity.getApplication()).notifyActivityStarted(activity);
    } 
    
    public final void applyLayout(ThemeLoader design) {
    	// Clearing all children lets a later call replace the whole inflated tree, including
    	// listView, dateView and both buttons.
    	this.removeAllViews();
    	float newSize = design.taskDesign.task.fontSize;
    	textSize = settings.getTaskTextSize(newSize);
	    primaryTypeface = settings.getPrimaryTypeface();
	    secondaryTypeface = settings.getSecondaryTypeface();
    	textColor = design.taskDesign.title.color;

 	   // The theme rectangle is inclusive at both ends, hence the +1. Example: top 100 and bottom
 	   // 699 give 600 pixels.
 	   int rowHeights = design.taskDesign.task.rect.bottom - design.taskDesign.task.rect.top + 1;

       int prefSize = settings.getTaskRowsPerPage();
       // Settings 0 to 7 fit 6 to 13 rows into the task area and any other value fits 14, using
       // integer division. Example: 600 pixels with setting 2 gives 600 / 8 = 75.
       switch (prefSize) {
           case 0:
               rowHeight = rowHeights / 6;
               break;
           case 1:
        	   rowHeight = rowHeights / 7;
               break;
           case 2:
        	   rowHeight = rowHeights / 8;
               break;
           case 3:
        	   rowHeight = rowHeights / 9;
               break;
           case 4:
        	   rowHeight = rowHeights / 10;
               break;
           case 5:
        	   rowHeight = rowHeights / 11;
               break;
           case 6:
        	   rowHeight = rowHeights / 12;
               break;
           case 7:
        	   rowHeight = rowHeights / 13;
               break;
           default:
        	   rowHeight = rowHeights / 14;
               break;
       }   

 	   AbsoluteLayout layout = (AbsoluteLayout)LayoutInflater.from(activity).inflate(R.layout.list_header, null);
        //背景の設定
        setBackgroundDrawable(null);
        // Without an image path the catalog's background resource is used; otherwise the drawable
        // is taken from the application's cache, keyed by the path, and loaded from the file and
        // cached on a miss.
        if (settings.getCurrentCatalog().taskImagePath == null) {
            setBackgroundDrawable(getResources().getDrawable(settings.getCurrentCatalog().backgroundResId));
        } else {
        	Drawable bg = ((RefillsApplication) activity.getApplication()).getCachedDrawable(settings.getCurrentCatalog().taskImagePath);
            if (bg == null) {
                bg = Drawable.createFromPath(settings.getCurrentCatalog().taskImagePath);
                ((RefillsApplication) activity.getApplication()).putCachedDrawable(settings.getCurrentCatalog().taskImagePath, bg);
            }
            setBackgroundDrawable(bg);
        }
 	   
 	   //リスト位置を変更するボタンの設定
 	   int buttonWidth = getResources().getDimensionPixelSize(R.dimen.widget_top_button_width);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.widget_top_button_height);
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_base);

        // l and t are the x and y of the button and r and b its width and height, matching the
        // AbsoluteLayout.LayoutParams argument order. Example: rect.right 700 and width 120 put
        // the button at x 580, half a row below the top of the task area.
        int l = design.taskDesign.task.rect.right - buttonWidth;
 	   int t = design.taskDesign.task.rect.top + rowHeight/2;
        int r = buttonWidth;
        int b = buttonHeight;
	   this.topButton = new Button(this.activity);
	   this.topButton.setText("more");
	   this.topButton.setTextColor(Color.WHITE);
	   this.topButton.setTextSize(12f);
 	   this.topButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_prev_arrow, 0, 0, 0);
	   this.topButton.setBackgroundResource(R.drawable.selectable_background_refills);
        this.topButton.setPadding(padding, 0, 0, 0);
        this.topButton.setGravity(Gravity.CENTER);
        this.topButton.setVisibility(View.INVISIBLE);
        AbsoluteLayout.LayoutParams button_rect = new AbsoluteLayout.LayoutParams(r, b, l, t);
        layout.addView(this.topButton, button_rect);
 	   
        buttonWidth = getResources().getDimensionPixelSize(R.dimen.widget_top_button_width);
        buttonHeight = getResources().getDimensionPixelSize(R.dimen.widget_top_button_height);
        l = design.taskDesign.task.rect.right - buttonWidth;
 	   // The bottom button sits flush with the bottom edge of the task area, right-aligned like
 	   // the top one.
 	   t = design.taskDesign.task.rect.bottom - buttonHeight;
        r = buttonWidth;
        b = buttonHeight;
        this.bottomButton = new Button(this.activity);
        this.bottomButton.setText("more");
        this.bottomButton.setTextColor(Color.WHITE);
        this.bottomButton.setTextSize(12f);
 	   this.bottomButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_next_arrow, 0, 0, 0);
        this.bottomButton.setBackgroundResource(R.drawable.selectable_background_refills);
        this.bottomButton.setPadding(padding, 0, 0, 0);
        this.bottomButton.setGravity(Gravity.CENTER);
        this.bottomButton.setVisibility(View.INVISIBLE);
        button_rect = new AbsoluteLayout.LayoutParams(r, b, l, t);
        layout.addView(this.bottomButton, button_rect);
 	   
        this.topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				listView.smoothScrollToPosition(0);
            }
        });
        // The item count is re-read from the repository, using the same list-or-names choice as
        // refreshList, and the list scrolls toward that position to reach the end.
        this.bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (taskActivity == null) {
					return;
				}
				List<?> items = null;
				if (repository.getTaskList(listId) != null) {
					items = repository.getTasks(listId, taskActivity._sortDirection, taskActivity._sortField);
				} else {
					items = repository.getAllTaskLists();
				}
				listView.smoothScrollToPosition(items.size());
            }
        });
        
        this.addView(layout);
 	   
        this.titleView = (TextView)layout.findViewById(R.id.ListHeaderTitle);
        // The title view takes the theme's title rectangle, with inclusive sizes as for the task
        // area.
        AbsoluteLayout.LayoutParams rect = new AbsoluteLayout.LayoutParams(design.taskDesign.title.rect.right - design.taskDesign.title.rect.left + 1, design.taskDesign.title.rect.bottom - design.taskDesign.title.rect.top + 1, design.taskDesign.title.rect.left, design.taskDesign.title.rect.top);
        this.titleView.setLayoutParams(rect);
	   titleView.setTextColor(design.taskDesign.title.color);
	   titleView.setTextSize(design.taskDesign.title.fontSizeUnit, design.taskDesign.title.fontSize);
	        
	   titleView.setTypeface(primaryTypeface);
		
        LinearLayout headerLayout = (LinearLayout)layout.findViewById(R.id.ListHeaderLayout);
        AbsoluteLayout.LayoutParams listview_rect = new AbsoluteLayout.LayoutParams(design.taskDesign.task.rect.right - design.taskDesign.task.rect.left + 1, design.taskDesign.task.rect.bottom - design.taskDesign.task.rect.top + 1, design.taskDesign.task.rect.left, design.taskDesign.task.rect.top);
        headerLayout.setLayoutParams(listview_rect);
        // Recorded before listView is replaced, so it is true only when applyLayout runs again on
        // a view that already exists.
        final boolean reapplied = this.listView != null;
        this.listView = (TaskListDragnDropListView)layout.findViewById(R.id.ListHeaderListView);
        this.dateView = (TextView)layout.findViewById(R.id.ListHeaderDate);
        dateView.setTypeface(primaryTypeface);
        // Set after dateView, as setting the listener calls onScroll at once.
        this.listView.setOnScrollListener(new ListScrollListener());
        // The new list view has no adapter, so a re-applied layout reloads the current list into
        // it.
        if (reapplied) {
            refreshList();
        }
    }
    
    public final void selectFirstList() {
        final List<TaskList2> taskListNames = this.repository.getAllTaskLists();
        // With no lists, listId becomes -1 before refreshList looks it up.
        listId = ((taskListNames.size() > 0) ? taskListNames.get(0).taskListId : -1);
        refreshList();
    }
    
    public final void refreshList() {
        BaseAdapter adapter = null;
        // The result decides the mode: a found list shows its tasks, otherwise the list names are
        // shown.
        final TaskList2 list = this.repository.getTaskList(this.listId);
        if (list != null) {
            this.listName = list.taskListName;
            this.titleView.setText(this.listName);
            titleView.setTextColor(textColor);
            int direction = 0;
            // Without a TaskListActivity the tasks load with direction 0 and field 2; only field 1
            // turns on date headers and the date line.
            int order = 2;

            if (taskActivity != null) {
                direction = taskActivity._sortDirection;
                order = taskActivity._sortField;
            }
            
            final boolean showDates = order == 1;
            List<Task2> items = this.repository.getTasks(this.listId, direction, order);
            adapter = new CheckableItemAdapter(activity, items, showDates);
            listView.setAdapter(adapter);
            
            if (showDates) {
                this.dateView.setVisibility(View.VISIBLE);
            } else {
                this.dateView.setVisibility(View.GONE);
            }
        }
        else {
            // Without a matching list the title shows a generic name and the rows become list
            // names, with the date line hidden.
            this.listName = getResources().getString(R.string.generic_nolistname);
            this.titleView.setText(this.listName);
            titleView.setTextColor(textColor);
            List<TaskList2> items = this.repository.getAllTaskLists();
            adapter = new ListNameAdapter(this.activity, items);
            listView.setAdapter(adapter);
            this.dateView.setVisibility(View.GONE);
        }
        // Both branches assign an adapter, so this call always has one.
        adapter.notifyDataSetChanged();
    }

    public long getListID() {
        return this.listId;
    }
    
    public String getListString() {
        return this.listName;
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // The swipe state is cleared before the detector sees ACTION_UP, so the next ACTION_DOWN
        // starts from savedIndex 0.
        if (event.getAction() == android.view.MotionEvent.ACTION_UP && taskActivity != null) {
            taskActivity.savedIndex = 0;
        	taskActivity.savedOffset = 0;
	    	taskActivity.savedTop = 0;
        }
        // The detector returns true only when a listener method claims the event, such as onScroll
        // after a switch; otherwise the normal view handling runs.
        if (this.gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
