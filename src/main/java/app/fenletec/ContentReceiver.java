/*
 * Inserts pasted or dropped clip data into the TextView it is attached to, turning each clip item
 * into text and writing it into the view's Editable. The first item with text replaces the current
 * selection, and each later one goes at the selection end, preceded by a newline. Returning null
 * tells the caller that all content was consumed. The view must be a TextView whose text is
 * Editable, or the casts throw ClassCastException.
 */
package app.fenletec;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;

import java.util.Objects;

public final class ContentReceiver implements OnReceiveContentListener {
    @Override
    public final ContentInfoCompat onReceiveContent(View view, ContentInfoCompat contentInfoCompat) {
        // 3 is Log.DEBUG.
        if (Log.isLoggable("ReceiveContent", 3)) {
            Objects.toString(contentInfoCompat);
        }
        // Content coming from an input method is handed back unconsumed
        if (contentInfoCompat.getSource() == 2) {
            return contentInfoCompat;
        }
        ContentInfoCompat compat = contentInfoCompat;
        ClipData clip = compat.getClip();
        int flags = compat.getFlags();
        TextView textView = (TextView) view;
        Editable editable = (Editable) textView.getText();
        Context context = textView.getContext();
        boolean replaced = false;
        // Items whose coerced text is null are skipped and do not count as the first item, so the
        // next item that has text still replaces the selection.
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item itemAt = clip.getItemAt(i);
            CharSequence itemText;
            // Flag 1 asks for plain text without styling
            if ((flags & 1) != 0) {
                itemText = itemAt.coerceToText(context);
                if (itemText instanceof Spanned) {
                    itemText = itemText.toString();
                }
            } else {
                itemText = itemAt.coerceToStyledText(context);
            }
            if (itemText != null) {
                if (replaced) {
                    editable.insert(Selection.getSelectionEnd(editable), "\n");
                    editable.insert(Selection.getSelectionEnd(editable), itemText);
                } else {
                    // The first item replaces the current selection
                    int selectionStart = Selection.getSelectionStart(editable);
                    int selectionEnd = Selection.getSelectionEnd(editable);
                    // Ordering the two ends handles a selection made backwards, and clamping turns
                    // -1 (no selection) into 0. For example, a start of 7 and an end of 3 give the
                    // range 3 to 7.
                    int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                    int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                    // Collapsing the selection to its end before replacing leaves the cursor after
                    // the inserted text, which is where later items are placed.
                    Selection.setSelection(editable, end);
                    editable.replace(start, end, itemText);
                    replaced = true;
                }
            }
        }
        return null;
    }
}
