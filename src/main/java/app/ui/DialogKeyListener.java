/*
 * Dialog key filter that consumes search and back presses, so they neither dismiss the dialog nor
 * reach other handlers; all other keys pass through.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyListener implements DialogInterface.OnKeyListener
{

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // 検索ボタンとバックボタンは無視する
        return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
    }
}
