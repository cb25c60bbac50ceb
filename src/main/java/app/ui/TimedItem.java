/*
 * Builds a task list entry from an id, a name and an order, storing an empty string in place of a
 * null or empty name.
 */
package app.ui;

import android.text.TextUtils;

public final class TimedItem extends TaskList2 {
    public TimedItem(long id, String name, int orderIn) {
        taskListId = id;

        if (TextUtils.isEmpty(name)) {
            taskListName = "";
        }
        else {
            taskListName = name;
        }

        order = orderIn;
    }
}
