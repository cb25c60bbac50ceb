/*
 * Describes one task row: the class carries the provider's task URIs and column projection, plus a
 * plain value object with id, title, due date, list id, notes and order. equals and hashCode use
 * the same six fields, so equal tasks hash alike. The completed, due, hidden and deleted flags
 * appear only as fixed false values in hashCode and toString.
 */
package app.refills.provider;

import util.StringFormatter;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RefillsTask {
    public static final Uri TASK_URI 		= Uri.parse("content://jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider/task_table");
    public static final Uri TASK_RANGE_URI	= Uri.parse("content://jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider/task_table/" + "range");
    public static final String[] TASK_COLUMNS = {
        BaseColumns._ID, // 0
        "col_title", // 1
        "col_completed", // 2
        "col_has_duedate", // 3
        "col_duedate", // 4
        "task_list_id", // 5
        "col_notes", // 6
        "hidden", // 7
        "col_order", // 8
        "col_delete"}; // 9

    /**
     * Set to -1 by the no-argument constructor; it is compared and hashed along with every other
     * value field.
     */
    public long rowId;
    public String title;
    public long dueDate;
    public long taskListId;
    public String notes;
    public int order;

    /**
     * Sets the ids and due date to -1, unlike the int constructor, which leaves them at 0 and the
     * strings null.
     */
    public RefillsTask() {
        rowId = -1;
        title = null;
        dueDate = -1;
        taskListId = -1;
        notes = null;
        order = 0;
    }

    // Leaves every field at its default value.
    public RefillsTask(int marker) {
    }
    
    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof RefillsTask)) {
            return false;
        }
        RefillsTask other = (RefillsTask) obj;
        // Numbers are compared by value and strings null-safely, so two null notes count as a
        // match.
        if (rowId != other.rowId) { 
            return false;
        }
        if (dueDate != other.dueDate) { 
            return false;
        }
        if (notes == null) {
            if (other.notes != null) {
                return false;
            }
        } else if (!notes.equals(other.notes)) {
            return false;
        }
        if (order != other.order) {
            return false;
        }
        if (taskListId != other.taskListId) { 
            return false;
        }
        if (title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!title.equals(other.title)) {
            return false;
        }
        
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
		// Each long is folded to an int by XORing its high half into its low half, so rowId 5
		// contributes 5.
		result = prime * result + (int) (rowId ^ (rowId >>> 32));
		result = prime * result + (int) (dueDate ^ (dueDate >>> 32));
		// completed, due date, hidden and deleted flags, which are always false
		result = prime * result + 1237;
		// 1237 is the hash Java gives Boolean false, so each false flag is mixed in just as a
		// Boolean field would be.
		result = prime * result + 1237;
		result = prime * result + 1237;
		result = prime * result + 1237;
		result = prime * result + ((notes == null) ? 0 : notes.hashCode());
		result = prime * result + order;
		result = prime * result + (int) (taskListId ^ (taskListId >>> 32));
		result = prime * result + ((title == null) ? 0 : title.hashCode());
        
        return result;
    }

    @Override
    public final String toString() {
        // The flags are printed as fixed false text; StringFormatter.build receives the builder,
        // the order value and the closing text.
        StringBuilder builder = new StringBuilder();
        builder.append("RefillsTask [_id=");
        builder.append(rowId);
        builder.append(", title=");
        builder.append(title);
        builder.append(", isCompleted=false, hasDueDate=false, dueDate=");
        builder.append(dueDate);
        builder.append(", taskListId=");
        builder.append(taskListId);
        builder.append(", notes=");
        builder.append(notes);
        builder.append(", isHidden=false, order=");
        return StringFormatter.build(builder, order, ", isDeleted=false]");
    }
}
