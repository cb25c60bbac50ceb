/*
 * Runs on the UI thread after PhotoLoaderThread has queried the photos, and sets up the detail
 * screen's photo section from that result. It first switches the description and photo headers
 * between the empty and filled layouts. It then adds one ImageView per photo into horizontal rows
 * of columns images and stores each view in its PhotoData, so the loader's later thumbnail
 * runnables can fill it. Each image gets a ThumbnailClickListener holding the full id array and
 * its own index.
 */
package jp.co.gartalin.refills;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ThumbnailRowUpdater implements Runnable {

        public final DetailActivity.PhotoLoaderThread loader;
        /**
         * count is the raw number of matched rows, taken before hidden photos were removed. photos
         * holds only the visible PhotoData entries, so the two can differ.
         */
        public final int count;
        public final String syncEid;
        public final ArrayList photos;
        public final int columns;
        /**
         * imageSize is the side of each square thumbnail, and spacing is the margin on every side
         * of it.
         */
        public final int imageSize;
        public final int spacing;

        public ThumbnailRowUpdater(final DetailActivity.PhotoLoaderThread loader,
                                   final int count,
                                   final String syncEid,
                                   final ArrayList photos,
                                   final int columns,
                                   final int imageSize,
                                   final int spacing)
        {
            this.loader = loader;
            this.count = count;
            this.syncEid = syncEid;
            this.photos = photos;
            this.columns = columns;
            this.imageSize = imageSize;
            this.spacing = spacing;
        }

        @Override
        public final void run()
        {
            final DetailActivity activity = loader.getActivity();

            // If there are no photos...
            if (count == 0) {
                // With no matches, the description returns to its full form and the photo header
                // and select button are hidden.
                activity.descriptionView.setMinLines( 5 );
                activity.iconView.setVisibility(View.VISIBLE);
                activity.iconLabelView.setVisibility(View.VISIBLE);
                activity.descriptionView.setVisibility(View.VISIBLE);
                activity.photoIcon.setVisibility(View.GONE);
                activity.photoLabelView.setVisibility(View.GONE);
                activity.selectPhotosButton.setVisibility(View.GONE);
            }

            // There are photos...
            else {
                // When photos exist, an empty description is hidden entirely; otherwise it shrinks
                // to 3 lines to leave room for the grid.
                if ( TextUtils.isEmpty( activity.descriptionView.getText().toString() ) ) {
                    activity.iconView.setVisibility(View.GONE);
                    activity.iconLabelView.setVisibility(View.GONE);
                    activity.descriptionView.setVisibility(View.GONE);
                } else {
                    activity.descriptionView.setMinLines( 3 );
                    activity.iconView.setVisibility(View.VISIBLE);
                    activity.iconLabelView.setVisibility(View.VISIBLE);
                    activity.descriptionView.setVisibility(View.VISIBLE);
                }

                activity.photoIcon.setVisibility(View.VISIBLE);
                activity.photoLabelView.setVisibility(View.VISIBLE );
                // The select button is shown only when the event has a sync eid. Otherwise
                // INVISIBLE keeps its space.
                if ( TextUtils.isEmpty( syncEid ) ) {
                    activity.selectPhotosButton.setVisibility( View.INVISIBLE );
                } else {
                    activity.selectPhotosButton.setVisibility( View.VISIBLE );
                }
            }

            // タイプ1、タイプ2のときのインフォの表示
            if ( activity.isTypeOne
              || activity.isTypeTwo ) {
                // For type one and type two, the info label stays hidden whatever the branch above
                // set.
                activity.iconLabelView.setVisibility(View.GONE);
            }

            // Build a list of the image IDs
            final long[] imageIds = new long[photos.size()];
            // The id array is built once and shared by every click listener, so the viewer
            // receives the whole list in query order.
            for (int n = 0; n < photos.size(); n++) {
                DetailActivity.PhotoLoaderThread.PhotoData data = (DetailActivity.PhotoLoaderThread.PhotoData)photos.get(n);
                imageIds[n] = data.imageId;
            }

            // Populate the icon list
            LinearLayout row = null;
            for (int ind = 0; ind < photos.size(); ind++) {
                // Stops adding images once the activity is finishing. The remaining PhotoData
                // entries keep a null imageView.
                if (activity.isFinishing()) {
                    break;
                }

                DetailActivity.PhotoLoaderThread.PhotoData data = (DetailActivity.PhotoLoaderThread.PhotoData)photos.get(ind);

                // Add a row if needed
                if (ind % columns == 0) {
                    // A new row starts after every columns images. Example: 7 photos with 3
                    // columns start rows at indices 0, 3 and 6, and the last row holds one image.
                    activity.photoIcon.setVisibility(View.VISIBLE);
                    activity.photoLabelView.setVisibility(View.VISIBLE);

                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.gravity = Gravity.CENTER;

                    activity.photoLayout.addView(row, params);
                }

                // Create the image object
                ImageView image = new ImageView(activity);
                // The listener gets this updater, which it uses to reach the activity, plus the
                // shared ids and this image's index.
                image.setOnClickListener(new ThumbnailClickListener(this, imageIds, ind));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
                params.setMargins(spacing, spacing, spacing, spacing);
                params.gravity = Gravity.CENTER;

                // Add the image to the row
                row.addView(image, params);
                // Stored so that the loader's thumbnail runnable for this photo can set the bitmap
                // on this view.
                data.imageView = image;
            }
        }
    }
