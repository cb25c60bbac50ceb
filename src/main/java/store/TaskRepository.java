package store;

import app.ui.Task2;
import app.ui.TaskList2;

import java.util.ArrayList;

/**
 * The task and task list operations that both task stores offer: RefillsTaskStore on the local
 * task provider and GoogleTaskStore on the Google task provider. Screens hold a TaskRepository and
 * pick the store from the settings.
 */
public abstract class TaskRepository {

    // Leaves every field at its default value.
    public TaskRepository(int marker) {
    }

    /** Moves the first list to the order of the second and shifts the lists in between. */
    public abstract boolean moveTaskList(TaskList2 movedList, TaskList2 targetList);

    /** Moves the first task to the order of the second within the given list. */
    public abstract boolean moveTask(TaskList2 taskList, Task2 movedTask, Task2 targetTask);

    /** The lists that are not deleted, in list order. */
    public abstract ArrayList getAllTaskLists();

    public abstract Task2 getTask(long taskId);

    public abstract TaskList2 getTaskList(long taskListId);

    /** The tasks of one list, filtered by completion and sorted by the given mode. */
    public abstract ArrayList getTasks(long taskListId, int filterNo, int sortNo);

    /** Tasks with a due date between the two times (milliseconds), earliest first. */
    public abstract ArrayList getTasksDueBetween(long min, long max);

    public abstract int countAllIncompleteTasks();

    public abstract int countIncompleteTasks(long taskListId);

    public abstract int countAllDueTasks();

    public abstract int countDueTasks(long taskListId);

    /** return: NG = -1 OK = rowId */
    public abstract long insertTaskList(TaskList2 taskList);

    /** return: NG = -1 OK = rowId */
    public abstract long insertTask(Task2 task);

    /** return: NG = 0 OK = count */
    public abstract int saveTaskList(TaskList2 taskList);

    /** return: NG = 0 OK = count */
    public abstract int saveTask(Task2 task);

    /** Marks the task deleted. return: NG = 0 OK = count */
    public abstract int deleteTask(long taskId);

    /** Marks the list and its tasks deleted. return: NG = 0 OK = count */
    public abstract int deleteTaskListTasks(long taskListId);

    /** Hides the completed tasks of the list. return: NG = 0 OK = count */
    public abstract int clearCompletedTasks(long taskListId);
}
