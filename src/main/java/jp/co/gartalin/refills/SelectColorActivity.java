/*
 * Lets the user pick a calendar's color from a default entry, a list of preset colors and a custom
 * RGB entry, and stores the choice through CalendarColorStore. onCreate builds one checkbox per
 * entry in the order default, presets, custom, and keeps them in a list so that a click can
 * uncheck all the others. It also works out which entry matches the current color and how far down
 * that entry sits. Picking the default or a preset saves and finishes at once; picking custom
 * reveals three seek bars that live-preview the color, and that value is saved only when the user
 * leaves with back. The result is RESULT_OK when a color was stored and RESULT_CANCELED when
 * nothing changed.
 */
package jp.co.gartalin.refills;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectColorActivity extends Activity {
    /**
     * Calendar being edited; -1 when the intent carries no calendar_id.
     */
    public long calendarId;
    public RefillsApplication app = null;
    public Resources resources = null;

    public LinearLayout container = null;
    public LayoutParams itemParams = null;
    public LayoutParams customParams = null;

    /**
     * Every entry checkbox in display order: default first, then the presets, then custom.
     * ColorClickListener unchecks them all before checking the clicked one.
     */
    public ArrayList<CheckBox> checkBoxes = null;
    public CheckBox customCheckBox = null;

    /**
     * Color the calendar has on entry, read from the intent, and opaque black when the extra is
     * absent. It is compared against each entry to decide what to preselect and whether a pick is
     * a change.
     */
    public int calendarColor;

    public LinearLayout customPanel = null;
    /**
     * Set once the custom panel is shown, so the reveal and its slide animation happen only the
     * first time.
     */
    public boolean customPanelVisible = false;

    public Animation slideAnimation = null;

    public TextView previewText = null;
    public TextView previewView = null;
    public SeekBar redSeekBar = null;
    public SeekBar greenSeekBar = null;
    public SeekBar blueSeekBar = null;

    /**
     * Base scroll position and row index of the preselected entry. onCreate fills them in, and
     * onWindowFocusChanged uses them to bring that row to the middle.
     */
    public int scrollOffset = 0;
    public int selectedIndex = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.calendarId = getIntent().getLongExtra("calendar_id", -1L);

        String title = getIntent().getStringExtra("calendar_name");
        if (title != null) {
            setTitle(title);
        }

        calendarColor = getIntent().getIntExtra("calendar_color", 0xff000000);

        app = (RefillsApplication) getApplication();
        resources = getResources();

        setContentView(R.layout.selectcolor);

        container = (LinearLayout) findViewById(R.id.color_container);

        // Apply insets for edge-to-edge display
        if (Build.VERSION.SDK_INT >= 34) {
            View rootView = getWindow().getDecorView();
            ColorInsetsListener insetsListener = new ColorInsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsListener);
        }

        int padding_left = getResources().getDimensionPixelSize(R.dimen.dialog_padding_left);
        int padding_top = getResources().getDimensionPixelSize(R.dimen.dialog_padding_top);
        int padding_right = getResources().getDimensionPixelSize(R.dimen.dialog_padding_right);
        int padding_buttom = getResources().getDimensionPixelSize(R.dimen.dialog_padding_buttom);
        container.setPadding(padding_left,padding_top,padding_right,padding_buttom);

        itemParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // Only the default entry gets this bottom margin; the presets are added with the
        // container's default layout params.
        itemParams.bottomMargin = 2 * getResources().getDimensionPixelSize(R.dimen.dialog_padding_buttom);

        customParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        customParams.topMargin = 2 * getResources().getDimensionPixelSize(R.dimen.dialog_padding_top);


        LayoutInflater inFlater = LayoutInflater.from(this);

        checkBoxes = new ArrayList<CheckBox>();

        int defaultColor = app.getDefaultCalendarColor(calendarId);

        CheckBox checkBox = (CheckBox) inFlater.inflate(R.layout.checkbox, null);
        checkBoxes.add(checkBox);
        checkBox.setText(getString(R.string.default_color));
        checkBox.setTextColor(defaultColor);
        checkBox.setOnClickListener(new ColorClickListener(defaultColor, false));
        container.addView(checkBox, itemParams);

        // i counts the rows before the selected one. It stays 0 when the default entry is
        // selected; otherwise it starts at 1 and grows by one for each non-matching preset.
        // Example: the default is not selected and the third preset matches, so i goes 1, 2, 3 and
        // selectedIndex becomes 3.
        int i = 0;
        boolean checked = false;

        // The default counts as selected only when the color equals the default and no custom
        // color is stored for this calendar. A custom color that happens to equal the default
        // therefore falls through to the preset or custom entries.
        if (calendarColor == defaultColor && !app.isCustomColorSet(calendarId)) {
            checkBox.setChecked(true);
            scrollOffset += getResources().getDimensionPixelSize(R.dimen.dialog_padding_top);
            checked = true;
        } else {
            scrollOffset += getResources().getDimensionPixelSize(R.dimen.dialog_padding_buttom) * 3;
            i++;
        }

        String[] colorNames = getResources().getStringArray(R.array.color_list);
        int[] colorValues = getResources().getIntArray(R.array.color_values);

        // colorValues is read by the same index, so color_values must have at least as many items
        // as color_list.
        for (int lop = 0; lop < colorNames.length; lop++) {
            int colorValue = colorValues[lop];

            CheckBox checkBox2 = (CheckBox) inFlater.inflate(R.layout.checkbox, null);
            checkBoxes.add(checkBox2);
            checkBox2.setText(colorNames[lop]);
            checkBox2.setTextColor(colorValue);
            checkBox2.setOnClickListener(new ColorClickListener(colorValue, false));
            container.addView(checkBox2);

            // Only the first matching preset is checked; once checked is true, every later preset
            // just advances i.
            if (!checked && calendarColor == colorValue) {
                checkBox2.setChecked(true);
                selectedIndex = i;
                checked = true;
            } else {
                i++;
            }
        }

        customCheckBox = (CheckBox) inFlater.inflate(R.layout.checkbox, null);

        checkBoxes.add(customCheckBox);
        customCheckBox.setText(getString(R.string.custom_color));
        customCheckBox.setTextColor(0xff000000);
        // The custom entry's listener takes the isCustom branch, which never reads its color
        // argument; the seek bars supply the value instead.
        customCheckBox.setOnClickListener(new ColorClickListener(calendarColor, true));
        container.addView(customCheckBox, customParams);

        customPanel = (LinearLayout) inFlater.inflate(R.layout.selectcolor_custom, null);
        // Hidden until the custom entry is selected, either below when nothing else matched or on
        // a later click.
        customPanel.setVisibility(View.GONE);

        previewText = (TextView) customPanel.findViewById(R.id.colorpreview_text);
        previewText.setTextColor(calendarColor);

        previewView = (TextView) customPanel.findViewById(R.id.colorpreview_view);

        // mutate() so the color filter does not affect other users of this drawable
        NinePatchDrawable bgDrawable = (NinePatchDrawable) resources.getDrawable(R.drawable.b_c_bk);
        bgDrawable = (NinePatchDrawable) bgDrawable.mutate();
        bgDrawable.setColorFilter(app.getColorFilter(calendarColor));
        previewView.setBackgroundDrawable(bgDrawable);

        LinearLayout colorBarLayout;
        TextView label;

        colorBarLayout =
                (LinearLayout) customPanel.findViewById(R.id.colorpreview_color_r);
        label = (TextView) colorBarLayout.findViewById(R.id.color_bar_label);
        label.setText("R");
        label.setTextColor(Color.RED);
        redSeekBar = (SeekBar) colorBarLayout.findViewById(R.id.color_bar);
        final TextView redValue = (TextView) colorBarLayout.findViewById(R.id.color_bar_value);

        colorBarLayout =
                (LinearLayout) customPanel.findViewById(R.id.colorpreview_color_g);
        label = (TextView) colorBarLayout.findViewById(R.id.color_bar_label);
        label.setText("G");
        label.setTextColor(Color.GREEN);
        greenSeekBar = (SeekBar) colorBarLayout.findViewById(R.id.color_bar);
        final TextView greenValue = (TextView) colorBarLayout.findViewById(R.id.color_bar_value);

        colorBarLayout =
                (LinearLayout) customPanel.findViewById(R.id.colorpreview_color_b);
        label = (TextView) colorBarLayout.findViewById(R.id.color_bar_label);
        label.setText("B");
        label.setTextColor(Color.BLUE);
        blueSeekBar = (SeekBar) colorBarLayout.findViewById(R.id.color_bar);
        final TextView blueValue = (TextView) colorBarLayout.findViewById(R.id.color_bar_value);

        // initialize
        int color = calendarColor;
        // Splits the ARGB int into channels from 0 to 255 and drops alpha. Example: 0xff3366cc
        // gives r 51, g 102, b 204.
        int r = (color>>16) & 0xff;
        int g = (color>>8) & 0xff;
        int b = (color) & 0xff;

        redSeekBar.setProgress(r);
        redValue.setText(Integer.toString(r));

        greenSeekBar.setProgress(g);
        greenValue.setText(Integer.toString(g));

        blueSeekBar.setProgress(b);
        blueValue.setText(Integer.toString(b));

        // register listener
        redSeekBar.setOnSeekBarChangeListener(new ColorSeekBarListener(redValue));
        greenSeekBar.setOnSeekBarChangeListener(new ColorSeekBarListener(greenValue));
        blueSeekBar.setOnSeekBarChangeListener(new ColorSeekBarListener(blueValue));

        container.addView(customPanel);

        // No default or preset matched, so the custom entry is selected and its panel is shown
        // without animation. It becomes the target row, at index 1 plus the number of presets.
        if (!checked) {
            customCheckBox.setChecked(true);

            if (!customPanelVisible) {
                customPanel.setVisibility(View.VISIBLE);
                customPanelVisible = true;
            }

            selectedIndex = i;
            scrollOffset += getResources().getDimensionPixelSize(R.dimen.dialog_padding_top) * 2;
        }

        // The animation is started only by a click on the custom entry. When it ends, the scroll
        // view slides so the custom checkbox sits at the top.
        slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_property_anim);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                ScrollView scroll = (ScrollView) findViewById(R.id.color_scroll);
                scroll.smoothScrollTo(0, customCheckBox.getTop());
            }

            public void onAnimationRepeat(Animation animation) {
                // Nothing to do.
            }

            public void onAnimationStart(Animation animation) {
                // Nothing to do.
            }
        });
    }

    @Override
    public final void onStart() {
        super.onStart();

        RefillsApplication app = (RefillsApplication) getApplication();
        // Reports this activity to the application each time it starts.
        app.notifyActivityStarted(this);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ScrollView scroll = (ScrollView) findViewById(R.id.color_scroll);

        // Centers the selected row, taking every row to be as tall as the custom row. Example:
        // index 3, 48 px rows, 400 px view: +144 -200 +24. Runs on focus loss as well as gain,
        // starting from the stored base each time.
        int offset = scrollOffset;
        offset += (customCheckBox.getHeight() * selectedIndex);
        offset -= (scroll.getHeight() / 2);
        offset += (customCheckBox.getHeight() / 2);

        scroll.scrollTo(0, offset);
    }

    @Override
    public final void onBackPressed() {
        // Back saves only when the custom entry is checked; with any other entry checked, any
        // result set earlier is kept.
        if (customCheckBox.isChecked()) {
            int red = redSeekBar.getProgress();
            int green = greenSeekBar.getProgress();
            int blue = blueSeekBar.getProgress();

            // Alpha is forced to 255, so the stored custom color is always opaque.
            int selectedColor = Color.argb(255, red, green, blue);

            // Counts as unchanged only when the color matches and a custom color was already
            // stored; choosing custom with the default's exact RGB still stores it as custom.
            if (selectedColor == calendarColor && app.isCustomColorSet(calendarId)) {
                setResult(RESULT_CANCELED, new Intent());
            } else {
                CalendarColorStore store = new CalendarColorStore(this);
                store.setCalendarColor(calendarId, selectedColor, true);

                setResult(RESULT_OK, new Intent());
            }
        }

        super.onBackPressed();
    }

    /**
     * Handles a click on any entry: it unchecks all boxes and checks the clicked one, then either
     * reveals the custom panel or saves and closes.
     */
    public final class ColorClickListener implements View.OnClickListener {
        public final int color;
        public final boolean isCustom;

        public ColorClickListener(int color, boolean isCustom) {
            this.color = color;
            this.isCustom = isCustom;
        }

        public void onClick(View view) {
            Iterator<CheckBox> iterator = checkBoxes.iterator();
            while (iterator.hasNext()) {
                CheckBox cb = iterator.next();
                cb.setChecked(false);
            }

            if (view instanceof CheckBox) {
                CheckBox cb = (CheckBox) view;
                cb.setChecked(true);
            }

            if (isCustom) {
                if (!customPanelVisible) {
                    if(!customPanelVisible) {
                        customPanel.setVisibility(View.VISIBLE);
                        customPanelVisible = true;
                    }

                    customPanel.startAnimation(slideAnimation);
                }
            } else {
                CalendarColorStore store = new CalendarColorStore(SelectColorActivity.this);

                int defaultColor = app.getDefaultCalendarColor(calendarId);

                // A preset equal to the default color takes this branch too. Picking the default
                // stores it with the custom flag false, but only if a custom color was set;
                // otherwise nothing is stored and the result is canceled.
                if (this.color == defaultColor) {
                    if (app.isCustomColorSet(calendarId)) {
                        store.setCalendarColor(calendarId, this.color, false);
                        setResult(RESULT_OK, new Intent());
                    } else {
                        setResult(RESULT_CANCELED, new Intent());
                    }
                } else if (this.color != calendarColor) {
                    store.setCalendarColor(calendarId, this.color, true);
                    setResult(RESULT_OK, new Intent());
                } else {
                    setResult(RESULT_CANCELED, new Intent());
                }

                // Closes right after a non-custom pick, so the result set above is what the caller
                // receives.
                finish();
            }
        }
    };

    /**
     * One listener per channel bar. It updates that bar's number and recolors the preview from the
     * current values of all three bars, whichever one moved.
     */
    public final class ColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        public final TextView valueText;
        /**
         * Each listener keeps its own drawable and sets it as the preview background on every
         * change, replacing whatever the other bars set.
         */
        public final NinePatchDrawable previewDrawable;

        public ColorSeekBarListener(TextView tv) {
            this.valueText = tv;
            // Create a copy instead of sharing the instance from resources
            this.previewDrawable = (NinePatchDrawable) resources.getDrawable(R.drawable.b_c_bk);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            valueText.setText(Integer.toString(progress));

            int color = Color.argb(255, redSeekBar.getProgress()
                    , greenSeekBar.getProgress()
                    , blueSeekBar.getProgress());

            previewText.setTextColor(color);
            // mutate() creates a private copy of the drawable's state
            previewDrawable.mutate().setColorFilter(app.getColorFilter(color));
            previewView.setBackgroundDrawable(previewDrawable);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {}

        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
}
