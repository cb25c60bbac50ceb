/*
 * Wraps another KeyListener to give the delete keys emoji-aware handling. Apart from onKeyDown,
 * each method passes straight through to the delegate, which also supplies the input type.
 */
package app.emoji.widget;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Forwards every call to the wrapped listener, except delete and forward delete that EmojiCompat.handleOnKeyDown handles
 * itself.
 */
public final class EmojiKeyListener implements KeyListener
{
    /**
     * The listener supplied at construction; it handles every key that EmojiCompat does not
     * consume.
     */
    public final KeyListener delegate;
    public final MetaKeyHelper metaHelper;


    public EmojiKeyListener(final KeyListener keyListener)
    {
        this.metaHelper = new MetaKeyHelper();
        this.delegate = keyListener;
    }

    @Override
    public final void clearMetaKeyState(final View view, final Editable editable, final int n)
    {
        this.delegate.clearMetaKeyState(view, editable, n);
    }

    @Override
    public final int getInputType()
    {
        return this.delegate.getInputType();
    }

    public static final class MetaKeyHelper
    {
    }

    @Override
    public final boolean onKeyDown(final View view, final Editable editable, final int keyCode, final KeyEvent keyEvent)
    {
        final boolean handled;
        // Delete and forward delete take the same path, and all other key codes skip EmojiCompat
        // entirely.
        if (keyCode == KeyEvent.KEYCODE_DEL)
        {
            handled = EmojiCompat.handleOnKeyDown(editable, keyCode, keyEvent);
        }
        else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL)
        {
            handled = EmojiCompat.handleOnKeyDown(editable, keyCode, keyEvent);
        }
        else
        {
            handled = false;
        }
        // Both key codes reach the delegate when EmojiCompat.handleOnKeyDown does not handle them.
        if (handled)
        {
            // The delegate never sees a handled key, so meta keys pressed once are reset here just
            // as after any ordinary keypress; this keeps a tapped shift from carrying over to the
            // next key.
            MetaKeyKeyListener.adjustMetaAfterKeypress(editable);
            return true;
        }
        return this.delegate.onKeyDown(view, editable, keyCode, keyEvent);
    }

    @Override
    public final boolean onKeyOther(final View view, final Editable editable, final KeyEvent keyEvent)
    {
        return this.delegate.onKeyOther(view, editable, keyEvent);
    }

    @Override
    public final boolean onKeyUp(final View view, final Editable editable, final int n, final KeyEvent keyEvent)
    {
        return this.delegate.onKeyUp(view, editable, n, keyEvent);
    }
}
