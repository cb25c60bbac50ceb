/*
 * Hooks emoji handling into an EditText. Constructing the helper adds an EmojiTextWatcher as a
 * text change listener and makes the process-wide EmojiEditableFactory the view's editable
 * factory. That factory is created only once, under its lock, with a double check on the volatile
 * instance field.
 */
package app.emoji.widget;

import android.widget.EditText;

public final class EmojiEditTextHelper
{
    public final InternalEditTextHelper helper;

    public EmojiEditTextHelper(final EditText editText)
    {
        final InternalEditTextHelper helperLocal;
        helper = helperLocal = new InternalEditTextHelper(editText);
    }

    public static class HelperBase
    {
    }

    public static final class InternalEditTextHelper extends HelperBase
    {
        public final EditText editText;
        public final EmojiTextWatcher watcher;

        public InternalEditTextHelper(final EditText editText)
        {
            this.editText = editText;
            final EditText object = editText;

            final EmojiTextWatcher watcherLocal;
            watcher = watcherLocal = new EmojiTextWatcher(object);

            object.addTextChangedListener(watcherLocal);

            // Lazily create the shared factory and look up the layout change watcher class once
            if (EmojiEditableFactory.instance == null)
            {
                synchronized (EmojiEditableFactory.lock)
                {
                    if (EmojiEditableFactory.instance == null)
                    {
                        final EmojiEditableFactory factory = new EmojiEditableFactory();
                        try
                        {
                            // The class is loaded without being initialised; any failure leaves
                            // dynamicLayoutClass null, and the factory then builds plain
                            // editables.
                            EmojiEditableFactory.dynamicLayoutClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, EmojiEditableFactory.class.getClassLoader());
                        }
                        catch (final Throwable throwable)
                        {
                        }
                        // The instance is published after dynamicLayoutClass is set, so a thread
                        // that reads the volatile instance as non-null also sees the class lookup.
                        EmojiEditableFactory.instance = factory;
                    }
                }
            }

            editText.setEditableFactory(EmojiEditableFactory.instance);
        }
    }
}
