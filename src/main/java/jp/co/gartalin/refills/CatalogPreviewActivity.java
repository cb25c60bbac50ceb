/*
 * Previews one catalog, chosen by the catalog_preview_id extra, as four pages in a ViewFlipper
 * that the user flips with horizontal drags. A touch overlay sends every event to a
 * GestureDetector. Its listener records lastX, lastY and swipeDirection on touch-down and compares
 * later positions with them to pick the next or previous page. Theming and page backgrounds are
 * applied in onWindowFocusChanged, after the flipper's measured size is stored in the shared
 * DisplayInfo and the ThemeLoader is scaled. OK returns the id with RESULT_OK, Cancel returns
 * RESULT_CANCELED, and onDestroy strips drawables from the flipper's views.
 */
package jp.co.gartalin.refills;

import app.ui.CalendarHelper;
import app.ui.DisplayInfo;
import app.ui.RefTime;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * カタログ選択画面で選択された項目の確認用画面を提供します。
 */
public class CatalogPreviewActivity extends Activity  {
    /**
     * 内部的に持つタッチジェチャーリスナーによって、フリック操作を検知しFilpperの
     * 画面切り替えを行うように処理します。
     */
    public final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent e) {

            // Each touch-down starts a new gesture with no direction and the anchor at the finger.
            CatalogPreviewActivity.this.swipeDirection = SWIPED_NOTHING;

            CatalogPreviewActivity.this.lastX = (int) e.getX();
            CatalogPreviewActivity.this.lastY = (int) e.getY();

            // The overlay's handler returns true regardless of this value, so move events keep
            // arriving.
            return false;
        }

        /**
         * Flips once per change of direction: the first horizontal move beyond minSwipeDistance
         * flips, further moves the same way are absorbed, and a move back the other way flips
         * back; long press stays off from the first scroll on, since nothing here turns it back
         * on.
         */
        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // LongPressを無効にする。
            CatalogPreviewActivity.this.gestureDetector.setIsLongpressEnabled(false);

            // スクロール中の縦方向と判断されていたら、判断を取り消さない。
            if (CatalogPreviewActivity.this.swipeDirection == SWIPED_VERTICAL) {
                // A gesture classified as vertical ignores all later moves until the next
                // touch-down.
                return false;
            }

            int x = (int) e2.getX();
            int y = (int) e2.getY();

            int diffX = Math.abs(x - CatalogPreviewActivity.this.lastX);
            int diffY = Math.abs(y - CatalogPreviewActivity.this.lastY);

            // Only an unclassified gesture can become vertical: with minSwipeDistance 20, a move
            // of dx 5 and dy 25 locks it vertical, while dx 5 and dy 15 is ignored without
            // deciding.
            if ((diffX < diffY) && (CatalogPreviewActivity.this.swipeDirection == SWIPED_NOTHING)) {
                if (diffY > CatalogPreviewActivity.this.minSwipeDistance * 1) {
                    // 移動はないと判断
                    CatalogPreviewActivity.this.swipeDirection = SWIPED_VERTICAL;
                }
                return false;
            } else if (diffX < CatalogPreviewActivity.this.minSwipeDistance) {
                // 最小距離に満たない移動は無視する。
                return false;
            }

            // The anchor moves only once a move passes the checks, so horizontal moves shorter
            // than minSwipeDistance add up until one reaches the threshold.
            int prevX = CatalogPreviewActivity.this.lastX;
            CatalogPreviewActivity.this.lastX = x;
            CatalogPreviewActivity.this.lastY = y;

            // A rightward finger move shows the previous page with the prev animations: with lastX
            // 100, x 140 and a threshold of 30, showPrevious runs; ViewFlipper wraps, so previous
            // from the first page shows the last.
            if ((prevX < x) && (CatalogPreviewActivity.this.swipeDirection != SWIPED_TO_LEFT)) {
                // to left
                CatalogPreviewActivity.this.swipeDirection = SWIPED_TO_LEFT;

                // Slide animations are used only when store.isSwipeAnimationEnabled() is true;
                // otherwise pages switch without animation.
                if (CatalogPreviewActivity.this.store.isSwipeAnimationEnabled()) {
                    CatalogPreviewActivity.this.flipper.setInAnimation(CatalogPreviewActivity.this.prevInAnim);
                    CatalogPreviewActivity.this.flipper.setOutAnimation(CatalogPreviewActivity.this.prevOutAnim);
                } else {
                    CatalogPreviewActivity.this.flipper.setInAnimation(null);
                    CatalogPreviewActivity.this.flipper.setOutAnimation(null);
                }

                CatalogPreviewActivity.this.flipper.showPrevious();

            } else if ((prevX > x) && (CatalogPreviewActivity.this.swipeDirection != SWIPED_TO_RIGHT)) {
                // to right
                CatalogPreviewActivity.this.swipeDirection = SWIPED_TO_RIGHT;

                // A leftward finger move shows the next page; the direction check stops repeated
                // flips while the finger keeps going the same way.
                if (CatalogPreviewActivity.this.store.isSwipeAnimationEnabled()) {
                    CatalogPreviewActivity.this.flipper.setInAnimation(CatalogPreviewActivity.this.nextInAnim);
                    CatalogPreviewActivity.this.flipper.setOutAnimation(CatalogPreviewActivity.this.nextOutAnim);
                } else {
                    CatalogPreviewActivity.this.flipper.setInAnimation(null);
                    CatalogPreviewActivity.this.flipper.setOutAnimation(null);
                }

                CatalogPreviewActivity.this.flipper.showNext();

            } else {
                // A move in the direction already taken is absorbed here.
                return false;
            }

            // 切り替わったカレンダー表示を現在時刻にする。
            RefTime time = new RefTime(System.currentTimeMillis());
            // The page now shown is set to the current time when it is a CalendarView.
            View view = CatalogPreviewActivity.this.flipper.getCurrentView();
            if (view instanceof CalendarView) {
                ((CalendarView) view).setTime(time);
            }

            return true;
        }
    }

    /**
     * Values of swipeDirection; SWIPED_VERTICAL blocks flips until the next touch-down.
     */
    private static final int SWIPED_NOTHING = 0;
    private static final int SWIPED_VERTICAL = -1;
    private static final int SWIPED_TO_LEFT = 2;
    private static final int SWIPED_TO_RIGHT = 1;

    /**
     * 使用しているイメージの参照をクリアします。
     */
    public static void clearViews(View argView) {

        // Same depth-first drawable clearing as in the catalog list, and it also removes a
        // SeekBar's progress and thumb drawables.
        if (null == argView) {
            // view無し
        } else {
            if (argView instanceof ImageView) {
                ((ImageView) argView).setImageDrawable(null);
            } else if (argView instanceof SeekBar) {
                ((SeekBar) argView).setProgressDrawable(null);
                ((SeekBar) argView).setThumb(null);
            }

            argView.setBackgroundDrawable(null);

            if (argView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) argView;
                int count = vg.getChildCount();
                for (int index = 0; index < count; index++) {
                    View child = vg.getChildAt(index);
                    CatalogPreviewActivity.clearViews(child);
                }
            }
        }

    }

    @Override
    public final void onBackPressed() {
        // No result is set, so the caller receives RESULT_CANCELED, the Activity default.
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_preview_screen);

        Intent intent = getIntent();
        // -1 when the extra is absent.
        final int catalogPreviewId = intent.getIntExtra("catalog_preview_id", -1);

        this.store = AppSettings.getInstance(CatalogPreviewActivity.this);
        // The catalog entry is looked up once here and used later when backgrounds are applied.
        this.catalogItem = this.store.getCatalogs().get(catalogPreviewId);
        this.font = this.store.getPrimaryTypeface();

        this.flipper = (ViewFlipper) findViewById(R.id.preFlipper);

        this.touchOverlay = (View) findViewById(R.id.preTouchOverlay);

        this.prevInAnim = AnimationUtils.loadAnimation(CatalogPreviewActivity.this, R.anim.slide_r_in);
        this.prevOutAnim = AnimationUtils.loadAnimation(CatalogPreviewActivity.this, R.anim.slide_r_out);
        this.nextInAnim = AnimationUtils.loadAnimation(CatalogPreviewActivity.this, R.anim.slide_l_in);
        this.nextOutAnim = AnimationUtils.loadAnimation(CatalogPreviewActivity.this, R.anim.slide_l_out);

        Resources res = getResources();
        // Threshold in pixels taken from a dimension resource, so it follows screen density.
        this.minSwipeDistance = res.getDimensionPixelSize(R.dimen.min_swipe_distance);

        // Child order in the flipper: PreviewPageOne at index 0 is shown first, then
        // PreviewPageThree, PreviewPageFour, and PreviewPageTwo at index 3; the field names do not
        // follow this order.
        this.secondPage = new PreviewPageOne(this);
        this.flipper.addView(this.secondPage, 0);

        this.thirdPage = new PreviewPageThree(this);
        this.flipper.addView(this.thirdPage, 1);

        this.fourthPage = new PreviewPageFour(this);
        this.fourthPage.selectFirstList();
        this.flipper.addView(this.fourthPage, 2);

        this.firstPage = new PreviewPageTwo(this);
        this.flipper.addView(this.firstPage, 3);

        // フリック操作でページを切り替えるgestureDetector。
        this.gestureDetector = new GestureDetector(this, new CatalogPreviewActivity.PreviewGestureListener());
        // The detector must exist before this listener starts delivering events.
        CatalogPreviewActivity.this.touchOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CatalogPreviewActivity.this.gestureDetector.onTouchEvent(event);
                // Returning true claims the whole touch stream from down to up, so the detector
                // sees every move of a gesture.
                return true;
            }
        });

        // タイトルラベル
        TextView titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(R.string.button_catalog_ok);
        titleText.setTypeface(this.font);

        // OKボタン
        Button enterButton = (Button)findViewById(R.id.confirm_button);
        enterButton.setText(R.string.OK);
        enterButton.setTypeface(this.font);
        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // The id this screen was opened with is passed back unchanged.
                resultIntent.putExtra("catalog_preview_id", catalogPreviewId);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // キャンセルボタン
        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.Cancel);
        cancelButton.setTypeface(this.font);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // Cancel returns an empty intent, so the caller gets no id.
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });

    }

    @Override
    public final void onDestroy() {
       super.onDestroy();

       CatalogPreviewActivity.clearViews(this.flipper);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // On ACTION_UP the gesture state is reset, with -1 marking no anchor until the next
        // touch-down sets one.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            this.swipeDirection = SWIPED_NOTHING;
            this.lastX = -1;
            this.lastY = -1;
            break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {

        // Runs on every focus gain, so theme and backgrounds are reapplied each time; the flipper
        // has its laid-out size only by now, not in onCreate.
        if (hasFocus) {

            int width = this.flipper.getWidth();
            int height = this.flipper.getHeight();
            // The shared DisplayInfo is created on first use with zero sizes, and its display size
            // is then overwritten with the flipper's.
            if (DisplayInfo.instance == null) {
                DisplayInfo newInfo = new DisplayInfo();
                newInfo.originalWidth = 0;
                newInfo.originalHeight = 0;
                newInfo.displayWidth = 0;
                newInfo.displayHeight = 0;
                DisplayInfo.instance = newInfo;
            }
            DisplayInfo displayInfo = DisplayInfo.instance;
            displayInfo.displayWidth = width;
            displayInfo.displayHeight = height;

            RefillsApplication app = (RefillsApplication) getApplication();

            ThemeLoader theme = ThemeLoader.getInstance(this.getApplicationContext());
            // The theme is scaled to the flipper's size before any page applies it.
            theme.scale(displayInfo.getScaleX(), displayInfo.getScaleY());

            this.firstPage.applyTheme(theme);

            Drawable preview = null;
            Drawable background = null;

            // The old background is cleared before the new one is set, so the page does not keep
            // the previous drawable.
            this.firstPage.setBackgroundDrawable(null);
            // A file path from the catalog takes precedence and is decoded each time; without one,
            // a resource id from the entry is used, and each page below repeats this with its own
            // path and resource fields.
            if (null == this.catalogItem.dayImagePath) {
                this.firstPage.setBackgroundResource(this.catalogItem.iconResId);
            } else {
                preview = Drawable.createFromPath(this.catalogItem.dayImagePath);
                this.firstPage.setBackgroundDrawable(preview);
            }

            RefTime time2 = new RefTime();
            // The second page shows the time carried by the launching intent rather than the
            // current time.
            long eventTime = CalendarHelper.getEventTime(getIntent());
            time2.setMillis(eventTime);

            this.secondPage.applyStyle(theme);
            this.secondPage.setBackgroundDrawable(null);
            if (null == this.catalogItem.weekImagePath) {
                this.secondPage.setBackgroundResource(this.catalogItem.backgroundResId);
            } else {
                background = Drawable.createFromPath(this.catalogItem.weekImagePath);
                this.secondPage.setBackgroundDrawable(background);
            }
            this.secondPage.setTime(time2);

            this.thirdPage.applyStyle(theme);
            this.thirdPage.setBackgroundDrawable(null);
            if (null == this.catalogItem.monthImagePath) {
                this.thirdPage.setBackgroundResource(this.catalogItem.lightResId);
            } else {
                background = Drawable.createFromPath(this.catalogItem.monthImagePath);
                this.thirdPage.setBackgroundDrawable(background);
            }

            this.fourthPage.applyLayout(theme);
            this.fourthPage.setBackgroundDrawable(null);
            if (null == this.catalogItem.taskImagePath) {
                this.fourthPage.setBackgroundResource(this.catalogItem.thumbnailResId);
            } else {
                background = Drawable.createFromPath(this.catalogItem.taskImagePath);
                this.fourthPage.setBackgroundDrawable(background);
            }
            // The first list is selected again after the layout is applied; onCreate did this once
            // before the page was added.
            this.fourthPage.selectFirstList();

        }
    }


    /**
     * Holds PreviewPageTwo, which sits last in the flipper.
     */
    public PreviewPageTwo firstPage = null;
    public PreviewPageOne secondPage = null;
    public PreviewPageThree thirdPage = null;
    public PreviewPageFour fourthPage = null;
    /** ページを切り替えるview群。 */
    public ViewFlipper flipper = null;
    /** フリックジェスチャーを受け取るview。 */
    public View touchOverlay = null;
    /**
     * The next animations pair with showNext and the prev ones with showPrevious.
     */
    public Animation nextInAnim;
    public Animation prevOutAnim;
    public Animation nextOutAnim;
    public Animation prevInAnim;

    public GestureDetector gestureDetector;
    /**
     * Read from resources in onCreate; 0 until then.
     */
    public int minSwipeDistance = 0;

    /** 最後にタッチした座標。 */
    public int lastX = 0;
    /**
     * Vertical part of the anchor; -1 after ACTION_UP.
     */
    public int lastY = 0;
    public int swipeDirection = SWIPED_NOTHING;

    public Typeface font = null;

    public AppSettings store = null;

    /**
     * The entry for the previewed id, read in onCreate and used for every page background.
     */
    public AppSettings.CatalogInfo catalogItem = null;
}
