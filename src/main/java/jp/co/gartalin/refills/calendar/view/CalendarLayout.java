/*
 * An AbsoluteLayout that feeds its touch stream to an optional GestureDetector without taking
 * events away from its children. onInterceptTouchEvent always returns false, so children still get
 * every event. onTouchEvent returns true to keep receiving the rest of a gesture that no child
 * handled. Until setGestureDetector is called, events reach no detector.
 */
package jp.co.gartalin.refills.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

public class CalendarLayout extends AbsoluteLayout
{
    public GestureDetector gestureDetector;

    public CalendarLayout(Context context)
    {
        super(context);
    }

    public CalendarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev)
    {
        final String msg = new StringBuilder()
                .append("[IN]onInterceptTouchEvent() event=").append(ev)
                .toString();
        super.onInterceptTouchEvent(ev);

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        final String msg = new StringBuilder()
                .append("[IN]onTouchEvent() event=").append(event)
                .toString();
        super.onTouchEvent(event);

        // ACTION_DOWN は onInterceptTouchEvent() で渡し済み
        if (gestureDetector != null && event.getAction() != MotionEvent.ACTION_DOWN) {
            gestureDetector.onTouchEvent(event);
        }

        return true;
    }

    public void setGestureDetector(GestureDetector.OnGestureListener listener)
    {
        gestureDetector = new GestureDetector(getContext(), listener);
    }
}
