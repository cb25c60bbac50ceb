/*
 * Builds task records whose title and notes are never null, because both setters turn null or
 * empty input into an empty string. The no-argument form fills -1 for the task id, due date, list
 * id and order, and false for the flags.
 */
package app.ui;

import android.text.TextUtils;

public final class TaskValues extends Task2 {
    public TaskValues() {
        taskId = -1L;
        completed = false;

        setTitle(null);

        hasDueDate = false;
        dueDate = -1L;
        listId = -1L;

        setNotes(null);

        order = -1;
        hidden = false;
    }


    @Override
    public final void setNotes(String value) {
        if (TextUtils.isEmpty(value)) {
            this.notes = "";
        }
        else {
            this.notes = value;
        }
    }

    @Override
    public final void setTitle(String value) {
        if (TextUtils.isEmpty(value)) {
            this.title = "";
        }
        else {
            this.title = value;
        }
    }

    /**
     * Copies the fields as given. Only the title and notes go through the setters, so a null title
     * becomes an empty string while the other values are kept as passed.
     */
    public TaskValues(long id, boolean completedIn, String titleIn, boolean hasDueDateIn, long dueDateIn, long listIdIn, String notesIn, int orderIn, boolean hiddenIn) {
        this.taskId = id;
        this.completed = completedIn;
        setTitle(titleIn);
        this.hasDueDate = hasDueDateIn;
        this.dueDate = dueDateIn;
        this.listId = listIdIn;
        setNotes(notesIn);
        this.order = orderIn;
        this.hidden = hiddenIn;
    }
}
