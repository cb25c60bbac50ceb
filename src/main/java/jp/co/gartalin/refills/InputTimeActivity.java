/*
 * Shows a keypad screen for setting the hour and minute of one of three values passed in through
 * the Intent: a single time, a start time or an end time, picked by the edit mode. onCreate reads
 * the extras, loads both RefTime holders with the chosen instant and draws the digits.
 * refreshFields redraws the screen for a cursor position and rebinds every keypad listener to that
 * position, so it must run again after each cursor move. Digit presses go through applyDigits and
 * the step buttons through adjustTime. Moving past the last digit calls finishWithResult, which
 * joins the holders' date and time and returns them to the caller.
 */
package jp.co.gartalin.refills;

import app.ui.InputTimeCancelListener;
import app.ui.InputTimeConfirmListener;
import app.ui.InputTimeResetListener;
import app.ui.RefTime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * 【カテゴリ】日程編集
 * 
 * 【機能】
 * --------------------------------------------------------------------------
 * 日程登録で使用されるクラス。
 * 
 * 編集モードに応じて時間・開始時間・終了時間のいずれかを入力させ、
 * 入力結果を呼び出し元に返す。
 * --------------------------------------------------------------------------
 */
public class InputTimeActivity extends Activity{
	
	/** 編集モード(0:時間, 1:開始時間, 2:終了時間) */
	public int mEditMode = 0;
	
	/** 進入元から渡される、選択した日程の開始時刻・終了時刻・予定時刻 */
	public long timeMillis = 0;
	public long startMillis = 0;
	public long endMillis = 0;
	public boolean allDay = false;
	
	/** 時、分の各桁に該当するEditTextを格納する */
	public final EditText[] mDigitFields = new EditText[4];
	
	/** 午前/午後切替用ボタンを格納する */
	public ToggleButton mAmPmToggle = null;
	
	/** 各数字に対応したボタンを格納する */
	public final Button[] mDigitButtons = new Button[10];
	
	/** 左右に移動するためのボタンを格納する */
	public Button mPrevButton = null;
	public Button mNextButton = null;
	
	/** 選択中の桁の値を増やすためのボタンを格納する */
	public Button mTensMinuteButton = null;
	/** 選択中の桁の値を減らすためのボタンを格納する */
	public Button mMinuteDownButton = null;
	
	/** 補助操作用のボタンを格納する */
	public Button mActionButton = null;
	/** Viewバーのタイトルを格納する */
	public TextView mTitleView = null;
	/** 確定ボタンを格納する */
	public Button mConfirmButton = null;
	/** 取消ボタンを格納する */
	public Button mCancelButton = null;
	
	/** 入力する日付を保持するためのRefTime型 */
	public RefTime mDateHolder = null;
	/** 入力する時刻を保持するためのRefTime型 */
	public RefTime mTimeHolder = null;
	
    @Override
    public final void onCreate(Bundle savedState) {
        // super.onCreate runs first, and the no-title request below must come before
        // setContentView, because Android rejects window feature requests once content is set.
        super.onCreate(savedState);

		//タイトルのない画面にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //ソフトキーボードを隠した状態で表示する
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
		// 進入元から編集モードのデータを受け取り
		Intent mIntent = getIntent();
        // A missing mode extra falls back to 0 (single time). Each timestamp below falls back to
        // the current time when its extra is absent.
        mEditMode = mIntent.getIntExtra("edit", 0);
        timeMillis = mIntent.getLongExtra("time", System.currentTimeMillis());
        startMillis = mIntent.getLongExtra("start_time", System.currentTimeMillis());
        endMillis = mIntent.getLongExtra("end_time", System.currentTimeMillis());
        allDay = mIntent.getBooleanExtra("all_day", false);
        
        // 画面デザイン
        setContentView(R.layout.input_time_view);
		
        //タイトル
		mTitleView = (TextView)findViewById(R.id.title);
		//確定ボタン
		mConfirmButton = (Button)findViewById(R.id.confirm);
		//取消ボタン
		mCancelButton = (Button)findViewById(R.id.cancel);

		// The array index of each field is the cursor position used everywhere else: 0 and 1 are
		// the hour's tens and ones, and 2 and 3 are the minute's tens and ones.
		mDigitFields[0] = (EditText) findViewById(R.id.hour_tens);
		mDigitFields[1] = (EditText) findViewById(R.id.hour_ones);
		mDigitFields[2] = (EditText) findViewById(R.id.minute_tens);
		mDigitFields[3] = (EditText) findViewById(R.id.minute_ones);

		// Each button's index equals the digit it types, and refreshFields passes that index to
		// KeypadClickListener as the value.
		mDigitButtons[0] = (Button) findViewById(R.id.digit_0);
		mDigitButtons[1] = (Button) findViewById(R.id.digit_1);
		mDigitButtons[2] = (Button) findViewById(R.id.digit_2);
		mDigitButtons[3] = (Button) findViewById(R.id.digit_3);
		mDigitButtons[4] = (Button) findViewById(R.id.digit_4);
		mDigitButtons[5] = (Button) findViewById(R.id.digit_5);
		mDigitButtons[6] = (Button) findViewById(R.id.digit_6);
		mDigitButtons[7] = (Button) findViewById(R.id.digit_7);
		mDigitButtons[8] = (Button) findViewById(R.id.digit_8);
		mDigitButtons[9] = (Button) findViewById(R.id.digit_9);

		mAmPmToggle = (ToggleButton) findViewById(R.id.ampm);
		mPrevButton = (Button) findViewById(R.id.prev);
		mNextButton = (Button) findViewById(R.id.next);

		// refreshFields binds this button to kind 2 (add) and the next one to kind 3 (subtract),
		// both at the current cursor.
		mTensMinuteButton = (Button) findViewById(R.id.tens_minute);
		mMinuteDownButton = (Button) findViewById(R.id.minutedown);

		mActionButton = (Button) findViewById(R.id.action);

		//編集モード毎にタイトルラベルを設定する
		int mTitleLabel = 0;
		// A mode outside 0 to 2 matches no case, so the title resource id stays 0.
		switch( mEditMode ) {
			case 0:
				mTitleLabel = R.string.input_time_title;
				break;
			case 1:
				mTitleLabel = R.string.input_time_title_start;
				break;
			case 2:
				mTitleLabel = R.string.input_time_title_end;
				break;
		}
		mTitleView.setText(mTitleLabel);
		mConfirmButton.setText(R.string.input_time_ok);
		mCancelButton.setText(R.string.input_time_cancel);
		
		//OK,Cancel,Resetイベントを設定する
		mConfirmButton.setOnClickListener(new InputTimeConfirmListener(this));
		mCancelButton.setOnClickListener(new InputTimeCancelListener(this));
		mActionButton.setOnClickListener(new InputTimeResetListener(this));
		
		//編集モードに応じた日付・時刻をセットする
        mDateHolder = new RefTime();
		// Both holders start at the same instant. finishWithResult takes year, month and day from
		// mDateHolder and hour and minute from mTimeHolder.
		mTimeHolder = new RefTime();
		switch( mEditMode ) {
		case 0:
			mDateHolder.setMillis(timeMillis);
			mTimeHolder.setMillis(timeMillis);
			break;
		case 1:
			mDateHolder.setMillis(startMillis);
			mTimeHolder.setMillis(startMillis);
			break;
		case 2:
			mDateHolder.setMillis(endMillis);
			mTimeHolder.setMillis(endMillis);
			break;
		// An unknown mode edits the current time instead of a passed value.
		default:
			mDateHolder.setMillis(System.currentTimeMillis());
			mTimeHolder.setMillis(System.currentTimeMillis());
			break;
		}
		// 表示の更新
		refreshFields(0, mDateHolder);
    }
    
    /**
     * refreshFields
     * Widgetの画面表示をリセットする
     * ただし、取消と設定ボタン及びタイトルは書き換えない
     * 
     * @param cursorPosition 入力中の桁(0:時の10の位 ～ 3:分の1の位)
     * @param refTime 表示する時刻
     */
    public final void refreshFields(int cursorPosition, RefTime refTime) {

		// 12時間/24時間設定の状態に従って、ボタンの表示/非表示を変更する。
    	final boolean is24HourMode = DateFormat.is24HourFormat(this);
		// The device's 12/24-hour setting is read on every redraw. In 24-hour mode the AM/PM
		// toggle is hidden, because the hour fields show 0 to 23 directly.
		if (is24HourMode) {
			mAmPmToggle.setVisibility(View.GONE);
		} else {
			mAmPmToggle.setVisibility(View.VISIBLE);
		}

		// 時および分を編集フィールドに表示するための準備
		final Time mTime = refTime.time;
		// 24-hour split, for example 15:07 gives the digits 1, 5, 0, 7. The 12-hour branch below
		// overwrites only the hour digits.
		int hourTens = mTime.hour / 10;
		int hourOnes = mTime.hour % 10;
		int minuteTens = mTime.minute / 10;
		int minuteOnes = mTime.minute % 10;
		// 12時間表示の場合は午前/午後と1～12時に換算する
		if (!is24HourMode) {
			// Maps 0 to 23 onto 1 to 12 plus AM/PM, for example hour 0 gives 12 AM, hour 12 gives
			// 12 PM, and hour 15 gives 3 PM with digits 0 and 3.
			if (mTime.hour == 0) {
				// AM12時
				mAmPmToggle.setChecked(false);
				hourTens = 1;
				hourOnes = 2;
			} else if (1 <= mTime.hour && mTime.hour <= 11) {
				// AM1時～11時
				mAmPmToggle.setChecked(false);
				hourTens = mTime.hour / 10;
				hourOnes = mTime.hour % 10;
			} else if (mTime.hour == 12) {
				// PM 12時
				mAmPmToggle.setChecked(true);
				hourTens = 1;
				hourOnes = 2;
			} else if (13 <= mTime.hour && mTime.hour <= 23) {
				// PM1時～11時
				mAmPmToggle.setChecked(true);
				int h = mTime.hour - 12;
				hourTens = h / 10;
				hourOnes = h % 10;
			}else{
				//ここには来ない
				mAmPmToggle.setChecked(false);
				hourTens = 1;
				hourOnes = 2;
			}
		}

		//フィールドに時刻を設定する(時 10の位, 時 1の位, 分 10の位, 分 1の位)
		mDigitFields[0].setText(String.valueOf(hourTens));
		mDigitFields[1].setText(String.valueOf(hourOnes));
		mDigitFields[2].setText(String.valueOf(minuteTens));
		mDigitFields[3].setText(String.valueOf(minuteOnes));

		// 全フィールドを無効にし、カーソル位置のフィールドだけ有効にする
		for (int i = 0; i < mDigitFields.length; i++) {
			mDigitFields[i].setEnabled(false);
			mDigitFields[i].setFocusable(false);
		}
		mDigitFields[cursorPosition].setEnabled(true);
		mDigitFields[cursorPosition].setFocusable(false);

		// 表示する数字に応じたボタンクリックイベントを設定する
		for (int i = 0; i < mDigitButtons.length; i++) {
			Button button = mDigitButtons[i];
			KeypadClickListener clickListener = new KeypadClickListener(
					0, cursorPosition, i);
			button.setOnClickListener(clickListener);
			button.setEnabled(false);

		}

		// 押すことができるボタンを設定
		switch (cursorPosition) {
		case 3:
			// 分の1の位: 全ての数字ボタンを有効にする
			mDigitButtons[0].setEnabled(true);
			mDigitButtons[1].setEnabled(true);
			mDigitButtons[2].setEnabled(true);
			mDigitButtons[3].setEnabled(true);
			mDigitButtons[4].setEnabled(true);
			mDigitButtons[5].setEnabled(true);
			mDigitButtons[6].setEnabled(true);
			mDigitButtons[7].setEnabled(true);
			mDigitButtons[8].setEnabled(true);
			mDigitButtons[9].setEnabled(true);
			mPrevButton.setEnabled(true);
			mNextButton.setEnabled(true);
			break;
		// The minute tens digit allows only 0 to 5, so minutes stay at 59 or below.
		case 2:
			// 分の10の位: 0～5の数字ボタンを有効にする
			mDigitButtons[0].setEnabled(true);
			mDigitButtons[1].setEnabled(true);
			mDigitButtons[2].setEnabled(true);
			mDigitButtons[3].setEnabled(true);
			mDigitButtons[4].setEnabled(true);
			mDigitButtons[5].setEnabled(true);
			mPrevButton.setEnabled(true);
			mNextButton.setEnabled(true);
			break;
		case 1:
			// In 24-hour mode a tens digit of 2 allows ones digits 0 to 3, which caps the hour at
			// 23.
			if (is24HourMode) {
				if (hourTens == 2) {
					// 0～3の数字ボタンを有効にする
					mDigitButtons[0].setEnabled(true);
					mDigitButtons[1].setEnabled(true);
					mDigitButtons[2].setEnabled(true);
					mDigitButtons[3].setEnabled(true);
					mDigitButtons[4].setEnabled(false);
				} else {
					// 全ての数字ボタンを有効にする
					mDigitButtons[0].setEnabled(true);
					mDigitButtons[1].setEnabled(true);
					mDigitButtons[2].setEnabled(true);
					mDigitButtons[3].setEnabled(true);
					mDigitButtons[4].setEnabled(true);
					mDigitButtons[5].setEnabled(true);
					mDigitButtons[6].setEnabled(true);
					mDigitButtons[7].setEnabled(true);
					mDigitButtons[8].setEnabled(true);
					mDigitButtons[9].setEnabled(true);
				}
			} else {
				// In 12-hour mode a tens digit of 1 allows ones digits 0 to 2, which caps the
				// displayed hour at 12.
				if (hourTens == 1) {
					// 0～2の数字ボタンを有効にする
					mDigitButtons[0].setEnabled(true);
					mDigitButtons[1].setEnabled(true);
					mDigitButtons[2].setEnabled(true);
				} else {
					// 全ての数字ボタンを有効にする
					mDigitButtons[0].setEnabled(true);
					mDigitButtons[1].setEnabled(true);
					mDigitButtons[2].setEnabled(true);
					mDigitButtons[3].setEnabled(true);
					mDigitButtons[4].setEnabled(true);
					mDigitButtons[5].setEnabled(true);
					mDigitButtons[6].setEnabled(true);
					mDigitButtons[7].setEnabled(true);
					mDigitButtons[8].setEnabled(true);
					mDigitButtons[9].setEnabled(true);
				}
			}
			mPrevButton.setEnabled(true);
			mNextButton.setEnabled(true);
			break;
		// The hour tens digit allows 0 to 2 in 24-hour mode and 0 to 1 in 12-hour mode. Prev is
		// disabled here because there is no field to the left.
		case 0:
			// 時の10の位: 入力可能な数字ボタンを有効にする
			if (is24HourMode) {
				mDigitButtons[0].setEnabled(true);
				mDigitButtons[1].setEnabled(true);
				mDigitButtons[2].setEnabled(true);
			} else {
				mDigitButtons[0].setEnabled(true);
				mDigitButtons[1].setEnabled(true);
			}
			mPrevButton.setEnabled(false);
			mNextButton.setEnabled(true);
			break;
		default:
			break;
		}
		
		// 午前/午後切替ボタン
		ToggleClickListener switchClickListener = new ToggleClickListener();
		mAmPmToggle.setOnClickListener(switchClickListener);
		// 左側へのボタン
		KeypadClickListener previousClickListener = new KeypadClickListener(
				1, cursorPosition - 1, -1);
		mPrevButton.setOnClickListener(previousClickListener);
		// 右側へのボタン
		KeypadClickListener nextClickListener = new KeypadClickListener(
				1, cursorPosition + 1, -1);
		mNextButton.setOnClickListener(nextClickListener);
		// 加算ボタン
		KeypadClickListener minuteUpClickListener = new KeypadClickListener(
				2, cursorPosition, -1);
		mTensMinuteButton.setOnClickListener(minuteUpClickListener);
		// 減算ボタン
		KeypadClickListener minuteDownClickListener = new KeypadClickListener(
				3, cursorPosition, -1);
		mMinuteDownButton.setOnClickListener(minuteDownClickListener);
    }

    /**
     * KeypadClickListener
     * 
     * キーパッドのボタンクリックイベント
     * (kind 0:数字入力, 1:桁移動, 2:加算, 3:減算)
     */
	public final class KeypadClickListener implements View.OnClickListener {
		/**
		 * kind selects the action (0 digit, 1 move, 2 add, 3 subtract). index is the field to act
		 * on or the cursor to move to, and value is the typed digit, or -1 when unused.
		 */
		public final int kind;
		public final int index;
		public final int value;

		/**
		 * KeypadClickListener
		 */
		public KeypadClickListener(int kind, int index, int value) {
			this.kind = kind;
			this.index = index;
			this.value = value;
		}

		/**
		 * onClick
		 * 
		 * Viewがクリックされた時の処理
		 * 
		 * @param view
		 *            クリックされたview
		 */
		@Override
		public final void onClick(View view) {
			// Copied into a local because a digit entry advances it before the redraw.
			int index = this.index;
			final InputTimeActivity data = InputTimeActivity.this;
			switch (this.kind) {
			case 2:
				adjustTime(data, index, 1);
				break;
			case 3:
				adjustTime(data, index, -1);
				break;
			case 0:
				data.mDigitFields[index].setText(String.valueOf(this.value));
				
				//10の桁の変更による表示内容のチェック
				switch (index){
					// Typing a tens digit can make the existing ones digit invalid, for example 1
					// on "09" in 12-hour mode would show 19. Resetting the ones digit gives "10"
					// instead. In 24-hour mode, 2 on "15" becomes "20".
					case 0:
						//12時間表示モードで1が入力された場合は2桁目(時の1の位)に0を設定する
						if (!DateFormat.is24HourFormat(data)) {
							if(this.value ==1) data.mDigitFields[1].setText(String.valueOf(0));
						//24時間表示モードで2が入力された場合は2桁目(時の1の位)に0を設定する
						} else {
							if (this.value == 2) data.mDigitFields[1].setText(String.valueOf(0));
							}
						break;
					}
				// フィールドの状態が変化したのでフィールドに設定された値を
				// 選択された時刻に反映する。
				applyDigits(data);
				break;
			case 1:
				// 桁の移動のみ
				break;
			default:
				//ここには来ない
				break;
			}

			// A digit entry moves the cursor one field right. A digit on the last field gives 4
			// and confirms the input.
			if (this.kind == 0) {
				index++;
			}

			// Any index outside 0 to 4, such as -1, matches no case, so nothing is redrawn.
			switch (index) {
			case 0:
			case 1:
			case 2:
			case 3:
				// カーソル位置のフィールドを表示し直す
				refreshFields(index, data.mTimeHolder);
				break;
			case 4:
				finishWithResult(data);
				break;
			}
		}
	}

    /**
     * finishWithResult
     * 入力された時刻を呼び出し元に返して終了する
     */
	public static void finishWithResult(InputTimeActivity data) {

		// MillisSecondに変換し引き継ぐ。
		final long duration = data.endMillis - data.startMillis;
		
		// Seconds are set to zero. The duration computed above is the original length of the
		// event, used to move the end together with the start.
		final Time DateHolderTime = data.mDateHolder.time;
		final int year = DateHolderTime.year;
		final int month = DateHolderTime.month;
		final int day = DateHolderTime.monthDay;
		final Time TimeHolderTime = data.mTimeHolder.time;
		final int hour = TimeHolderTime.hour;
		final int minute = TimeHolderTime.minute;
		final Time time = new Time();
		time.set(0, minute, hour, day, month, year);
		// normalize(true) ignores the daylight-saving flag while fixing out-of-range fields, and
		// toMillis(true) below does the same.
		time.normalize(true);
		final long timeMillis;
		final long startMillis;
		final long endMillis;
		final boolean allDay;
		switch (data.mEditMode) {
		case 0:
			timeMillis = time.toMillis(true);
			startMillis = 0;
			endMillis = 0;
			allDay = data.allDay;
			break;
		case 1:
			timeMillis = 0;
			startMillis = time.toMillis(true);
			// Keeps the event length. For example, a 9:00 to 10:30 event moved to start at 13:00
			// ends at 14:30.
			endMillis = startMillis + duration;
			allDay = data.allDay;
			break;
		case 2:
			timeMillis = 0;
			startMillis = data.startMillis;
			// Only the end moves, so a new end before the kept start makes the difference negative
			// below.
			endMillis = time.toMillis(true);
			allDay = data.allDay;
			break;
		default:
			timeMillis = data.timeMillis;
			startMillis = data.startMillis;
			endMillis = data.endMillis;
			allDay = data.allDay;
			break;
		}
		Intent intent = new Intent();
		int resultCode;
		// Mode 0 sets start and end to 0, so its difference is 0 and it always passes this check.
		if ((endMillis - startMillis) >= 0) {
			intent.putExtra("time", timeMillis);
			intent.putExtra("start_time", startMillis);
			intent.putExtra("end_time", endMillis);
			intent.putExtra("all_day", allDay);
			resultCode = Activity.RESULT_OK;
		} else {
			// The cancel result carries an Intent with no extras, so the caller gets no times.
			resultCode = Activity.RESULT_CANCELED;
		}
		data.setResult(resultCode, intent);
		data.finish();
	}
    

	/**
	 * adjustTime
	 * 
	 * クリックされた内容に応じて時間を調整する。
	 * 
	 * @param data
	 *            ユーザーが入力を行うActivity
	 * @param index
	 *            変更対象のフィールド
	 * @param amount
	 *            時間を変更する量
	 */
	public static void adjustTime(InputTimeActivity data, int index, int amount) {

		// 現在の時刻
		int day, hour, minute, month, year, newIndex;

		// Only hour and minute are read here, because the date is taken from mDateHolder when the
		// result is stored.
		hour = data.mTimeHolder.time.hour;
		minute = data.mTimeHolder.time.minute;

		//24時間表示モードの場合
		final boolean is24HourMode = DateFormat.is24HourFormat(data);
		switch (index) {
		// Minute ones step by 1 with carry into the hour: adding 25 and then taking modulo 24 is
		// +1, and adding 23 and then taking modulo 24 is -1. For example, 10:59 +1 gives 11:00 and
		// 10:00 -1 gives 09:59.
		case 3:
			minute = minute + amount;
			if (minute >= 60) {
				hour += 25;
				hour %= 24;
				minute += 60;
				minute %= 60;
			} else if (minute < 0) {
				hour += 23;
				hour %= 24;
				minute += 60;
				minute %= 60;
			}
			break;
		// Minute tens step by 10 with the same carry. For example, 12:55 +10 gives 65, so the hour
		// becomes 13 and the minute 5. 12:05 -10 gives -5, which becomes 11:55.
		case 2:
			minute = minute + (amount * 10);
			if (minute >= 60) {
				hour += 25;
				hour %= 24;
				minute += 60;
				minute %= 60;
			} else if (minute < 0) {
				hour += 23;
				hour %= 24;
				minute += 60;
				minute %= 60;
			}
			break;
		case 0:
			
			//24時間表示の場合
			if (is24HourMode) {
				//時にamount(+1,-1)の10倍を加える
				newIndex = (amount * 10) + hour;
				// A step that would leave 0 to 23 is ignored, for example 15 +10 = 25 keeps 15.
				if((newIndex)>= 0 && newIndex < 24){
					hour = newIndex;
				}
			} else {
				//12時間表示の場合
				int h;
				// Converts the stored hour to the displayed 1 to 12: hour 0 and hour 12 both show
				// 12, and 15 shows 3.
				if (hour != 0) {
					if (0 < hour && hour < 12) {
						h = hour;
					} else if (hour != 12 && 12 < hour && hour < 24) {
						h = hour - 12;
					} else {
						h = 12;
					}
				} else {
					h = 12;
				}
				//表示上の時にamount(+1,-1)の10倍を加え、範囲外なら午前/午後を切り替える
				newIndex = (amount * 10) + h;
				// Within 1 to 12 the AM/PM half is kept, for example 1 PM (13) +10 gives 11 PM
				// (23). Otherwise the half flips, for example 3 PM (15) +10 = 13 moves to 3 AM
				// (3).
				if(newIndex > 0 && newIndex <= 12){
					hour = (newIndex % 12) + (hour >= 12 ? 12 : 0);
				} else {
					hour += 12;
					hour %= 24;
				}
			}
			break;
		
		// Hour ones step by 1 and wrap, for example (0 - 1 + 24) % 24 = 23.
		case 1:
			// 時を24時間で循環させて増減する
			hour = (hour + amount + 24) % 24;
		}
		

		// データを日付および時刻に設定する
		year = data.mDateHolder.time.year;
		month = data.mDateHolder.time.month;
		day = data.mDateHolder.time.monthDay;
		// The date always comes from mDateHolder, so a wrap past midnight, such as 23:59 +1
		// minute, gives 00:00 on the same date.
		data.mTimeHolder.setDate(year, month, day);
		data.mTimeHolder.setTimeOfDay(hour, minute, 0);
	}

	/**
	 * ToggleClickListener
	 * 
	 * 午前/午後の切替ボタンが押されたときの処理
	 */
	public final class ToggleClickListener implements View.OnClickListener {
		/**
		 * onClick
		 * 
		 * Viewがクリックされた時の処理
		 * 
		 * @param v
		 *            クリックされたview
		 */
		@Override
		public final void onClick(View v) {
			// Toggleの変更に伴い表示を更新する
			final InputTimeActivity data = InputTimeActivity.this;
			// By the time this listener runs, the toggle has already changed state. applyDigits
			// reads the new state, so "07" switched to PM is stored as 19, and the redraw moves
			// the cursor back to the first digit.
			applyDigits(data);
			refreshFields(0, data.mTimeHolder);
		}
	}
	
	/**
	 * applyDigits
	 * 
	 * フィールドに設定された数字を時間に設定する。
	 */
	public static void applyDigits(InputTimeActivity data) {
		final EditText[] fields = data.mDigitFields;
		final String hourTensString = fields[0].getText().toString();
		final String hourOnesString = fields[1].getText().toString();
		final String minuteTensString = fields[2].getText().toString();
		final String minuteOnesString = fields[3].getText().toString();
		// Each field must hold a decimal integer, or parseInt throws NumberFormatException.
		final int hourTens = Integer.parseInt(hourTensString);
		final int hourOnes = Integer.parseInt(hourOnesString);
		final int minuteTens = Integer.parseInt(minuteTensString);
		final int minuteOnes = Integer.parseInt(minuteOnesString);
		int hour = hourTens * 10 + hourOnes;
		final int minute = minuteTens * 10 + minuteOnes;

		// 12時間表示の場合は24時間表記の時に換算する。
		final boolean is24HourMode = DateFormat.is24HourFormat(data);
		// 12-hour conversion to 24-hour: with PM, 7 becomes 19 and 12 stays 12. With AM, 12
		// becomes 0.
		if (!is24HourMode) {
			if (data.mAmPmToggle.isChecked()) {
				if (hour != 12) {
					hour += 12;
				}
			} else {
				if (hour == 12) {
					hour = 0;
				}
			}
		}

		final int year = data.mDateHolder.time.year;
		final int month = data.mDateHolder.time.month;
		final int day = data.mDateHolder.time.monthDay;
		data.mTimeHolder.setDate(year, month, day);
		data.mTimeHolder.setTimeOfDay(hour, minute, 0);
	}
}
