package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.view.ColorPickerView;

/**
 * OK button of the settings screen's colour dialog: stores the colour picked in the dialog's
 * picker as the setting the dialog was opened for.
 */
public final class ColorDialogOkListener implements DialogInterface.OnClickListener {
	public final Object owner;
	public final ColorPickerView picker;

	public ColorDialogOkListener(Object owner, ColorPickerView picker) {
		this.owner = owner;
		this.picker = picker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Context context = picker.getContext();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(context.getString(R.string.key_preference_calendar_list_color_month_header), picker.getSelectColor())
				.apply();
	}
}
