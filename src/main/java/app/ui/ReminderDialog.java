/*
 * Builds a title-less dialog in code: a single row with a calendar-picker label and a spinner over
 * the caller's option labels, above a fixed OK and Cancel bar. The caller sets options,
 * selectedIndex and okListener before the dialog is first shown, because onCreate reads them once.
 * The spinner then holds the user's choice, and okListener must read it from optionSpinner. Cancel
 * closes the dialog without any further action.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.gartalin.refills.NewDetailActivity;
import jp.co.gartalin.refills.R;

public final class ReminderDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
    /**
     * Labels for the spinner; onCreate hands this list to the adapter, so it must be set before
     * the dialog is created.
     */
    public ArrayList<String> options;
    /**
     * Starting spinner position; it must be a valid index into options, and it is not updated when
     * the user picks another item.
     */
    public int selectedIndex;
    public ArrayList<Long> optionIds;

    /**
     * Attached to the OK button in onCreate, so setting it afterwards does not reach the button.
     */
    public NewDetailActivity.CalendarPickListener okListener;

    public LinearLayout contentLayout;
    public Spinner optionSpinner;
    public Resources resources;

    public ReminderDialog(Context context) {
        super(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView at the end of onCreate, because window features cannot
        // be changed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        resources = getContext().getResources();

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lpBase = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        lpBase.setMargins(10, 10, 10, 10);

        // The weight of 1 on both the title and the spinner makes them share the row's leftover
        // width evenly.
        LayoutParams titleParam = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);

        contentLayout = new LinearLayout(getContext());
        TextView titleTextView = new TextView(getContext());
        titleTextView.setTextSize(15);
        titleTextView
                .setText(R.string.label_picker_calendar);
        // Keeping the label on one line stops a long translation from pushing the row taller.
        titleTextView.setSingleLine();
        contentLayout.addView(titleTextView, titleParam);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        optionSpinner = new Spinner(getContext());
        optionSpinner.setAdapter(adapter);
        optionSpinner.setSelection(selectedIndex);
        contentLayout.addView(optionSpinner, titleParam);
        layout.addView(contentLayout, lpBase);

        LinearLayout cLayout = new LinearLayout(getContext());
        cLayout.setOrientation(LinearLayout.HORIZONTAL);
        cLayout.setBackgroundColor(resources
                .getColor(R.color.dialog_button_bar));
        cLayout.setGravity(Gravity.CENTER);
        cLayout.setPadding(0, 5, 0, 0);

        // Zero width with weight 1 gives the OK and Cancel buttons equal halves of the bar.
        LayoutParams buttonParam = new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1);

        Button buttonOk = new Button(getContext());
        buttonOk.setText(R.string.dialog_button_ok);
        buttonOk.setOnClickListener(okListener);
        cLayout.addView(buttonOk, buttonParam);

        Button buttonCancel = new Button(getContext());
        buttonCancel.setText(R.string.dialog_button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel runs onCancel and then dismisses the dialog; both handlers here are
                // empty.
                cancel();
            }
        });
        cLayout.addView(buttonCancel, buttonParam);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(layout);

        LayoutParams scrollParam = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The weight gives the scroll view the height left after the button bar, so the buttons
        // stay visible.
        scrollParam.weight = 1;

        LayoutParams cParam = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        LinearLayout bottomParent = new LinearLayout(getContext());
        bottomParent.setOrientation(LinearLayout.VERTICAL);
        bottomParent.addView(scrollView, scrollParam);
        bottomParent.addView(cLayout, cParam);

        setContentView(bottomParent);

        setOnDismissListener(this);
        setOnCancelListener(this);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
    }
}
