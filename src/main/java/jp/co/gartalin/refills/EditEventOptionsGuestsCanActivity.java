/*
 * Shows three guest-permission flags from the launching intent as checkboxes and, when the user
 * presses back, returns their checked states as RESULT_OK extras under the same three keys.
 * onCreate reads the extras, wires the views and listeners, and only then applies the starting
 * check states, so the modify listener already reacts to the starting values. Checking the modify
 * box checks and disables the other two; unchecking it only re-enables them. The done button is
 * handed to GuestsCanClickListener together with this activity.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;
import app.ui.GuestsCanClickListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;


public class EditEventOptionsGuestsCanActivity
    extends    Activity
{
    //---- Constants and Variables ----
    //---- Constants ----
    public final static int DEFAULT_INT = 0;
    // Variables
    public boolean canModify = false;               // 更新可否
    /**
     * Like canModify above and canSeeGuests below, this only holds the value passed in; box
     * changes are never written back here, and saveAndFinish reads the checkboxes instead.
     */
    public boolean canInviteOthers = false;         // 招待可否
    public boolean canSeeGuests = false;            // 出席者確認可否
    public TextView titleView = null;
    public Button doneButton = null;
    public Button hiddenButton = null;
    public CheckBox modifyCheckBox = null;
    public CheckBox inviteCheckBox = null;
    public CheckBox seeGuestsCheckBox = null;

    //---- UI Control Event ----
    @Override
    public final void onBackPressed() {
        // Back does not cancel: it always returns RESULT_OK with the current checkbox states.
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
        // Keeps the soft keyboard hidden whenever the window gets focus.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        // Layout
        setContentView( R.layout.edit_event_options_guests_can_layout );

        // Pad the root view by the window insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The insets listener goes on the decor view only on API 34 and above; older versions
            // keep the layout's own padding.
            View root = getWindow().getDecorView();
            GuestsCanInsetsListener listener = new GuestsCanInsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        }

        // IntentGet
        Intent intent = getIntent();
        // Each missing extra reads as false; the keys match the ones saveAndFinish writes back.
        canModify = intent.getBooleanExtra( "guests_can_modify", false );
        canInviteOthers = intent.getBooleanExtra( "guests_can_invite_others", false );
        canSeeGuests = intent.getBooleanExtra( "guests_can_see_guests", false );
        // LayoutGet
        titleView = (TextView) findViewById( R.id.titleview );
        doneButton = (Button) findViewById( R.id.donebutton );
        hiddenButton = (Button) findViewById( R.id.hiddenbutton );
        // [タイトル]
        titleView.setText( R.string.eventoptions_guestscan );
        // [完了] ボタン
        doneButton.setText( R.string.updatebutton );
        doneButton.setOnClickListener( new GuestsCanClickListener( this ) );
        // [隠れボタン]
        hiddenButton.setText( R.string.save_application_setting );
        // INVISIBLE hides the button but keeps its space in the layout; it gets no click listener
        // here.
        hiddenButton.setVisibility( View.INVISIBLE );

        LinearLayout guestsCanLayout = (LinearLayout) findViewById( R.id.guestscan_layout );
        // チェックボックス
        modifyCheckBox = (CheckBox) findViewById( R.id.guestscan_modify_checkbox );
        inviteCheckBox = (CheckBox) findViewById( R.id.guestscan_invite_checkbox );
        seeGuestsCheckBox = (CheckBox) findViewById( R.id.guestscan_see_checkbox );
        // Listeners go on before the setChecked calls below, and CompoundButton fires them only
        // when the state actually changes, so the modify listener runs at startup only if
        // canModify is true.
        modifyCheckBox.setOnCheckedChangeListener( (CompoundButton.OnCheckedChangeListener) new ModifyCheckListener() );
        inviteCheckBox.setOnCheckedChangeListener( (CompoundButton.OnCheckedChangeListener) new InviteCheckListener() );
        seeGuestsCheckBox.setOnCheckedChangeListener( (CompoundButton.OnCheckedChangeListener) new SeeGuestsCheckListener() );
        // チェック状態設定
        modifyCheckBox.setChecked( canModify );
        inviteCheckBox.setChecked( canInviteOthers );
        seeGuestsCheckBox.setChecked( canSeeGuests );
    } // onCreate

    //---- Event Life Cycle ----
    @Override
    public final void onStart() {
        // Reports each start to the application object, including returns from the background.
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted( this );
    }

    //---- Utility Method ----
    public final void saveAndFinish() {
        // インテントを作成
        Intent intent = new Intent();
        // Values come from the boxes' live state, so changes made by the listeners are what the
        // caller receives.
        intent.putExtra( "guests_can_modify", modifyCheckBox.isChecked() );
        intent.putExtra( "guests_can_invite_others", inviteCheckBox.isChecked() );
        intent.putExtra( "guests_can_see_guests", seeGuestsCheckBox.isChecked() );
        // インテントを設定
        setResult( Activity.RESULT_OK, intent );
        // メインに戻る
        finish();
    } // saveAndFinish

    //---- Listener ----
    // Event: 更新可否 checked
    public final class ModifyCheckListener
        implements CompoundButton.OnCheckedChangeListener
    {
        // Click
        @Override
        public void onCheckedChanged(
            CompoundButton button, boolean isChecked )
        {
            // While modify is checked, the other two boxes are forced checked and disabled so the
            // user cannot clear them.
            if ( isChecked ) {
                inviteCheckBox.setEnabled( false );
                inviteCheckBox.setChecked( true );
                seeGuestsCheckBox.setEnabled( false );
                seeGuestsCheckBox.setChecked( true );
            } else {
                // Unchecking modify only re-enables the two boxes; they stay checked until the
                // user clears them.
                inviteCheckBox.setEnabled( true );
                seeGuestsCheckBox.setEnabled( true );
            }
        }
    } // final class ModifyCheckListener

    // Event: 招待可否 checked
    public final class InviteCheckListener
        implements CompoundButton.OnCheckedChangeListener
    {
        // Click
        @Override
        public void onCheckedChanged(
            CompoundButton button, boolean isChecked )
        {
        }
    } // final class InviteCheckListener

    // Event: 出席者確認可否 checked
    public final class SeeGuestsCheckListener
        implements CompoundButton.OnCheckedChangeListener
    {
        // Click
        @Override
        public void onCheckedChanged(
            CompoundButton button, boolean isChecked )
        {
        }
    } // final class SeeGuestsCheckListener
    
}
