/*
 * Wraps an input connection so that deletions requested by an input method remove whole emoji. The
 * constructor writes EmojiCompat's data into the editor extras once EmojiCompat has loaded. Both
 * delete calls first try deleteEmojiSpans, which finds the range around the collapsed cursor,
 * widens it to cover every EmojiSpan it touches and deletes it. Only when no span is found does
 * the wrapped connection perform the ordinary deletion.
 */
package app.emoji.widget;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

public final class EmojiInputConnection extends InputConnectionWrapper
{
    public final EditText mEditText;
    public final EmojiDeleteHelper mHelper;

    public EmojiInputConnection(final EditText mEditText, final InputConnection inputConnection, final EditorInfo editorInfo)
    {
        super(inputConnection, false);
        this.mEditText = mEditText;
        this.mHelper = new EmojiDeleteHelper();
        if (EmojiCompat.isConfigured())
        {
            final EmojiCompat emojiCompat;
            // The extras are changed only when loading has already succeeded; in any other state
            // the editor info is passed through unchanged.
            if ((emojiCompat = EmojiCompat.get()).getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED && editorInfo != null)
            {
                // A fresh Bundle is supplied so the update below has somewhere to write.
                if (editorInfo.extras == null)
                {
                    editorInfo.extras = new Bundle();
                }
                // Puts the metadata version and the replaceAll flag into the extras.
                emojiCompat.updateEditorInfo(editorInfo);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(final int beforeLength, final int afterLength)
    {
        final Editable editableText = this.mEditText.getEditableText();
        // A true result means the requested range and the emoji it touches are already gone, so
        // the wrapped connection is not asked to delete again.
        return EmojiDeleteHelper.deleteEmojiSpans(this, editableText, beforeLength, afterLength, false) || super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(final int beforeLength, final int afterLength)
    {
        final Editable editableText = this.mEditText.getEditableText();
        // Same as above, except that the lengths are counted in code points rather than chars.
        return EmojiDeleteHelper.deleteEmojiSpans(this, editableText, beforeLength, afterLength, true) || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    public static final class EmojiDeleteHelper
    {
        /**
         * Returns true only after deleting; false means nothing was changed and the caller should
         * delete normally.
         */
        public static boolean deleteEmojiSpans(final EmojiInputConnection emojiInputConnection, final Editable editable, final int beforeLength, final int afterLength, final boolean deleteSurroundingTextInCodePoints)
        {
            if (editable == null || beforeLength < 0 || afterLength < 0)
            {
                return false;
            }
            int start = Selection.getSelectionStart(editable);
            int end = Selection.getSelectionEnd(editable);
            // Only a single collapsed cursor is handled; a missing or non-empty selection falls
            // back to the wrapped connection.
            if (start == -1 || end == -1 || start != end)
            {
                return false;
            }
            if (deleteSurroundingTextInCodePoints)
            {
                // Walk backwards over the requested number of code points; -1 on a broken surrogate pair
                int remaining = Math.max(beforeLength, 0);
                final int length = editable.length();
                findStart:
                {
                    if (start >= 0 && length >= start && remaining >= 0)
                    {
                        boolean waitingHighSurrogate = false;
                        // Example: in "a" followed by one emoji stored as a high and a low
                        // surrogate, with the cursor at 3 and beforeLength 1, index 2 is the low
                        // half and index 1 the high half, so start ends at 1 and the emoji counts
                        // as one code point.
                        while (true)
                        {
                            if (remaining == 0)
                            {
                                break findStart;
                            }
                            --start;
                            if (start < 0)
                            {
                                if (waitingHighSurrogate)
                                {
                                    break;
                                }
                                // Running out of text before the count is used up simply stops at
                                // the beginning.
                                start = 0;
                                break findStart;
                            }
                            final char current = editable.charAt(start);
                            if (waitingHighSurrogate)
                            {
                                if (!Character.isHighSurrogate(current))
                                {
                                    break;
                                }
                                waitingHighSurrogate = false;
                                --remaining;
                            }
                            else if (!Character.isSurrogate(current))
                            {
                                --remaining;
                            }
                            else if (Character.isHighSurrogate(current))
                            {
                                // A high surrogate met first has no low half after it, which marks
                                // a broken pair.
                                break;
                            }
                            else
                            {
                                waitingHighSurrogate = true;
                            }
                        }
                    }
                    // This line is reached only through the breaks on a broken pair or when the
                    // bounds check fails; the labelled breaks skip it.
                    start = -1;
                }

                // Walk forwards over the requested number of code points; -1 on a broken surrogate pair
                remaining = Math.max(afterLength, 0);
                final int length2 = editable.length();
                findEnd:
                {
                    if (end >= 0 && length2 >= end && remaining >= 0)
                    {
                        boolean waitingLowSurrogate = false;
                        while (true)
                        {
                            if (remaining == 0)
                            {
                                break findEnd;
                            }
                            // Reaching the end of the text ends the walk early, unless a high
                            // surrogate is still waiting for its low half.
                            if (end >= length2)
                            {
                                if (waitingLowSurrogate)
                                {
                                    break;
                                }
                                break findEnd;
                            }
                            final char current = editable.charAt(end);
                            if (waitingLowSurrogate)
                            {
                                if (!Character.isLowSurrogate(current))
                                {
                                    break;
                                }
                                waitingLowSurrogate = false;
                                --remaining;
                                ++end;
                            }
                            else if (!Character.isSurrogate(current))
                            {
                                --remaining;
                                ++end;
                            }
                            else if (Character.isLowSurrogate(current))
                            {
                                break;
                            }
                            else
                            {
                                // The high surrogate is passed over now; the code point is counted
                                // only when its low half follows.
                                ++end;
                                waitingLowSurrogate = true;
                            }
                        }
                    }
                    end = -1;
                }
                if (start == -1 || end == -1)
                {
                    return false;
                }
            }
            else
            {
                // Char mode just clamps to the text: with the cursor at 5, beforeLength 2 and
                // afterLength 1 in 6 chars, the range is 3 to 6.
                start = Math.max(start - beforeLength, 0);
                end = Math.min(end + afterLength, editable.length());
            }
            final EmojiSpan[] array = editable.getSpans(start, end, EmojiSpan.class);
            if (array != null && array.length > 0)
            {
                // Widen the range so that every emoji span touched is removed whole
                for (final EmojiSpan span : array)
                {
                    final int spanStart = editable.getSpanStart(span);
                    final int spanEnd = editable.getSpanEnd(span);
                    // Example: a range from 3 to 6 that touches a span from 2 to 4 grows to 2 to
                    // 6, so no emoji is cut in half.
                    start = Math.min(spanStart, start);
                    end = Math.max(spanEnd, end);
                }
                // Clamping keeps the delete inside the current text.
                final int deleteStart = Math.max(start, 0);
                final int deleteEnd = Math.min(end, editable.length());
                // The batch edit groups the delete into one change for the input method.
                emojiInputConnection.beginBatchEdit();
                editable.delete(deleteStart, deleteEnd);
                emojiInputConnection.endBatchEdit();
                return true;
            }
            return false;
        }
    }
}
