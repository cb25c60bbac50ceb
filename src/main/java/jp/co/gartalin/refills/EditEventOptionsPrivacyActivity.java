/*
 * Lets the user pick one of three visibility values for an event and returns the choice at once.
 * onCreate reads the current value from the "visibility" extra, ties each radio button to one
 * entry of visibility_values, checks the button whose value matches and labels the buttons from
 * display_visibility. A tap on any radio button stores its value, sets RESULT_OK with it under the
 * same key and finishes. The visible button is labelled as cancel and handed to
 * PrivacyCancelClickListener; the invisible one gets PrivacySaveClickListener.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;
import app.ui.PrivacyCancelClickListener;
import app.ui.PrivacySaveClickListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;


public class EditEventOptionsPrivacyActivity
    extends Activity
{
    //---- Constants and Variables ----
    //---- Variables ----
    public int visibility = 0; // 公開設定
    public TextView titleView = null;
    public Button doneButton = null; // 完了
    public Button hiddenButton = null; // 隠れボタン
    public RadioButton publicRadio = null; // 公開
    public RadioButton privateRadio = null; // 非公開
    public RadioButton confidentialRadio = null; // 秘密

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

        // Content
        setContentView( R.layout.edit_event_options_privacy_layout );

        // Pad the root view by the window insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            View root = getWindow().getDecorView();
            PrivacyInsetsListener listener = new PrivacyInsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        }

        // IntentGet
        Intent intent = getIntent();
        // A missing extra reads as 0, which is then looked up in visibility_values like any other
        // value.
        visibility = intent.getIntExtra( "visibility", 0 );
        // LayoutGet
        titleView = (TextView) findViewById( R.id.titleview );
        doneButton = (Button) findViewById( R.id.donebutton );
        hiddenButton = (Button) findViewById( R.id.hiddenbutton );
        // [タイトル]
        titleView.setText( R.string.eventoptions_title );
        // [完了] ボタン
        doneButton.setText( R.string.cancelbutton );
        // With no onBackPressed override here, back returns the default RESULT_CANCELED unless a
        // result was already set.
        doneButton.setOnClickListener( new PrivacyCancelClickListener( this ) );
        // [隠れボタン]
        hiddenButton.setText( R.string.update_application_setting );
        hiddenButton.setVisibility( View.INVISIBLE );
        hiddenButton.setOnClickListener( new PrivacySaveClickListener( this ) );

        // ラジオボタングループ
        RadioGroup radioGroup = (RadioGroup) findViewById( R.id.privacy_radiogroup );
        // ラジオボタン
        publicRadio = (RadioButton) findViewById( R.id.radio_public );
        privateRadio = (RadioButton) findViewById( R.id.radio_private );
        confidentialRadio = (RadioButton) findViewById( R.id.radio_confidential );
        // ラジオボタンにリスナーを登録
        final int[] visibilityValues =
            getResources().getIntArray( R.array.visibility_values );
        VisibilityClickListener listener = null;
        // public
        listener = new VisibilityClickListener( visibilityValues[0] );
        publicRadio.setOnClickListener( listener );
        // private
        listener = new VisibilityClickListener( visibilityValues[1] );
        privateRadio.setOnClickListener( listener );
        // confidential
        listener = new VisibilityClickListener( visibilityValues[2] );
        confidentialRadio.setOnClickListener( listener );
        // 現在のvisibilityが選択されているようにする
        int currentVisibility = visibility;
        final int[] values = getResources().getIntArray( R.array.visibility_values );
        String[] displayVisibility =
            getResources().getStringArray( R.array.display_visibility );
        int index;
        // The empty-bodied loop stops at the first match, leaving index equal to values.length
        // when the value is absent.
        for ( index = 0; index < values.length && values[index] != currentVisibility; index++ ) {
        }
        // The switch has no default, so an absent value, or a match beyond position 2, checks no
        // button; with a three-entry array and an unknown value, index is 3 and all three stay
        // unchecked.
        switch ( index ) {
        case 0:
            publicRadio.setChecked( true );
            break;
        case 1:
            privateRadio.setChecked( true );
            break;
        case 2:
            confidentialRadio.setChecked( true );
            break;
        } // switch
        // display_visibility must list its labels in the same order as visibility_values.
        publicRadio.setText( displayVisibility[0] );
        privateRadio.setText( displayVisibility[1] );
        confidentialRadio.setText( displayVisibility[2] );
    } // onCreate

    //---- Event Life Cycle ----
    @Override
    public final void onStart() {
        // Notifies the application on each start.
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted( this );
    } // onStart

    //---- Listener ----
    // Button Click
    public final class VisibilityClickListener
        implements View.OnClickListener
    {
        // 公開設定
        public final int visibility;
        /**
         * Each listener captures one fixed value when onCreate builds it.
         */
        public VisibilityClickListener(
            int visibility )
        {
            this.visibility = visibility;
        }
        @Override
        public void onClick(
            View view )
        {
            // The choice commits in a single tap: the outer field is updated, the result set and
            // the activity finished, with no confirm step.
            EditEventOptionsPrivacyActivity.this.visibility = visibility;
            Intent intent = new Intent();
            intent.putExtra( "visibility", EditEventOptionsPrivacyActivity.this.visibility );
            EditEventOptionsPrivacyActivity.this.setResult( Activity.RESULT_OK, intent );
            EditEventOptionsPrivacyActivity.this.finish();
        }
    } // final class VisibilityClickListener
} // class EditEventOptionsPrivacyActivity extends Activity
