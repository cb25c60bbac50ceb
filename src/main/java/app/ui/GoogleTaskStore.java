/*
 * Keeps a local copy of task lists and tasks in a content provider and serves the TaskRepository
 * operations from it, reaching the provider through the ContentResolver of a weakly held Context.
 * Most local edits set update_flag, soft-delete rows through delete_flag and delete_date instead
 * of removing them, and then start GoogleTaskSyncService with mode and count extras. The reconcile
 * methods deleteTasksNotIn and deleteTasksOfListsNotIn soft-delete rows whose google_task_id or
 * google_task_list_id is absent from a given list, but only rows whose update_flag is clear.
 * Changes that touch several rows are built as ContentProviderOperation lists and sent in one
 * applyBatch call. Rows are converted by taskFromCursor and taskListFromCursor, which depend on
 * projection column positions, and by taskValues and taskListValues, whose mode picks the insert,
 * update or delete fields.
 */
package app.ui;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.format.Time;

import store.TaskRepository;
import app.refills.provider.GoogleTaskContract;
import app.refills.provider.GoogleTaskListContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class GoogleTaskStore extends TaskRepository {
    /**
     * Held weakly so the store does not keep the Context alive. Every method reads it first and
     * returns its empty result (null, 0, -1, false or an empty list) once it has been cleared. The
     * field is public and can be replaced from outside.
     */
    public WeakReference<Context> contextRef = null;

    /**
     * Hard-deletes every row of both the list table and the task table in one batch with no
     * selection, so soft-deleted rows go too. No sync service is started, the per-operation counts
     * are read but not used, and a failed batch only prints its stack trace.
     */
    public final void clearAll() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(GoogleTaskListContract.GOOGLE_TASK_LIST_URI);
            operations.add(builder.build());
        }

        {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(GoogleTaskContract.GOOGLE_TASK_URI);
            operations.add(builder.build());
        }

        // All batches in this class go to the same provider authority, and applyBatch runs the
        // operations in list order.
        try {
            ContentProviderResult[] results = resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);
            for (ContentProviderResult result : results) {
                int count = result.count;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }
    /**
     * Wraps the given Context in a WeakReference; nothing else is kept, so each later call fetches
     * a fresh ContentResolver.
     */
    public GoogleTaskStore (Context context) {
        super(0);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Looks up one list by row id with no delete_flag filter, so soft-deleted lists are found too.
     * If the cursor held several rows the last would win; no row, a null cursor or a cleared
     * Context yield null. Other methods treat a non-null result as proof that the list row exists.
     */
    @Override
    public final TaskList2 getTaskList(long id) {
        TaskList2 taskList = null;
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, id);
        Cursor cursor = context.getContentResolver().query(uri, GoogleTaskListContract.GOOGLE_TASK_LIST_COLUMNS, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                taskList = taskListFromCursor(cursor);
            }
            cursor.close();
        }

        return taskList;
    }

    /**
     * Looks up one task by row id with no delete_flag filter, so soft-deleted tasks are returned
     * as well. A null cursor, no row or a cleared Context yield null; saveTask and deleteTask
     * depend on that null to stop early.
     */
    @Override
    public final Task2 getTask(long id) {
        Task2 task = null;
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, id);
        Cursor cursor = context.getContentResolver().query(uri, GoogleTaskContract.GOOGLE_TASK_COLUMNS, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                task = taskFromCursor(cursor);
            }
            cursor.close();
        }

        return task;
    }

    /**
     * Starts GoogleTaskSyncService with sync mode 5 and count 1. isSingle is a boxed Boolean that
     * the if unboxes, so passing null throws NullPointerException. Only a true value adds the
     * force-reload extra; insertTask is the only caller here that passes true.
     */
    public final void startSyncService(Boolean isSingle) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, GoogleTaskSyncService.class);
        intent.putExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", 5);
        intent.putExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", 1);

        if (isSingle) {
            intent.putExtra("GOOGLE_TASK_SYNC_FINISHED_FORCE_RELOAD_KEY", true);
        }

        context.startService(intent);
    }

    /**
     * Writes the task's fields to its row with update values (mode 1), keeping update_flag as the
     * task holds it. Unlike saveTask it neither returns a count nor starts a sync, and it writes
     * nothing when the task's list row is missing.
     */
    public final void updateTask(Task2 task) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        TaskList2 taskList = getTaskList(task.listId);
        if (taskList == null) {
            return;
        }

        Uri uri = ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, task.taskId);
        ContentValues values = taskValues(1, task);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Inserts the task at the top of its list and returns the new row id, or -1 for a cleared
     * Context or a missing list. The caller's object is changed: updateFlag and order are
     * overwritten. A positive row id starts a sync with the force-reload extra.
     */
    @Override
    public final long insertTask(Task2 task) {
        long result = -1;

        Context context = contextRef.get();
        if (context == null) {
            return result;
        }

        // Must be set before appendTask builds its values, because taskValues copies updateFlag
        // into update_flag.
        task.updateFlag = true;
        // firstTaskOrder returns one below the smallest task_order, so with stored orders 3, 5 and
        // 8 the new task gets 2, and in an empty list it gets 0.
        task.order = firstTaskOrder(task.listId);

        result = appendTask(task);
        if (result > 0) {
            startSyncService(true);
        }

        return result;
    }

    // return: NG = 0 OK = count
    @Override
    public final int saveTask(Task2 task) {
        // Saves an edited task and returns the affected-row count, or 0 when the Context, the
        // target list or the stored task is missing. When listId differs from the stored row, the
        // old row is soft-deleted and the task is inserted as a new row at the top of the new
        // list; otherwise the row is updated in place. A positive count starts a sync without
        // force reload.
        int count = 0;

        Context context = contextRef.get();
        if (context == null) {
            return count;
        }

        TaskList2 taskList = getTaskList(task.listId);
        if (taskList == null) {
            return count;
        }

        Task2 currentTask = getTask(task.taskId);
        if (currentTask == null) {
            return count;
        }

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // A move between lists is done as flag-then-insert in one batch: the old row keeps its id
        // and gets delete_flag 1 and update_flag 1, and the insert creates a new row.
        if (currentTask.listId != task.listId) {
            {
                Uri uri = ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, currentTask.taskId);
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                builder.withValue("update_flag", 1);
                builder.withValue("delete_flag", 1);
                builder.withValue("delete_date", System.currentTimeMillis());

                operations.add(builder.build());
            }

            {
                // The caller's task is changed here: updateFlag, googleTaskId and order are
                // overwritten before the insert values are built, so the new row starts with a
                // null google_task_id.
                task.updateFlag = true;
                task.googleTaskId = null;
                task.order = firstTaskOrder(task.listId);

                ContentValues values = taskValues(0, task);
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GoogleTaskContract.GOOGLE_TASK_URI);
                builder.withValues(values);

                operations.add(builder.build());
            }
        } else {
            // The in-place update keeps listId, order and googleTaskId as the caller set them;
            // only updateFlag is forced on.
            task.updateFlag = true;
            Uri uri = ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, task.taskId);
            ContentValues values = taskValues(1, task);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValues(values);

            operations.add(builder.build());
        }

        try {
            ContentProviderResult[] results = resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);

            // Update results carry count and insert results carry uri. A cross-list move that
            // flags one old row therefore gives 1 + 1 = 2, while an in-place update gives the
            // provider's update count. The inserted row's id replaces task.taskId, so the caller's
            // object points at the new row afterwards.
            for (ContentProviderResult result : results) {
                if (result.count != null) {
                    count += result.count;
                }
                if (result.uri != null) {
                    count++;
                    if (ContentUris.parseId(result.uri) != -1) {
                        task.taskId = ContentUris.parseId(result.uri);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        // count stays 0 when the batch throws, so no sync is started after a failure.
        if (count > 0) {
            startSyncService(false);
        }

        return count;
    }

    /**
     * Soft-deletes a stored task with delete values (mode 2): delete_flag 1, delete_date and
     * update_date set to now, and update_flag 1 because updateFlag is set first. Returns the
     * update count, or 0 if the Context, the task or its list is missing; a positive count starts
     * a sync without force reload.
     */
    @Override
    public final int deleteTask(long taskId) {
        int count = 0;

        Context context = contextRef.get();
        if (context == null) {
            return count;
        }

        Task2 task = getTask(taskId);
        if (task == null) {
            return count;
        }

        task.updateFlag = true;

        {
            // The Context is fetched again and may have been cleared since the first check, in
            // which case count stays 0 and no sync starts.
            Context context2 = contextRef.get();
            if (context2 != null) {
                TaskList2 taskList = getTaskList(task.listId);
                if (taskList != null) {
                    Uri uri = ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, task.taskId);
                    ContentValues values = taskValues(2, task);
                    count = context2.getContentResolver().update(uri, values, null, null);
                }
            }
        }

        if (count > 0) {
            startSyncService(false);
        }

        return count;
    }

    /**
     * Builds a raw selection from listId and the filter, then an ORDER BY from sortNo, and maps
     * each row with taskFromCursor. Soft-deleted tasks are always excluded. A filterNo outside 0,
     * 1, 2 and 4 adds no condition, so every non-deleted task of the list comes back; a sortNo
     * outside 0 to 3 leaves the sort string empty.
     */
    @Override
    public final ArrayList getTasks(long listId, int filterNo, int sortNo) {
        ArrayList tasks = new ArrayList();
        Context context = contextRef.get();
        if (context == null) {
            return tasks;
        }
        StringBuilder selection = new StringBuilder();
        {
            selection.append("task_list_id = ").append(listId);
            selection.append(" AND delete_flag = 0 ");

            // 0: not hidden, 1: completed, 2: not completed, 4: completed and not hidden
            switch(filterNo) {
                case 0:
                    selection.append(" AND hidden = 0 ");
                    break;
                case 2:
                    selection.append(" AND complete_flag = 0 ");
                    break;
                case 1:
                    selection.append(" AND complete_flag = 1 ");
                    break;
                case 4:
                    selection.append(" AND complete_flag = 1 ");
                    selection.append(" AND hidden = 0 ");
                    break;
            }
        }

        StringBuilder order = new StringBuilder();
        {
            // Sort 1 puts tasks with a due date first, earliest due first, and then falls back to
            // task_order; 0 and 2 give the same ascending order and 3 reverses it.
            switch (sortNo) {
                case 3:
                    order.append("task_order DESC ");
                    break;
                case 2:
                    order.append("task_order ASC ");
                    break;
                case 1:
                    order.append("due_flag DESC, ");
                    order.append("due_date ASC, ");
                    order.append("task_order ASC ");
                    break;
                case 0:
                    order.append("task_order ASC ");
                    break;
            }
        }

        Cursor cursor = context.getContentResolver().query(GoogleTaskContract.GOOGLE_TASK_URI, GoogleTaskContract.GOOGLE_TASK_COLUMNS, selection.toString(), null, order.toString());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                tasks.add(taskFromCursor(cursor));
            }
            cursor.close();
        }
        int size = tasks.size();

        return tasks;
    }

    /**
     * Appends min and then max as two id path segments of the range URI and further keeps only
     * non-deleted, visible tasks that have a due date, earliest due first. The three conditions
     * are passed as bound arguments in placeholder order. An empty list is returned when the
     * Context is gone or the cursor is null.
     */
    @Override
    public final ArrayList getTasksDueBetween(long min, long max) {
        ArrayList tasks = new ArrayList();
        Context context = contextRef.get();
        if (context == null) {
            return tasks;
        }

        Uri.Builder builder = GoogleTaskContract.GOOGLE_TASK_RANGE_URI.buildUpon();
        ContentUris.appendId(builder, min);
        ContentUris.appendId(builder, max);
        Uri uri = builder.build();
        String selection = "delete_flag = ?  AND due_flag = ?  AND hidden = ? ";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(1), String.valueOf(0)};
        String sort = "due_date ASC ";
        Cursor cursor = context.getContentResolver().query(uri, GoogleTaskContract.GOOGLE_TASK_COLUMNS, selection, selectionArgs, sort);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                tasks.add(taskFromCursor(cursor));
            }
            cursor.close();
        }
        int size = tasks.size();

        return tasks;
    }

    /**
     * Passing -1 makes countIncompleteTasks skip the list condition, so tasks of all lists are
     * counted.
     */
    @Override
    public final int countAllIncompleteTasks() {
        return countIncompleteTasks(-1L);
    }

    /**
     * Counts non-deleted, not-completed tasks by fetching only _id and taking the cursor's row
     * count. A listId of 0 or below counts across all lists, and hidden tasks are not excluded.
     */
    @Override
    public final int countIncompleteTasks(long listId) {
        int count = 0;
        Context context = contextRef.get();
        if (context == null) {
            return count;
        }
        String[] columns = {"_id"};
        StringBuilder selection = new StringBuilder();
        selection.append("delete_flag = 0 ");
        selection.append(" AND complete_flag = 0 ");
        if (0 < listId) {
            selection.append(" AND task_list_id = ").append(listId);
        }
        Cursor cursor = context.getContentResolver().query(GoogleTaskContract.GOOGLE_TASK_URI, columns, selection.toString(), null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Passing -1 makes countDueTasks count across all lists.
     */
    @Override
    public final int countAllDueTasks() {
        return countDueTasks(-1L);
    }

    /**
     * Counts non-deleted, incomplete tasks that have a due date at or before the cutoff computed
     * below, limited to one list when listId is positive.
     */
    @Override
    public final int countDueTasks(long listId) {
        int count = 0;
        Context context = contextRef.get();
        if (context == null) {
            return count;
        }

        // due holds the current local time; until takes its day, month and year with second,
        // minute and hour 0 but in UTC, so the cutoff is 00:00:00 UTC on today's local date, not
        // local midnight. normalize(true) and toMillis(true) ignore the daylight-saving flag.
        Time due = new Time();
        due.setToNow();
        Time until = new Time(Time.TIMEZONE_UTC);
        until.set(0, 0, 0, due.monthDay, due.month, due.year);
        until.normalize(true);

        String[] columns = {"_id"};
        StringBuilder selection = new StringBuilder();
        selection.append("delete_flag = 0 ");
        selection.append(" AND complete_flag = 0 ");
        selection.append(" AND due_flag = 1 ");
        selection.append(" AND due_date <= ").append(until.toMillis(true));
        if (0 < listId) {
            selection.append(" AND task_list_id = ").append(listId);
        }
        Cursor cursor = context.getContentResolver().query(GoogleTaskContract.GOOGLE_TASK_URI, columns, selection.toString(), null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }


    // return: NG = -1 OK = rowId
    @Override
    public final long insertTaskList(TaskList2 taskList) {
        // Marks the list as changed, appends it after all stored lists and returns the new row id,
        // or -1 on a cleared Context or a failed insert. A positive id starts a sync without force
        // reload.
        long result = -1;
        Context context = contextRef.get();
        if (context == null) {
            return result;
        }

        // Set before appendTaskList builds its values, so taskListValues writes update_flag 1.
        taskList.updateFlag = true;
        result = appendTaskList(taskList);
        if (result > 0) {
            startSyncService(false);
        }

        return result;
    }

    // return: NG = 0 OK = count
    @Override
    public final int saveTaskList(TaskList2 taskList) {
        // Sets updateFlag and writes every field of the list to its row through updateTaskList. No
        // existence check is made, so a missing row simply yields 0 and no sync.
        int count = 0;
        Context context = contextRef.get();
        if (context == null) {
            return count;
        }

        taskList.updateFlag = true;
        count = updateTaskList(taskList);
        if (count > 0) {
            startSyncService(false);
        }

        return count;
    }

    /**
     * Returns non-deleted lists in task_list_order order, converted with taskListFromCursor; the
     * projection is GOOGLE_TASK_LIST_COLUMNS, which the positional mapping relies on.
     */
    @Override
    public final ArrayList getAllTaskLists() {
        ArrayList taskLists = new ArrayList();
        Context context = contextRef.get();
        if (context == null) {
            return taskLists;
        }
        String selection = "delete_flag = 0 ";
        String order = "task_list_order ASC ";
        Cursor cursor = context.getContentResolver().query(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, GoogleTaskListContract.GOOGLE_TASK_LIST_COLUMNS, selection, null, order);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                taskLists.add(taskListFromCursor(cursor));
            }
            cursor.close();
        }
        int size = taskLists.size();

        return taskLists;
    }

    /**
     * Places the new list after the highest task_list_order of all stored lists, soft-deleted ones
     * included since no selection is used: orders 0, 1 and 4 give 5, and an empty table gives 0.
     * The order is written into taskList before the insert values (mode 0) are built, and the row
     * id parsed from the returned URI is the result.
     */
    public final long appendTaskList(TaskList2 taskList) {
        Context context = contextRef.get();
        if (context == null) {
            return -1;
        }
        int order = 0;
        if (contextRef.get() != null) {
            String[] columns = {"task_list_order"};
            String sort = "task_list_order ASC ";
            Cursor cursor = context.getContentResolver().query(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, columns, null, null, sort);
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    order = cursor.getInt(0) + 1;
                }
                cursor.close();
            }
        }
        taskList.order = order;
        ContentValues values = taskListValues(0, taskList);
        Uri uri = context.getContentResolver().insert(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, values);
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    /**
     * Updates the list row addressed by taskListId with mode 1 values, which carry delete_flag
     * from the object and a fresh update_date, and returns the provider's count. It neither
     * touches updateFlag nor starts a sync, leaving that to callers such as saveTaskList.
     */
    public final int updateTaskList(TaskList2 taskList) {
        int count = 0;
        Context context = contextRef.get();
        if (context == null) {
            return count;
        }
        Uri uri = ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, taskList.taskListId);
        ContentValues values = taskListValues(1, taskList);
        count = context.getContentResolver().update(uri, values, null, null);
        return count;
    }

    // return: NG = 0 OK = count
    @Override
    public final int deleteTaskListTasks(long listId) {
        // Soft-deletes a list together with its visible, non-deleted tasks in one batch, setting
        // update_flag 1 on both; hidden tasks keep delete_flag 0. The result sums both update
        // counts, so three tasks plus the list give 4, and 0 is returned when the list does not
        // exist. A positive sum starts a sync without force reload.
        int count = 0;

        Context context = contextRef.get();
        if (context == null) {
            return count;
        }

        TaskList2 taskList = getTaskList(listId);
        if (taskList == null) {
            return count;
        }

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        {
            // Arguments fill the placeholders in order: list id, delete_flag 0, hidden 0.
            String[] selectionArgs = {String.valueOf(listId), String.valueOf(0), String.valueOf(0)};
            String selection = "task_list_id = ?  AND delete_flag = ?  AND hidden = ? ";
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GoogleTaskContract.GOOGLE_TASK_URI);
            builder.withSelection(selection, selectionArgs);
            builder.withValue("delete_flag", 1);
            builder.withValue("update_flag", 1);
            builder.withValue("update_date", System.currentTimeMillis());
            builder.withValue("delete_date", System.currentTimeMillis());

            operations.add(builder.build());
        }

        {
            Uri uri = ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, listId);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("delete_flag", 1);
            builder.withValue("update_flag", 1);
            builder.withValue("update_date", System.currentTimeMillis());
            builder.withValue("delete_date", System.currentTimeMillis());

            operations.add(builder.build());
        }

        try {
            ContentProviderResult[] results = resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);
            for (ContentProviderResult result : results) {
                count += result.count;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        if (count > 0) {
            startSyncService(false);
        }

        return count;
    }

    // return: NG = 0 OK = count
    @Override
    public final int clearCompletedTasks(long listId) {
        // Hides the list's completed, visible, non-deleted tasks rather than deleting them and
        // sets delete_completed on the list row, both in one batch; update_flag is set on neither.
        // The result sums both counts, so the list-row update alone makes it positive even when no
        // task was completed. A positive count starts the sync service with mode -1 and count -1
        // and without force reload.
        int count = 0;

        Context context = contextRef.get();
        if (context == null) {
            return count;
        }

        TaskList2 taskList = getTaskList(listId);
        if (taskList == null) {
            return count;
        }

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        {
            String selection = "task_list_id = ?  AND delete_flag = ?  AND complete_flag = ?  AND hidden = ? ";
            String[] selectionArgs = {String.valueOf(listId), String.valueOf(0), String.valueOf(1), String.valueOf(0)};
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GoogleTaskContract.GOOGLE_TASK_URI);
            builder.withSelection(selection, selectionArgs);
            builder.withValue("hidden", 1);
            builder.withValue("update_date", System.currentTimeMillis());

            operations.add(builder.build());
        }

        {
            Uri uri = ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, taskList.taskListId);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("delete_completed", 1);
            builder.withValue("update_date", System.currentTimeMillis());

            operations.add(builder.build());
        }

        try {
            ContentProviderResult[] results = resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);
            for (ContentProviderResult result : results) {
                count += result.count;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        if (count > 0) {
            Context context2 = contextRef.get();
            if (context2 != null) {
                Intent intent = new Intent(context2, GoogleTaskSyncService.class);
                intent.putExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", -1);
                intent.putExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", -1);
                context2.startService(intent);
            }
        }

        return count;
    }

    /**
     * Moves movedTask to targetTask's position in taskList by shifting the task_order of every row
     * in between by one and then giving movedTask the target's old order, all in one batch. Equal
     * orders return false at once with nothing written. The orders used are those held by the two
     * objects, not re-read from the store. Success only means the batch raised no exception; it
     * then starts a sync with mode 21 and count 1.
     */
    @Override
    public final boolean moveTask(TaskList2 taskList, Task2 movedTask, Task2 targetTask) {
        boolean result = false;
        Context context = contextRef.get();
        if (context == null) {
            return result;
        }

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        {
            String[] columns = {"_id", "task_order"};
            StringBuilder selection = new StringBuilder();
            selection.append("task_list_id = ").append(taskList.taskListId);
            selection.append(" AND delete_flag = 0 ");
            int difference;
            String sort;
            if (movedTask.order == targetTask.order) {
                return result;
            } else if (movedTask.order < targetTask.order) {
                // Moving up: rows with movedTask.order < task_order <= targetTask.order shift down
                // by one. This includes targetTask and excludes movedTask. With moved = 2 and
                // target = 5, orders 3, 4, 5 become 2, 3, 4, and movedTask then takes 5.
                difference = -1;
                selection.append(" AND ");
                selection.append(movedTask.order).append(" < task_order");
                selection.append(" AND ");
                selection.append("task_order <= ").append(targetTask.order);
            } else {
                // Moving down: rows with targetTask.order <= task_order < movedTask.order shift up
                // by one. With moved = 5 and target = 2, orders 2, 3, 4 become 3, 4, 5, and
                // movedTask then takes 2.
                difference = 1;
                selection.append(" AND ");
                selection.append("task_order < ").append(movedTask.order);
                selection.append(" AND ");
                selection.append(targetTask.order).append(" <= task_order");
            }
            sort = "task_order ASC ";
            // Only non-deleted tasks of this list are shifted, each by its own update operation
            // keyed by _id and built from the order read here.
            Cursor cursor = resolver.query(GoogleTaskContract.GOOGLE_TASK_URI, columns, selection.toString(), null, sort);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long updateId = cursor.getLong(0);
                    int updateOrder = cursor.getInt(1) + difference;
                    int position = cursor.getPosition();
                    Uri uri = ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, updateId);
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValue("task_order", updateOrder);
                    builder.withValue("update_date", System.currentTimeMillis());

                    operations.add(builder.build());
                }
                cursor.close();
            }
        }

        {
            // movedTask lies outside the shifted range, so no earlier operation in the batch
            // touches its row. The batch applies operations in list order.
            Uri uri = ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, movedTask.taskId);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("task_order", targetTask.order);
            builder.withValue("update_date", System.currentTimeMillis());

            operations.add(builder.build());
        }

        {
            // order_changed is set on the list row; the shifted tasks' update_flag is left
            // unchanged.
            Uri uri = ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, taskList.taskListId);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("order_changed", 1);
            builder.withValue("update_date", System.currentTimeMillis());

            operations.add(builder.build());
        }

        try {
            ContentProviderResult[] results = resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);
            for (ContentProviderResult ignored : results) {
            }
            result = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        if (result) {
            Context context2 = contextRef.get();
            if (context2 != null) {
                Intent intent = new Intent(context2, GoogleTaskSyncService.class);
                intent.putExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", 21);
                intent.putExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", 1);
                context2.startService(intent);
            }
        }

        return result;
    }

    /**
     * Reorders lists with the same shift-then-place batch as moveTask, over all non-deleted lists,
     * so movedList, lying outside the shifted range, is written only once. It sets no flag and
     * starts no sync; true only means the batch raised no exception, and equal orders return false
     * without writing.
     */
    @Override
    public final boolean moveTaskList(TaskList2 movedList, TaskList2 targetList) {
        boolean result = false;
        Context context = contextRef.get();
        if (context == null) {
            return result;
        }

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        {
            String[] columns = {"_id", "task_list_order"};
            StringBuilder selection = new StringBuilder();
            selection.append("delete_flag = 0 ");
            int difference;
            String sort;
            if (movedList.order == targetList.order) {
                return result;
            } else if (movedList.order < targetList.order) {
                // Same shift as for tasks, applied to non-deleted lists: with moved = 1 and
                // target = 4, orders 2, 3, 4 become 1, 2, 3, and movedList takes 4.
                difference = -1;
                selection.append(" AND ");
                selection.append(movedList.order).append(" < task_list_order");
                selection.append(" AND ");
                selection.append("task_list_order <= ").append(targetList.order);
            } else {
                // With moved = 4 and target = 1, orders 1, 2, 3 become 2, 3, 4, and movedList
                // takes 1.
                difference = 1;
                selection.append(" AND ");
                selection.append("task_list_order < ").append(movedList.order);
                selection.append(" AND ");
                selection.append(targetList.order).append(" <= task_list_order");
            }
            sort = "task_list_order ASC ";
            Cursor cursor = resolver.query(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, columns, selection.toString(), null, sort);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long updateId = cursor.getLong(0);
                    int updateOrder = cursor.getInt(1) + difference;
                    int position = cursor.getPosition();
                    Uri uri = ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, updateId);
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                    builder.withValue("task_list_order", updateOrder);
                    builder.withValue("update_date", System.currentTimeMillis());

                    operations.add(builder.build());
                }
                cursor.close();
            }
        }

        {
            Uri uri = ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, movedList.taskListId);
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("task_list_order", targetList.order);
            builder.withValue("update_date", System.currentTimeMillis());

            operations.add(builder.build());
        }

        try {
            ContentProviderResult[] results = resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);
            for (ContentProviderResult ignored : results) {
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
     * Inserts the task as given with mode 0 values, keeping the order and flags the caller set,
     * provided its list row exists. Returns the new row id parsed from the URI, or -1.
     */
    public final long appendTask(Task2 task) {
        Context context = contextRef.get();
        if (context == null) {
            return -1;
        }

        TaskList2 taskList = getTaskList(task.listId);
        if (taskList == null) {
            return -1;
        }

        ContentValues values = taskValues(0, task);
        Uri uri = context.getContentResolver().insert(GoogleTaskContract.GOOGLE_TASK_URI, values);
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    /**
     * Soft-deletes each task of the list that is not deleted, has update_flag 0 and has a
     * google_task_id not contained in googleTaskIds. contains compares with equals on the string
     * read from the row, so a row with a null id is deleted unless the list holds null. Rows with
     * update_flag set are never touched, and update_flag itself is not changed. An empty operation
     * list still goes through applyBatch.
     */
    public final void deleteTasksNotIn(long listId, ArrayList googleTaskIds) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        {
            String[] columns = {"_id", "google_task_id"};
            String selection = "task_list_id = ?  AND update_flag = ?  AND delete_flag = ? ";
            String[] selectionArgs = {String.valueOf(listId), String.valueOf(0), String.valueOf(0)};
            Cursor cursor = resolver.query(GoogleTaskContract.GOOGLE_TASK_URI, columns, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long updateId = cursor.getLong(0);
                    String updateGoogleTaskId = cursor.getString(1);
                    if (!googleTaskIds.contains(updateGoogleTaskId)) {
                        Uri uri = ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, updateId);
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                        builder.withValue("delete_flag", 1);
                        builder.withValue("update_date", System.currentTimeMillis());
                        builder.withValue("delete_date", System.currentTimeMillis());

                        operations.add(builder.build());
                    }
                }
                cursor.close();
            }
        }

        try {
            ContentProviderResult[] results = resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);
            for (ContentProviderResult result : results) {
                int updateCount = result.count;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each non-deleted list with update_flag 0 whose google_task_list_id is absent from
     * googleTaskListIds, soft-deletes the list and its visible non-deleted tasks, writing
     * update_flag 0 on all of them. Each list gets its own batch, so a failure on one list is
     * printed and the loop moves on to the next.
     */
    public final void deleteTasksOfListsNotIn(ArrayList googleTaskListIds) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        {
            String[] columns = {"_id", "google_task_list_id"};
            String selection = "update_flag = ?  AND delete_flag = ? ";
            String[] selectionArgs = {String.valueOf(0), String.valueOf(0)};
            Cursor cursor = context.getContentResolver().query(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, columns, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long listId = cursor.getLong(0);
                    String googleTaskListId = cursor.getString(1);
                    if (googleTaskListIds.contains(googleTaskListId)) {
                        continue;
                    }
                    Context context2 = contextRef.get();
                    // Rechecked per row: a cleared Context skips each remaining row rather than
                    // ending the loop, and getTaskList confirms the list row still exists.
                    if (context2 == null || getTaskList(listId) == null) {
                        continue;
                    }

                    // Mark the list and its visible tasks deleted, leaving update_flag cleared
                    ContentResolver resolver = context2.getContentResolver();
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    {
                        String[] taskSelectionArgs = {String.valueOf(listId), String.valueOf(0), String.valueOf(0)};
                        String taskSelection = "task_list_id = ?  AND delete_flag = ?  AND hidden = ? ";
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GoogleTaskContract.GOOGLE_TASK_URI);
                        builder.withSelection(taskSelection, taskSelectionArgs);
                        builder.withValue("delete_flag", 1);
                        builder.withValue("update_flag", 0);
                        builder.withValue("update_date", System.currentTimeMillis());
                        builder.withValue("delete_date", System.currentTimeMillis());

                        operations.add(builder.build());
                    }

                    {
                        Uri uri = ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, listId);
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
                        builder.withValue("delete_flag", 1);
                        builder.withValue("update_flag", 0);
                        builder.withValue("update_date", System.currentTimeMillis());
                        builder.withValue("delete_date", System.currentTimeMillis());

                        operations.add(builder.build());
                    }

                    try {
                        ContentProviderResult[] results = resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);
                        for (ContentProviderResult result : results) {
                            int updateCount = result.count;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Returns one less than the smallest task_order in the list, counting soft-deleted tasks
     * because only task_list_id is filtered: orders 0, 2 and 7 give -1. An empty list or a cleared
     * Context gives 0, so repeated inserts push orders further below zero.
     */
    public final int firstTaskOrder(long taskListId) {
        int order = 0;
        Context context = contextRef.get();
        if (context == null) {
            return order;
        }

        String[] columns = {"task_order"};
        String selection = "task_list_id = " + taskListId;
        String sort = "task_order ASC ";
        Cursor cursor = context.getContentResolver().query(GoogleTaskContract.GOOGLE_TASK_URI, columns, selection, null, sort);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                order = cursor.getInt(0) - 1;
            }
            cursor.close();
        }

        return order;
    }

    /**
     * Reads fields by column position, so the cursor must follow GOOGLE_TASK_COLUMNS order, as
     * every caller here does. Position 15 feeds completed and 14 feeds hidden, and integer flag
     * columns become booleans by a non-zero test.
     */
    public static Task2 taskFromCursor(Cursor cursor) {
        Task2 task = new Task2();
        task.taskId = cursor.getLong(0);
        task.googleTaskId = cursor.getString(1);
        task.kind = cursor.getString(2);
        task.selfLink = cursor.getString(3);
        task.etag = cursor.getString(4);
        task.title = cursor.getString(5);
        task.notes = cursor.getString(6);
        task.position = cursor.getString(7);
        task.listId = cursor.getLong(8);
        task.order = cursor.getInt(9);
        task.updated = cursor.getString(10);
        task.completionDate = cursor.getString(11);
        task.hasDueDate = cursor.getInt(12) != 0;
        task.dueDate = cursor.getLong(13);
        task.completed = cursor.getInt(15) != 0;
        task.hidden = cursor.getInt(14) != 0;
        task.updateFlag = cursor.getInt(16) != 0;
        task.deleteFlag = cursor.getInt(17) != 0;

        return task;
    }

    /**
     * Reads list fields by position against GOOGLE_TASK_LIST_COLUMNS: name 4, kind 2, self link 3,
     * etag 5, order 6, order_changed 7, delete_completed 8, update_flag 9, delete_flag 10. Both
     * callers, getTaskList and getAllTaskLists, project those columns.
     */
    public static TaskList2 taskListFromCursor(Cursor cursor) {
        TaskList2 taskList = new TaskList2();
        taskList.taskListId = cursor.getLong(0);
        taskList.googleTaskListId = cursor.getString(1);
        taskList.taskListName = cursor.getString(4);
        taskList.kind = cursor.getString(2);
        taskList.selfLink = cursor.getString(3);
        taskList.eTag = cursor.getString(5);
        taskList.order = cursor.getInt(6);
        taskList.updateFlag = cursor.getInt(9) != 0;
        taskList.deleteFlag = cursor.getInt(10) != 0;
        taskList.orderChanged = cursor.getInt(7) != 0;
        taskList.deleteCompleted = cursor.getInt(8) != 0;

        return taskList;
    }

    // mode: 0 = insert, 1 = update, 2 = delete
    public static ContentValues taskListValues(int mode, TaskList2 taskList) {
        // Always writes the descriptive columns and flags; mode then adds dates and delete state.
        // Insert (0) starts delete_flag and delete_date at 0 with equal insert and update dates,
        // update (1) copies deleteFlag and includes _id, and delete (2) sets delete_flag 1 with
        // update and delete dates both now. Any other mode adds none of these.
        ContentValues values = new ContentValues();
        values.put("google_task_list_id", taskList.googleTaskListId);
        values.put("task_kind", taskList.kind);
        values.put("self_link", taskList.selfLink);
        values.put("task_list_name", taskList.taskListName);
        values.put("tag", taskList.eTag);
        values.put("update_flag", taskList.updateFlag ? 1 : 0);
        values.put("task_list_order", taskList.order);
        values.put("order_changed", taskList.orderChanged ? 1 : 0);
        values.put("delete_completed", taskList.deleteCompleted ? 1 : 0);
        long timestamp = System.currentTimeMillis();
        switch (mode) {
            case 0:
                values.put("delete_flag", 0);
                values.put("insert_date", timestamp);
                values.put("update_date", timestamp);
                values.put("delete_date", 0);
                break;
            case 1:
                values.put("delete_flag", taskList.deleteFlag);
                values.put("update_date", timestamp);
                values.put("_id", taskList.taskListId);
                break;
            case 2:
                values.put("delete_flag", 1);
                values.put("update_date", timestamp);
                values.put("delete_date", timestamp);
                values.put("_id", taskList.taskListId);
                break;
        }
        return values;
    }

    // mode: 0 = insert, 1 = update, 2 = delete
    public static ContentValues taskValues(int mode, Task2 task) {
        // Builds task columns the same way. A null etag or notes is stored as an empty string, and
        // hidden is stored as 1 only when the task is both hidden and completed, so an incomplete
        // task is always saved visible. Mode 0 writes no _id, while modes 1 and 2 include the
        // task's own id.
        ContentValues values = new ContentValues();
        values.put("google_task_id", task.googleTaskId);
        values.put("task_kind", task.kind);
        values.put("self_link", task.selfLink);
        values.put("tag", task.etag != null ? task.etag : "");
        values.put("title", task.title);
        values.put("note", task.notes != null ? task.notes : "");
        values.put("position", task.position);
        values.put("task_list_id", task.listId);
        values.put("task_order", task.order);
        values.put("updated", task.updated);
        values.put("complete_date", task.completionDate);
        values.put("due_flag", task.hasDueDate ? 1 : 0);
        values.put("due_date", task.dueDate);
        values.put("complete_flag", task.completed ? 1 : 0);
        values.put("hidden", task.hidden && task.completed ? 1 : 0);
        values.put("update_flag", task.updateFlag ? 1 : 0);
        long timestamp = System.currentTimeMillis();
        switch (mode) {
            case 0:
                values.put("delete_flag", 0);
                values.put("insert_date", timestamp);
                values.put("update_date", timestamp);
                values.put("delete_date", 0);
                break;
            case 1:
                values.put("_id", task.taskId);
                values.put("delete_flag", task.deleteFlag ? 1 : 0);
                values.put("update_date", timestamp);
                break;
            case 2:
                values.put("_id", task.taskId);
                values.put("delete_flag", 1);
                values.put("update_date", timestamp);
                values.put("delete_date", timestamp);
                break;
        }
        return values;
    }
}
