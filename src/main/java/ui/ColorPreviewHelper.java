package ui;

import android.content.Context;
import android.widget.TextView;

/**
 * Shows a picked colour: as the swatch's background and as the sample text's colour.
 */
public final class ColorPreviewHelper {

	public static void updatePreview(Context context, TextView preview, TextView label, int color) {
		preview.setBackgroundColor(color);
		label.setTextColor(color);
	}

	private ColorPreviewHelper() {
	}
}
