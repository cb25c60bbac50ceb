package jp.co.gartalin.refills;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Task page of the legacy catalog preview: a task list's name and its tasks in the theme's task
 * design. The sample is the list a new task database starts with.
 */
public class PreviewPageFour extends FrameLayout {
    public static final int[] TASK_TITLES = {
            R.string.seed_task_1_title, R.string.seed_task_2_title, R.string.seed_task_3_title,
            R.string.seed_task_4_title, R.string.seed_task_5_title,
    };

    public final TextView titleView;
    public final LinearLayout taskLayout;
    public ThemeLoader.TaskDesign design = null;

    public PreviewPageFour(CatalogPreviewActivity activity) {
        super(activity);
        this.titleView = new TextView(activity);
        this.taskLayout = new LinearLayout(activity);
        this.taskLayout.setOrientation(LinearLayout.VERTICAL);
        addView(this.titleView);
        addView(this.taskLayout);
    }

    /** Shows the first task list: its name and its tasks, one row each. */
    public final void selectFirstList() {
        this.titleView.setText(R.string.seed_task_list_name);
        this.taskLayout.removeAllViews();
        for (int titleId : TASK_TITLES) {
            TextView taskView = new TextView(getContext());
            taskView.setText(titleId);
            if (this.design != null) {
                ThemeLoader.LabelDesign task = this.design.task;
                taskView.setTypeface(task.typeface, task.typeStyle);
                taskView.setTextSize(task.fontSizeUnit, task.fontSize);
                taskView.setTextColor(task.color);
            }
            this.taskLayout.addView(taskView);
        }
    }

    public final void applyLayout(ThemeLoader theme) {
        this.design = theme.taskDesign;
        ThemeLoader.LabelDesign title = this.design.title;
        PreviewPageOne.placeLabel(this.titleView, title, this.titleView.getText());
        // The tasks start below the title.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = title.rect.bottom;
        params.leftMargin = title.rect.left;
        this.taskLayout.setLayoutParams(params);
    }
}
