/*
 * Inflates the event list layout and forces the soft keyboard to stay hidden whenever this window
 * has focus. The list itself comes from the layout.
 */
package jp.co.gartalin.refills.calendar.event;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.gartalin.refills.R;

/**
 * イベント一覧画面<br>
 * 
 */
public class EventListActivity extends AppCompatActivity implements EventListFragment.OnEventSelectedListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);

        // ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

}
