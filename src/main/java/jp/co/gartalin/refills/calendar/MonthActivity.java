/*
 * Month view: a ViewPager of 792 month pages, where page p is the p-th month after January 1970,
 * the same numbering CalendarListFragment uses for its rows. setSelectedDate turns a year and
 * zero-based month into a page, moves the pager and asks the current MonthFragment to select the
 * day. onPageSelected clears selections in every held fragment and sets the date to the 1st of the
 * shown month. onMonthPicked lets a fragment move the pager to another month.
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
import listeners.MonthButtonClickListener;
import listeners.MonthButtonLongClickListener;
import pager.FragmentArgsPagerAdapter;

public class MonthActivity extends CalendarBaseActivity implements MonthFragment.MonthPickListener {
	public final static class MonthPagerAdapter extends FragmentArgsPagerAdapter {
		public MonthPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return 792;
		}
		@Override
		public Fragment createFragment(int position) {
			// Builds the same fragment for every position; only createArguments depends on the
			// position.
			return MonthFragment.newInstance(false, 1970, 0, -1);
		}
		@Override
		public Bundle createArguments(int position) {
			// UTC makes millisecond 0 fall on January 1, 1970; in a local zone west of UTC it
			// would be December 31, 1969, and every page would be a month early.
			Time date = new Time("UTC");
			date.set(0); // 1970-01-01 00:00 UTC
			date.month += position;
			// normalize carries months past 11 into the year: position 25 gives month 25, which
			// becomes 1972, month 1.
			date.normalize(true);
			Bundle args = new Bundle();
			args.putInt("fragment_args_year", date.year);
			args.putInt("fragment_args_month", date.month);
			args.putBoolean("fragment_args_preview_mode", false);
			return args;
		}
	}
	
	public MonthPagerAdapter pagerAdapter;
	
	@Override
	public void setSelectedDate(boolean smoothScroll, int year, int month, int day) {
		// Inverse of onPageSelected: 1972, month 1 gives 25.
		int position = (year - 1970) * 12 + month;
		this.viewPager.setCurrentItem(position, smoothScroll);
		
		Fragment fragment = this.pagerAdapter.currentFragment;
		if (fragment instanceof MonthFragment) {
			( (MonthFragment)fragment ).selectDate(year, month, day);
		}
		
		this.setDate(year, month, day);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_month);
		
		placeholderView = this.findViewById(R.id.month_placeholder);
		// The activity is the global layout listener; onDestroy removes it.
		placeholderView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		// bindViews must run before monthLayout is used below.
		this.bindViews();
		
		this.monthLayout.setBackgroundResource(R.drawable.nav_month_selected);
		
		this.monthLayout.setOnClickListener( new MonthButtonClickListener(this) );
		
		this.monthLayout.setOnLongClickListener( new MonthButtonLongClickListener(this) );
		
		FragmentManager manager = this.getSupportFragmentManager();
		
		this.calendarListFragment = (CalendarListFragment) manager.findFragmentById(R.id.month_list_fragment);
		
		this.viewPager = (ViewPager)this.findViewById(R.id.month_pager);
		this.viewPager.setOnPageChangeListener(this);
		int pageMargin = getResources().getDimensionPixelSize(R.dimen.calendar_page_margin);
		this.viewPager.setPageMargin(pageMargin);
		
		// -1 matches no page, so the first onPageSelected call always runs.
		this.lastPosition = -1;
		// Assigned before setAdapter, because onPageSelected reads this adapter's fragment list.
		this.pagerAdapter = new MonthPagerAdapter(manager);
		this.viewPager.setAdapter(pagerAdapter);
		
		AdView adView = (AdView)this.findViewById(R.id.month_ad_view);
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
		// Runs last, once the pager and its adapter exist.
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
		// 3 marks the month screen.
		this.settings.setLastScreenId(3);
	}
	@Override
	public void onStart() {
		super.onStart();
		
		RefillsApplication application = (RefillsApplication) this.getApplication();
		application.notifyActivityStarted(this);
	}
	
	@Override
	public void onPageSelected(int position) {
		// lastPosition keeps repeated calls for the same page from clearing selections again.
		if (this.lastPosition != position) {
			ArrayList<Fragment> fragments = this.pagerAdapter.getFragments();
			for (Fragment fragment : fragments) {
				if (fragment instanceof MonthFragment) {
					( (MonthFragment)fragment ).clearSelection();
				}
			}
			
			// Splits the page into a year and a zero-based month; the day always becomes the 1st.
			int year = 1970 + (position/12);
			int month = position % 12;
			this.setDate(year, month, 1);
			
			this.lastPosition = position;
		}
	}
	
	@Override
	public boolean onMonthPicked(int year, int month, int day) {
		Time value = this.getDisplayTime();
		// Compares only the month field with the display time. A different month moves the pager
		// with smooth scrolling and returns true; the same month returns false.
		if (value.month != month) {
			this.setSelectedDate(true, year, month, day);
			return true;
		} else {
			return false;
		}
	}
}
