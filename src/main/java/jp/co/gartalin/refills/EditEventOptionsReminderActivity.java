/*
 * Edits one reminder as a method plus an amount and a time unit, and returns it as a method code
 * and a total in minutes. onCreate reads the index, method and minutes extras, fills three
 * spinners through ReminderUnitAdapter, and splits the minutes into the largest whole unit. On
 * back, saveAndFinish maps the spinner positions back to a method code and minutes; a total over
 * four weeks raises a warning dialog and keeps the screen open, otherwise the values go back as
 * RESULT_OK under the keys they were read from.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;
import app.ui.ReminderClickListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;


public class EditEventOptionsReminderActivity
    extends    Activity
{
    //---- Constants and Variables ----
    //---- Constants ----
    public final static int DEFAULT_INT = 0;
    // Variables
    public int reminderIndex = -1;
    /**
     * Holds a method code from int_reminder_methods, not a spinner position; onCreate converts it
     * to a position.
     */
    public int reminderMethod = DEFAULT_INT;
    public int reminderMinutes = DEFAULT_INT;
    public TextView titleView = null;
    public Button doneButton = null;
    public Button hiddenButton = null;
    public Spinner methodSpinner = null;
    public Spinner amountSpinner = null;
    public Spinner unitSpinner = null;
    public Typeface typeface = null;

    //---- UI Control Event ----
    @Override
    public final void onBackPressed() {
        // Back runs the same check as saving, so an over-limit total shows the dialog instead of
        // leaving.
        saveAndFinish();
    }

    //---- Initialize ----
    @Override
    public final void onCreate(
        Bundle savedInstanceState )
    {
        // Parent
        super.onCreate( savedInstanceState );

        // Window
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        // Layout
        setContentView( R.layout.edit_event_options_reminder_layout );

        // Pad the root view by the window insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            View root = getWindow().getDecorView();
            ReminderInsetsListener listener = new ReminderInsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        }

        // GetFont
        typeface = AppSettings.getInstance( this ).getPrimaryTypeface();
        // IntentGet
        Intent intent = getIntent();
        // -1 means no index was passed; it picks the title and is returned unchanged.
        reminderIndex = intent.getIntExtra( "reminder_index", -1 );
        reminderMethod = intent.getIntExtra( "reminder_method", DEFAULT_INT );
        reminderMinutes = intent.getIntExtra( "reminder_minutes", DEFAULT_INT );
        // LayoutGet
        titleView = (TextView) findViewById( R.id.titleview );
        doneButton = (Button) findViewById( R.id.donebutton );
        hiddenButton = (Button) findViewById( R.id.hiddenbutton );
        // [タイトル]
        int stringId =
            ( reminderIndex > -1 ) ?
            R.string.event_edit_reminder_times :
            R.string.event_edit_reminder_title;
        // Example: an index of 0 or more shows event_edit_reminder_times, while the default -1
        // shows event_edit_reminder_title.
        titleView.setText( stringId );
        // [完了] ボタン
        doneButton.setText( R.string.event_edit_reminder_button );
        // [隠れボタン]
        hiddenButton.setText( R.string.event_edit_reminder_save );
        // Typeface
        titleView.setTypeface( typeface );
        doneButton.setTypeface( typeface );
        hiddenButton.setTypeface( typeface );

        // スピナー
        methodSpinner = (Spinner) findViewById( R.id.reminder_method_spinner );
        amountSpinner = (Spinner) findViewById( R.id.reminder_amount_spinner );
        unitSpinner = (Spinner) findViewById( R.id.reminder_unit_spinner );
        // Setup values
        ArrayAdapter<String> adapter;
        // [0] 時間の数値
        adapter =
            new ReminderUnitAdapter(this, null);
        // With null items the adapter yields 60 entries "0" to "59", so a position equals the
        // amount it shows.
        adapter.setDropDownViewResource( R.layout.simple_spinner_item );
        amountSpinner.setAdapter( adapter );
        // [1] アラームの種類
        final String[] displayMethods =
            getResources().getStringArray( R.array.display_reminder_methods );
        // Positions in this spinner must line up with int_reminder_methods, which both onCreate
        // and saveAndFinish index by position.
        ReminderUnitAdapter methodAdapter =
            new ReminderUnitAdapter( this, displayMethods);
        adapter.setDropDownViewResource( R.layout.simple_spinner_item );
        methodSpinner.setAdapter( methodAdapter );
        // [2] 時間の単位
        final String[] displayUnits =
            getResources().getStringArray( R.array.display_reminder_units );
        ReminderUnitAdapter unitAdapter =
            new ReminderUnitAdapter( this, displayUnits);
        adapter.setDropDownViewResource( R.layout.simple_spinner_item );
        unitSpinner.setAdapter( unitAdapter );

        // [ボタン] 完了
        doneButton.setOnClickListener( new ReminderClickListener( this ) );
        hiddenButton.setVisibility( View.INVISIBLE );
        // アラームの種類
        final int[] intReminderMethods =
            getResources().getIntArray( R.array.int_reminder_methods );
        // Linear search for the method code; the loop leaves index at the array length when
        // nothing matches.
        int index = 0;
        for ( index = 0; index < intReminderMethods.length; index++ ) {
            if ( reminderMethod == intReminderMethods[index] ) {
                break;
            }
        } // for index
        if ( index == intReminderMethods.length ) {
            // 見つからない場合は先頭の値を使う
            index = 0;
        }
        methodSpinner.setSelection( index );
        // 時間: 単位による設定 (0:分, 1:時間, 2:日, 3:週)
        if ( reminderMinutes == 0 ) {
            unitSpinner.setSelection( 0 );
            amountSpinner.setSelection( reminderMinutes );
        } else if ( reminderMinutes % 10080 == 0 ) {
            // Units are tried from largest to smallest, so the largest unit that divides evenly
            // wins: 20160 gives 2 weeks, 2880 gives 2 days, 120 gives 2 hours and 90 stays 90
            // minutes.
            unitSpinner.setSelection( 3 );
            amountSpinner.setSelection( reminderMinutes / 10080 );
        } else if ( reminderMinutes % 1440 == 0 ) {
            unitSpinner.setSelection( 2 );
            amountSpinner.setSelection( reminderMinutes / 1440 );
        } else if ( reminderMinutes % 60 == 0 ) {
            unitSpinner.setSelection( 1 );
            amountSpinner.setSelection( reminderMinutes / 60 );
        } else {
            // それ以外の場合は単位を分にする
            unitSpinner.setSelection( 0 );
            amountSpinner.setSelection( reminderMinutes );
        }
    } // onCreate

    //---- Event Life Cycle ----
    @Override
    public final void onStart() {
        // Notifies the application on each start.
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted( this );
    }

    //---- Utility Method ----
    // メインに戻る直前の動作
    public final void saveAndFinish() {
        // 表示データの取り出し
        // アラーム種類のインデックスの取り出し
        final int[] intReminderMethods =
            getResources().getIntArray( R.array.int_reminder_methods );
        // pos indexes int_reminder_methods directly, so that array needs at least as many entries
        // as display_reminder_methods.
        int pos = methodSpinner.getSelectedItemPosition();
        int displayReminderMethod = intReminderMethods[pos];
        // 時間
        int displayReminderAmount = amountSpinner.getSelectedItemPosition();
        // 時間の単位
        int pos1 = unitSpinner.getSelectedItemPosition();
        // Position 0 means minutes and leaves the amount as is; the factors are 60 per hour, 1440
        // per day and 10080 per week. Example: amount 3 with unit 2 gives 4320 minutes.
        switch ( pos1 ) {
        case 1: // 時間
            displayReminderAmount *= 60;
            break;
        case 2: // 日
            displayReminderAmount *= 1440;
            break;
        case 3: // 週
            displayReminderAmount *= 10080;
            break;
        } // switch
        // 時間のチェック (4週間まで)
        if ( displayReminderAmount > 40320 ) {
            // 警告メッセージを表示
            AlertDialog.Builder alertBuilder =
                new AlertDialog.Builder( this );
            // 40320 is four weeks in minutes; 5 weeks gives 50400, shows this dialog and sets no
            // result, so the screen stays open for correction.
            alertBuilder.setTitle( R.string.alert_title_caution );
            alertBuilder.setMessage( R.string.overweek_problem_event_edit_clock );
            // A null listener means OK only dismisses the dialog.
            alertBuilder.setPositiveButton( R.string.ok, null );
            alertBuilder.show();
        } else {
            // インテントを作成
            Intent intent = new Intent();
            // The index is returned as received, -1 included.
            intent.putExtra( "reminder_index", reminderIndex );
            intent.putExtra( "reminder_method", displayReminderMethod );
            intent.putExtra( "reminder_minutes", displayReminderAmount );
            // インテントを設定
            setResult( Activity.RESULT_OK, intent );
            // メインに戻る
            finish();
        }
    } // saveAndFinish

    //---- Class ----
    public static final class ReminderUnitAdapter
        extends ArrayAdapter
    {
        // 表示する項目の配列 (null の場合は 0〜59 の数値)
        public final String[] items;
        /**
         * Items come from the getCount and getItem overrides rather than a list given to
         * ArrayAdapter; the base class's view code still asks getItem(position) for each row.
         */
        public ReminderUnitAdapter(
            EditEventOptionsReminderActivity activity,
            String[] items )
        {
            super( activity, R.layout.simple_spinner_item );
            this.items = items;
        }
        @Override
        public int getCount() {
            if ( items == null ) {
                return 60;
            } else {
                return items.length;
            }
        }
        @Override
        public Object getItem(
            int position )
        {
            if ( items == null ) {
                return String.valueOf( position );
            } else if ( position >= 0 && position < items.length ) {
                return items[position];
            } else {
                // Positions outside the array return an empty string instead of throwing.
                return "";
            }
        }
    } // static final class

} // class EditEventOptionsReminderActivity extends Activity
