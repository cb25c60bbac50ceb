/*
 * Lets the user choose opaque or transparent for an event and returns the choice at once. onCreate
 * reads the "transparency" extra, ties the two radio buttons to the first two entries of
 * transparency_values, checks one of them and labels them from display_transparency. Tapping
 * either button stores its value, sets RESULT_OK with it under the same key and finishes. The
 * visible button is labelled as cancel and handed to TransparencyCancelClickListener; the
 * invisible one gets TransparencyOkClickListener.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;
import app.ui.TransparencyCancelClickListener;
import app.ui.TransparencyOkClickListener;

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


public class EditEventOptionsTransparencyActivity
    extends Activity
{
    //---- Constants and Variables ----
    //---- Variables ----
    public int transparency = 0; // 透明度設定
    public TextView titleView = null;
    public Button doneButton = null; // 完了
    public Button hiddenButton = null; // 隠れボタン
    public RadioButton opaqueRadio = null; // 非透明
    public RadioButton transparentRadio = null; // 透明
    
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

        setContentView( R.layout.edit_event_options_transparency_layout );

        // Pad the root view by the window insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            View root = getWindow().getDecorView();
            TransparencyInsetsListener listener = new TransparencyInsetsListener();
            ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        }

        // IntentGet
        Intent intent = getIntent();
        // A missing extra reads as 0, which is then looked up in transparency_values.
        transparency = intent.getIntExtra( "transparency", 0 );
        // LayoutGet
        titleView = (TextView) findViewById( R.id.titleview );
        doneButton = (Button) findViewById( R.id.donebutton );
        hiddenButton = (Button) findViewById( R.id.hiddenbutton );
        // [タイトル]
        titleView.setText( R.string.eventoptions_title );
        // [完了] ボタン
        doneButton.setText( R.string.cancelbutton );
        // With no onBackPressed override, back returns the default RESULT_CANCELED unless a result
        // was already set.
        doneButton.setOnClickListener( new TransparencyCancelClickListener( this ) );
        // [隠れボタン]
        hiddenButton.setText( R.string.update_application_setting );
        hiddenButton.setVisibility( View.INVISIBLE );
        hiddenButton.setOnClickListener( new TransparencyOkClickListener( this ) );

        // ラジオボタングループ
        RadioGroup radioGroup = (RadioGroup) findViewById( R.id.transparency_radiogroup );
        // ラジオボタン
        opaqueRadio = (RadioButton) findViewById( R.id.radio_opaque );
        transparentRadio = (RadioButton) findViewById( R.id.radio_transparent );
        // ラジオボタンにリスナーを登録
        final int[] transparencyValues =
            getResources().getIntArray( R.array.transparency_values );
        // transparency_values needs at least two entries: [0] is opaque and [1] is transparent.
        TransparencyClickListener listener = null;
        // 非透明
        listener = new TransparencyClickListener( transparencyValues[0] );
        opaqueRadio.setOnClickListener( listener );
        // 透明
        listener = new TransparencyClickListener( transparencyValues[1] );
        transparentRadio.setOnClickListener( listener );
        // 現在のtransparencyが選択されているようにする
        int currentTransparency = transparency;
        final int[] values = getResources().getIntArray( R.array.transparency_values );
        String[] displayTransparency =
            getResources().getStringArray( R.array.display_transparency );
        int index;
        // The empty-bodied loop stops at the first match or at values.length.
        for ( index = 0; index < values.length && values[index] != currentTransparency; index++ ) {
        }
        // Unlike the privacy screen, one button is always checked here: with two values and an
        // unknown current value, index is 2 and transparent is checked.
        if ( index != 0 ) {
            // 先頭以外 (見つからない場合も含む) は透明
            transparentRadio.setChecked( true );
        } else {
            opaqueRadio.setChecked( true );
        }
        // display_transparency must list its labels in the same order as transparency_values.
        opaqueRadio.setText( displayTransparency[0] );
        transparentRadio.setText( displayTransparency[1] );
    }

    //---- Event Life Cycle ----
    @Override
    public final void onStart() {
        // Notifies the application on each start.
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted( this );
    }

    //---- Listener ----
    // Button Click
    public final class TransparencyClickListener
        implements View.OnClickListener
    {
        // 透明度設定
        public final int transparency;
        /**
         * Each listener holds one fixed value set when onCreate creates it.
         */
        public TransparencyClickListener(
            int transparency )
        {
            this.transparency = transparency;
        }
        @Override
        public void onClick(
            View view )
        {
            // The choice commits in the same tap: field updated, result set, activity finished.
            EditEventOptionsTransparencyActivity.this.transparency = transparency;
            Intent intent = new Intent();
            intent.putExtra( "transparency", EditEventOptionsTransparencyActivity.this.transparency );
            EditEventOptionsTransparencyActivity.this.setResult( Activity.RESULT_OK, intent );
            EditEventOptionsTransparencyActivity.this.finish();
        }
    } // final class TransparencyClickListener

}
