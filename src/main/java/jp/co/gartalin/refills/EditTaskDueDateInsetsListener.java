package jp.co.gartalin.refills;

import E.S_2;
import E.u_2;

import android.view.View;

public final class EditTaskDueDateInsetsListener implements u_2 {
    // インセット分のパディングを設定
    @Override
    public final S_2 g(View view, S_2 insets) {
        // Inset values go to setPadding as left, top, right, bottom, in that order.
        view.setPadding(insets.b(), insets.d(), insets.c(), insets.a());
        return insets.a.c();
    }
}
