package app.emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * Helper class for TextView. This class abstracts the InputFilter and TransformationMethod for
 * the TextView.
 */
public final class EmojiTextViewHelper {

    /**
     * Always a GatedHelper, so every call goes through the EmojiCompat.isConfigured() check before
     * reaching EmojiFilterHelper.
     */
    public final HelperBase helper;

    /**
     * Default constructor.
     *
     * @param textView the TextView instance
     */
    public EmojiTextViewHelper(TextView textView) {
        this.helper = new GatedHelper(textView);
    }

    /**
     * Every method here throws; GatedHelper and EmojiFilterHelper override all three.
     */
    public static class HelperBase {

        /**
         * Refreshes the TransformationMethod if necessary.
         *
         * @param update {@code true} if the helper should update transformation method
         */
        public void refreshTransformation(boolean update) {
            throw new NullPointerException();
        }

        /**
         * Refreshes the InputFilter array if necessary.
         *
         * @param filters original list of filters
         *
         * @return array of InputFilters
         */
        public InputFilter[] filterInputs(InputFilter[] filters) {
            throw new NullPointerException();
        }

        /**
         * Enables or disables the emoji processing.
         *
         * @param enabled {@code true} if emoji processing should be enabled
         */
        public void setEnabled(boolean enabled) {
            throw new NullPointerException();
        }
    }

    /**
     * Delegates to {@link EmojiFilterHelper} only once {@link EmojiCompat} is configured.
     */
    public static final class GatedHelper extends HelperBase {

        public final EmojiFilterHelper mDelegate;

        public GatedHelper(TextView textView) {
            mDelegate = new EmojiFilterHelper(textView);
        }

        @Override
        public void refreshTransformation(boolean update) {
            // While EmojiCompat is not configured, the transformation method is left untouched.
            if (!isInitialized()) {
                return;
            }
            mDelegate.refreshTransformation(update);
        }

        @Override
        public InputFilter[] filterInputs(final InputFilter[] filters) {
            if (!isInitialized()) {
                // The same array is returned, so no emoji filter is added while EmojiCompat is not
                // null.
                return filters;
            }
            return mDelegate.filterInputs(filters);
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (!isInitialized()) {
                // Only the flag is stored, without touching the TextView; later calls through the
                // delegate then honour it.
                mDelegate.mEnabled = enabled;
            } else {
                mDelegate.setEnabled(enabled);
            }
        }

        private boolean isInitialized() {
            return EmojiCompat.isConfigured();
        }
    }

    public static final class EmojiFilterHelper extends HelperBase {

        public final TextView mTextView;
        public boolean mEnabled;
        public final EmojiInputFilter mEmojiInputFilter;

        public EmojiFilterHelper(TextView textView) {
            mTextView = textView;
            mEnabled = true;
            mEmojiInputFilter = new EmojiInputFilter(textView);
        }

        @Override
        public InputFilter[] filterInputs(final InputFilter[] filters) {
            // When disabled, every EmojiInputFilter is stripped, matched by type rather than by
            // identity, so ones not created here are removed too.
            if (!mEnabled) {
                // Keys are the indexes to skip; the capacity of 1 is only the starting size.
                final SparseArray<InputFilter> toBeRemoved =
                        new SparseArray<>(1);

                for (int i = 0; i < filters.length; i++) {
                    final InputFilter filter = filters[i];
                    if (filter instanceof EmojiInputFilter) {
                        toBeRemoved.put(i, filter);
                    }
                }

                final InputFilter[] result;
                if (toBeRemoved.size() == 0) {
                    // Nothing to strip, so the caller gets the same array instance back.
                    result = filters;
                } else {
                    // if there are any EmojiInputFilters, remove them
                    final int length = filters.length;
                    // Example: 4 filters with one EmojiInputFilter at index 2 gives a 3-element
                    // array keeping the original order.
                    result = new InputFilter[filters.length - toBeRemoved.size()];
                    int newFilterIndex = 0;
                    for (int i = 0; i < length; i++) {
                        if (toBeRemoved.indexOfKey(i) >= 0) {
                            continue;
                        }
                        result[newFilterIndex] = filters[i];
                        newFilterIndex++;
                    }
                }
                return result;
            }

            final int length = filters.length;
            for (int i = 0; i < length; i++) {
                // An identity check, so repeated calls never append this filter twice; other
                // EmojiInputFilter instances are left in place.
                if (filters[i] == mEmojiInputFilter) {
                    return filters;
                }
            }

            // The emoji filter is appended last, after the filters already present.
            final InputFilter[] newFilters = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, newFilters, 0, length);
            newFilters[length] = mEmojiInputFilter;
            return newFilters;
        }

        @Override
        public void refreshTransformation(boolean update) {
            if (update) {
                updateTransformationMethod();
            }
        }

        /**
         * @param enabled when this is {@code false}, the TextView loses filters and transformation
         *                methods corresponding to EmojiCompat.
         *                when this is {@code true}, the TextView gets a filter and the
         *                transformation method is wrapped.
         */
        @Override
        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
            // The transformation method is updated before the filters; both are reapplied to the
            // TextView on every call.
            updateTransformationMethod();
            final InputFilter[] applied = filterInputs(mTextView.getFilters());
            mTextView.setFilters(applied);
        }

        public void updateTransformationMethod() {
            TransformationMethod transformationMethod = mTextView.getTransformationMethod();
            if (mEnabled) {
                // An existing EmojiTransformationMethod is kept as is, so it is never wrapped
                // twice.
                if (!(transformationMethod instanceof EmojiTransformationMethod)) {
                    // Password transformations are never wrapped, so masked text is not
                    // emoji-processed.
                    if (!(transformationMethod instanceof PasswordTransformationMethod)) {
                        transformationMethod = new EmojiTransformationMethod(transformationMethod);
                    }
                }
            } else if (transformationMethod instanceof EmojiTransformationMethod) {
                // unwrap the EmojiTransformationMethod
                transformationMethod = ((EmojiTransformationMethod) transformationMethod)
                        .mTransformation;
            }
            // Applied even when the method did not change.
            mTextView.setTransformationMethod(transformationMethod);
        }
    }
}
