package jp.co.gartalin.refills.setting;

import E.F_2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;

public class SelectTimeZoneActivity extends AppCompatActivity implements SelectTimeZoneFragment.TimeZoneSelectionListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_timezone);

        // システムバーのインセット分のパディングを設定
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            android.view.View rootView = getWindow().getDecorView();
            F_2.d_2.u(rootView, (view, insets) -> {
                view.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
                return insets.a.c();
            });
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((RefillsApplication) getApplication()).registerActivity(SelectTimeZoneActivity.this);
    }
}
