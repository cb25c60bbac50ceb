/*
 * Shows a set of MediaStore images, chosen by IDs in the launching intent, as swipeable
 * full-screen pages. A cursor loader queries those IDs, the adapter copies each cursor row into a
 * PhotoFragment's arguments, and each fragment starts a BitmapLoadTask that decodes a downsampled,
 * rotated bitmap off the UI thread. The activity's public flags are state shared with those tasks:
 * on a fresh start the first visible page plays a scale-in animation while other decodes wait, and
 * finish() plays a scale-out animation whose end triggers the real finish. Each page's menu offers
 * title edit, date reset from EXIF, and delete, and the activity result tells the caller whether
 * anything was edited.
 */
package jp.co.gartalin.refills.lifelog;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import jp.co.gartalin.refills.R;

/**
 * Implementing ImageColumns lets the code name _ID, DATA, TITLE and the other column constants
 * without qualification.
 */
public class ShowPhotoActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
 , ViewPager.OnPageChangeListener
, MediaStore.Images.ImageColumns
{
    // - 初期表示はこのアクティビティのプロパティ、横向きのときなど再開中の場合はセーブ・リストアを使う
    // - 初回のフラグメント表示開始時に entry animation を実行する
    // - 開始後の表示の場合は Animation を使用しないのでフラグは使用しない
    public volatile boolean firstLoad = false;
    //- 開始アニメ中
    public volatile boolean entryAnimating = false;
    /**
     * Built in onCreate and started by BitmapLoadTask.onPostExecute on the first page shown; its
     * listener toggles entryAnimating and the title strip.
     */
    public ScaleAnimation entryAnimation = null;
    //- アクティビティの終了アニメ中 (finish() の多重呼び出しを防ぐ)
    public volatile boolean exitAnimating = false;
    /**
     * Started by finish(); its end listener performs the real finish through finishFromAnimation.
     */
    public ScaleAnimation exitAnimation = null;

    public ViewPager pager;
    public CursorPagerAdapter adapter;
    public PagerTitleStrip titleStrip;
    /**
     * Page index that comes from the intent or saved state and is updated by onPageSelected; it is
     * used to restore the page after a load and by BitmapLoadTask to decide which page plays the
     * entry animation.
     */
    public int currentPosition;

    /**
     * Column order matters: the adapter reads by index, so 0 is _ID, 1 DATA, 2 TITLE, 3 DATE_TAKEN
     * and 4 ORIENTATION.
     */
    public static final String[] PROJECTION = {
     _ID, DATA, TITLE, DATE_TAKEN, ORIENTATION
    };

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.show_photo_activity);

        this.pager = findViewById(R.id.pager);
        this.titleStrip = findViewById(R.id.title_strip);

        int pageMargin = getResources().getDimensionPixelSize(R.dimen.view_pager_margin_width);
        pager.setPageMargin(pageMargin);
        // Two pages on each side stay alive, so up to five PhotoFragments and their decode tasks
        // can exist at once.
        pager.setOffscreenPageLimit(2);

        currentPosition = getIntent().getIntExtra("intent_key_photo_initial_position", 0);
        // A saved position wins over the intent extra; the intent value is only the fallback.
        if (savedInstanceState != null)
            currentPosition = savedInstanceState.getInt("saved_instance_state_key_current_position", currentPosition);

        // True only on a fresh creation, so after a rotation no entry animation plays and the
        // title strip is visible at once.
        firstLoad = savedInstanceState == null;
        if (firstLoad)
            titleStrip.setVisibility(View.INVISIBLE); // 初回のみ隠す
        else
            titleStrip.setVisibility(View.VISIBLE);

        entryAnimating = false;
        // Grows from zero to full size around the view's center; the overshoot bounces past full
        // size, and fillAfter keeps the final scale.
        entryAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        entryAnimation.setDuration(500);
        entryAnimation.setInterpolator(new OvershootInterpolator());
        entryAnimation.setFillAfter(true);
        entryAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // BitmapLoadTask polls this flag, so other pages' decodes wait until the bounce
                // has finished.
                entryAnimating = true;
                titleStrip.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                titleStrip.setVisibility(View.VISIBLE);
                entryAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        exitAnimating = false;
        // Shrinks the pager to its center over 300 ms, then stays at zero size until the activity
        // closes.
        exitAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        exitAnimation.setDuration(300);
        exitAnimation.setFillAfter(true);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {
                exitAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The flag is cleared before the real finish; calling this.finish() here would
                // only start the animation again.
                exitAnimating = false;
                finishFromAnimation(ShowPhotoActivity.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        // Loader id 0 with no arguments; onCreateLoader reads the ID array from the intent itself.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Builds "_id IN ( ?, ... 0 )" with one placeholder per ID; the final 0 closes the list
        // after the last comma. For IDs {5, 9} the clause is "_id IN (  ?,  ?,  0 )" with params
        // ["5", "9"], and an empty array yields "_id IN (  0 )".
        long[] idArray = getIntent().getLongArrayExtra("intent_key_photo_id_array");
        StringBuffer where = new StringBuffer();
        where.append(_ID);
        where.append(" IN ( ");
        ArrayList<String> params = new ArrayList<>();
        for (long idp : idArray) {
            where.append(" ?, ");
            params.add(String.valueOf(idp));
        }
        where.append(" 0 )");
        // With a null sort order, rows come back in the provider's own order rather than in the
        // order of the ID array, and the initial position indexes that row order.
        return new CursorLoader(this
                , MediaStore.Images.Media.EXTERNAL_CONTENT_URI // uri
                , PROJECTION
                , where.toString()
                , params.toArray(new String[]{})
                , null
        );
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        ((AsyncTaskLoader<Cursor>)loader).setUpdateThrottle(DateUtils.DAY_IN_MILLIS);

        // A new adapter is made for each delivered cursor; the cursor stays owned by the loader
        // and is only referenced here.
        adapter = new CursorPagerAdapter(getSupportFragmentManager());
        adapter.cursor = data;
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPosition);
        pager.setOnPageChangeListener(this);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader)
    {
        // The loader is releasing the cursor, so the adapter drops it and getCount falls to 0.
        adapter.cursor = null;
        // ページ数の変更を ViewPager に通知する
        adapter.notifyDataSetChanged();
    }

    /**
     * Static bridge that the exit animation's listener uses to reach the superclass finish.
     */
    public static void finishFromAnimation(final ShowPhotoActivity activity)
    {
        // super 版を直接呼ばないとアニメーション用のフィンイシュも発火する
        activity.superFinish();
    }

    private void superFinish()
    {
        super.finish();
    }

    @Override
    public final void onBackPressed()
    {
        // Back reports RESULT_OK with edit set to false, so the caller knows nothing changed;
        // finish() then plays the exit animation.
        Intent data = new Intent();
        data.putExtra("intent_key_edit", false);
        setResult(RESULT_OK, data);

        finish();
    }

    // 終了アニメ中でなければアニメーションさせる
    @Override
    public final void finish()
    {
        // Ignores further calls while the exit animation runs, so the animation is not restarted.
        if (this.exitAnimating)
            return;
        this.titleStrip.setVisibility(View.INVISIBLE);//終了アニメ前に隠す
        // アニメーション終了後に super.finish() を呼ぶ
        pager.startAnimation(this.exitAnimation);
    }


    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Unlike onCreate, this falls back to 0 when no position was saved.
        this.currentPosition = savedInstanceState.getInt("saved_instance_state_key_current_position", 0);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("saved_instance_state_key_current_position", this.currentPosition);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // NO-OP
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
        // NO-OP
    }

    @Override
    public final void onPageSelected(int position)
    {
        // Recorded so it survives a restart through onSaveInstanceState.
        this.currentPosition = position;
    }

    /**
     * FragmentStatePagerAdapter removes fragments that leave the offscreen range and saves their
     * state, so pages are rebuilt through getItem as the user swipes.
     */
    public static final class CursorPagerAdapter extends FragmentStatePagerAdapter
    implements MediaStore.Images.ImageColumns
    {
        public Cursor cursor;

        public CursorPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final CharSequence getPageTitle(int i)
        {
            // With no usable cursor there is no title.
            if (this.cursor == null || this.cursor.isClosed())
                return null;
            // Column 2 is TITLE; an unreachable row gets a 1-based fallback, so i = 0 gives "Page
            // 1".
            if (this.cursor.moveToPosition(i))
                return this.cursor.getString(2);
            else
                return String.format("Page %d", i + 1);
        }

        @Override
        public final Fragment getItem(int i)
        {
            // These defaults reach the fragment when the row cannot be reached, giving photo id -1
            // and a null path.
            long photoId = -1;
            String filePath = null;
            String title = null;
            long dateTaken = 0;
            int orientation = 0;
            if (this.cursor.moveToPosition(i)) {
                photoId = this.cursor.getLong(0);
                filePath = this.cursor.getString(1);
                title = this.cursor.getString(2);
                dateTaken = this.cursor.getLong(3);
                orientation = this.cursor.getInt(4);

            }
            Fragment fragment = new PhotoFragment();
            Bundle bundle = new Bundle();
            // These keys must match the ones PhotoFragment.onCreate reads back.
            bundle.putInt("fragment_args_pisition", i);
            bundle.putLong("fragment_args_photo_id", photoId);
            bundle.putString("fragment_args_file_path", filePath);
            bundle.putString("fragment_args_title", title);
            bundle.putLong("fragment_args_date_taken", dateTaken);
            bundle.putInt("fragment_args_orientation", orientation);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public final int getCount()
        {
            // An absent or closed cursor gives zero pages, which is what onLoaderReset relies on.
            if (this.cursor == null || this.cursor.isClosed())
                return 0;
            return this.cursor.getCount();
        }
    }

    /**
     * One page: it holds a single photo's row values, runs that photo's decode task and handles
     * the photo's menu actions.
     */
    public static class PhotoFragment extends Fragment
    implements MediaStore.Images.ImageColumns
    {

        /**
         * Copied from the fragment arguments in onCreate; the arguments survive recreation, so
         * these values come back too.
         */
        public int position;
        public long photoId;
        public String filePath;
        public String title;
        public long dateTaken;
        public int orientation;

        public BitmapLoadTask loadTask;

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Each page adds its own menu, so the actions apply to the photo of that fragment.
            setHasOptionsMenu(true);

            // The fallbacks match the adapter's defaults for a row it could not read.
            this.position = getArguments() != null ? getArguments().getInt("fragment_args_pisition") : 0;
            this.photoId = getArguments() != null ? getArguments().getLong("fragment_args_photo_id") : -1;
            this.filePath = getArguments() != null ? getArguments().getString("fragment_args_file_path") : null;
            this.title = getArguments() != null ? getArguments().getString("fragment_args_title") : null;
            this.dateTaken = getArguments() != null ? getArguments().getLong("fragment_args_date_taken") : 0;
            this.orientation = getArguments() != null ? getArguments().getInt("fragment_args_orientation") : 0;
        }

        @Override
        public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.menu_show_photo, menu);
        }

        @Override
        public final boolean onOptionsItemSelected(MenuItem item)
        {
            switch (item.getItemId()) {
                case R.id.action_title_edit:
                {
                    // The current title is shown only as a hint, not as prefilled text; the save
                    // button's listener gets this fragment and the EditText.
                    String displayTitle = this.title;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    EditText editText = new EditText(getActivity());

                    builder.setTitle(getResources().getString(R.string.photo_edit_title));
                    editText.setHint(displayTitle);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText.requestFocus();
                    builder.setView(editText);
                    builder.setPositiveButton(getResources().getString(R.string.photo_title_save), new TitleEditClickListener(this, editText));
                    builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                    builder.show();
                    break;
                }
                case R.id.action_date_edit:
                {
                    // Reads the EXIF DateTime tag, parses it in the device's default time zone and
                    // writes the result as DATE_TAKEN on this photo's MediaStore row.
                    final String filePath = this.filePath;
                    String dateTimeString = null;
                    try {
                        ExifInterface exifInterface = new ExifInterface(filePath);
                        dateTimeString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                    // With no EXIF date, or a file that cannot be read, the action does nothing
                    // and shows no message.
                    if (TextUtils.isEmpty(dateTimeString))
                        break;
                    DateFormat parseFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    Date parsedDate = null;
                    try {
                        parsedDate = parseFormat.parse(dateTimeString);
                    } catch (ParseException exception) {
                        exception.printStackTrace();
                    }
                    // An EXIF date in an unexpected format shows the failure toast instead.
                    if (parsedDate == null) {
                        Toast.makeText(getActivity(), R.string.photo_date_failed, Toast.LENGTH_LONG).show();
                        break;
                    }
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATE_TAKEN, parsedDate.getTime());
                    // The URI names one row, so exactly one updated row counts as success and any
                    // other count is a failure.
                    int result = getActivity().getContentResolver().update(uri, values, null, null);
                    if (result == 1) {
                        // Reads back the value just written, so the confirmation shows the stored
                        // time.
                        long millis = values.getAsLong(MediaStore.Images.Media.DATE_TAKEN);

                        // The Time is normalized, and when its zone is UTC the formatter is
                        // switched to GMT; otherwise it formats in the device's default zone.
                        Time time = new Time();
                        time.set(millis);
                        time.normalize(true);
                        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                        if ("UTC".equals(time.timezone))
                            format.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String dateString = format.format(new Date(time.toMillis(true)));

                        String message = getResources().getString(R.string.done_moving_photo_to_date, dateString);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        // edit set to true tells the caller the photo changed; finish() then runs
                        // the exit animation.
                        Intent data = new Intent();
                        data.putExtra("intent_key_edit", true);
                        getActivity().setResult(RESULT_OK, data);

                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), R.string.photo_date_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.action_delete:
                {
                    // Deletion only goes ahead through the confirmation dialog's OK listener.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.photo_delete_title);
                    builder.setMessage(R.string.photo_delete_message);
                    builder.setPositiveButton(R.string.dialog_ok, new DeleteClickListener(this));
                    builder.setNegativeButton(R.string.dialog_cancel, null);
                    builder.show();
                    break;
                }
                default:
                    // Unknown items return false so other handlers can process them.
                    return false;
            }
            return true;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // The layout's root is cast to ImageView. A task still running from an earlier view is
            // cancelled before a new one starts, so at most one task per fragment holds the
            // current view.
            final View rootView = inflater.inflate(R.layout.show_photo_page, container, false);
            if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED)
                this.loadTask.cancel(true);
            this.loadTask = new BitmapLoadTask((ShowPhotoActivity)getActivity(), (ImageView) rootView, this.position, this.photoId, this.filePath, this.orientation);
            this.loadTask.execute();
            return rootView;
        }

        @Override
        public final void onPrepareOptionsMenu(Menu menu)
        {
            // Date edit is enabled only when the EXIF date exists, parses, and differs from the
            // stored dateTaken.
            final MenuItem dateEdit = menu.findItem(R.id.action_date_edit);
            dateEdit.setEnabled(true);

            String dateTimeString = null;
            try {
                ExifInterface exifInterface = new ExifInterface(this.filePath);
                dateTimeString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            if (TextUtils.isEmpty(dateTimeString)) {
                dateEdit.setEnabled(false);
                return;
            }

            DateFormat parseFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            Date parsedDate = null;
            try {
                parsedDate = parseFormat.parse(dateTimeString);
            } catch (ParseException exception) {
                exception.printStackTrace();
            }
            if (parsedDate == null) {
                dateEdit.setEnabled(false);
                return;
            }

            // Both times are split into fields in the default time zone and compared down to the
            // second, so differences under one second count as equal and keep the item disabled.
            Time time = new Time();
            time.set(this.dateTaken);

            Time editTime = new Time();
            editTime.set(parsedDate.getTime());

            if (time.year == editTime.year
                    && time.month == editTime.month
                    && time.monthDay == editTime.monthDay
                    && time.hour == editTime.hour
                    && time.minute == editTime.minute
                    && time.second == editTime.second)
            {
                dateEdit.setEnabled(false);
            } else {
                dateEdit.setEnabled(true);
            }
        }

        /**
         * Cancelling the running task stops it from setting a bitmap on a view being torn down,
         * and clearing the image drops the page's bitmap reference.
         */
        @Override
        public final void onDestroyView()
        {
            super.onDestroyView();

            if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED)
                this.loadTask.cancel(true);
            this.loadTask = null;

            ImageView view = getView().findViewById(R.id.image);
            view.setImageBitmap(null);
        }
    }

    /**
     * Holds the activity and view weakly so a pending decode does not keep a closed activity or a
     * discarded page alive.
     */
    public static final class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap>
    implements MediaStore.Images.ImageColumns
    {
        public final WeakReference<ShowPhotoActivity> activityRef;
        public final WeakReference<ImageView> viewRef;
        public final int position;
        public final long photoId;
        public final String filePath;
        public final int orientation;

        public BitmapLoadTask(ShowPhotoActivity activity, ImageView view, int position, long photoId, String filePath, int orientation)
        {
            this.activityRef = new WeakReference<>(activity);
            this.viewRef = new WeakReference<>(view);
            this.position = position;
            this.photoId = photoId;
            this.filePath = filePath;
            this.orientation = orientation;
        }

        @Override
        public final Bitmap doInBackground(Void... params)
        {
            long threadId = Thread.currentThread().getId();
            final ShowPhotoActivity activity = this.activityRef != null ? this.activityRef.get() : null;
            if (activity == null)
                return null;
            Bitmap bitmap = null;
            // Every page's task locks the same activity, so full decodes run one at a time, which
            // limits peak memory.
            synchronized (activity) {
                if (isCancelled())
                    return null;

                // The sample size is the smaller of the short-side and long-side ratios of image
                // to display. For example, 6000x4000 on a 1080x1920 display gives min(4000/1080,
                // 6000/1920) = min(3, 3) = 3, which is then rounded up to 4.
                int sampleSize = 1;
                final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, bitmapOptions);
                final int decodeWidth = bitmapOptions.outWidth;
                final int decodeHeight = bitmapOptions.outHeight;
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final int displayWidth = metrics.widthPixels;
                final int displayHeight = metrics.heightPixels;
                sampleSize = Math.min(
                    Math.min(decodeWidth, decodeHeight) / Math.min(displayWidth, displayHeight)
                    , Math.max(decodeWidth, decodeHeight) / Math.max(displayWidth, displayHeight));
                // Odd sizes above 1 go up to the next even number; an image smaller than the
                // display gives 0, which the decoder treats as 1.
                if (1 < sampleSize) {
                    if (sampleSize % 2 != 0)
                        sampleSize += 1;
                }

                try {
                    // 開始アニメーションが終わるまで待つ
                    while (activity.entryAnimating && ! isCancelled()) {
                        try { Thread.sleep(100); }
                        catch (InterruptedException exception) { exception.printStackTrace(); break; }
                    }
                    if (isCancelled())
                        return null;

                    bitmapOptions.inJustDecodeBounds = false;
                    bitmapOptions.inSampleSize = sampleSize;
                    // Full decode at the computed sample size; it can return null if the file
                    // cannot be decoded.
                    final Bitmap orgBitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);

                    if (isCancelled())
                        return null;
                    if (orgBitmap != null) {
                        Bitmap rotatedBitmap = null;
                        // Rotates by the MediaStore ORIENTATION degrees with filtering; at 0 the
                        // decoded bitmap is used as is.
                        if (this.orientation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(this.orientation);
                            rotatedBitmap = rotatedBitmap != null ? rotatedBitmap : orgBitmap;
                            rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
                        }
                        bitmap = rotatedBitmap != null ? rotatedBitmap : orgBitmap;

                        int resultWidth = bitmap.getWidth();
                        int resultHeight = bitmap.getHeight();

                        if (isCancelled())
                            return null;
                    }
                } catch (OutOfMemoryError exception) {
                    // On running out of memory, the MINI_KIND thumbnail is used instead and
                    // rotated the same way; if there is no thumbnail, the result is null and the
                    // page stays empty.
                    exception.printStackTrace();
                    // メモリ不足の場合はサムネイル(mini)で代用する
                    Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver()
                        , this.photoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    if (thumb != null) {
                        Bitmap rotated = null;
                        if (this.orientation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(this.orientation);
                            rotated = rotated != null ? rotated : thumb;
                            rotated = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
                        }
                        bitmap = rotated != null ? rotated : thumb;
                        int resultWidth = bitmap.getWidth();
                        int resultHeight = bitmap.getHeight();
                        if (isCancelled())
                            return null;
                    } else {
                        bitmap = null;
                    }
                }
            }
            // ロック解放後も開始アニメーションが終わるまで待つ
            while (activity.entryAnimating && ! isCancelled()) {
                try { Thread.sleep(100); }
                catch (InterruptedException exception) { exception.printStackTrace(); return bitmap; }
            }
            return bitmap;
        }

        @Override
        public final void onPostExecute(Bitmap bitmap)
        {
            // A null result leaves the view as it is.
            if (bitmap != null) {
                final ShowPhotoActivity activity = this.activityRef != null ? this.activityRef.get() : null;
                final ImageView view = this.viewRef != null ? this.viewRef.get() : null;
                if (activity != null && view != null) {
                    view.setImageBitmap(bitmap);
                    // 初回表示のページだけ開始アニメーションを実行する
                    if (activity.firstLoad == true && activity.currentPosition == this.position) {
                        view.startAnimation(activity.entryAnimation);
                        activity.firstLoad = false;
                    }
                }
            }
        }

        @Override
        public final void onCancelled()
        {
            // A cancelled task clears its view if the view still exists.
            final ImageView view = this.viewRef != null ? this.viewRef.get() : null;
            if (view != null) {
                view.setImageBitmap(null);
            }
        }
    }
}
