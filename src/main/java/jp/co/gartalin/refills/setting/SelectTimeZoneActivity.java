/*
 * Hosts the time zone selection screen and reports a change back to its caller. When a
 * SelectTimeZoneFragment calls onTimeZoneChanged through its TimeZoneChangeListener, the activity
 * sets RESULT_OK, which the caller receives when this activity finishes.
 */
package jp.co.gartalin.refills.setting;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;

public class SelectTimeZoneActivity extends AppCompatActivity implements SelectTimeZoneFragment.TimeZoneChangeListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_timezone);

        // システムバーのインセット分のパディングを設定
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            android.view.View rootView = getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            });
        }
    }

    /**
     * Only the result code is set here; the activity keeps running, and the caller sees RESULT_OK
     * whenever it does finish.
     */
    @Override
    public final void onTimeZoneChanged() {
        // The caller learns that the calendar time zone was changed here.
        setResult(RESULT_OK);
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted(SelectTimeZoneActivity.this);
    }
}
