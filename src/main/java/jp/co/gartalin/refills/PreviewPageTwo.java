/*
 * Fills five label views from the theme's day design for today. Each label goes through
 * PreviewPageOne.placeLabel, so a label with no design or an empty rectangle is hidden.
 */
package jp.co.gartalin.refills;

import app.ui.RefTime;

import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Day page of the legacy catalog preview: today's year, month, month name, day and weekday in the
 * theme's day design.
 */
public class PreviewPageTwo extends FrameLayout {
    public final TextView yearView;
    public final TextView monthView;
    public final TextView monthNameView;
    public final TextView dayView;
    public final TextView weekdayView;

    public PreviewPageTwo(CatalogPreviewActivity activity) {
        super(activity);
        this.yearView = new TextView(activity);
        this.monthView = new TextView(activity);
        this.monthNameView = new TextView(activity);
        this.dayView = new TextView(activity);
        this.weekdayView = new TextView(activity);
        addView(this.yearView);
        addView(this.monthView);
        addView(this.monthNameView);
        addView(this.dayView);
        addView(this.weekdayView);
    }

    public final void applyTheme(ThemeLoader theme) {
        ThemeLoader.DayDesign design = theme.dayDesign;
        // The time is taken anew on each call, so reapplying a theme after midnight shows the new
        // day.
        RefTime time = new RefTime(System.currentTimeMillis());
        PreviewPageOne.placeLabel(this.yearView, design.year, PreviewPageOne.yearText(time, design.year));
        PreviewPageOne.placeLabel(this.monthView, design.month, time.getMonthString());
        String monthName = (design.monthNameStrings == null) ? "" : design.monthNameStrings[time.time.month];
        // A design without month names shows an empty month-name label rather than hiding it.
        PreviewPageOne.placeLabel(this.monthNameView, design.monthName, monthName);
        PreviewPageOne.placeLabel(this.dayView, design.day, time.getDayString());
        // weekDay (0 Sunday to 6 Saturday) indexes the names directly, with no first-weekday
        // mapping as the week and month pages use.
        String weekdayName = (design.weekdayStrings == null) ? "" : design.weekdayStrings[time.time.weekDay];
        PreviewPageOne.placeLabel(this.weekdayView, design.weekday, weekdayName);
    }
}
