/*
 * Starts ShowPhotosActivity when a thumbnail is tapped, passing the whole array of photo ids and
 * the index to show first. The activity is launched from the detail fragment held by the thumbnail
 * task, so its result returns to that fragment.
 */
package jp.co.gartalin.refills.calendar;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.lifelog.ShowPhotosActivity;

/**
 * 写真クリック時の挙動Listener
 * 
 */
public final class PhotoClickListener implements View.OnClickListener {
    
    public final EventDetailFragment.ThumbnailLoadTask fragment;
    
    public final long[] photoIds;
    
    public final int initialPosition;
    
    public PhotoClickListener(EventDetailFragment.ThumbnailLoadTask fragment, long[] photoIds, int initialPosition) {
        this.fragment = fragment;
        this.photoIds = photoIds;
        this.initialPosition = initialPosition;
    }
    
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.detailFragment.getActivity(), ShowPhotosActivity.class);
        intent.putExtra("INTENT_EXTRA_PHOTO_ID_ARRAY", photoIds);
        intent.putExtra("INTENT_EXTRA_KEY_PHOTO_INITIAL_POSITION", initialPosition);
        // Request code 1 routes the returned result to the detail fragment's onActivityResult, not
        // to the activity's.
        fragment.detailFragment.startActivityForResult(intent, 1);
    }
    
}
