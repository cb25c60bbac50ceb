/*
 * Draws one day cell of the month grid: the day number at the top left and an optional holiday
 * name on the same baseline to its right. Date data is stored through plain setters such as
 * setMonthDay, setHoliday, setDateColor and setDateEnabled, which do not redraw. The overridden
 * invalidate() then turns that data into dateText, holidayText, text color and enabled state.
 * Those steps, like the size and typeface setters, call super.invalidate() only when a value
 * really changes. onDraw paints from the two Paint objects, and getEventRect gives the area below
 * the text line.
 */
package jp.co.gartalin.refills.calendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 「月」ビューで表示する日付表示ビュー
 */
public class MonthDateView extends View
{
    /**
     * Paint for the day number; together with holidayPaint, its size decides the text line height.
     */
    public final Paint datePaint;
    /**
     * Never null after construction, since setDateText turns null into an empty string; onDraw
     * relies on that when it measures the number before placing the holiday.
     */
    public CharSequence dateText;
    /**
     * Supplies the horizontal extent and bottom used by getEventRect; setDateRect replaces null
     * with an empty rect.
     */
    public Rect dateRect = new Rect(0, 0, 0, 0);
    /**
     * Its text alignment is switched by onDraw on each pass, so the LEFT set here only holds until
     * the first holiday is drawn.
     */
    public final Paint holidayPaint;
    public CharSequence holidayText;
    /**
     * The color currently on both paints; setTextColor compares against it to skip redundant
     * redraws.
     */
    public int textColor = Color.BLACK;

    // 日付データ
    /**
     * 年月日を表すユリウス日 (グレゴリオ暦)
     */
    public int julianDay;
    /**
     * 年
     */
    public int year;
    /**
     * 月
     */
    public int month;
    /**
     * 日
     */
    public int monthDay;
    /**
     * 祝日
     */
    public String holiday;
    /**
     * 表示色
     */
    public int dateColor;
    /**
     * 日付を有効にするか否か
     */
    public boolean dateEnabled;

    public MonthDateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        datePaint = new Paint();
        datePaint.setAntiAlias(true);
        // Both paints start at 15sp, scaled by the display's scaledDensity.
        datePaint.setTextSize(15.f * getResources().getDisplayMetrics().scaledDensity);
        datePaint.setTextAlign(Paint.Align.LEFT);
        datePaint.setColor(textColor);
        dateText = "";

        holidayPaint = new Paint();
        holidayPaint.setAntiAlias(true);
        holidayPaint.setTextSize(15.f * getResources().getDisplayMetrics().scaledDensity);
        holidayPaint.setTextAlign(Paint.Align.LEFT);
        holidayPaint.setColor(textColor);
        holidayText = "";

        setPadding(0, 0, 0, 0);

        // 日付設定
        julianDay = 0;
        year = 0;
        month = 0;
        monthDay = 0;
        holiday = null;
        dateColor = Color.BLACK;
        dateEnabled = true;
    }

    public final void applyDateTextSize(float size, int unit)
    {
        float textSize;
        // The size is converted to pixels first, so the comparison with the paint's current size
        // is in pixels; an equal size causes no redraw.
        textSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        if (textSize != datePaint.getTextSize()) {
            datePaint.setTextSize(textSize);
            super.invalidate();
        }
    }

    public final void applyHolidayTextSize(float size, int unit)
    {
        float textSize;
        textSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        if (textSize != holidayPaint.getTextSize()) {
            holidayPaint.setTextSize(textSize);
            super.invalidate();
        }
    }

    public int getDateColor() {
        return dateColor;
    }
    public Rect getDateRect() { return dateRect; }
    public CharSequence getDateText() { return dateText; }

    public int getDateTextHeight()
    {
        int heightDate = 0;
        int heightHoliday = 0;
        Paint.FontMetrics fontMetrics = datePaint.getFontMetrics();
        // The sum is truncated once, e.g. top -16.4 and bottom 4.2 give 20, plus 1 makes 21; the
        // taller of the two paints wins.
        heightDate += (int) (Math.abs(fontMetrics.bottom) + Math.abs(fontMetrics.top));
        heightDate += 1;
        fontMetrics = holidayPaint.getFontMetrics();
        heightHoliday += (int) (Math.abs(fontMetrics.bottom) + Math.abs(fontMetrics.top));
        heightHoliday += 1;
        return (heightDate > heightHoliday) ? heightDate : heightHoliday;
    }

    public float getDateTextSize() { return datePaint.getTextSize(); }

    public Rect getEventRect()
    {
        // The rect keeps dateRect's left, right and bottom but starts below the text line, so
        // anything placed in it does not overlap the day number.
        final int top = getPaddingTop() + getDateTextHeight();
        return new Rect(dateRect.left, top, dateRect.right, dateRect.bottom);
    }

    public String getHoliday() {
        return holiday;
    }

    public CharSequence getHolidayText() {
        return holidayText;
    }
    public float getHolidayTextSize() { return holidayPaint.getTextSize(); }

    /**
     * 年月日を表すユリウス日 (グレゴリオ暦) を取得。
     *
     * @return 年月日を表すユリウス日 (グレゴリオ暦)
     */
    public int getJulianDay() {
        return julianDay;
    }

    /**
     * 月を取得。
     *
     * @return 月
     */
    public int getMonth() {
        return month;
    }

    /**
     * 月日を取得。
     *
     * @return 月日
     */
    public int getMonthDay() {
        return monthDay;
    }

    public int getTextColor()
    {
        return textColor;
    }

    /**
     * 年を取得。
     *
     * @return 年
     */
    public int getYear() {
        return year;
    }

    // 日付データから表示内容を更新
    @Override
    public final void invalidate()
    {
        // If the day is out of range, the text is cleared.
        if (monthDay <= 0 || monthDay > 31) {
            // A monthDay of 0, as set by the constructor, or a value above 31 shows no number;
            // setDateText stores an empty string.
            setDateText(null);
        } else {
            // Sets the day as text.
            setDateText(String.valueOf(monthDay));
        }
        // Every invalidate() call passes through this override and rebuilds the shown values from
        // the stored data; the setters called here request a redraw only when their value changed.
        setHolidayText(holiday);
        setTextColor(dateColor);
        setEnabled(dateEnabled);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final Paint.FontMetrics fontMetricsDate = datePaint.getFontMetrics();
        final Paint.FontMetrics fontMetricsHoliday = holidayPaint.getFontMetrics();
        // Both texts share one baseline set by the taller ascent, e.g. a date top of -16 and a
        // holiday top of -12 put it 16px below the top padding.
        final float baseline = (float) getPaddingTop()
                + Math.max(Math.abs(fontMetricsDate.top), Math.abs(fontMetricsHoliday.top));

        // 日付
        if (!TextUtils.isEmpty(dateText)) {
            canvas.save();

            // Top, bottom, left, rightを設定
            final float left = (float) getPaddingLeft();
            final float top = (float) getPaddingTop();
            final float right = (float) getWidth() - getPaddingRight();
            final float bottom = (float) getHeight() - getPaddingBottom();
            // Clipping to the padded area keeps a long number from drawing outside the cell.
            canvas.clipRect(left, top, right, bottom);

            canvas.drawText(
                    dateText.toString(),
                    left,
                    baseline,
                    datePaint
            );

            canvas.restore();
        }

        // 祝日
        if (!TextUtils.isEmpty(holidayText)) {
            canvas.save();

            // Top, bottom, left, rightを設定
            final float dateWidth = datePaint.measureText(dateText.toString());
            // The holiday area starts where the day number ends, e.g. a 20px number in a 100px
            // cell with no padding leaves the span from 20 to 100.
            final float left = (float) getPaddingLeft() + dateWidth;
            final float top = (float) getPaddingTop();
            final float right = (float) getWidth() - getPaddingRight();
            final float bottom = (float) getHeight() - getPaddingBottom();
            canvas.clipRect(left, top, right, bottom);

            final float holidayWidth = holidayPaint.measureText(holidayText.toString());
            // A holiday that fits, say 60px within those 80px, is right-aligned against the cell
            // edge; one wider than 80px is left-aligned after the number so its start stays
            // visible and the clip cuts off its end.
            if ((right - left) < holidayWidth) {
                holidayPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(
                        holidayText.toString(),
                        left,
                        baseline,
                        holidayPaint
                );
            } else {
                holidayPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(
                        holidayText.toString(),
                        right,
                        baseline,
                        holidayPaint
                );
            }

            canvas.restore();
        }
    }

    public void setDateColor(int dateColor) {
        this.dateColor = dateColor;
    }

    public void setDateEnabled(boolean dateEnabled) {
        this.dateEnabled = dateEnabled;
    }

    public void setDateRect(Rect rect) {
        // Null resets to an empty rect, so getEventRect always has a rect to read.
        if (rect == null) {
            this.dateRect = new Rect(0, 0, 0, 0);
        } else {
            this.dateRect = rect;
        }
    }

    public void setDateText(CharSequence text)
    {
        if (text == null) { text = ""; }
        // Text is compared with equals, so setting the same content again causes no redraw.
        if (!text.equals(dateText))
        {
            dateText = text;
            super.invalidate();
        }
    }

    public void setDateTextSize(float textSize)
    {
        applyDateTextSize(textSize, TypedValue.COMPLEX_UNIT_SP);
    }

    public void setDateTypeface(Typeface face)
    {
        if (face != datePaint.getTypeface()) {
            datePaint.setTypeface(face);
            super.invalidate();
        }
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }

    public void setHolidayText(CharSequence text)
    {
        if (text == null) { text = ""; }
        if (!text.equals(holidayText))
        {
            holidayText = text;
            super.invalidate();
        }
    }

    public void setHolidayTextSize(float textSize)
    {
        applyHolidayTextSize(textSize, TypedValue.COMPLEX_UNIT_SP);
    }

    public void setHolidayTypeface(Typeface face)
    {
        if (face != holidayPaint.getTypeface()) {
            holidayPaint.setTypeface(face);
            super.invalidate();
        }
    }

    /**
     * 年月日を表すユリウス日 (グレゴリオ暦) を設定。
     *
     * @param julianDay 年月日を表すユリウス日 (グレゴリオ暦)
     */
    public void setJulianDay(int julianDay) {
        this.julianDay = julianDay;
    }

    /**
     * 月を設定。
     *
     * @param month 月
     */
    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * 月日を設定。
     *
     * @param monthDay 月日
     */
    public void setMonthDay(int monthDay) {
        // Only stored here; the number on screen changes after the next invalidate().
        this.monthDay = monthDay;
    }

    public void setTextColor(int color)
    {
        // Both paints always share one color, so the date and the holiday name are drawn alike.
        if (color != textColor) {
            textColor = color;
            datePaint.setColor(textColor);
            holidayPaint.setColor(textColor);
            super.invalidate();
        }
    }

    /**
     * 年を設定。
     *
     * @param year 年
     */
    public void setYear(int year) {
        this.year = year;
    }
}
