/*
 * Builds its label views once in the constructor, then fills them from the theme's month design on
 * each applyStyle call. It places every label through PreviewPageOne.placeLabel, which hides a
 * label whose design is missing or has an empty rectangle.
 */
package jp.co.gartalin.refills;

import app.ui.RefTime;

import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Month page of the legacy catalog preview: this month's year, month and month-name labels and
 * the weekday headers in the theme's month design.
 */
public class PreviewPageThree extends FrameLayout {
    public final TextView yearView;
    public final TextView monthView;
    public final TextView monthNameView;
    public final TextView[] weekdayViews = new TextView[7];

    public PreviewPageThree(CatalogPreviewActivity activity) {
        super(activity);
        this.yearView = new TextView(activity);
        this.monthView = new TextView(activity);
        this.monthNameView = new TextView(activity);
        addView(this.yearView);
        addView(this.monthView);
        addView(this.monthNameView);
        for (int i = 0; i < 7; i++) {
            this.weekdayViews[i] = new TextView(activity);
            addView(this.weekdayViews[i]);
        }
    }

    public final void applyStyle(ThemeLoader theme) {
        ThemeLoader.MonthDesign design = theme.monthDesign;
        // The clock is read on every call, so the labels show the month current when the theme is
        // applied. No time can be set for this page.
        RefTime time = new RefTime(System.currentTimeMillis());
        PreviewPageOne.placeLabel(this.yearView, design.year, PreviewPageOne.yearText(time, design.year));
        PreviewPageOne.placeLabel(this.monthView, design.month, time.getMonthString());
        String monthName = (design.monthNameStrings == null) ? "" : design.monthNameStrings[time.time.month];
        PreviewPageOne.placeLabel(this.monthNameView, design.monthName, monthName);
        // Header column i shows the weekday i days after the theme's first weekday.
        for (int i = 0; i < 7; i++) {
            // The modulo wraps the index round the week: with topOfWeek 1, columns 0 to 6 get
            // weekdays 1 to 6 and then 0, so Sunday ends in the last column.
            int weekday = (design.topOfWeek + i) % 7;
            String weekdayName = (design.weekdayStrings == null) ? "" : design.weekdayStrings[weekday];
            PreviewPageOne.placeLabel(this.weekdayViews[i], design.weekdays[i], weekdayName);
            // These colours are set after placeLabel, so they replace the label's own colour for
            // Sunday (0) and Saturday (6). The other weekdays keep the label's colour.
            if (weekday == 0) {
                this.weekdayViews[i].setTextColor(design.sunColor);
            } else if (weekday == 6) {
                this.weekdayViews[i].setTextColor(design.satColor);
            }
        }
    }
}
