/*
 * A ListView whose rows can be reordered by long-press drag and opened by single or double tap,
 * for both tasks and task lists. A long press, detected by the GestureDetector, removes the row
 * from the ArrayAdapter and shows a bitmap copy of it in a separate overlay window. Each move
 * during the drag repositions that overlay, scrolls the list near its edges and reports the target
 * slot to the SortableAdapter. On release the new order is written to the TaskRepository chosen in
 * setUp and the item is reinserted, while cancel puts it back where it came from. The adapter must
 * be set through setAdapter before any drag, since every drag path calls the SortableAdapter.
 */
package jp.co.gartalin.refills.task.view;

import store.TaskRepository;

import app.ui.GoogleTaskStore;
import app.ui.RefillsTaskStore;
import app.ui.Task2;
import app.ui.TaskList2;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.TaskActivity;

/**
 * タスクのソートを行うためのListView。
 * onTouchEvent()の部分ではソート処理の他にスクロール処理も含まれている
 */
public class TaskListDragnDropListView extends ListView {
    /**
     * Compared against positions from pointToPosition, which returns a negative value when no row
     * is hit.
     */
    public static final int ZERO = 0;

    /**
     * @see #setEnabledSort(boolean)
     */
    public volatile boolean sortEnabled;
    /**
     * ドラッグ中かどうかの真偽値
     */
    public boolean dragging = false;
    /**
     * 選択中の要素のサムネイルbitmap
     */
    public Bitmap dragBitmap = null;
    /**
     * 選択中の要素のサムネイルView
     */
    public ImageView dragView = null;
    /**
     * サムネイルViewのLayoutParams
     */
    public WindowManager.LayoutParams dragLayoutParams = null;
    /**
     * 選択中の要素の位置
     */
    public int dragPosition = -1;
    /**
     * ドラッグしているアイテムを記憶しておく
     */
    public Object draggedItem = null;
    /**
     * ドラッグ状態を通知するアダプタ
     */
    public SortableAdapter sortableAdapter = null;
    /**
     * AppSettingsインスタンス
     */
    public AppSettings settings = null;
    /**
     * 並び順の保存先
     */
    public TaskRepository taskStore = null;
    /**
     * タップや長押しの検出に使う
     */
    public GestureDetector gestureDetector = null;
    /**
     * ドロップ位置が無効だったかどうか
     */
    public boolean outOfBounds = false;
    /**
     * Set in setUp to the hosting Context when it implements SortListener, otherwise null; every
     * use checks for null, so taps and list reorders still work without a listener.
     */
    public SortListener listener;
    /**
     * Owns the drag overlay window: onLongPress adds it, onTouchEvent moves it and resetDrag
     * removes it.
     */
    public WindowManager windowManager = null;

    public TaskListDragnDropListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setUp();
        setUp();
    }

    /**
     * Picks the store from the task source: 1 uses GoogleTaskStore and any other value uses
     * RefillsTaskStore. The context becomes the listener only if it implements SortListener.
     */
    public final void setUp() {
        // Cleared first so that a context which does not implement SortListener keeps no listener
        // from an earlier setUp call.
        listener = null;
        if (getContext() instanceof SortListener) {
            listener = (SortListener) getContext();
        }

        // Sorting is re-enabled and a new GestureDetector is built on every setUp, which undoes
        // any earlier setEnabledSort(false) or preview mode.
        sortEnabled = true;
        setPreviewMode(false);

        //設定を取得
        settings = AppSettings.getInstance(getContext());
        if (settings.getTaskSource() == 1) {
            taskStore = new GoogleTaskStore(getContext());
        } else {
            taskStore = new RefillsTaskStore(getContext());
        }
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * タッチ位置にある項目の位置を返す。最後の項目より下の場合は項目数を返す
     * @param event
     * @return
     */
    public final int getTargetPosition(MotionEvent event) {
        // A miss becomes the append slot only when the touch is below the list's top, between its
        // left and right edges and the adapter has items. For example, with 4 rows left after the
        // drag removal, a drop below the last row yields 4, while a miss elsewhere stays negative.
        final int relative = pointToPosition((int) event.getX(), (int) event.getY());
        return relative < ZERO ?
                (event.getY() > getTop() && getAdapter().getCount() > ZERO && event.getX() > getLeft() && event.getX() < getRight() ?
                        getAdapter().getCount() : relative) : relative;
    }

    @Override
    final
    public boolean onTouchEvent(MotionEvent event) {
        // This local flag is separate from the field. It is true only for a MOVE handled as a
        // drag, so only those events skip the ListView's own scrolling; DOWN, UP and CANCEL still
        // reach super.onTouchEvent.
        boolean dragging = false;

        // タッチ中は常に呼ばれる
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch starts outside drag mode; only onLongPress, reached through the gesture
            // detector below, turns the field on.
            this.dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && this.dragging) {
            //ドラッグ中の処理
            final int height = getHeight();
            // Edge bands in pixels; height 900 gives 100, 225 and 450. A y below 100 scrolls at
            // -25, 100 to 225 at -8, above 800 at 25 and 675 to 800 at 8; anything in between does
            // not scroll.
            final int SCROLL_UP = height / 9, SCROLL_UP_FAST = height / 4, SCROLL_DOWN = height / 2;
            int speed = 0;
            // Edge scrolling waits until 500 ms after the first touch, so a drag that starts near
            // an edge does not scroll at once.
            if (event.getEventTime() - event.getDownTime() >= 500L) {
                if (event.getY() < SCROLL_UP_FAST) {
                    if (event.getY() < SCROLL_UP) {
                        speed = -25;
                    } else {
                        speed = -8;
                    }
                } else if (event.getY() > height - SCROLL_UP_FAST) {
                    if (event.getY() > height - SCROLL_UP) {
                        speed = 25;
                    } else {
                        speed = 8;
                    }
                }
            }
            if (speed != 0) {
                // Anchors on the row at mid-height; if that point falls on a divider or gap, a
                // point 64 pixels plus one divider lower is tried.
                int position = pointToPosition(ZERO, SCROLL_DOWN);
                if (position == AdapterView.INVALID_POSITION) {
                    position = pointToPosition(ZERO, getDividerHeight() + SCROLL_DOWN + 64);
                }
                // Converts the adapter position to a child index; the view is null when the anchor
                // is still invalid or off screen, and then no scroll happens.
                View view = getChildAt(position - getFirstVisiblePosition());
                if (view != null) {
                    int pos = view.getTop();
                    // Subtracting speed moves the anchor row down for negative speed, so earlier
                    // rows come into view, and up for positive speed.
                    pos -= speed;
                    setSelectionFromTop(position, pos);
                }
            }
            if (this.dragView != null) {
                if (this.dragView.getHeight() < ZERO) {
                    this.dragView.setVisibility(View.INVISIBLE);
                } else {
                    this.dragView.setVisibility(View.VISIBLE);

                    this.dragView.setBackgroundColor(getResources().getColor(R.color.drag_bg));
                }
                // Same placement as in onLongPress: the list's top plus the touch y plus half the
                // overlay height.
                this.dragLayoutParams.y = getTop() + (int) event.getY() + this.dragView.getHeight() / 2;
                this.windowManager.updateViewLayout(this.dragView, this.dragLayoutParams);
                final int pos = getTargetPosition(event);
                // The first out-of-range move only sets the flag and does not notify the adapter;
                // the next move clears the flag and forwards its position to onDragMoved, even a
                // negative one.
                if (pos < ZERO && !outOfBounds) {
                    outOfBounds = true;
                } else {
                    outOfBounds = false;
                    sortableAdapter.onDragMoved(pos);
                }
            }
            dragging = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP && this.dragging) {
            //ドロップ時の処理
            final int position = getTargetPosition(event);

            // Reorders only on a real drop: both positions valid, an item held and a target
            // different from the origin. Otherwise the else branch puts the item back at its
            // origin.
            if (this.dragPosition >= ZERO && position >= ZERO && this.draggedItem != null && this.dragPosition != position) {
                // The dragged row was removed from the adapter, so targets after the origin read
                // one index lower. For example, dragged from 2 and dropped at 5, the destination
                // is adapter item 4, while a drop at or before the origin reads the item at the
                // drop index itself.
                final Object item = getAdapter().getItem(position > this.dragPosition ? position - 1 : position);

                //保存先の並び順を更新する
                if (this.draggedItem instanceof Task2 && item instanceof Task2) {
                    final Task2 task = (Task2) this.draggedItem;
                    final Task2 destination = (Task2) item;
                    // Both tasks are re-read from the store by id, and the move happens inside the
                    // destination task's list.
                    final Task2 storedTask = taskStore.getTask(task.taskId);
                    final Task2 storedDestination = taskStore.getTask(destination.taskId);
                    taskStore.moveTask(taskStore.getTaskList(storedDestination.listId),
                            storedTask,
                            storedDestination);
                } else {
                    // Any pair that is not two tasks is treated as two task lists; only list
                    // reorders notify the listener.
                    final TaskList2 list1 = (TaskList2) this.draggedItem;
                    final TaskList2 list2 = (TaskList2) item;
                    taskStore.moveTaskList(taskStore.getTaskList(list1.taskListId),
                            taskStore.getTaskList(list2.taskListId));
                    if (listener != null) {
                        listener.onOrderChanged();
                    }
                }

                // アダプタに項目を戻す
                if (this.draggedItem != null && position >= ZERO) {
                    final ListAdapter adapter = this.getAdapter();

                    if (adapter != null && adapter instanceof ArrayAdapter<?>) {
                        ((ArrayAdapter<Object>) adapter).insert(this.draggedItem, position);
                    }
                }
            } else if (this.draggedItem != null && this.dragPosition >= ZERO) {
                final ListAdapter adapter = this.getAdapter();
                if (adapter != null && adapter instanceof ArrayAdapter<?>) {
                    ((ArrayAdapter<Object>) adapter).insert(this.draggedItem, this.dragPosition);
                }
            }

            resetDrag();
        } else if ((event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) && this.dragging) {
            // ドラッグキャンセル時
            if (this.draggedItem != null && this.dragPosition >= ZERO) {
                final ListAdapter adapter = this.getAdapter();
                if (adapter != null && adapter instanceof ArrayAdapter<?>) {
                    ((ArrayAdapter<Object>) adapter).insert(this.draggedItem, this.dragPosition);
                }
            }
            resetDrag();
        }

        // Every event reaches the detector after the drag handling, so long press, single tap and
        // double tap are detected even during a drag; a null detector means preview mode.
        if (this.gestureDetector != null) {
            this.gestureDetector.onTouchEvent(event);
        }

        if (dragging) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Read only when a long press begins, so disabling sort does not stop a drag already under
     * way.
     */
    public void setEnabledSort(boolean enabled) {
        this.sortEnabled = enabled;
    }

    /**
     * プレビューモードではジェスチャーを検出しない
     * @param previewMode
     */
    public void setPreviewMode(boolean previewMode) {
        // With no detector, no long press is seen, so preview mode also disables dragging and
        // tap-to-open.
        if (previewMode) {
            this.gestureDetector = null;
        } else {
            this.gestureDetector = new GestureDetector(getContext(), new GestureListener());
        }
    }

    /**
     * ドラッグ状態を解除し、サムネイルを取り除く
     */
    public final void resetDrag() {
        // Position -1 tells the SortableAdapter that no item is hovered or dragged; this requires
        // sortableAdapter to be set.
        this.dragging = false;
        this.sortableAdapter.onDragMoved(-1);
        this.sortableAdapter.onDragStarted(-1);

        if (this.dragView != null) {
            // Removes the overlay window added in onLongPress; the null check lets resetDrag run
            // when no overlay exists.
            this.windowManager.removeView(this.dragView);
            this.dragView = null;
            this.dragBitmap = null;
        }
    }

    /**
     * アダプタはSortableAdapterを実装している必要がある
     * @param adapter
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Passing null leaves sortableAdapter pointing at the previous adapter.
        if (adapter == null) {
            super.setAdapter(null);
        } else {
            if (adapter instanceof SortableAdapter) {
                this.sortableAdapter = (SortableAdapter) adapter;
                super.setAdapter(adapter);
            } else {
                throw new RuntimeException("AdapterはSortableを実装する必要があります");
            }
        }
    }

    /**
     * Turns detector gestures into actions: a long press starts a drag, a confirmed single tap
     * opens a task's screen or selects a list, and a double tap opens the task editor or selects a
     * list.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // 長押しでドラッグを開始する
        @Override
        public void onLongPress(MotionEvent event) {

            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position < ZERO) {
                //クリックする項目がない領域
                return;
            }

            if (!sortEnabled) {
                return;
            }
            // Origin and item are stored before the sort-mode check, so they stay set even when a
            // task drag is refused.
            TaskListDragnDropListView.this.dragPosition = position;
            TaskListDragnDropListView.this.draggedItem = TaskListDragnDropListView.this.getAdapter().getItem(TaskListDragnDropListView.this.dragPosition);

            // In task sort mode 1, tasks cannot be dragged, but task lists still can.
            if (settings.getTaskSortMode() == 1 && TaskListDragnDropListView.this.draggedItem instanceof Task2) {
                return;
            }

            // Sets the outer view's dragging field, which onTouchEvent reads for the following
            // MOVE and UP events.
            dragging = true;
            sortableAdapter.onDragStarted(dragPosition);
            // ドラッグする項目の画像を作成
            final View item = getChildAt(dragPosition - getFirstVisiblePosition());
            // Renders the row as currently drawn into a bitmap of list width and row height.
            dragBitmap = Bitmap.createBitmap(TaskListDragnDropListView.this.getWidth(),
                    item.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas();
            canvas.setBitmap(dragBitmap);
            item.draw(canvas);

            // サムネイルを構築
            dragView = new ImageView(getContext());
            dragView.setBackgroundColor(getResources().getColor(R.color.drag_bg));
            dragView.setImageBitmap(dragBitmap);
            dragLayoutParams = new WindowManager.LayoutParams();
            dragLayoutParams.windowAnimations = 0;
            dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

            // Not touchable, so the touches keep reaching the list rather than the overlay;
            // no-limits lets the overlay follow the finger past the screen edge.
            dragLayoutParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

            dragLayoutParams.format = PixelFormat.TRANSLUCENT;

            final int[] pos = new int[2];
            getLocationOnScreen(pos);
            // Aligned with the list's left edge on screen; only y changes during the drag.
            dragLayoutParams.x = pos[0];
            dragLayoutParams.y = getTop() + (int) event.getY() + item.getHeight() / 2;
            windowManager.addView(dragView, dragLayoutParams);

            // 元のアイテムをアダプタから取り除く
            if (position >= ZERO) {
                final ListAdapter adapter = getAdapter();

                // Removing the row leaves the overlay as the only copy on screen; the item itself
                // is kept in draggedItem for reinsertion.
                if (adapter != null && adapter instanceof ArrayAdapter<?>) {
                    ((ArrayAdapter<Object>) adapter).remove(adapter.getItem(position));
                }
            }

            // Reports the origin as the first hovered slot.
            sortableAdapter.onDragMoved(position);
            // Clears focus and pressed state so the row under the finger does not stay
            // highlighted.
            setFocusable(false);
            setPressed(false);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            // Acts on the second tap's release, so the item opens once per double tap.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // ダブルタップした項目を開く
                final int index = pointToPosition((int) event.getX(), (int) event.getY());

                if (index >= ZERO) {
                    final Object item = getAdapter().getItem(index);
                    if (item instanceof Task2) {
                        final Task2 task = (Task2) item;
                        EditorActivity.launchEditTask(getContext(), task.taskId);
                    } else if (item instanceof TaskList2) {
                        if (listener != null) {
                            final TaskList2 list = (TaskList2) item;
                            listener.onTaskSelected(list.taskListId);
                        }
                    }
                    // Consumed whenever the tap hits a row, even one that is neither a task nor a
                    // task list.
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        //タッチ終了
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            setFocusable(false);
            setPressed(false);
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Called only when no second tap follows, so it never fires for the same taps as a
            // double tap.
            final int index = pointToPosition((int) event.getX(), (int) event.getY());

            if (index < ZERO) {
                return false;
            }

            Object item = getAdapter().getItem(index);

            if (item instanceof Task2) {
                Task2 task = (Task2) item;
                final Intent intent = new Intent(getContext(), TaskActivity.class);
                // The task id travels under the "_id" extra; the screen opens only when the
                // context is an Activity, with request code 0.
                intent.putExtra("_id", task.taskId); // タスクID

                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).startActivityForResult(intent, 0);
                }
            } else if (item instanceof TaskList2) {
                if (listener != null) {
                    final TaskList2 list = (TaskList2) item;
                    listener.onTaskSelected(list.taskListId);
                }
            }

            return true;
        }
    }

    /**
     * Callbacks for the host: onOrderChanged after task lists are reordered, and onTaskSelected
     * with a task list's id on tap or double tap.
     */
    public interface SortListener {
        void onOrderChanged();

        void onTaskSelected(long partitionId);
    }

    /**
     * Drag notifications for the adapter; resetDrag sends -1 to both when the drag ends.
     */
    public interface SortableAdapter {
        void onDragStarted(final int position);

        void onDragMoved(final int position);

    }
}
