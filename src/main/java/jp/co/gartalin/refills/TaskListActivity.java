/*
 * Activity that shows task lists one page at a time in a ViewSwitcher of ListHeaderView pages,
 * where selectedTaskId picks the list and -1 means the all-lists view. onCreate chooses a Google
 * or local task store from the task-source setting and wires five menu buttons; each press plays
 * an animation whose end runs that button's action. onResume rebuilds the store, reloads the
 * all-lists view when the account token changed, and registers the accelerometer so a shake can
 * start a sync or add a task. Each time the window regains focus, onWindowFocusChanged rebuilds
 * both switcher pages through makeView and re-shows the selected list. The options menu edits
 * lists, sort order and sync, and the static _IS_SYNCING flag is shared between sync(), the menu,
 * the shake handler and syncCallback.
 */
package jp.co.gartalin.refills;

import store.TaskRepository;

import app.ui.CalendarHelper;
import app.ui.GoogleTaskStore;
import app.ui.GoogleTaskSyncService;
import app.ui.MainMenuDialog;
import app.ui.RefillsTaskStore;
import app.ui.TaskList2;
import app.ui.TimedItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.app.NotificationCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * タスクリスト画面
 */
public class TaskListActivity extends Activity implements ViewSwitcher.ViewFactory, SensorEventListener {

	public static final int DEFAULT_INDEX = 0;

	static {
		new Handler();
	}

	/** リスト切り替えのアニメーション効果 **/
	public Animation							slideInForward, slideOutForward, slideInBackward, slideOutBackward;
	/** リストを切り替えるview-switcher **/
	public ViewSwitcher							taskSwitcher;

	/** 加速度センサのリスナー登録に関して、登録済みか調べる **/
	public boolean 						sensorRegistered;
	/** 加速度センサ **/
	public SensorManager 				sensorManager;

	/** 追加ボタン **/
	public ImageButton 						addTaskButton = null;
	/** メニューボタン **/
	public Button 								menuButton1 = null, menuButton2 = null, menuButton3 = null, menuButton4 = null, menuButton5 = null;
	/**
	 * Overlay images and press animations, one per menu button: holding a button shows its image,
	 * releasing it plays the animation on that image, and the animation's end runs that button's
	 * action.
	 */
	public ImageView							menuImage1 = null, menuImage2 = null, menuImage3 = null, menuImage4 = null, menuImage5 = null;
	public Animation							menuPressAnimation1 = null, menuPressAnimation2 = null, menuPressAnimation3 = null, menuPressAnimation4 = null, menuPressAnimation5 = null;
	/** 未完了アイコン **/
	public TaskIncompletedIconView 			incompleteIcon = null;
	/** 表示中のリストのビュー **/
	public ListHeaderView						currentView = null;
	/** この画面の設定を保持 **/
	public AppSettings						settings = null;
    /** タスクリストのリポジトリクラス **/
	public TaskRepository 						taskStore = null;
    /** 詳細表示しているタスクリスト（-1 = すべてのリスト） **/
    public long 								selectedTaskId = 0L;
	/** 前回にすべてのリストを作成したアカウント名 */
	public String lastAccount = null;

	/** ソートの方法 **/
	public int _sortField = 2;
	/** ソートの方向 **/
	public int _sortDirection = 0;
	/** ソートの設定（選択されたメニューID） **/ 
	public int _sortOption = 0;

	/** 戻るキーが一度押されているか **/
	public boolean								backPressPending = false;
	/** 「もう一度押して終了」のトースト **/
	public Toast								exitToast = null;
	/** 同期中フラグ **/
	public static boolean						_IS_SYNCING = false;
	/**
	 * Obtained in onCreate; sync() uses it both to create the notification channel and to post the
	 * notification, so sync() must not run before onCreate.
	 */
	public NotificationManager					notificationManager = null;
	/** ListHeaderViewの横スワイプの状態（0 = 未切替、-1 = 無効、1 = 次へ、2 = 前へ） **/
	public int									savedIndex = 0;
	/** 横スワイプの基準点のY座標とX座標 **/
	public int									savedTop = 0;
	public int									savedOffset = 0;
	/** リストを切り替える横スワイプの距離 **/
	public int									dimension_px = 0;
	/**
	 * Applied to all five menu buttons in onCreate, and read again in onResume when the settings
	 * flag bit 67108864 is reported set.
	 */
	public Typeface								primaryTypeface = null;
	/** 加速度センサの反応を一時的に止める **/
	public boolean								shakeCooldown = false;

	/**
	 * リストの追加（すべてのリスト表示時）またはタスクの追加
	 */
	public final void addTask() {
		// In the all-lists view a new list is added through a name dialog; otherwise the editor
		// opens to create a task in the shown list.
		if(selectedTaskId == -1L) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			EditText listNameEdit = new EditText(this);
			listNameEdit.setHint(getResources().getString(R.string.taskname));
			listNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			builder.setView(listNameEdit);
			builder.setTitle(getResources().getString(R.string.dialog_title_list_add));
			// Mode 0 is given selectedTaskId -1, so after the insert ActionDialogListener leaves
			// the selection alone and the all-lists view stays shown.
			builder.setPositiveButton(R.string.ok, new ActionDialogListener(0, selectedTaskId, listNameEdit));
			builder.setNegativeButton(R.string.cancel, null);
			// The dialog cannot be dismissed with back or an outside tap, only through its two
			// buttons.
			builder.setCancelable(false);
			builder.show();
		} else {
			// The current time in milliseconds is passed along with the target list id.
			EditorActivity.launchNewTask(this, System.currentTimeMillis(), selectedTaskId);
		}
	}

	/**
	 * 指定したリストの一つ前のリストIDを返す（無ければ -1）
	 */
	public final long getPreviousTaskListId(long taskListId) {
		// Linear scan in the store's list order. For lists with ids [5, 8, 9], id 8 gives 5, while
		// id 5 (the first list) or an id that is not present gives -1, which selects the all-lists
		// view.
		ArrayList list = taskStore.getAllTaskLists();
		for(int index = 0; index < list.size(); index++) {
			if(((TaskList2)list.get(index)).taskListId == taskListId) {
				return (index != 0) ? ((TaskList2)list.get(index - 1)).taskListId : -1L;
			}
		}
		return -1L;
	}

	/**
	 * アニメーション付きでリストを切り替える
	 */
	public final void switchTask(long fromTaskId, long toTaskId, boolean backward) {
		// With animations turned off, or when the list does not change, the page swaps instantly.
		// Otherwise the backward flag picks the slide direction.
		if(! AppSettings.getInstance(this).isAnimationEnabled()) {
			taskSwitcher.setInAnimation(null);
			taskSwitcher.setOutAnimation(null);
		} else if(fromTaskId == toTaskId) {
			taskSwitcher.setInAnimation(null);
			taskSwitcher.setOutAnimation(null);
		} else if(backward) {
			taskSwitcher.setInAnimation(slideInBackward);
			taskSwitcher.setOutAnimation(slideOutBackward);
		} else {
			taskSwitcher.setInAnimation(slideInForward);
			taskSwitcher.setOutAnimation(slideOutForward);
		}
		selectedTaskId = toTaskId;
		// The hidden page gets its list id and refreshes before showNext, so it already holds the
		// new data when it slides in. The cast relies on makeView having created every page as a
		// ListHeaderView.
		ListHeaderView nextView = (ListHeaderView)taskSwitcher.getNextView();
		nextView.listId = toTaskId;
		nextView.refreshList();
		taskSwitcher.showNext();
		currentView = nextView;
	}

	/**
	 * ビューと子ビューの画像参照を解放する
	 */
	public void cleanupView(View view) {
		// Recursively drops drawables from the view tree. Image-specific drawables are cleared
		// first, then the background, then every child. Null input does nothing. Called from
		// onDestroy and before the switcher is rebuilt.
		if(view != null) {
			if(view instanceof ImageButton) {
				((ImageButton)view).setImageDrawable(null);
			} else if(view instanceof ImageView) {
				((ImageView)view).setImageDrawable(null);
			} else if(view instanceof SeekBar) {
				SeekBar bar = (SeekBar)view;
				bar.setProgressDrawable(null);
				bar.setThumb(null);
			}
			view.setBackgroundDrawable(null);
			if(view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup)view;
				int childCount = group.getChildCount();
				for(int index = 0; index < childCount; index++) {
					cleanupView(group.getChildAt(index));
				}
			}
		}
	}

	/**
	 * アニメーションなしでリストを表示する
	 */
	public final void showTask(long taskListId) {
		// Works like switchTask but never animates. selectedTaskId is set even when there is no
		// hidden page yet, so the next rebuild in onWindowFocusChanged shows that list.
		taskSwitcher.setInAnimation(null);
		taskSwitcher.setOutAnimation(null);
		selectedTaskId = taskListId;
		ListHeaderView nextView = (ListHeaderView)taskSwitcher.getNextView();
		// getNextView returns null while the switcher has no children, which is the case before
		// setFactory has run.
		if(nextView != null) {
			nextView.listId = selectedTaskId;
			nextView.refreshList();
			taskSwitcher.showNext();
			currentView = nextView;
			AppSettings.getInstance(this);
		}
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch cancels a pending "press back again to exit", so the two back presses must
		// come with no touch in between.
		backPressPending = false;
		return super.dispatchTouchEvent(event);
	}

	/**
	 * GoogleTaskとの同期を開始し、通知を表示する
	 */
	public final void sync() {
		// The flag is set before the service starts and is cleared only in syncCallback or
		// onCreate. Until then, sync requests from the menu and from a shake are ignored.
		_IS_SYNCING = true;
		Intent intent = new Intent(getBaseContext(), GoogleTaskSyncService.class);
		intent.putExtra("GOOGLE_TASK_SYNC_MODE_INTENT_KEY", -1);
		intent.putExtra("GOOGLE_TASK_SYNC_COUNT_INTENT_KEY", -1);
		// These extras name this class and its static syncCallback as the target the service is to
		// call when the sync ends.
		intent.putExtra("GOOGLE_TASK_SYNC_CALLBACK_CLASSNAME_KEY", getClass().getName());
		intent.putExtra("GOOGLE_TASK_SYNC_CALLBACK_METHODNAME_KEY", "syncCallback");
		getBaseContext().startService(intent);
		String message = getString(R.string.google_task_sync_started);
		// The sync service's own channel; the service may not have made it yet.
		String channelId = getString(R.string.google_task_sync_channel);
		// Notification channels exist only on API 26 and later. Creating a channel whose id
		// already exists does not make a second one.
		if(Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_refills);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		notificationBuilder.setContentText(message);
		notificationBuilder.setTicker(message);
		// An ongoing notification cannot be swiped away by the user. It is posted under a fixed
		// id, so a later notify or cancel with the same id replaces or removes it.
		notificationBuilder.setOngoing(true);
		notificationManager.notify(R.id.notification_google_task_sync, notificationBuilder.build());
	}

	/**
	 * 同期完了後のコールバック。同期中フラグを戻し、結果を通知する
	 */
	public static void syncCallback(Context context, boolean syncResult) {
		// Static so that it can be called without an activity instance. It clears the shared flag
		// first, then hands the context and result to the TaskListActivity in the task package.
		_IS_SYNCING = false;
		jp.co.gartalin.refills.task.TaskListActivity.syncCallback(context, syncResult);
	}

	@Override
	public final View makeView() {
		// ViewSwitcher.setFactory calls this once for each of its two pages. Each call overwrites
		// currentView, and switchTask later sets it to the page that is actually shown.
		currentView = new ListHeaderView(this);
		currentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return currentView;
	}

	@Override
	public final void onBackPressed() {
		// When the startup mode is 1, back behaves normally. Otherwise the first press only arms
		// the exit and shows a toast, and a second press exits the app. The armed state is cleared
		// by any touch and by onPause.
		if(settings.getStartupMode() == 1) {
			super.onBackPressed();
		} else if(backPressPending) {
			((RefillsApplication)getApplication()).exitApplication();
		} else {
			backPressPending = true;
			exitToast = Toast.makeText(this, getResources().getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT);
			exitToast.show();
		}
	}
    
	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Must run before any call to sync(), which posts through this manager.
	    notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        /** 設定をロード **/
        settings = AppSettings.getInstance(this);
        /** 同期中フラグをクリア **/
        _IS_SYNCING = false;

        /** リストデータの読み込み **/
        if(settings.getTaskSource() == 1) {
          /** GoogleTaskで動作 **/
          taskStore = new GoogleTaskStore(this);
          /**
           * 現在の選択アカウントを取得
           */
          lastAccount = settings.getGoogleTaskRefreshToken();
        } else {
          /** すべてのリストを表示 **/
          taskStore = new RefillsTaskStore(this);
        }
        
        /** 加速度センサの初期化 **/
        sensorRegistered = false;
        // Only the manager is obtained here; the listener is registered in onResume and removed in
        // onPause.
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        
        /** refills表示 **/
        setContentView(R.layout.task);
        // From API 34 the decor view receives the window insets as padding through
        // InsetsPaddingListener.
        if(android.os.Build.VERSION.SDK_INT >= 34) {
          View v = getWindow().getDecorView();
          ViewCompat.setOnApplyWindowInsetsListener(v, new InsetsPaddingListener());
        }
        /** view-switcherを構成 **/
        taskSwitcher = (ViewSwitcher)findViewById(R.id.task_switcher);
        dimension_px = TaskListActivity.this.getResources().getDimensionPixelSize(R.dimen.pixel_size);

        /** リソースを取得 **/
        primaryTypeface = settings.getPrimaryTypeface();
        settings.getSecondaryTypeface();
        
        /** 追加ボタンを構成 **/
        addTaskButton = (ImageButton)findViewById(R.id.add_task);
        addTaskButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        	    addTask();	
        	}
        });
        
        /** ボタンを構成 **/
        menuButton1 = (Button)findViewById(R.id.btn_menu_1);
        menuButton1.setTypeface(primaryTypeface);
        menuImage1 = (ImageView)findViewById(R.id.imgbtn_menu_1);
        // ボタンのタッチ時アニメーションを設定
        menuPressAnimation1 = AnimationUtils.loadAnimation(this, R.anim.button_click);
        // Returning true for down and up consumes both events. Any other action, such as a move,
        // returns false and leaves the overlay as it is. Buttons 2, 3 and 5 below repeat this
        // pattern with their own image and animation.
        menuButton1.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View view, MotionEvent event) {
        	    // タッチイベントに合わせて画像を変更
        	    switch(event.getAction()) {
        	    	// ボタンタッチ時
        	    	case MotionEvent.ACTION_DOWN:
        	    		menuImage1.setVisibility(Button.VISIBLE);
        	    		break;
        	    	// ボタンリリース時
        	    	case MotionEvent.ACTION_UP:
        	    		menuImage1.setVisibility(Button.INVISIBLE);
        	    		menuImage1.startAnimation(menuPressAnimation1);
        	    		break;
        		    default:
        		    	return false;
        	    }
        	    return true;
        	}
        });
        // アニメーションリスナーを設定
        menuPressAnimation1.setAnimationListener(new Animation.AnimationListener() {
        	@Override
        	public void onAnimationEnd(Animation animation) {
          // Opens the first activity class named in RefillsApplication.activityClassNames at the
          // current time. Buttons 2 and 3 use entries 1 and 2.
          CalendarHelper.openEvent(TaskListActivity.this, 
              RefillsApplication.activityClassNames[0], 
              System.currentTimeMillis()
              );
        	}

        	@Override
        	public void onAnimationRepeat(Animation animation) {}

        	@Override
        	public void onAnimationStart(Animation animation) {}
        });
        
        /** ボタンを構成 **/
        menuButton2 = (Button)findViewById(R.id.btn_menu_2);
        menuButton2.setTypeface(primaryTypeface);
        menuImage2 = (ImageView)findViewById(R.id.imgbtn_menu_2);
        // ボタンのタッチ時アニメーションを設定
        menuPressAnimation2 = AnimationUtils.loadAnimation(this, R.anim.button_click);
        menuButton2.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View view, MotionEvent event) {
        	    // タッチイベントに合わせて画像を変更
        	    switch(event.getAction()) {
        	    	// ボタンタッチ時
        	    	case MotionEvent.ACTION_DOWN:
        	    		menuImage2.setVisibility(Button.VISIBLE);
        	    		break;
        	    	// ボタンリリース時
        	    	case MotionEvent.ACTION_UP:
        	    		menuImage2.setVisibility(Button.INVISIBLE);
        	    		menuImage2.startAnimation(menuPressAnimation2);
        	    		break;
        		    default:
        		    	return false;
        	    }
        	    return true;
        	}
        });
        
        // アニメーションリスナーを設定
        menuPressAnimation2.setAnimationListener(new Animation.AnimationListener() {
        	@Override
        	public void onAnimationEnd(Animation animation) {
		        CalendarHelper.openEvent(TaskListActivity.this, 
		            RefillsApplication.activityClassNames[1], 
		            System.currentTimeMillis()
		            );
        	}

        	@Override
        	public void onAnimationRepeat(Animation animation) {}

        	@Override
        	public void onAnimationStart(Animation animation) {}
        });
        
	    /** ボタンを構成 **/
	    menuButton3 = (Button)findViewById(R.id.btn_menu_3);
	    menuButton3.setTypeface(primaryTypeface);
	    menuImage3 = (ImageView)findViewById(R.id.imgbtn_menu_3);
	    // ボタンのタッチ時アニメーションを設定
	    menuPressAnimation3 = AnimationUtils.loadAnimation(this, R.anim.button_click);
	    menuButton3.setOnTouchListener(new View.OnTouchListener() {
	      public boolean onTouch(View view, MotionEvent event) {
	          // タッチイベントに合わせて画像を変更
	          switch(event.getAction()) {
	            // ボタンタッチ時
	            case MotionEvent.ACTION_DOWN:
	              menuImage3.setVisibility(Button.VISIBLE);
	              break;
	            // ボタンリリース時
	            case MotionEvent.ACTION_UP:
	              menuImage3.setVisibility(Button.INVISIBLE);
	              menuImage3.startAnimation(menuPressAnimation3);
	              break;
	            default:
	              return false;
	          }
	          return true;
	      }
	    });


	    // アニメーションリスナーを設定
	    menuPressAnimation3.setAnimationListener(new Animation.AnimationListener() {
	      @Override
	      public void onAnimationEnd(Animation animation) {
          CalendarHelper.openEvent(TaskListActivity.this, 
              RefillsApplication.activityClassNames[2], 
              System.currentTimeMillis()
              );
	      }

	      @Override
	      public void onAnimationRepeat(Animation animation) {}

	      @Override
	      public void onAnimationStart(Animation animation) {}
	    });


	    /** ボタンを構成 **/
	    menuButton4 = (Button)findViewById(R.id.btn_menu_4);
	    menuButton4.setTypeface(primaryTypeface);
	    menuImage4 = (ImageView)findViewById(R.id.imgbtn_menu_4);
	    // ボタンのタッチ時アニメーションを設定
	    menuPressAnimation4 = AnimationUtils.loadAnimation(this, R.anim.button_click);
	    menuButton4.setOnTouchListener(new View.OnTouchListener() {
	      public boolean onTouch(View view, MotionEvent event) {
	          // タッチイベントに合わせて画像を変更
	          switch(event.getAction()) {
	            // ボタンタッチ時
	            case MotionEvent.ACTION_DOWN:
	              menuImage4.setVisibility(Button.VISIBLE);
	              break;
	            // ボタンリリース時
	            case MotionEvent.ACTION_UP:
	              menuImage4.setVisibility(Button.INVISIBLE);
	              menuImage4.startAnimation(menuPressAnimation4);
	              break;
	            default:
	              return false;
	          }
	          return true;
	      }
	    });


	    // アニメーションリスナーを設定
	    menuPressAnimation4.setAnimationListener(new Animation.AnimationListener() {
	      @Override
	      public void onAnimationEnd(Animation animation) {
	        /** タスクアプリへ **/
	        Intent intent = new Intent(TaskListActivity.this, jp.co.gartalin.refills.task.TaskListActivity.class);
	        /** 既存のアクティビティがあれば前面に移動 **/
	        intent.setFlags(
	                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // REORDER_TO_FRONT brings an existing instance of the task-package activity to the
	        // top, and SINGLE_TOP keeps a second copy from being created when it is already on
	        // top.
	        TaskListActivity.this.startActivity(intent);
	      }

	      @Override
	      public void onAnimationRepeat(Animation animation) {}

	      @Override
	      public void onAnimationStart(Animation animation) {}
	    });

	    // 「タスク」ボタンの背景を設定
	    menuButton4.setBackgroundResource(R.drawable.toggle_button_pressed);

    	/**	未完了のタスクリストのアイコンを実装		 */
    	incompleteIcon = (TaskIncompletedIconView)findViewById(R.id.uncompleted_icon);
	     
	     /** ボタンを構成 **/
	     menuButton5 = (Button)findViewById(R.id.btn_menu_5);
	     menuButton5.setTypeface(primaryTypeface);
	     menuImage5 = (ImageView)findViewById(R.id.imgbtn_menu_5);
	     // ボタンのタッチ時アニメーションを設定
	     menuPressAnimation5 = AnimationUtils.loadAnimation(this, R.anim.button_click);
	     menuButton5.setOnTouchListener(new View.OnTouchListener() {
	     	public boolean onTouch(View view, MotionEvent event) {
	     	    // タッチイベントに合わせて画像を変更
	     	    switch(event.getAction()) {
	     	    	// ボタンタッチ時
	     	    	case MotionEvent.ACTION_DOWN:
	     	    		menuImage5.setVisibility(Button.VISIBLE);
	     	    		break;
	     	    	// ボタンリリース時
	     	    	case MotionEvent.ACTION_UP:
	     	    		menuImage5.setVisibility(Button.INVISIBLE);
	     	    		menuImage5.startAnimation(menuPressAnimation5);
	     	    		break;
	     		    default:
	     		    	return false;
	     	    }
	     	    return true;
	     	}
	     });
	 
	     // アニメーションリスナーを設定
	     menuPressAnimation5.setAnimationListener(new Animation.AnimationListener() {
	     	@Override
	     	public void onAnimationEnd(Animation animation) {
	     			// The fifth button opens the main menu dialog instead of another activity.
	     			new MainMenuDialog(TaskListActivity.this).show();
	     	}
	
	     	@Override
	     	public void onAnimationRepeat(Animation animation) {}
	
	     	@Override
	     	public void onAnimationStart(Animation animation) {}
	     });
	    
    	/**
    	 * フォーカスを移す場所が無い場合があるため、各ボタンはfalseを設定
    	 */
    	addTaskButton.setFocusable(false);
    	// No menu button can take focus, which matches the reason given in the comment above.
    	menuButton1.setFocusable(false);
    	menuButton2.setFocusable(false);
    	menuButton3.setFocusable(false);
    	menuButton4.setFocusable(false);
    	menuButton5.setFocusable(false);


	    /** アニメーション効果 **/
        slideInForward = AnimationUtils.loadAnimation(this, R.anim.slide_in_forward);
        // All four slide animations are loaded up front and picked by switchTask according to its
        // backward flag.
        slideOutForward = AnimationUtils.loadAnimation(this, R.anim.slide_out_forward);
        slideInBackward = AnimationUtils.loadAnimation(this, R.anim.slide_in_backward);
        slideOutBackward = AnimationUtils.loadAnimation(this, R.anim.slide_out_backward);

        /** ソート設定を読み込む **/
        _sortField = settings.getLayoutMode();
        // These values are written back through setTaskModes when a sort item (22–24) is
        // chosen.
        _sortDirection = settings.getSecondaryColor();
        // onPrepareOptionsMenu checks the sort item whose id matches _sortOption; any value other
        // than 22, 23 or 24 leaves all three sort items unchecked.
        _sortOption = settings.getTaskSortMode();

        /** 単一性を保証 **/
        RefillsApplication app = (RefillsApplication)getApplication();
        // The application keeps a list of live activities. It is created lazily, the contains
        // check keeps this activity from being listed twice, and onDestroy removes it again.
        if(app.activities == null) {
          /** アクティビティの初期化 **/
          app.activities = new ArrayList<Activity>();
        }
        if(! app.activities.contains(this)) app.activities.add(this);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 11–15, 21–25, 31 and 32 are matched again in onMenuItemSelected and
    	// onPrepareOptionsMenu, so changing an id here means changing it in all three places.
    	// Group 41 is switched on and off as a whole.
    	super.onCreateOptionsMenu(menu);

      /**
       * オプションメニューの追加
       * グループ40：常に有効、グループ41：「すべてのリスト」表示中は無効
       */
    	MenuItem close_listall_item	=	menu.add(40, 14, 0, getResources().getString(R.string.menu_all_lists));

    	SubMenu list_manage_menu	=	menu.addSubMenu(41, 15, 0, getResources().getString(R.string.menu_list_manage));
    	list_manage_menu.add(41, 11, 0, getResources().getString(R.string.menu_list_add));
    	list_manage_menu.add(41, 12, 0, getResources().getString(R.string.menu_list_delete));
    	list_manage_menu.add(41, 13, 0, getResources().getString(R.string.menu_list_rename));

    	MenuItem all_delete_item	=	menu.add(41, 32, 0, getResources().getString(R.string.menu_all_task_delete));
    	MenuItem task_add_item		=	menu.add(41, 31, 0, getResources().getString(R.string.menu_task_add));

    	SubMenu sort_menu	=	menu.addSubMenu(41, 21, 0, getResources().getString(R.string.menu_sort));
    	MenuItem sort_asc_by_title	= sort_menu.add(41, 22, 0, getResources().getString(R.string.menu_sort_by_tittle));
    	MenuItem sort_asc_by_modify	= sort_menu.add(41, 23, 0, getResources().getString(R.string.menu_sort_by_modify));
    	MenuItem sort_desc_by_title	= sort_menu.add(41, 24, 0, getResources().getString(R.string.menu_sort_desc_by_tittle));

    	MenuItem sync_item	=	menu.add(40, 25, 0, getResources().getString(R.string.menu_google_task_sync));

    	sort_asc_by_title.setCheckable(true);
    	sort_asc_by_modify.setCheckable(true);
    	sort_desc_by_title.setCheckable(true);

    	// These starting states do not last, because onPrepareOptionsMenu resets all three sort
    	// checks before the menu is shown.
    	sort_asc_by_title.setChecked(true);
    	sort_asc_by_modify.setChecked(false);
    	sort_desc_by_title.setChecked(false);
    	
    	/**　メニューアイコンの変更	 */
    	close_listall_item.setIcon(R.drawable.ic_menu_list_all_gray);
    	list_manage_menu.setIcon(R.drawable.ic_menu_list_gray);
    	all_delete_item.setIcon(R.drawable.ic_menu_cancel_gray);
    	task_add_item.setIcon(android.R.drawable.ic_menu_add);
    	sort_menu.setIcon(R.drawable.ic_menu_sort_by_menu_gray);
    	sync_item.setIcon(R.drawable.ic_menu_sync_gray);

    	return true;
    }

    @Override
    public final void onNewIntent(Intent intent) {
    	// The new intent is not stored with setIntent, so getIntent keeps returning the one that
    	// started the activity.
    	super.onNewIntent(intent);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item){
    	// Several switches run in turn on the same item id. Each id matches at most one action
    	// branch, and ids outside those branches fall through with no effect.
    	super.onMenuItemSelected(featureId, item);

      AlertDialog.Builder builder = new AlertDialog.Builder(TaskListActivity.this);
    	EditText listNameEdit = null;
    	ActionDialogListener listener = null;
    	TaskList2 entity = null;
    	    	
    	/*
    	 * リスト操作で使うAlertDialogの準備
    	 */
    	switch( item.getItemId() ){
    		case 11:
    		case 13:
    			// Only add (11) and rename (13) get a name field. For delete (12) listNameEdit
    			// stays null, and mode 2 of ActionDialogListener never reads it.
    			listNameEdit = new EditText(TaskListActivity.this);
    			listNameEdit.setHint(getResources().getString(R.string.taskname));
    			listNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
    			builder.setView(listNameEdit);
    			break;
    		default:
    			break;
    	}
    			
    	switch( item.getItemId() ){
    		// リストの追加
    		case 11:
    			builder.setTitle(getResources().getString(R.string.dialog_title_list_add));
    			listener = new ActionDialogListener(0, selectedTaskId, listNameEdit);
    			break;
    		// リストの削除
    		case 12:
    			/**
    			 * 「デフォルトリスト」以外なら削除処理へ
    			 */
    			if(! (1L == selectedTaskId && settings.getTaskSource() == 1) ) {
      			builder.setTitle(getResources().getString(R.string.dialog_title_list_delete));
      			entity = taskStore.getTaskList(selectedTaskId);
      			// The confirmation message is built by formatting the list's name into the
      			// dialog_title_delete_message string.
      			builder.setMessage(String.format(getResources().getString(R.string.dialog_title_delete_message), entity.taskListName));
      			listener = new ActionDialogListener(2, selectedTaskId, listNameEdit);
    			}
    			break;
    		// リスト名の変更
    		case 13:
    			builder.setTitle(getResources().getString(R.string.menu_list_rename));
    			entity = taskStore.getTaskList(selectedTaskId);
    			// When the list cannot be found, the field starts empty instead of failing.
    			listNameEdit.setText(
    					((entity != null) ? entity.taskListName : "")
    					);
    			int order = (entity != null) ? entity.order : 0;
    			listener = new ActionDialogListener(1, selectedTaskId, listNameEdit);
    			break;
    		default:
    			break;
    	}

    	switch( item.getItemId() ){
    		case 11:
    		case 13:
    			// Add and rename share OK/Cancel buttons, while delete uses the dialog_ok and
    			// dialog_cancel strings.
    			builder.setPositiveButton(R.string.ok, listener);
    			builder.setNegativeButton(R.string.cancel, null);
    			builder.setCancelable(false);
    			builder.show();
    			break;
    		case 12:
    			/**
    			 * 「デフォルトリスト」以外なら削除処理へ
    			 */
    			if( ! (1L == selectedTaskId && settings.getTaskSource() == 1) ) {
      			builder.setPositiveButton(R.string.dialog_ok, listener);
      			builder.setNegativeButton(R.string.dialog_cancel, null);
      			builder.setCancelable(false);
      			builder.show();
    			} else {
    				Toast.makeText(TaskListActivity.this, getResources().getString(R.string.no_option), Toast.LENGTH_SHORT).show();
    			}
    			break;
    		default:
    			break;
    	}


    	/**
    	 * ソートのメインルーチン
    	 */
    	switch( item.getItemId() ){
    		/**
    		 * タイトル昇順
    		 */
    		case 22:
    			// The three sort choices map to (field, direction, option) as: 22 gives (2, 0,
    			// 22), 23 gives (1, 0, 23) and 24 gives (2, 1, 24). Only case 22 also writes the
    			// three preference keys directly. It does so under a lock on settings, and commit
    			// writes them synchronously before setTaskModes runs.
    			_sortDirection = 0;
    			_sortField = 2;
    			_sortOption = 22;
    			synchronized(settings) {
    				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settings.context).edit();
    				editor.putInt(settings.context.getResources().getString(R.string.pref_key_task_display_mode), 2);
    				editor.putInt(settings.context.getResources().getString(R.string.pref_key_task_list_mode), 0);
    				editor.putInt(settings.context.getResources().getString(R.string.pref_key_task_sort_mode), 22);
    				editor.commit();
    			}
          settings.setTaskModes(_sortField, _sortDirection, _sortOption);
    			break;
    		case 23:
    			_sortDirection = 0;
    			_sortField = 1;
    			_sortOption = 23;
          settings.setTaskModes(1, 0, 23);
    			break;
    		case 24:
    			_sortDirection = 1;
    			_sortField = 2;
    			_sortOption = 24;
          settings.setTaskModes(2, 1, 24);
    			break;
    		default:
    			break;
    	}
    	
    	/**
    	 * メニュー処理
    	 */
    	switch( item.getItemId() ){
    		// タスクの追加
    		case 31:
    			EditorActivity.launchNewTask(this, System.currentTimeMillis(), selectedTaskId);
    			break;
    		// 完了済みタスクの削除
    		case 32:
    			// Widgets are refreshed after clearing completed tasks so they show the reduced
    			// list.
    			taskStore.clearCompletedTasks(selectedTaskId);
    			RefillsApplication.refreshWidgets(getApplicationContext());
    			break;
    		default:
    			break;
    	}
    			
    	/**
    	 * 同期処理
    	 */
    	if(item.getItemId() == 25 && !_IS_SYNCING) {
      		// Runs only when sync item 25 was chosen while no sync is in progress.
      		sync();
    	}

    	/**
    	 * 「すべてのリスト」表示へ切り替え
    	 */
    	switch(item.getItemId()){
    		case 14:
     			// Switches to the all-lists view with the forward slide, and does nothing when
     			// that view is already shown.
     			if(selectedTaskId != -1L) {
     				switchTask(selectedTaskId, -1L, false);
     			}
     			break;	
    	}

    	return true;
    }

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		/**
		 * リスト用メニューは「すべて表示」状態で利用不可にする
		 */
		if(selectedTaskId == -1L) {
			// The list and sort items in group 41 are disabled while the all-lists view is shown.
			menu.setGroupEnabled(41, false);
		} else {
			menu.setGroupEnabled(41, true);	
		}

		/**
		 * リストが一つしかなければ削除不可
		 */
		MenuItem item	=	menu.findItem(12);
		// findItem also searches submenus, which lets it reach delete (12) inside the
		// list-management submenu. Delete is allowed only while more than one list exists.
		if (taskStore.getAllTaskLists().size() > 1){
			item.setEnabled(true);
		} else {
			item.setEnabled(false);
		}

		MenuItem g_item, l_item, u_item;
		g_item	= menu.findItem(22);
		l_item	= menu.findItem(23);
		u_item	= menu.findItem(24);

		// All three are checked first, then the switch leaves exactly the one matching _sortOption
		// checked, or none for an unknown value.
		g_item.setChecked(true);
		l_item.setChecked(true);
		u_item.setChecked(true);

		switch(_sortOption) {
			case 22:
				g_item.setChecked(true);
				l_item.setChecked(false);
				u_item.setChecked(false);
				break;
			case 23:
				g_item.setChecked(false);
				l_item.setChecked(true);
				u_item.setChecked(false);
				break;
			case 24:
				g_item.setChecked(false);
				l_item.setChecked(false);
				u_item.setChecked(true);
				break;
			default:
				g_item.setChecked(false);
				l_item.setChecked(false);
				u_item.setChecked(false);
				break;
		}
		
		/**
		 * 同期メニューはGoogleTaskと連携時にのみ使用可能
		 */
    	MenuItem sync_item	=	menu.findItem(25);
    	// Sync is offered only when the task source setting is 1, the Google source.
    	if(settings.getTaskSource() == 1)
    		sync_item.setEnabled(true);
    	else
    		sync_item.setEnabled(false);

		return true;
    }

 	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Releases drawables held by the switcher pages and takes this activity off the
		// application's activity list.
		cleanupView(taskSwitcher);
        ArrayList activities = ((RefillsApplication)getApplication()).activities;
        if(activities != null) activities.remove(this);
	}

	@Override
	public final void onPause() {
		super.onPause();
		/**
		 * 画面が非表示の間は加速度センサの反応を禁止するためのフラグ
		 */
		shakeCooldown = true;

		/** 加速度センサのリスナーを解除 **/
		if(sensorRegistered) {
			// The registered flag keeps this from unregistering twice. The shakeCooldown set above
			// also discards any sensor event that arrives while paused.
			sensorManager.unregisterListener(this);
			sensorRegistered = false;
		}
		
		/**
		 * 「もう一度押して終了」のトーストを消す
		 */
		Toast toast = exitToast;
		// Hides a pending exit toast and clears the armed back press, so coming back to the screen
		// needs two fresh presses to exit.
		if(toast != null) toast.cancel();
		backPressPending = false;
	}

	/**
	 * Results from started activities are ignored.
	 */
	@Override
	public final void onActivityResult(int requestCode, int result_code, Intent intent) {}

	@Override
    public final void onResume() {
        super.onResume();

    	// The store is rebuilt on every resume, so a task-source change made elsewhere takes
    	// effect as soon as this screen returns.
    	if(settings.getTaskSource() == 1) {
          /** GoogleTaskで動作 **/
          taskStore = new GoogleTaskStore(this);
    	} else {
          /** すべてのリストを表示 **/
          taskStore = new RefillsTaskStore(this);
    	}

    	/**
    	 * アカウントが変化していたら「すべてのリスト」を再読み込み
    	 */
    	String currentName	= settings.getGoogleTaskRefreshToken();
    	String lastName		= lastAccount;
    	// The token counts as changed when both are non-null and differ, or when exactly one is
    	// null. For example, last "a" and current null reloads, while both null does nothing. Each
    	// case that counts shows the all-lists view.
    	if( lastName != null && currentName != null ){
    		if( ! lastName.equals(currentName) ){
        		showTask(-1L);
    		}
    	} else if( lastName != null || currentName != null ) {
      		showTask(-1L);
        }
    	lastAccount = currentName;

      /**
       * 加速度センサーを有効化
       */
      int displaySetting = settings.getDisplayDaysSetting();
      // The sensor is used only when the display-days setting is 2 (sync on shake) or 3 (add on
      // shake). The first accelerometer is registered, and sensorRegistered keeps the result so
      // onPause unregisters only on success.
      if(displaySetting == 2 || displaySetting == 3){
    	  shakeCooldown = false;
    	  List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    	  if (sensors.size() > 0){
    	    Sensor sensor = sensors.get(0);
    	    sensorRegistered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    	  }
      }

      /**
       * フォントを変更する
       */
      if( settings.clearFlagBit(67108864) ){
        // Runs only when clearFlagBit(67108864) reports true. The primary typeface is then read
        // again and applied to every menu button.
        primaryTypeface = settings.getPrimaryTypeface();
        menuButton1.setTypeface(primaryTypeface);
        menuButton2.setTypeface(primaryTypeface);
        menuButton3.setTypeface(primaryTypeface);
        menuButton4.setTypeface(primaryTypeface);
        menuButton5.setTypeface(primaryTypeface);
      }
 
 	  /**
 		* 未完了タスク数の反映
 		*/
    incompleteIcon.loadCount();
		}

	 /**
	  * 加速度センサーの反応時の挙動
	  */
	@Override
	public final void onSensorChanged(SensorEvent event) {
	  // Shakes are ignored while paused and for one second after each accepted shake.
	  if(shakeCooldown) return;
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			// This is the magnitude of the acceleration vector, gravity included, which is about
			// 9.8 at rest. For example, (15, 10, 10) gives about 20.6 and counts as a shake, while
			// (12, 10, 12) gives about 19.7 and does not.
			double acceleration = Math.sqrt(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2) + Math.pow(event.values[2], 2));
			if(acceleration > 20.0){
				int displayDays = settings.getDisplayDaysSetting();
				/**
				 * 加速度センサーの設定で処理を適応
				 */
				if(displayDays == 2){
          if(! _IS_SYNCING ){
      				sync();
          }
				}
				else if(displayDays == 3){
					addTask();
				}
			  /**
			   * 一定時間、次の反応を止める
			   */
			  shakeCooldown = true;
			  // The cooldown starts after any strong shake, even when the setting is neither 2 nor
			  // 3. It is lifted one second later on the UI thread through the switcher's message
			  // queue.
			  taskSwitcher.postDelayed(new Runnable(){
			    @Override
			    public void run() {
			      TaskListActivity.this.shakeCooldown = false;
			    }
			  }, 1000L);
			}
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		RefillsApplication app = (RefillsApplication)getApplication();
		ThemeLoader metrics = ThemeLoader.getInstance(getApplicationContext());
		if(hasFocus) {
			// When settings flag bit 4096 is reported set, the application's cache map is emptied.
			if(settings.clearFlagBit(4096)) {
				HashMap cache = app.cache;
				if(cache != null) cache.clear();
			}
			/** 追加ボタンの位置と大きさを設定 **/
			Rect rect = metrics.rectAddButton;
			// The +1 treats the rect's edges as inclusive, so left 10 and right 59 give a width of
			// 50.
			addTaskButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
					rect.right - rect.left + 1,
					rect.bottom - rect.top + 1, rect.left, rect.top));
			/** view-switcherを作り直す **/
			cleanupView(taskSwitcher);
			// The old pages must be removed first, because setFactory adds two new pages and a
			// ViewSwitcher holds at most two.
			taskSwitcher.removeAllViews();
			taskSwitcher.setFactory(this);
			// With equal ids no animation plays, so the rebuilt switcher just shows the selected
			// list. This also runs when a dialog closes and focus returns, which is how list
			// changes made in ActionDialogListener reach the screen.
			switchTask(selectedTaskId, selectedTaskId, true);
		}
	}

	@Override 
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * リストの追加・名前変更・削除ダイアログのボタン処理
	 * mode：0 = 追加、1 = 名前変更、2 = 削除
	 */
	public final class ActionDialogListener implements DialogInterface.OnClickListener {
		/**
		 * 0 adds, 1 renames and 2 deletes; any other value only refreshes the count.
		 */
		public final int mode;
		public final long taskListId;
		public final EditText listNameEdit;

		/**
		 * listNameEdit may be null for mode 2, which does not read it.
		 */
		public ActionDialogListener(int mode, long taskListId, EditText listNameEdit) {
			this.mode = mode;
			this.taskListId = taskListId;
			this.listNameEdit = listNameEdit;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			TaskListActivity activity = TaskListActivity.this;
			switch(mode) {
				case 0: {
					String name = listNameEdit.getText().toString();
					// An empty name falls back to the default taskname string, so a new list never
					// has a blank title.
					String title = "".equals(name) ? activity.getString(R.string.taskname) : name;
					TimedItem entry = new TimedItem(-1L, title, 0);
					long newId = activity.taskStore.insertTaskList(entry);
					// The new list becomes the selection only when a single list is being shown;
					// from the all-lists view the selection stays at -1.
					if(activity.selectedTaskId != -1L) {
						activity.selectedTaskId = newId;
					}
					break;
				}
				case 1: {
					String name = listNameEdit.getText().toString();
					// The name is saved as typed, including an empty one.
					TaskList2 entity = activity.taskStore.getTaskList(taskListId);
					entity.taskListName = name;
					activity.taskStore.saveTaskList(entity);
					break;
				}
				case 2:
					// The previous list must be found before the delete, because the lookup needs
					// the deleted list still in the store. Deleting the first list selects -1,
					// which brings up the all-lists view.
					activity.selectedTaskId = activity.getPreviousTaskListId(taskListId);
					activity.taskStore.deleteTaskListTasks(taskListId);
					activity.showTask(activity.selectedTaskId);
					break;
				default:
					break;
			}
			// The incomplete-task icon is refreshed after every button press, whatever the mode.
			activity.incompleteIcon.loadCount();
		}
	}
	
}
