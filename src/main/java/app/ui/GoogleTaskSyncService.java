/*
 * Keeps a local task database, reached through a content provider and a store helper, in step with
 * the Google Tasks service. An intent carrying a step mask and a retry count reaches
 * onHandleIntent. It runs performSync, reports the outcome to an optional static callback found by
 * reflection, and may schedule the next run one hour ahead. performSync runs its steps in a fixed
 * order: push list changes, pull lists, push task changes, push task order, pull tasks, clear
 * completed tasks. Each step runs only when its flag bit is set and no earlier enabled step
 * failed. The two static copy methods translate between the local task model and the API task
 * model.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.api.client.http.HttpResponseException;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.refills.provider.GoogleTaskContract;
import app.refills.provider.GoogleTaskListContract;
import logging.Logger;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.RefillsBroadcastReceiver;

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, so performSync
 * and the helpers it calls never run at the same time within one instance.
 */
public final class GoogleTaskSyncService extends IntentService {
    /**
     * Set anew at the start of each performSync; pullTasks and pushTaskOrder read it, so they
     * depend on performSync having assigned it first.
     */
    public GoogleTaskStore dbHelper = null;
    /**
     * API client built in performSync from the stored tokens; it is null until then, so the push
     * and pull helpers must only be called from within a sync.
     */
    public Tasks tasksService = null;
    /**
     * Shared by both copy methods: copyToTask formats local due millis with it and copyFromTask
     * parses remote due strings back. The pattern ends in a literal Z character rather than a zone
     * field.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public GoogleTaskSyncService() {
        super("GoogleTaskAsyncService");
    }

    /**
     * Overwrites the API task's fields from the local task, so it can be applied to a fresh Task
     * for an insert or to a Task just fetched from the server for an update. Fields it does not
     * touch keep whatever the target already holds.
     */
    public static void copyToTask(Task2 local, Task remote) {
        remote.setTitle(local.title);
        remote.setNotes(local.notes);
        remote.setPosition(local.position);
        remote.setKind(local.kind);
        remote.setEtag(local.etag);
        remote.setSelfLink(local.selfLink);
        // The local boolean maps to the two status strings the API uses. A completion date is sent
        // only for completed tasks and is cleared otherwise, so reopening a task also drops its
        // completion time remotely.
        if(local.completed) {
            remote.setStatus("completed");
            remote.setCompleted(local.completionDate);
        } else {
            remote.setStatus("needsAction");
            remote.setCompleted(null);
        }
        // The local due value is epoch millis and is only sent when hasDueDate is set; otherwise
        // the remote due field is cleared.
        if(local.hasDueDate) {
            Date due = new Date(local.dueDate);
            remote.setDue(dateFormat.format(due));
        } else {
            remote.setDue(null);
        }
    }

    /**
     * Fills a local task from an API task, including the server id, etag and updated stamp, so
     * pullTasks and the insert path of the task push can store what the server returned. It does
     * not touch listId, taskId, order or updateFlag; callers set those themselves.
     */
    public static void copyFromTask(Task2 local, Task remote) {
        local.googleTaskId = remote.getId();
        local.title = remote.getTitle();
        local.kind = remote.getKind();
        local.selfLink = remote.getSelfLink();
        local.etag = remote.getEtag();

        local.notes = remote.getNotes();

        local.updated = remote.getUpdated();
        String status = remote.getStatus();
        local.completed = status != null && status.equals("completed");
        Boolean flag = remote.getDeleted();
        // A missing deleted flag in the response counts as not deleted.
        local.deleteFlag = flag == null ? false : flag.booleanValue();
        local.position = remote.getPosition();

        local.completionDate = remote.getCompleted();
        // Hidden is sticky while the task stays completed. For example, a completed task already
        // hidden locally stays hidden even if the server reports it visible, and a completed
        // visible task takes the server's hidden value. A task that is not completed is always
        // made visible.
        if(local.completed) {
            if(!local.hidden) {
                flag = remote.getHidden();
                if(flag != null && flag.booleanValue()) {
                    local.hidden = true;
                } else {
                    local.hidden = false;
                }
            } else {
                local.hidden = true;
            }
        } else {
            local.hidden = false;
        }

        String due = remote.getDue();
        if(due != null) {
            try {
                local.hasDueDate = true;
                // Date-only due values (midnight UTC) are read as 09:00 UTC.
                local.dueDate = dateFormat.parse(due.replace("T00:00:00.000Z", "T09:00:00.000Z")).getTime();
            } catch (ParseException e) {
                // On a parse failure only hasDueDate is cleared; dueDate keeps its previous value,
                // which callers should ignore when the flag is false.
                local.hasDueDate = false;
            }
        } else {
            local.hasDueDate = false;
        }
    }

    /**
     * Flags: 4 push task lists, 8 pull task lists, 1 push tasks, 0x10 push task order,
     * 2 pull tasks, 0x1000 clear completed tasks.
     */
    public final int performSync(int execution_flags, int retry, Boolean sync_finished_force_reload) {
        // Returns 0 when every enabled step succeeded and -1 when one failed. It returns -2 when
        // tokens are missing, when the client could not be built, or when system auto-sync is off
        // and this is not a retry.
        String access_token;
        // With system-wide auto-sync off, only a call with a nonzero retry count is allowed to
        // proceed.
        if(ContentResolver.getMasterSyncAutomatically() || retry != 0) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            access_token = pref.getString(this.getResources().getString(R.string.pref_key_google_task_access_token), null);
            String refresh_token = pref.getString(this.getResources().getString(R.string.pref_key_google_task_refresh_token), null);
            // Both the access and refresh token must be present; an empty string counts as
            // missing.
            if(TextUtils.isEmpty(access_token) || TextUtils.isEmpty(refresh_token)) {
                Logger.error("GoogleTaskAsyncService", "[ERROR]executeSync() AccessToken is null.");
                return -2;
            } else {
                try {
                    this.dbHelper = new GoogleTaskStore(this.getBaseContext());
                    // The client provider is a process-wide singleton created on first use. Its
                    // root URL is refreshed from preferences on every sync, falling back to the
                    // library's default root URL.
                    if (TasksClientProvider.instance == null) {
                        TasksClientProvider provider = new TasksClientProvider();
                        provider.transport = null;
                        provider.jsonFactory = null;
                        provider.credential = null;
                        TasksClientProvider.instance = provider;
                    }
                    TasksClientProvider.instance.rootUrl = pref.getString(TasksClientProvider.PREFERENCE_KEY_ROOT_URL, Tasks.DEFAULT_ROOT_URL);
                    this.tasksService = TasksClientProvider.instance.createTasksService(access_token, refresh_token);
                } catch(Exception e) {
                    // A failure here returns before the progress notification is posted, so
                    // nothing needs cancelling.
                    return -2;
                }

                // This channel id is the one created in onCreate on API 26 and later, so the
                // notification can be posted there.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.getString(R.string.google_task_sync_channel));
                builder.setSmallIcon(R.drawable.ic_stat_notify_refills);
                builder.setContentTitle(this.getString(R.string.app_name));
                builder.setContentText(this.getString(R.string.google_task_sync_progress));
                builder.setTicker(this.getString(R.string.google_task_sync_ticker));
                builder.setOngoing(true);
                // The tag and id 1 identify the progress notification; the same pair is cancelled
                // at the end of this method and in onDestroy.
                String tag = GoogleTaskSyncService.class.getSimpleName();
                NotificationManager nmgr = (NotificationManager)this.getSystemService("notification");
                // The ongoing notification is posted for every retry value except 1.
                if (retry != 1) {
                    try {
                        nmgr.notify(tag, 1, builder.build());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                // Push locally changed task lists.
                boolean success = true;
                // Pushes run before pulls, so local edits reach the server and have update_flag
                // cleared before remote data is read back. Rows still flagged are left alone by
                // the pull.
                if ((execution_flags & 4) > 0) {
                    ArrayList<TaskList2> changed_lists = new ArrayList<>();
                    Context context = this.dbHelper.contextRef.get();
                    if (context != null) {
                        // Selects changed lists but skips those deleted locally before they ever
                        // got a remote id, since there is nothing to delete on the server.
                        Cursor cursor = context.getContentResolver().query(GoogleTaskListContract.GOOGLE_TASK_LIST_URI,
                                GoogleTaskListContract.GOOGLE_TASK_LIST_COLUMNS,
                                "update_flag = 1  AND NOT ( google_task_list_id is NULL  AND delete_flag = 1 ) ", null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                changed_lists.add(GoogleTaskStore.taskListFromCursor(cursor));
                            }
                            cursor.close();
                        }
                    }
                    // Each list gets its own batch, so a failure on one list never rolls back rows
                    // already written for earlier lists.
                    for (TaskList2 local_list : changed_lists) {
                        ContentResolver resolver = getContentResolver();
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        try {
                            // No remote id means the list was created locally. It is inserted
                            // remotely and the server-assigned id, title, kind, link and etag are
                            // written back to the row.
                            if (TextUtils.isEmpty(local_list.googleTaskListId)) {
                                TaskList remote_list = new TaskList();
                                remote_list.setId(local_list.googleTaskListId);
                                remote_list.setTitle(local_list.taskListName);
                                remote_list.setKind(local_list.kind);
                                remote_list.setSelfLink(local_list.selfLink);
                                remote_list.setEtag(local_list.eTag);
                                TaskList inserted = this.tasksService.tasklists().insert(remote_list).execute();
                                ContentProviderOperation.Builder insert_builder = ContentProviderOperation.newUpdate(
                                        ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, local_list.taskListId));
                                insert_builder.withValue("google_task_list_id", inserted.getId());
                                insert_builder.withValue("task_list_name", inserted.getTitle());
                                insert_builder.withValue("task_kind", inserted.getKind());
                                insert_builder.withValue("self_link", inserted.getSelfLink());
                                insert_builder.withValue("tag", inserted.getEtag());
                                insert_builder.withValue("update_date", System.currentTimeMillis());
                                operations.add(insert_builder.build());
                            } else if (local_list.deleteFlag) {
                                // After a remote delete only update_flag is cleared below;
                                // delete_flag stays set locally.
                                this.tasksService.tasklists().delete(local_list.googleTaskListId).execute();
                            } else {
                                TaskList remote_list = new TaskList();
                                remote_list.setId(local_list.googleTaskListId);
                                remote_list.setTitle(local_list.taskListName);
                                remote_list.setKind(local_list.kind);
                                remote_list.setSelfLink(local_list.selfLink);
                                remote_list.setEtag(local_list.eTag);
                                this.tasksService.tasklists().update(local_list.googleTaskListId, remote_list).execute();
                            }
                            // Clearing update_flag is added for insert, delete and update alike,
                            // so a pushed list is not selected by the next push.
                            ContentProviderOperation.Builder flag_builder = ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, local_list.taskListId));
                            flag_builder.withValue("update_flag", 0);
                            flag_builder.withValue("update_date", System.currentTimeMillis());
                            operations.add(flag_builder.build());
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                            // Only a 404 status counts as "gone remotely". Any
                            // other HTTP error stops the loop, and success = false skips every
                            // later step.
                            if (e.getStatusCode() != 404) {
                                success = false;
                                break;
                            }
                            // The list no longer exists remotely: mark it and its visible tasks deleted.
                            ContentProviderOperation.Builder list_builder = ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, local_list.taskListId));
                            list_builder.withValue("update_flag", 0);
                            list_builder.withValue("delete_flag", 1);
                            list_builder.withValue("update_date", System.currentTimeMillis());
                            list_builder.withValue("delete_date", System.currentTimeMillis());
                            operations.add(list_builder.build());
                            // Selection args are the local list id and 0 for both delete_flag and
                            // hidden, so tasks already deleted or hidden keep their state.
                            String[] arr = {String.valueOf(local_list.taskListId), String.valueOf(0), String.valueOf(0)};
                            ContentProviderOperation.Builder task_builder = ContentProviderOperation.newUpdate(GoogleTaskContract.GOOGLE_TASK_URI);
                            task_builder.withSelection("task_list_id = ?  AND delete_flag = ?  AND hidden = ? ", arr);
                            task_builder.withValue("delete_flag", 1);
                            task_builder.withValue("update_date", System.currentTimeMillis());
                            task_builder.withValue("delete_date", System.currentTimeMillis());
                            operations.add(task_builder.build());
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = false;
                            break;
                        }
                        // A failed batch is only logged. The row then keeps update_flag = 1 and is
                        // selected again by the next push.
                        try {
                            resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Pull task lists from the server.
                if (success && (execution_flags & 8) > 0) {
                    try {
                        Tasks.Tasklists.List request = this.tasksService.tasklists().list();
                        request.setMaxResults(10);
                        TaskLists remote_lists = request.execute();
                        ArrayList<String> remote_ids = new ArrayList<>(remote_lists.size());
                        while (remote_lists != null && !remote_lists.isEmpty()) {
                            for (TaskList remote_list : remote_lists.getItems()) {
                                TaskList2 local_list = null;
                                Context context = this.dbHelper.contextRef.get();
                                if (context != null) {
                                    // Matches only rows that are not deleted; if several match,
                                    // the last row read wins.
                                    String[] arr = {remote_list.getId(), String.valueOf(0)};
                                    Cursor cursor = context.getContentResolver().query(GoogleTaskListContract.GOOGLE_TASK_LIST_URI,
                                            GoogleTaskListContract.GOOGLE_TASK_LIST_COLUMNS,
                                            "google_task_list_id = ?  AND delete_flag = ? ", arr, null);
                                    if (cursor != null) {
                                        while (cursor.moveToNext()) {
                                            local_list = GoogleTaskStore.taskListFromCursor(cursor);
                                        }
                                        cursor.close();
                                    }
                                }
                                // A remote list with no live local row is added; an existing row
                                // is refreshed only when it has no unpushed local change.
                                if (local_list == null) {
                                    TaskList2 new_list = new TaskList2();
                                    new_list.googleTaskListId = remote_list.getId();
                                    new_list.taskListName = remote_list.getTitle();
                                    new_list.kind = remote_list.getKind();
                                    new_list.selfLink = remote_list.getSelfLink();
                                    new_list.eTag = remote_list.getEtag();
                                    this.dbHelper.appendTaskList(new_list);
                                } else if (!local_list.updateFlag) {
                                    local_list.googleTaskListId = remote_list.getId();
                                    local_list.taskListName = remote_list.getTitle();
                                    local_list.kind = remote_list.getKind();
                                    local_list.selfLink = remote_list.getSelfLink();
                                    local_list.eTag = remote_list.getEtag();
                                    this.dbHelper.updateTaskList(local_list);
                                }
                                remote_ids.add(remote_list.getId());
                            }
                            if (TextUtils.isEmpty(remote_lists.getNextPageToken())) {
                                break;
                            }
                            request.setPageToken(remote_lists.getNextPageToken());
                            remote_lists = request.execute();
                        }
                        // Called once after all pages, with the ids of every remote list seen
                        // during this pull.
                        this.dbHelper.deleteTasksOfListsNotIn(remote_ids);
                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                }

                // Push locally changed tasks.
                if (success && (execution_flags & 1) > 0) {
                    ArrayList<Task2> changed_tasks = new ArrayList<>();
                    Context context = this.dbHelper.contextRef.get();
                    if (context != null) {
                        Cursor cursor = context.getContentResolver().query(GoogleTaskContract.GOOGLE_TASK_URI,
                                GoogleTaskContract.GOOGLE_TASK_COLUMNS,
                                "update_flag = 1  AND NOT ( google_task_id is NULL  AND delete_flag = 1 ) ", null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                changed_tasks.add(GoogleTaskStore.taskFromCursor(cursor));
                            }
                            cursor.close();
                        }
                    }
                    success = true;
                    for (Task2 local_task : changed_tasks) {
                        ContentResolver resolver = getContentResolver();
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        // The API addresses tasks by remote list id, so it is looked up from the
                        // task's local list row. It stays null when no row is found.
                        String google_task_list_id = null;
                        Context list_context = this.dbHelper.contextRef.get();
                        if (list_context != null) {
                            Uri uri = ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, local_task.listId);
                            String[] projection = {"_id", "google_task_list_id"};
                            Cursor cursor = list_context.getContentResolver().query(uri, projection, null, null, null);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    google_task_list_id = cursor.getString(1);
                                }
                                cursor.close();
                            }
                        }
                        try {
                            // Insert path: the server's reply is copied back into local_task
                            // through copyFromTask. The whole row is then rewritten from it,
                            // including the new remote id, updated stamp and the normalized hidden
                            // and due values.
                            if (TextUtils.isEmpty(local_task.googleTaskId)) {
                                Task task = new Task();
                                copyToTask(local_task, task);
                                copyFromTask(local_task, this.tasksService.tasks().insert(google_task_list_id, task).execute());
                                ContentProviderOperation.Builder insert_builder = ContentProviderOperation.newUpdate(
                                        ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, local_task.taskId));
                                insert_builder.withValue("google_task_id", local_task.googleTaskId);
                                insert_builder.withValue("title", local_task.title);
                                insert_builder.withValue("task_kind", local_task.kind);
                                insert_builder.withValue("self_link", local_task.selfLink);
                                insert_builder.withValue("tag", local_task.etag);
                                insert_builder.withValue("note", local_task.notes);
                                insert_builder.withValue("updated", local_task.updated);
                                insert_builder.withValue("complete_flag", local_task.completed ? 1 : 0);
                                insert_builder.withValue("delete_flag", local_task.deleteFlag ? 1 : 0);
                                insert_builder.withValue("position", local_task.position);
                                insert_builder.withValue("hidden", local_task.hidden ? 1 : 0);
                                insert_builder.withValue("due_flag", local_task.hasDueDate ? 1 : 0);
                                insert_builder.withValue("due_date", local_task.dueDate);
                                insert_builder.withValue("update_date", System.currentTimeMillis());
                                operations.add(insert_builder.build());
                            } else if (local_task.deleteFlag) {
                                this.tasksService.tasks().delete(google_task_list_id, local_task.googleTaskId).execute();
                            } else {
                                // Update path: the current remote task is fetched first and
                                // overlaid with local fields. Remote fields that copyToTask does
                                // not set keep their server values in the update.
                                Task task = this.tasksService.tasks().get(google_task_list_id, local_task.googleTaskId).execute();
                                copyToTask(local_task, task);
                                this.tasksService.tasks().update(google_task_list_id, task.getId(), task).execute();
                            }
                            ContentProviderOperation.Builder flag_builder = ContentProviderOperation.newUpdate(
                                    ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, local_task.taskId));
                            flag_builder.withValue("update_flag", 0);
                            flag_builder.withValue("update_date", System.currentTimeMillis());
                            operations.add(flag_builder.build());
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                            // A 404 means the task is gone on the server, so the local row is
                            // marked deleted with update_flag cleared instead of failing the sync.
                            if (e.getStatusCode() == 404) {
                                ContentProviderOperation.Builder delete_builder = ContentProviderOperation.newUpdate(
                                        ContentUris.withAppendedId(GoogleTaskContract.GOOGLE_TASK_URI, local_task.taskId));
                                delete_builder.withValue("update_flag", 0);
                                delete_builder.withValue("delete_flag", 1);
                                delete_builder.withValue("update_date", System.currentTimeMillis());
                                delete_builder.withValue("delete_date", System.currentTimeMillis());
                                operations.add(delete_builder.build());
                            } else {
                                success = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = false;
                        }
                        // Any other failure stops the loop before this task's batch is applied.
                        // The task keeps update_flag = 1, and the false result skips every later
                        // step.
                        if (!success) {
                            Logger.error("GoogleTaskAsyncService", "[ERROR ]refillsToGoogleTask() success=%s", success);
                            break;
                        }
                        try {
                            resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", operations);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Order is pushed after task changes, so tasks inserted above already have remote
                // ids to move.
                if (success && (execution_flags & 0x10) > 0) {
                    success = pushTaskOrder();
                }
                // Pulling tasks comes last among the data steps, so it reads the server after all
                // local changes and reorders have been sent.
                if (success && (2 & execution_flags) > 0) {
                    success = pullTasks();
                }

                // Clear completed tasks of lists marked for it.
                if (success && (execution_flags & 0x1000) > 0) {
                    ArrayList<TaskList2> clear_lists = new ArrayList<>();
                    Context context = this.dbHelper.contextRef.get();
                    if (context != null) {
                        Cursor cursor = context.getContentResolver().query(GoogleTaskListContract.GOOGLE_TASK_LIST_URI,
                                GoogleTaskListContract.GOOGLE_TASK_LIST_COLUMNS,
                                "delete_flag = 0  AND delete_completed = 1 ", null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                clear_lists.add(GoogleTaskStore.taskListFromCursor(cursor));
                            }
                            cursor.close();
                        }
                    }
                    success = true;
                    for (TaskList2 local_list : clear_lists) {
                        try {
                            this.tasksService.tasks().clear(local_list.googleTaskListId).execute();
                            success = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = false;
                        }
                        if (!success) {
                            break;
                        }
                        // The mark is reset only after the remote call succeeded, so a failed
                        // clear is retried on a later sync.
                        local_list.deleteCompleted = false;
                        this.dbHelper.updateTaskList(local_list);
                    }
                }
                // Cancelled on both success and failure paths; onDestroy cancels it again.
                try {
                    nmgr.cancel(tag, 1);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // The reload request is made regardless of whether the sync succeeded.
                if (sync_finished_force_reload) {
                    RefillsApplication.requestReload(getApplicationContext());
                }
                return success ? 0 : -1;
            }
        }
        // Reached only when auto-sync is off and retry is 0.
        return -2;
    }

    /**
     * Walks every local task list and pages through its remote tasks, including completed and
     * hidden ones. It creates missing local rows, refreshes unchanged ones and records positions,
     * then removes local tasks not seen remotely. Returns false on the first exception, leaving
     * later lists unprocessed.
     */
    public final boolean pullTasks() {
        for (TaskList2 local_list : (ArrayList<TaskList2>) this.dbHelper.getAllTaskLists()) {
            // A list with a pending local reorder keeps its local order values; remote positions
            // are not applied to it.
            boolean order_changed = local_list.orderChanged;
            ArrayList<String> id_list = new ArrayList<>();
            try {
                Tasks.TasksOperations.List lst = this.tasksService.tasks().list(local_list.googleTaskListId);
                Boolean true_value = Boolean.TRUE;
                lst.setShowCompleted(true_value);
                lst.setShowHidden(true_value);
                // Each pass executes the request again with the page token set at the end of the
                // previous pass. The loop ends on an empty page, on a page without items, or when
                // the response has no next-page token.
                for (com.google.api.services.tasks.model.Tasks remote_tasks = lst.execute();
                        !remote_tasks.isEmpty() && remote_tasks.getItems() != null; remote_tasks = lst.execute()) {
                    // The order index restarts on every page.
                    for (int task_no = 0; task_no < remote_tasks.getItems().size(); task_no++) {
                        Task task = remote_tasks.getItems().get(task_no);
                        String id = task.getId();
                        Context context = this.dbHelper.contextRef.get();
                        Task2 local_task = null;
                        if(context != null) {
                            // Matches the remote id within this local list among rows not deleted;
                            // if several match, the last one read is used.
                            String[] arr = {id, String.valueOf(local_list.taskListId), String.valueOf(0)};
                            Cursor query_result = context.getContentResolver().query(GoogleTaskContract.GOOGLE_TASK_URI, GoogleTaskContract.GOOGLE_TASK_COLUMNS,
                                    "google_task_id = ?  AND task_list_id = ?  AND delete_flag = ? ", arr, null);
                            if(query_result != null) {
                                for(; query_result.moveToNext();) {
                                    local_task = GoogleTaskStore.taskFromCursor(query_result);
                                }
                                query_result.close();
                            }
                        }
                        // A new task takes the list's local id, and its row id returned by
                        // appendTask is stored so the order update below writes to that same row.
                        if(local_task == null) {
                            local_task = new Task2();
                            GoogleTaskSyncService.copyFromTask(local_task, task);
                            local_task.listId = local_list.taskListId;
                            local_task.taskId = this.dbHelper.appendTask(local_task);
                        } else if(!local_task.updateFlag && !task.getUpdated().equals(local_task.updated)) {
                            GoogleTaskSyncService.copyFromTask(local_task, task);
                            this.dbHelper.updateTask(local_task);
                        }
                        // For example, on a page of three tasks the order values become 0, 1 and
                        // 2; a row already holding its index is not written again.
                        if(!order_changed && local_task.order != task_no) {
                            local_task.order = task_no;
                            this.dbHelper.updateTask(local_task);
                        }
                        id_list.add(task.getId());
                    }
                    if(TextUtils.isEmpty(remote_tasks.getNextPageToken())) {
                        break;
                    }
                    lst.setPageToken(remote_tasks.getNextPageToken());
                }
                // Runs after all pages, with every remote id seen for this list.
                this.dbHelper.deleteTasksNotIn(local_list.taskListId, id_list);
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the local order of each live list whose order_changed is set. Each task is moved to
     * sit right after the task before it, and the flag is cleared once the whole list is done.
     * Returns false on any failure other than a 404.
     */
    public final boolean pushTaskOrder() {
        ArrayList<TaskList2> task_list = new ArrayList<>();
        Context context = this.dbHelper.contextRef.get();
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(GoogleTaskListContract.GOOGLE_TASK_LIST_URI,
                    GoogleTaskListContract.GOOGLE_TASK_LIST_COLUMNS, "delete_flag = 0  AND order_changed = 1 ", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    task_list.add(GoogleTaskStore.taskListFromCursor(cursor));
                }
                cursor.close();
            }
        }
        for (TaskList2 local_list : task_list) {
            long task_list_id = local_list.taskListId;
            // The tasks come back in the order that is pushed; the first task is never moved and
            // acts as the anchor.
            ArrayList<Task2> list_tasks = this.dbHelper.getTasks(task_list_id, 0, 2);
            try {
                String prev_task_id = null;
                // For tasks A, B and C, this issues two moves: B after A, then C after B.
                for (Task2 from_task : list_tasks) {
                    if(prev_task_id != null) {
                        Tasks.TasksOperations.Move move_operation = this.tasksService.tasks().move(local_list.googleTaskListId, from_task.googleTaskId);
                        move_operation.setPrevious(prev_task_id);
                        move_operation.execute();
                    }
                    prev_task_id = from_task.googleTaskId;
                }
            } catch(HttpResponseException e) {
                e.printStackTrace();
                // Any HTTP status other than 404 aborts the whole order push and the steps after
                // it.
                if(e.getStatusCode() != 404) {
                    return false;
                }
                // The list no longer exists remotely: mark it and its visible tasks deleted.
                local_list.updateFlag = false;
                GoogleTaskStore sync_helper = this.dbHelper;
                long sync_task_list_id = local_list.taskListId;
                Context sync_context = sync_helper.contextRef.get();
                // Skipped when the context is gone or the list row no longer exists locally.
                if(sync_context == null || sync_helper.getTaskList(sync_task_list_id) == null) {
                    continue;
                }
                ContentResolver resolver = sync_context.getContentResolver();
                ArrayList<ContentProviderOperation> content_provider_operation_list = new ArrayList<>();
                // Selection args are the list id and 0 for delete_flag and hidden, so only live
                // visible tasks are marked deleted, followed by the list itself.
                String[] arr = {String.valueOf(sync_task_list_id), String.valueOf(0), String.valueOf(0)};
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GoogleTaskContract.GOOGLE_TASK_URI);
                builder.withSelection("task_list_id = ?  AND delete_flag = ?  AND hidden = ? ", arr);
                builder.withValue("delete_flag", 1);
                builder.withValue("update_date", System.currentTimeMillis());
                builder.withValue("delete_date", System.currentTimeMillis());
                content_provider_operation_list.add(builder.build());
                ContentProviderOperation.Builder list_builder = ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(GoogleTaskListContract.GOOGLE_TASK_LIST_URI, sync_task_list_id));
                list_builder.withValue("delete_flag", 1);
                list_builder.withValue("update_date", System.currentTimeMillis());
                list_builder.withValue("delete_date", System.currentTimeMillis());
                content_provider_operation_list.add(list_builder.build());
                try {
                    resolver.applyBatch("jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider", content_provider_operation_list);
                } catch(RemoteException e1) {
                    e1.printStackTrace();
                } catch(OperationApplicationException e1) {
                    e1.printStackTrace();
                }
                // The deleted list skips the order_changed reset below.
                continue;
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }
            // Reached only after every move for this list succeeded.
            local_list.orderChanged = false;
            this.dbHelper.updateTaskList(local_list);
        }

        return true;
    }

    /**
     * Not a bound service; it is driven only by start intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On API 26 and later, the sync channel is created at low importance with its id also used as
     * its name. The service then runs in the foreground with notification id 103, separate from
     * the progress notification with id 1.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationManager nmgr = (NotificationManager)this.getSystemService("notification");
            String channelId = this.getString(R.string.google_task_sync_channel);
            nmgr.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
            this.startForeground(103, new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ic_stat_notify_refills).build());
        }
    }

    /**
     * Removes the progress notification in case a sync ended without reaching its own cancel.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        String tag = GoogleTaskSyncService.class.getSimpleName();
        ((NotificationManager)this.getSystemService("notification")).cancel(tag, 1);
    }

    /**
     * Reads the sync parameters from the intent and runs one sync. It reports success to an
     * optional callback, then re-arms the hourly alarm for scheduled runs.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        if(intent == null) {
            Logger.warn("GoogleTaskAsyncService", "[WARNING]onHandleIntent() Parameter intent is null.");
            return;
        }
        // The count is passed as performSync's retry argument and also decides below whether the
        // next alarm is set.
        int count = intent.getIntExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", 0);
        // The default mode of -1 has every bit set, so every step runs. For example, -1 & 0x1000
        // is 0x1000, which is greater than 0.
        int mode = intent.getIntExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", -1);
        String callback_classname = intent.getStringExtra("GOOGLE_TASK_SYNC_CALLBACK_CLASSNAME_KEY");
        String callback_methodname = intent.getStringExtra("GOOGLE_TASK_SYNC_CALLBACK_METHODNAME_KEY");
        boolean sync_finished_force_reload = intent.getBooleanExtra("GOOGLE_TASK_SYNC_FINISHED_FORCE_RELOAD_KEY", false);
        int ret = this.performSync(mode, count, Boolean.valueOf(sync_finished_force_reload));
        // The callback must be a public static method taking a Context and a boolean, since it is
        // invoked with a null receiver. Its boolean is true only when performSync returned 0.
        if(!TextUtils.isEmpty(callback_classname)) {
            if(!TextUtils.isEmpty(callback_methodname)) {
                boolean is_success = ret == 0 ? true : false;
                try {
                    Class.forName(callback_classname).getMethod(callback_methodname, Context.class, Boolean.TYPE).invoke(null, this, is_success);
                } catch(ClassNotFoundException e) {
                    e.printStackTrace();
                } catch(NoSuchMethodException e) {
                    e.printStackTrace();
                } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                } catch(IllegalAccessException e) {
                    e.printStackTrace();
                } catch(InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only runs with auto-sync on, stored tokens, and a count of 0, so retries do not add
        // alarms of their own.
        if(ContentResolver.getMasterSyncAutomatically()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String access_token = pref.getString(this.getResources().getString(R.string.pref_key_google_task_access_token), null);
            String refresh_token = pref.getString(this.getResources().getString(R.string.pref_key_google_task_refresh_token), null);
            if(!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(refresh_token) && count == 0) {
                Intent next_sync_intent = new Intent(this, RefillsBroadcastReceiver.class);
                next_sync_intent.setAction("jp.co.gartalin.refills.GoogleTaskAsyncService.ACTION_START_SYNCHRONIZATION");
                next_sync_intent.putExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", -1);
                next_sync_intent.putExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", 0);
                // Request code 0 with the same action and component yields a matching
                // PendingIntent regardless of extras. The cancel below therefore drops any earlier
                // alarm, and at most one stays pending.
                PendingIntent next_sync_pending_intent = PendingIntent.getBroadcast(this, 0, next_sync_intent, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarm_manager = (AlarmManager)this.getSystemService("alarm");
                alarm_manager.cancel(next_sync_pending_intent);
                // The time passed is now plus one hour.
                AlarmManagerCompat.setExact(alarm_manager, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS, next_sync_pending_intent);
            }
        }
        // The worker thread pauses for one second before the next queued intent, if any, is
        // handled.
        try {
            Thread.sleep(1000L);
        } catch(InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
