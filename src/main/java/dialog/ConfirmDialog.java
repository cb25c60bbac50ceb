/*
 * Builds an alert dialog from texts kept in the fragment's argument bundle and sends each button
 * press back to a target fragment. newInstance stores every text and the id in the arguments.
 * onCreateDialog reads them back to lay out the buttons, and onClick reads the id again to report
 * which dialog was answered.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A message with up to three buttons. Each button reports the dialog's id to the fragment given
 * to newInstance: the first to onDialogChoice, the second to onDialogAltChoice and the third to
 * onDialogOtherChoice. A button whose label is null is left out.
 */
public final class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * The target fragment must implement this interface, because onClick casts it to this type; a
     * target without it fails on the first button press.
     */
    public interface ConfirmDialogListener {
        void onDialogChoice(int which);

        void onDialogAltChoice(int which);

        void onDialogOtherChoice(int which);
    }

    /**
     * With cancelable false, back presses and outside touches do not close the dialog. A dismissal
     * made that way reaches none of the listener methods, since only the buttons call onClick.
     */
    public static ConfirmDialog newInstance(Fragment listener, int id, String title, String message,
                                            String choice, String altChoice, String otherChoice,
                                            boolean cancelable) {
        final ConfirmDialog dialog = new ConfirmDialog();
        final Bundle args = new Bundle();
        args.putInt("fragment_args_id", id);
        args.putString("fragment_args_title", title);
        args.putString("fragment_args_message", message);
        args.putString("fragment_args_choice", choice);
        args.putString("fragment_args_alt_choice", altChoice);
        args.putString("fragment_args_other_choice", otherChoice);
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        // The id also serves as the request code, so the listener can tell its dialogs apart.
        dialog.setTargetFragment(listener, id);
        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        final String title = args.getString("fragment_args_title");
        // A null or empty title sets no title at all.
        if (!TextUtils.isEmpty(title)) {
            adb.setTitle(title);
        }
        adb.setMessage(args.getString("fragment_args_message"));
        final String choice = args.getString("fragment_args_choice");
        // Only null leaves a button out; an empty label still adds a button, whose press is still
        // reported.
        if (choice != null) {
            adb.setPositiveButton(choice, this);
        }
        final String altChoice = args.getString("fragment_args_alt_choice");
        if (altChoice != null) {
            adb.setNeutralButton(altChoice, this);
        }
        final String otherChoice = args.getString("fragment_args_other_choice");
        if (otherChoice != null) {
            adb.setNegativeButton(otherChoice, this);
        }
        return adb.create();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final ConfirmDialogListener listener = (ConfirmDialogListener) getTargetFragment();
        // The id is read back from the arguments rather than from a field, so the same value is
        // reported whenever the click comes.
        final int id = getArguments().getInt("fragment_args_id");
        // which is the button constant set in onCreateDialog: positive for choice, neutral for
        // altChoice and negative for otherChoice. Any other value reaches no listener method.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                listener.onDialogChoice(id);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                listener.onDialogAltChoice(id);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                listener.onDialogOtherChoice(id);
                break;
        }
    }
}
