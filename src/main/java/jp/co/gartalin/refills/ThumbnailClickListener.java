/*
 * Opens the photo viewer for one thumbnail, passing the ids of every thumbnail in the grid and the
 * tapped index. ThumbnailRowUpdater creates one of these per image, with that image's position.
 */
package jp.co.gartalin.refills;

import android.content.Intent;
import android.view.View;

import jp.co.gartalin.refills.lifelog.ShowPhotosActivity;

public final class ThumbnailClickListener implements View.OnClickListener {

        public final ThumbnailRowUpdater rowUpdater;
        public final long[] photoIds;
        public final int position;

        public ThumbnailClickListener(final ThumbnailRowUpdater rowUpdater,
                                      final long[] photoIds,
                                      final int position)
        {
            this.rowUpdater = rowUpdater;
            this.photoIds = photoIds;
            this.position = position;
        }

        @Override
        public final void onClick(View v)
        {
            // Launch the photo viewer
            Intent intent = new Intent(rowUpdater.loader.getActivity(), ShowPhotosActivity.class);
            intent.putExtra("INTENT_EXTRA_PHOTO_ID_ARRAY", photoIds);
            intent.putExtra("INTENT_EXTRA_KEY_PHOTO_INITIAL_POSITION", position);
            // Request code 1 brings the result back to DetailActivity.onActivityResult, which
            // decides whether the event and the photos reload.
            rowUpdater.loader.getActivity().startActivityForResult(intent, 1);
        }
    }
