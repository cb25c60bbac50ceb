// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView), which is not served here. The
// ad area shows as a plain box (banner height, 50dp, when its height is wrap_content) and no ad is
// ever loaded into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE0E0E0);
    }

    /** No ad network is reachable: the box stays plain. */
    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int banner = Math.round(50F * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(banner, heightMeasureSpec));
    }
}
