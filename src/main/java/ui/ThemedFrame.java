package ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.gartalin.refills.ThemeLoader;

/**
 * Frame of the header and footer bars that takes its background, button shapes and fonts from the
 * theme's detail design.
 */
public class ThemedFrame extends FrameLayout {

	public ThemedFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The bar's background: a vertical gradient of the design's header colours. */
	public void setBackgroundDrawable(ThemeLoader.DetailDesign design) {
		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { design.headerBackgroundColorStart, design.headerBackgroundColorEnd }));
	}

	/**
	 * A button's background: the design's button gradient with its stroke and the given corner
	 * radii, reversed while pressed.
	 */
	public void applyButtonBackground(ThemeLoader.DetailDesign design, float[] radii, View button) {
		GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { design.headerButtonColorStart, design.headerButtonColorEnd });
		GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] { design.headerButtonColorStart, design.headerButtonColorEnd });
		for (GradientDrawable drawable : new GradientDrawable[] { normal, pressed }) {
			drawable.setCornerRadii(radii);
			drawable.setStroke(1, design.headerButtonColorStroke);
		}
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, pressed);
		background.addState(new int[] { android.R.attr.state_checked }, pressed);
		background.addState(new int[] {}, normal);
		button.setBackgroundDrawable(background);
	}

	/** Sets the label design's typeface, size and colour on the view; none keeps the view's own. */
	public static void applyFont(ThemeLoader.LabelDesign font, TextView view) {
		if (font == null) {
			return;
		}
		view.setTypeface(font.typeface, font.typeStyle);
		view.setTextSize(font.fontSizeUnit, font.fontSize);
		view.setTextColor(font.color);
	}
}
