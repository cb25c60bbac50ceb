/*
 * Shows one photo from the MediaStore in a full-screen page with a top and a bottom toolbar, and
 * loads a thumbnail first, then a scaled full-size decode. onCreate reads the photo's id, path,
 * title, date taken and orientation from the arguments. onCreateView binds the views and menus,
 * and onViewCreated sets the title and date subtitle and starts two tasks: one compares the EXIF
 * date with the stored one, and one loads the bitmap. The menu opens a delete confirmation or a
 * title editor, or writes the EXIF date back; results reach the host activity through
 * ShowPhotosCallback. onDestroyView cancels a running load and nulls the view fields, which is why
 * every task callback null-checks them.
 */
package jp.co.gartalin.refills.lifelog;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.TaskExecutor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;

import jp.co.gartalin.refills.R;
import logging.Logger;

public class ShowPhotosFragment extends Fragment
  implements MediaStore.Images.ImageColumns,  Toolbar.OnMenuItemClickListener, ScaleImageView.GestureListener
{
  /**
   * Static, so every instance of this fragment shares it and thumbnail fetches in LoadBitmapTask
   * run one at a time across all pages.
   */
  public static final Object THUMBNAIL_LOCK = new Object();
  /**
   * Static and shared like THUMBNAIL_LOCK, so full-size decodes in LoadBitmapTask never overlap,
   * limiting how many large bitmaps are decoded at once.
   */
  public static final Object DECODE_LOCK = new Object();
  /**
   * Set in onAttach only when the context implements ShowPhotosCallback and cleared in onDetach;
   * every user null-checks it and drops the notification when it is absent.
   */
  public ShowPhotosCallback callback;
  /**
   * Created in onCreate and nulled in onDestroy; the dialogs reach it through their target
   * fragment to start deletes and title updates.
   */
  public PhotoQueryHandler queryHandler;
  public Toolbar topToolbar;
  public Toolbar bottomToolbar;
  public ScaleImageView imageView;
  public ProgressBar progressBar;
  /**
   * The load started in onViewCreated, kept so onDestroyView can cancel it while it is still
   * running.
   */
  public LoadBitmapTask loadBitmapTask;
  public ShareActionProvider shareActionProvider;
  /**
   * Enabled or disabled by DateCheckTask once it knows whether the EXIF date differs from
   * dateTaken.
   */
  public MenuItem dateTakenMenuItem;
  public long photoId;
  public String filePath;
  public String title;
  /**
   * Milliseconds since the epoch; used for the bottom subtitle and compared with the EXIF date.
   */
  public long dateTaken;
  /**
   * Rotation in degrees, applied to both the thumbnail and the full decode so the two match when
   * one replaces the other.
   */
  public int orientation;
  
  /**
   * Reads the EXIF DateTime tag and parses it into epoch milliseconds, or returns -1 when the file
   * cannot be read, the tag is missing or empty, or parsing fails; both background tasks treat -1
   * as no date.
   */
  public static long readExifDateTime(ShowPhotosFragment fragment, String filePath)
  {
    String dateTime;
    try
    {
      dateTime = new ExifInterface(filePath).getAttribute("DateTime");
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      dateTime = null;
    }
    long millis = -1L;
    if (!TextUtils.isEmpty(dateTime))
    {
      // SimpleDateFormat uses the device's default time zone, so the EXIF time, which has no zone,
      // is taken as local time.
      DateFormat localDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
      Date localDate;
      try
      {
        localDate = localDateFormat.parse(dateTime);
      }
      catch (ParseException localParseException)
      {
        localParseException.printStackTrace();
        return millis;
      }
      millis = localDate.getTime();
    }
    return millis;
  }
  
  @Override
  public final void onScaled()
  {
    setToolbarsVisible(false);
  }
  
  @Override
  public final void onScrolled()
  {
    setToolbarsVisible(false);
  }
  
  @Override
  public final void onFlung()
  {
    setToolbarsVisible(false);
  }
  
  @Override
  public final void onDoubleTapped()
  {
    setToolbarsVisible(false);
  }
  
  @Override
  public final void onLongPressed()
  {
    setToolbarsVisible(false);
  }
  
  @Override
  public final void onSingleTapped()
  {
    // A tap hides the toolbars when both are showing and shows them in every other case.
    setToolbarsVisible(!(this.topToolbar.getVisibility() == View.VISIBLE & this.bottomToolbar.getVisibility() == View.VISIBLE));
  }
  
  /**
   * The current state counts as visible only when both toolbars are VISIBLE. A request that equals
   * that state returns early, so no animation is replayed.
   */
  public final void setToolbarsVisible(boolean visible)
  {
    if (visible == ((this.topToolbar.getVisibility() == View.VISIBLE) & (this.bottomToolbar.getVisibility() == View.VISIBLE))) {
      return;
    }
    // Both branches animate the two toolbars together, so they always change visibility as a pair
    // and the equality check above stays consistent.
    FragmentActivity localActivity = getActivity();
    if (visible)
    {
      this.topToolbar.setVisibility(View.VISIBLE);
      this.topToolbar.startAnimation(AnimationUtils.loadAnimation(localActivity, R.anim.photo_top_bar_in));
      this.bottomToolbar.setVisibility(View.VISIBLE);
      this.bottomToolbar.startAnimation(AnimationUtils.loadAnimation(localActivity, R.anim.photo_bottom_bar_in));
      return;
    }
    this.topToolbar.setVisibility(View.GONE);
    this.topToolbar.startAnimation(AnimationUtils.loadAnimation(localActivity, R.anim.photo_top_bar_out));
    this.bottomToolbar.setVisibility(View.GONE);
    this.bottomToolbar.startAnimation(AnimationUtils.loadAnimation(localActivity, R.anim.photo_bottom_bar_out));
  }
  
  @Override
  public final void onAttach(Context context)
  {
    super.onAttach(context);
    // A context that does not implement the callback leaves it null, so deletes and updates still
    // run but nobody is told.
    if ((context instanceof ShowPhotosCallback)) {
      this.callback = ((ShowPhotosCallback)context);
    }
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    FragmentActivity localActivity = getActivity();
    ContentResolver localContentResolver = localActivity.getContentResolver();
    this.queryHandler = new PhotoQueryHandler(this, localContentResolver);
    Bundle localBundle = getArguments();
    // With no arguments the fields keep their defaults: id 0, null path and title, orientation 0.
    if (localBundle != null)
    {
      localBundle.getInt("FRAGMENT_ARGS_KEY_POSITION");
      this.photoId = localBundle.getLong("FRAGMENT_ARGS_KEY_PHOTO_ID");
      this.filePath = localBundle.getString("FRAGMENT_ARGS_KEY_FILE_PATH");
      this.title = localBundle.getString("FRAGMENT_ARGS_KEY_TITLE");
      this.dateTaken = localBundle.getLong("FRAGMENT_ARGS_KEY_DATE_TAKEN");
      this.orientation = localBundle.getInt("FRAGMENT_ARGS_KEY_ORIENTATION");
    }
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View localView = inflater.inflate(R.layout.photo_page, container, false);
    this.topToolbar = ((Toolbar)localView.findViewById(R.id.photo_top_toolbar));
    this.bottomToolbar = ((Toolbar)localView.findViewById(R.id.photo_bottom_toolbar));
    this.imageView = ((ScaleImageView)localView.findViewById(R.id.photo_image));
    this.progressBar = ((ProgressBar)localView.findViewById(R.id.photo_progress));
    this.topToolbar.inflateMenu(R.menu.menu_photo_top);
    MenuItem shareItem = this.topToolbar.getMenu().findItem(R.id.photo_share);
    this.shareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
    this.bottomToolbar.inflateMenu(R.menu.menu_photo_bottom);
    this.dateTakenMenuItem = this.bottomToolbar.getMenu().findItem(R.id.photo_date_taken);
    // The fragment listens to both toolbars and the image gestures; onDestroyView removes all
    // three listeners before dropping the views.
    this.topToolbar.setOnMenuItemClickListener(this);
    this.bottomToolbar.setOnMenuItemClickListener(this);
    this.imageView.setOnGestureListener(this);
    return localView;
  }
  
  @Override
  public final void onDestroy()
  {
    // Pending handler results after this reach the fragment only through the handler's weak
    // reference, and the dialogs would then see a null handler.
    this.queryHandler = null;
    super.onDestroy();
  }
  
  @Override
  public final void onDestroyView()
  {
    // Only a RUNNING task is cancelled; cancel(true) also interrupts the worker, which may end its
    // Thread.sleep early.
    if ((this.loadBitmapTask != null) && (this.loadBitmapTask.getStatus() == AsyncTask.Status.RUNNING)) {
      this.loadBitmapTask.cancel(true);
    }
    this.loadBitmapTask = null;
    this.imageView.setBitmap(null);
    this.topToolbar.setOnMenuItemClickListener(null);
    this.bottomToolbar.setOnMenuItemClickListener(null);
    this.imageView.setOnGestureListener(null);
    // The task callbacks check these fields for null, because a task can finish after the view is
    // gone.
    this.topToolbar = null;
    this.bottomToolbar = null;
    this.imageView = null;
    this.progressBar = null;
    this.shareActionProvider = null;
    this.dateTakenMenuItem = null;
    super.onDestroyView();
  }
  
  @Override
  public final void onDetach()
  {
    this.callback = null;
    super.onDetach();
  }
  
  @Override
  public final boolean onMenuItemClick(MenuItem item)
  {
    // Unknown ids return false so the toolbar can handle them elsewhere; the three handled ids
    // return true.
    FragmentManager localFragmentManager = getFragmentManager();
    switch (item.getItemId())
    {
    default: 
      return false;
    case R.id.photo_delete: 
      DeleteConfirmDialog localDeleteConfirmDialog = new DeleteConfirmDialog();
      // The target fragment lets the dialog reach this fragment's queryHandler when the user
      // confirms.
      localDeleteConfirmDialog.setTargetFragment(this, 0);
      Bundle deleteArgs = new Bundle();
      deleteArgs.putLong("FRAGMENT_ARGS_KEY_PHOTO_ID", this.photoId);
      deleteArgs.putString("FRAGMENT_ARGS_KEY_FILE_PATH", this.filePath);
      localDeleteConfirmDialog.setArguments(deleteArgs);
      localDeleteConfirmDialog.show(localFragmentManager, DeleteConfirmDialog.class.getSimpleName());
      break;
    case R.id.photo_edit_title: 
      EditTitleDialog localEditTitleDialog = new EditTitleDialog();
      localEditTitleDialog.setTargetFragment(this, 0);
      Bundle titleArgs = new Bundle();
      titleArgs.putLong("FRAGMENT_ARGS_KEY_PHOTO_ID", this.photoId);
      // The title is passed only when non-empty, and the dialog shows it as a hint.
      if (!TextUtils.isEmpty(this.title)) {
        titleArgs.putString("FRAGMENT_ARGS_KEY_TITLE", this.title);
      }
      localEditTitleDialog.setArguments(titleArgs);
      localEditTitleDialog.show(localFragmentManager, EditTitleDialog.class.getSimpleName());
      break;
    case R.id.photo_date_taken: 
      // Parameter order (Long id, then String path) must match the casts in
      // UpdateDateTakenTask.doInBackground.
      TaskExecutor.executeTask(new UpdateDateTakenTask(), new Object[] { Long.valueOf(this.photoId), this.filePath });
      break;
    }
    return true;
  }
  
  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState)
  {
    this.topToolbar.setTitle(this.title);
    FragmentActivity localActivity = getActivity();
    Formatter localFormatter = new Formatter();
    // Shows date, year and time in abbreviated form.
    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
    // Start and end are the same instant, so a single moment is formatted rather than a range.
    String dateText = DateUtils.formatDateRange(localActivity, localFormatter, this.dateTaken, this.dateTaken, flags).toString();
    this.bottomToolbar.setSubtitle(dateText);
    // Runs on every view creation, so the date menu item is enabled only when the file's EXIF date
    // disagrees with the stored one.
    TaskExecutor.executeTask(new DateCheckTask(), new String[] { this.filePath });
    LoadBitmapTask localLoadBitmapTask = new LoadBitmapTask();
    // Parameter order (Long id, String path, Integer orientation) must match the casts in
    // LoadBitmapTask.doInBackground.
    TaskExecutor.executeTask(localLoadBitmapTask, new Object[] { Long.valueOf(this.photoId), this.filePath, Integer.valueOf(this.orientation) });
    this.loadBitmapTask = localLoadBitmapTask;
  }
  
  /**
   * AsyncQueryHandler runs the resolver delete or update on a worker thread and delivers the
   * completion on the thread that created it, here the main thread in onCreate; the weak reference
   * keeps a pending operation from holding the fragment alive.
   */
  public static final class PhotoQueryHandler
    extends AsyncQueryHandler
  {
    public final WeakReference<ShowPhotosFragment> fragmentRef;
    
    public PhotoQueryHandler(ShowPhotosFragment fragment, ContentResolver resolver)
    {
      super(resolver);
      this.fragmentRef = new WeakReference<>(fragment);
    }
    
    @Override
    public final void onDeleteComplete(int token, Object cookie, int result)
    {
      // result is the number of rows affected; 0 means nothing was deleted, so no callback fires.
      if (result == 0) {
        return;
      }
      ShowPhotosFragment localShowPhotosFragment = this.fragmentRef.get();
      if (localShowPhotosFragment == null) {
        return;
      }
      ShowPhotosCallback localShowPhotosCallback = localShowPhotosFragment.callback;
      if (localShowPhotosCallback == null) {
        return;
      }
      // The cookie is the image Uri that DeleteConfirmDialog passed as both target and cookie.
      Uri localUri = Uri.parse(cookie.toString());
      ContentUris.parseId(localUri);
      localShowPhotosCallback.onDeleted();
    }
    
    @Override
    public final void onUpdateComplete(int token, Object cookie, int result)
    {
      if (result == 0) {
        return;
      }
      ShowPhotosFragment localShowPhotosFragment = this.fragmentRef.get();
      if (localShowPhotosFragment == null) {
        return;
      }
      ShowPhotosCallback localShowPhotosCallback = localShowPhotosFragment.callback;
      if (localShowPhotosCallback == null) {
        return;
      }
      Uri localUri = Uri.parse(cookie.toString());
      ContentUris.parseId(localUri);
      // Token 2 is a title update, token 3 a date-taken update
      if (token == 2) {
        localShowPhotosCallback.onTitleUpdated();
      } else if (token == 3) {
        // No date value travels with the cookie, so -1 is reported here, unlike
        // UpdateDateTakenTask, which passes the real milliseconds.
        localShowPhotosCallback.onDateTakenUpdated(-1L);
      }
    }
  }
  
  /**
   * Copies the photo's EXIF date into the MediaStore datetaken column with a blocking resolver
   * update on the background thread, returning the new milliseconds or -1 when the activity is
   * gone, there is no EXIF date, or no row was updated.
   */
  public final class UpdateDateTakenTask
    extends AsyncTask<Object, Void, Long>
  {
    @Override
    public final Long doInBackground(Object... params)
    {
      Arrays.toString(params);
      ShowPhotosFragment localShowPhotosFragment = ShowPhotosFragment.this;
      // getActivity returns null once the fragment is detached, and the task then gives up with
      // -1.
      Context localContext = localShowPhotosFragment.getActivity();
      Long result = Long.valueOf(-1L);
      if (localContext != null)
      {
        long exifMillis = ShowPhotosFragment.readExifDateTime(localShowPhotosFragment, (String)params[1]);
        if (exifMillis != -1L)
        {
          long photoId = ((Long)params[0]).longValue();
          Uri localUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);
          ContentValues localContentValues = new ContentValues();
          localContentValues.put("datetaken", Long.valueOf(exifMillis));
          if (localContext.getContentResolver().update(localUri, localContentValues, null, null) != 0) {
            result = Long.valueOf(exifMillis);
          }
        }
      }
      return result;
    }
    
    @Override
    public final void onPostExecute(Long dateTaken)
    {
      // -1 means no row changed, so the host is not told.
      if (dateTaken.longValue() == -1L) {
        return;
      }
      ShowPhotosCallback localShowPhotosCallback = ShowPhotosFragment.this.callback;
      if (localShowPhotosCallback == null) {
        return;
      }
      localShowPhotosCallback.onDateTakenUpdated(dateTaken.longValue());
    }
  }
  
  public final class DateCheckTask
    extends AsyncTask<String, Void, Boolean>
  {
    // Returns true when the EXIF date differs from the stored date taken, to the minute
    @Override
    public final Boolean doInBackground(String... params)
    {
      // Reads the file's EXIF date and decides whether the date menu item should be enabled.
      Arrays.toString(params);
      String filePath = params[0];
      ShowPhotosFragment localShowPhotosFragment = ShowPhotosFragment.this;
      long exifMillis = ShowPhotosFragment.readExifDateTime(localShowPhotosFragment, filePath);
      Boolean result;
      // No usable EXIF date means there is nothing to write back, so the menu item is disabled.
      if (exifMillis == -1L)
      {
        result = Boolean.FALSE;
      }
      else
      {
        // Time.set splits the milliseconds into local fields; seconds are not compared, so
        // 12:30:59 stored against 12:30:05 in EXIF counts as equal and yields false.
        Time storedTime = new Time();
        storedTime.set(localShowPhotosFragment.dateTaken);
        Time exifTime = new Time();
        exifTime.set(exifMillis);
        result = Boolean.valueOf((storedTime.year != exifTime.year) || (storedTime.month != exifTime.month) || (storedTime.monthDay != exifTime.monthDay) || (storedTime.hour != exifTime.hour) || (storedTime.minute != exifTime.minute));
      }
      return result;
    }
    
    @Override
    public final void onPostExecute(Boolean enabled)
    {
      // Null after onDestroyView, so a result that arrives late is dropped.
      MenuItem localMenuItem = ShowPhotosFragment.this.dateTakenMenuItem;
      if (localMenuItem != null) {
        localMenuItem.setEnabled(enabled.booleanValue());
      }
    }
  }
  
  /**
   * onPreExecute shows the progress bar and clears the image; doInBackground publishes a rotated
   * thumbnail under THUMBNAIL_LOCK, then decodes the full file under DECODE_LOCK; onProgressUpdate
   * shows the thumbnail and onPostExecute swaps in the full bitmap and hides the progress bar.
   */
  public final class LoadBitmapTask
    extends AsyncTask<Object, Bitmap, Bitmap>
  {
    /**
     * Returns the file decoded and scaled to fit, rotated by the given degrees. It returns null
     * when the limit is 0, the file has no readable bounds, decoding fails, or memory runs out.
     */
    public static Bitmap decodeScaledBitmap(int rotation, String filePath)
    {
      // A square limit from the smaller side means the sampled image fits either way round, so
      // rotating it afterwards keeps it within bounds.
      int maxSize = Math.min(ScaleImageView.getMaximumBitmapWidth(), ScaleImageView.getMaximumBitmapHeight());
      Bitmap result = null;
      if (maxSize == 0) {
        return null;
      }
      BitmapFactory.Options localOptions = new BitmapFactory.Options();
      int sampleSize = 1;
      // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the sample
      // size can be chosen before any real decode.
      localOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, localOptions);
      int width = localOptions.outWidth;
      int height = localOptions.outHeight;
      if ((width != 0) && (height != 0)) {
        // Double the sample size until the decoded image fits the maximum bitmap size
        for (;;)
        {
          // Example: a 4000x3000 file with a limit of 2048 fails at sample 1 (4000 > 2048) and
          // fits at sample 2 (2000x1500), so it is decoded at half size.
          int sampledWidth = width / sampleSize;
          int sampledHeight = height / sampleSize;
          if ((sampledWidth <= maxSize) && (sampledHeight <= maxSize))
          {
            try
            {
              localOptions.inJustDecodeBounds = false;
              localOptions.inSampleSize = sampleSize;
              // RGB_565 uses two bytes per pixel instead of four and drops alpha, halving memory
              // for the full image.
              localOptions.inPreferredConfig = Bitmap.Config.RGB_565;
              Bitmap bitmap = BitmapFactory.decodeFile(filePath, localOptions);
              if (bitmap == null) {
                return null;
              }
              if (rotation != 0)
              {
                Matrix localMatrix = new Matrix();
                localMatrix.postRotate(rotation);
                // createBitmap with a matrix returns a rotated copy, filtered because the last
                // argument is true.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), localMatrix, true);
              }
              bitmap.getWidth();
              bitmap.getHeight();
              result = bitmap;
            }
            catch (OutOfMemoryError localOutOfMemoryError)
            {
              localOutOfMemoryError.printStackTrace();
            }
            return result;
          }
          // Doubling keeps the sample a power of two, the only step BitmapFactory applies exactly.
          sampleSize *= 2;
        }
      }
      return null;
    }
    
    @Override
    public final void onPreExecute()
    {
      ProgressBar localProgressBar = ShowPhotosFragment.this.progressBar;
      if (localProgressBar != null)
      {
        localProgressBar.setVisibility(View.VISIBLE);
      }
      ScaleImageView localScaleImageView = ShowPhotosFragment.this.imageView;
      if (localScaleImageView != null)
      {
        localScaleImageView.setBitmap(null);
      }
    }
    
    @Override
    public final Bitmap doInBackground(Object... params)
    {
      // Kept only for the interrupt log message.
      long threadId = Thread.currentThread().getId();
      Arrays.toString(params);
      long photoId = ((Long)params[0]).longValue();
      String filePath = (String)params[1];
      int orientation = ((Integer)params[2]).intValue();
      Bitmap bitmap;
      // Show the thumbnail first, then decode the full image
      synchronized (ShowPhotosFragment.THUMBNAIL_LOCK)
      {
        // Activity and cancellation are checked inside the lock, because waiting for it may
        // outlast the page.
        Context localContext = ShowPhotosFragment.this.getActivity();
        bitmap = null;
        if (localContext == null) {
          return bitmap;
        }
        if (isCancelled()) {
          return bitmap;
        }
        // MINI_KIND returns a small thumbnail by id, or null, in which case nothing is published
        // and only the full decode is shown.
        Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(localContext.getContentResolver(), photoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (thumbnail != null)
        {
          if (orientation != 0)
          {
            Matrix localMatrix = new Matrix();
            localMatrix.postRotate(orientation);
            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), localMatrix, true);
          }
          publishProgress(new Bitmap[] { thumbnail });
        }
      }
      try
      {
        // Short pause between thumbnail and full decode; a cancel(true) interrupt ends it early
        // and is logged, and the next check then skips the decode.
        Thread.sleep(100L);
      }
      catch (InterruptedException localInterruptedException)
      {
        Logger.info("ShowPhotosFragment.LoadBitmapTask", "doInBackground(%d) Thread InterruptedException.", Long.valueOf(threadId));
        localInterruptedException.printStackTrace();
      }
      if (!isCancelled())
      {
        synchronized (ShowPhotosFragment.DECODE_LOCK)
        {
          // Rechecked after taking DECODE_LOCK, since another page's decode may have held it long
          // enough for this one to be cancelled or detached.
          if ((ShowPhotosFragment.this.getActivity() != null) && (!isCancelled()))
          {
            bitmap = decodeScaledBitmap(orientation, filePath);
          }
        }
      }
      // Null when the task is cancelled, the activity is gone, or the decode failed.
      return bitmap;
    }
    
    @Override
    public final void onPostExecute(Bitmap bitmap)
    {
      // A null result leaves any published thumbnail on screen and only hides the progress bar.
      if (bitmap != null)
      {
        ScaleImageView localScaleImageView = ShowPhotosFragment.this.imageView;
        if (localScaleImageView != null)
        {
          localScaleImageView.updateBitmap(bitmap, true);
        }
      }
      ProgressBar localProgressBar = ShowPhotosFragment.this.progressBar;
      if (localProgressBar != null)
      {
        localProgressBar.setVisibility(View.GONE);
      }
    }
    
    @Override
    public final void onProgressUpdate(Bitmap... bitmaps)
    {
      Bitmap thumbnail = null;
      Arrays.toString(bitmaps);
      if ((bitmaps != null) && (bitmaps.length > 0)) {
        thumbnail = bitmaps[0];
      }
      if (thumbnail != null)
      {
        // A recycled bitmap can no longer be drawn, so it is not handed to the view.
        if (!thumbnail.isRecycled())
        {
          ScaleImageView localScaleImageView = ShowPhotosFragment.this.imageView;
          if (localScaleImageView != null)
          {
            localScaleImageView.updateBitmap(thumbnail, false);
          }
        }
      }
    }
    
    @Override
    public final void onCancelled() {}
  }
  
  /**
   * Confirms deletion of one photo; the id and path come from the arguments so the dialog survives
   * recreation.
   */
  public static class DeleteConfirmDialog
    extends DialogFragment
    implements DialogInterface.OnClickListener
  {
    public long photoId;
    public String filePath;
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      // The negative button also arrives here and does nothing.
      if (which == DialogInterface.BUTTON_POSITIVE)
      {
        // Only the positive button deletes: it casts the target fragment and starts the delete on
        // that fragment's queryHandler.
        ShowPhotosFragment localShowPhotosFragment = (ShowPhotosFragment)getTargetFragment();
        String[] selectionArgs = new String[] { this.filePath };
        Uri localUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.photoId);
        Arrays.toString(selectionArgs);
        // Token 1 with the Uri as cookie; the _data selection means the row is deleted only if
        // both the id and the file path match.
        localShowPhotosFragment.queryHandler.startDelete(1, localUri, localUri, "_data = ? ", selectionArgs);
      }
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
      Bundle localBundle = getArguments();
      // Read on every dialog creation, so a recreated dialog restores the id and path from its
      // arguments.
      this.photoId = localBundle.getLong("FRAGMENT_ARGS_KEY_PHOTO_ID");
      this.filePath = localBundle.getString("FRAGMENT_ARGS_KEY_FILE_PATH");
      FragmentActivity localActivity = getActivity();
      AlertDialog.Builder localBuilder = new AlertDialog.Builder(localActivity);
      localBuilder.setTitle(R.string.photo_delete_title);
      localBuilder.setMessage(R.string.photo_delete_message);
      localBuilder.setPositiveButton(R.string.dialog_ok, this);
      localBuilder.setNegativeButton(R.string.dialog_cancel, this);
      return localBuilder.create();
    }
  }
  
  /**
   * Asks for a new title and writes it to the photo's MediaStore row through the target fragment's
   * queryHandler.
   */
  public static class EditTitleDialog
    extends DialogFragment
    implements DialogInterface.OnCancelListener
  {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
      Bundle localBundle = getArguments();
      final long photoId = localBundle.getLong("FRAGMENT_ARGS_KEY_PHOTO_ID");
      String title = localBundle.getString("FRAGMENT_ARGS_KEY_TITLE");
      Context localContext = getActivity();
      AlertDialog.Builder localBuilder = new AlertDialog.Builder(localContext);
      localBuilder.setCancelable(false);
      LayoutInflater localLayoutInflater = (LayoutInflater)localContext.getSystemService("layout_inflater");
      View view = localLayoutInflater.inflate(R.layout.photo_title_dialog, null, false);
      final EditText localEditText = (EditText)view.findViewById(R.id.photo_title_edit_text);
      // The old title is set as a hint, not as text, so the field starts empty and the user types
      // a full replacement.
      if (!TextUtils.isEmpty(title)) {
        localEditText.setHint(title);
      }
      localBuilder.setView(view);
      localBuilder.setMessage(R.string.photo_edit_title);
      localBuilder.setNegativeButton(R.string.cancel, null);
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Empty input writes nothing and the dialog simply closes.
          if (TextUtils.equals("", localEditText.getText())) {
            return;
          }
          ShowPhotosFragment localShowPhotosFragment = (ShowPhotosFragment)ShowPhotosFragment.EditTitleDialog.this.getTargetFragment();
          String newTitle = localEditText.getText().toString();
          Uri localUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);
          ContentValues localContentValues = new ContentValues();
          localContentValues.put("title", newTitle);
          // Token 2 makes onUpdateComplete call onTitleUpdated; this fragment's title field and
          // toolbar are not changed here.
          localShowPhotosFragment.queryHandler.startUpdate(2, localUri, localUri, localContentValues, null, null);
        }
      };
      localBuilder.setPositiveButton(R.string.ok, okListener);
      return localBuilder.create();
    }
  }
  
  /**
   * Implemented by the host activity: onDeleted follows a delete that removed rows, onTitleUpdated
   * a title update, and onDateTakenUpdated carries the new milliseconds from UpdateDateTakenTask,
   * or -1 from a token-3 update.
   */
  public static abstract interface ShowPhotosCallback
  {
    public abstract void onDeleted();
    
    public abstract void onDateTakenUpdated(long dateTaken);
    
    public abstract void onTitleUpdated();
  }
}
