/*
 * Builds and runs the task editing form inside an EditorActivity: it inflates the layout, sizes
 * and styles the text, wires the listeners, and loads a task according to viewIndex (4 add, 5
 * copy, 6 edit). The form keeps two Task2 objects: task, the state as first shown, and draft, a
 * copy that copyFieldsToDraft refreshes from the widgets and the form fields. Comparing draft with
 * task decides whether leaving asks for confirmation and, in edit mode, whether the save look is
 * shown. handleActivityResult applies results for request codes 8, 9 and 10; 9 and 10 are the
 * codes DueDateClickListener2 and TaskListClickListener start with. saveTask writes draft through
 * the TaskRepository chosen from settings.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import store.TaskRepository;
import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.ExpandedEditText;
import jp.co.gartalin.refills.InputHistoryStore;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;

public final class TaskEditorView extends BaseEditorView
{
    public final EditText notesEditText;
    public final TextView taskListView;
    public final TextView dueDateView;
    public final EditText titleEditText;
    public final ExpandedEditText titleContainer;
    public final CheckBox completedCheckBox;
    public final TaskRepository repository;
    /**
     * Copied into draft.taskId; in copy mode it becomes -1, so the saved copy carries no id of its
     * source.
     */
    public long taskId;
    /**
     * The due date is kept in these fields rather than in a widget; dueDate -1 means none, which
     * setDueDate shows as the no-due-date text.
     */
    public boolean hasDueDate;
    public long dueDate;
    /**
     * The selected list id; it is sent to TaskListNameActivity and replaced by that activity's
     * result in handleActivityResult, and it is -1 when no task list exists.
     */
    public long taskListId;
    /**
     * Holds task.order and is written back to draft.order; it is 0 for new tasks and for copies.
     */
    public int repeatMode;
    /**
     * Snapshot of the task as first shown; this class does not change it after the constructor, so
     * it is the baseline for detecting changes.
     */
    public Task2 task;
    /**
     * Clone of task that copyFieldsToDraft overwrites from the form; this is the object that gets
     * inserted or saved.
     */
    public Task2 draft;
    
    public TaskEditorView(EditorActivity editorActivity, int viewIndex, long startTime, long editId, long taskListId)
    {
        super(editorActivity);
        task = null;
        draft = null;
        taskId = 0L;
        hasDueDate = false;
        dueDate = 0L;
        this.taskListId = 0L;
        repeatMode = 0;
        RefillsApplication application = (RefillsApplication) editorActivity.getApplication();
        View view = LayoutInflater.from(editorActivity).inflate(R.layout.gtask_edit, null);
        addView(view);
        // タイトル表示
        TextView titleView = (TextView)findViewById(R.id.header);
        // 完了チェックボックス
        completedCheckBox = (CheckBox)findViewById(R.id.completed);
        // 件名
        titleContainer = (ExpandedEditText)findViewById(R.id.title_container);
        titleEditText = (EditText)titleContainer.findViewById(R.id.edittext);
        Button historyButton = (Button)titleContainer.findViewById(R.id.sub_button);
        Button clearButton = (Button)titleContainer.findViewById(R.id.clear_button);
        // 期日
        Button dueDateButton = (Button)findViewById(R.id.due_date_button);
        dueDateView = (TextView)findViewById(R.id.due_date_text);
        // タスクリスト
        Button taskListButton = (Button)findViewById(R.id.tasklist_button);
        taskListView = (TextView)findViewById(R.id.tasklist_text);
        // メモ
        notesEditText = (EditText)findViewById(R.id.notes);
        // Task source 1 stores tasks through GoogleTaskStore, and any other source uses
        // RefillsTaskStore.
        if(settings.getTaskSource() == 1) {
            repository = new GoogleTaskStore(editorActivity);
        } else {
            repository = new RefillsTaskStore(editorActivity);
        }
        ExpandedEditText titleEdit = titleContainer;
        // These reset the fields again; the constructor arguments further down then override
        // taskId and taskListId.
        taskId = -1L;
        hasDueDate = false;
        dueDate = -1L;
        this.taskListId = -1L;
        repeatMode = 0;
        // The form starts with the exit look; updateSaveButton and the title watcher switch it to
        // save later.
        setSaveButton(false);
        // Resource integers are used as float sizes in sp, since TextView.setTextSize(float) takes
        // sp.
        float editTextSize = getResources().getInteger(R.integer.edittext_size);
        float otherSize = getResources().getInteger(R.integer.others_size);
        // Both sizes pass through settings.getDetailTextSize, so the resource values are not the
        // final sizes.
        editTextSize = settings.getDetailTextSize(editTextSize);
        otherSize = settings.getDetailTextSize(otherSize);
        titleEditText.setTextSize(editTextSize);
        titleView.setTextSize(otherSize);
        dueDateButton.setTextSize(otherSize);
        dueDateView.setTextSize(otherSize);
        taskListButton.setTextSize(otherSize);
        taskListView.setTextSize(otherSize);
        notesEditText.setTextSize(otherSize);
        ((TextView)findViewById(R.id.text_header)).setTextSize(otherSize);
        ((TextView)findViewById(R.id.notes_header)).setTextSize(otherSize);
        ((TextView)findViewById(R.id.labelDueDate)).setTextSize(otherSize);
        // Values the user enters use the secondary typeface; the title, headers and labels use the
        // primary one.
        Typeface typeface = secondaryTypeface;
        titleEditText.setTypeface(typeface);
        dueDateView.setTypeface(typeface);
        taskListView.setTypeface(typeface);
        notesEditText.setTypeface(typeface);
        typeface = primaryTypeface;
        titleView.setTypeface(typeface);
        ((TextView)findViewById(R.id.text_header)).setTypeface(typeface);
        ((TextView)findViewById(R.id.notes_header)).setTypeface(typeface);
        ((TextView)findViewById(R.id.labelDueDate)).setTypeface(typeface);
        // The constructor arguments replace the -1 defaults; viewIndex then selects add (4), copy
        // (5) or edit (6) below.
        this.viewIndex = viewIndex;
        this.startTime = startTime;
        this.taskId = editId;
        this.taskListId = taskListId;
        completedCheckBox.setOnClickListener(new ActionClickListener(this));
        int i = getResources().getDimensionPixelSize(R.dimen.edit_page_padding);
        titleEdit.setPadding(i, 0, i, 0);
        titleEditText.requestFocus();
                // getInputExtras(true) creates the bundle if it is absent; the flag lets the title
                // field accept emoji.
                Bundle titleExtras = titleEditText.getInputExtras(true);
                if(titleExtras != null)
                    titleExtras.putBoolean("allowEmoji", true);
                titleEditText.setOnFocusChangeListener(
			new FieldFocusChangeListener2(this));
                // Mode 1 is FieldTextWatcher's non-zero branch. Because it is attached before the
                // load below, the setText calls there also fire it.
                titleEditText.addTextChangedListener(new FieldTextWatcher(this, 1));
                historyButton.setText(R.string.editor_history_button);
                historyButton.setBackgroundResource(R.drawable.ic_history_night);
                // 履歴
                historyButton.setTypeface(primaryTypeface);
                historyButton.setOnClickListener(new ReminderHistoryClickListener(this));
                clearButton.setBackgroundResource(R.drawable.cancel_night);
                // 全てクリア
                clearButton.setOnClickListener(new ClearTextClickListener2(this));
                // 期日
                dueDateButton.setOnClickListener(new DueDateClickListener2(this));
                taskListButton.setOnClickListener(new TaskListClickListener(this));
                Bundle notesExtras = notesEditText.getInputExtras(true);
                if(notesExtras != null)
                    notesExtras.putBoolean("allowEmoji", true);
        TaskRepository taskRepo = this.repository;
        // STATE_ADD_TASK
        if(viewIndex != 4) {
            if(viewIndex == 5 || viewIndex == 6) {
                titleView.setVisibility(View.GONE);
                // The getTask result is used without a null check, so taskId must name an existing
                // task.
                task = taskRepo.getTask(taskId);
                // STATE_COPY_TASK
                if(viewIndex == 5) {
                    // A copy drops its id, order, Google sync fields, timestamps, completion date
                    // and flags, so the saved copy carries none of its source's identity or sync
                    // state.
                    task.taskId = -1L;
                    task.order = 0;
                    task.googleTaskId = null;
                    task.kind = null;
                    task.selfLink = null;
                    task.etag = null;
                    task.updated = null;
                    task.completionDate = null;
                    task.deleteFlag = false;
                    task.updateFlag = false;
                    task.position = null;
                }
                // In copy mode this picks up the -1 just set, so saveTask's insert path gets no
                // old id.
                taskId = task.taskId;
                completedCheckBox.setChecked(task.completed);
                titleEditText.setText(task.title);
                hasDueDate = task.hasDueDate;
                // Assigning inside the call keeps the field and the displayed date in step.
                setDueDate(dueDate = task.dueDate);
                setTaskListName(this.taskListId = task.listId);
                notesEditText.setText(task.notes);
                repeatMode = task.order;
                // draft starts equal to task, so an untouched form compares as unchanged.
                draft = (Task2)task.clone();
            }
        } else {
            titleView.setVisibility(View.VISIBLE);
            completedCheckBox.setChecked(false);
            titleEditText.setText("");
            hasDueDate = false;
            dueDate = -1L;
            setDueDate(-1L);
            // If the given list id does not resolve, the first list returned is used instead, or
            // -1 when there are none. For example, taskListId 7 with no list 7 and lists [3, 5]
            // becomes 3.
            if(taskRepo.getTaskList(this.taskListId) == null) {
                ArrayList tasklists = taskRepo.getAllTaskLists();
                if(tasklists.size() == 0) {
                    this.taskListId = -1L;
                } else {
                    this.taskListId = ((TaskList2)tasklists.get(0)).taskListId;
                }
            }
            setTaskListName(this.taskListId);
            notesEditText.setText("");
            repeatMode = 0;
            // task is built from the widgets just cleared, so task and draft match until the user
            // edits something.
            task = new TaskValues(taskId, completedCheckBox.isChecked(), titleEditText.getText().toString(), hasDueDate, dueDate, this.taskListId, notesEditText.getText().toString(), repeatMode, false);
            draft = (TaskValues)task.clone();
        }
	// The notes listeners are attached after loading, so the notes setText calls above do not fire
	// them.
	notesEditText.addTextChangedListener(new TitleTextWatcher(this, 1));
	notesEditText.setOnFocusChangeListener(new EditorFocusChangeListener(this));
    }
    
    /**
     * -1 shows the no-due-date string and hasDueDate is not consulted. Any other value is
     * formatted in GMT, which matches applyPrefill storing due dates as UTC midnight, so the shown
     * day does not shift with the device time zone.
     */
    private void setDueDate(long time) {
        TextView textView = dueDateView;
        if(time == -1L) {
            textView.setText(R.string.editor_no_due_date);
        } else {
            DateFormat df = android.text.format.DateFormat.getMediumDateFormat(editor);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            textView.setText(df.format(new Date(time)));
        }
    }
    
    /**
     * The activity's cancel button doubles as the save control: it gets the save drawable when
     * saving is allowed and the exit drawable otherwise.
     */
    private void setSaveButton(boolean saveEnabled) {
        if(saveEnabled) {
            editor.cancelButton.setBackgroundResource(R.drawable.save);
        } else {
            editor.cancelButton.setBackgroundResource(R.drawable.exit);
        }
    }
    
    /**
     * A missing list or an empty name leaves the label blank.
     */
    private void setTaskListName(long tasklistId) {
        TaskRepository repo = repository;
        TaskList2 tasklist = repo.getTaskList(tasklistId);
	String taskListName = null;
	if(tasklist != null)
	    taskListName = tasklist.taskListName;
        if(TextUtils.isEmpty(taskListName)) {
            taskListView.setText("");
        } else {
            taskListView.setText(taskListName);
        }
    }
    
    /**
     * Syncs draft first, then finishes at once when nothing changed. Otherwise it asks whether to
     * save, discard or stay; the negative button has no listener, so that choice only closes the
     * dialog.
     */
    public void confirmDiscardOrFinish()
    {
        copyFieldsToDraft();
        if(draft.equals(task)) {
            editor.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(editor);
            builder.setTitle(R.string.dialog_confirm);
            builder.setMessage(R.string.editor_discard_message);
            builder.setPositiveButton(R.string.editor_save, new PrimaryDialogClickListener(this));
            builder.setNeutralButton(R.string.editor_discard, new FinishFormClickListener(this));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }
    
    /**
     * Only results with RESULT_OK (-1) are applied. Each extra is read with the current value as
     * its default, so a missing extra leaves the field unchanged. updateSaveButton runs after
     * every call, including cancelled results and unknown codes.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode) {
	case 8:
            if(resultCode != -1)
                break;
            // Putting the chosen history text into the title also fires the title watcher.
            String s = data.getStringExtra("historyString");
            titleEditText.setText(s);
            break;
	case 9:
            if(resultCode != -1)
                break;
            // Uses the same extra names that DueDateClickListener2 sends.
            hasDueDate = data.getBooleanExtra("has_due_date", hasDueDate);
            dueDate = data.getLongExtra("due_date", dueDate);
            setDueDate(dueDate);
            break;
	// タスクリスト
	case 10:
            if(resultCode != -1)
                break;
            // Reads the selected_listid extra, the same name TaskListClickListener sends.
            taskListId = data.getLongExtra("selected_listid", taskListId);
            setTaskListName(taskListId);
            break;
        }
        updateSaveButton();
    }
    
    /**
     * Saves draft after syncing it: add and copy insert it, and edit saves it over the existing
     * task. In both paths a non-empty title is added to input history with kind 2.
     */
    public void saveTask()
    {
        copyFieldsToDraft();
        TaskRepository repo = repository;
        Intent intent;
	String s;
	String hasClass;
        int i = viewIndex;
	// 追加の場合
        if(i == 4 || 
	   // コピーの場合
	   i == 5) {
            repo.insertTask(draft);
            InputHistoryStore store = new InputHistoryStore(editor);
            s = draft.title;
            if(!TextUtils.isEmpty(s))
                store.addHistory(s, 2, false);
            editor.finish();
            TopViewBaseActivity.adsEnabled = true;
	// 変更の場合
        } else if(i == 6) {
            repo.saveTask(draft);
            InputHistoryStore store = new InputHistoryStore(editor);
            s = draft.title;
            if(!TextUtils.isEmpty(s))
                store.addHistory(s, 2, false);
            // Edit mode reopens the activity class at index 9 of activityClassNames for this task
            // id; SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of
            // stacking a new one.
            hasClass = RefillsApplication.activityClassNames[9];
            intent = new Intent("android.intent.action.VIEW");
            intent.setClassName(editor, hasClass);
            intent.putExtra("_id", draft.taskId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            editor.startActivity(intent);
            editor.finish();
        }
        // This runs for every viewIndex, after finish has been requested.
        RefillsApplication.refreshAll(getContext());
    }
    
    /**
     * Must run before any comparison of draft with task and before any save, because draft is not
     * updated as the user types.
     */
    public void copyFieldsToDraft()
    {
        draft.taskId = taskId;
        draft.completed = completedCheckBox.isChecked();
        draft.setTitle(titleEditText.getText().toString());
        draft.hasDueDate = hasDueDate;
        draft.dueDate = dueDate;
        draft.listId = taskListId;
        draft.setNotes(notesEditText.getText().toString());
        draft.order = repeatMode;
    }
    
    /**
     * Fills in the title and notes, and sets a due date only when dueDate is positive; zero or a
     * negative value leaves the current due date as it is.
     */
    public void applyPrefill(long dueDate, String title, String notes)
    {
        titleEditText.setText(title);
        if(dueDate > 0L) {
            // Keeps only the local year, month and day and rebuilds them as midnight UTC. For
            // example, an instant late in the evening local time becomes 00:00 UTC of that same
            // local day, the form setDueDate expects when it formats in GMT.
            Time oldTime = new Time();
            oldTime.set(dueDate);
            oldTime.normalize(true);
            int year = oldTime.year;
            int month = oldTime.month;
            int monthDay = oldTime.monthDay;
            Time newTime = new Time();
            newTime.timezone = "UTC";
            newTime.normalize(true);
            newTime.set(monthDay, month, year);
            newTime.normalize(true);
            newTime.set(0, 0, 0, newTime.monthDay, newTime.month, newTime.year);
            newTime.normalize(true);
            dueDate = newTime.toMillis(true);
            this.dueDate = dueDate;
            hasDueDate = true;
            setDueDate(dueDate);
        }
        notesEditText.setText(notes);
    }
    
    /**
     * An empty title always disables save. In edit mode (6), a non-empty title enables save only
     * if draft now differs from task; add and copy enable it for any non-empty title.
     */
    public void updateSaveButton()
    {
        boolean isEmpty = "".equals(getTitle());
        boolean saveEnabled = !isEmpty;
        if(viewIndex == 6) {
            if(!isEmpty) {
                copyFieldsToDraft();
                saveEnabled = !draft.equals(task);
            }
        }
        setSaveButton(saveEnabled);
    }
    
    public long getDueDate()
    {
        return dueDate;
    }
    
    public String getNotes()
    {
        return notesEditText.getText().toString();
    }
    
    /**
     * Reads the widget rather than draft, so the result reflects unsynced typing.
     */
    public String getTitle()
    {
        return titleEditText.getText().toString();
    }
    
    public EditText getTitleEditTextInstance()
    {
        return titleEditText;
    }
    
    /**
     * Static bridge that lets FieldTextWatcher reach the private setSaveButton.
     */
    public static void setSaveButtonEnabled(TaskEditorView editor, boolean saveEnabled) {
        editor.setSaveButton(saveEnabled);
    }
}
