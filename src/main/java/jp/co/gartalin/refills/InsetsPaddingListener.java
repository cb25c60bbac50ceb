/*
 * Pads the view it is attached to by the system window insets on each side, then consumes those
 * insets. DetailActivity attaches it to its decor view from API level 34 on.
 */
package jp.co.gartalin.refills;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * システムウィンドウのインセット分のPaddingをViewに与えるリスナー。
 */
public final class InsetsPaddingListener implements OnApplyWindowInsetsListener
{
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insetsCompat)
    {
        v.setPadding(
            insetsCompat.getSystemWindowInsetLeft(),
            insetsCompat.getSystemWindowInsetTop(),
            insetsCompat.getSystemWindowInsetRight(),
            insetsCompat.getSystemWindowInsetBottom()
        );

        // insetsを消費して次のリスナーへ配信されないようにする
        return insetsCompat.consumeSystemWindowInsets();
    }
}
