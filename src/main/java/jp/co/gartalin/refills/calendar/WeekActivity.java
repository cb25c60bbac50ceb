/*
 * Week view: a ViewPager where page p starts on Julian day WEEKDAY_JULIAN_DAYS[w] + 7p, w being
 * the week start day from settings, up to the week holding MAX_JULIAN_DAY. setSelectedDate maps a
 * date to its week page and asks the current DayPageFragment to select the day. onPageSelected
 * clears fragment selections and sets displayTime to the page's first day, clamped to the
 * supported range, before calling onTimeChanged. Each method reads the week start day from
 * settings itself, so all share one page numbering only while that setting stays the same.
 */
package jp.co.gartalin.refills.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import listeners.WeekButtonClickListener;
import listeners.WeekButtonLongClickListener;
import pager.FragmentArgsPagerAdapter;

public class WeekActivity extends CalendarBaseActivity implements DayPageFragment.WeekPickListener {
	public final static int ZERO_OFFSET;
	static {
		ZERO_OFFSET = 0;
	}
	
	/**
	 * Inner rather than static, because it reads the activity's settings.
	 */
	public final class WeekPagerAdapter extends FragmentArgsPagerAdapter {
		public int weekCount = 0;
		
		public WeekPagerAdapter(FragmentManager fm) {
			super(fm);
			
			int julianDay = WeekActivity.ZERO_OFFSET;
			int weekday = WeekActivity.this.settings.getWeekStartDay();
			int jday = CalendarFragment.WEEKDAY_JULIAN_DAYS[weekday];
			
			// Counts the pages whose first day is at most MAX_JULIAN_DAY: if MAX_JULIAN_DAY - jday
			// is 13, 13 / 7 + 1 gives 2 pages, starting at jday and jday + 7. It is computed once,
			// when the adapter is built.
			this.weekCount = (CalendarFragment.MAX_JULIAN_DAY - jday) / 7 + 1;
		}
		@Override
		public int getCount() {
			return weekCount;
		}
		@Override
		public Fragment createFragment(int position) {
			// Builds the same fragment for every position; the page's day is set only in
			// createArguments.
			return DayPageFragment.newInstance(Time.EPOCH_JULIAN_DAY, -1, false);
		}
		@Override
		public Bundle createArguments(int position) {
			int julianDay = WeekActivity.ZERO_OFFSET;
			
			int weekday = WeekActivity.this.settings.getWeekStartDay();
			int jday = CalendarFragment.WEEKDAY_JULIAN_DAYS[weekday];
			
			// Page p starts p whole weeks after jday.
			julianDay = position * 7 + jday;
			
			Bundle args = new Bundle();
			args.putInt("fragment_args_julian_day", julianDay);
			args.putBoolean("fragment_args_preview_mode", false);
			return args;
		}
	}
	
	public WeekPagerAdapter pagerAdapter;
	
	@Override
	public void setSelectedDate(boolean smoothScroll, int year, int month, int day) {
		int weekday = this.settings.getWeekStartDay();
		int jday = CalendarFragment.WEEKDAY_JULIAN_DAYS[weekday];
		
		Time start = new Time();
		start.set(day, month, year);
		// normalize returns the millis and fills in gmtoff, and getJulianDay uses both.
		int julianDay = Time.getJulianDay( start.normalize(true), start.gmtoff );
		
		// Integer division picks the week holding the day: jday + 10 gives page 1, which starts at
		// jday + 7. Days up to six before jday also give 0, because Java division truncates toward
		// zero.
		int position = (julianDay-jday) / 7;
		this.viewPager.setCurrentItem(position, smoothScroll);
		
		Fragment fragment = this.pagerAdapter.currentFragment;
		if (fragment instanceof DayPageFragment) {
			( (DayPageFragment)fragment ).selectDate(year, month, day);
		}
		
		this.setDate(year, month, day);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_week);
		
		placeholderView = this.findViewById(R.id.week_placeholder);
		// The activity is the global layout listener; onDestroy removes it.
		placeholderView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		this.bindViews();
		
		this.weekLayout.setBackgroundResource(R.drawable.nav_week_selected);
		
		this.weekLayout.setOnClickListener( new WeekButtonClickListener(this) );
		
		this.weekLayout.setOnLongClickListener( new WeekButtonLongClickListener(this) );
		
		FragmentManager manager = this.getSupportFragmentManager();
		
		this.calendarListFragment = (CalendarListFragment) manager.findFragmentById(R.id.week_list_fragment);
		
		this.viewPager = (ViewPager)this.findViewById(R.id.week_pager);
		this.viewPager.setOnPageChangeListener(this);
		int pageMargin = getResources().getDimensionPixelSize(R.dimen.calendar_page_margin);
		this.viewPager.setPageMargin(pageMargin);
		
		// -1 matches no page, so the first onPageSelected call always runs.
		this.lastPosition = -1;
		// Built after bindViews and before setAdapter, because onPageSelected reads its fragment
		// list.
		this.pagerAdapter = new WeekPagerAdapter(manager);
		this.viewPager.setAdapter(pagerAdapter);
		
		AdView adView = (AdView)this.findViewById(R.id.week_ad_view);
		if (adView != null ) {
			adView.setVisibility(View.VISIBLE);
			AdRequest.Builder builder = new AdRequest.Builder();
			String[] devices = getResources().getStringArray(R.array.test_device_ids);
			for (String device : devices) {
			}
			adView.loadAd( builder.build() );
		}
		
		Time displayTime = this.getDisplayTime();
		int year = displayTime.year;
		int month = displayTime.month;
		int day = displayTime.monthDay;
		this.setSelectedDate(false, year, month, day);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		placeholderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Time displayTime = this.getDisplayTime();
		int year = displayTime.year;
		int month = displayTime.month;
		int day = displayTime.monthDay;
		this.setSelectedDate(false, year, month, day);
	}
	@Override
	public void onResume() {
		super.onResume();
		// 2 marks the week screen.
		this.settings.setLastScreenId(2);
	}
	@Override
	public void onStart() {
		super.onStart();
		
		RefillsApplication application = (RefillsApplication) this.getApplication();
		application.notifyActivityStarted(this);
	}
	
	@Override
	public void onPageSelected(int position) {
		if (this.lastPosition != position) {
			ArrayList<Fragment> fragments = this.pagerAdapter.getFragments();
			for (Fragment fragment : fragments) {
				if (fragment instanceof DayPageFragment) {
					( (DayPageFragment)fragment ).clearSelection();
				}
			}
			
			int weekday = this.settings.getWeekStartDay();
			// First day of the page, by the same formula createArguments uses.
			int julianDay = CalendarFragment.WEEKDAY_JULIAN_DAYS[weekday] + position * 7;
			// clamp to the range 1970-01-01 .. JULIAN_END_DAY
			if (julianDay < Time.EPOCH_JULIAN_DAY) {
				julianDay = Time.EPOCH_JULIAN_DAY;
			}
			if (CalendarFragment.MAX_JULIAN_DAY < julianDay) {
				julianDay = CalendarFragment.MAX_JULIAN_DAY;
			}
			
			// displayTime is created on first use.
			if (this.displayTime == null) {
				this.displayTime = new Time();
			}
			this.displayTime.setJulianDay(julianDay);
			this.onTimeChanged();
			
			this.lastPosition = position;
		}
	}
}
