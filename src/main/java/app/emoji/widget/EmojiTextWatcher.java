/*
 * Watches edits to an EditText and runs EmojiCompat processing over newly inserted text. If
 * EmojiCompat is configured but still loading, a single ProcessEditTextTask per watcher is
 * registered as an init callback. On initialization that task calls processEditText, which
 * processes the whole text and then restores the selection. Before any processing, each change
 * must pass both the mEnabled flag and EmojiCompat.isConfigured().
 */
package app.emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.WeakReference;

/**
 * Adds emoji support to EditText.
 */
public final class EmojiTextWatcher implements TextWatcher {

    public final EditText mEditText;
    /**
     * Starts true; when false, onTextChanged returns without touching the text.
     */
    public boolean mEnabled;

    public EmojiTextWatcher(EditText editText) {
        mEditText = editText;
        mEnabled = true;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after) {
        /* no-op */
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
        // Edit mode is the layout editor preview, so no emoji processing runs there.
        if (mEditText.isInEditMode()) {
            return;
        }

        // Nothing is done while disabled or while EmojiCompat is not configured.
        if (!mEnabled || !EmojiCompat.isConfigured()) {
            return;
        }

        // only text that grew and is spannable is processed
        if (before <= count && s instanceof Spannable) {
            final int loadState = EmojiCompat.get().getLoadState();
            if (loadState == EmojiCompat.LOAD_STATE_LOADING || loadState == EmojiCompat.LOAD_STATE_DEFAULT) {
                // not loaded yet: process the whole text once loading is done
                final EmojiCompat emojiCompat = EmojiCompat.get();
                // The task is created lazily and reused for later changes, so one watcher holds at
                // most one task.
                if (mRefreshTask == null) {
                    mRefreshTask = new ProcessEditTextTask(mEditText);
                }
                emojiCompat.registerInitCallback(mRefreshTask);
            } else if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
                final Spannable spannable = (Spannable) s;
                // process from the beginning of the change up to the end of the inserted chars
                EmojiCompat.get().process(spannable, start, start + count);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        /* no op */
    }

    public static void processEditText(final EditText editText, final int loadState) {
        if (loadState != EmojiCompat.LOAD_STATE_SUCCEEDED
                || editText == null || !editText.isAttachedToWindow()) {
            return;
        }

        final Editable editable = editText.getEditableText();
        // The selection is captured before processing and reapplied afterwards. When only one end
        // is known (the other is negative), a cursor is placed at that end.
        final int selectionStart = Selection.getSelectionStart(editable);
        final int selectionEnd = Selection.getSelectionEnd(editable);
        // A null editable yields the range 0..0.
        EmojiCompat.get().process(
                editable,
                0,
                editable == null ? 0 : editable.length());
        if (selectionStart >= 0 && selectionEnd >= 0) {
            Selection.setSelection(editable, selectionStart, selectionEnd);
        } else if (selectionStart >= 0) {
            Selection.setSelection(editable, selectionStart);
        } else if (selectionEnd >= 0) {
            Selection.setSelection(editable, selectionEnd);
        }
    }

    /**
     * Assigned to only one editText instance.
     */
    public ProcessEditTextTask mRefreshTask;
    public static final class ProcessEditTextTask extends EmojiCompat.InitCallback {
        /**
         * The weak reference means the pending callback does not keep the EditText reachable. If
         * the view was collected, get() returns null and processEditText returns early.
         */
        public final WeakReference<EditText> mEditTextRef;
        public ProcessEditTextTask(final EditText editText) {
            mEditTextRef = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            processEditText(mEditTextRef.get(), EmojiCompat.LOAD_STATE_SUCCEEDED);
        }
    }
}
