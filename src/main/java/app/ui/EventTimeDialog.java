/*
 * Builds a title-less dialog entirely in code. A scrolling body holds three stacked rows, and a
 * fixed bar below it holds OK and Cancel. The caller fills the public state fields, and onCreate
 * copies them into the check boxes and spinners once. After that the widgets alone hold the user's
 * choices, so okListener must read them from the widgets. Both check-box listeners and one direct
 * call go through updateSubOptionState, which ties the top check box to the other two. The privacy
 * value becomes a spinner position through a resource array of values.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.gartalin.refills.NewDetailActivity;
import jp.co.gartalin.refills.R;

/**
 * Dialog for the guest options: three check boxes, a show-as spinner and a privacy spinner. Initial
 * states come from the public fields, which must be set before the dialog is first shown. OK runs
 * okListener and Cancel cancels the dialog.
 */
public final class EventTimeDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
    public LinearLayout privacyRow;
    public Spinner privacySpinner;

    /**
     * Initial privacy value, matched as a string against the values array in onCreate; within this
     * class it is only read there, so the chosen item must be taken from privacySpinner.
     */
    public int privacy;

    /**
     * Attached to the OK button in onCreate, so assigning it after the dialog has been created
     * does not reach the button; if it is still null then, tapping OK does nothing.
     */
    public NewDetailActivity.ReminderConfirmListener okListener;

    public CheckBox firstOptionBox;
    public CheckBox secondOptionBox;
    public Spinner showAsSpinner;
    /**
     * Initial position for the show-as spinner, used without any lookup, so it must be a valid
     * position in the rd_method_labels array.
     */
    public int showAsIndex;
    /**
     * Initial state of subOptionBox; like the next two flags it only seeds a check box and is not
     * updated when the user toggles it.
     */
    public boolean guestsCanModify;
    /**
     * Initial state of firstOptionBox.
     */
    public boolean guestsCanInviteOthers;
    /**
     * Initial state of secondOptionBox.
     */
    public boolean guestsCanSeeGuests;

    public CheckBox subOptionBox;

    public LinearLayout checkBoxRow;
    /**
     * Cached in onCreate and used for the privacy values and the button-bar colour.
     */
    public Resources resources;

    public LinearLayout showAsRow;

    // The sub option is only available while both other options are checked
    public final void updateSubOptionState() {
        // Needs onCreate to have built the three boxes first. Example: with first checked and
        // second unchecked, the sub box is disabled and unchecked; re-checking second enables it
        // again but leaves it unchecked.
        if (firstOptionBox.isChecked() && secondOptionBox.isChecked()) {
            subOptionBox.setEnabled(true);
        } else {
            subOptionBox.setEnabled(false);
            subOptionBox.setChecked(false);
        }
    }

    public EventTimeDialog(Context context) {
        super(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature request must come before setContentView at the end of this method, because
        // window features cannot be changed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        resources = getContext().getResources();

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Each of the three rows gets full width and a 10-pixel margin on every side.
        LayoutParams lpBase = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        lpBase.setMargins(10, 10, 10, 10);
        // Shared by titles and spinners; the weight of 1 makes them split the leftover space of a
        // row evenly.
        LayoutParams titleParam = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);

        checkBoxRow = new LinearLayout(getContext());
        checkBoxRow.setOrientation(LinearLayout.VERTICAL);
        TextView checkBoxTitleTextView = new TextView(getContext());
        checkBoxTitleTextView.setTextSize(15);
        checkBoxTitleTextView.setText(R.string.event_options_guests_can);
        checkBoxRow.addView(checkBoxTitleTextView, titleParam);

        // The dependent box is added above the two boxes that control it.
        subOptionBox = new CheckBox(getContext());
        subOptionBox.setText(R.string.event_options_modify);
        subOptionBox.setChecked(guestsCanModify);
        checkBoxRow.addView(subOptionBox);
        firstOptionBox = new CheckBox(getContext());
        firstOptionBox.setText(R.string.event_options_invite_others);
        firstOptionBox.setChecked(guestsCanInviteOthers);
        // A change to either controlling box re-applies the rule, whichever one the user touches.
        firstOptionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                updateSubOptionState();
            }
        });
        checkBoxRow.addView(firstOptionBox);
        secondOptionBox = new CheckBox(getContext());
        secondOptionBox.setText(R.string.event_options_see_guests);
        secondOptionBox.setChecked(guestsCanSeeGuests);
        secondOptionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                updateSubOptionState();
            }
        });
        checkBoxRow.addView(secondOptionBox);
        // The rule is applied once to the initial states, because the setChecked calls above ran
        // without listeners. If guestsCanModify is true while either other box is off, it is
        // cleared here.
        updateSubOptionState();
        layout.addView(checkBoxRow, lpBase);

        showAsRow = new LinearLayout(getContext());
        TextView showAsTitleTextView = new TextView(getContext());
        showAsTitleTextView.setTextSize(15);
        showAsTitleTextView.setText(R.string.event_options_show_as);
        showAsRow.addView(showAsTitleTextView, titleParam);
        ArrayAdapter<CharSequence> showAsAdapter = ArrayAdapter
                .createFromResource(getContext(),
                        R.array.rd_method_labels,
                        android.R.layout.simple_spinner_item);
        showAsAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        showAsSpinner = new Spinner(getContext());
        showAsSpinner.setAdapter(showAsAdapter);
        // showAsIndex is used directly as a position in the show-as list.
        showAsSpinner.setSelection(showAsIndex);
        showAsRow.addView(showAsSpinner, titleParam);
        layout.addView(showAsRow, lpBase);

        privacyRow = new LinearLayout(getContext());
        TextView privacyTitleTextView = new TextView(getContext());
        privacyTitleTextView.setTextSize(15);
        privacyTitleTextView.setText(R.string.event_options_privacy);
        privacyRow.addView(privacyTitleTextView, titleParam);

        // Privacy is looked up in this values array, but the spinner below shows a different
        // array. Both arrays must list their entries in the same order, or the index selects the
        // wrong item.
        String[] privacyValueList = resources
                .getStringArray(R.array.rd_minute_values);
        // Copied into a list so indexOf can search it.
        List<String> privacyValues = new ArrayList<>(Arrays.asList(privacyValueList));
        // The match is an exact string match, so privacy 2 finds "2". A value that is not
        // in the list falls back to position 0.
        int index = privacyValues.indexOf("" + privacy);
        int defaultIndex = 0;
        if (index == -1) {
            index = defaultIndex;
        }
        ArrayAdapter<CharSequence> privacyAdapter = ArrayAdapter
                .createFromResource(getContext(),
                        R.array.rd_minute_labels,
                        android.R.layout.simple_spinner_item);
        privacyAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        privacySpinner = new Spinner(getContext());
        privacySpinner.setAdapter(privacyAdapter);
        // The position found in the values array is applied to the labels spinner.
        privacySpinner.setSelection(index);
        privacyRow.addView(privacySpinner, titleParam);
        layout.addView(privacyRow, lpBase);

        // The button bar sits outside the scroll view, so OK and Cancel stay visible however tall
        // the rows grow.
        LinearLayout cLayout = new LinearLayout(getContext());
        cLayout.setOrientation(LinearLayout.HORIZONTAL);
        cLayout.setBackgroundColor(resources
                .getColor(R.color.dialog_button_bar));
        cLayout.setGravity(Gravity.CENTER);
        cLayout.setPadding(0, 5, 0, 0);

        // Zero width with weight 1 gives each of the two buttons exactly half of the bar.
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
                // cancel runs onCancel and then dismisses the dialog; both handlers below are
                // empty, so Cancel only closes it.
                cancel();
            }
        });
        cLayout.addView(buttonCancel, buttonParam);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(layout);

        LayoutParams scrollParam = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The weight lets the scroll view take the height the button bar leaves, so the bar keeps
        // its natural height.
        scrollParam.weight = 1;

        LayoutParams cParam = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        LinearLayout bottomParent = new LinearLayout(getContext());
        bottomParent.setOrientation(LinearLayout.VERTICAL);
        bottomParent.addView(scrollView, scrollParam);
        bottomParent.addView(cLayout, cParam);

        setContentView(bottomParent);

        // The dialog registers itself for both events, but the handlers do nothing, so closing
        // never writes the widget states back to the public fields.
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
