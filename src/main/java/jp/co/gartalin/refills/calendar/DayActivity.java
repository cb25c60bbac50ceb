/*
 * Day view: a ViewPager with one page per day, from the epoch day up to
 * CalendarFragment.MAX_JULIAN_DAY, where page p shows Julian day Time.EPOCH_JULIAN_DAY + p.
 * setSelectedDate turns a calendar date into a page and moves the pager there. onPageSelected
 * turns the page back into displayTime and calls onTimeChanged. A time range reported through
 * onRangeSelected is kept until the page changes; openEditor uses it when both ends are set, and
 * otherwise starts a new event on the displayed day.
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

import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import jp.co.gartalin.refills.calendar.view.CalendarLayout;
import listeners.DayButtonClickListener;
import listeners.DayButtonLongClickListener;
import pager.FragmentArgsPagerAdapter;

public class DayActivity extends CalendarBaseActivity implements CalendarFragment2.DayFragmentListener {
	
	public final static class DayPagerAdapter extends FragmentArgsPagerAdapter {
		// 2440588 is the Julian day of 1970-01-01
		public final static int pageCount = CalendarFragment.MAX_JULIAN_DAY - 2440587;
		
		public DayPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return pageCount;
		}
		@Override
		public Fragment createFragment(int position) {
			return CalendarFragment2.newInstance(Time.EPOCH_JULIAN_DAY, -1, false);
		}
		@Override
		public Bundle createArguments(int position) {
			// Position 0 is the epoch day, and each later page adds one day.
			int julianDay = Time.EPOCH_JULIAN_DAY + position;
			Bundle args = new Bundle();
			
			args.putInt("fragment_args_julian_day", julianDay);
			args.putBoolean("fragment_args_preview_mode", false);
			return args;
		}
	}
	
	public DayPagerAdapter pagerAdapter;
	
	/**
	 * 0 means no range; onRangeSelected sets both and onPageSelected clears both on a page change.
	 */
	public long rangeStartMillis = 0;
	public long rangeEndMillis = 0;
	
	@Override
	public void openEditor() {
		
		// Both ends are positive only when onRangeSelected has run since the last page change.
		if (0 < rangeStartMillis && 0 < rangeEndMillis) {
			EditorActivity.launchAppointment(this, rangeStartMillis, rangeEndMillis);
		} else {
			Time day = this.getDisplayTime();
			EditorActivity.launchNewEvent(this, day.toMillis(true) );
		}
	}
	
	@Override
	public void setSelectedDate(boolean smoothScroll, int year, int month, int day) {
		Time start = new Time();
		// Time.set takes day, month and year in that order, with a zero-based month; normalize
		// fills in gmtoff, which getJulianDay needs.
		start.set(day, month, year);
		start.normalize(true);
		
		int julianDay = Time.getJulianDay( start.toMillis(true), start.gmtoff );
		int position = julianDay - Time.EPOCH_JULIAN_DAY;
		// A real page change also fires onPageSelected, which clears any selected range.
		this.viewPager.setCurrentItem(position, smoothScroll);
		
		this.setDate(year, month, day);
	}
	
	@Override
	public void onRangeSelected(long startMillis, long endMillis) {
		this.rangeStartMillis = startMillis;
		this.rangeEndMillis = endMillis;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_day);
		
		placeholderView = this.findViewById(R.id.day_placeholder);
		// The activity itself is the global layout listener; onDestroy removes it.
		placeholderView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		// bindViews must run before dayLayout is used below.
		this.bindViews();
		
		this.dayLayout.setBackgroundResource(R.drawable.nav_day_selected);
		
		this.dayLayout.setOnClickListener( new DayButtonClickListener(this) );
		
		this.dayLayout.setOnLongClickListener( new DayButtonLongClickListener(this) );
		
		FragmentManager manager = this.getSupportFragmentManager();
		
		this.calendarListFragment = (CalendarListFragment) manager.findFragmentById(R.id.day_list_fragment);
		
		this.viewPager = (ViewPager)this.findViewById(R.id.day_pager);
		this.viewPager.setOnPageChangeListener(this);
		int pageMargin = getResources().getDimensionPixelSize(R.dimen.calendar_page_margin);
		this.viewPager.setPageMargin(pageMargin);
		
		// -1 matches no page, so the first onPageSelected call always runs.
		this.lastPosition = -1;
		// Assigned before setAdapter, because onPageSelected reads this adapter's fragment list.
		this.pagerAdapter = new DayPagerAdapter(manager);
		this.viewPager.setAdapter(pagerAdapter);
		
		AdView adView = (AdView)this.findViewById(R.id.day_ad_view);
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
		
		// Reads the display time after the base class has handled the new intent.
		Time displayTime = this.getDisplayTime();
		int year = displayTime.year;
		int month = displayTime.month;
		int day = displayTime.monthDay;
		this.setSelectedDate(false, year, month, day);
	}
	@Override
	public void onResume() {
		super.onResume();
		// 1 marks the day screen; the week and month activities use 2 and 3.
		this.settings.setLastScreenId(1);
	}
	@Override
	public void onStart() {
		super.onStart();
		
		RefillsApplication application = (RefillsApplication) this.getApplication();
		application.notifyActivityStarted(this);
	}
	
	@Override
	public void onPageSelected(int position) {
		// lastPosition keeps repeated calls for the same page from clearing the range.
		if (this.lastPosition != position) {
			this.rangeStartMillis = 0;
			this.rangeEndMillis = 0;
			
			// Clears the cell selection in every fragment the adapter holds, walking each
			// CalendarLayout row of the grid and its DayCellView cells.
			ArrayList<Fragment> fragments = this.pagerAdapter.getFragments();
			for (Fragment fragment : fragments) {
				if (fragment instanceof CalendarFragment2) {
					CalendarFragment2 cf = (CalendarFragment2)fragment;
					cf.selectedCell = null;
					if (cf.gridLayout != null) {
						for (int w=0; w<cf.gridLayout.getChildCount(); w++) {
							View view = cf.gridLayout.getChildAt(w);
							if (view instanceof CalendarLayout) {
								CalendarLayout linearLayout = (CalendarLayout)view;
								for (int d=0; d<linearLayout.getChildCount(); d++) {
									View cell = linearLayout.getChildAt(d);
									if (cell instanceof CalendarFragment2.DayCellView) {
										( (CalendarFragment2.DayCellView)cell ).setSelected(false);
									}
								}
							}
						}
					}
				}
			}
			
			int julian = Time.EPOCH_JULIAN_DAY + position;
			
			// displayTime is created on first use.
			if (this.displayTime == null) {
				this.displayTime = new Time();
			}
			this.displayTime.setJulianDay(julian);
			this.onTimeChanged();
			
			this.lastPosition = position;
		}
	}
}
