/*
 * Implements the task repository on a content provider, where task lists and tasks are rows that
 * are soft-deleted by setting col_delete and delete_date rather than removed. Methods that touch
 * the provider first resolve the Context from a weak reference and give up with a neutral result
 * once it has been collected. Reads query the list or task URI and turn rows into TimedItem or
 * TaskValues objects, through readTask for tasks; most reads skip rows flagged deleted. Writes
 * build ContentValues through taskValues or listValues with a mode, or group several updates into
 * one applyBatch call. Lists and tasks both carry col_order, which the move methods shift by one
 * around the moved row and which the insert methods extend at the end or the start.
 */
package app.ui;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Time;

import store.TaskRepository;
import app.refills.provider.RefillsTask;
import app.refills.provider.RefillsTaskList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class RefillsTaskStore extends TaskRepository {
	/**
	 * Held weakly so the store does not keep the Context alive; each provider method reads it
	 * again and returns an empty list, 0, -1, null or false once it has been collected.
	 */
	public WeakReference<Context> contextRef = null;

	public RefillsTaskStore(Context context) {
		super(0);
		this.contextRef = new WeakReference<Context>(context);
	}

	/**
	 * Authority passed to applyBatch in the three batch methods, while single queries, inserts and
	 * updates go through the URI constants instead.
	 */
	static final private String AUTHORITY = "jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider";

	/**
	 * Moves movedList to targetList's order and shifts the non-deleted lists in between by one.
	 * Everything is written in a single applyBatch call.
	 */
	@Override
	public final boolean moveTaskList(final TaskList2 movedList, final TaskList2 targetList) {
		final Context context = this.contextRef.get();
		if (context == null) {
			return false;
		}

		boolean result = false;

		final ContentResolver resolver = context.getContentResolver();
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		final String[] projection = new String[] {
				"_id",
				"col_order",
		};
		final StringBuilder selection = new StringBuilder("col_delete = 0 ");
		final int offset;
		// Equal orders mean there is nothing to move, so nothing is written.
		if (movedList.order == targetList.order) {
			return false;
		} else if (movedList.order < targetList.order) {
			// Moving down: lists strictly after the moved one, up to and including the target,
			// step back by one. Example: moved order 2 and target 5 select orders 3, 4 and 5,
			// which become 2, 3 and 4, and the moved list then takes 5.
			selection.append(" AND ").append(movedList.order)
			.append(" < col_order AND col_order <= ").append(targetList.order);
			offset = -1;
		} else {
			// Moving up: lists from the target up to, but not including, the moved one step
			// forward. Example: moved 5 and target 2 select 2, 3 and 4, which become 3, 4 and 5,
			// and the moved list takes 2.
			selection.append(" AND col_order < ").append(movedList.order)
			.append(" AND ").append(targetList.order)
			.append(" <= col_order");
			offset = 1;
		}
		// The rows in range are read back so that each one gets its own update, its current order
		// plus offset.
		Cursor cursor = resolver.query(RefillsTaskList.TASK_LIST_URI, projection,
				selection.toString(), null, "col_order ASC ");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				final long taskListId = cursor.getLong(0);
				final int order = cursor.getInt(1);
				cursor.getPosition();
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newUpdate(ContentUris.withAppendedId(
								RefillsTaskList.TASK_LIST_URI, taskListId));
				builder.withValue("col_order", order + offset);
				builder.withValue("update_date",
						System.currentTimeMillis());
				operationList.add(builder.build());
			}

			cursor.close();
		}

		// The moved list's update goes last, after its neighbours, and gives it the target's
		// former order.
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(ContentUris.withAppendedId(
						RefillsTaskList.TASK_LIST_URI, movedList.taskListId));
		builder.withValue("col_order", targetList.order);
		builder.withValue("update_date",
				System.currentTimeMillis());
		operationList.add(builder.build());

		// Result turns true only when applyBatch returns without throwing; a RemoteException or
		// OperationApplicationException is printed and false is returned.
		try {
			for (ContentProviderResult contentProviderResult : resolver
					.applyBatch(AUTHORITY, operationList)) {
			}

			result = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same reordering as moveTaskList, applied to tasks. The shift only touches non-deleted tasks
	 * of taskList, while the moved task is updated by its id alone.
	 */
	@Override
	public final boolean moveTask(final TaskList2 taskList, final Task2 movedTask, final Task2 targetTask) {
		final Context context = this.contextRef.get();
		if (context == null) {
			return false;
		}

		boolean result = false;

		final ContentResolver resolver = context.getContentResolver();
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		final String[] projection = new String[] {
				"_id",
				"col_order",
		};
		final StringBuilder selection = new StringBuilder("task_list_id = ").append(taskList.taskListId)
				.append(" AND col_delete = 0 ");
		final int offset;
		// Dropping a task onto one with the same order returns false and writes nothing.
		if (movedTask.order == targetTask.order) {
			return false;
		} else if (movedTask.order < targetTask.order) {
			// Example: moving order 1 onto order 3 turns tasks 2 and 3 into 1 and 2, and the moved
			// task takes 3.
			selection.append(" AND ").append(movedTask.order)
			.append(" < col_order AND col_order <= ").append(targetTask.order);
			offset = -1;
		} else {
			// Example: moving order 3 onto order 1 turns tasks 1 and 2 into 2 and 3, and the moved
			// task takes 1.
			selection.append(" AND col_order < ").append(movedTask.order)
			.append(" AND ").append(targetTask.order)
			.append(" <= col_order");
			offset = 1;
		}
		Cursor cursor = resolver.query(RefillsTask.TASK_URI, projection,
				selection.toString(), null, "col_order ASC ");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				final long taskId = cursor.getLong(0);
				final int order = cursor.getInt(1);
				cursor.getPosition();
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newUpdate(ContentUris.withAppendedId(
								RefillsTask.TASK_URI, taskId));
				builder.withValue("col_order", order + offset);
				builder.withValue("update_date",
						System.currentTimeMillis());
				operationList.add(builder.build());
			}

			cursor.close();
		}

		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(ContentUris.withAppendedId(
						RefillsTask.TASK_URI, movedTask.taskId));
		builder.withValue("col_order", targetTask.order);
		builder.withValue("update_date",
				System.currentTimeMillis());
		operationList.add(builder.build());

		try {
			for (ContentProviderResult contentProviderResult : resolver
					.applyBatch(AUTHORITY, operationList)) {
			}

			result = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		return result;
	}

	// mode: 0 = insert, 1 = update, 2 = delete
	public static ContentValues taskValues(final int mode, final Task2 task) {
		final ContentValues values = new ContentValues();

		values.put("col_completed", task.completed ? 1 : 0);
		// A null or zero-length title is written as SQL NULL; notes follow the same rule below.
		values.put("col_title", TextUtils.isEmpty(task.title) ? null : task.title);
		values.put("col_has_duedate", task.hasDueDate ? 1 : 0);
		values.put("col_duedate", task.dueDate);
		values.put("task_list_id", task.listId);
		values.put("col_notes", TextUtils.isEmpty(task.notes) ? null : task.notes);
		values.put("col_order", task.order);
		// A task is stored as hidden only while it is also completed, so an incomplete task always
		// gets 0 here.
		values.put("hidden", task.hidden && task.completed ? 1 : 0);

		final long now = System.currentTimeMillis();

		// The mode picks the bookkeeping columns. Insert marks the row live and stamps all dates,
		// update only refreshes update_date, and delete sets the flag and delete_date but leaves
		// update_date as stored.
		switch (mode) {
		case 0: {
			values.put("col_delete", 0);
			values.put("insert_date", now);
			values.put("update_date", now);
			values.put("delete_date", -1);
			break;
		}
		case 1: {
			values.put("update_date", now);
			break;
		}
		// A delete also rewrites every content column above from the task object.
		case 2: {
			values.put("col_delete", 1);
			values.put("delete_date", now);
			break;
		}
		// Any other mode is handled like an insert, differing from case 0 only in writing
		// delete_date as a long.
		default: {
			values.put("col_delete", 0);
			values.put("insert_date", now);
			values.put("update_date", now);
			values.put("delete_date", -1L);
			break;
		}
		}

		return values;
	}

	// mode: 0 = insert, 1 = update, 2 = delete
	public static ContentValues listValues(final int mode, final TaskList2 taskList) {
		final ContentValues values = new ContentValues();

		// Only name and order are content columns; the rest is the same bookkeeping as in
		// taskValues.
		values.put("col_list", taskList.taskListName );
		values.put("col_order", taskList.order );

		final long now = System.currentTimeMillis();

		switch (mode) {
		// Unknown modes fall through to the insert case.
		default:
		case 0: {
			values.put("col_delete", 0);
			values.put("insert_date", now);
			values.put("update_date", now);
			values.put("delete_date", -1L);
			break;
		}
		case 1: {
			values.put("update_date", now);
			break;
		}
		case 2: {
			values.put("col_delete", 1);
			values.put("delete_date", now);
			break;
		}
		}

		return values;
	}

	/**
	 * Maps one row by fixed position, so the cursor needs this layout: 0 id, 1 title, 2 completed,
	 * 3 has-due-date, 4 due date, 5 list id, 6 notes, 7 hidden, 8 order. The flag columns count as
	 * true only when they hold exactly 1.
	 */
	public static TaskValues readTask(Cursor cursor) {
		TaskValues item;
		final long taskId = cursor.getLong(0);
		final boolean completed = cursor.getInt(2) == 1;
		final String title = cursor.getString(1);
		final boolean hasDueDate = cursor.getInt(3) == 1;
		final long dueDate = cursor.getLong(4);
		final long listId = cursor.getLong(5);
		final String notes = cursor.getString(6);
		final int order = cursor.getInt(8);
		final boolean hidden = cursor.getInt(7) == 1;
		item = new TaskValues(taskId, completed, title, hasDueDate, dueDate,
				listId, notes, order, hidden);
		return item;
	}

	@Override
	public final ArrayList getAllTaskLists() {
		final ArrayList list = new ArrayList();

		Context context = this.contextRef.get();
		if (context == null) {
			return list;
		}

		// Columns are read by position: 0 id, 1 name, 2 order, and rows arrive in ascending
		// col_order.
		Cursor cursor = context.getContentResolver().query(RefillsTaskList.TASK_LIST_URI, RefillsTaskList.TASK_LIST_COLUMNS, "col_delete = 0 ", null,
				"col_order ASC ");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				final long taskListId = cursor.getLong(0);
				final String taskListName = cursor.getString(1);
				final int order = cursor.getInt(2);
				final TimedItem item = new TimedItem(taskListId, taskListName, order);
				list.add(item);
			}

			cursor.close();
		}

		list.size();

		return list;
	}

	/**
	 * Looks the task up by id with no col_delete filter, so a soft-deleted task is still returned,
	 * and deleteTask loads its row through this method. If several rows came back the last one
	 * read would win; none gives null.
	 */
	@Override
	public final Task2 getTask(final long taskId) {
		TaskValues task = null;

		Context context = this.contextRef.get();
		if (context == null) {
			return null;
		}

		Uri uri = ContentUris.withAppendedId(RefillsTask.TASK_URI, taskId);
		Cursor cursor = context.getContentResolver().query(uri,
				RefillsTask.TASK_COLUMNS, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				task = readTask(cursor);
			}

			cursor.close();
		}

		return task;
	}

	@Override
	public final TaskList2 getTaskList(final long taskListId) {
		TimedItem list = null;

		Context context = this.contextRef.get();
		if (context == null) {
			return null;
		}

		Uri uri = ContentUris.withAppendedId(RefillsTaskList.TASK_LIST_URI, taskListId);
		Cursor cursor = context.getContentResolver().query(uri,
				RefillsTaskList.TASK_LIST_COLUMNS, "col_delete = 0 ", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				final long listId = cursor.getLong(0);
				final String listTitle = cursor.getString(1);
				final int order = cursor.getInt(2);
				list = new TimedItem(listId, listTitle, order);
			}

			cursor.close();
		}

		return list;
	}

	@Override
	public final ArrayList getTasks(final long taskListId, final int completedFilter, final int sortType) {
		final ArrayList list = new ArrayList();

		Context context = this.contextRef.get();
		if (context == null) {
			return list;
		}

		final StringBuilder selection = new StringBuilder("task_list_id = ").append(taskListId).append(" AND col_delete = 0 ");
		// Filter 0 drops hidden rows, 1 keeps completed only, 2 keeps incomplete only, and 4 keeps
		// completed rows that are not hidden; any other value, such as 3, adds no condition.
		switch (completedFilter) {
		case 0:
			selection.append(" AND hidden = 0 ");
			break;
		case 1:
			selection.append(" AND col_completed = 1 ");
			break;
		case 2:
			selection.append(" AND col_completed = 0 ");
			break;
		case 4:
			selection.append(" AND col_completed = 1 ").append(" AND hidden = 0 ");
			break;
		}

		final StringBuilder orderBy = new StringBuilder();
		// Sort 1 puts tasks with a due date first, earliest due date first, with ties broken by
		// col_order. An unknown sortType passes an empty sort order to the provider.
		switch (sortType) {
		case 0:
			orderBy.append("insert_date DESC ");
			break;
		case 1:
			orderBy.append("col_has_duedate DESC, col_duedate ASC, col_order ASC ");
			break;
		case 2:
			orderBy.append("col_order ASC ");
			break;
		}

		Cursor cursor = context.getContentResolver().query(RefillsTask.TASK_URI, RefillsTask.TASK_COLUMNS,
				selection.toString(), null, orderBy.toString());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TaskValues item = readTask(cursor);
				list.add(item);
			}

			cursor.close();
		}

		list.size();

		return list;
	}

	@Override
	public final ArrayList getTasksDueBetween(final long rangeStartMillis, final long rangeEndMillis) {
		ArrayList list = new ArrayList();

		Context context = this.contextRef.get();
		if (context == null) {
			return list;
		}

		final StringBuilder selection = new StringBuilder("col_delete = 0 AND col_has_duedate = 1 AND hidden = 0 ");
		final StringBuilder orderBy = new StringBuilder("col_duedate ASC ");

		// The range travels as two id segments on the range URI, start then end, not in the
		// selection; the selection only drops deleted, undated and hidden tasks.
		final Uri.Builder builder = RefillsTask.TASK_RANGE_URI.buildUpon();
		ContentUris.appendId(builder, rangeStartMillis);
		ContentUris.appendId(builder, rangeEndMillis);
		final Uri taskRangeUri = builder.build();

		Cursor cursor = context.getContentResolver().query(taskRangeUri, RefillsTask.TASK_COLUMNS,
				selection.toString(), null, orderBy.toString());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TaskValues item = readTask(cursor);
				list.add(item);
			}

			cursor.close();
		}

		list.size();

		return list;
	}

	@Override
	public final int countAllIncompleteTasks() {
		return countIncompleteTasks(-1L);
	}

	@Override
	public final int countIncompleteTasks(final long taskListId) {
		int count = 0;

		Context context = this.contextRef.get();
		if (context == null) {
			return 0;
		}

		// Only _id is projected because the result is just the cursor's row count.
		final String[] projection = {
			"_id"
		};
		final StringBuilder selection = new StringBuilder("col_completed = 0 ").append(" AND col_delete = 0 ");
		// Any id of 0 or below, such as the -1 passed by countAllIncompleteTasks, counts across all lists.
		if (0L < taskListId) {
			selection.append(" AND task_list_id = ").append(taskListId);
		}
		Cursor cursor = context.getContentResolver().query(RefillsTask.TASK_URI, projection, selection.toString(),
				null, null);
		if (cursor != null) {
			count += cursor.getCount();

			cursor.close();
		}

		return count;
	}

	@Override
	public final int countAllDueTasks() {
		return countDueTasks(-1L);
	}

	@Override
	public final int countDueTasks(final long taskListId) {
		int count = 0;

		Context context = this.contextRef.get();
		if (context == null) {
			return 0;
		}

		// Start of today, taken as a UTC date
		Time dueDate = new Time();
		dueDate.setToNow();
		Time endDate = new Time("UTC");
		// Copies today's local year, month and day into a UTC Time at 00:00:00, so the cutoff is
		// UTC midnight of the local date; normalize(true) and toMillis(true) ignore the DST flag.
		endDate.set(0, 0, 0, dueDate.monthDay, dueDate.month, dueDate.year);
		endDate.normalize(true);

		final String[] projection = {
			"_id"
		};
		// Counts incomplete, live tasks with a due date at or before that cutoff, so overdue tasks
		// count as well.
		final StringBuilder selection = new StringBuilder("col_completed = 0  AND col_delete = 0  AND col_has_duedate = 1  AND col_duedate <= ").append(endDate.toMillis(true));
		if (0L < taskListId) {
			selection.append(" AND task_list_id = ").append(taskListId);
		}
		Cursor cursor = context.getContentResolver().query(RefillsTask.TASK_URI, projection, selection.toString(),
				null, null);
		if (cursor != null) {
			count += cursor.getCount();

			cursor.close();
		}

		return count;
	}

	@Override
	public final long insertTaskList(final TaskList2 taskList) {
		final Context context = this.contextRef.get();
		if (context == null) {
			return -1;
		}

		// New lists are appended after the highest order
		int order = 0;

		Context context2 = this.contextRef.get();
		if (context2 != null) {
			String[] projection = {
				"col_order"
			};
			// The query has no col_delete filter, so soft-deleted lists still count. With orders
			// 0, 1 and 4 the new list gets 5, and an empty table or a null cursor leaves 0.
			Cursor cursor = context2.getContentResolver().query(RefillsTaskList.TASK_LIST_URI,
					projection, null, null, "col_order ASC ");
			if (cursor != null) {
				if (cursor.moveToLast()) {
					order = cursor.getInt(0) + 1;
				} else {
					order = 0;
				}

				cursor.close();
			}
		}
		// The order is written into the caller's object, which listValues then reads.
		taskList.order = order;

		ContentValues values = listValues(0, taskList);
		Uri uri = context.getContentResolver().insert(RefillsTaskList.TASK_LIST_URI, values);

		long taskListId = -1;
		// A null URI from insert leaves the -1 failure result.
		if (uri != null) {
			taskListId = ContentUris.parseId(uri);
		}

		return taskListId;
	}

	@Override
	public final long insertTask(final Task2 task) {
		final Context context = this.contextRef.get();
		if (context == null) {
			return -1;
		}

		// New tasks are placed before the lowest order of their list
		long listId = task.listId;
		int order = 0;
		Context context2 = this.contextRef.get();
		if (context2 != null) {
			String[] projection = {
				"col_order"
			};
			// Reads the lowest order among every row of the list, deleted ones included. A lowest
			// order of 0 gives -1, so orders can go negative, and a list with no rows gives 0.
			Cursor cursor = context2.getContentResolver().query(RefillsTask.TASK_URI,
					projection, "task_list_id = " + listId, null, "col_order ASC ");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					order = cursor.getInt(0) - 1;
				} else {
					order = 0;
				}

				cursor.close();
			}
		}
		// As in insertTaskList, the computed order overwrites the caller's task before taskValues
		// reads it.
		task.order = order;

		ContentValues values = taskValues(0, task);
		Uri uri = context.getContentResolver().insert(RefillsTask.TASK_URI, values);

		long taskId = -1;
		if (uri != null) {
			taskId = ContentUris.parseId(uri);
		}

		return taskId;
	}

	@Override
	public final int saveTaskList(final TaskList2 taskList) {
		final Context context = this.contextRef.get();
		if (context == null) {
			return 0;
		}

		// Mode 1 overwrites the content columns from the object and refreshes update_date; the
		// result is the provider's count of updated rows.
		Uri uri = ContentUris.withAppendedId(RefillsTaskList.TASK_LIST_URI, taskList.taskListId);
		ContentValues values = listValues(1, taskList);
		int result = context.getContentResolver().update(uri, values, null, null);

		return result;
	}

	@Override
	public final int saveTask(final Task2 task) {
		final Context context = this.contextRef.get();
		if (context == null) {
			return 0;
		}

		// Same pattern as saveTaskList: every content column comes from the task object, and the
		// row count is returned.
		Uri uri = ContentUris.withAppendedId(RefillsTask.TASK_URI, task.taskId);
		ContentValues values = taskValues(1, task);
		int result = context.getContentResolver().update(uri, values, null, null);

		return result;
	}

	@Override
	public final int deleteTask(final long taskId) {
		final Context context = this.contextRef.get();
		if (context == null) {
			return 0;
		}

		// The stored row is loaded first so that taskValues(2) rewrites the task from its own
		// values; a missing id returns 0. Because getTask also finds deleted rows, deleting again
		// refreshes delete_date.
		final Task2 task = getTask(taskId);
		if (task == null) {
			return 0;
		}

		Uri uri = ContentUris.withAppendedId(RefillsTask.TASK_URI, task.taskId);
		ContentValues values = taskValues(2, task);
		int result = context.getContentResolver().update(uri, values, null, null);

		return result;
	}

	/**
	 * Flags the tasks returned by getTasks with filter 0, then the list itself, in one batch.
	 * The result sums the row counts; for example, 3 tasks plus the list give 4. Any batch
	 * exception leaves it at 0.
	 */
	@Override
	public final int deleteTaskListTasks(final long taskListId) {
		int count = 0;

		final Context context = this.contextRef.get();
		if (context == null) {
			return 0;
		}

		final ContentResolver resolver = context.getContentResolver();
		ContentProviderOperation.Builder builder;

		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// Filter 0 with sort 2 returns live tasks that are not hidden in col_order, so hidden
		// completed tasks get no update in this batch.
		final ArrayList entries = getTasks(taskListId, 0, 2);
		for (final Iterator i = entries.iterator() ; i.hasNext() ; ) {
			final Task2 taskEntry = (Task2)i.next();
			// テーブルTaskの削除処理
			final Uri taskUri = ContentUris.withAppendedId(RefillsTask.TASK_URI, taskEntry.taskId);
			builder = ContentProviderOperation.newUpdate(taskUri);
			builder.withValue("col_delete", 1);
			builder.withValue("delete_date", System.currentTimeMillis());
			operationList.add(builder.build());
		}
		// テーブルTaskListの削除処理
		final Uri taskListUri = ContentUris.withAppendedId(RefillsTaskList.TASK_LIST_URI, taskListId);
		// The list row is updated by id after the tasks, whether or not it had any tasks.
		builder = ContentProviderOperation.newUpdate(taskListUri);
		builder.withValue("col_delete", 1);
		builder.withValue("delete_date", System.currentTimeMillis());
		operationList.add(builder.build());

		try {
			for (ContentProviderResult contentProviderResult : resolver.applyBatch(AUTHORITY, operationList)) {
				// Each result's count is the number of rows that operation touched.
				count += contentProviderResult.count;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		return count;
	}

	@Override
	public final int clearCompletedTasks(final long taskListId) {
		int count = 0;

		final Context context = this.contextRef.get();
		if (context == null) {
			return 0;
		}

		final ContentResolver resolver = context.getContentResolver();
		ContentProviderOperation.Builder builder;

		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// Filter 4 picks completed tasks that are not hidden yet. With none, the method returns 0
		// without calling applyBatch.
		final ArrayList tasks = getTasks(taskListId, 4, 2);
		if (tasks.size() == 0) {
			return 0;
		}

		for (final Iterator i = tasks.iterator() ; i.hasNext() ; ) {
			final Task2 task = (Task2)i.next();

			final Uri taskUri = ContentUris.withAppendedId(RefillsTask.TASK_URI, task.taskId);
			builder = ContentProviderOperation.newUpdate(taskUri);
			// Clearing only sets hidden, and the rows stay live. getTasks with filter 0 and
			// getTasksDueBetween stop returning them, while filter 1 still does.
			builder.withValue("hidden", 1);
			builder.withValue("update_date", System.currentTimeMillis());
			operationList.add(builder.build());
		}

		// Returns the sum of rows updated, or 0 if the batch throws.
		try {
			for (ContentProviderResult contentProviderResult : resolver.applyBatch(AUTHORITY, operationList)) {
				count += contentProviderResult.count;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		return count;
	}
}
