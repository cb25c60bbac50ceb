package ui;

import android.content.Context;
import android.widget.TextView;

/**
 * What a color picker updates while the user drags: the colour swatch and the sample text of the
 * screen that opened it.
 */
public class ColorChangeListener {
	public final Context owner;
	public final TextView preview;
	public final TextView label;

	public ColorChangeListener(Context owner, TextView preview, TextView label) {
		this.owner = owner;
		this.preview = preview;
		this.label = label;
	}
}
