package listener;

import android.view.View;

import dialog.ConfirmDialog;

import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.calendar.EventDetailFragment;

/**
 * The header buttons of the event detail: the left one opens the event in the editor, the right
 * one asks whether to delete it (dialog 1, which the fragment takes on in onDialogChoice).
 */
public final class EditClickListener implements View.OnClickListener {
    public final EventDetailFragment fragment;

    public EditClickListener(EventDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_leftButton:
                EditorActivity.launchEditEvent(fragment.getActivity(), fragment.eventId, fragment.beginTime);
                fragment.getActivity().finish();
                break;
            case R.id.header_rightButton:
                confirmDelete(fragment);
                break;
        }
    }

    /** Asks whether to delete the fragment's event (dialog 1). */
    static void confirmDelete(EventDetailFragment fragment) {
        ConfirmDialog dlg = ConfirmDialog.newInstance(
                fragment,
                1, fragment.getString(R.string.detail_delete_event_title),
                fragment.getString(R.string.detail_delete_event_message),
                fragment.getString(R.string.delete), fragment.getString(R.string.cancel), null, true);
        dlg.show(fragment.getActivity().getSupportFragmentManager(), "delete_event");
    }
}
