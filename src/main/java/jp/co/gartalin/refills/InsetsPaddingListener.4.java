/*
 * Pads the view by the left, top, right and bottom values of the incoming insets, then returns the
 * result of consumeSystemWindowInsets on the insets' impl object, so these insets count as handled
 * by this view.
 */
package jp.co.gartalin.refills;

import common.WindowInsetsCompat;

import common.OnApplyWindowInsetsListener;

import android.view.View;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener
{
        @Override
        public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
        {
            int leftPadding = insets.getLeft();
            int topPadding = insets.getTop();
            int rightPadding = insets.getRight();
            int bottomPadding = insets.getBottom();
            view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            return insets.impl.consumeSystemWindowInsets();
        }
}
