/*
 * Builds, entirely in code, a dialog for editing how an item repeats: a repeat-kind spinner, a
 * count spinner, weekday checkboxes, a monthly option spinner and an end-date section with a
 * preset spinner and a DatePicker. The caller fills the public state fields (start date, saved end
 * date, weekday codes, spinner positions, OK listener) before the dialog is first shown, because
 * onCreate reads them to build and preselect the views. updateRepeatUI decides which rows are
 * visible and relabels the count spinner; it runs when the content view is set and whenever the
 * repeat kind changes. The end-type spinner, the DatePicker and the clear button all write the
 * shared selectedDate and endDateText, and presetApplied keeps the picker listener from undoing a
 * preset.
 */
package jp.co.gartalin.refills;

import app.ui.RefTime;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public final class RepeatDialog extends Dialog implements
        DialogInterface.OnDismissListener, DialogInterface.OnCancelListener
{

    public LinearLayout repeatRow;

    public Spinner repeatSpinner;

    public LinearLayout unitRow;

    public Spinner unitSpinner;

    public LinearLayout weekDayRow;

    public LinearLayout monthRow;

    public Spinner durationSpinner;

    public LinearLayout endDateRow;

    public LinearLayout endRow;

    public TextView endDateText;

    public Spinner endTypeSpinner;

    public DatePicker datePicker;

    /**
     * Attached to the OK button in onCreate, so it must be assigned before the dialog is first
     * shown; reading the chosen values from the public fields is left to this listener.
     */
    public NewDetailActivity.RepeatConfirmListener okListener;

    public CheckBox sundayBox;

    public CheckBox mondayBox;

    public CheckBox tuesdayBox;

    public CheckBox wednesdayBox;

    public CheckBox thursdayBox;

    public CheckBox fridayBox;

    public CheckBox saturdayBox;

    /**
     * Text appended to each count in the unit spinner, chosen in updateRepeatUI from the repeat
     * kind; it is empty for positions outside 1 to 4.
     */
    public String unitSuffix;

    /**
     * Count labels loaded from R.array.repeat_units in onCreate; updateRepeatUI rebuilds the unit
     * spinner from them each time, so suffixes never pile up on labels.
     */
    public String[] unitNames;

    /**
     * Weekday codes ("SU", "MO", "TU", "WE", "TH", "FR", "SA") whose checkboxes start checked;
     * null leaves every box unchecked except the start date's weekday.
     */
    public String[] selectedWeekDays;

    /**
     * Position in R.array.repeat_couse selected when the dialog is built; position 0 keeps every
     * optional row hidden.
     */
    public int initialRepeatPosition;

    public int unitPosition;

    public int durationPosition;

    /**
     * Must be non-null before onCreate: its weekday locks one checkbox, its date seeds the
     * DatePicker, and the end-date presets are counted from it.
     */
    public RefTime startDate;

    /**
     * End of the repetition, or null for no end; the clear button sets it back to null, and both
     * the presets and the DatePicker create it on first use.
     */
    public RefTime selectedDate;

    /**
     * Set just before a preset moves the DatePicker, so the picker's change listener keeps the
     * chosen end type instead of resetting the spinner to 0.
     */
    public boolean presetApplied;

    public String repeatText;

    public boolean repeatEdited;

    public Resources resources;

    public RepeatDialog( final Context context ) {
        super( context );
    }

    /**
     * Hides all five optional rows first, then shows only those that fit the selected repeat kind
     * and rewrites every entry of the unit spinner. It reads unitRow, unitSpinner and the other
     * rows, so it can run only after onCreate has built them.
     */
    public final void updateRepeatUI() {
        unitRow.setVisibility( View.GONE );
        weekDayRow.setVisibility( View.GONE );
        monthRow.setVisibility( View.GONE );
        endDateRow.setVisibility( View.GONE );
        endRow.setVisibility( View.GONE );

        // Position 2 also shows the weekday checkboxes and position 3 the monthly option row;
        // positions 1 and 4 show only the common rows below.
        switch ( repeatSpinner.getSelectedItemPosition() ) {
        case 0:
            // No repetition: returning here leaves all optional rows hidden and the unit spinner
            // labels untouched.
            return;
        case 1:
            unitSuffix = getContext().getString( R.string.label_units_of_day );
            break;
        case 2:
            unitSuffix = getContext().getString( R.string.label_units_of_week );
            weekDayRow.setVisibility( View.VISIBLE );
            break;
        case 3:
            unitSuffix = getContext().getString( R.string.label_units_of_month );
            monthRow.setVisibility( View.VISIBLE );
            break;
        case 4:
            unitSuffix = getContext().getString( R.string.label_units_of_year );
            break;
        // Any position beyond 4 still shows the common rows, with the bare count labels.
        default:
            unitSuffix = "";
        }

        // Changed adapter content.
        final ArrayAdapter<String> adapter =
                (ArrayAdapter<String>)unitSpinner.getAdapter();
        // Works only because the adapter was built on a modifiable ArrayList copy in onCreate; an
        // adapter backed directly by Arrays.asList would reject clear and add.
        adapter.clear();
        for ( int i = 0; i < unitNames.length; i++ ) {
            final String unitName = unitNames[i];

            // String.matches tests the whole string, so only the exact English words take the
            // spaced, pluralised form; any other suffix text takes the else branch.
            if ( unitSuffix.matches( "day|week|month|year" ) ) {
                if ( i == 0 ) {
                    adapter.add( unitName + " " + unitSuffix );
                } else {
                    // Only the first entry stays singular; e.g. labels {"1", "2", "3"} with suffix
                    // "week" give "1 week", "2 weeks", "3 weeks".
                    adapter.add( unitName + " " + unitSuffix + "s" );
                }
            } else {
                // Other suffix texts are appended with no space and no plural, e.g. "3" followed
                // by the suffix.
                adapter.add( new StringBuilder( unitName ).append( unitSuffix ).toString()
                );
            }
        }

        // Show UI parts for the selected repeat.
        unitRow.setVisibility( View.VISIBLE );
        // Reached for every repeat kind except 0, so the count and end-date sections appear
        // whenever any repetition is chosen.
        endDateRow.setVisibility( View.VISIBLE );
        endRow.setVisibility( View.VISIBLE );
    }

    /**
     * setContentView at the end of onCreate calls back here, which applies the visibility for
     * initialRepeatPosition once every row exists.
     */
    @Override
    public final void onContentChanged() {
        updateRepeatUI();
        super.onContentChanged();
    }

    @Override
    public final void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        resources = getContext().getResources();

        // Main layout.
        final LinearLayout layout = new LinearLayout( getContext() );
        layout.setOrientation( LinearLayout.VERTICAL );

        final LinearLayout.LayoutParams paramNormal =
                new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT );
        // Margins are in pixels, so the spacing does not scale with screen density.
        paramNormal.setMargins( 10, 10, 10, 10 );

        // Repeat couse layout.
        final LinearLayout.LayoutParams label_param =
                new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, 1.0f );
        repeatRow = new LinearLayout( getContext() );
        final TextView repeatLabel = new TextView( getContext() );
        repeatLabel.setTextSize( 15 );
        repeatLabel.setText( R.string.label_reset_time );
        repeatLabel.setSingleLine();
        repeatRow.addView( repeatLabel, label_param );

        final ArrayAdapter<CharSequence> repeatAdapter =
                ArrayAdapter.createFromResource( getContext(), R.array.repeat_couse,
                        android.R.layout.simple_spinner_item );
        repeatAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        repeatSpinner = new Spinner( getContext() );
        repeatSpinner.setAdapter( repeatAdapter );
        // Applies the caller's starting repeat kind; the selection listener below then rebuilds
        // the rows through updateRepeatUI as well.
        repeatSpinner.setSelection( initialRepeatPosition );
        repeatSpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
            public void onItemSelected( AdapterView<?> parent, View view,
                    int position, long id ) {
                updateRepeatUI();
            }

            public void onNothingSelected( AdapterView<?> parent ) {
                // Do nothing.
            }
        }
                );
        repeatRow.addView( repeatSpinner, label_param );
        layout.addView( repeatRow, paramNormal );

        // Repeat unit layout.
        unitRow = new LinearLayout( getContext() );
        final TextView unitLabel = new TextView( getContext() );
        unitLabel.setTextSize( 15 );
        unitLabel.setText( R.string.label_units );
        unitRow.addView( unitLabel, label_param );

        unitNames = resources.getStringArray( R.array.repeat_units );
        // Copied into an ArrayList so that updateRepeatUI can clear and refill the adapter.
        final ArrayList<String> units =
                new ArrayList<String>( Arrays.asList( unitNames ) );
        final ArrayAdapter<String> unitAdapter =
                new ArrayAdapter<String>( getContext(),
                        android.R.layout.simple_spinner_item, units );
        unitAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        unitSpinner = new Spinner( getContext() );
        unitSpinner.setAdapter( unitAdapter );
        // Selected before updateRepeatUI rewrites the entries; the rewrite keeps the same count,
        // so the position still points at the same count.
        unitSpinner.setSelection( unitPosition );
        unitRow.addView( unitSpinner, label_param );
        layout.addView( unitRow, paramNormal );

        // Week day layout.
        weekDayRow = new LinearLayout( getContext() );
        weekDayRow.setOrientation( LinearLayout.VERTICAL );
        layout.addView( weekDayRow, paramNormal );

        final LinearLayout.LayoutParams weekDayRowParams =
                new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT, 1.0f );
        // The DatePicker is also initialised from this date, so a null startDate fails here,
        // before any views are shown.
        final RefTime initialDate = startDate;
        final int initialWeekDay = initialDate.time.weekDay;
        final String[] weekDays = resources.getStringArray( R.array.week_days );
        ArrayList<String> selectedWeekDayList = new ArrayList<String>();
        // Without saved codes the list stays empty and every indexOf check below returns -1.
        if ( selectedWeekDays != null )
            selectedWeekDayList = new ArrayList<String>( Arrays.asList( selectedWeekDays ) );

        // on Sunday to Tuesday.
        final LinearLayout firstRow = new LinearLayout( getContext() );
        sundayBox = new CheckBox( getContext() );
        // R.array.week_days must hold at least seven labels, starting with Sunday, to match the
        // codes checked beside each box.
        sundayBox.setText( weekDays[0] );
        if ( selectedWeekDayList.indexOf( "SU" ) != -1 ) sundayBox.setChecked( true );
        firstRow.addView( sundayBox, weekDayRowParams );
        mondayBox = new CheckBox( getContext() );
        mondayBox.setText( weekDays[1] );
        if ( selectedWeekDayList.indexOf( "MO" ) != -1 ) mondayBox.setChecked( true );
        firstRow.addView( mondayBox, weekDayRowParams );
        tuesdayBox = new CheckBox( getContext() );
        tuesdayBox.setText( weekDays[2] );
        if ( selectedWeekDayList.indexOf( "TU" ) != -1 ) tuesdayBox.setChecked( true );
        firstRow.addView( tuesdayBox, weekDayRowParams );

        // on Wednesday to Friday.
        final LinearLayout secondRow = new LinearLayout( getContext() );
        wednesdayBox = new CheckBox( getContext() );
        wednesdayBox.setText( weekDays[3] );
        if ( selectedWeekDayList.indexOf( "WE" ) != -1 ) wednesdayBox.setChecked( true );
        secondRow.addView( wednesdayBox, weekDayRowParams );
        thursdayBox = new CheckBox( getContext() );
        thursdayBox.setText( weekDays[4] );
        if ( selectedWeekDayList.indexOf( "TH" ) != -1 ) thursdayBox.setChecked( true );
        secondRow.addView( thursdayBox, weekDayRowParams );
        fridayBox = new CheckBox( getContext() );
        fridayBox.setText( weekDays[5] );
        if ( selectedWeekDayList.indexOf( "FR" ) != -1 ) fridayBox.setChecked( true );
        secondRow.addView( fridayBox, weekDayRowParams );

        // on Saturday.
        final LinearLayout thirdRow = new LinearLayout( getContext() );
        saturdayBox = new CheckBox( getContext() );
        saturdayBox.setText( weekDays[6] );
        if ( selectedWeekDayList.indexOf( "SA" ) != -1 ) saturdayBox.setChecked( true );
        thirdRow.addView( saturdayBox, weekDayRowParams );

        // The start date's own weekday is always part of a weekly repetition, so its box is forced
        // on and disabled; e.g. a start on a Wednesday locks wednesdayBox even if "WE" was missing
        // from the saved codes.
        if ( initialWeekDay == Time.SUNDAY ) {
            sundayBox.setChecked( true );
            sundayBox.setEnabled( false );
        }
        if ( initialWeekDay == Time.MONDAY ) {
            mondayBox.setChecked( true );
            mondayBox.setEnabled( false );
        }
        if ( initialWeekDay == Time.TUESDAY ) {
            tuesdayBox.setChecked( true );
            tuesdayBox.setEnabled( false );
        }
        if ( initialWeekDay == Time.WEDNESDAY ) {
            wednesdayBox.setChecked( true );
            wednesdayBox.setEnabled( false );
        }
        if ( initialWeekDay == Time.THURSDAY ) {
            thursdayBox.setChecked( true );
            thursdayBox.setEnabled( false );
        }
        if ( initialWeekDay == Time.FRIDAY ) {
            fridayBox.setChecked( true );
            fridayBox.setEnabled( false );
        }
        if ( initialWeekDay == Time.SATURDAY ) {
            saturdayBox.setChecked( true );
            saturdayBox.setEnabled( false );
        }

        weekDayRow.addView( firstRow );
        weekDayRow.addView( secondRow );
        weekDayRow.addView( thirdRow );

        // Month layout.
        monthRow = new LinearLayout( getContext() );
        final TextView monthLabel = new TextView( getContext() );
        monthLabel.setTextSize( 15 );
        monthLabel.setText( R.string.label_on );
        monthRow.addView( monthLabel, label_param );

        final ArrayAdapter<CharSequence> durationAdapter =
                ArrayAdapter.createFromResource( getContext(),
                        R.array.repeat_months,
                        android.R.layout.simple_spinner_item );
        durationAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        durationSpinner = new Spinner( getContext() );
        durationSpinner.setAdapter( durationAdapter );
        // Preselects the caller's monthly option from R.array.repeat_months; the row is visible
        // only for repeat kind 3.
        durationSpinner.setSelection( durationPosition );
        monthRow.addView( durationSpinner, label_param );
        layout.addView( monthRow, paramNormal );

        // End date layout.
        endDateRow = new LinearLayout( getContext() );
        final TextView endTitle = new TextView( getContext() );
        endTitle.setTextSize( 15 );
        endTitle.setText( R.string.label_end );
        final LinearLayout.LayoutParams label_param_noweight =
                new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, 0.0f );
        endDateRow.addView( endTitle, label_param_noweight );
        endDateText = new TextView( getContext() );
        endDateText.setTextSize( 21 );
        // Shows the saved end date in the device's date format, or the "no end date" label when
        // there is none.
        String endDateMessage = resources.getString( R.string.label_no_end_date );
        if ( selectedDate != null ) {
            endDateMessage = selectedDate.formatDateLocale( getContext() );
        }
        endDateText.setText( endDateMessage );
        endDateText.setGravity( Gravity.CENTER );
        final LayoutParams text_param =
                new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT, 1.0f );
        endDateRow.addView( endDateText, text_param );

        final ImageButton clearButton = new ImageButton( getContext() );
        clearButton.setBackgroundResource( android.R.drawable.ic_menu_close_clear_cancel );
        // Clearing resets the end type to position 0 and drops selectedDate, so the dialog reports
        // no end date until a preset or the picker sets one again.
        clearButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                endTypeSpinner.setSelection( 0 );
                selectedDate = null;
                endDateText.setText( R.string.label_no_end_date );
            }
        }
                );
        // The clear button is fixed at 40 by 40 pixels and, with weight 0, leaves the spare width
        // to the date text.
        endDateRow.addView( clearButton, new LinearLayout.LayoutParams( 40, 40, 0.0f ) );
        layout.addView( endDateRow, paramNormal );

        // End date picker layout.
        endRow = new LinearLayout( getContext() );
        endRow.setOrientation( LinearLayout.VERTICAL );

        final ArrayAdapter<CharSequence> endTypeAdapter =
                ArrayAdapter.createFromResource( getContext(), R.array.repeat_ends,
                        android.R.layout.simple_spinner_item );
        endTypeAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        endTypeSpinner = new Spinner( getContext() );
        endTypeSpinner.setAdapter( endTypeAdapter );
        // Position 0 sets no preset date; positions 1 to 3 each overwrite selectedDate from
        // startDate.
        endTypeSpinner.setSelection( 0 );
        endTypeSpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
            public void onItemSelected( AdapterView<?> parent, View view,
                    int position, long id )
            {
                final int selection = endTypeSpinner.getSelectedItemPosition();

                // Creates the end date on the first preset choice so the branches below have an
                // object to write into; its 23:59:59 time is replaced at once by the preset.
                if ( selectedDate == null && selection != 0 ) {
                    selectedDate = new RefTime();
                    selectedDate.setDate( startDate.time.year, startDate.time.month,
                            startDate.time.monthDay
                    );
                    selectedDate.setTimeOfDay( 23, 59, 59 );
                }

                // Targets day 1 of the month after startDate with seconds set to -1; the year
                // rollover and the negative second are handled inside RefTime.setDate and
                // setTimeOfDay.
                if ( selection == 1 ) {
                    // Set next month.
                    selectedDate.setDate( startDate.time.year,
                            startDate.time.month + 1, 1
                    );
                    selectedDate.setTimeOfDay( 0, 0, -1 );
                    endDateText.setText( selectedDate.formatDateLocale( getContext() ) );
                    // Raised before updateDate because moving the picker can run its change
                    // listener, which would otherwise put the spinner back to 0.
                    presetApplied = true;
                    datePicker.updateDate( selectedDate.time.year,
                            selectedDate.time.month, selectedDate.time.monthDay
                    );
                } else if ( selection == 2 ) {
                    // Set next next month.
                    selectedDate.setDate( startDate.time.year,
                            startDate.time.month + 2, 1
                    );
                    selectedDate.setTimeOfDay( 0, 0, -1 );
                    endDateText.setText( selectedDate.formatDateLocale( getContext() ) );
                    presetApplied = true;
                    datePicker.updateDate( selectedDate.time.year,
                            selectedDate.time.month, selectedDate.time.monthDay
                    );
                } else if ( selection == 3 ) {
                    // Set next year.
                    selectedDate.setDate( startDate.time.year + 1, 0, 1 );
                    selectedDate.setTimeOfDay( 0, 0, -1 );
                    endDateText.setText( selectedDate.formatDateLocale( getContext() ) );
                    presetApplied = true;
                    datePicker.updateDate( selectedDate.time.year,
                            selectedDate.time.month, selectedDate.time.monthDay
                    );
                }
            }

            public void onNothingSelected( AdapterView<?> parent ) {
                // Do nothing.
            }
        } );
        endRow.addView( endTypeSpinner, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );

        datePicker = new DatePicker( getContext() );
        datePicker.init( initialDate.time.year, initialDate.time.month,
                initialDate.time.monthDay, // year, monthOfYear, dayOfMonth,
                new DatePicker.OnDateChangedListener() {
                    public void onDateChanged( DatePicker view, int year,
                            int month, int day ) {
                        // A date change made without a preset, such as the user turning the
                        // picker, marks the end type as position 0 again.
                        if ( presetApplied == false ) {
                            endTypeSpinner.setSelection( 0 );
                        }

                        if ( selectedDate == null ) {
                            selectedDate = new RefTime();
                            selectedDate.setDate( startDate.time.year,
                                    startDate.time.month,
                                    startDate.time.monthDay
                            );
                            selectedDate.setTimeOfDay( 23, 59, 59 );
                        }

                        // The picker's year is limited to 1970 to 2037; e.g. choosing 2050 pushes
                        // the picker back to 2037 and stores 2037.
                        if ( year < 1970 ) {
                            year = 1970;
                            datePicker.updateDate( year, month, day );
                        } else if ( year > 2037 ) {
                            year = 2037;
                            datePicker.updateDate( year, month, day );
                        }

                        // Stores the day after the picked one with seconds -1, the same pairing
                        // the presets use with day 1; e.g. picking 10 March passes day 11 and
                        // second -1.
                        selectedDate.setDate( year, month, day + 1 );
                        selectedDate.setTimeOfDay( 0, 0, -1 );
                        endDateText.setText( selectedDate.formatDateLocale( getContext() ) );
                        // Cleared after each change so only the single update made by a preset is
                        // shielded from the spinner reset.
                        presetApplied = false;
                    }
                } );
        // Moves the picker from the start date to a saved end date, when the caller supplied one.
        if ( this.selectedDate != null )
            datePicker.updateDate( selectedDate.time.year,
                    selectedDate.time.month, selectedDate.time.monthDay
            );
        endRow.addView( datePicker, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );

        layout.addView( endRow, paramNormal );

        // Button layout.
        final LinearLayout btnRow = new LinearLayout( getContext() );
        btnRow.setOrientation( LinearLayout.HORIZONTAL );
        btnRow.setBackgroundColor( resources.getColor( R.color.task_view_background ) );
        btnRow.setGravity( Gravity.CENTER );
        btnRow.setPadding( 0, 5, 0, 0 ); // Upper space.
        final LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT, 1.0f );

        final Button okBtn = new Button( getContext() );
        okBtn.setText( R.string.label_ok );
        okBtn.setSingleLine();
        okBtn.setPadding( 1, 1, 1, 1 );
        // Added now, so an okListener assigned after the dialog has been created never reaches
        // this button.
        okBtn.setOnClickListener( okListener );
        btnRow.addView( okBtn, param );

        final Button cancelBtn = new Button( getContext() );
        cancelBtn.setText( R.string.label_cancel );
        cancelBtn.setSingleLine();
        cancelBtn.setPadding( 1, 1, 1, 1 );
        cancelBtn.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                // cancel() runs this dialog's onCancel and then closes it; the values typed so far
                // stay in the public fields.
                cancel();
            }
        } );
        btnRow.addView( cancelBtn, param );

        final ScrollView scroll = new ScrollView( getContext() );
        scroll.addView( layout );
        final LinearLayout.LayoutParams scrollParam =
                new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT );
        // Weight 1 lets the scroll area take the spare height while the button row keeps its own
        // height, so OK and Cancel stay visible under long content.
        scrollParam.weight = 1.0f;
        final LinearLayout.LayoutParams btnRowParam =
                new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT );

        final LinearLayout baseLayout = new LinearLayout( getContext() );
        baseLayout.setOrientation( LinearLayout.VERTICAL );
        baseLayout.addView( scroll, scrollParam );
        baseLayout.addView( btnRow, btnRowParam );
        // Triggers onContentChanged, and with it updateRepeatUI, so every row must already exist
        // at this point.
        setContentView( baseLayout, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );

        // Layout done.
        setOnDismissListener( this );
        setOnCancelListener( this );
    }

    @Override
    public final void onCancel( final DialogInterface dialog ) {
        // Nothing to do.
    }

    @Override
    public final void onDismiss( final DialogInterface dialog ) {
        // Nothing to do.
    }
}
