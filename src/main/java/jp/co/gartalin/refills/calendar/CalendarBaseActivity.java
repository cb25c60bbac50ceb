/*
 * Hosts the calendar screen's shared controls on top of TopViewBaseActivity: a bounded date-picker
 * dialog, the options menu, two popup-menu variants, and a shake gesture read from the
 * accelerometer. Every path that changes the day ends in the abstract setSelectedDate, which
 * subclasses implement. The shake path depends on applyDisplayMode having registered this activity
 * as the sensor listener. It also relies on the inherited isPaused flag, which suppresses repeated
 * shakes for one second. The three menu handlers dispatch the same item ids. Sync is allowed only
 * when PermissionChecker reports the required permissions.
 */
package jp.co.gartalin.refills.calendar;

import app.support.PermissionChecker;
import app.ui.CalendarHelper;
import app.ui.TopViewBaseActivity;

import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.HelpActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsPreferenceActivity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupMenu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import java.util.List;

/**
 * カレンダー画面の親Activity<br>
 * 
 * 日付選択ダイアログ、オプションメニュー、ポップアップメニュー、
 * 端末を振った時の操作（シェイク操作）を扱う。<br>
 * 
 */
public abstract class CalendarBaseActivity extends TopViewBaseActivity
        implements CalendarListFragment.OnDateSelectedListener {
	/*
         * カレンダー表示用Fragment
         */
	public CalendarListFragment calendarListFragment = null;
	
	
    /**
     * {@link #openEditor()}を呼び出す。
     * 
     */
	@Override
	public final void onAddClick() {
	    openEditor();
	}
	
	/**
     * 表示中の日までカレンダーをスクロールする。<br>
     */
    @Override
    public final void onTimeChanged() {

        // Scrolling is skipped while the date dialog is open or before a fragment is attached, so
        // a time change during those moments leaves the list where it is.
        if (calendarListFragment != null && !isDialogShowing) {
            Time trgTime = getDisplayTime();

            long when = trgTime.toMillis(true);
            // The Julian day is computed from the local UTC offset, so the list scrolls to the
            // local calendar day rather than the UTC day.
            int julianDay = Time.getJulianDay(when, trgTime.gmtoff);
            
            calendarListFragment.scrollToJulianDay(julianDay, true);
        }
    }
	

	
	/**
     * 表示モードに応じて加速度センサーのリスナーを登録する。<br>
     * 
     * @param ordinal 表示モード
     */
	@Override
	public final void applyDisplayMode(int ordinal) {
		// The flag is cleared first, so a mode outside 1–3, or a device without an accelerometer,
		// leaves it false.
		sensorRegistered = false;
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		int viewType = ordinal;
		// Only display modes 1, 2 and 3 enable shake handling; any other ordinal registers
		// nothing.
		if (viewType == 1
				|| viewType == 2
		        || viewType == 3) {
			isPaused = false;
			
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			
			// With no accelerometer in the list, no listener is registered and sensorRegistered
			// stays false.
			if (sensors.size() > 0) {
				Sensor s = sensors.get(0);
				sensorRegistered = sensorManager.registerListener(this,
						s, SensorManager.SENSOR_DELAY_FASTEST);
			}
		}		
	}

	/**
     * 日付選択ダイアログを表示し、選択された日に移動する。<br>
     * 
     * 選択できる範囲は1970年1月1日から2035年12月31日まで。<br>
     * 
     */
    @Override
    public final void onOptionMenuSelected() {
        
        Time time = getDisplayTime();
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int y, int m, int d) {
                // The picker's month is zero-based like Time.month, so it is passed on unchanged.
                setSelectedDate(true, y, m, d);
            }
          }, time.year, time.month, time.monthDay);

        DatePicker picker = dpd.getDatePicker();
        
        Time start = new Time();
        // Time.set takes (monthDay, month, year) with a zero-based month, so this is 1 January
        // 1970. normalize(true) returns its epoch milliseconds for the picker's lower bound.
        start.set(1, 0, 1970);
        long second = start.normalize(true);
        picker.setMinDate(second);
        
        Time end = new Time();
        // Month 11 is December, so the upper bound is midnight at the start of 31 December 2035,
        // local time.
        end.set(31, 11, 2035);
        second = end.normalize(true);
        picker.setMaxDate(second);
        
        dpd.show(); 
    }

	

    /**
     * {@link EditorActivity}の起動<br>
     * 
     * 表示している日のイベントを新規登録する。<br>
     * 
     */
    public void openEditor() {
        long timeMs = getDisplayTime().toMillis(true);

        EditorActivity.launchNewEvent(this, timeMs);
    }
	


    /**
     * 本日に移動する（カレンダーの本日を選択する）<br>
     * 
     * @param animationFlag アニメーションの有無
     */
    public final void showToday(boolean animationFlag) {
    	// The shared display time is moved to now first, so getDisplayTime returns today's year,
    	// month and day.
    	setTimeMillis(System.currentTimeMillis());
    	
        Time timeObj = getDisplayTime();
        int y = timeObj.year;
        int m = timeObj.month;
        int d = timeObj.monthDay;
        
    	setSelectedDate(animationFlag, y, m, d);
    }

   

    /**
     * 日が選択された時の処理<br>
     * 
     * @param year 選択された日（年）
     * @param month 選択された日（月）
     * @param day 選択された日（日）
     */
    @Override
    public final void onDateSelected(int year, int month, int day) {

        // カレンダー上の選択日を更新
        setSelectedDate(true, year, month, day);
    }


	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_options, menu);
	}
    
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_options, menu);
      // ここでreturn trueこすると、メニユーが表示される
      return true;
    }
	
	
	
    
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.i_toodaysplan:
        	onOptionMenuSelected();
            break;
        case R.id.menu_item_add:
        	showMenuDialog();
        	break;
        case R.id.menu_sync_onloding:
            // Without the required permissions no sync is requested, and false is returned so the
            // item counts as unhandled.
            if (PermissionChecker.hasRequiredPermissions(getApplicationContext())) {
                CalendarHelper.requestCalendarSync();
            } else {
                ret = false;
            }
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
    
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    
        MenuItem syncMenu = menu.findItem(R.id.menu_sync_onloding);
        
        boolean hasPermission = PermissionChecker.hasRequiredPermissions(getApplicationContext());
        // The sync item is enabled only with permissions, matching the check in
        // onOptionsItemSelected.
        if (hasPermission) {
            syncMenu.setEnabled(true);
        } else {
            syncMenu.setEnabled(false);
        }
        
        return true;
    }
    
    @Override
	public final void onSensorChanged(SensorEvent event) {
        if (isPaused) {
            return;
        }

	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	        // The threshold is compared with the length of the acceleration vector. A phone at
	        // rest reads about 9.8, which stays below it.
	        double alpha = 20;
	        double dx = Math.pow(event.values[0], 2.0);
	        double dy = Math.pow(event.values[1], 2.0);
	        double dz = Math.pow(event.values[2], 2.0);
	        // For example, readings of (12, 12, 12) give sqrt(432) ≈ 20.8, which is above 20 and
	        // triggers the operation; (0, 0, 9.8) does not.
	        if (Math.sqrt(dx + dy + dz) > alpha) {
	            // The shake action comes from the display-days setting: 1 jumps to today, 2 syncs,
	            // 3 opens the editor, and any other value does nothing.
	            int operation = settings.getDisplayDaysSetting();
	            
	            switch (operation) {
	                case 1:       // 本日に移動
	                    showToday(false);
	                    break;
	                case 2:       // データ同期
	                    CalendarHelper.requestCalendarSync();
	                    break;
	                case 3:       // 新規イベント追加
	                    openEditor();
	                    break;
	                default:
	                    break;
	            }
	            // 1秒間はシェイク操作を受け付けない
	            isPaused = true;
	            // The pause is set even when no operation ran. The runnable posted on
	            // placeholderView clears it after 1000 ms, so one shake cannot fire repeatedly.
	            placeholderView.postDelayed(new Runnable(){
	                @Override
	                public void run() {
	                    isPaused = false;
	                }
	            }, 1000);
	        }
	    }
	}
	

	
	@SuppressLint("RestrictedApi")
	public void showPopupOptionTextmenu(View anchor) {
		// An anchor can be any view on your action bar
    /**
	    * Create a context object that overrides the default theme for all of the popup's
	    * menu items, including submenu items. This way, you can customize the theme for this
	    * PopupMenu without modifying your app's overall theme.
	    */
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.PopupMenu);
		PopupMenu popupMenu = new PopupMenu(wrapper, anchor);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem menuItem) {
				boolean result = true;
				CalendarBaseActivity activity = CalendarBaseActivity.this;
				
				switch (menuItem.getItemId()) {
					case R.id.i_toodaysplan:
			        	onOptionMenuSelected();
			            break;
			        case R.id.menu_item_add:
			        	showMenuDialog();
			        	break;
			        case R.id.menu_sync_onloding:
			            if (PermissionChecker.hasRequiredPermissions(activity.getApplicationContext())) {
			                CalendarHelper.requestCalendarSync();
			            } else {
			                result = false;
			            }
			            break;
			        case R.id.i_help:
                        CalendarHelper.openEvent(getApplicationContext(),
                                HelpActivity.class.getName(), 0L);
                        break;
			        case R.id.i_setting:
                        CalendarHelper.openEvent(getApplicationContext(),
                                RefillsPreferenceActivity.class.getName(), 0L);
                        break;
			        default:
			            // Ids not handled here fall through to onOptionsItemSelected, which
			            // repeats the shared cases and then defers to the superclass.
			            result = activity.onOptionsItemSelected(menuItem);
			            break;
					}
					return result;
        }
      });
      popupMenu.getMenuInflater().inflate(R.menu.menu_options, popupMenu.getMenu());
		// PopupMenu.setForceShowIcon exists only from API 29, so on older devices this popup shows
		// no icons.
		if (Build.VERSION.SDK_INT >= 29) {
      popupMenu.setForceShowIcon(true);
    }
      popupMenu.show();
    }
	
    @SuppressLint("RestrictedApi") 
    public void showPopupOptionmenu(View anchor) {
      MenuBuilder menuBuilder;
      MenuPopupHelper helper;
      ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.PopupMenu);
      
      menuBuilder = new MenuBuilder(wrapper);
      
      MenuInflater inflater = new MenuInflater(wrapper);
      inflater.inflate(R.menu.menu_options, menuBuilder);
      // MenuPopupHelper is a restricted AppCompat class, hence the lint suppression. It forces
      // icons on every API level, unlike the PopupMenu variant.
      helper = new MenuPopupHelper(wrapper, menuBuilder, anchor, false, R.attr.actionMenuItemStyle);
      // Popupにアイコンを表示するために必要です。
      helper.setForceShowIcon(true);
      menuBuilder.setCallback(new MenuBuilder.Callback() {
    
        @Override
        public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
					boolean result = true;
					CalendarBaseActivity activity = CalendarBaseActivity.this;
					
					switch (menuItem.getItemId()) {
					case R.id.i_toodaysplan:
			        	onOptionMenuSelected();
			            break;
			        case R.id.menu_item_add:
			        	showMenuDialog();
			        	break;
			        case R.id.menu_sync_onloding:
			            if (PermissionChecker.hasRequiredPermissions(activity.getApplicationContext())) {
			                CalendarHelper.requestCalendarSync();
			            } else {
			                result = false;
			            }
			            break;
			        case R.id.i_help:
                        CalendarHelper.openEvent(getApplicationContext(),
                                HelpActivity.class.getName(), 0L);
                        break;
			        case R.id.i_setting:
			        	// In this popup, settings opens only when checkPermissions(true) succeeds;
			        	// the text popup opens it unconditionally.
			        	if(checkPermissions(true)){
                        CalendarHelper.openEvent(getApplicationContext(),
                                RefillsPreferenceActivity.class.getName(), 0L);
			        	}
                        break;
			        default:
			            result = activity.onOptionsItemSelected(menuItem);
			            break;
			        }
			        return result;
			}
    
        @Override
        public void onMenuModeChange(MenuBuilder menuBuilder) { }
      });
      // 表示中でなければアンカーを基準に表示する
      helper.show();
    }
    
    /**
     * Implementations must accept a zero-based month, since callers pass Time.month and DatePicker
     * months directly.
     */
    public abstract void setSelectedDate(boolean animationFlag, int year, int month, int day);

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
    
}
