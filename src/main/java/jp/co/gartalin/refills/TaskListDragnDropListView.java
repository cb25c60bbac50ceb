/*
 * A ListView whose rows are task lists or tasks, with tap, double-tap and long-press handling and
 * drag-and-drop reordering. setup binds it to the hosting activity and picks the repository from
 * the task source setting. A long press takes the row out of the ArrayAdapter, shows a bitmap copy
 * in a separate window, and sets dragging. Later touch events move that copy, auto-scroll near the
 * edges and report hover positions through Sortable. On release the move is saved through the
 * repository and the item is put back into the adapter. The adapter must implement Sortable, and
 * drag state lives in fields that endDrag resets.
 */
package jp.co.gartalin.refills;

import app.ui.TaskList2;
import app.ui.GoogleTaskStore;
import app.ui.RefillsTaskStore;
import app.ui.Task2;
import store.TaskRepository;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TaskListDragnDropListView extends ListView {
	
	/**
	 * Callbacks that let the adapter show drag state: notifyPicked gets the row that was lifted,
	 * notifyMoved the row under the finger, and both get INVALID_POSITION when the drag ends.
	 */
	public interface Sortable {
		public void notifyMoved(int pos);
		public void notifyPicked(int pos);
	}
	
	public boolean dragging = false;
	public Bitmap dragBitmap = null;
	public ImageView dragView = null;
	public WindowManager.LayoutParams dragParams = null;
	public int dragFrom = ListView.INVALID_POSITION;
	/**
	 * The adapter item under the long press; it stays set after endDrag and is replaced by the
	 * next long press.
	 */
	public Object dragItem = null;
	public Sortable sortable = null;
	
	public AppSettings prefs = null;
	public TaskRepository taskRepository = null;
	
	public Activity activity = null;
	public TaskListActivity taskActivity = null;
	
	public GestureDetector gestureDetector = null;
	
	/**
	 * Set after a single off-list position while dragging, so one stray negative position is
	 * ignored before notifyMoved receives it.
	 */
	public boolean scrollPending = false;
	
	public WindowManager windowManager = null;
	
	public TaskListDragnDropListView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		setup(context);
		setup(context);
	}

	public final void setup(Context context) {
		
		// The context must be an Activity or this cast throws. Without a TaskListActivity host,
		// taskActivity stays null and onTouchEvent ignores every touch.
		activity = (Activity)context;
		if (activity instanceof TaskListActivity) {
			taskActivity = (TaskListActivity)activity;
		}
		
		RefillsApplication application = (RefillsApplication) activity.getApplication();
		gestureDetector = new GestureDetector(getContext(), new GestureHandler());
		
		prefs = AppSettings.getInstance(activity);
		// Source 1 selects GoogleTaskStore; any other value falls back to RefillsTaskStore. The
		// same rule is used wherever a repository is created.
		if (prefs.getTaskSource() == 1) {
			taskRepository = new GoogleTaskStore(activity);
		} else {
			taskRepository = new RefillsTaskStore(activity);
		}

		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	}
	
	public void setAdapter(ListAdapter adapter) {
		
		// The drag code calls sortable with no null checks, so an adapter that cannot report drag
		// positions is rejected here before it is attached.
		if (!(adapter instanceof Sortable)) {
			throw new RuntimeException("AdapterはSortableを実装する必要があります"); 
		}
		
		sortable = (Sortable)adapter;
		
		super.setAdapter(adapter);
		
	}
	
	public static final int ZERO = 0;
	
	public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		public GestureHandler() {
			super();
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// Only the release of the second tap acts: a task row opens the editor and a list row
			// switches the activity to that list. Items that are not Task2 are taken to be
			// TaskList2.
			if (e.getAction() == MotionEvent.ACTION_UP) {
				int pos = pointToPosition((int) e.getX(), (int) e.getY());
				if (pos >= ZERO) {
					Object data = getAdapter().getItem(pos);
					if (data instanceof Task2) {
						Task2 task = (Task2) data;
						EditorActivity.launchEditTask(activity, task.taskId);
					} else {
						TaskList2 listData = (TaskList2) data;
						taskActivity.switchTask(-1, listData.taskListId, true);
					}
					return true;
				}
			}
			
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			
			int pos = pointToPosition((int) e.getX(), (int) e.getY());
			if (pos >= ZERO) {
				Object data = getAdapter().getItem(pos);
				if (data instanceof Task2) {
					// タスク詳細へ
					Task2 task = (Task2)data;
					// A single tap on a task opens TaskActivity with the task id under the key
					// "_id", using request code 0.
					Intent intent = new Intent(activity, TaskActivity.class);
					intent.putExtra("_id", task.taskId);
					activity.startActivityForResult(intent, 0);
				} else {
					TaskList2 listData = (TaskList2) data;
					taskActivity.switchTask(-1, listData.taskListId, true);
				}			
				return true;
			} 
			
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
			int pos = pointToPosition((int) e.getX(), (int) e.getY());
			if (pos < ZERO) {
				return;
			}
			
			dragFrom = pos;
			dragItem = getAdapter().getItem(dragFrom);
			// In layout mode 1, task rows cannot be dragged. dragFrom and dragItem are still
			// recorded, but dragging stays false, so later moves are ignored.
			if (prefs.getLayoutMode() == 1 && dragItem instanceof Task2) {
				return;
			}
			
			int from = dragFrom;

			dragging = true;
			sortable.notifyPicked(from);
		
			// getChildAt takes an index among the visible children, so the first visible position
			// is subtracted: with row 12 pressed while row 10 is first on screen, child 2 is
			// drawn.
			View itemView = getChildAt(from - getFirstVisiblePosition());
			dragBitmap = Bitmap.createBitmap(getWidth() , itemView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(); 
			canvas.setBitmap(dragBitmap);
			itemView.draw(canvas);

			ImageView imageView = new ImageView(getContext());
			imageView.setBackgroundColor(getResources().getColor(R.color.drag_view_bg));
			imageView.setImageBitmap(dragBitmap);

			dragParams = new WindowManager.LayoutParams();
			dragParams.windowAnimations = 0;
			dragParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// The floating copy is not touchable or focusable, so move and up events keep reaching
			// this list while it follows the finger.
			dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			dragParams.format = PixelFormat.TRANSLUCENT;
			dragParams.x = 0;
			// Places the copy half a row below the touch point, measured from the list's top in
			// its parent.
			dragParams.y = getTop() + (int) e.getY() + itemView.getHeight() / 2;

			windowManager.addView(imageView, dragParams);
			dragView = imageView;

			if (dragFrom >= ZERO) {
				ListAdapter adapter = getAdapter();
				if (adapter != null && adapter instanceof ArrayAdapter) {
					@SuppressWarnings("unchecked")
					ArrayAdapter<Object> arrayAdapater = (ArrayAdapter<Object>) adapter;
					Object data = adapter.getItem(from);
					// The dragged item leaves the adapter for the whole drag, so every later
					// position, including the drop position, counts rows without it. It is
					// inserted back on release or cancel.
					arrayAdapater.remove(data);
				}
			}

			sortable.notifyMoved(from);

			setFocusable(false);
			setPressed(false);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			setFocusable(false);
			setPressed(false);
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

	}
	
	public boolean onTouchEvent(MotionEvent evt){
		// Without a TaskListActivity host no touch is handled at all, not even plain scrolling.
		if (taskActivity == null) return false;
		
		boolean consumedByDrag = false;
		final int SCROLL_SPEED_FAST = 25;
		final int SCROLL_SPEED_SLOW = 8;

		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			dragging = false;
		} else if (evt.getAction() == MotionEvent.ACTION_MOVE && dragging) {
			consumedByDrag = true;
			// The edge zones scale with the list height: at 900 pixels the fast zones are the
			// outer 100 pixels and the slow zones the outer 225 pixels at each end.
			int hh = getHeight(), topH = hh / 9, botH = hh / 9, topSlowH = hh / 4, botSlowH = hh / 4;

			int scrollSpeed = 0;
			// Auto-scroll starts only 500 ms after the finger went down. A drag that begins near
			// an edge therefore does not scroll at once.
			if (evt.getEventTime() - evt.getDownTime() >= 500) {
				if (evt.getY() < topSlowH) {
					if (evt.getY() < topH) {
						scrollSpeed = -SCROLL_SPEED_FAST;
					} else {
						scrollSpeed = -SCROLL_SPEED_SLOW;
					}
				} else if (evt.getY() > hh - botSlowH) {
					if (evt.getY() > hh - botH) {
						scrollSpeed = SCROLL_SPEED_FAST;
					} else {
						scrollSpeed = SCROLL_SPEED_SLOW;
					}
				}
			}

			if (scrollSpeed != 0) {

				// Takes the row at the vertical middle as the scroll anchor. If the middle falls
				// between rows, a point a divider height plus 64 pixels lower is tried.
				int pos = pointToPosition(0, hh / 2);
				if (pos == ListView.INVALID_POSITION) {
					pos = pointToPosition(0, hh / 2 + getDividerHeight() + 64);
				}
				View v = getChildAt(pos - getFirstVisiblePosition());
				if (v != null) {
					int offsetFromTop = v.getTop();
					// Moves the anchor row by the speed: a top offset of 40 with speed -8 places
					// it at 48, which scrolls the content toward earlier rows.
					setSelectionFromTop(pos, offsetFromTop - scrollSpeed);
				}
			}

			if (dragView != null) {
				if (dragView.getHeight() < 0) {
					dragView.setVisibility(View.INVISIBLE);
				} else {
					dragView.setVisibility(View.VISIBLE);
					dragView.setBackgroundColor(getResources().getColor(R.color.drag_view_bg));
				}
				dragParams.y = getTop() + (int) evt.getY() + dragView.getHeight() / 2;
				windowManager.updateViewLayout(dragView, dragParams);
				// The first position off the rows only sets scrollPending. A second one in a row
				// reaches notifyMoved, and any valid position clears the flag.
				int pos = positionAt(evt);
				if (pos < ZERO && !scrollPending) {
					scrollPending = true;
				} else {
					scrollPending = false;
					sortable.notifyMoved(pos);
				}
			}

		} else if (evt.getAction() == MotionEvent.ACTION_UP && dragging) {
			int pos = positionAt(evt);
			if (dragFrom >= ZERO && pos >= ZERO && dragItem != null && dragFrom != pos) {
				// The target is read from the adapter without the dragged item. A later position
				// is shifted down by one: with dragFrom 1 and pos 3, the item at index 2 is used.
				Object dropItem = getAdapter().getItem(pos > dragFrom ? pos - 1 : pos);
				if (dragItem instanceof Task2 && dropItem instanceof Task2){
					// タスクの場合
					Task2 dragItemIR = (Task2) dragItem;
					Task2 dropItemIR = (Task2) dropItem;
					// Both items are read again from the repository by id, so the move uses stored
					// values instead of the adapter's copies. The task move uses the list of the
					// drop target's task.
					Task2 dragTaskLatest = taskRepository.getTask(dragItemIR.taskId);
					Task2 dropTaskLatest = taskRepository.getTask(dropItemIR.taskId);
					TaskList2 listInfo = taskRepository.getTaskList(dropTaskLatest.listId);
					taskRepository.moveTask(listInfo, dragTaskLatest, dropTaskLatest);
				} else {
					// Items that are not both Task2 are treated as task lists. A drag between a
					// task and a list row therefore casts both to TaskList2.
					TaskList2 dragItemLatest = taskRepository.getTaskList(((TaskList2) dragItem).taskListId);
					TaskList2 dropItemLatest = taskRepository.getTaskList(((TaskList2) dropItem).taskListId);
					taskRepository.moveTaskList(dragItemLatest, dropItemLatest);
				}
				
				// 戻し処理
				if (dragItem != null && pos >= ZERO) {
					ListAdapter adapter = this.getAdapter();
					if (adapter != null && adapter instanceof ArrayAdapter) {
						@SuppressWarnings("unchecked")
						ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) adapter;
						// After a successful move, the item goes back into the adapter at the drop
						// position; a cancelled or same-place drop puts it back at dragFrom.
						arrayAdapter.insert(dragItem, pos);
					}
				}
			} else {
				// DnDをキャンセルされた場合は元に戻すだけ
				// 戻し処理
				if (dragItem != null && dragFrom >= ZERO) {
					ListAdapter adapter = this.getAdapter();
					if (adapter != null && adapter instanceof ArrayAdapter) {
						@SuppressWarnings("unchecked")
						ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) adapter;
						arrayAdapter.insert(dragItem, dragFrom);
					}
				}
			}
			endDrag();
		} else if ((evt.getAction() == MotionEvent.ACTION_CANCEL || evt.getAction() == MotionEvent.ACTION_OUTSIDE) && dragging) {
			// 戻し処理
			if (dragItem != null && dragFrom >= ZERO) {
				ListAdapter adapter = this.getAdapter();
				if (adapter != null && adapter instanceof ArrayAdapter) {
					@SuppressWarnings("unchecked")
					ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) adapter;
					arrayAdapter.insert(dragItem, dragFrom);
				}
			}
			endDrag();
		}

		// The gesture detector sees every event, including drag moves, so it can keep tracking
		// taps and long presses. During a drag move the event then goes no further.
		gestureDetector.onTouchEvent(evt);
		if (consumedByDrag) {
			return true;
		}
		// Events outside a drag go to the activity's current view as well as to the normal
		// ListView handling.
		taskActivity.currentView.onTouchEvent(evt);
		return super.onTouchEvent(evt);
	}

	public final int positionAt(final MotionEvent evt) {
		int pos = pointToPosition((int) evt.getX(), (int) evt.getY());
		// Below the last row, but under the list's top and between its left and right edges, this
		// returns the item count, which means a drop after the last item. For example, with 5
		// items it returns 5.
		if (pos < 0 && evt.getY() > getTop() && getAdapter().getCount() > 0 && evt.getX() > getLeft() && evt.getX() < getRight()) {
			pos = getAdapter().getCount();
		}

		return pos;
	}

	/** ドラッグ＆ドロップ関連を終了する */
	public final void endDrag() {
		dragging = false;
		// Clears the adapter's drag markers before the floating copy's window is removed. The
		// adapter state is reset even when no copy was shown.
		sortable.notifyMoved(ListView.INVALID_POSITION);
		sortable.notifyPicked(ListView.INVALID_POSITION);
		if (dragView != null) {
			windowManager.removeView(dragView);
			dragView = null;
			dragBitmap = null;
		}
	}

}
