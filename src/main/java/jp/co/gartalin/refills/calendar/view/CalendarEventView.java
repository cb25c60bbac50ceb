/*
 * A TextView that draws one calendar event label as a single non-interactive line. Both
 * constructors disable it, make it unfocusable and single-line, and the touch overrides return
 * false so touches fall through to the parent. setTextWithColor sets text and color,
 * applyStrikethrough strikes and dims it, and getTextWidth and getTextHeight report the size the
 * text needs. The setTextColor override mirrors every color into textColor, so getTextColor
 * returns the last value set, including dimmed ones.
 */
package jp.co.gartalin.refills.calendar.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.co.gartalin.refills.R;

/**
 * カレンダーイベント表示ビュー
 */
public class CalendarEventView extends TextView
{
    public int textColor = Color.BLACK;

    public CalendarEventView(FragmentActivity context)
    {
        super(context);

        setTextColor(Color.BLACK);
        setEnabled(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setSingleLine(true);
    }

    public CalendarEventView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setTextColor(Color.BLACK);
        setEnabled(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setSingleLine(true);
    }

    public final void applyStrikethrough()
    {
        final CharSequence text = getText();
        if (TextUtils.isEmpty(text)) return;

        final Spannable.Factory factory = Spannable.Factory.getInstance();
        final StrikethroughSpan span = new StrikethroughSpan();
        final Spannable spannable = factory.newSpannable(text);
        spannable.setSpan(span, 0, text.length(), spannable.getSpanFlags(span));
        setText(spannable, TextView.BufferType.SPANNABLE);
        // Clearing the top bit halves the alpha, e.g. opaque 0xFF000000 becomes 0x7F000000; the
        // override stores the result in textColor, and repeating the call leaves the alpha at
        // 0x7F.
        setTextColor(textColor & 0x7fffffff);
    }

    public final void setTextWithColor(int color, CharSequence text)
    {
        setText(text);
        setTextColor(color);
        // Empty or null text is replaced by the no_title string, drawn with the same half-alpha
        // mask as struck-through text.
        if (TextUtils.isEmpty(text)) {
            String msg_no_title = getResources().getString(R.string.no_title);
            setText(msg_no_title);
            setTextColor(color & 0x7fffffff);
        }
    }

    @Override
    public final boolean canScrollHorizontally(int direction)
    {
        return false;
    }

    // タップイベントを無効化
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev)
    {
        return false;
    }

    public int getTextColor()
    {
        return textColor;
    }

    public int getTextHeight()
    {
        int height = 0;
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        // Each metric is truncated separately, e.g. top -20.6 and bottom 5.3 give 20 + 5 + 1 = 26
        // before padding.
        height += (int) Math.abs(fontMetrics.top);
        height += (int) Math.abs(fontMetrics.bottom);
        height += 1;
        height += getPaddingTop();
        height += getPaddingBottom();
        return height;
    }

    public int getTextWidth()
    {
        int width = 0;
        CharSequence text = getText();
        Paint paint = getPaint();
        if (paint != null && !TextUtils.isEmpty(text)) {
            // The compound assignment truncates the float width, e.g. 42.7 adds 42; empty text
            // contributes only the padding.
            width += paint.measureText(text.toString());
            width += 1;
        }
        width += getPaddingLeft();
        width += getPaddingRight();
        return width;
    }

    // タッチイベントを無効化
    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }

    @Override
    public void setTextColor(int color)
    {
        super.setTextColor(color);
        textColor = color;
    }
}
