/*
 * Builds the editable text for views that install the shared instance. When the change watcher
 * class was found, it wraps the text with SpannableBuilder.create for that class; otherwise it
 * uses the platform default.
 */
package app.emoji.widget;

import android.text.Editable;

import androidx.emoji2.text.SpannableBuilder;

public final class EmojiEditableFactory extends Editable.Factory
{
    public static volatile EmojiEditableFactory instance;
    public static Class<?> dynamicLayoutClass;
    public static final Object lock = new Object();

    @Override
    public final Editable newEditable(final CharSequence charSequence)
    {
        final Class<?> dynamicLayout = EmojiEditableFactory.dynamicLayoutClass;
        Editable result;
        if (dynamicLayout != null)
        {
            result = SpannableBuilder.create(dynamicLayout, charSequence);
        }
        else
        {
            result = super.newEditable(charSequence);
        }
        return result;
    }
}
