/*
 * Builds and drives a seven-column week page. queryEvents gathers one week's calendar instances,
 * tasks, photos and birthdays, indexes them by date with indexEventsByDay, and stores the map
 * under the week start in the activity's soft-reference cache. reloadEvents and loadCachedEvents
 * read that cache into eventsByDay. resetViews writes headers, colours and empty lists, and
 * layoutEvents then gives each day an EventAdapter whose getView draws the rows, so eventsByDay
 * must be set first. Touches reach onDown, onSingleTapUp, onSingleTapConfirmed and onScroll
 * through gestureDetector, and keys reach handleKeyEvent; these select a day or move a week.
 */
package jp.co.gartalin.refills;

import app.birthday.BirthdayLoader;
import app.ui.CalendarActivity;
import app.ui.CalendarHelper;
import app.ui.GoogleTaskStore;
import app.ui.RefTime;
import app.ui.RefillsTaskStore;
import app.ui.ScrollShadowListener;
import app.ui.ScrollToBottomClickListener;
import app.ui.ScrollToTopClickListener;
import app.ui.Task2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A calendar page that displays one week.
 */
public final class WeekView extends CalendarView {

	/** Event background: none. */
	private static final int DIVIDE_NONE   = 0;

	/** Event background: first day of a multiple day event. */
	private static final int DIVIDE_LEFT   = 1;

	/** Event background: last day of a multiple day event. */
	private static final int DIVIDE_RIGHT  = 2;

	/** Event background: single-day all-day event. */
	private static final int DIVIDE_SINGLE = 3;

	/** Event background: middle day of a multiple day event. */
	private static final int DIVIDE_BOTH   = 4;

	//
	// ### Constructor
	//

	public WeekView(Activity activity){

		super(activity, 1);
		// The activity is kept for listeners, queries and adapters, and several methods only act
		// when it is a WeekActivity.
		this.activity = activity;

		// Set default week field.
		int weekField = settings.getWeekViewStartDay();
		// Column i shows weekday (viewStyle + i) % 7 in Time numbering, where 0 is Sunday. With
		// viewStyle 1 the array is {1,2,3,4,5,6,0}. The array is static, so every WeekView shares
		// it and the last instance to recompute it wins. resetViews, layoutEvents and
		// applyStyle recompute it the same way.
		columnDays = new int[7];
		for(int i=0; i<7; i++, weekField++){
			columnDays[i] = weekField % 7;
		}

		// Load child components.
		LayoutInflater inflater = LayoutInflater.from(activity);
		// The layout is inflated without a parent and then added to this view, which is what lets
		// the findViewById calls below reach its children.
		View component = inflater.inflate(R.layout.calendar_page_week, null);
		addView(component);
		super.initHeaderViews();

		//
		// ### Get views.
		//
		
		//--------------------------------------------------
		// ### Focus area.
		//--------------------------------------------------
		
		// Get focus areas of column.
		focusViews[1]            = (FocusView)findViewById(R.id.week_rect_date_01);
		// Slots 1 to 6 take views _01 to _06 and slot 0 takes _07, matching setSelectionFromView,
		// which maps _01 to MONDAY and _07 to SUNDAY. Every per-day array is therefore indexed by
		// Time weekday, 0 Sunday through 6 Saturday. Code reaches a screen column through
		// columnDays; for example, column 0 with a Monday start is index 1.
		focusViews[2]            = (FocusView)findViewById(R.id.week_rect_date_02);
		focusViews[3]            = (FocusView)findViewById(R.id.week_rect_date_03);
		focusViews[4]            = (FocusView)findViewById(R.id.week_rect_date_04);
		focusViews[5]            = (FocusView)findViewById(R.id.week_rect_date_05);
		focusViews[6]            = (FocusView)findViewById(R.id.week_rect_date_06);
		focusViews[0]            = (FocusView)findViewById(R.id.week_rect_date_07);
		
		dateNumberViews[1]       = (TextView)findViewById(R.id.week_date_01);
		dateNumberViews[2]       = (TextView)findViewById(R.id.week_date_02);
		dateNumberViews[3]       = (TextView)findViewById(R.id.week_date_03);
		dateNumberViews[4]       = (TextView)findViewById(R.id.week_date_04);
		dateNumberViews[5]       = (TextView)findViewById(R.id.week_date_05);
		dateNumberViews[6]       = (TextView)findViewById(R.id.week_date_06);
		dateNumberViews[0]       = (TextView)findViewById(R.id.week_date_07);
		weekdayNameViews[1]      = (TextView)findViewById(R.id.week_day_01);
		weekdayNameViews[2]      = (TextView)findViewById(R.id.week_day_02);
		weekdayNameViews[3]      = (TextView)findViewById(R.id.week_day_03);
		weekdayNameViews[4]      = (TextView)findViewById(R.id.week_day_04);
		weekdayNameViews[5]      = (TextView)findViewById(R.id.week_day_05);
		weekdayNameViews[6]      = (TextView)findViewById(R.id.week_day_06);
		weekdayNameViews[0]      = (TextView)findViewById(R.id.week_day_07);
		dayDetailViews[1]        = (TextView)findViewById(R.id.week_day_detail_01);
		dayDetailViews[2]        = (TextView)findViewById(R.id.week_day_detail_02);
		dayDetailViews[3]        = (TextView)findViewById(R.id.week_day_detail_03);
		dayDetailViews[4]        = (TextView)findViewById(R.id.week_day_detail_04);
		dayDetailViews[5]        = (TextView)findViewById(R.id.week_day_detail_05);
		dayDetailViews[6]        = (TextView)findViewById(R.id.week_day_detail_06);
		dayDetailViews[0]        = (TextView)findViewById(R.id.week_day_detail_07);

		//--------------------------------------------------
		// ### EventList area.
		//--------------------------------------------------
		eventLists[1] = (ListView)findViewById(R.id.week_list_01);
		eventLists[2] = (ListView)findViewById(R.id.week_list_02);
		eventLists[3] = (ListView)findViewById(R.id.week_list_03);
		eventLists[4] = (ListView)findViewById(R.id.week_list_04);
		eventLists[5] = (ListView)findViewById(R.id.week_list_05);
		eventLists[6] = (ListView)findViewById(R.id.week_list_06);
		eventLists[0] = (ListView)findViewById(R.id.week_list_07);

		//--------------------------------------------------
		// ### Initialize design.
		//--------------------------------------------------

		// Layout for overlay components.
		eventLayer = (AbsoluteLayout)findViewById(R.id.week_absolute);

		// Create [image] mark object.
		for(int i=0; i<eventMarkers.length; i++){
			// One marker per weekday slot is added to the overlay layer in slot order. applyStyle
			// later sizes and places each one, and layoutEvents shows it when the day has photos.
			ImageView view = new ImageView(activity);
			eventMarkers[i] = view;
			eventLayer.addView(view);
		}

		// Create [focus indicator] object.
		focusIndicator = new FocusView(activity);
		// The indicator is added after the markers, so within the layer it is drawn above them. It
		// is the focus target for the whole week rather than for one column.
		eventLayer.addView(focusIndicator);

		// Create [start time] and [end time] objects.
		for(int i=0; i<7; i++){
			TextView startView = new TextView(activity);
			startTimeViews[i] = startView;
			// These time views are never shown. INVISIBLE still lets them be laid out, so
			// layoutEvents can read their width and height to size each row's time column.
			// GONE would leave them at zero size.
			startView.setVisibility(View.INVISIBLE);
			eventLayer.addView(startView);

			TextView endView = new TextView(activity);
			endTimeViews[i] = endView;
			endView.setVisibility(View.INVISIBLE);
			eventLayer.addView(endView);
		}

		// Create [hidden items](start and end more button) objects.
		final float fontScale = getResources().getDisplayMetrics().density;
		// fontScale is the display density, so a text size of 12 * density pixels keeps the same
		// physical size on any screen; at density 2.0 it is 24 px.
		for(int i=0; i<7; i++){
			Button view = new Button(activity);
			startMoreButtons[i] = view;
			view.setText("more");
			view.setTextColor(Color.WHITE);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontScale * 12);
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up, 0, 0, 0);
			view.setBackgroundResource(R.drawable.hidden_items_background);
			view.setPadding(0, 0, 0, 0);
			view.setGravity(Gravity.CENTER);
			view.setVisibility(View.INVISIBLE);
			// This 1 by 1 placeholder sits at the origin. applyStyle replaces these params through
			// updateViewLayout with the real button size and a position at the right edge of the
			// day's list.
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(1, 1, 0, 0);
			eventLayer.addView(view, params);

			Button endView = new Button(activity);
			endMoreButtons[i] = endView;
			endView.setText("more");
			endView.setTextColor(Color.WHITE);
			endView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontScale * 12);
			endView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down, 0, 0, 0);
			endView.setBackgroundResource(R.drawable.hidden_items_background);
			endView.setPadding(0, 0, 0, 0);
			endView.setGravity(Gravity.CENTER);
			endView.setVisibility(View.INVISIBLE);
			AbsoluteLayout.LayoutParams endParams = new AbsoluteLayout.LayoutParams(1, 1, 0, 0);
			eventLayer.addView(endView, endParams);
		}

		// Default focus area.
		focusIndicator.setFocusable(true);
		focusIndicator.setFocusableInTouchMode(true);
		// These slots hold action codes that handleKeyEvent passes to moveFocus: up and center
		// read mFocusLeft, down reads mFocusTop, left reads mFocusRight and right reads
		// mFocusBottom. With the values 1, 1, 2, 3, up and down do nothing, left moves to the
		// previous week and right to the next, because moveFocus only acts on 2 and 3.
		focusIndicator.mFocusLeft   = 1;
		focusIndicator.mFocusTop    = 1;
		focusIndicator.mFocusRight  = 2;
		focusIndicator.mFocusBottom = 3;

		//--------------------------------------------------
		// ### Set listener.
		//--------------------------------------------------

		// Focus events.
		for(int i=0; i<7; i++){
			// Lists are kept unfocusable so key focus stays on the column's FocusView. Their
			// touches go to ColumnTouchListener, which hands each event to gestureDetector but
			// returns false, so the list still scrolls and reports item clicks.
			eventLists[i].setFocusable(false);
			eventLists[i].setFocusableInTouchMode(false);
			eventLists[i].setOnTouchListener(new ColumnTouchListener(focusViews[i]));
			// With the scrolling cache off and a cache colour hint of 0, the list is drawn over
			// the page background instead of a solid fill.
			eventLists[i].setScrollingCacheEnabled(false);
			eventLists[i].setCacheColorHint(0);
			eventLists[i].setDivider(null);
			eventLists[i].setItemsCanFocus(false);
			focusViews[i].setFocusable(true);
			focusViews[i].setFocusableInTouchMode(true);
			focusViews[i].setClickable(true);
			// ClickTouchListener returns true, so the focus area's own touch handling is skipped
			// and taps act only through the gestureDetector callbacks.
			focusViews[i].setOnTouchListener(new ClickTouchListener(focusViews[i]));
		}

		// Click event.
		for(int i=0; i<7; i++){
			// Each listener receives this view and the weekday slot i, which is the same index the
			// button and list arrays use.
			startMoreButtons[i].setOnClickListener(new ScrollToTopClickListener(this, i));
			endMoreButtons[i].setOnClickListener(new ScrollToBottomClickListener(this, i));
		}

		// Scroll event.
		for(int i=0; i<7; i++){
			eventLists[i].setOnScrollListener(new ScrollShadowListener(this, i));
		}

		// Click event.
		for(int i=0; i<7; i++){
			// Every list starts with an item listener. setListViewItemClickListener later keeps
			// one only on the focused column and removes the others.
			eventLists[i].setOnItemClickListener(new EventItemClickListener(focusViews[i]));
		}

		//--------------------------------------------------
		// ### Apply design.
		//--------------------------------------------------

		applyStyle(designs);
	}

	/**
	 * Index the given events on the given map by every day they cover.
	 */
	public static void indexEventsByDay(TreeMap map, ArrayList events){

		// Each event goes into the list of its start date. When it ends on a later date, it also
		// goes into every following date up to and including the end date, and a list is created
		// the first time a date is seen. An event running from date S to two days later appears in
		// three lists, S, S+1 and S+2, each holding the same object. Within a list, events keep
		// their iteration order, which is why queryEvents sorts before calling this.
		for(Iterator iterator=events.iterator(); iterator.hasNext();){
			WeekEvent event = (WeekEvent)iterator.next();

			int day = event.startDate;

			// Add the event to its start date.
			List list;
			if(map.containsKey(day)){
				list = (List)map.get(day);
			} else {
				list = new ArrayList();
				map.put(day, list);
			}
			list.add(event);

			int toDay = event.endDate;		// End date.
			int fromDay = event.startDate;	// Start date.
			// Single-day events, and any event whose end date is not after its start date, stop
			// here with only their start date indexed.
			if(fromDay < toDay){
				RefTime time = new RefTime();
				time.setFromDateInt(fromDay);

				// Add the event to every following date up to the end date.
				do {
					// The loop advances before it tests, so the start date is never added twice
					// and the end date is the last one added.
					time.addDays(1);
					day = time.toDateInt();

					List dayList;
					if(map.containsKey(day)){
						dayList = (List)map.get(day);
					} else {
						dayList = new ArrayList();
						map.put(day, dayList);
					}
					dayList.add(event);
				} while(time.toDateInt() != toDay);
			}
		}
	}

	/**
	 * If view is a focused column, that column gets the alternative selector and a fresh item
	 * click listener, and every other list loses its item clicks. Passing null or focusIndicator
	 * matches no column, so all seven lists lose item clicks until a later call names a focused
	 * column.
	 */
	private void setListViewItemClickListener(View view){
		for(int i=0; i<7; i++){
			final View column = focusViews[i];
			final ListView list = eventLists[i];
			if(column == view && column.isFocused()){
				list.setSelector(R.drawable.list_selector2);
				list.setOnItemClickListener(new EventItemClickListener(focusViews[i]));
			} else {
				list.setSelector(R.drawable.list_selector);
				list.setOnItemClickListener(null);
			}
		}
	}

	/**
	 * Moves the selected date to the day of the given column.
	 */
	private void setSelectionFromView(View view){
		// Nothing changes without a CalendarActivity. Otherwise the selected date becomes the week
		// start of the current time plus the offset mapWeekday returns for the column's weekday,
		// and a focus area and the list under it map to the same day. The page then switches to
		// viewMode 3 and the whole-week indicator stops taking focus, so later key and touch
		// handling works per column.
		CalendarActivity cal = calendarActivity;
		if(cal == null){
			return;
		}
		RefTime base  = getTime();
		RefTime other = tempTime;

		// other is the shared tempTime scratch object, which resetViews, onScroll and moveFocus
		// also overwrite before passing or reading it.
		other.copyFrom(base);
		other.setWeekStart(settings.getWeekViewStartDay());
		other.moveCopyToWeekStart();

		// An id that is not listed leaves the date at the week start.
		switch(view.getId()){
		case R.id.week_rect_date_01:
			other.addDays(other.mapWeekday(Time.MONDAY));
			break;
		case R.id.week_rect_date_02:
			other.addDays(other.mapWeekday(Time.TUESDAY));
			break;
		case R.id.week_rect_date_03:
			other.addDays(other.mapWeekday(Time.WEDNESDAY));
			break;
		case R.id.week_rect_date_04:
			other.addDays(other.mapWeekday(Time.THURSDAY));
			break;
		case R.id.week_rect_date_05:
			other.addDays(other.mapWeekday(Time.FRIDAY));
			break;
		case R.id.week_rect_date_06:
			other.addDays(other.mapWeekday(Time.SATURDAY));
			break;
		case R.id.week_rect_date_07:
			other.addDays(other.mapWeekday(Time.SUNDAY));
			break;
		case R.id.week_list_01:
			other.addDays(other.mapWeekday(Time.MONDAY));
			break;
		case R.id.week_list_02:
			other.addDays(other.mapWeekday(Time.TUESDAY));
			break;
		case R.id.week_list_03:
			other.addDays(other.mapWeekday(Time.WEDNESDAY));
			break;
		case R.id.week_list_04:
			other.addDays(other.mapWeekday(Time.THURSDAY));
			break;
		case R.id.week_list_05:
			other.addDays(other.mapWeekday(Time.FRIDAY));
			break;
		case R.id.week_list_06:
			other.addDays(other.mapWeekday(Time.SATURDAY));
			break;
		case R.id.week_list_07:
			other.addDays(other.mapWeekday(Time.SUNDAY));
			break;
		}
		setTime(other);
		cal.viewMode = 3;
		focusIndicator.setFocusable(false);
		focusIndicator.setFocusableInTouchMode(false);
	}

	//
	// ### Override methods.
	//

	@Override
	public final int reloadEvents(){
		// queryEvents works from the week that contains the current date and may return the cached
		// map itself. The return value is always 0.
		eventsByDay = queryEvents(getTime().toDateInt());
		return 0;
	}

	@Override
	public final boolean loadCachedEvents(){
		// The key is the week start of the activity's currentTime, as in queryEvents. eventsByDay
		// is overwritten even on a miss, so after a false return it is null and must be reloaded
		// before layoutEvents. For any other activity, eventsByDay is left as it was.
		Activity act = activity;
		if(act instanceof WeekActivity){
			WeekActivity weekActivity = (WeekActivity)act;
			int viewStyle = settings.getWeekViewStartDay();
			RefTime time = new RefTime();
			time.setFromDateInt(weekActivity.currentTime.toDateInt());
			time.setWeekStart(viewStyle);
			time.moveCopyToWeekStart();
			int weekKey = time.toDateInt();
			Map cached = null;
			// This locks the same activity object as queryEvents, so the cache is never read while
			// another thread is storing a week. A SoftReference whose map the garbage collector
			// has reclaimed returns null from get, which counts as a miss.
			synchronized(activity){
				TreeMap cache = weekActivity.eventCache;
				if(cache != null){
					SoftReference ref = (SoftReference)cache.get(weekKey);
					if(ref != null){
						cached = (Map)ref.get();
					}
				}
			}
			this.eventsByDay = cached;
			if(cached != null){
				return true;
			}
		}
		return false;
	}

	@Override
	public final void prefetchNeighborDays(){
		// Only a WeekActivity prefetches. The next week is computed from this page's time, and the
		// previous week from the activity's currentTime. Both runnables are posted to the worker,
		// where queryEvents fills the cache and its return value is dropped, so a later
		// loadCachedEvents for those weeks can hit.
		Activity act = activity;
		if(act instanceof WeekActivity){
			CalendarActivity calendar = (WeekActivity)act;
			int viewStyle = settings.getWeekViewStartDay();

			// Prefetch next week.
			RefTime time = new RefTime();
			time.setFromDateInt(getTime().toDateInt());
			time.setWeekStart(viewStyle);
			time.moveCopyToWeekStart();
			time.addDays(7);
			
			// The week keys are captured as final ints so the runnables can read them later, while
			// time itself is reused below for the previous week.
			final int nextWeek = time.toDateInt();
			Runnable nextWeekRunnable = new Runnable(){
				@Override
				public final void run(){
					queryEvents(nextWeek);
				}
			};

			// Prefetch previous week.
			time.setFromDateInt(calendar.currentTime.toDateInt());
			time.setWeekStart(viewStyle);
			time.moveCopyToWeekStart();
			time.subtractDays(7);
			final int prevWeek = time.toDateInt();

			Runnable prevWeekRunnable = new Runnable(){
				@Override
				public final void run(){
					queryEvents(prevWeek);
				}
			};
			calendar.postToWorker(nextWeekRunnable);
			calendar.postToWorker(prevWeekRunnable);
		}
	}

	// 検索したデータの背景や文字表示
	@Override
	public final void resetViews(){

		// This prepares the page for a new week before layoutEvents. It clears the lists,
		// refreshes the sample time views, writes the date and month headers, and colours each day
		// by weekday and holiday.
		AppSettings setting = settings;
		int viewStyle           = setting.getWeekViewStartDay();
		Activity act            = activity;
		if(act instanceof WeekActivity){
			((WeekActivity)act).contentLayout.setVisibility(View.VISIBLE);
		}
		ThemeLoader pageDesign = designs;
		ThemeLoader.WeekDesign weekDesign = pageDesign.weekDesign;
		
		// すべてのフォーカスエリアの処理
		for(int i=0; i<7; i++){
			eventMarkers[i].setVisibility(View.INVISIBLE);
			// An empty adapter clears the previous week's rows until layoutEvents fills the
			// lists.
			EventAdapter adapter = new EventAdapter(activity, new ArrayList<WeekEvent>(), 0, weekDesign.days[columnDays[i]], 0, 0, 0, 0);
			eventLists[columnDays[i]].setAdapter(adapter);
		}

		//--------------------------------------------------
		// ### Reflect design.
		//--------------------------------------------------

		// Recalculate default week field.
		if(setting.clearFlagBit(32)){
			int weekField = viewStyle;
			for(int i=0; i<7; i++, weekField++){
				columnDays[i] = weekField % 7;
			}
			applyStyle(pageDesign);
		}

		// Each day's sample start view gets that day's design and text size, plus the widest
		// expected time text: "00:00 ", or "00:00a " in 12-hour mode. The end view gets a single
		// space. Their measured width and height become each row's time column width and row
		// height in layoutEvents.
		for(int i=0; i<7; i++){
			applyCellDesign(startTimeViews[columnDays[i]], weekDesign.days[columnDays[i]], primaryTypeface);
			startTimeViews[columnDays[i]].setTextSize(
				setting.getWeekTextSize(weekDesign.days[columnDays[i]].fontSize));	
			applyCellDesign(endTimeViews[columnDays[i]], weekDesign.days[columnDays[i]], secondaryTypeface);
			endTimeViews[columnDays[i]].setTextSize(
				setting.getWeekTextSize(weekDesign.days[columnDays[i]].fontSize));
			if(DateFormat.is24HourFormat(activity)){
				startTimeViews[columnDays[i]].setText("00:00 ");
			} else {
				startTimeViews[columnDays[i]].setText("00:00a ");
			}
			endTimeViews[columnDays[i]].setText(" ");
		}

		//--------------------------------------------------
		// ### Set text.
		//--------------------------------------------------

		// Get first weekday of week.
		RefTime startTime = new RefTime();
		// The week starts at midnight of the week-start day, so startTime.toDateInt equals the
		// week key that queryEvents uses for the cache.
		startTime.copyFrom(getTime());
		startTime.setTimeOfDay(0, 0, 0);
		startTime.setWeekStart(viewStyle);
		startTime.moveCopyToWeekStart();

		// Get last weekday of week.
		RefTime endTime = new RefTime();
		endTime.copyFrom(startTime);
		endTime.setWeekStart(viewStyle);
		endTime.addDays(6);

		// 頭の月表示
		monthView.setText("" + (startTime.time.month + 1));
		monthNameView.setText(weekDesign.monthNameStrings[startTime.time.month]);
		// The year is taken from the last day, so a week that crosses a year boundary shows the
		// later year.
		yearView.setText(endTime.formatPattern(weekDesign.year.format));
		
		// The week spans two months.
		if(startTime.time.month != endTime.time.month){
			slashView.setVisibility(View.VISIBLE);
			month2View.setVisibility(View.VISIBLE);
			monthName2View.setVisibility(View.VISIBLE);
			// Second month display.
			applyTextStyle(slashView, weekDesign.slash, primaryTypeface);
			applyTextStyle(month2View, weekDesign.month2, primaryTypeface);
			applyTextStyle(monthName2View, weekDesign.monthName2, primaryTypeface);
			month2View.setText("" + (endTime.time.month + 1));
			monthName2View.setText(weekDesign.monthNameStrings[endTime.time.month]);
		} else {
			slashView.setVisibility(View.INVISIBLE);
			month2View.setVisibility(View.INVISIBLE);
			monthName2View.setVisibility(View.INVISIBLE);
		}
		
		// Holiday type of each weekday.
		final HashMap weekdays = setting.getWidgetSettings();

		// Holidays in this week.
		final HashMap holidays = getHolidays(startTime.toDateInt(), endTime.toDateInt());
		// Each column gets its date number and weekday name from startTime plus i days, using the
		// shared tempTime. weekdays maps a Time weekday to a type: 1 uses sunColor, 2 uses
		// satColor, and any other value uses the day design.
		for(int i=0; i<7; i++){
			RefTime show  = tempTime;
			show.copyFrom(startTime);
			show.addDays(i);
			int showDateInt = show.toDateInt();
			dateNumberViews[columnDays[i]].setText("" + show.time.monthDay);
			weekdayNameViews[columnDays[i]].setText(weekDesign.weekdayStrings[show.time.weekDay]);		
			
			// Always get entry.
			int holidayType= (Integer)weekdays.get(show.time.weekDay);

			// Check specified holidays.
			switch(holidayType){
			case 1:
				dateNumberViews[columnDays[i]].setTextColor(weekDesign.sunColor);
				weekdayNameViews[columnDays[i]].setTextColor(weekDesign.sunColor);
				dayDetailViews[columnDays[i]].setTextColor(weekDesign.sunColor);
				break;
			case 2:
				dateNumberViews[columnDays[i]].setTextColor(weekDesign.satColor);
				weekdayNameViews[columnDays[i]].setTextColor(weekDesign.satColor);
				dayDetailViews[columnDays[i]].setTextColor(weekDesign.satColor);
				break;
			default:
				ThemeLoader.DayCellDesign dayDesign = weekDesign.days[columnDays[i]];
				dateNumberViews[columnDays[i]].setTextColor(dayDesign.day.color);
				weekdayNameViews[columnDays[i]].setTextColor(dayDesign.weekday.color);
				dayDetailViews[columnDays[i]].setTextColor(dayDesign.weekday.color);
				break;
			}
			
			// こっから下は週間休み以外の休日の設定
			RefillsApplication app = (RefillsApplication)activity.getApplication();
			dayDetailViews[columnDays[i]].setVisibility(View.INVISIBLE);
			
			// A holiday entry for the date overrides the weekday colours, with its own numbering:
			// 1 restores the normal day design, 2 uses sunColor and 3 uses satColor. Any other
			// value keeps the weekday colours, and the detail view stays hidden in every case.
			if(holidays.containsKey(showDateInt)){
				holidayType = (Integer)holidays.get(showDateInt);
				switch(holidayType){
				case 1:
					ThemeLoader.DayCellDesign dayDesign = weekDesign.days[columnDays[i]];
					dateNumberViews[columnDays[i]].setTextColor(dayDesign.day.color);
					weekdayNameViews[columnDays[i]].setTextColor(dayDesign.weekday.color);
					dayDetailViews[columnDays[i]].setTextColor(dayDesign.weekday.color);
					break;
				case 2:
					dateNumberViews[columnDays[i]].setTextColor(weekDesign.sunColor);
					weekdayNameViews[columnDays[i]].setTextColor(weekDesign.sunColor);
					dayDetailViews[columnDays[i]].setTextColor(weekDesign.sunColor);
					break;
				case 3:
					dateNumberViews[columnDays[i]].setTextColor(weekDesign.satColor);
					weekdayNameViews[columnDays[i]].setTextColor(weekDesign.satColor);
					dayDetailViews[columnDays[i]].setTextColor(weekDesign.satColor);
					break;
				}
			}
		}

		// Hide hidden buttons.
		for(int i=0; i<7; i++){
			// Both "more" buttons of every column start out hidden for the new week.
			endMoreButtons[i].setVisibility(View.INVISIBLE);
			startMoreButtons[i].setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public final void layoutEvents(){
		// This needs eventsByDay set by reloadEvents or by a successful loadCachedEvents. It also
		// needs the sample time views already measured, since their sizes feed every adapter, and
		// unmeasured views report 0.
		int viewStyle = settings.getWeekViewStartDay();
		for(int i=0; i<7; i++){
			eventMarkers[columnDays[i]].setVisibility(View.INVISIBLE);
		}
		ThemeLoader.WeekDesign weekDesign = designs.weekDesign;
		
		// Recalculate default week field.
		int weekField = viewStyle;
		for(int i=0; i<7; i++, weekField++){
			columnDays[i] = weekField % 7;
		}

		// Get first weekday of week.
		RefTime startTime = new RefTime();
		startTime.copyFrom(getTime());
		startTime.setTimeOfDay(0, 0, 0);
		startTime.setWeekStart(viewStyle);
		startTime.moveCopyToWeekStart();

		for(int i=0; i<7; i++){
			int wStart = startTimeViews[columnDays[i]].getWidth();
			int hStart = startTimeViews[columnDays[i]].getHeight();
			int wEnd   = endTimeViews[columnDays[i]].getWidth();
			int hEnd   = endTimeViews[columnDays[i]].getHeight();

			// Retrieve the current year month day for this day of the week.
			Time time = new Time();
			// Time.set takes day, month and year, and normalize rolls an overflowing day into the
			// next month: day 30 plus 3 in a 31-day month becomes day 2 of the following month.
			// The key is then built as yyyyMMdd, so year Y with month index 0 and day 5 gives
			// Y*10000 + 105.
			time.set(startTime.time.monthDay + i, startTime.time.month, startTime.time.year);
			time.normalize(true);
			int day = time.year * 10000 + (time.month + 1) * 100 + time.monthDay;
			ThemeLoader.DayCellDesign dayCellDesign = weekDesign.days[columnDays[i]];

			// Get events this day.
			List list;
			if(eventsByDay.containsKey(day)){
				list = (List)eventsByDay.get(day);
			} else {
				list = new ArrayList();
			}
		
			// Sort events for list display.
			Collections.sort(list, new DayEventComparator());

			// Images only show the day's mark; the rest go to the list.
			ArrayList allDayEvents = new ArrayList();
			// The sort above reorders the list stored in eventsByDay, which may be the cached map,
			// so the cache also ends up in display order. Photos only switch on the column's
			// marker and are left out of the rows; every other type becomes a row.
			for(Iterator i2 = list.iterator(); i2.hasNext();){
				WeekEvent event = (WeekEvent)i2.next();
				if(event.eventType == WeekEvent.TYPE_IMAGE){
					eventMarkers[columnDays[i]].setVisibility(View.VISIBLE);
					continue;
				}
				allDayEvents.add(event);
			}
			// The adapter gets the date key, the day design and the sample views' sizes, which
			// become its time column width and row height.
			EventAdapter adapter = new EventAdapter(activity, allDayEvents, day, dayCellDesign, wStart, hStart, wEnd, hEnd);
			eventLists[columnDays[i]].setAdapter(adapter);
		}
		Activity act = activity;
		// This hides the content layout that resetViews made visible.
		if(act instanceof WeekActivity){
			((WeekActivity)act).contentLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public final void restoreFocus(){
		// Focus is left alone without a CalendarActivity. viewMode 0 puts focus on the whole-week
		// indicator. Any other mode focuses the column of the selected date, found by its Time
		// weekday, which is also its focusViews index. Both paths then update which list accepts
		// item clicks.
		CalendarActivity cal = calendarActivity;
		if(cal != null){
			if(cal.viewMode != 0){
				focusIndicator.setFocusable(false);
				focusIndicator.setFocusableInTouchMode(false);

				// Focus the column of the selected day.
				Time time = new Time();
				int year  = getTime().time.year;
				int month = getTime().time.month;
				time.set(getTime().time.monthDay, month, year);
				time.normalize(true);
				// The second set keeps only the date at midnight, and normalize fills in weekDay
				// for it.
				time.set(0, 0, 0, time.monthDay, time.month, time.year);
				time.normalize(true);
				focusViews[time.weekDay].requestFocus();
				setListViewItemClickListener(focusViews[time.weekDay]);
			} else {
				focusIndicator.setFocusable(true);
				focusIndicator.setFocusableInTouchMode(true);
				focusIndicator.requestFocus();
				setListViewItemClickListener(focusIndicator);
			}
		}
	}

	@Override
	public final void applyStyle(ThemeLoader design){
		// This repaints every themed part: background, header text styles, focus and list
		// rectangles, markers, "more" buttons, sample time views and the add button. columnDays is
		// recomputed first because every loop below reaches views through it.
		super.applyStyle(design);

		// Recalculate default week field.
		AppSettings setting = settings;
		int viewStyle = setting.getWeekViewStartDay();
		int weekField = viewStyle;
		for(int i=0; i<7; i++, weekField++){
			columnDays[i] = weekField % 7;
		}

		ThemeLoader.WeekDesign weekDesign = design.weekDesign;

		// Reset background.
		setBackgroundDrawable(null);

		//--------------------------------------------------
		// ### 背景画像
		//--------------------------------------------------

		AppSettings.CatalogInfo catalog = setting.getCurrentCatalog();
		// Without weekImagePath the catalog's resource is used. Otherwise the image is loaded from
		// the file once and afterwards taken from the application's cache by path.
		if(catalog.weekImagePath == null){
			setBackgroundDrawable(resources.getDrawable(catalog.backgroundResId));
		} else {
			RefillsApplication app = (RefillsApplication)activity.getApplication();
			String path     = catalog.weekImagePath;
			Drawable result = app.getCachedDrawable(path);
			if(result == null){
				result = Drawable.createFromPath(path);
				app.putCachedDrawable(path, result);
			}
			setBackgroundDrawable(result);
		}

		//--------------------------------------------------
		// ### 上の月表示の設定
		//--------------------------------------------------

		applyTextStyle(monthView, weekDesign.month, primaryTypeface);
		applyTextStyle(monthNameView, weekDesign.monthName, primaryTypeface);
		applyTextStyle(yearView, weekDesign.year, primaryTypeface);
		applyTextStyle(slashView, weekDesign.slash, primaryTypeface);
		applyTextStyle(month2View, weekDesign.month2, primaryTypeface);
		applyTextStyle(monthName2View, weekDesign.monthName2, primaryTypeface);
	
		//--------------------------------------------------
		// ### Apply focus indicator design.
		//--------------------------------------------------
	
		focusIndicator.setBackgroundResource(R.drawable.calendar_event_cell_background); // The default design.
		placeView(new Rect(0, 0, 0, 0), focusIndicator);	// The default rectangle.

		//--------------------------------------------------
		// ### 週間表示の設定
		//--------------------------------------------------
		
		AbsoluteLayout parent = (AbsoluteLayout)findViewById(R.id.week_absolute);
		int margin            = getResources().getDimensionPixelSize(R.dimen.week_event_view_twoside_margin);

		// Design for each day column.
		for(int i=0, iDay=1; i<7; i++, iDay++){
			// As i goes from 0 to 6, iDay runs 1, 2, 3, 4, 5, 6, 0, selecting
			// weekDesign.days[iDay] for the views reached through columnDays[i].
			if(iDay == 7){
				iDay = 0;
			}
			placeView(weekDesign.days[iDay].focus, focusViews[columnDays[i]]);
			// handleKeyEvent sends DPAD_UP to mFocusLeft, DOWN to mFocusTop, LEFT to mFocusRight
			// and RIGHT to mFocusBottom, so each slot here receives the design's action for that
			// key.
			focusViews[columnDays[i]].mFocusLeft   = weekDesign.days[iDay].upKeyAction;
			focusViews[columnDays[i]].mFocusTop    = weekDesign.days[iDay].downKeyAction;
			focusViews[columnDays[i]].mFocusRight  = weekDesign.days[iDay].leftKeyAction;
			focusViews[columnDays[i]].mFocusBottom = weekDesign.days[iDay].rightKeyAction;
			placeView(weekDesign.days[iDay].scroll, eventLists[columnDays[i]]);
			applyTextStyle(dateNumberViews[columnDays[i]], weekDesign.days[iDay].day, primaryTypeface);
			applyTextStyle(weekdayNameViews[columnDays[i]], weekDesign.days[iDay].weekday, primaryTypeface);
			applyTextStyle(dayDetailViews[columnDays[i]], weekDesign.days[iDay].holiday, primaryTypeface);

			// Square mark at the top right of the focus area, as high as the weekday label.
			int parentR    = weekDesign.days[iDay].focus.right;
			int parentT    = weekDesign.days[iDay].focus.top;
			int parentH    = weekDesign.days[iDay].weekday.rect.height() + 1;
			int parentW    = parentH;
			int parentL    = parentR - parentW;
			Rect parentRect = new Rect(parentL, parentT, parentR, parentT + parentH);

			// Image mark.
			placeView(parentRect, eventMarkers[columnDays[i]]);
			eventMarkers[columnDays[i]].setImageResource(R.drawable.event_here);
			// ImageView alpha runs from 0 to 255, so 80 draws the mark partly transparent. It
			// starts hidden, and layoutEvents shows it for days with photos.
			eventMarkers[columnDays[i]].setAlpha(80);
			eventMarkers[columnDays[i]].setScaleType(ImageView.ScaleType.FIT_CENTER);
			eventMarkers[columnDays[i]].setVisibility(View.INVISIBLE);
			
			// "More" button.
			startMoreButtons[columnDays[i]].setTypeface(primaryTypeface);
			int buttonWidth  = getResources().getDimensionPixelSize(R.dimen.week_hidden_items_button_width);
			int buttonHeight = getResources().getDimensionPixelSize(R.dimen.week_hidden_items_button_height);
			// The top button sits inside the list area, flush with its right edge and its top.
			// With scroll.right 300 and a 60 px button, it starts at x 240.
			parentR = weekDesign.days[iDay].scroll.right - buttonWidth;
			parentT = weekDesign.days[iDay].scroll.top;
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				buttonWidth, buttonHeight, parentR, parentT);
			parent.updateViewLayout(startMoreButtons[columnDays[i]], params);
			startMoreButtons[columnDays[i]].setVisibility(View.INVISIBLE);
			startMoreButtons[columnDays[i]].setCompoundDrawablePadding(0);
			startMoreButtons[columnDays[i]].setPadding(margin, 0, 0, 0);

			// "More" button.
			endMoreButtons[columnDays[i]].setTypeface(primaryTypeface);
			buttonWidth  = getResources().getDimensionPixelSize(R.dimen.week_hidden_items_button_width);
			buttonHeight = getResources().getDimensionPixelSize(R.dimen.week_hidden_items_button_height);
			parentR = weekDesign.days[iDay].scroll.right - buttonWidth;
			// The bottom button is flush with the right edge and bottom of the list area, so its
			// top is scroll.bottom minus the button height.
			parentT = weekDesign.days[iDay].scroll.bottom - buttonHeight;
			params = new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight, parentR, parentT);
			parent.updateViewLayout(endMoreButtons[columnDays[i]], params);
			endMoreButtons[columnDays[i]].setCompoundDrawablePadding(0);
			endMoreButtons[columnDays[i]].setPadding(margin, 0, 0, 0);
		}

		// Sample time views.
		for(int i=0; i<7; i++){
			// These are the same sample texts as in resetViews, so the measured widths stay the
			// same after a style change.
			applyCellDesign(startTimeViews[columnDays[i]], weekDesign.days[columnDays[i]], primaryTypeface);
			startTimeViews[columnDays[i]].setTextSize(
				setting.getWeekTextSize(weekDesign.days[columnDays[i]].fontSize));
			applyCellDesign(endTimeViews[columnDays[i]], weekDesign.days[columnDays[i]], secondaryTypeface);
			endTimeViews[columnDays[i]].setTextSize(
				setting.getWeekTextSize(weekDesign.days[columnDays[i]].fontSize));
			if(DateFormat.is24HourFormat(activity)){
				startTimeViews[columnDays[i]].setText("00:00 ");
			} else {
				startTimeViews[columnDays[i]].setText("00:00a ");
			}
			endTimeViews[columnDays[i]].setText(" ");
		}

		//--------------------------------------------------
		// ### Apply add button design.
		//--------------------------------------------------
		Activity act = activity;
		// Only a WeekActivity has an add button to place.
		if(act instanceof WeekActivity){
			WeekActivity weekActivity = (WeekActivity)act;
			placeView(design.rectAddButton, weekActivity.addButton);
		}
	}

	@Override
	public final boolean handleKeyEvent(KeyEvent event){

		// Key actions come from whatever holds focus: the whole-week indicator, or else the first
		// focused column. If neither is focused, all four stay 0, moveFocus(0) returns false, and
		// the key is not consumed.
		int focusLeft   = 0;
		int focusTop    = 0;
		int focusRight  = 0;
		int focusBottom = 0;

		if(focusIndicator.isFocused()){
			focusLeft   = focusIndicator.mFocusLeft;
			focusTop    = focusIndicator.mFocusTop;
			focusRight  = focusIndicator.mFocusRight;
			focusBottom = focusIndicator.mFocusBottom;			
		} else {
			for(FocusView indicator: focusViews){
				if(indicator.isFocused()){
					focusLeft   = indicator.mFocusLeft;
					focusTop    = indicator.mFocusTop;
					focusRight  = indicator.mFocusRight;
					focusBottom = indicator.mFocusBottom;
					break;
				}
			}
		}

		boolean moved = false;
		switch(event.getAction()){
		// On key down, the arrows move by the focused item's action code, and center and search
		// share the up action.
		case KeyEvent.ACTION_DOWN:
			switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SEARCH:
				moved = moveFocus(focusLeft);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				moved = moveFocus(focusTop);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				moved = moveFocus(focusRight);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				moved = moveFocus(focusBottom);
				break;
			}
			break;
		// On key up, center opens the day page only from a column, while search always opens its
		// page. Whatever the key, a focused column then re-selects its own date.
		case KeyEvent.ACTION_UP:
			switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_DPAD_CENTER: {
				// Center opens the day page only when a day column, not the whole week, is focused.
				// Either way it is reported as handled.
				if(!focusIndicator.isFocused()){
					String title = RefillsApplication.activityClassNames[0];
					CalendarHelper.openEvent(activity, title, getTime().toMillis());
				}
				moved = true;
				break;
			}
			case KeyEvent.KEYCODE_SEARCH: {
				String title = RefillsApplication.activityClassNames[6];
				CalendarHelper.openEvent(activity, title, getTime().toMillis());
				moved = true;
				break;
			}
			}
			for(int i=0; i<focusViews.length; i++){
				if(focusViews[i].isFocused()){
					setSelectionFromView(focusViews[i]);
				}
			}
			break;
		}
		// Returns true when a move was made, or when center or search was handled on key up.
		return moved;
	}

	@Override
	public final boolean onDown(MotionEvent event){
		// Long press is allowed until a drag or tap is recognised. The touch point becomes the
		// origin for onScroll. Only a touch on a FocusView is remembered for
		// onSingleTapConfirmed; a touch on the page itself clears pressedView.
		gestureDetector.setIsLongpressEnabled(true);
		View touchedView = pressedView;
		if(touchedView instanceof FocusView){
			lastTouchedView = touchedView;
		} else {
			pressedView = null;
		}
		touchX = (int)event.getX();
		touchY = (int)event.getY();
		return false;
	}

	@Override
	public final boolean onSingleTapConfirmed(){
		// A confirmed tap ends any chance of a long press. The page opens only if the tapped view
		// is the FocusView that onDown recorded, so a touch that began elsewhere does not open it.
		// If requestFocus fails, the tap is still reported as handled.
		gestureDetector.setIsLongpressEnabled(false);

		View touchedView = pressedView;
		if(touchedView instanceof FocusView && lastTouchedView == touchedView){ 
			touchedView.requestFocus();
			if(pressedView.isFocused()){
				setSelectionFromView(pressedView);
				
				// For years before 1970 or after 2036 the date is still selected, but no day page
				// opens and the tap is reported as unhandled.
				if(getTime().time.year < 1970){
					return false;
				}
				if(getTime().time.year > 2036){
					return false;
				}
				String title = RefillsApplication.activityClassNames[0];
				CalendarHelper.openEvent(activity, title, getTime().toMillis());
			}
		}
		return true;
	}

	@Override 
	public final boolean onSingleTapUp(){
		// A tap on an already focused column enables item clicks on its list. A tap on an
		// unfocused column focuses it, selects its date and disables item clicks on all lists, so
		// the first tap only selects and a later tap lets rows open. Taps on the page itself
		// change nothing here.
		View touchedView   = pressedView;
		if(touchedView instanceof FocusView){
			if(touchedView.isFocused()){
				setListViewItemClickListener(pressedView);
			} else {
				pressedView.requestFocus();
				if(pressedView.isFocused()){
					setSelectionFromView(pressedView);
				}
				setListViewItemClickListener(null);
			}
		}
		return true;
	}

	@Override 
	public final boolean onScroll(MotionEvent event){
		CalendarActivity cal = calendarActivity;
		if(cal == null){
			return false;
		}
		gestureDetector.setIsLongpressEnabled(false);
		// swipeState holds the state of the current gesture. 0 is undecided, -1 is vertical
		// (ignored until lift), 1 means it already moved to the next week, 2 means it already
		// moved to the previous week. onTouchEvent resets it to 0 on ACTION_UP.
		if(cal.swipeState == -1){
			// A vertical scroll was detected; ignore this drag.
			return false;
		}
		int x2 = (int)event.getX();
		int y2 = (int)event.getY();

		// Distances are measured from the anchor: first the down point, then the point where the
		// last week change happened.
		int dx = Math.abs(x2 - this.touchX);
		int dy = Math.abs(y2 - touchY);

		// While the gesture is undecided, a mostly vertical move is left alone, and once it
		// travels more than titleHeight the gesture is marked vertical. With titleHeight 40, a
		// move of dx 10 and dy 50 sets -1.
		if(dx < dy && cal.swipeState == 0){
			if(cal.titleHeight < dy){
				cal.swipeState = -1;
			}
			return false;   // up/down
		}
		// Horizontal moves shorter than titleHeight change nothing and keep the anchor, so the
		// distance keeps growing until it passes the threshold.
		if(dx < cal.titleHeight){
			return false;   // ignore small left/right movements
		}

		int dir = this.touchX;    // old x
		this.touchX = x2;
		touchY      = y2;

		RefTime time  = cal.currentTime;
		RefTime other = tempTime;

		other.copyFrom(time);
		other.setWeekStart(settings.getWeekViewStartDay());
		other.moveCopyToWeekStart();

		boolean forward;
		// A rightward drag goes to the previous week and a leftward drag to the next, each at most
		// once per direction per gesture. From a down at x 100 with titleHeight 40, a move to x
		// 150 subtracts seven days and sets state 2. A further move right then returns false,
		// while a move back left past the threshold can still go forward.
		if((dir < x2) && (cal.swipeState != 2)){
			other.subtractDays(7);
			cal.swipeState = 2;   // dragging to older
			forward = false;
		} else {
			// A rightward drag after state 2 was set also arrives here and returns without moving.
			if(dir <= x2 || cal.swipeState == 1){
				return false;
			}
			other.addDays(7);
			cal.swipeState = 1;   // dragging to newer
			forward = true;
		}
		// The new week opens with viewMode 0, the mode that restoreFocus treats as whole-week
		// focus.
		cal.viewMode = 0;
		cal.transitionTo(other, forward, false);
		return true;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event){

		// A touch on the page background marks the page itself as pressed, which onDown
		// treats as not a column. Returning true keeps move and up events coming.
		pressedView = this;
		// On lift, the swipe state and anchor are reset before the detector sees the event, so the
		// next gesture starts undecided.
		if(event.getAction() == MotionEvent.ACTION_UP){
			CalendarActivity cal = calendarActivity;
			if(cal != null){
				cal.swipeState = 0;
				touchX = -1;
				touchY = -1;
			}
		}
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Moves to the previous (2) or next (3) week; returns whether the action moves.
	 */
	public final boolean moveFocus(int action){
		// Action 2 moves back a week and 3 moves forward; other codes return false without moving.
		// With the whole-week indicator focused, the move starts from the week start of
		// currentTime in viewMode 0. With a column focused, it keeps the selected date in viewMode
		// 3, so the same weekday of the next or previous week becomes selected.
		boolean forward = false;
		boolean result  = false;
		switch(action){
		case 2:
			forward = false;
			result  = true;
			break;
		case 3:
			forward = true;
			result  = true;
			break;
		default:
			result  = false;
			break;
		}
		
		if(result){
			CalendarActivity cal = calendarActivity;
			if(cal != null){
				RefTime moveTime = tempTime;
				if(focusIndicator.isFocused()){
					cal.viewMode = 0;
					moveTime.copyFrom(cal.currentTime);
					moveTime.setWeekStart(settings.getWeekViewStartDay());
					moveTime.moveCopyToWeekStart();
				} else {
					cal.viewMode = 3;
					moveTime.copyFrom(getTime());
				}
				if(forward){
					moveTime.addDays(7);
				} else {
					moveTime.subtractDays(7);
				}
				cal.transitionTo(moveTime, forward, false);
			}
		}
		return result;
	}

	/**
	 * Attached to each focus area. It records the area as pressedView before the detector runs, so
	 * onDown and the tap callbacks know which column was touched, and it returns true so the
	 * area's own touch handling never runs.
	 */
	public final class ClickTouchListener implements View.OnTouchListener {
		
		public final FocusView view;
		
		public ClickTouchListener(FocusView view){
			this.view = view;
		}

		@Override
		public final boolean onTouch(View view, MotionEvent motionEvent){
			WeekView.this.pressedView = this.view;
			gestureDetector.onTouchEvent(motionEvent);
			return true;
		}
	}

	/**
	 * Attached to each day list. It records the column's focus area as pressedView, so a touch on
	 * the list counts as a touch on that column, then returns false so the ListView still scrolls
	 * and handles item clicks.
	 */
	public final class ColumnTouchListener implements View.OnTouchListener {
		
		public final FocusView view;
		
		public ColumnTouchListener(FocusView view){
			this.view = view;
		}

		@Override
		public final boolean onTouch(View view, MotionEvent motionEvent){
			WeekView.this.pressedView = this.view;
			gestureDetector.onTouchEvent(motionEvent);
			return false;
		}
	}

	/**
	 * A row opens only while its column's focus area is focused. Calendar events open by start
	 * time and id, and tasks start TaskActivity with the id in the "_id" extra. Birthday rows fall
	 * through and do nothing, and photo rows never reach the lists.
	 */
	public final class EventItemClickListener implements AdapterView.OnItemClickListener {
		
		public final FocusView view;
		
		public EventItemClickListener(FocusView view){
			this.view = view;
		}

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id){
			if(this.view.isFocused()){
				
				WeekEvent event = (WeekEvent)((ListView)parent).getItemAtPosition(position);
				switch(event.eventType){
				case WeekEvent.TYPE_EVENT:
					String title = RefillsApplication.activityClassNames[3];
					CalendarHelper.openEventWithId(WeekView.this.activity, title, event.start, event.eventId);
					break;
				case WeekEvent.TYPE_TASK:
					Intent intent = new Intent(WeekView.this.activity, TaskActivity.class);
					intent.putExtra("_id", event.eventId);
					WeekView.this.activity.startActivityForResult(intent, 0);
					break;
				}
			}
		}
	}

	/**
	 * Each of these arrays holds one view per Time weekday, 0 Sunday to 6 Saturday, filled in the
	 * constructor.
	 */
	public final TextView[]    dateNumberViews  = new TextView[7];
	public final TextView[]    weekdayNameViews = new TextView[7];
	public final TextView[]    dayDetailViews   = new TextView[7];
	public final ListView[]    eventLists       = new ListView[7];
	public final FocusView[]   focusViews       = new FocusView[7];

	/** Column index of each day of the week. */
	public static int[]        columnDays;

	/** Events of the shown week, keyed by date (yyyyMMdd). */
	public Map<Integer, List<WeekEvent>> eventsByDay = null;
	
	/** View under the current touch. */
	public View                pressedView     = null;

	/** Focus view where the last touch began. */
	public View                lastTouchedView = null;
	/**
	 * The overlay AbsoluteLayout that holds the markers, the indicator, the sample time views and
	 * the "more" buttons.
	 */
	public AbsoluteLayout      eventLayer      = null;
	/**
	 * Focus target for the whole week, used in viewMode 0; its action slots drive moveFocus from
	 * handleKeyEvent.
	 */
	public FocusView           focusIndicator  = null;

	/** Sample start time text, used to size the time column. */
	public final TextView[]    startTimeViews  = new TextView[7];

	/** Sample end time text, used to size the time column. */
	public final TextView[]    endTimeViews    = new TextView[7];

	/** Top hidden button. */
	public final Button[]      startMoreButtons = new Button[7];

	/** Bottom hidden button. */
	public final Button[]      endMoreButtons   = new Button[7];

	/** Marks on the days that have images. */
	public final ImageView[]   eventMarkers     = new ImageView[7];

	/**
	 * Backs one day's list. layoutEvents creates a new one for each column on every layout, and
	 * resetViews creates empty ones with zero sizes.
	 */
	public final class EventAdapter extends ArrayAdapter<WeekEvent> {

		//
		// ### Field.
		//

		/** This adapter inflater. */
		public LayoutInflater inflater = null;

		/** Date of this column (yyyyMMdd). */
		public int startDay = 0;

		/** Time column width. */
		public int columnWidth = 0;

		/** This row height. */
		public int rowHeight = 0;

		/** This day cell design */
		public ThemeLoader.DayCellDesign dayStyle = null;

		/** This cell font size. */
		public float textSize = 0.0f;

		/** This cell text padding. */
		public int horizontalPadding = 0;

		/** This cell item spacing. */
		public int itemSpacing = 0;

		/** Whether same-day events also show their end time. */
		public boolean timeEnabled = false;

		//
		// ### Constructor.
		//

		public EventAdapter(Context context, ArrayList events, int startDay, ThemeLoader.DayCellDesign dayStyle, int titleTimeColumnWidth, int titleTimerColumnHeight, int endTimeColumnWidth, int endTimeColumnHeight){

			// Resource id 0 is never used, because getView inflates its own row layout.
			super(context, 0, events);

			inflater           = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.startDay      = startDay;
			this.dayStyle      = dayStyle;
			this.columnWidth   = titleTimeColumnWidth;
			int endTimeWidth   = Math.min(titleTimeColumnWidth, endTimeColumnWidth);

			// Row height is the smaller of the two time views' heights.
			rowHeight = Math.min(titleTimerColumnHeight, endTimeColumnHeight);

			// Convert font point size to pixel size.
			this.textSize = settings.getWeekTextSize(dayStyle.fontSize);

			horizontalPadding    = resources.getDimensionPixelSize(R.dimen.week_event_item_text_side_padding);
			itemSpacing          = resources.getDimensionPixelSize(R.dimen.week_event_item_inner_spacing);
			// isShowWeekTimes() decides whether same-day events also show their end time.
			this.timeEnabled     = settings.isShowWeekTimes();
		}

		//
		// ### Override methods.
		//

		@Override
		public final View getView(int position, View view, ViewGroup parent){

			View   convertView = view;
			// Rows are recycled, so every branch below sets each child's visibility, layout and
			// background explicitly. Otherwise a reused row would keep the previous event's times,
			// icons or colours.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.calendar_item_week, null);
			}
			WeekEvent event    = (WeekEvent)getItem(position);
			if(event != null){

				LinearLayout itemLayout  = (LinearLayout)convertView;

				// Views from layout.
				View taskStateIcon       = convertView.findViewById(R.id.task_state_icon);
				TextView titleTimeView   = (TextView)convertView.findViewById(R.id.title_time_view);
				TextView endTimeView     = (TextView)convertView.findViewById(R.id.end_time_view);
				LinearLayout textLayout  = (LinearLayout)convertView.findViewById(R.id.calendar_item_for_week_layout);
				TextView textView        = (TextView)convertView.findViewById(R.id.calendar_item_for_week);
				ImageView toastIcon      = (ImageView)convertView.findViewById(R.id.toast_icon);
				ImageView speechIcon     = (ImageView)convertView.findViewById(R.id.speech_icon);
				ImageView repeatIcon     = (ImageView)convertView.findViewById(R.id.repeat_icon);

				// Set default design.
				boolean titleTimeChanged = false;
				boolean endTimeChanged   = false;
				int eventDivide          = DIVIDE_NONE;

				// Tasks keep DIVIDE_NONE and show no times. All-day events get a background by
				// their position in the span: single date, first, last or middle day. A timed
				// event on one date shows its start time, plus its end time when timeEnabled is
				// set and the times differ. A timed multi-day event shows its start time on the
				// first day, its end time on the last, and only the background in between, so the
				// middle day of a three-day event gets DIVIDE_BOTH.
				if(event.eventType != WeekEvent.TYPE_TASK){
					if(event.eventType == WeekEvent.TYPE_EVENT && event.allDay){
						// All-day event: background only.
						if(event.startDate == event.endDate){
							eventDivide       = DIVIDE_SINGLE;
						} else if(startDay == event.startDate){
							eventDivide       = DIVIDE_LEFT;
						} else if(startDay == event.endDate){
							eventDivide       = DIVIDE_RIGHT;
						} else {
							eventDivide       = DIVIDE_BOTH;
						}
					} else if(event.eventType == WeekEvent.TYPE_BIRTHDAY){
						// Birthdays show no time.
					} else if(event.startDate == event.endDate){
						// Same day event.
						titleTimeChanged = true;
						applyCellDesign(titleTimeView, dayStyle, primaryTypeface);
						titleTimeView.setTextSize(textSize);
						applyCellDesign(endTimeView, dayStyle, primaryTypeface);
						endTimeView.setTextSize(textSize);
						if(event.startTime != event.endTime){
							endTimeChanged = this.timeEnabled;
						}
					} else if(this.startDay == event.startDate){
						// First day of multiple day event.
						titleTimeChanged = true;
						applyCellDesign(titleTimeView, dayStyle, primaryTypeface);
						titleTimeView.setTextSize(textSize);
						eventDivide     = DIVIDE_LEFT;
					} else if(this.startDay == event.endDate){
						// Last day of multiple day event.
						endTimeChanged   = true;
						applyCellDesign(endTimeView, dayStyle, primaryTypeface);
						endTimeView.setTextSize(textSize);
						eventDivide     = DIVIDE_RIGHT;
					} else {
						// Middle day of multiple day event.
						eventDivide     = DIVIDE_BOTH;
					}
				}

				// Layout item.
				int intervalMargin = itemSpacing;
				int rowWidth       = columnWidth;

				// Both time views use the same width, the measured width of the sample start text,
				// with a right margin of itemSpacing before the title.
				if(titleTimeChanged){
					// Initialize layout parameters.
					LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
						rowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
					titleParams.weight  = 0.0f;
					titleParams.gravity = Gravity.CENTER_VERTICAL;
					titleParams.setMargins(0, 0, intervalMargin, 0);
					itemLayout.updateViewLayout(titleTimeView, titleParams);

					RefTime startTime = new RefTime();
					startTime.setMillis(event.start);
					titleTimeView.setText(startTime.formatTime(activity));
					titleTimeView.setVisibility(View.VISIBLE);
				} else {
					titleTimeView.setVisibility(View.GONE);
				}

				if(endTimeChanged){
					// Initialize layout parameters.
					LinearLayout.LayoutParams endTimeParams = new LinearLayout.LayoutParams(
						rowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
					endTimeParams.weight  = 0.0f;
					endTimeParams.gravity = Gravity.CENTER_VERTICAL;
					endTimeParams.setMargins(0, 0, intervalMargin, 0);
					itemLayout.updateViewLayout(endTimeView, endTimeParams);
					
					RefTime endTime = new RefTime();
					endTime.setMillis(event.end);
					endTimeView.setText(endTime.formatTime(activity));
					endTimeView.setVisibility(View.VISIBLE);
				} else {
					endTimeView.setVisibility(View.GONE);
				}

				int rowHeight      = this.rowHeight;

				// Task completed status display.
				if(event.eventType == WeekEvent.TYPE_TASK){
					// Task rows show a check box sized as a square of the row height.
					if(event.completedTask){
						taskStateIcon.setBackgroundResource(R.drawable.list_check_on);
					} else {
						taskStateIcon.setBackgroundResource(R.drawable.list_check_off);
					}
					LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
						rowHeight, rowHeight);
					iconParams.weight  = 0.0f;
					iconParams.gravity = Gravity.CENTER_VERTICAL;
					itemLayout.updateViewLayout(taskStateIcon, iconParams);
					taskStateIcon.setVisibility(View.VISIBLE);
				} else {
					taskStateIcon.setVisibility(View.GONE);
				}

				// Events of dimmed calendars use the dim backgrounds.
				RefillsApplication app = (RefillsApplication)activity.getApplication();
				// Dim backgrounds apply only to calendar events, only when getCalendarColorMode() is 1,
				// and only for calendars the application reports as dimmed.
				boolean declined = event.eventType == WeekEvent.TYPE_EVENT
					&& settings.getCalendarColorMode() == 1
					&& app.isGoogleCalendar(event.calendarId);
				int eventColor = event.eventColor;
				
				// Set background resource.
				NinePatchDrawable drawable;
				// The four background cases differ only in the drawable resource. Each uses its
				// dim variant when declined is true and is tinted with the event colour.
				switch(eventDivide){
				case DIVIDE_LEFT:
					// Display as start day of event, day 1.
					if(declined){
						drawable = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_item_bg_re_dim);
					} else {
						drawable = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_item_bg_re);
					}
					// mutate gives this drawable its own state, so the colour filter tints only
					// this row and not other drawables loaded from the same resource.
					drawable.mutate().setColorFilter(app.getColorFilter(eventColor));
					textLayout.setBackgroundDrawable(drawable);
					break;
				case DIVIDE_RIGHT:
					// Display as end day of event, last day.
					if(declined){
						drawable = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_item_bg_fe_dim);
					} else {
						drawable = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_item_bg_fe);
					}
					drawable.mutate().setColorFilter(app.getColorFilter(eventColor));
					textLayout.setBackgroundDrawable(drawable);
					break;
				case DIVIDE_SINGLE:
					// Display as single-day event.
					if(declined){
						drawable = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_item_bg_st_dim);
					} else {
						drawable = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_item_bg_st);
					}
					drawable.mutate().setColorFilter(app.getColorFilter(eventColor));
					textLayout.setBackgroundDrawable(drawable);
					break;
				case DIVIDE_BOTH:
					// Display as a 'middle day' of event, day 2 to n-1.
					if(declined){
						drawable = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_item_bg_md_dim);
					} else {
						drawable = (NinePatchDrawable)resources.getDrawable(R.drawable.calendar_item_bg_md);
					}
					drawable.mutate().setColorFilter(app.getColorFilter(eventColor));
					textLayout.setBackgroundDrawable(drawable);
					break;
				default:
					// No background.
					textLayout.setBackgroundDrawable(null);
					break;
				}

				// Set text layout parameters.
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textParams.weight  = 1f;
				textParams.gravity = Gravity.CENTER_VERTICAL;
				
				itemLayout.updateViewLayout(textLayout, textParams);
				int leftPadding     = horizontalPadding;
				textLayout.setPadding(leftPadding, 0, leftPadding, 0);

				// Reset the font of the title for each drawing.
				applyCellDesign(textView, dayStyle, secondaryTypeface);
				textView.setTextSize(textSize);

				// Rows without a background show the title in the event colour, and rows with a
				// tinted background use the fixed item text colour.
				if(eventDivide == DIVIDE_NONE){
					textView.setTextColor(eventColor);
				} else {
					textView.setTextColor(resources.getColor(R.color.calendar_item_text_color));
				}

				if(TextUtils.isEmpty(event.title)){
					textView.setText(R.string.no_subject);
					// Masking with 0x7fffffff clears the top bit of the alpha byte, so an opaque
					// colour drops to about half opacity: alpha 0xFF becomes 0x7F.
					textView.setTextColor(textView.getTextColors().getDefaultColor() & 0x7fffffff);
				} else {
					textView.setText(event.title);
				}

				// Declined events get a strikethrough over the whole displayed text, including the
				// no-subject placeholder, and the same half-opacity colour.
				if(event.selfAttendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED){
					Spannable.Factory factory  = Spannable.Factory.getInstance();
					StrikethroughSpan span     = new StrikethroughSpan();
					String title               = textView.getText().toString();
					Spannable spannable        = factory.newSpannable(title);
					// getSpanFlags on a span that is not yet attached returns 0, so the span is
					// set with flags 0.
					spannable.setSpan(span, 0, title.length(), spannable.getSpanFlags(span));
					textView.setText(spannable, TextView.BufferType.SPANNABLE);
					textView.setTextColor(textView.getTextColors().getDefaultColor() & 0x7fffffff);
				}

				LinearLayout.LayoutParams textFitParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textFitParams.weight  = 1.0f;
				textFitParams.gravity = Gravity.CENTER_VERTICAL;
				textLayout.updateViewLayout(textView, textFitParams);

				textView.setGravity(Gravity.NO_GRAVITY);

				// Icon width: row height minus both side paddings.
				int largestTitleLength = rowHeight - (leftPadding * 2);

				// Each shown icon is rowHeight minus both text paddings wide and a full row tall;
				// a row height of 30 with padding 4 gives 22 by 30.
				if(event.hasReminder){
					LinearLayout.LayoutParams toastIconParams = new LinearLayout.LayoutParams(
						largestTitleLength, rowHeight);
					toastIconParams.weight  = 0.0f;
					toastIconParams.gravity = Gravity.CENTER_VERTICAL;
					textLayout.updateViewLayout(toastIcon, toastIconParams);
					toastIcon.setVisibility(View.VISIBLE);
				} else {
					toastIcon.setVisibility(View.GONE);
				}

				if(event.hasNotes){
					LinearLayout.LayoutParams speechIconParams = new LinearLayout.LayoutParams(
						largestTitleLength, rowHeight);
					speechIconParams.weight  = 0.0f;
					speechIconParams.gravity = Gravity.CENTER_VERTICAL;
					textLayout.updateViewLayout(speechIcon, speechIconParams);
					speechIcon.setVisibility(View.VISIBLE);
				} else {
					speechIcon.setVisibility(View.GONE);
				}

				if(event.isRepeat){
					LinearLayout.LayoutParams repeatIconParams = new LinearLayout.LayoutParams(
						largestTitleLength, rowHeight);
					repeatIconParams.weight  = 0.0f;
					repeatIconParams.gravity = Gravity.CENTER_VERTICAL;
					textLayout.updateViewLayout(repeatIcon, repeatIconParams);
					repeatIcon.setVisibility(View.VISIBLE);
				} else {
					repeatIcon.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * As an inner class, each event holds the WeekView that created it. equals and hashCode add
	 * that outer view and the three flags to the superclass fields, so otherwise equal events from
	 * different pages compare unequal.
	 */
	public final class WeekEvent extends CalendarView.CalendarEvent {

		/**
		 * TYPE_EVENT and TYPE_TASK rows open on click, TYPE_IMAGE entries only light a day marker,
		 * and TYPE_BIRTHDAY rows show without times.
		 */
		public static final int TYPE_EVENT    = 1;
		public static final int TYPE_TASK     = 2;
		public static final int TYPE_IMAGE    = 3;
		public static final int TYPE_BIRTHDAY = 4;

		public final boolean hasNotes;
		public final boolean hasReminder;
		public final boolean isRepeat;

		public WeekEvent(int eventType, long eventId, String title, long start, long end, boolean allDay, long calendarId, int eventColor, int selfAttendeeStatus, boolean completedTask, boolean hasNotes, boolean hasReminder, boolean isRepeat){
			super(eventType, eventId, title, start, end, allDay, calendarId, eventColor, selfAttendeeStatus, completedTask);
			this.hasNotes    = hasNotes;
			this.hasReminder = hasReminder;
			this.isRepeat    = isRepeat;
		}

		@Override
		public final boolean equals(Object object){
			if(this == object){
				return true;
			}
			if(!super.equals(object)){
				return false;
			}
			if(!(object instanceof WeekEvent)){
				return false;
			}
			WeekEvent obj = (WeekEvent)object;
			// outer is private, but code in the enclosing class may call it on another instance.
			if(!WeekView.this.equals(obj.outer())){
				return false;
			}
			if(hasNotes != obj.hasNotes){
				return false;
			}
			if(hasReminder != obj.hasReminder){
				return false;
			}
			return isRepeat == obj.isRepeat;
		}

		@Override
		public final int hashCode(){
			int result = super.hashCode();
			result = 31 * result + WeekView.this.hashCode();
			// 1231 and 1237 are the values Boolean.hashCode uses for true and false. The fields
			// match those compared in equals, so equal events hash equally.
			result = 31 * result + (hasNotes ? 1231 :  1237);
			result = 31 * result + (hasReminder ? 1231 : 1237);
			result = 31 * result + (isRepeat ? 1231 : 1237);
			return result;
		}

		@Override
		public final String toString(){
			StringBuilder builder = new StringBuilder();

			builder.append("WeekViewEvent [");
			builder.append("mEventType=");
			builder.append(eventType);
			builder.append(", mEventId=");
			builder.append(eventId);
			builder.append(", mTitle=");
			builder.append(title);
			builder.append(", mStart=");
			builder.append(start);
			builder.append(", mStartDate=");
			builder.append(startDate);
			builder.append(", mStartTime=");
			builder.append(startTime);
			builder.append(", mEnd=");
			builder.append(end);
			builder.append(", mEndDate=");
			builder.append(endDate);
			builder.append(", mEndTime=");
			builder.append(endTime);
			builder.append(", mAllday=");
			builder.append(allDay);
			builder.append(", mCalendarId=");
			builder.append(calendarId);
			builder.append(", mEventColor=");
			builder.append(eventColor);
			builder.append(", mSelfAttendeeStatus=");
			builder.append(selfAttendeeStatus);
			builder.append(", mCompletedTask=");
			builder.append(completedTask);
			builder.append(", mHasNotes=");
			builder.append(hasNotes);
			builder.append(", mHasReminder=");
			builder.append(hasReminder);
			builder.append(", mIsRepeat=");
			builder.append(isRepeat);
			builder.append("]");
			return builder.toString();
		}

		private WeekView outer(){
			return WeekView.this;
		}
	}

	/**
	 * Both comparators have empty bodies, so their ordering comes entirely from the CalendarView
	 * base classes.
	 */
	public final class DayEventComparator extends CalendarView.EventBase {
	}

	public final class EventStartComparator extends CalendarView.EventSorterBase {
	}

	/**
	 * Returns the date-keyed map for the week that contains dateInt, taken from the cache when
	 * present. Otherwise it queries each source into events2, then sorts, indexes and caches the
	 * result. Only a WeekActivity provides a cache, so on any other activity every call queries
	 * again and nothing is stored.
	 */
	public final Map<Integer, List<WeekEvent>> queryEvents(int dateInt){

		TreeMap eventsByDay;
		// This runs on the UI thread and on the worker posted by prefetchNeighborDays. Locking on
		// the activity keeps one call's cache lookup, queries and cache store from interleaving
		// with another call. A cache hit returns the stored map itself, so callers share its
		// lists.
		synchronized(activity){
			// Get first weekday of week.
			int weekStart = settings.getWeekViewStartDay();
			// This is the start of the week at the configured first day, and its yyyyMMdd form is
			// the cache key for both lookup and store.
			RefTime startTime = new RefTime();
			startTime.setFromDateInt(dateInt);
			startTime.setWeekStart(weekStart);
			startTime.moveCopyToWeekStart();

			// Attempt to acquire cached events.
			Map events  = null;
			Activity act = activity;
			if(act instanceof WeekActivity){
				WeekActivity weekActivity = (WeekActivity)act;
				int weekKey = startTime.toDateInt();
				TreeMap cache = weekActivity.eventCache;
				if(cache != null){
					SoftReference ref = (SoftReference)cache.get(weekKey);
					if(ref != null){
						events = (Map)ref.get();
					}
				}
			}
			// Returning from inside the synchronized block releases the lock as usual.
			if(events != null){
				return events;
			}
			eventsByDay = new TreeMap();

			// Get "startMillis" and "endMillis".
			long startMillis = startTime.toMillis();
			// Birthday ids count up from 1 within a single call, so they are unique only within
			// one week's result.
			long birthdayId = 0L;
			// A start outside the range is clamped to 0, and an end outside it to the upper bound,
			// so every source below queries the same bounded window.
			if(0L > startMillis || startMillis > 2145916799000L){
				startMillis    = 0L;
			}

			// Get last weekday of week.
			RefTime endTime = new RefTime();
			endTime.copyFrom(startTime);
			endTime.setTimeOfDay(23, 59, 59);
			endTime.setWeekStart(weekStart);
			endTime.addDays(6);
			long endMillis = endTime.toMillis();
			if(0L > endMillis || endMillis > 2145916799000L){
				endMillis   = 2145916799000L;
			}
			ArrayList events2 = new ArrayList();

			//--------------------------------------------------
			// ### Load calendar instances from the provider into events2.
			//--------------------------------------------------

			Cursor cursor = queryInstances(startMillis, endMillis,
					settings.getCheckedCalendarIds(),
					new String[] {
					    CalendarContract.Instances.EVENT_ID,           // 0
						CalendarContract.Instances.TITLE,              // 1
						CalendarContract.Instances.EVENT_LOCATION,     // 2
						CalendarContract.Instances.BEGIN,              // 3
						CalendarContract.Instances.END,                // 4
						CalendarContract.Instances.ALL_DAY,            // 5
						CalendarContract.Instances.CALENDAR_ID,        // 6
						CalendarContract.Instances.DESCRIPTION,        // 7
						CalendarContract.Instances.HAS_ALARM,          // 8
						CalendarContract.Instances.RRULE,              // 9
						CalendarContract.Instances.SELF_ATTENDEE_STATUS // 10
				});

			// A null cursor only means no calendar events for the week, and the other sources
			// still run.
			if(cursor != null){
				RefillsApplication app = (RefillsApplication)activity.getApplication();
				int eventIdIndex         = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
				int titleIndex           = cursor.getColumnIndex(CalendarContract.Instances.TITLE);
				int eventLocationIndex   = cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION);
				int startIndex           = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
				int endIndex             = cursor.getColumnIndex(CalendarContract.Instances.END);
				int allDayIndex          = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);
				int calendarIdIndex      = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID);
				int descriptionIndex     = cursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION);
				int hasAlarmIndex        = cursor.getColumnIndex(CalendarContract.Instances.HAS_ALARM);
				int repeatIndex          = cursor.getColumnIndex(CalendarContract.Instances.RRULE);
				int attendeeStatusIndex  = cursor.getColumnIndex(CalendarContract.Instances.SELF_ATTENDEE_STATUS);

				// The displayed title is the event title followed by the location in parentheses:
				// title "Lunch" with location "Cafe" gives "Lunch (Cafe)". With an empty title and
				// a location, the text starts with a space, so the row does not treat it as empty.
				while(cursor.moveToNext()){
					String title          = cursor.getString(titleIndex);
					String location       = cursor.getString(eventLocationIndex);
					StringBuffer titleBuf = new StringBuffer();
					if(TextUtils.isEmpty(title)){
						title             = "";
					}
					titleBuf.append(title);
					if(!TextUtils.isEmpty(location)){
						titleBuf.append(" ").append("(").append(location).append(")");
					}
					// Notes means a non-empty description and repeat means a non-empty RRULE. The
					// colour comes from the event's calendar, and a HAS_ALARM of 1 sets
					// hasReminder.
					boolean hasNotes      = !TextUtils.isEmpty(cursor.getString(descriptionIndex));
					boolean isRepeat      = !TextUtils.isEmpty(cursor.getString(repeatIndex));
					long calendarId       = cursor.getLong(calendarIdIndex);
					int eventColor        = app.getCalendarColor(calendarId);
					events2.add(new WeekEvent(WeekEvent.TYPE_EVENT, cursor.getLong(eventIdIndex),
						titleBuf.toString(), cursor.getLong(startIndex), cursor.getLong(endIndex),
						(cursor.getInt(allDayIndex) == 1), calendarId, eventColor,
						cursor.getInt(attendeeStatusIndex), false, hasNotes,
						(cursor.getInt(hasAlarmIndex) == 1), isRepeat
					));
				}
				cursor.close();
			}

			//--------------------------------------------------
			// ### タスクの内容をプロバイダから取得して events2 に格納
			//--------------------------------------------------
			if(settings.isDisplayOptionEnabled()){
				ArrayList tasks;
				// A getTaskSource of 1 reads from GoogleTaskStore and any other value from
				// RefillsTaskStore, both over the same millisecond window.
				if(settings.getTaskSource() == 1){
					tasks = new GoogleTaskStore(activity).getTasksDueBetween(startMillis, endMillis);
				} else {
					tasks = new RefillsTaskStore(activity).getTasksDueBetween(startMillis, endMillis);
				}
				int eventColor2 = getResources().getColor(R.color.task_color);
				for(Iterator i2 = tasks.iterator(); i2.hasNext(); ){
					Task2 task = (Task2)i2.next();
					// Tasks become all-day entries at their due time, with end -1 and calendar id
					// -1. They use the task colour and carry their completed state.
					events2.add(new WeekEvent(WeekEvent.TYPE_TASK, task.taskId,
						task.title, task.dueDate, -1, true, -1, eventColor2,
						-1, task.completed, false, false, false
					));
				}
			}

			//--------------------------------------------------
			// ### Load the photos taken in this week.
			//--------------------------------------------------

			if(settings.isShowPhotos()){
				
				Uri baseUri           = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver cr    = activity.getContentResolver();
				String[] projection   = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.Media.DATE_TAKEN};
				StringBuffer selection= new StringBuffer();
				ArrayList selectArgs  = new ArrayList();
				
				// Every value goes through a placeholder: DATE_TAKEN within the window inclusive,
				// JPEG only, and, when folders are set, one DATA LIKE "folder/%" clause per folder
				// joined by OR. Two folders add two arguments after the three fixed ones, in
				// placeholder order.
				selection.append(" ? <= ").append(MediaStore.Images.Media.DATE_TAKEN);
				selection.append(" AND ").append(MediaStore.Images.Media.DATE_TAKEN).append(" <= ?");
				selection.append(" AND ").append(MediaStore.Images.Media.MIME_TYPE).append(" = ? ");
				selectArgs.add(String.valueOf(startMillis));
				selectArgs.add(String.valueOf(endMillis));
				selectArgs.add("image/jpeg");
				
				List<String> folders = settings.getImageTargetFolders();
				if(folders != null && folders.size() > 0){
					selection.append(" AND ( ");
					for(int i=0; i<folders.size(); i++){
						String path = folders.get(i);
						if(i > 0){
							selection.append(" OR ");
						}
						selection.append(" ").append(MediaStore.Images.Media.DATA).append(" LIKE ? ");
						selectArgs.add(path + "/%");
					}
					selection.append(" ) ");
				}
				final Cursor imageCursor = cr.query(baseUri, projection, selection.toString(),
					(String[])selectArgs.toArray(new String[0]), null);

				if(imageCursor != null){
					while(imageCursor.moveToNext()){
						// The TITLE column is read into path and used as the entry's title.
						int columnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
						long imageId    = imageCursor.getLong(columnIndex);
						columnIndex     = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
						String path     = imageCursor.getString(columnIndex);
						long dateTaken  = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
						// Photos become TYPE_IMAGE entries titled by the media TITLE.
						// layoutEvents only turns on the day's marker for them and keeps them
						// out of the list.
						events2.add(new WeekEvent(WeekEvent.TYPE_IMAGE, imageId,
							path, dateTaken, -1, false, -1, -1,
							-1, false, false, false, false
						));
					}
					imageCursor.close();
				}
			}

			//--------------------------------------------------
			// ### Add the birthdays of this week.
			//--------------------------------------------------
			if(settings.isShowBirthdays(getContext())){
				int birthdayColor = settings.getBirthdayColor(getContext());
				// firstTime walks day by day in UTC from the week's first date key through the
				// last one, inclusive.
				RefTime firstTime = new RefTime();
				firstTime.setTimezone("UTC");
				
				// startDay を startTime の設定内容を元にセット
				firstTime.setFromDateInt(startTime.toDateInt());
				
				// 誕生日日 ≦ エンドの日 である限りループ
				while(firstTime.toDateInt() <= endTime.toDateInt()){
					// Birthdays are looked up by month and day only, as (month + 1) * 100 + day,
					// so month index 2 and day 5 give 305. Each name found becomes an all-day
					// entry at that date's UTC midnight, titled through birthday_suffix.
					int field = (firstTime.time.month + 1) * 100 + firstTime.time.monthDay;
					for(String person: BirthdayLoader.getBirthdaysOn(getContext(), field)){
						birthdayId = birthdayId + 1;
						events2.add(new WeekEvent(WeekEvent.TYPE_BIRTHDAY, birthdayId,
							getResources().getString(R.string.birthday_suffix, person),
							firstTime.toMillis(), -1L, true, -1L, birthdayColor,
							-1, false, false, false, false
						));
					}
					firstTime.addDays(1);
				}
			}

			//--------------------------------------------------
			// ### イベント情報を分類させる(マルチデイ表示)
			//--------------------------------------------------

			Collections.sort(events2, new EventStartComparator());
			// Sorting by start before indexing keeps each day's list in start order.
			// layoutEvents sorts each day again with DayEventComparator.
			WeekView.indexEventsByDay(eventsByDay, events2);
			// The cache map is created on first use, and the week is stored behind a
			// SoftReference. The garbage collector may therefore drop it, and a later lookup then
			// queries again.
			act = activity;
			if(act instanceof WeekActivity){
				WeekActivity weekActivity = (WeekActivity)act;
				int weekKey = startTime.toDateInt();
				if(weekActivity.eventCache == null){
					weekActivity.eventCache = new TreeMap();
				}
				weekActivity.eventCache.put(weekKey, new SoftReference(eventsByDay));
			}
		}
		return eventsByDay;
	}
}
