/*
 * Shows how a catalog would look before it is chosen, and returns the choice to the caller. The
 * catalog id and package arrive as intent extras. Confirming sends the same two extras back with
 * RESULT_OK, cancelling sends RESULT_CANCELED, and either way the activity finishes. A ViewPager
 * holds four fragments (day, week, month and task list), each built by PreviewPagerAdapter from
 * today's date and the catalog id.
 */
package jp.co.gartalin.refills.setting;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.AppSettings;
import jp.co.gartalin.refills.calendar.CalendarFragment2;
import jp.co.gartalin.refills.calendar.DayPageFragment;
import jp.co.gartalin.refills.calendar.MonthFragment;
import jp.co.gartalin.refills.task.TaskListFragment;

public class CatalogPreviewActivity extends FragmentActivity {

    public Typeface typeface = null;
    public TextView titleView = null;
    public Button cancelButton = null;
    public Button confirmButton = null;
    
    public ViewPager pager = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_preview);

        // システムバーのインセット分のパディングを設定
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            android.view.View rootView = getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            });
        }

        // Defaults to -1 when the extra is missing; both values are only passed on, into the pager
        // and back in the confirm result.
        final int catalogId = getIntent().getIntExtra("intent_key_preview_id", -1);
        final String packageName = getIntent().getStringExtra("intent_key_preview_catalog_package_name");

        // 設定値の取得
        final AppSettings prefs = AppSettings.getInstance(getApplicationContext());
        typeface = prefs.getPrimaryTypeface();

        // ----------------------------------------
        // タイトルテキスト
        
        titleView = (TextView) findViewById(R.id.TextView_PreviewTitle);
        titleView.setText(R.string.title_confirm);
        titleView.setTypeface(typeface);
        
        // ----------------------------------------
        // 決定／キャンセルボタンリスナー

        final View.OnClickListener listener = new View.OnClickListener() {
            
            @SuppressWarnings("unused")
			@Override
            public final void onClick(View v) {
                
                final Intent intent;
                
                // Both buttons share this listener and are told apart by view id; any other id
                // sets no result, and finish still runs below.
                switch (v.getId()) {
                    
                    case R.id.Button_Cancel:
                        
                        intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        
                        break;

                    case R.id.Button_Confirm:
                        
                        intent = new Intent();
                        // Sends back the extras under the same keys the list fragment reads for
                        // request code 1.
                        intent.putExtra("intent_key_preview_id", catalogId);
                        intent.putExtra("intent_key_preview_catalog_package_name", packageName);
                        setResult(RESULT_OK, intent);
                        
                        break;
                }
                CatalogPreviewActivity.this.finish();
            }
        };

        confirmButton = (Button) findViewById(R.id.Button_Confirm);
        confirmButton.setText(R.string.string_confirm);
        confirmButton.setTypeface(typeface);
        confirmButton.setOnClickListener(listener);

        cancelButton = (Button) findViewById(R.id.Button_Cancel);
        cancelButton.setText(R.string.string_cancel);
        cancelButton.setTypeface(typeface);
        cancelButton.setOnClickListener(listener);
        
        // ----------------------------------------
        // ページャー

        pager = (ViewPager) findViewById(R.id.viewpager);
        final FragmentManager fm = getSupportFragmentManager();
        final PreviewPagerAdapter adapter = new PreviewPagerAdapter(fm);
        
        final Time time = new Time();
        time.setToNow();
        final long dateToday = System.currentTimeMillis();
        // gmtoff is the local offset from UTC in seconds, which getJulianDay uses to place the
        // current instant on the local calendar day.
        final long offset = time.gmtoff;

        // 各 Fragment に渡すユリウス日の設定
        adapter.julianDay = Time.getJulianDay(dateToday, offset);
        adapter.year = time.year;
        // Time.month counts from 0, so January is 0.
        adapter.month = time.month;

        // カタログの設定
        adapter.catalogId = catalogId;

        // アダプタのセット
        pager.setAdapter(adapter);

        // ページマージンの設定
        final Resources res = getResources();
        final int pageMarginResId = R.dimen.page_margin;
        final int pageMargin = res.getDimensionPixelSize(pageMarginResId);
        pager.setPageMargin(pageMargin);
        
        // 初期選択ページの指定
        final int initialItem = 1;
        final boolean smoothScroll = false;
        // Page 1, the week view, is shown first, without an animated scroll.
        pager.setCurrentItem(initialItem, smoothScroll);
        
        // 先読み（保持）オフスクリーン数の指定
        final int offscreenPageLimit = 4;
        // A limit of 4 exceeds the other three pages, so all four fragments stay created while
        // swiping.
        pager.setOffscreenPageLimit(offscreenPageLimit);
    }
    
    @Override
	public final void onDestroy() {

		super.onDestroy();
        RefillsApplication.unbindDrawables(findViewById(R.id.RelativeLayout_CatalogPreview));
	}

    @Override
    public final void onStart() {
        super.onStart();
        ((RefillsApplication) getApplication()).notifyActivityStarted(CatalogPreviewActivity.this);
    }

    /**
     * カタログ確認タブ用ページャーアダプタ
     */
    public static final class PreviewPagerAdapter extends FragmentPagerAdapter {

        // カタログ ID
        public int catalogId;

        // スケジュール・カレンダーのためのユリウス日
        public int julianDay = 0;

        // 月カレンダーのための西暦・月
        public int year = 0;
        public int month = 0;

        /**
         * コンストラクタ
         * @param fm 親アクティビティのフラグメントマネージャ
         */
    	public PreviewPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // Fixed at four pages; getItem covers positions 0 to 3, so the two must change
            // together.
            return 4;
        }

        @Override
        public final Fragment getItem(int position) {

            Fragment ret = null;

            // FragmentPagerAdapter calls this only when no fragment exists yet for a position.
            // Every preview fragment gets the catalog id and a true flag.
            switch (position) {

                case 0:
                	// デイリースケジュール
                    ret = DayPageFragment.newInstance(julianDay, catalogId, true);

					break;

                case 1:
                	// 週間スケジュール
                	ret = CalendarFragment2.newInstance(julianDay, catalogId, true);

                    break;

                case 2:
                	// 月間スケジュール
                	ret = MonthFragment.newInstance(true, year, month, catalogId);

                    break;

                case 3:
                	// タスクリスト
                	ret = TaskListFragment.newInstance(-2L, 0, 2, true, catalogId);

                    break;
            }

        	// Positions outside 0 to 3 return null.
        	return ret;
        }
    }
}
