/*
 * Loads the AppSettings for this activity in onCreate and keeps its primary and secondary
 * typefaces as regularFont and boldFont. The other public fields start at fixed values (eventId
 * and action at -1, accessLevel at 100, the rest null or false) and nothing in this class reads or
 * changes them. onPause and onResume only call through to Activity.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import jp.co.gartalin.refills.AppSettings;

/**
 * The typefaces and settings stay null until onCreate runs. Code that reads them earlier gets
 * null.
 */
public class TypefaceActivity extends Activity {
    public final RefTime model = new RefTime();
    public long eventId = -1;
    public long action = -1;
    public boolean dirty = false;
    public int accessLevel = 100;
    public String text = null;
    public AppSettings settings = null;
    public TextView labelView = null;
    public RadioGroup choiceGroup = null;
    public RadioButton choiceA = null;
    public RadioButton choiceB = null;
    public RadioButton choiceC = null;
    public RadioButton choiceD = null;
    public Button okButton = null;
    public Button cancelButton = null;
    public Typeface regularFont = null;
    public Typeface boldFont = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires super.onCreate to be called and throws SuperNotCalledException if it is
        // not.
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(this);
        regularFont = settings.getPrimaryTypeface();
        boldFont = settings.getSecondaryTypeface();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
}
