/*
 * A ScrollView that, on every scroll change, shows or hides the up and down indicators of a
 * CalendarFragment2. The listener must be a CalendarFragment2, because it is cast to one and a
 * ClassCastException would follow otherwise. The method reads that fragment's scrollView, its
 * first child's height and scrollMargin.
 */
package jp.co.gartalin.refills.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import jp.co.gartalin.refills.calendar.CalendarFragment2;

public class ObservableScrollView extends ScrollView {
	public interface ScrollListener {
	}

	public ScrollListener scrollListener = null;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(ScrollListener aOnScrollListener) {
		this.scrollListener = aOnScrollListener;
	}

	@Override
	public final void onScrollChanged(int aX, int aY, int aOldX, int aOldY) {
		super.onScrollChanged(aX, aY, aOldX, aOldY);

		ScrollListener aListener = this.scrollListener;
		if (aListener != null) {
			CalendarFragment2 aFragment = (CalendarFragment2) aListener;
			int aViewHeight = aFragment.scrollView.getHeight();
			View aChild = aFragment.scrollView.getChildAt(0);
			int aContentHeight;
			if (aChild != null) {
				aContentHeight = aChild.getHeight();
			} else {
				aContentHeight = 0;
			}
			int aScrollY = aFragment.scrollView.getScrollY();
			int aMaxScrollY = aContentHeight - aViewHeight;
			int aMargin = aFragment.scrollMargin;

			// スクロール位置に応じて上下のインジケータの表示を切り替える
			if (aContentHeight < aViewHeight + aMargin) {
				aFragment.upIndicator.setVisibility(View.INVISIBLE);
				aFragment.downIndicator.setVisibility(View.INVISIBLE);
			} else if (aScrollY < aMargin) {
				aFragment.upIndicator.setVisibility(View.INVISIBLE);
				aFragment.downIndicator.setVisibility(View.VISIBLE);
			} else if (aMaxScrollY - aMargin < aScrollY) {
				aFragment.upIndicator.setVisibility(View.VISIBLE);
				aFragment.downIndicator.setVisibility(View.INVISIBLE);
			} else {
				aFragment.upIndicator.setVisibility(View.VISIBLE);
				aFragment.downIndicator.setVisibility(View.VISIBLE);
			}
		}
	}
}
