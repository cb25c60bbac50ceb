/*
 * Holds the content URI and projection for the task list table of the same provider. The columns
 * are listed in index order, so index 4 reads the list name from a cursor built with this
 * projection.
 */
package app.refills.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GoogleTaskListContract {
    public static final Uri GOOGLE_TASK_LIST_URI 		= Uri.parse("content://jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider/GoogleTaskList");
	public static final String[] GOOGLE_TASK_LIST_COLUMNS = {
        BaseColumns._ID, // 0

		"google_task_list_id", //1
		"task_kind",           // 2
		"self_link",           // 3
		"task_list_name",      // 4
        "tag",                 //5
		"task_list_order",     //6
		"order_changed",       //7
		"delete_completed",    // 8
        "update_flag",         // 9
        "delete_flag"          // 10
	    };
}
