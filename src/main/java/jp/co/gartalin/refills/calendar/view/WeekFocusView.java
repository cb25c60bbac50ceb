/*
 * A MonthView subclass that only adds a date color, black by default, and a holiday name, null by
 * default. Each is held in a public field with a plain getter and setter that neither redraws nor
 * checks its input.
 */
package jp.co.gartalin.refills.calendar.view;

import ui.calendar.MonthView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class WeekFocusView extends MonthView
{
    public int dateColor = Color.BLACK;
    public String holiday = null;

    public WeekFocusView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public int getDateColor() {
        return dateColor;
    }

    public String getHoliday() {
        return holiday;
    }

    public void setDateColor(int dateColor) {
        this.dateColor = dateColor;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }
}
