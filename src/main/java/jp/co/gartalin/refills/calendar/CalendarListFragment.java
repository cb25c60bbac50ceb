/*
 * Shows a scrolling list with one month grid per row, where row p is the p-th month counted from
 * January 1970, and reports the date of a tapped day cell to the host activity. onAttach keeps the
 * activity as the listener when it implements OnDateSelectedListener. onActivityCreated installs
 * the adapter and scrolls to the host's display day. The adapter draws a six-by-seven grid for
 * each month, starting on the Sunday on or before the 1st, and stores each cell's Julian day as
 * its tag. scrollToJulianDay and getView share selectedJulianDay, so changing it and refreshing
 * the adapter moves the highlight.
 */
package jp.co.gartalin.refills.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.calendar.view.DateTextView;

public class CalendarListFragment extends ListFragment {
	/**
	 * Resource ids looked up in each inflated row; index i of the holder's arrays matches index i
	 * of these arrays.
	 */
	public static final int[] weekdayViewIds = new int[] {
		R.id.calendar_list_weekday_0,
		R.id.calendar_list_weekday_1,
		R.id.calendar_list_weekday_2,
		R.id.calendar_list_weekday_3,
		R.id.calendar_list_weekday_4,
		R.id.calendar_list_weekday_5,
		R.id.calendar_list_weekday_6
	};
	
	public static final int[] weekRowIds = new int[] {
		R.id.calendar_list_week_0,
		R.id.calendar_list_week_1,
		R.id.calendar_list_week_2,
		R.id.calendar_list_week_3,
		R.id.calendar_list_week_4,
		R.id.calendar_list_week_5
	};
	public static final int[] dayCellIds = new int[] {
		R.id.calendar_list_day_0,
		R.id.calendar_list_day_1,
		R.id.calendar_list_day_2,
		R.id.calendar_list_day_3,
		R.id.calendar_list_day_4,
		R.id.calendar_list_day_5,
		R.id.calendar_list_day_6
	};
	
	/**
	 * Views found once per inflated row and kept as the row's tag, so recycled rows skip
	 * findViewById; dayCells is indexed by week row, then weekday column.
	 */
	public static final class ViewHolder {
		public TextView monthLabel = null;
		public TextView[] weekdayViews = null;
		public LinearLayout[] weekRows = null;
		public DateTextView[][] dayCells = null;
	}
	
	public interface OnDateSelectedListener {
		public void onDateSelected(int year, int month, int day);
	}
	
	public CalendarListFragment.OnDateSelectedListener listener = null;
	
	/**
	 * Julian day drawn as selected; 0 matches no real cell, so nothing is highlighted.
	 */
	public int selectedJulianDay = 0;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		CalendarAdapter adapter = new CalendarAdapter();
		this.setListAdapter(adapter);
		
		int julianDay;
		
		if (this.getActivity() instanceof CalendarBaseActivity) {
			Time settings = ( (CalendarBaseActivity)this.getActivity() ).getDisplayTime();
			julianDay = Time.getJulianDay( settings.toMillis(true), settings.gmtoff );
		} else {
			Time settings = new Time();
			julianDay = Time.getJulianDay( System.currentTimeMillis(), settings.gmtoff );
		}
		
		// Reset so the equality check in scrollToJulianDay cannot skip the first scroll when the
		// view is recreated with the old value still set.
		this.selectedJulianDay = 0;
		this.scrollToJulianDay(julianDay, false);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = null;
		if (activity instanceof CalendarListFragment.OnDateSelectedListener) {
			listener = (CalendarListFragment.OnDateSelectedListener)activity;
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.setListAdapter(null);
	}
	/**
	 * Does nothing when julianDay is already selected. Otherwise the adapter refresh redraws the
	 * highlight, and the row index matches getView's month count: a day in March 1972 gives (1972
	 * - 1970) * 12 + 2 = 26.
	 */
	public void scrollToJulianDay(int julianDay, boolean smooth) {
		if (this.selectedJulianDay != julianDay) {
			this.selectedJulianDay = julianDay;
			ListAdapter adapter = this.getListAdapter();
			if (adapter instanceof CalendarAdapter) {
				( (CalendarAdapter)adapter ).notifyDataSetChanged();
				Time month = new Time();
				month.setJulianDay(julianDay);
				int position = (month.year - 1970) * 12 + month.month;
				ListView list = this.getListView();
				if (smooth) {
					list.smoothScrollToPosition(position);
				} else {
					list.setSelection(position);
				}
			}
		}
	}
	/**
	 * One item per month; the item and the id are both the position itself.
	 */
	public final class CalendarAdapter extends BaseAdapter {
		/**
		 * Rows are not selectable list items; taps are handled by the day cells' own click
		 * listener.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getCount() {
			// Month positions run from 0 to 791, and the rows scrollToJulianDay can reach lie in
			// that range.
			return 792;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				Activity activity = CalendarListFragment.this.getActivity();
				view = View.inflate(activity, R.layout.calendar_list_item, null);
				
				holder = new ViewHolder();
				holder.monthLabel = (TextView)view.findViewById(R.id.calendar_list_month_label);
				
				holder.weekdayViews = new TextView[7];
				for (int i = 0; i < 7; ++i) {
					holder.weekdayViews[i] = (TextView)view.findViewById(CalendarListFragment.weekdayViewIds[i]);
				}
				
				// One listener shared by all 42 cells of the row. It reads the Julian day tag set
				// by the bind loop below, so a recycled cell reports the day it currently shows;
				// the month passed on is Time's zero-based month.
				View.OnClickListener cellListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CalendarListFragment.this.listener != null) {
							int julianDay = ( (Integer)v.getTag() );
							Time time = new Time();
							time.setJulianDay(julianDay);
							CalendarListFragment.this.listener.onDateSelected(time.year, time.month, time.monthDay);
						}
					}
				};
				
				holder.weekRows = new LinearLayout[6];
				holder.dayCells = new DateTextView[6][7];
				for (int i = 0; i < 6; ++i) {
					holder.weekRows[i] = (LinearLayout)view.findViewById(CalendarListFragment.weekRowIds[i]);
					for (int j = 0; j < 7; ++j) {
						holder.dayCells[i][j] = (DateTextView)holder.weekRows[i].findViewById(CalendarListFragment.dayCellIds[j]);
						holder.dayCells[i][j].setOnClickListener(cellListener);
					}
				}
				
				view.setTag(holder);
				
			} else {
				holder = (ViewHolder)view.getTag();
			}
			
			// A new Time starts at January 1, 1970, so adding position months and normalizing
			// gives the row's month: position 26 becomes March 1972.
			Time date = new Time();
			date.month += position;
			long startMillis = date.normalize(true);
			
			// Absolute month index, used only to order months across year boundaries in the checks
			// below.
			final int targetPosition = date.year * 12 + date.month;
			
			String monthText = DateUtils.formatDateTime(CalendarListFragment.this.getActivity(), startMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
			holder.monthLabel.setText(monthText);
			
			// Today's Julian day, taken with the same offset as the cells, so the today mark falls
			// on the matching cell.
			int today = Time.getJulianDay( System.currentTimeMillis(), date.gmtoff );
			
			// move back to the first day of the week containing the 1st of the month
			date.monthDay -= date.weekDay;
			// Time.weekDay is 0 for Sunday: if the 1st is a Wednesday (3), monthDay becomes -2 and
			// normalize rolls back to the previous month's last Sunday.
			startMillis = date.normalize(true);
			
			for (int i = 0; i < 6; ++i) {
				
				// hide rows that start after this month
				if ( (date.year * 12 + date.month) <= targetPosition ) {
					holder.weekRows[i].setVisibility(View.VISIBLE);
				} else {
					holder.weekRows[i].setVisibility(View.GONE);
				}
				
				for (int j = 0; j < 7; ++j) {
					holder.dayCells[i][j].setText( String.valueOf(date.monthDay) );
					
					// startMillis follows date after every normalize, so the tag is the Julian day
					// of the date the cell shows.
					int julianDay = Time.getJulianDay( startMillis, date.gmtoff );
					holder.dayCells[i][j].setTag(julianDay);
					
					// Days from neighbouring months are INVISIBLE, which keeps their space, unlike
					// the GONE used for whole rows, so the columns stay aligned.
					if ( (date.year * 12 + date.month) == targetPosition ) {
						holder.dayCells[i][j].setVisibility(View.VISIBLE);
					} else {
						holder.dayCells[i][j].setVisibility(View.INVISIBLE);
					}
					
					if (today == julianDay) {
						holder.dayCells[i][j].setToday(true);
					} else {
						holder.dayCells[i][j].setToday(false);
					}
					
					// Compared with selectedJulianDay, which scrollToJulianDay changes before it
					// refreshes the adapter.
					if (CalendarListFragment.this.selectedJulianDay == julianDay) {
						holder.dayCells[i][j].setSelected(true);
					} else {
						holder.dayCells[i][j].setSelected(false);
					}
					
					date.monthDay += 1;
					startMillis = date.normalize(true);
				}
			}
			
			return view;
		}
	}
}
