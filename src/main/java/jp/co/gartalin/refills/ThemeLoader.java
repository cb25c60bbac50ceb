/*
 * Reads a calendar theme from an XML resource into design objects for the day, week, month, task
 * and detail screens. It can then rescale every rectangle and pixel-unit font size to a target
 * size, and it caches the result. obtain is the entry point: it builds a cache key, picks either a
 * preset catalog or another package's settings XML, calls loadDesigns and then scale, and stores
 * the loader behind a SoftReference. loadDesigns walks the document and hands each screen element
 * to that design's parse, which reads its own attributes and then passes child elements to
 * LabelDesign, DayCellDesign or parseLabels. Each container loop stops at the first END_TAG it
 * meets, so every child must consume its own end tag. The static helpers turn attribute strings
 * into colours, rects, units, styles, typefaces and key actions.
 */
package jp.co.gartalin.refills;

import app.ui.DisplayInfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one loaded theme: the catalog and package it came from, the attributes of the designs
 * element, widget drawable ids and one design object per screen. The design classes are inner
 * classes, so their parse methods can read packageName and typeHolder from the enclosing loader.
 */
public final class ThemeLoader {
    /**
     * Layout of the week screen, read from a weekview element. It has header labels, up to seven
     * per-weekday day cells, weekend colours, the first weekday of the row and optional label
     * strings.
     */
    public final class WeekDesign {
        public final LabelDesign year = new LabelDesign();
        public final LabelDesign month = new LabelDesign();
        public final LabelDesign monthName = new LabelDesign();
        public final LabelDesign slash = new LabelDesign();
        public final LabelDesign month2 = new LabelDesign();
        public final LabelDesign monthName2 = new LabelDesign();
        /**
         * Indexed by day of week 0 to 6, not by column. A slot stays null until a days element
         * with that weekday is parsed, and parse never clears slots between calls.
         */
        public final DayCellDesign[] days = new DayCellDesign[7];
        public int satColor = Color.BLUE;
        public int sunColor = Color.RED;
        public int topOfWeek = 0;
        /**
         * Column-to-weekday map that computeWeekdayAt keeps in step with topOfWeek. The field
         * initializer creates the array before the constructor body fills it.
         */
        public int[] weekdayAt = new int[7];
        public int background = 0;

        public String[] monthNameStrings = null;
        public String[] weekdayStrings = null;

        /**
         * Runs computeWeekdayAt with topOfWeek 0, so columns map to weekdays 0 to 6 in order.
         */
        public WeekDesign() {
            computeWeekdayAt();
            background = 0;
            monthNameStrings = null;
            weekdayStrings = null;
        }

        // Maps each column to its day of week, starting from topOfWeek.
        public void computeWeekdayAt() {
            int i, day;
            // Wraps with modulo 7. For example, topOfWeek 1 yields [1,2,3,4,5,6,0], and topOfWeek
            // 7 yields the same map as 0. The values share the 0 to 6 range of
            // DayCellDesign.dayOfWeek and of the days array index.
            for (day = topOfWeek, i = 0; i < 7; i++, day++) {
                weekdayAt[i] = (day % 7);
            }
        }

        /**
         * Must be called with the parser on the weekview start tag, and it returns with the parser
         * on the matching end tag. Scalar fields and the label string arrays are reset first, so a
         * missing attribute falls back to its default. Each LabelDesign member resets itself only
         * when its own element appears; otherwise it keeps the values from an earlier parse.
         */
        public void parse(Context context, XmlResourceParser xmlResourceParser) {
            satColor = Color.BLUE;
            sunColor = Color.RED;
            topOfWeek = 0;
            // A fresh array replaces the old one, so a reference to weekdayAt taken before parse
            // keeps the previous mapping.
            weekdayAt = new int[7];
            computeWeekdayAt();
            background = 0;
            monthNameStrings = null;
            weekdayStrings = null;
            Resources resources = context.getResources();

            for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                String name = xmlResourceParser.getAttributeName(i);
                String value = xmlResourceParser.getAttributeValue(i);

                if (name.equals("background")) {
                    // getIdentifier returns 0 when the drawable name is not found in packageName,
                    // which gives the same 0 as the default.
                    background = resources.getIdentifier(value, "drawable",
                            packageName);
                } else if (name.equals("satcolor")) {
                    satColor = parseColor(ThemeLoader.this, value);
                } else if (name.equals("suncolor")) {
                    sunColor = parseColor(ThemeLoader.this, value);
                } else if (name.equals("topofweek")) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric value.
                    // Nothing here or in loadDesigns catches it, so it propagates out of obtain.
                    topOfWeek = Integer.parseInt(value);
                    computeWeekdayAt();
                }
            }
            try {
                // Starts on the weekview start tag itself, whose name matches none of the
                // branches, and ends at the first END_TAG that next returns. Each child parser
                // called below consumes its element through its end tag, so that END_TAG is the
                // weekview one. This holds only while every child element has one of the names
                // listed.
                for (int event = xmlResourceParser.getEventType(); event != XmlPullParser.END_TAG; event = xmlResourceParser
                        .next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = xmlResourceParser.getName();
                    if (name.equals("year")) {
                        year.parse(context, xmlResourceParser);
                    } else if (name.equals("month")) {
                        month.parse(context, xmlResourceParser);
                    } else if (name.equals("monthname")) {
                        monthName.parse(context, xmlResourceParser);
                    } else if (name.equals("slash")) {
                        slash.parse(context, xmlResourceParser);
                    } else if (name.equals("month2")) {
                        month2.parse(context, xmlResourceParser);
                    } else if (name.equals("monthname2")) {
                        monthName2.parse(context, xmlResourceParser);
                    } else if (name.equals("days")) {
                        // A new cell is made for each days element, and its weekday attribute
                        // picks the slot. A later element with the same weekday replaces an
                        // earlier one, and a weekday outside 0 to 6 is still parsed but then
                        // dropped.
                        DayCellDesign day = new DayCellDesign();
                        day.parse(context, xmlResourceParser);
                        int dayOfWeek = day.dayOfWeek;
                        if (dayOfWeek >= 0 && dayOfWeek <= 6) {
                            ThemeLoader.WeekDesign.this.days[dayOfWeek] = day;
                        }
                    } else if (name.equals("labels_monthname")) {
                        // parseLabels consumes the element. It returns null when the element has
                        // no label attribute, and that null replaces any strings read earlier.
                        monthNameStrings = parseLabels(ThemeLoader.this, xmlResourceParser);
                    } else if (name.equals("labels_weekday")) {
                        weekdayStrings = parseLabels(ThemeLoader.this, xmlResourceParser);
                    }
                }
            }catch (XmlPullParserException e) {
                // Errors are only printed, so the design keeps whatever was read before the
                // failure.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("WeekDesign [year=")
                    .append(year)
                    .append(", month=")
                    .append(month)
                    .append(", monthname=")
                    .append(monthName)
                    .append(", slash=")
                    .append(slash)
                    .append(", month2=")
                    .append(month2)
                    .append(", monthname2=")
                    .append(monthName2)
                    .append(", days=")
                    .append(Arrays.toString(days))
                    .append(", topofweek=")
                    .append(topOfWeek)
                    .append(", weekdayat=")
                    .append(Arrays.toString(weekdayAt))
                    .append(", satcolor=")
                    .append(satColor)
                    .append(", suncolor=")
                    .append(sunColor)
                    .append(", background=")
                    .append(background)
                    .append(", monthnamestr=")
                    .append(Arrays.toString(monthNameStrings))
                    .append(", weekdaystr=")
                    .append(Arrays.toString(weekdayStrings))
                    .append("]");
            return builder.toString();
        }


    }

    /**
     * Layout of the month screen, read from a monthview element. It has header labels, up to seven
     * weekday heading labels, day and holiday cell labels, an event area and title, weekend
     * colours and optional label strings.
     */
    public final class MonthDesign {

        public final LabelDesign year = new LabelDesign();
        public final LabelDesign month = new LabelDesign();
        public final LabelDesign monthName = new LabelDesign();

        /**
         * Filled in document order by weekday elements. Slots past the last one parsed stay null,
         * or keep a label from an earlier parse, because parse does not clear the array.
         */
        public final LabelDesign[] weekdays = new LabelDesign[7];
        public final LabelDesign day = new LabelDesign();
        public final LabelDesign holiday = new LabelDesign();

        public int satColor = Color.BLUE;
        public int sunColor = Color.RED;

        public Rect eventRect = new Rect();
        public final LabelDesign title = new LabelDesign();

        /**
         * Stored as read; unlike in WeekDesign, no column map is derived from it.
         */
        public int topOfWeek = 0;
        public int background = 0;

        public String[] monthNameStrings = null;
        public String[] weekdayStrings = null;

        public MonthDesign() {
            eventRect.set(0, 0, 0, 0);
            topOfWeek = 0;
            background = 0;
            monthNameStrings = null;
            weekdayStrings = null;
        }

        /**
         * Same contract as WeekDesign.parse: call it on the monthview start tag and it returns on
         * the matching end tag. It resets scalar fields but leaves alone any labels whose elements
         * do not appear.
         */
        public void parse(Context context, XmlResourceParser xmlResourceParser) {
            LabelDesign[] weekday = weekdays;
            Resources resources = context.getResources();

            satColor = Color.BLUE;
            sunColor = Color.RED;
            eventRect.set(0, 0, 0, 0);
            topOfWeek = 0;
            background = 0;
            monthNameStrings = null;
            weekdayStrings = null;
            // Next free slot in weekdays; it restarts at 0 on every parse.
            int index = 0;

            for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                String name = xmlResourceParser.getAttributeName(i);
                String value = xmlResourceParser.getAttributeValue(i);

                if (name.equals("background")) {
                    background = resources.getIdentifier(value, "drawable",
                            packageName);
                } else if (name.equals("satcolor")) {
                    satColor = parseColor(ThemeLoader.this, value);
                } else if (name.equals("suncolor")) {
                    sunColor = parseColor(ThemeLoader.this, value);
                } else if (name.equals("eventrect")) {
                    // parseRect builds a new Rect, so eventRect is replaced rather than updated. A
                    // value without exactly four comma-separated parts gives a zero rect, and
                    // non-numeric parts throw NumberFormatException.
                    eventRect = parseRect(value);
                } else if (name.equals("topofweek")) {
                    topOfWeek = Integer.parseInt(value);
                }
            }
            try {
                for (int event = xmlResourceParser.getEventType(); event != XmlPullParser.END_TAG; event = xmlResourceParser
                        .next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = xmlResourceParser.getName();
                    if (name.equals("year")) {
                        year.parse(context, xmlResourceParser);
                    } else if (name.equals("month")) {
                        month.parse(context, xmlResourceParser);
                    } else if (name.equals("monthname")) {
                        monthName.parse(context, xmlResourceParser);
                    } else if (name.equals("day")) {
                        day.parse(context, xmlResourceParser);
                    } else if (name.equals("holiday")) {
                        holiday.parse(context, xmlResourceParser);
                    } else if (name.equals("title")) {
                        title.parse(context, xmlResourceParser);
                    } else if (name.equals("labels_monthname")) {
                        monthNameStrings = parseLabels(ThemeLoader.this, xmlResourceParser);
                    } else if (name.equals("labels_weekday")) {
                        weekdayStrings = parseLabels(ThemeLoader.this, xmlResourceParser);
                    } else if ((name.equals("weekday")) && index < 7) {
                        // A fresh LabelDesign goes into the slot before parsing, so the slot's
                        // contents come only from this element.
                        weekday[index] = new LabelDesign();
                        weekday[index++].parse(context, xmlResourceParser);
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("MonthDesign [year=").append(year)
                    .append(", month=").append(month)
                    .append(", monthname=").append(monthName)
                    .append(", weekday=").append(Arrays.toString(weekdays))
                    .append(", day=").append(day)
                    .append(", holiday=").append(holiday)
                    .append(", satcolor=").append(satColor)
                    .append(", suncolor=").append(sunColor)
                    .append(", eventrect=").append(eventRect)
                    .append(", title=").append(title)
                    .append(", topofweek=").append(topOfWeek)
                    .append(", background=").append(background)
                    .append(", monthnamestr=").append(Arrays.toString(monthNameStrings))
                    .append(", weekdaystr=").append(Arrays.toString(weekdayStrings))
                    .append("]");
            return builder.toString();
        }
    }

    /**
     * Layout of the day screen, read from a dayview element. It has header and date labels, an
     * event area, title, time and no-duration fonts, weekend colours, background and separator
     * drawables, and optional label strings.
     */
    public final class DayDesign {

        public final LabelDesign year = new LabelDesign();
        public final LabelDesign month = new LabelDesign();
        public final LabelDesign monthName = new LabelDesign();
        public final LabelDesign day = new LabelDesign();
        public final LabelDesign weekday = new LabelDesign();
        public final LabelDesign holiday = new LabelDesign();

        public Rect eventRect = new Rect();
        public final LabelDesign titleFont = new LabelDesign();
        public final LabelDesign timeFont = new LabelDesign();
        public final LabelDesign noDurationFont = new LabelDesign();

        public int satColor = Color.BLUE;
        public int sunColor = Color.RED;
        public int background = 0;
        /**
         * Drawable id from the sepalator attribute, matched with that spelling. It is 0 when the
         * attribute is absent or the name is not found.
         */
        public int separator = 0;

        public String[] monthNameStrings = null;
        public String[] weekdayStrings = null;

        public DayDesign() {
            eventRect.set(0, 0, 0, 0);
        }

        /**
         * Same contract as the other design parsers: call it on the dayview start tag and it
         * returns on the matching end tag. Unlike WeekDesign.parse, it has no topofweek handling.
         */
        public void parse(Context context, XmlResourceParser xmlResourceParser) {
            Resources resources = context.getResources();

            satColor = Color.BLUE;
            sunColor = Color.RED;
            background = 0;
            separator = 0;
            monthNameStrings = null;
            weekdayStrings = null;

            eventRect.set(0, 0, 0, 0);

            for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {

                String name = xmlResourceParser.getAttributeName(i);
                String value = xmlResourceParser.getAttributeValue(i);

                if (name.equals("background")) {
                    background = resources.getIdentifier(value, "drawable",
                            packageName);
                } else if (name.equals("sepalator")) {
                    separator = resources.getIdentifier(value, "drawable",
                            packageName);
                } else if (name.equals("satcolor")) {
                    satColor = parseColor(ThemeLoader.this, value);
                } else if (name.equals("suncolor")) {
                    sunColor = parseColor(ThemeLoader.this, value);
                } else if (name.equals("eventrect")) {
                    eventRect = parseRect(value);
                }
            }

            try {
                // Same loop shape as WeekDesign.parse. It ends at the dayview end tag as long as
                // every child element has a name listed below, so that its parser consumes it.
                for (int event = xmlResourceParser.getEventType(); event != XmlPullParser.END_TAG; event = xmlResourceParser
                        .next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = xmlResourceParser.getName();
                    if (name.equals("year")) {
                        this.year.parse(context, xmlResourceParser);
                    } else if (name.equals("month")) {
                        this.month.parse(context, xmlResourceParser);
                    } else if (name.equals("monthname")) {
                        this.monthName.parse(context, xmlResourceParser);
                    } else if (name.equals("day")) {
                        this.day.parse(context, xmlResourceParser);
                    } else if (name.equals("weekday")) {
                        this.weekday.parse(context, xmlResourceParser);
                    } else if (name.equals("holiday")) {
                        this.holiday.parse(context, xmlResourceParser);
                    } else if (name.equals("titlefont")) {
                        this.titleFont.parse(context, xmlResourceParser);
                    } else if (name.equals("timefont")) {
                        this.timeFont.parse(context, xmlResourceParser);
                    } else if (name.equals("nodurationfont")) {
                        this.noDurationFont
                                .parse(context, xmlResourceParser);
                    } else if (name.equals("labels_monthname")) {
                        monthNameStrings = parseLabels(ThemeLoader.this, xmlResourceParser);
                    } else if (name.equals("labels_weekday")) {
                        weekdayStrings = parseLabels(ThemeLoader.this, xmlResourceParser);
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("DayDesign [year=").append(year)
                    .append(", month=").append(month)
                    .append(", monthname=").append(monthName)
                    .append(", day=").append(day)
                    .append(", weekday=").append(weekday)
                    .append(", holiday=").append(holiday)
                    .append(", satcolor=").append(satColor)
                    .append(", suncolor=").append(sunColor)
                    .append(", background=").append(background)
                    .append(", sepalator=").append(separator)
                    .append(", monthnamestr=").append(Arrays.toString(monthNameStrings))
                    .append(", weekdaystr=").append(Arrays.toString(weekdayStrings))
                    .append(", eventrect=").append(eventRect)
                    .append(", titlefont=").append(titleFont)
                    .append(", timefont=").append(timeFont)
                    .append(", nodurationfont=").append(noDurationFont)
                    .append("]");
            return builder.toString();
        }
    }

    /**
     * Maps the fontsizeunit attribute to a TypedValue unit constant. px, pt and dp are recognised;
     * sp, any other text and null all give COMPLEX_UNIT_SP. The match is case-sensitive, so PX
     * also falls back to sp.
     */
    public static int parseSizeUnit(ThemeLoader themeLoader, String s) {
        boolean blsp = "sp".equals(s);
        if (!blsp) {
            if ("px".equals(s)) {
                return TypedValue.COMPLEX_UNIT_PX;
            } else if ("pt".equals(s)) {
                return TypedValue.COMPLEX_UNIT_PT;
            } else if ("dp".equals(s)) {
                return TypedValue.COMPLEX_UNIT_DIP;
            }
        }
        return TypedValue.COMPLEX_UNIT_SP;
    }

    /**
     * Resolves a typeface name. SERIF, SANS, MONOSPACE and DEFAULT give the built-in faces. Any
     * other name is looked up in the loader's typeface map; on a miss it is loaded from assets, so
     * Round is read from fonts/Round.ttf, and stored under that name. Each font file is therefore
     * read once per loader. Without a TypeHolder the default face is returned, and because the map
     * belongs to one ThemeLoader, each loader built by obtain starts empty.
     */
    public static Typeface loadTypeface(ThemeLoader themeLoader, Context context, String name) {
        if (name.equals("SERIF")) {
            return Typeface.SERIF;
        } else {
            Typeface tf;
            if (name.equals("SANS")) {
                return Typeface.SANS_SERIF;
            } else if (name.equals("MONOSPACE")) {
                return Typeface.MONOSPACE;
            } else if (name.equals("DEFAULT")) {
                return Typeface.DEFAULT;
            } else {
                TypeHolder typeHolder = themeLoader.typeHolder;
                if (typeHolder != null) {
                    HashMap typefaces = typeHolder.typefaces;
                    if ((tf = (Typeface) typefaces.get(name)) != null) {
                        return tf;
                    } else if ((tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf")) != null) {
                        typefaces.put(name, tf);
                        return tf;
                    } else {
                        return Typeface.DEFAULT;
                    }
                } else {
                    return Typeface.DEFAULT;
                }
            }
        }
    }

    /**
     * Layout of the task screen, read from a taskview element: a background drawable plus title
     * and task labels. Unlike the other designs, parse does not reset background first, so a
     * taskview without that attribute keeps the previous id.
     */
    public final class TaskDesign {
        public int background = 0;
        public final LabelDesign title = new LabelDesign();
        public final LabelDesign task = new LabelDesign();

        public TaskDesign() {
        }

        public void parse(Context context, XmlResourceParser xmlResourceParser) {
            Resources resources = context.getResources();

            for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {

                String name = xmlResourceParser.getAttributeName(i);
                String value = xmlResourceParser.getAttributeValue(i);

                if (name.equals("background")) {
                    background = resources.getIdentifier(value, "drawable",
                            packageName);
                }
            }
            try {
                // Ends at the taskview end tag, provided each child element is a title or task
                // label that consumes its own end tag.
                for (int event = xmlResourceParser.getEventType(); event != XmlPullParser.END_TAG; event = xmlResourceParser
                        .next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = xmlResourceParser.getName();
                    if (name.equals("title")) {
                        title.parse(context, xmlResourceParser);
                    } else if (name.equals("task")) {
                        task.parse(context, xmlResourceParser);
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("TaskDesign [background=").append(background)
                    .append(", title=").append(title)
                    .append(", task=").append(task)
                    .append("]");
            return builder.toString();
        }
    }

    /**
     * One day column of the week screen, read from a days element. It holds its weekday, its day,
     * weekday and holiday labels, scroll and focus areas, actions for the four navigation keys and
     * a cell-wide font.
     */
    public final class DayCellDesign {

        public int dayOfWeek = 0;
        public final LabelDesign day = new LabelDesign();
        public final LabelDesign weekday = new LabelDesign();
        public final LabelDesign holiday = new LabelDesign();
        public Rect scroll = new Rect();
        public Rect focus = new Rect();
        /**
         * The four key actions hold parseNavigationKey codes, from 0 to 3.
         */
        public int upKeyAction = 0;
        public int downKeyAction = 0;
        public int leftKeyAction = 0;
        public int rightKeyAction = 0;
        public Typeface typeface = Typeface.DEFAULT;
        public int fontSizeUnit = TypedValue.COMPLEX_UNIT_SP;
        public int typeStyle = 0;
        public float fontSize = 10F;
        public int fontColor = Color.BLACK;

        public DayCellDesign() {
            scroll = new Rect();
            scroll.set(0, 0, 0, 0);
            focus.set(0, 0, 0, 0);
            dayOfWeek = 0;
            upKeyAction = 0;
            downKeyAction = 0;
            leftKeyAction = 0;
            rightKeyAction = 0;
            typeface = Typeface.DEFAULT;
            typeStyle = 0;
            fontSize = 10F;
            // 2 is the value of TypedValue.COMPLEX_UNIT_SP, the same unit the field initializer
            // and parse use.
            fontSizeUnit = 2;
            fontColor = Color.BLACK;
        }

        /**
         * Resets every scalar field to the constructor defaults, reads the attributes, then parses
         * the day, weekday and holiday child elements up to the days end tag. The weekday
         * attribute becomes dayOfWeek and defaults to 0 when absent, which decides the slot that
         * WeekDesign stores the cell in. That attribute is separate from the weekday child
         * element, which is a label.
         */
        public void parse(Context context, XmlResourceParser xmlResourceParser) {
            dayOfWeek = 0;

            scroll.set(0, 0, 0, 0);
            focus.set(0, 0, 0, 0);
            typeface = Typeface.DEFAULT;
            typeStyle = 0;
            fontSize = 10F;
            fontSizeUnit = TypedValue.COMPLEX_UNIT_SP;
            fontColor = Color.BLACK;
            upKeyAction = 0;
            downKeyAction = 0;
            leftKeyAction = 0;
            rightKeyAction = 0;
            for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                String name = xmlResourceParser.getAttributeName(i);
                String value = xmlResourceParser.getAttributeValue(i);

                if (name.equals("focus")) {
                    // focus and scroll are replaced by new Rect objects from parseRect, so the
                    // rects reset above are discarded whenever these attributes appear.
                    focus = parseRect(value);
                } else if (name.equals("scroll")) {
                    scroll = parseRect(value);
                } else if (name.equals("typeface")) {
                    typeface = loadTypeface(ThemeLoader.this, context, value);
                } else if (name.equals("typestyle")) {
                    typeStyle = parseTypeStyle(ThemeLoader.this, value);
                } else if (name.equals("fontsize")) {
                    fontSize = Float.parseFloat(value);
                } else if (name.equals("fontsizeunit")) {
                    fontSizeUnit = parseSizeUnit(ThemeLoader.this, value);
                } else if (name.equals("fontcolor")) {
                    fontColor = parseColor(ThemeLoader.this, value);
                } else if (name.equals("weekday")) {
                    dayOfWeek = Integer.parseInt(value);
                } else if (name.equals("upkey")) {
                    upKeyAction = parseNavigationKey(ThemeLoader.this, value);
                } else if (name.equals("downkey")) {
                    downKeyAction = parseNavigationKey(ThemeLoader.this, value);
                } else if (name.equals("leftkey")) {
                    leftKeyAction = parseNavigationKey(ThemeLoader.this, value);
                } else if (name.equals("rightkey")) {
                    rightKeyAction = parseNavigationKey(ThemeLoader.this, value);
                }
            }

            try {
                // Starts on the days start tag; the exact name checks below do not match days, so
                // the first event triggers no branch.
                for (int event = xmlResourceParser.getEventType(); event != XmlPullParser.END_TAG; event = xmlResourceParser
                        .next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = xmlResourceParser.getName();
                    if (name.equals("day")) {
                        day.parse(context, xmlResourceParser);
                    } else if (name.equals("weekday")) {
                        weekday.parse(context, xmlResourceParser);
                    } else if (name.equals("holiday")) {
                        holiday.parse(context, xmlResourceParser);
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {

            StringBuilder b = new StringBuilder();

            b.append("DayCellDesign [dayofweek=").append(dayOfWeek).append(", day=").append(day)
                    .append(", weekday=").append(weekday).append(", holiday=").append(holiday)
                    .append(", focus=").append(focus)
                    .append(", upkeyaction=").append(upKeyAction)
                    .append(", downkeyaction=").append(downKeyAction)
                    .append(", leftkeyaction=").append(leftKeyAction)
                    .append(", rightkeyaction=").append(rightKeyAction)
                    .append(", scroll=").append(scroll)
                    .append(", typeface=").append(typeface)
                    .append(", typestyle=").append(typeStyle)
                    .append(", fontsize=").append(fontSize)
                    .append(", fontsizeunit=").append(fontSizeUnit)
                    .append(", fontcolor=").append(fontColor)
                    .append("]");

            return b.toString();
        }
    }

    /**
     * Exact, case-sensitive match of BOLD, ITALIC or BOLDITALIC to the Typeface style constants.
     * Anything else, including bold in lower case, gives NORMAL. A null string throws
     * NullPointerException at the first equals.
     */
    public static int parseTypeStyle(ThemeLoader themeLoader, String s) {
        boolean blbold = s.equals("BOLD");
        if (blbold)
            return Typeface.BOLD;

        boolean blItalic = s.equals("ITALIC");
        if (blItalic)
            return Typeface.ITALIC;

        boolean blBoldItalic = s.equals("BOLDITALIC");
        if (blBoldItalic) {
            return Typeface.BOLD_ITALIC;
        } else {
            return Typeface.NORMAL;
        }
    }

    /**
     * Delegates to Color.parseColor, which accepts #RRGGBB, #AARRGGBB and a set of colour names.
     * An unparsable value is printed and mapped to 0, which as an ARGB int is fully transparent.
     * For example, #FF0000 gives opaque red, while FF0000 without the # gives 0.
     */
    public static int parseColor(ThemeLoader themeLoader, String s) {
        int nColor;
        try {
            nColor = Color.parseColor(s);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 0;
        }
        return nColor;
    }

    /**
     * Position and font of one text item: a rect in design pixels, an optional format string,
     * gravity flags, a size with its unit, a typeface, a style and a colour. parse reads
     * attributes only and then skips to the element's end tag.
     */
    public final class LabelDesign {
        public Rect rect = new Rect();
        public String format = null;
        /**
         * Gravity flags; parse recomputes this only when an align attribute is present.
         */
        public int align = 3;

        public float fontSize = 12F;
        public int fontSizeUnit = TypedValue.COMPLEX_UNIT_SP;

        public Typeface typeface = Typeface.DEFAULT;
        public int typeStyle = 0;
        public int color = Color.BLACK;

        public LabelDesign() {

            this.rect.set(0, 0, 0, 0);

            this.format = null;
            this.align = 3;

            this.fontSize = 12F;
            this.fontSizeUnit = TypedValue.COMPLEX_UNIT_SP;
            this.typeface = Typeface.DEFAULT;
            this.typeStyle = 0;
            this.color = Color.BLACK;
        }

        /**
         * Resets everything to the constructor defaults before reading, so each parse reflects one
         * element alone. Label elements are expected to be leaves, because skipElement stops at
         * the first end tag, and a nested child's end tag would come first.
         */
        public void parse(Context context, XmlResourceParser xmlResourceParser) {

            this.rect.set(0, 0, 0, 0);
            this.format = null;
            this.align = 3;

            this.typeface = Typeface.DEFAULT;
            this.typeStyle = 0;
            this.fontSize = 12F;
            this.fontSizeUnit = TypedValue.COMPLEX_UNIT_SP;
            this.color = Color.BLACK;

            for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                String name = xmlResourceParser.getAttributeName(i);
                String value = xmlResourceParser.getAttributeValue(i);

                if (name.equals("rect")) {
                    rect = parseRect(value);
                } else if (name.equals("format")) {
                    format = value;
                } else if (name.equals("align")) {
                    // The last horizontal and the last vertical token win; defaults are LEFT and BOTTOM.
                    int horizontal = Gravity.LEFT;
                    int vertical = Gravity.BOTTOM;
                    for (String s : value.split("\\|")) {
                        if (s.equals("LEFT")) {
                            horizontal = Gravity.LEFT;
                        } else if (s.equals("CENTER")) {
                            horizontal = Gravity.CENTER_HORIZONTAL;
                        } else if (s.equals("RIGHT")) {
                            horizontal = Gravity.RIGHT;
                        } else if (s.equals("TOP")) {
                            vertical = Gravity.TOP;
                        } else if (s.equals("MIDDLE")) {
                            vertical = Gravity.CENTER_VERTICAL;
                        } else if (s.equals("BOTTOM")) {
                            vertical = Gravity.BOTTOM;
                        }
                    }
                    // The horizontal and vertical Gravity constants use separate bits, so adding
                    // them is the same as OR-ing them. RIGHT|TOP gives Gravity.RIGHT + Gravity.TOP
                    // = 5 + 48 = 53. A lone CENTER gives CENTER_HORIZONTAL + BOTTOM = 1 + 80 = 81.
                    align = horizontal + vertical;

                } else if (name.equals("fontsize")) {
                    // Float.parseFloat throws NumberFormatException on bad input, and nothing here
                    // catches it.
                    fontSize = Float.parseFloat(value);
                } else if (name.equals("fontsizeunit")) {
                    fontSizeUnit = parseSizeUnit(ThemeLoader.this, value);
                } else if (name.equals("typeface")) {
                    typeface = loadTypeface(ThemeLoader.this, context, value);
                } else if (name.equals("typestyle")) {
                    typeStyle = parseTypeStyle(ThemeLoader.this, value);
                } else if (name.equals("color")) {
                    color = parseColor(ThemeLoader.this, value);
                }
            }

            // Leaves the parser on this element's end tag. The caller's loop depends on that, so
            // its own END_TAG test fires only at the container's end.
            skipElement(xmlResourceParser);
        }

        /**
         * Scales each rect edge by its axis factor, truncating toward zero. fontSize changes only
         * for the px unit, by the smaller of the two factors; other units stay as they are.
         * Example: rect (10,20,109,59) with scaleX 1.5 and scaleY 2 becomes (15,40,163,118), and a
         * 20 px font becomes 30. A second call multiplies again.
         */
        public void scale(double scaleX, double scaleY) {

            rect.set((int) (rect.left * scaleX), (int) (rect.top * scaleY),
                    (int) (rect.right * scaleX),
                    (int) (rect.bottom * scaleY));
            if (fontSizeUnit == TypedValue.COMPLEX_UNIT_PX) {
                double use_scale = Math.min(scaleX, scaleY);
                fontSize *= use_scale;
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("LabelDesign [rect=").append(rect)
                    .append(", format=").append(format)
                    .append(", align=").append(align)
                    .append(", fontsize=").append(fontSize)
                    .append(", fontsizeunit=").append(fontSizeUnit)
                    .append(", typeface=").append(typeface)
                    .append(", typestyle=").append(typeStyle)
                    .append(", color=").append(color)
                    .append("]");
            return builder.toString();
        }
    }

    // Parses "x,y,width,height" into a rect with inclusive right and bottom edges.
    public static Rect parseRect(String s) {
        // Null and empty strings give a zero rect, as does any number of parts other than four.
        // Example: 10,20,100,40 gives left 10, top 20, right 109, bottom 59. Parts go straight to
        // Integer.parseInt, so surrounding spaces or non-numbers throw NumberFormatException to
        // the caller.
        if (TextUtils.isEmpty(s)) {
            return new Rect(0, 0, 0, 0);
        }
        String[] ss = s.split(",");
        if (ss.length == 4) {
            int x = Integer.parseInt(ss[0]);
            int y = Integer.parseInt(ss[1]);
            int w = Integer.parseInt(ss[2]);
            int h = Integer.parseInt(ss[3]);
            return new Rect(x, y, (x + w) - 1, (y + h) - 1);
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    /**
     * Case-sensitive codes: MOVE is 1, PREVIOUS is 2 and NEXT is 3. NONE, null and any other text
     * give 0.
     */
    public static int parseNavigationKey(ThemeLoader themeLoader, String value) {
        if ("NONE".equals(value))
            return 0;
        if ("MOVE".equals(value))
            return 1;
        if ("PREVIOUS".equals(value))
            return 2;
        if ("NEXT".equals(value))
            return 3;
        else
            return 0;
    }

    /**
     * Wraps the raw map of typefaces keyed by font name. The ThemeLoader constructor creates the
     * map, and loadTypeface fills it.
     */
    public final class TypeHolder {
        public HashMap typefaces;

        public TypeHolder() {
        }

        @Override
        public String toString() {
            return String.format("TypeHolder [mTypefaces=%s]", new Object[]{
                    this.typefaces
            });
        }
    }

    /**
     * Takes the first label attribute of the current element, splits it on commas, then skips to
     * the element's end tag so the caller's loop stays in step. Without a label attribute the
     * result is null. String.split keeps empty entries in the middle but drops trailing ones:
     * a,b,,c gives four entries, a,b, gives two. No whitespace is trimmed.
     */
    public static String[] parseLabels(ThemeLoader themeLoader, XmlResourceParser parser) {
        String[] labels = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (name.equals("label")) {
                labels = value.split(",");
                break;
            }
        }

        skipElement(parser);
        Arrays.toString(labels);
        return labels;
    }

    // Advances the parser to the end of the current element or document.
    public static void skipElement(XmlResourceParser parser) {
        try {
            // The loop body is empty; it only calls next until it reaches an end tag or the
            // document end. Called on a start tag, it stops at the first end tag after it, which
            // is the element's own only when the element has no children. If the parser is already
            // on an END_TAG, it does not move.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG; event = parser.next()) ;
        } catch (XmlPullParserException e) {
            // Errors are printed and swallowed, leaving the parser wherever it failed.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stays null unless the document has a detail element, so scale and any other reader must
     * check for null.
     */
    public DetailDesign detailDesign = null;
    /**
     * Colours and fonts for the detail screen. Colours default to 0. Each font stays null unless
     * its element appears, in which case a new LabelDesign is created for it.
     */
    public final class DetailDesign {
        public int screenColor = 0;
        public int headerBackgroundColorStart = 0;
        public int headerBackgroundColorEnd = 0;
        public int headerButtonColorStart = 0;
        public int headerButtonColorEnd = 0;
        public int headerButtonColorStroke = 0;
        public int detailBackgroundColor = 0;

        public LabelDesign headerTitleFont = null;
        public LabelDesign headerButtonFont = null;
        public LabelDesign footerButtonFont = null;
        public LabelDesign detailTitleFont = null;
        public LabelDesign detailLabelFont = null;
        public LabelDesign detailTextFont = null;

        public DetailDesign() {
            screenColor = 0;
            headerBackgroundColorStart = 0;
            headerBackgroundColorEnd = 0;
            headerButtonColorStart = 0;
            headerButtonColorEnd = 0;
            headerButtonColorStroke = 0;
            detailBackgroundColor = 0;

            headerTitleFont = null;
            headerButtonFont = null;
            footerButtonFont = null;
            detailTitleFont = null;
            detailLabelFont = null;
            detailTextFont = null;
        }

        /**
         * Fields are not reset first, unlike in the other design parsers; loadDesigns builds a new
         * DetailDesign before each call.
         */
        public void parse(Context context, XmlResourceParser xmlResourceParser) {
            for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {

                String name = xmlResourceParser.getAttributeName(i);
                String value = xmlResourceParser.getAttributeValue(i);

                if (name.equals("screen_color")) {
                    screenColor = parseColor(ThemeLoader.this, value);
                } else if (name.equals("header_background_color_start")) {
                    headerBackgroundColorStart = parseColor(ThemeLoader.this,value);
                } else if (name.equals("header_background_color_end")) {
                    headerBackgroundColorEnd = parseColor(ThemeLoader.this,value);
                } else if (name.equals("header_button_color_start")) {
                    headerButtonColorStart = parseColor(ThemeLoader.this,value);
                } else if (name.equals("header_button_color_end")) {
                    headerButtonColorEnd = parseColor(ThemeLoader.this,value);
                } else if (name.equals("header_button_color_stroke")) {
                    headerButtonColorStroke = parseColor(ThemeLoader.this,value);
                } else if (name.equals("detail_background_color")) {
                    detailBackgroundColor = parseColor(ThemeLoader.this,value);
                }else if (name.equals("separator_line_color")) {
                    parseColor(ThemeLoader.this,value);
                }
            }

            try {
                // Ends at the detail end tag, provided each child is one of the six font elements,
                // whose LabelDesign.parse consumes its end tag.
                for (int event = xmlResourceParser.getEventType(); event != XmlPullParser.END_TAG; event = xmlResourceParser
                        .next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = xmlResourceParser.getName();
                    if (name.equals("header_title_font")) {
                        headerTitleFont = new LabelDesign();
                        headerTitleFont.parse(context, xmlResourceParser);
                    } else if (name.equals("header_button_font")) {
                        headerButtonFont = new LabelDesign();
                        headerButtonFont.parse(context, xmlResourceParser);
                    } else if (name.equals("footer_button_font")) {
                        footerButtonFont = new LabelDesign();
                        footerButtonFont.parse(context, xmlResourceParser);
                    } else if (name.equals("detail_title_font")) {
                        detailTitleFont = new LabelDesign();
                        detailTitleFont.parse(context, xmlResourceParser);
                    } else if (name.equals("detail_label_font")) {
                        detailLabelFont = new LabelDesign();
                        detailLabelFont.parse(context, xmlResourceParser);
                    } else if (name.equals("detail_text_font")) {
                        detailTextFont = new LabelDesign();
                        detailTextFont.parse(context, xmlResourceParser);
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Per-loader typeface cache. loadTypeface returns DEFAULT for any custom font name when this
     * is null.
     */
    public TypeHolder typeHolder = null;

    public int catalogId = 0;
    /**
     * Package that getIdentifier searches for drawables. loadDesigns overwrites it with the
     * loading context's package, so after a preset load it names the package of the context passed
     * to obtain, not the package argument.
     */
    public String packageName = null;

    public String locale = null;
    public String title = null;
    public String density = null;

    /**
     * Design size from the designs element. obtain uses it as the original size when it computes
     * scale factors.
     */
    public int width = 0;
    public int height = 0;

    /**
     * Replaced by a new Rect in the constructor and again by parseRect, so it is never null once
     * constructed; scale relies on that.
     */
    public Rect rectAddButton = null;

    /**
     * Drawable ids looked up by name. Each is 0 when its attribute is missing or the name is not
     * found.
     */
    public int widget2x1 = 0;
    public int widget2x2 = 0;
    public int widget4x1 = 0;
    public int widget4x4 = 0;

    public DayDesign dayDesign = new DayDesign();
    public WeekDesign weekDesign = new WeekDesign();
    public MonthDesign monthDesign = new MonthDesign();
    public TaskDesign taskDesign = new TaskDesign();

    /**
     * Most recent loader returned by obtain, which is also what getInstance returns.
     */
    public static ThemeLoader instance = null;
    /**
     * Maps obtain keys to SoftReference-wrapped loaders. The garbage collector may clear an entry,
     * and the next obtain for that key then reloads.
     */
    public static HashMap cache = null;

    /**
     * Builds the current theme on first use, from the catalog id and package stored in
     * AppSettings. All sizes are 0, so no scaling is applied. Because obtain also assigns
     * instance, any later obtain call changes what this returns.
     */
    public static ThemeLoader getInstance(Context context) {
        if (instance == null) {
            AppSettings appSettings = AppSettings.getInstance(context);
            int presetIndex = appSettings.getSelectedCatalogId(context);
            String s = appSettings.getSelectedCatalogPackage(context);
            instance = obtain(context, presetIndex, s, 0, 0, 0, 0);
        }
        return instance;
    }

    /**
     * Every design object is created again here, replacing the ones the field initializers made.
     * detailDesign stays null until a detail element is loaded.
     */
    public ThemeLoader() {
        this.typeHolder = new TypeHolder();
        this.typeHolder.typefaces = new HashMap();
        this.catalogId = 0;
        this.packageName = null;

        this.locale = null;
        this.title = null;
        this.density = null;
        this.width = 0;
        this.height = 0;

        this.rectAddButton = new Rect();

        this.dayDesign = new DayDesign();
        this.weekDesign = new WeekDesign();
        this.monthDesign = new MonthDesign();
        this.taskDesign = new TaskDesign();
        this.detailDesign = null;
    }

    /**
     * Returns the theme for a catalog and target size, taken from the cache while its
     * SoftReference still holds one. inc_w and inc_h are the size to scale to, and scaling happens
     * only when both are positive. exc_w and exc_h only take part in the cache key. A cached
     * loader is already scaled, so callers must not scale it again.
     */
    public static ThemeLoader obtain(Context context, int presetIndex,
                                     String packageName, int inc_w, int inc_h, int exc_w, int exc_h) {

        // The map is created once under the class lock. From then on the map itself is the lock
        // for its reads and writes.
        synchronized (ThemeLoader.class) {
            if (cache == null)
                cache = new HashMap();
        }

        // Designs are cached per catalog and target size.
        String key = String.format(Locale.getDefault(), "%d-%d-%d-%d-%d",
                new Object[]{
                        Integer.valueOf(presetIndex), Integer.valueOf(inc_w),
                        Integer.valueOf(inc_h), Integer.valueOf(exc_w),
                        Integer.valueOf(exc_h)
                });
        // Example key: preset 3 with inc_w 480, inc_h 800 and both exc values 0 gives
        // 3-480-800-0-0. The package name is not part of the key.
        ThemeLoader refills = null;
        synchronized (cache) {
            // A present key whose reference has been cleared leaves refills null, and the code
            // falls through to a fresh load.
            if (cache.containsKey(key)) {
                SoftReference ref = (SoftReference) cache.get(key);
                if (ref != null)
                    refills = (ThemeLoader) ref.get();
            }
        }

        if (refills == null) {
            Context appContext = context.getApplicationContext();
            AppSettings appSettings = AppSettings.getInstance(appContext);

            refills = new ThemeLoader();
            refills.catalogId = presetIndex;
            refills.packageName = packageName;

            // A valid preset loads that preset's catalog XML with the caller's context. Otherwise
            // packageName names another installed package, whose xml resource named settings is
            // read through a package context so its drawables resolve in that package. If the
            // package or the resource is missing, preset 0 is used instead.
            if (AppSettings.isValidPresetIndex(presetIndex)) {
                refills.loadDesigns(context, AppSettings.getPresetCatalog(presetIndex).catalogXmlResId);
            } else {
                try {
                    Context ctx = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY
                    );
                    Resources res = ctx.getResources();
                    int xmlid = res.getIdentifier("settings", "xml",
                            packageName);
                    // getIdentifier returns 0 when the package has no such resource.
                    if (xmlid > 0) {
                        refills.loadDesigns(ctx, xmlid);
                    } else {
                        refills.loadDesigns(context, AppSettings.getPresetCatalog(0).catalogXmlResId);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();

                    refills.loadDesigns(context, AppSettings.getPresetCatalog(0).catalogXmlResId);
                }

            }

            // The shared DisplayInfo.instance is created with zero sizes if absent. It is then
            // overwritten with the target size and the theme's width and height before its scale
            // factors are read, and it keeps those values afterwards.
            if (inc_w > 0 && inc_h > 0) {

                if (DisplayInfo.instance == null) {
                    DisplayInfo displayInfo = new DisplayInfo();
                    displayInfo.originalWidth = 0;
                    displayInfo.originalHeight = 0;
                    displayInfo.displayWidth = 0;
                    displayInfo.displayHeight = 0;
                    DisplayInfo.instance = displayInfo;
                }
                DisplayInfo info = DisplayInfo.instance;
                int org_w = refills.width;
                int org_h = refills.height;
                info.displayWidth = inc_w;
                info.displayHeight = inc_h;
                info.originalWidth = org_w;
                info.originalHeight = org_h;

                double scaleX = info.getScaleX();
                double scaleY = info.getScaleY();
                // Scales this loader in place before it is cached, so the cached object is already
                // sized for its key.
                refills.scale(scaleX, scaleY);
            }

            synchronized (cache) {
                cache.put(key, new SoftReference(refills));
            }
        }

        // Set on cache hits too, so getInstance returns whichever theme was obtained last.
        instance = refills;
        return refills;
    }

    /**
     * Parses the catalog XML with the given context's resources, so drawable names resolve in that
     * context's package. Top-level screen elements go to their design parsers, which consume their
     * whole subtree. The designs element is read for attributes only, so this same loop meets its
     * children. The parser is closed in finally.
     */
    public void loadDesigns(Context context, int xmlID) {

        // Overwrites the package passed to obtain; every getIdentifier call below and in the
        // design parsers uses this value.
        this.packageName = context.getPackageName();

        Resources resources = context.getResources();
        XmlResourceParser xmlResourceParser = null;

        try {
            xmlResourceParser = resources.getXml(xmlID);
        } catch (Resources.NotFoundException e) {

        }

        try {
            // Unlike the design loops, this one runs to END_DOCUMENT, so it keeps going past the
            // end tags that each design parser leaves it on.
            for (int event = xmlResourceParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlResourceParser
                    .next()) {

                if (event == XmlPullParser.START_TAG) {

                    String name = xmlResourceParser.getName();

                    if (name.equals("weekview")) {
                        this.weekDesign.parse(context, xmlResourceParser);
                    } else if (name.equals("dayview")) {
                        this.dayDesign.parse(context, xmlResourceParser);
                    } else if (name.equals("monthview")) {
                        this.monthDesign.parse(context, xmlResourceParser);
                    } else if (name.equals("taskview")) {
                        this.taskDesign.parse(context, xmlResourceParser);
                    } else if (name.equals("detail")) {
                        // A new DetailDesign is made for each detail element, so a second one
                        // replaces the first.
                        this.detailDesign = new DetailDesign();
                        this.detailDesign.parse(context, xmlResourceParser);
                    } else if (name.equals("designs")) {
                        // These attributes set loader-wide values. Drawable names are resolved to
                        // ids here, against the packageName just taken from the context.
                        for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {

                            String attr_name = xmlResourceParser
                                    .getAttributeName(i);
                            String attr_value = xmlResourceParser
                                    .getAttributeValue(i);

                            if (attr_name.equals("locale")) {

                                this.locale = attr_value;

                            } else if (attr_name.equals("title")) {

                                this.title = attr_value;

                            } else if (attr_name.equals("density")) {

                                this.density = attr_value;

                            } else if (attr_name.equals("width")) {

                                // width and height are the reference size for obtain's scale
                                // factors. A non-numeric value throws NumberFormatException out of
                                // loadDesigns.
                                this.width = Integer.parseInt(attr_value);

                            } else if (attr_name.equals("height")) {

                                this.height = Integer.parseInt(attr_value);

                            } else if (attr_name.equals("rect_add_button")) {

                                this.rectAddButton = parseRect(attr_value);

                            } else if (attr_name.equals("thumbnail")) {

                                resources.getIdentifier(
                                        attr_value, "drawable",
                                        this.packageName);

                            } else if (attr_name.equals("widget2x1")) {

                                this.widget2x1 = resources.getIdentifier(
                                        attr_value, "drawable",
                                        this.packageName);

                            } else if (attr_name.equals("widget2x2")) {
                                this.widget2x2 = resources.getIdentifier(
                                        attr_value, "drawable",
                                        this.packageName);

                            } else if (attr_name.equals("widget4x1")) {
                                this.widget4x1 = resources.getIdentifier(
                                        attr_value, "drawable",
                                        this.packageName);

                            } else if (attr_name.equals("widget4x4")) {

                                this.widget4x4 = resources.getIdentifier(
                                        attr_value, "drawable",
                                        this.packageName);
                            }
                        }
                    }
                } else if (event == XmlPullParser.TEXT) {
                    xmlResourceParser.getText();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (xmlResourceParser != null)
                xmlResourceParser.close();
        }
    }

    /**
     * Applies the factors in place to every rect and label in all designs, and returns early when
     * both are exactly 1.0. Rect edges are multiplied and truncated. Font sizes change only for
     * the px unit, by the smaller factor, as in LabelDesign.scale. A second call compounds the
     * factors.
     */
    public void scale(double dx, double dy) {

        if (dx == 1.0 && dy == 1.0)
            return;
        // Truncating multiplication: for example, left 101 with dx 1.5 becomes 151.
        rectAddButton.set((int) (rectAddButton.left * dx), (int) (rectAddButton.top * dy),
                (int) (rectAddButton.right * dx),
                (int) (rectAddButton.bottom * dy));

        DayDesign dayDesign = this.dayDesign;

        dayDesign.year.scale(dx, dy);
        dayDesign.month.scale(dx, dy);
        dayDesign.monthName.scale(dx, dy);
        dayDesign.day.scale(dx, dy);
        dayDesign.weekday.scale(dx, dy);
        dayDesign.holiday.scale(dx, dy);

        // eventRect is a plain Rect rather than a LabelDesign, so it is scaled here by hand with
        // the same truncation.
        dayDesign.eventRect.set((int) (dayDesign.eventRect.left * dx),
                (int) (dayDesign.eventRect.top * dy),
                (int) (dayDesign.eventRect.right * dx),
                (int) (dayDesign.eventRect.bottom * dy));

        dayDesign.titleFont.scale(dx, dy);
        dayDesign.timeFont.scale(dx, dy);
        dayDesign.noDurationFont.scale(dx, dy);

        WeekDesign weekDesign = this.weekDesign;

        weekDesign.year.scale(dx, dy);
        weekDesign.month.scale(dx, dy);
        weekDesign.monthName.scale(dx, dy);
        weekDesign.slash.scale(dx, dy);
        weekDesign.month2.scale(dx, dy);
        weekDesign.monthName2.scale(dx, dy);

        // days slots the theme did not fill are null and are passed over, as are the month
        // weekdays below.
        for (int i = 0; i < 7; i++) {
            DayCellDesign cd = weekDesign.days[i];
            if (cd == null)
                continue;
            cd.day.scale(dx, dy);
            cd.weekday.scale(dx, dy);
            cd.holiday.scale(dx, dy);
            // DayCellDesign keeps its own rects and font outside any LabelDesign. Its scroll,
            // focus and px font size are therefore scaled here, with the same rules as
            // LabelDesign.scale.
            cd.scroll.set((int) (cd.scroll.left * dx),
                    (int) (cd.scroll.top * dy),
                    (int) (cd.scroll.right * dx),
                    (int) (cd.scroll.bottom * dy));
            cd.focus.set((int) (cd.focus.left * dx),
                    (int) (cd.focus.top * dy),
                    (int) (cd.focus.right * dx),
                    (int) (cd.focus.bottom * dy));

            if (cd.fontSizeUnit == TypedValue.COMPLEX_UNIT_PX) {
                double use_scale = Math.min(dx, dy);
                cd.fontSize *= use_scale;
            }
        }

        MonthDesign monthDesign = this.monthDesign;

        monthDesign.year.scale(dx, dy);
        monthDesign.month.scale(dx, dy);
        monthDesign.monthName.scale(dx, dy);

        for (int i = 0; i < 7; i++) {
            LabelDesign design = monthDesign.weekdays[i];
            if (design != null)
                design.scale(dx, dy);
        }

        monthDesign.day.scale(dx, dy);
        monthDesign.holiday.scale(dx, dy);
        monthDesign.title.scale(dx, dy);

        monthDesign.eventRect.set((int) (monthDesign.eventRect.left * dx),
                (int) (monthDesign.eventRect.top * dy),
                (int) (monthDesign.eventRect.right * dx),
                (int) (monthDesign.eventRect.bottom * dy));

        TaskDesign taskDesign = this.taskDesign;
        taskDesign.title.scale(dx, dy);
        taskDesign.task.scale(dx, dy);

        // detailDesign is null when the theme has no detail element, and each of its fonts is null
        // when its element is omitted.
        DetailDesign detailDesign = this.detailDesign;
        if (detailDesign != null) {

            if (detailDesign.headerTitleFont != null)
                detailDesign.headerTitleFont.scale(dx, dy);
            if (detailDesign.headerButtonFont != null)
                detailDesign.headerButtonFont.scale(dx, dy);

            if (detailDesign.footerButtonFont != null)
                detailDesign.footerButtonFont.scale(dx, dy);
            if (detailDesign.detailTitleFont != null)
                detailDesign.detailTitleFont.scale(dx, dy);
            if (detailDesign.detailLabelFont != null)
                detailDesign.detailLabelFont.scale(dx, dy);

            if (detailDesign.detailTextFont != null)
                detailDesign.detailTextFont.scale(dx, dy);

        }
    }

    /**
     * Debug text that nests each design's toString, which in turn nests every label, so the result
     * can be long.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ThemeLoader [mDay=").append(this.dayDesign)
                .append(", mWeek=").append(this.weekDesign)
                .append(", mMonth=").append(this.monthDesign)
                .append(", mTask=").append(this.taskDesign)
                .append(", mDetail=").append(this.detailDesign)
                .append(", mHolder=").append(this.typeHolder)
                .append(", catalogId=").append(this.catalogId)
                .append(", locale=").append(this.locale)
                .append(", title=").append(this.title)
                .append(", density=").append(this.density)
                .append(", width=").append(this.width)
                .append(", height=").append(this.height)
                .append(", rectAddButton=").append(this.rectAddButton)
                .append("]");
        return builder.toString();
    }
}
