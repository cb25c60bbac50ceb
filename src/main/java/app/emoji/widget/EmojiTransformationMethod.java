/*
 * Wraps an optional inner TransformationMethod. getTransformation applies the inner one first,
 * then runs EmojiCompat over the whole result once loading has succeeded. Focus changes are
 * forwarded to the inner method unchanged. With a null inner method, the source text itself is the
 * starting point.
 */
package app.emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * TransformationMethod that wraps other TransformationMethod instances and processes all the emojis
 * after other transformations are applied.
 */
public final class EmojiTransformationMethod implements TransformationMethod {

    /**
     * May be null; both callbacks check for null before delegating.
     */
    public final TransformationMethod mTransformation;

    /**
     * @param transformationMethod user set TransformationMethod instance or null
     */
    public EmojiTransformationMethod(final TransformationMethod transformationMethod) {
        mTransformation = transformationMethod;
    }

    @Override
    public CharSequence getTransformation(final CharSequence charSequence, final View view) {
        if (view.isInEditMode()) {
            return charSequence;
        }

        CharSequence result = charSequence;
        if (mTransformation != null) {
            result = mTransformation.getTransformation(charSequence, view);
        }

        // If loading has not yet succeeded, or the inner transformation returned null, the result
        // comes back without emoji processing.
        if (result != null && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return EmojiCompat.get().process(
                    result,
                    0,
                    result.length());
        }

        return result;
    }

    @Override
    public void onFocusChanged(final View view, final CharSequence sourceText,
                               final boolean focused, final int direction,
                               final Rect previouslyFocusedRect) {
        if (mTransformation != null) {
            mTransformation.onFocusChanged(view, sourceText, focused, direction,
                    previouslyFocusedRect);
        }
    }
}
