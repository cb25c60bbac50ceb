/*
 * Runs newly entered text through EmojiCompat so that emoji get their spans as they are typed or
 * set. When EmojiCompat has loaded, filter processes the inserted range, and when loading has
 * failed the text passes through unchanged. While EmojiCompat is still loading or not yet started,
 * filter registers a TextViewRefresher. Once EmojiCompat finishes, that callback reprocesses the
 * whole view text, but only if the view is still alive and attached and still carries this exact
 * filter.
 */
package app.emoji.widget;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.WeakReference;

public final class EmojiInputFilter implements InputFilter
{
    public final TextView textView;
    public TextViewRefresher callback;

    public static final class TextViewRefresher extends EmojiCompat.InitCallback
    {
        /**
         * Weak references let EmojiCompat hold the callback without keeping the view or the filter
         * from being collected.
         */
        public final WeakReference<TextView> viewRef;
        public final WeakReference<InputFilter> filterRef;

        public TextViewRefresher(final TextView view, final EmojiInputFilter filter)
        {
            this.viewRef = new WeakReference<>(view);
            this.filterRef = new WeakReference<>(filter);
        }

        @Override
        public final void onInitialized()
        {
            final TextView textView = this.viewRef.get();
            final InputFilter inputFilter = this.filterRef.get();
            if (inputFilter == null || textView == null)
            {
                return;
            }
            final InputFilter[] filters = textView.getFilters();
            if (filters == null)
            {
                return;
            }
            for (int i = 0; i < filters.length; i++)
            {
                // This is an identity comparison: the refresh runs only if this same filter
                // instance is still installed.
                if (filters[i] == inputFilter)
                {
                    if (textView.isAttachedToWindow())
                    {
                        final CharSequence text = textView.getText();
                        final EmojiCompat instance = EmojiCompat.get();
                        int n;
                        if (text == null)
                        {
                            n = 0;
                        }
                        else
                        {
                            n = text.length();
                        }
                        final CharSequence e = instance.process(text, 0, n);
                        // Getting the same instance back means processing produced no new text, so
                        // the view is left alone.
                        if (text == e)
                        {
                            return;
                        }
                        // The selection is read from the processed text before setText and
                        // reapplied afterwards; if only one end is valid, the cursor is placed
                        // there.
                        final int selectionStart = Selection.getSelectionStart(e);
                        final int selectionEnd = Selection.getSelectionEnd(e);
                        textView.setText(e);
                        if (e instanceof Spannable)
                        {
                            final Spannable spannable = (Spannable) e;
                            if (selectionStart >= 0 && selectionEnd >= 0)
                            {
                                Selection.setSelection(spannable, selectionStart, selectionEnd);
                            }
                            else if (selectionStart >= 0)
                            {
                                Selection.setSelection(spannable, selectionStart);
                            }
                            else if (selectionEnd >= 0)
                            {
                                Selection.setSelection(spannable, selectionEnd);
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * The view is held strongly here; only the refresher uses weak references.
     */
    public EmojiInputFilter(final TextView textView)
    {
        this.textView = textView;
    }

    @Override
    public final CharSequence filter(final CharSequence charSequence, final int start, final int end, final Spanned spanned, final int dstart, final int dend)
    {
        final TextView textView = this.textView;
        // In layout preview the text is returned unchanged and EmojiCompat is never queried.
        if (textView.isInEditMode())
        {
            return charSequence;
        }
        final int loadState = EmojiCompat.get().getLoadState();
        if (loadState != EmojiCompat.LOAD_STATE_LOADING)
        {
            if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED)
            {
                CharSequence result = charSequence;
                // Skip processing when the whole text of the view is being set again
                final boolean isSameText = dend == 0 && dstart == 0 && spanned.length() == 0 && charSequence == textView.getText();
                if (!isSameText && result != null)
                {
                    // The source range from start to end is cut out first, so only the inserted
                    // chars are processed and the result replaces exactly that range.
                    if (start != 0 || end != result.length())
                    {
                        result = result.subSequence(start, end);
                    }
                    result = EmojiCompat.get().process(result, 0, result.length());
                }
                return result;
            }
            // At this point the state is failed, so the text passes through untouched and no
            // callback is registered.
            if (loadState != EmojiCompat.LOAD_STATE_DEFAULT)
            {
                return charSequence;
            }
        }
        final EmojiCompat instance = EmojiCompat.get();
        if (this.callback == null)
        {
            // Created once and reused, but passed to registerInitCallback on every call in states 0 and 3.
            this.callback = new TextViewRefresher(textView, this);
        }
        instance.registerInitCallback(this.callback);
        return charSequence;
    }
}
