package app.ui;

/**
 * Task list record holding local fields and sync fields (googleTaskListId, eTag, selfLink and the
 * rest). A taskListId of -1 means it is not yet set.
 */
public class TaskList2 {
    public long taskListId;
    public String googleTaskListId = null;
    public String taskListName = null;
    public String kind = null;
    public String selfLink = null;
    public String eTag = null;
    public int order;
    /** true:update false:not update */
    public boolean updateFlag = false;
    /** true:delete false:not delete */
    public boolean deleteFlag = false;
    public boolean orderChanged = false;
    public boolean deleteCompleted = false;

    public TaskList2() {
        taskListId = -1;
        order = -1;
    }

    // Leaves every field at its default value.
    public TaskList2(int marker) {
    }
}
