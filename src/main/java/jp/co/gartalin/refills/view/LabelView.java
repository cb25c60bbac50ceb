/*
 * Draws one line of text with its own Paint, placed by a gravity value. init sets the defaults: 10
 * scaled pixels, black, empty text, top-left gravity and no padding. onMeasure sizes the view to
 * the text plus padding unless the size is exact. onDraw clips to the padded area and chooses a
 * baseline and alignment from gravity. Setters redraw after a change and also relayout when the
 * size may change.
 */
package jp.co.gartalin.refills.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class LabelView extends View {
	public Paint textPaint;
	public CharSequence text;
	public int gravity;

	public LabelView(FragmentActivity activity) {
		super(activity);
		this.init();
	}

	public LabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public final void init() {
		final Resources resources = this.getResources();
		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
		float scaledDensity = resources.getDisplayMetrics().scaledDensity;
		// scaledDensity makes the 10 follow the user's font scale; a scale of 2.0 gives 20 px.
		this.textPaint.setTextSize(scaledDensity * 10);
		this.textPaint.setColor(0xff000000);
		this.text = "";
		this.gravity = (Gravity.LEFT | Gravity.TOP);
		this.setPadding(0, 0, 0, 0);
	}

	// override methods
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// TextUtils.isEmpty is true for null or empty text, and then nothing is drawn.
		if (TextUtils.isEmpty(this.text)) return;

		// save and restore keep the clip from carrying over into later drawing on the same canvas.
		canvas.save();
		float textLeft = this.getPaddingLeft();
		float textTop = this.getPaddingTop();
		float textRight = this.getWidth() - this.getPaddingRight();
		float textBottom = this.getHeight() - this.getPaddingBottom();
		canvas.clipRect(textLeft, textTop, textRight, textBottom);

		final Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
		float textBaseY = 0;
		switch (this.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL: {
				// Centres the box from ascent to descent. With height 40, ascent -10 and descent
				// 3, the baseline is 20 - (-7)/2 = 23.5. getHeight()/2 is integer division, so an
				// odd height rounds down.
				textBaseY = this.getHeight() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
			}
			break;
			case Gravity.BOTTOM: {
				// The baseline is raised from the padded bottom by the font's bottom depth, so
				// descenders stay inside the clip.
				textBaseY = textBottom - Math.abs(fontMetrics.bottom);
			}
			break;
			case Gravity.TOP:
			default: {
				// Top and any other vertical gravity put the top of the font box at the padded
				// top.
				textBaseY = textTop + Math.abs(fontMetrics.top);
			}
		}

		float textBaseX = 0;
		switch (this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL: {
				// The paint's alignment is reset on every draw so drawText anchors x at the
				// centre, the right edge or the left edge. The centre case uses the full width and
				// ignores padding.
				this.textPaint.setTextAlign(Paint.Align.CENTER);
				textBaseX = this.getWidth()/2;
			}
			break;
			case Gravity.RIGHT: {
				this.textPaint.setTextAlign(Paint.Align.RIGHT);
				textBaseX = textRight;
			}
			break;
			case Gravity.LEFT:
			default: {
				this.textPaint.setTextAlign(Paint.Align.LEFT);
				textBaseX = textLeft;
			}
		}

		canvas.drawText(this.text.toString(), textBaseX, textBaseY, this.textPaint);

		canvas.restore();
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		// Example: text measuring 50.7 px truncates to 50, and 4 px of padding on each side makes
		// 58. AT_MOST 40 yields 40, UNSPECIFIED yields 58, and EXACTLY keeps the size it was
		// given.
		if (widthMode != MeasureSpec.EXACTLY) {
			int textSize = (int) this.textPaint.measureText(this.text.toString());
			// 左パディングを適用する.
			textSize += this.getPaddingLeft();
			// 右パディングを適用する.
			textSize += this.getPaddingRight();
			if (widthMode == MeasureSpec.AT_MOST) {
				widthSize = Math.min(textSize, widthSize);
			} else {
				widthSize = textSize;
			}
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (heightMode != MeasureSpec.EXACTLY) {
			// Height comes from the paint's ascent and descent, not from the text, so an empty
			// label still measures one line tall.
			float textHeight = -textPaint.ascent();
			textHeight += textPaint.descent();
			int textSize = (int) textHeight;
			// 上パディングを適用する.
			textSize += this.getPaddingTop();
			// 下パディングを適用する.
			textSize += this.getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				heightSize = Math.min(textSize, heightSize);
			} else {
				heightSize = textSize;
			}
		}

		this.setMeasuredDimension(widthSize, heightSize);
	}

	// public methods
	public int getGravity() {
		return this.gravity;
	}

	public CharSequence getText() {
		return this.text;
	}

	public int getTextColor() {
		return this.textPaint.getColor();
	}

	public float getTextSize() {
		return this.textPaint.getTextSize();
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/**
	 * null is stored as empty text. Layout and redraw are requested only when equals reports a
	 * change.
	 */
	public void setText(CharSequence text) {
		if (text == null) {
			text = "";
		}
		if (!text.equals(this.text)) {
			this.text = text;
			this.requestLayout();
			this.invalidate();
		}
	}

	public void setTextColor(int aColor) {
		// A colour change cannot alter the size, so a redraw is enough.
		if (aColor != this.textPaint.getColor()) {
			this.textPaint.setColor(aColor);
			this.invalidate();
		}
	}

	public void setTextSize(float size) {
		// The size is taken in sp; 14 at a font scale of 1.5 becomes 21 px.
		this.setTextSizeInUnit(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public final void setTextSizeInUnit(int unit, float size) {
		float scaleToPixels = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		if (scaleToPixels != this.textPaint.getTextSize()) {
			this.textPaint.setTextSize(scaleToPixels);
			this.requestLayout();
			this.invalidate();
		}
	}

	public void setTypeface(Typeface typeface) {
		// Typefaces are compared by reference. A change triggers relayout because glyph widths may
		// differ.
		if (this.textPaint.getTypeface() != typeface) {
			this.textPaint.setTypeface(typeface);
			this.requestLayout();
			this.invalidate();
		}
	}

	public final void setTypefaceStyle(Typeface typeface, int style) {
		// A positive style derives a typeface with that style. need holds the requested style bits
		// the typeface lacks, and those are faked. For example, BOLD_ITALIC on a typeface
		// reporting BOLD leaves ITALIC, which gives a -0.25 skew and no fake bold.
		if (style > 0) {
			if (typeface == null) {
				typeface = Typeface.defaultFromStyle(style);
			} else {
				typeface = Typeface.create(typeface, style);
			}
			this.setTypeface(typeface);
			// now compute what (if any) algorithmic styling is needed
			int typefaceStyle = typeface.getStyle();
			int need = style & ~typefaceStyle;
			this.textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
			this.textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
		} else {
			// A zero or negative style uses the typeface as given and clears any faked bold or
			// skew.
			this.setTypeface(typeface);
			this.textPaint.setFakeBoldText(false);
			this.textPaint.setTextSkewX(0);
		}
	}

}
