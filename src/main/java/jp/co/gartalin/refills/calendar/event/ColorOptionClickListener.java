/*
 * Keeps at most one color CheckBox checked among the clicked view's siblings and reports the
 * chosen color. On each click it first unchecks every other CheckBox in the same parent. It then
 * reads the EventColor stored as the clicked view's tag and passes its eventId and colorKey to the
 * listener reached through the adapter's listenerRef.
 */
package jp.co.gartalin.refills.calendar.event;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;

/**
 * カラーオプション選択クリックリスナー
 */
public final class ColorOptionClickListener implements View.OnClickListener
{
    public final SelectEventColorFragment.EventColorAdapter holder;

    public ColorOptionClickListener(SelectEventColorFragment.EventColorAdapter holder)
    {
        this.holder = holder;
    }

    @Override
    public final void onClick(View v)
    {
        final ViewParent parent = v.getParent();
        if (parent instanceof ViewGroup) {
            final ViewGroup parentView = (ViewGroup) parent;
            final int count = parentView.getChildCount();
            for (int i=0; i<count; i++) {
                final View child = parentView.getChildAt(i);
                if (child instanceof CheckBox) {
                    final CheckBox checkBox = (CheckBox) child;
                    // The clicked box is skipped so its own toggled state stands; a reference
                    // comparison is enough because v is one of these same child objects.
                    if (checkBox != v) {
                        checkBox.setChecked(false);
                    }
                }
            }
        }

        final Object tag = v.getTag();
        if (tag instanceof SelectEventColorFragment.EventColor) {
            final SelectEventColorFragment.EventColor eventColor = (SelectEventColorFragment.EventColor) tag;
            // If the reference is unset or its target is gone, the click only updates the check
            // marks and reports nothing.
            if (holder.listenerRef != null) {
                final SelectEventColorFragment.OnColorSelectedListener listener =
                        (SelectEventColorFragment.OnColorSelectedListener) holder.listenerRef.get();
                if (listener != null) {
                    listener.onColorSelected(eventColor.eventId, eventColor.colorKey);
                }
            }
        }
    }
}
