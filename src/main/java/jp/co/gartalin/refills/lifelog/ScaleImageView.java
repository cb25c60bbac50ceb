package jp.co.gartalin.refills.lifelog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

/**
 * Shows one bitmap fitted into the view. The user zooms it by pinching or double tapping and moves
 * it by dragging or flinging; the listener hears of every gesture.
 */
public class ScaleImageView extends View
{
    /**
     * Told of each gesture the view handles.
     */
    public interface GestureListener
    {
        void onScaled();

        void onScrolled();

        void onFlung();

        void onDoubleTapped();

        void onLongPressed();

        void onSingleTapped();
    }

    /** The largest zoom, as a multiple of the fitted size. */
    public static final float MAX_ZOOM = 4F;
    /** The zoom a double tap on the fitted picture goes to. */
    public static final float DOUBLE_TAP_ZOOM = 2F;

    /**
     * The largest bitmap the device's canvas draws, taken from the first canvas a ScaleImageView
     * draws on. 0 until then; the getters then give a software canvas's largest size.
     */
    public static int maxBitmapWidth = 0;
    public static int maxBitmapHeight = 0;

    public static int getMaximumBitmapWidth()
    {
        return maxBitmapWidth != 0 ? maxBitmapWidth : new Canvas().getMaximumBitmapWidth();
    }

    public static int getMaximumBitmapHeight()
    {
        return maxBitmapHeight != 0 ? maxBitmapHeight : new Canvas().getMaximumBitmapHeight();
    }

    public Bitmap bitmap;
    public GestureListener listener;
    /** The zoom as a multiple of the fitted size; 1 shows the whole picture. */
    public float zoom = 1F;
    /** The point of the picture at the centre of the view, as fractions of its width and height. */
    public float focusX = 0.5F;
    public float focusY = 0.5F;

    public final Matrix matrix = new Matrix();
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final OverScroller scroller;
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;

    public ScaleImageView(Context context)
    {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (listener != null) listener.onSingleTapped();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // A zoomed picture goes back to fitting the view; a fitted one zooms in on the
                // point tapped.
                if (zoom > 1F)
                {
                    zoom = 1F;
                    focusX = 0.5F;
                    focusY = 0.5F;
                    clampFocus();
                }
                else
                {
                    zoomAround(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                invalidate();
                if (listener != null) listener.onDoubleTapped();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (listener != null) listener.onLongPressed();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                if (bitmap == null) return false;
                focusX += distanceX / drawnWidth();
                focusY += distanceY / drawnHeight();
                clampFocus();
                invalidate();
                if (listener != null) listener.onScrolled();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                if (bitmap == null) return false;
                final int left = Math.round(drawnLeft());
                final int top = Math.round(drawnTop());
                scroller.fling(left, top, Math.round(velocityX), Math.round(velocityY),
                        Math.round(Math.min(getWidth() - drawnWidth(), left)), Math.round(Math.max(0F, left)),
                        Math.round(Math.min(getHeight() - drawnHeight(), top)), Math.round(Math.max(0F, top)));
                postInvalidateOnAnimation();
                if (listener != null) listener.onFlung();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                if (bitmap == null) return false;
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                if (listener != null) listener.onScaled();
                return true;
            }
        });
    }

    public void setOnGestureListener(GestureListener listener)
    {
        this.listener = listener;
    }

    /**
     * Shows the bitmap fitted into the view; null shows nothing.
     */
    public void setBitmap(Bitmap bitmap)
    {
        updateBitmap(bitmap, false);
    }

    /**
     * Shows the bitmap. With keepView true the zoom and the part of the picture in view stay as
     * they were, so a sharper copy of the same picture can replace the one shown; with false the
     * new bitmap is shown fitted into the view.
     */
    public void updateBitmap(Bitmap bitmap, boolean keepView)
    {
        this.bitmap = bitmap;
        scroller.forceFinished(true);
        if (!keepView)
        {
            zoom = 1F;
            focusX = 0.5F;
            focusY = 0.5F;
        }
        clampFocus();
        invalidate();
    }

    /** The scale that fits the whole bitmap into the view. */
    public float fitScale()
    {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return 1F;
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    public float drawnWidth()
    {
        return bitmap == null ? 0F : bitmap.getWidth() * fitScale() * zoom;
    }

    public float drawnHeight()
    {
        return bitmap == null ? 0F : bitmap.getHeight() * fitScale() * zoom;
    }

    public float drawnLeft()
    {
        return getWidth() / 2F - focusX * drawnWidth();
    }

    public float drawnTop()
    {
        return getHeight() / 2F - focusY * drawnHeight();
    }

    /**
     * Sets the zoom, keeping the point of the picture under (x, y) where it is.
     */
    public void zoomAround(float newZoom, float x, float y)
    {
        final float width = drawnWidth();
        final float height = drawnHeight();
        if (width <= 0F || height <= 0F) return;
        final float pointX = (x - drawnLeft()) / width;
        final float pointY = (y - drawnTop()) / height;
        zoom = Math.max(1F, Math.min(MAX_ZOOM, newZoom));
        final float left = x - pointX * drawnWidth();
        final float top = y - pointY * drawnHeight();
        focusX = (getWidth() / 2F - left) / drawnWidth();
        focusY = (getHeight() / 2F - top) / drawnHeight();
        clampFocus();
    }

    /**
     * A picture narrower than the view is centred; a wider one keeps its edges at or beyond the
     * view's edges. The same holds for the height.
     */
    public void clampFocus()
    {
        final float width = drawnWidth();
        final float height = drawnHeight();
        if (width <= 0F || height <= 0F) return;
        final float halfX = getWidth() / 2F / width;
        final float halfY = getHeight() / 2F / height;
        focusX = halfX >= 0.5F ? 0.5F : Math.max(halfX, Math.min(1F - halfX, focusX));
        focusY = halfY >= 0.5F ? 0.5F : Math.max(halfY, Math.min(1F - halfY, focusY));
    }

    @Override
    public void computeScroll()
    {
        if (bitmap != null && scroller.computeScrollOffset())
        {
            focusX = (getWidth() / 2F - scroller.getCurrX()) / drawnWidth();
            focusY = (getHeight() / 2F - scroller.getCurrY()) / drawnHeight();
            clampFocus();
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        clampFocus();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = scaleDetector.onTouchEvent(event);
        // A pinch in progress is not also read as a drag.
        if (!scaleDetector.isInProgress()) handled = gestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (maxBitmapWidth == 0 || maxBitmapHeight == 0)
        {
            maxBitmapWidth = canvas.getMaximumBitmapWidth();
            maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
        final Bitmap bitmap = this.bitmap;
        if (bitmap == null || bitmap.isRecycled()) return;
        final float scale = fitScale() * zoom;
        matrix.setScale(scale, scale);
        matrix.postTranslate(drawnLeft(), drawnTop());
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
