/*
 * Lets the user type a new history value, or edit one passed in as before_edit_string, and returns
 * it as after_edit_string with RESULT_OK. Save stays disabled until the text is non-empty.
 * originalText is sent back with the result so the caller can find the entry that was edited.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


/**
 * history add/edit window activity
 */
public class InputHistoryAddActivity extends Activity {

	public EditText editText;
	public Button cancelButton;
	public Button saveButton;
	public TextView titleView;
	/**
	 * Empty for a new entry, otherwise the value being edited; returned as before_edit_string.
	 */
	public String originalText;

	public AppSettings fontHelper;
	public Typeface uiTypeface;
	public Typeface editTypeface;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Remove title bar */
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must follow requestWindowFeature, since features can't be requested once content is set.
		setContentView(R.layout.input_history_add_view);

		// Apply window insets as view padding on Android 14+
		if (Build.VERSION.SDK_INT >= 34) {
			View root = getWindow().getDecorView();
			AddActivityInsetsListener insetsListener = new AddActivityInsetsListener();
			ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
		}

		// Load typefaces
		fontHelper = AppSettings.getInstance(this);
		uiTypeface = fontHelper.getPrimaryTypeface();
		editTypeface = fontHelper.getSecondaryTypeface();

		editText = (EditText) this.findViewById(R.id.edit_text_input_notice);
		cancelButton = (Button) this.findViewById(R.id.button_cancel);
		saveButton = (Button) this.findViewById(R.id.button_toggle_digits);
		titleView = (TextView) this.findViewById(R.id.text_main_title);

		cancelButton.setText(R.string.input_history_add_cancel);
		saveButton.setText(R.string.action_save_label);
		// Save starts grey and disabled; only afterTextChanged updates it.
		saveButton.setEnabled(false);
		saveButton.setTextColor(Color.GRAY);
		titleView.setText(R.string.history_add_label);

		/* Handle text changes */
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Save gets the save background only for non-empty text; clearing the text
				// disables it again.
				if (s.length() != 0) {
	                /* save button is enabled. */
					saveButton.setEnabled(true);
					saveButton.setTextColor(Color.WHITE);
					saveButton.setBackgroundResource(R.drawable.save);
				} else {
					saveButton.setEnabled(false);
					saveButton.setTextColor(Color.GRAY);
					saveButton.setBackgroundResource(R.drawable.exit);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		/* Button action settings */
		cancelButton.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED, which the history list ignores.
				Intent result = new Intent();
				InputHistoryAddActivity.this.setResult(Activity.RESULT_CANCELED, result);
				InputHistoryAddActivity.this.finish();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// Save can only be pressed while the field is non-empty, so this string is never
				// empty.
				result.putExtra("after_edit_string", editText.getText()
						.toString());
				// For a new entry this is the empty string, which the caller's add branch doesn't
				// read.
				result.putExtra("before_edit_string", originalText);
				InputHistoryAddActivity.this.setResult(Activity.RESULT_OK, result);
				InputHistoryAddActivity.this.finish();
			}
		});

		/* Prepare for the edit string */
		Bundle bundle = this.getIntent().getExtras();
		originalText = ""; // new value
		if (bundle != null) {
			// Without extras or without before_edit_string, the window stays in add mode with an
			// empty field.
			String text = bundle.getString("before_edit_string");
			if (text != null) { // edit value
				originalText = text.toString();
				editText.setText(text.toString());
				titleView.setText(R.string.history_edit_label);
			}
		}
		
		// Apply typefaces
		editText.setTypeface(editTypeface);     // Secondary font for input text
		titleView.setTypeface(uiTypeface);      // Primary font for UI labels
		cancelButton.setTypeface(uiTypeface);   // Primary font for UI labels
		saveButton.setTypeface(uiTypeface);     // Primary font for UI labels
	}

	@Override
	public void onStart() {
		super.onStart();
		((RefillsApplication) getApplication()).notifyActivityStarted(this);
		// Asks the input method to show the keyboard for the focused view; if no view has focus,
		// no keyboard is requested.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null) {
			imm.showSoftInput(view, 0);
		} else {
			getLocalClassName();
		}
	}
}
