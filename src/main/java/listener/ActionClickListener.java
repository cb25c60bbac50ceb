package listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.SelectPhotosActivity;
import jp.co.gartalin.refills.calendar.EventDetailFragment;

/**
 * The action buttons of the event detail: the one beside the place shows the place on a map, the
 * one of the photo section opens the choice of the photos shown with the event. That screen's
 * result comes back with request code 2, on which the fragment reloads the thumbnails.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final EventDetailFragment fragment;

    public ActionClickListener(EventDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_button:
                final String address = fragment.subtitleView.getText().toString();
                final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
                fragment.startActivity(mapIntent);
                break;
            case R.id.action:
                final Intent intent = new Intent(fragment.getActivity(), SelectPhotosActivity.class);
                intent.putExtra("intent_key_event_id", fragment.eventId);
                intent.putExtra("intent_key_event_start", fragment.beginTime);
                fragment.startActivityForResult(intent, 2);
                break;
        }
    }
}
