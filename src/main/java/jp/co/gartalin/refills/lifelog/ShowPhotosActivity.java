/*
 * Shows the photos whose media-store ids arrive as an intent array, one pager page per photo.
 * onCreate picks the start page and starts loader 1, whose PhotoCursorLoader queries those ids
 * sorted by date taken. onLoadFinished builds or refreshes the PhotoPagerAdapter from the cursor
 * and shows a page indicator toast. The adapter builds one ShowPhotosFragment per cursor row and
 * keeps the share intent pointed at the page in front. The edit and delete callbacks set a result
 * saying photos changed, and either drop the adapter and reload through the loader or finish.
 */
package jp.co.gartalin.refills.lifelog;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;

import jp.co.gartalin.refills.R;
import jp.co.gartalin.refills.RefillsApplication;
import app.support.ResultHoldingLoader;

public class ShowPhotosActivity extends AppCompatActivity implements ImageColumns, LoaderManager.LoaderCallbacks,
        ViewPager.OnPageChangeListener, ShowPhotosFragment.ShowPhotosCallback {

    private static final String INTENT_EXTRA_KEY_PHOTO_INITIAL_POSITION = "INTENT_EXTRA_KEY_PHOTO_INITIAL_POSITION";
    private static final String INTENT_EXTRA_PHOTO_ID_ARRAY = "INTENT_EXTRA_PHOTO_ID_ARRAY";

    public static final String INTENT_EXTRA_KEY_EDIT_PHOTO = "INTENT_EXTRA_KEY_EDIT_PHOTO";


    // Photo projection
    public static final String[] PROJECTION = new String[] {
            ImageColumns._ID,
            ImageColumns.DATA,
            ImageColumns.TITLE,
            ImageColumns.DATE_TAKEN,
            ImageColumns.ORIENTATION
    };


    private static final String SAVED_INSTANCE_STATE_KEY_CURRENT_POSITION = "SAVED_INSTANCE_STATE_KEY_CURRENT_POSITION";
    public ViewPager viewPager;
    public ProgressBar progressBar;
    /**
     * Zero-based index of the page shown. It comes from the intent, is overridden by saved state,
     * and is kept current by onPageSelected.
     */
    public int currentPosition;
    public PhotoPagerAdapter adapter;
    /**
     * The last page indicator toast, kept so it can be cancelled before a new one is shown, when a
     * drag starts and in onStop.
     */
    public Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_show_photos);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);


        // Listen to page changes
        viewPager.addOnPageChangeListener(this);


        int pageMargin = getResources().getDimensionPixelSize(R.dimen.view_pager_margin_width);
        viewPager.setPageMargin(pageMargin);


        // Get initial position
        currentPosition = getIntent().getIntExtra(INTENT_EXTRA_KEY_PHOTO_INITIAL_POSITION, 0);

        // Saved state wins over the intent extra, so a recreated activity returns to the page the
        // user was on rather than the first one passed in.
        if (null != savedInstanceState) {
            currentPosition = savedInstanceState.getInt(SAVED_INSTANCE_STATE_KEY_CURRENT_POSITION, currentPosition);
        }


        // Start loading images and show them
        getSupportLoaderManager().initLoader(1, null, this);


        // The default result says nothing was edited; each edit callback below replaces it with
        // one carrying true.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(INTENT_EXTRA_KEY_EDIT_PHOTO, false);
        setResult(RESULT_OK, resultIntent);
    }


    @Override
    public void onDestroy() {
        getSupportLoaderManager().destroyLoader(1);


        viewPager.removeOnPageChangeListener(this);

        if (null != adapter) {
            // Swapping in null closes the cursor the adapter still holds.
            adapter.swapCursor(null);
        }


        viewPager.setAdapter(null);
        viewPager = null;


        progressBar = null;


        super.onDestroy();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {


        // Shown while the query runs and hidden again at the end of onLoadFinished.
        progressBar.setVisibility(View.VISIBLE);


        long[] photoIdArray = getIntent().getLongArrayExtra(INTENT_EXTRA_PHOTO_ID_ARRAY);
        Arrays.toString(photoIdArray);

        // Selection
        final StringBuilder selection = new StringBuilder();
        // The selection is "_id IN (" plus one placeholder per id and a closing 0. For ids {5, 9}
        // it becomes "_id IN (  ?,  ?,  0 )" with args ["5", "9"]. The trailing 0 gives the last
        // comma something to follow, and an empty array still gives valid SQL.
        selection.append(ImageColumns._ID);
        selection.append(" IN ( ");




        ArrayList<String> array = new ArrayList<String>();
        for (long photoId: photoIdArray) {
            selection.append(" ?, ");
            array.add(String.valueOf(photoId));
        }

        selection.append(" 0 )");


        // The args are in the same order as the placeholders, one string per id.
        String[] selectionArgs = array.toArray(new String[array.size()]);

        return new PhotoCursorLoader(
                this,
                Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION,
                selection.toString(),
                selectionArgs
        );
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Show Images

        if (null == adapter) {
            // On the first load the adapter is created and the saved page restored. Later loads
            // only swap the cursor, which closes the old one.
            adapter = new PhotoPagerAdapter(getSupportFragmentManager(), cursor);
            viewPager.setAdapter(adapter);


            // This runs after setAdapter, because the pager has no pages to move to before that.
            viewPager.setCurrentItem(currentPosition);
        } else {
            adapter.swapCursor(cursor);
        }


        // An empty result, for example after the last photo is deleted and the loader reloads,
        // closes the viewer. A null cursor from a failed query doesn't finish the activity; it
        // leaves a pager with no pages.
        if (null != cursor && !cursor.isClosed() && 0 == cursor.getCount() && !isFinishing()) {
            finish();
        }

        progressBar.setVisibility(View.INVISIBLE);


        showPageIndicator();
    }


    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the adapter means the next onLoadFinished builds a fresh one and jumps back to
        // currentPosition.
        if (null != adapter) {
            adapter.swapCursor(null);
            adapter = null;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_INSTANCE_STATE_KEY_CURRENT_POSITION, currentPosition);
    }


    @Override
    public void onStart() {
        super.onStart();

        ((RefillsApplication) getApplication()).notifyActivityStarted(this);


        // The indicator shows only once an adapter exists, so on the first start it waits for
        // onLoadFinished.
        showPageIndicator();
    }


    @Override
    public void onStop() {
        if (null != toast) {
            toast.cancel();
            toast = null;
        }

        super.onStop();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 1 is the pager's dragging state. When a drag starts, the indicator toast is
        // dismissed and the toolbars of every resumed photo fragment are hidden.
        if (state == 1) {


            if (null != toast) {
                toast.cancel();
                toast = null;
            }


            final FragmentManager manager = getSupportFragmentManager();

            for (Fragment fragment: manager.getFragments()) {
                if (fragment instanceof ShowPhotosFragment) {
                    final ShowPhotosFragment photosFragment = (ShowPhotosFragment) fragment;
                    if (photosFragment.isResumed()) {

                        ((ShowPhotosFragment) fragment).setToolbarsVisible(false);
                    }
                }
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


    @Override
    public void onPageSelected(int position) {
        // Only the position is tracked here; the indicator is re-shown on the next start or load,
        // not on each swipe.
        this.currentPosition = position;
    }


    public void showPageIndicator() {

        if (null != adapter) {

            if (null != toast) {
                toast.cancel();
                toast = null;
            }


            // The index shown is one-based; for example, position 2 of 5 pages shows "3/5".
            toast = Toast.makeText(this,
                    String.format("%d/%d", currentPosition + 1, adapter.getCount()),
                    Toast.LENGTH_SHORT);


            toast.show();
        }
    }



    @Override
    public void onTitleUpdated() {
        // After a title change, the pager is emptied and the adapter dropped before the reload.
        // onLoadFinished then takes its first-load branch with the new titles and restores
        // currentPosition.
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_KEY_EDIT_PHOTO, true);
        setResult(RESULT_OK, intent);


        progressBar.setVisibility(View.VISIBLE);

        if (null != adapter) {

            adapter.swapCursor(null);
            adapter = null;
        }

        viewPager.setAdapter(null);

        // onContentChanged on the loader asks it to load again, which leads back to onLoadFinished
        // with a fresh cursor.
        Loader loader = getSupportLoaderManager().getLoader(1);
        if (null != loader) {
            loader.onContentChanged();
        }
    }


    @Override
    public void onDateTakenUpdated(long newDateTaken) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_KEY_EDIT_PHOTO, true);
        setResult(RESULT_OK, intent);


        // The new date is shown as date, year and time, abbreviated; then the viewer closes.
        // finish() doesn't end this method, so the application notice below still runs.
        Toast.makeText(
                this,
                getString(R.string.done_moving_photo_to_date,
                        DateUtils.formatDateRange(this, new Formatter(), newDateTaken, newDateTaken,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                        | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL).toString()
                ),
                Toast.LENGTH_SHORT
        ).show();


        if (!isFinishing()) {
            finish();
        }

        RefillsApplication.notifyPhotoUpdated(this);
    }


    @Override
    public void onDeleted() {
        // Handled like a title change: result set to edited, pager emptied and a reload asked for.
        // If no photos remain, onLoadFinished finishes the activity.
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_KEY_EDIT_PHOTO, true);
        setResult(RESULT_OK, intent);


        progressBar.setVisibility(View.VISIBLE);

        if (null != adapter) {

            adapter.swapCursor(null);
            adapter = null;
        }

        viewPager.setAdapter(null);

        Loader loader = getSupportLoaderManager().getLoader(1);
        if (null != loader) {
            loader.onContentChanged();
        }
    }


    // A CursorLoader which holds the result
    public static final class PhotoCursorLoader extends ResultHoldingLoader {
        public final Uri mUri;
        public final String[] mProjection;
        public final String mSelection;
        public final String[] mSelectionArgs;
        public final String mSortOrder;

        public PhotoCursorLoader(ShowPhotosActivity context, Uri uri, String[] projection,
                                 String selection, String[] selectionArgs) {
            super(context);

            mUri = uri;
            mProjection = projection;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            // Pages run from oldest to newest by date taken, so both the initial position and the
            // saved position index into this order.
            mSortOrder = ImageColumns.DATE_TAKEN + " ASC ";
        }

        @Override
        public void releaseResult(Object data) {
            final Cursor cursor = (Cursor) data;
            // Releasing a held result closes its cursor unless it is already closed.
            if (!cursor.isClosed()) cursor.close();
        }

        @Override
        public Object loadInBackground() {

            Cursor cursor = null;

            try {
                // A SecurityException from the query is printed and a null cursor is returned,
                // which onLoadFinished and the adapter count as zero pages.
                cursor = getContext().getContentResolver().query(
                        mUri,
                        mProjection,
                        mSelection,
                        mSelectionArgs,
                        mSortOrder
                );
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            return cursor;
        }

        @Override
        public String toString() {
            return "PhotoCursorLoader{mUri=" +
                    mUri +
                    ", mProjection=" +
                    Arrays.toString(mProjection) +
                    ", mSelection='" +
                    mSelection +
                    '\'' +
                    ", mSelectionArgs=" +
                    Arrays.toString(mSelectionArgs) +
                    ", mSortOrder='" + mSortOrder + '\'' + '}';
        }
    }


    // A PagerAdapter to show photos
    public static final class PhotoPagerAdapter extends PagerAdapter
            implements ImageColumns {

        public final FragmentManager fragmentManager;
        public Cursor cursor;
        /**
         * One transaction collects the adds and removes of a single pager update across
         * instantiateItem and destroyItem; finishUpdate commits it and clears this field.
         */
        public FragmentTransaction currentTransaction = null;


        public PhotoPagerAdapter(FragmentManager pFragmentManager, Cursor pCursor) {
            fragmentManager = pFragmentManager;
            cursor = pCursor;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            if (currentTransaction == null) {
                currentTransaction = fragmentManager.beginTransaction();
            }


            // Pages are removed rather than detached, so a page that scrolls back into view is
            // rebuilt from the cursor.
            if (object instanceof Fragment) {
                currentTransaction.remove((Fragment) object);
            }
        }


        @Override
        public void finishUpdate(ViewGroup container) {
            if (null != currentTransaction) {
                // commitAllowingStateLoss allows state loss, so committing after the state is saved
                // doesn't throw. The pending actions run at once so the new pages exist before the
                // pager goes on.
                currentTransaction.commitAllowingStateLoss();
                currentTransaction = null;

                fragmentManager.executePendingTransactions();
            }
        }


        @Override
        public int getCount() {

            // A missing or closed cursor, such as after swapCursor(null), counts as zero pages.
            if (null != cursor && !cursor.isClosed()) {
                return cursor.getCount();
            } else {
                return 0;
            }
        }


        @Override
        public CharSequence getPageTitle(int position) {

            if (null != cursor && !cursor.isClosed()) {

                if (cursor.moveToPosition(position)) {
                    // Column 2 is TITLE in PROJECTION; a position the cursor can't reach falls
                    // back to a one-based label, such as "Page 3" for position 2.
                    return cursor.getString(2);
                } else {
                    return String.format("Page %d", position + 1);
                }
            } else {
                return null;
            }
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if (null == currentTransaction) {
                currentTransaction = fragmentManager.beginTransaction();
            }



            // Do we already have this fragment?
            String name = makeFragmentName(container.getId(), position);
            Fragment existingFragment = fragmentManager.findFragmentByTag(name);
            // A fragment still tagged for this slot is removed so that the one added below
            // replaces it, built from the current cursor row.
            if (null != existingFragment) {

                currentTransaction.remove(existingFragment);
            }


            String filePath;
            String title;
            long photoId;
            long dateTaken;
            int orientation;

            if (cursor.moveToPosition(position)) {
                // Column indexes follow PROJECTION: id, file path, title, date taken, orientation.
                photoId = cursor.getLong(0);
                filePath = cursor.getString(1);
                title = cursor.getString(2);
                dateTaken = cursor.getLong(3);
                orientation = cursor.getInt(4);

            } else {
                // A row that can't be reached gives a page with photo id -1 and no path or title.
                photoId = -1;
                filePath = null;
                title = null;
                dateTaken = 0;
                orientation = 0;
            }


            Fragment fragment = new ShowPhotosFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("FRAGMENT_ARGS_KEY_POSITION", position);
            arguments.putLong("FRAGMENT_ARGS_KEY_PHOTO_ID", photoId);
            arguments.putString("FRAGMENT_ARGS_KEY_FILE_PATH", filePath);
            arguments.putString("FRAGMENT_ARGS_KEY_TITLE", title);
            arguments.putLong("FRAGMENT_ARGS_KEY_DATE_TAKEN", dateTaken);
            arguments.putInt("FRAGMENT_ARGS_KEY_ORIENTATION", orientation);
            fragment.setArguments(arguments);


            // Add this new fragment with a tag
            currentTransaction.add(
                    container.getId(),
                    fragment,
                    makeFragmentName(container.getId(), position)
            );


            // The fragment is only queued in the transaction here; it exists once finishUpdate
            // commits it.
            return fragment;
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Return if this view is from this object
            Fragment fragment = (Fragment) object;
            // A page view belongs to a fragment only when it is that fragment's own root view.
            return fragment.getView() == view;
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {


            // Update the share intent for the current photo
            if (object instanceof ShowPhotosFragment) {

                ShowPhotosFragment photosFragment = (ShowPhotosFragment) object;

                // The share intent sends the content URI of the photo in front with a read grant,
                // so the receiving app can open it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photosFragment.photoId));
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                ShareActionProvider provider = photosFragment.shareActionProvider;
                if (null != provider) {
                    // The provider opens the receiving app in a task of its own and makes its
                    // chooser model reload its activity list. This is skipped while the page has
                    // no provider.
                    provider.setShareIntent(shareIntent);
                }
            }


        }


        private static String makeFragmentName(int viewId, long id) {
            // For example, container id 7 and position 3 give the tag "android:switcher:7:3". The
            // tag depends only on the container and the position, not on the photo.
            return "android:switcher:" + viewId + ":" + id;
        }


        public void swapCursor(Cursor pCursor) {

            // The old cursor is closed before the new one is stored, so a cursor handed to this
            // adapter is owned and later closed by it.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }

            cursor = pCursor;

            // Notify the pager and the other observers of the change: the pager recounts its
            // pages, and the other registered observers are told as well.
            notifyDataSetChanged();
        }
    }

}
