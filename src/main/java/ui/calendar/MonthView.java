/*
 * A plain View that stores the date it shows and a focus rectangle through getters and setters,
 * with no drawing or layout of its own.
 */
package ui.calendar;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MonthView
extends View
{ 
	public Rect focusRect = null;
	public int year;
	public int month;
	public int monthDay;
	public int julianDay;

	public MonthView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		// A fresh empty Rect, so getFocusRect does not return null until setFocusRect stores
		// another reference.
		focusRect = new Rect();
		year = 1970;
		// Month counts from 0, so 0 is the first month; julianDay stays 0 until setJulianDay is
		// called.
		month = 0;
		monthDay = 1;
	}
	public Rect getFocusRect() {
		return focusRect;
	}

	public int getJulianDay() {
		return julianDay;
	}

	public int getMonth() {
		return month;
	}

	public int getMonthDay() {
		return monthDay;
	}

	public int getYear() {
		return year;
	}

	public void setFocusRect(Rect focusRect) {
		this.focusRect = focusRect;
	}

	public void setJulianDay(int julianDay) {
		this.julianDay = julianDay;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setMonthDay(int monthDay) {
		this.monthDay = monthDay;
	}

	public void setYear(int year) {
		this.year = year;
	}  
}
