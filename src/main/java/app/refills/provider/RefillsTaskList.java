/*
 * Describes one task list row: the URI and projection of the list table, plus a value object with
 * a row id and a name. equals and hashCode depend on those two fields only. The deleted flag and
 * the order enter hashCode and toString as fixed values.
 */
package app.refills.provider;

import text.TextFormatter;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RefillsTaskList {
	public static final Uri TASK_LIST_URI = Uri.parse("content://jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider/tasklist_table");
	public static final String[] TASK_LIST_COLUMNS = {
        BaseColumns._ID, 
        "col_list", 
        "col_order", 
        "col_delete"};

    public long rowId;
    public String name;
    
    /**
     * Sets rowId to -1, whereas the int constructor leaves it at 0.
     */
    public RefillsTaskList() {
        rowId = -1;
        name = null;
    }

    // Leaves every field at its default value.
    public RefillsTaskList(int marker) {
    }
    
    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof RefillsTaskList)) {
            return false;
        }
        RefillsTaskList other = (RefillsTaskList) obj;
        if (rowId != other.rowId) { 
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
		// rowId is folded into an int by XORing its high and low 32 bits, as in RefillsTask.
		result = prime * result + (int) (rowId ^ (rowId >>> 32));
		// deleted flag, which is always false
		result = prime * result + 1237;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// order, which is always 0
		result = prime * result;
        
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RefillsTaskList [_id=");
        builder.append(rowId);
        builder.append(", name=");
        // The order and deleted values are written as fixed text; TextFormatter.build receives the
        // builder, the name and that closing text.
        return TextFormatter.build(builder, name, ", order=0, isDeleted=false]");
    }
}
