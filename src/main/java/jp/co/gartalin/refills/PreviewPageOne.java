package jp.co.gartalin.refills;

import app.ui.RefTime;

import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Week page of the legacy catalog preview: the theme's year, month and month-name labels and the
 * seven day cells of the week that holds the shown time, placed where the theme puts them.
 */
public class PreviewPageOne extends FrameLayout {
    public final TextView yearView;
    public final TextView monthView;
    public final TextView monthNameView;
    public final TextView[] dayViews = new TextView[7];
    public final TextView[] weekdayViews = new TextView[7];
    public ThemeLoader.WeekDesign design = null;
    public RefTime time = new RefTime(System.currentTimeMillis());

    public PreviewPageOne(CatalogPreviewActivity activity) {
        super(activity);
        this.yearView = new TextView(activity);
        this.monthView = new TextView(activity);
        this.monthNameView = new TextView(activity);
        addView(this.yearView);
        addView(this.monthView);
        addView(this.monthNameView);
        for (int i = 0; i < 7; i++) {
            this.dayViews[i] = new TextView(activity);
            this.weekdayViews[i] = new TextView(activity);
            addView(this.dayViews[i]);
            addView(this.weekdayViews[i]);
        }
    }

    /**
     * Places the view at the label's rectangle with its alignment, typeface, size and colour, and
     * shows the text. A label without a rectangle is hidden.
     */
    public static void placeLabel(TextView view, ThemeLoader.LabelDesign label, CharSequence text) {
        if (label == null || label.rect.isEmpty()) {
            view.setVisibility(GONE);
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(label.rect.width(), label.rect.height());
        params.leftMargin = label.rect.left;
        params.topMargin = label.rect.top;
        view.setLayoutParams(params);
        view.setGravity(label.align);
        view.setTypeface(label.typeface, label.typeStyle);
        view.setTextSize(label.fontSizeUnit, label.fontSize);
        view.setTextColor(label.color);
        view.setText(text);
        view.setVisibility(VISIBLE);
    }

    /** Year text in the label's own format, else the plain year. */
    public static String yearText(RefTime time, ThemeLoader.LabelDesign label) {
        return (label == null || label.format == null) ? String.valueOf(time.time.year) : time.formatPattern(label.format);
    }

    public final void applyStyle(ThemeLoader theme) {
        this.design = theme.weekDesign;
        showWeek();
    }

    public final void setTime(RefTime time) {
        this.time = new RefTime(time.toMillis());
        showWeek();
    }

    public final void showWeek() {
        ThemeLoader.WeekDesign design = this.design;
        if (design == null) {
            return;
        }
        RefTime time = this.time;
        placeLabel(this.yearView, design.year, yearText(time, design.year));
        placeLabel(this.monthView, design.month, time.getMonthString());
        String monthName = (design.monthNameStrings == null) ? "" : design.monthNameStrings[time.time.month];
        placeLabel(this.monthNameView, design.monthName, monthName);

        // The week starts on the theme's first weekday; column i shows weekday weekdayAt[i].
        RefTime day = new RefTime(time.toMillis());
        day.setWeekStart(design.topOfWeek);
        day.subtractDays(day.mapWeekday(day.time.weekDay));
        for (int i = 0; i < 7; i++) {
            int weekday = design.weekdayAt[i];
            ThemeLoader.DayCellDesign cell = design.days[weekday];
            if (cell == null) {
                this.dayViews[i].setVisibility(GONE);
                this.weekdayViews[i].setVisibility(GONE);
            } else {
                placeLabel(this.dayViews[i], cell.day, day.getDayString());
                String weekdayName = (design.weekdayStrings == null) ? "" : design.weekdayStrings[weekday];
                placeLabel(this.weekdayViews[i], cell.weekday, weekdayName);
            }
            day.addDays(1);
        }
    }
}
