package listener;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.EditorActivity;
import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.SelectCalendarActivity;
import jp.co.gartalin.refills.calendar.EventDetailFragment;

/**
 * The footer buttons of the event detail: the left one starts a new event at this event's time,
 * the centre one opens the calendar selection, and the right one (enabled with the delete right,
 * like the header's delete button) asks whether to delete the event.
 */
public final class FooterClickListener implements View.OnClickListener {
    public final EventDetailFragment fragment;

    public FooterClickListener(EventDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.footer_firstButton:
                EditorActivity.launchNewEvent(fragment.getActivity(), fragment.beginTime);
                break;
            case R.id.footer_secondButton:
                final Intent intent = new Intent(fragment.getActivity(), SelectCalendarActivity.class);
                fragment.startActivity(intent);
                break;
            case R.id.footer_fourthButton:
                EditClickListener.confirmDelete(fragment);
                break;
        }
    }
}
