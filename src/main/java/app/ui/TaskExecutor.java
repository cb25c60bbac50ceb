/*
 * Runs an AsyncTask on the shared thread pool, so separate tasks can run in parallel rather than
 * one at a time.
 */
package app.ui;

import android.os.AsyncTask;

public final class TaskExecutor
{
    public static void executeTask(AsyncTask task, Object... params)
    {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
