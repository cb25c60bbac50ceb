/*
 * Names the content URIs and the column projection for task rows served by a separate content
 * provider. The projection order matches the index comments, so cursors queried with it can be
 * read by position, for example index 5 for the title.
 */
package app.refills.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GoogleTaskContract {
    public static final Uri GOOGLE_TASK_URI 		= Uri.parse("content://jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider/GoogleTask");
	public static final Uri GOOGLE_TASK_RANGE_URI	= Uri.parse("content://jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider/GoogleTask/range");
	public static final String[] GOOGLE_TASK_COLUMNS = {
        BaseColumns._ID,// 0
        "google_task_id",// 1
        "task_kind",// 2
        "self_link",// 3
        "tag",// 4
        "title",// 5
        "note",// 6
        "position",// 7
        "task_list_id",// 8
        "task_order",// 9
        "updated",// 10
        "complete_date",// 11
        "due_flag",// 12
        "due_date",// 13
        "hidden",// 14
        "complete_flag",// 15
        "update_flag", //16
        "delete_flag" //17
	    };
}
