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
   * Static, so every instance of this fragment shares it. LoadBitmapTask holds it while fetching a
   * thumbnail, so only one thumbnail fetch runs at a time across all pages.
   */
  public static final Object THUMBNAIL_LOCK = new Object();
  /**
   * Also static. Only one full-size decode runs at a time across all instances, which keeps at
   * most one large bitmap being decoded in memory.
   */
  public static final Object DECODE_LOCK = new Object();
  public ShowPhotosCallback callback;
  public PhotoQueryHandler queryHandler;
  public Toolbar topToolbar;
  public Toolbar bottomToolbar;
  public ScaleImageView imageView;
  public ProgressBar progressBar;
  public LoadBitmapTask loadBitmapTask;
  public ShareActionProvider shareActionProvider;
  public MenuItem dateTakenMenuItem;
  public long photoId;
  public String filePath;
  public String title;
  public long dateTaken;
  public int orientation;
  
  /**
   * Reads the EXIF "DateTime" tag of the file and parses it in the default time zone. Returns -1
   * when the file can't be read, the tag is missing or empty, or the text doesn't match the
   * pattern. Callers treat -1 as "no EXIF date".
   */
  public static long readExifDateTime(ShowPhotosFragment paramShowPhotosFragment, String paramString)
  {
    String localString;
    try
    {
      localString = new ExifInterface(paramString).getAttribute("DateTime");
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      localString = null;
    }
    long l1 = -1L;
    if (!TextUtils.isEmpty(localString))
    {
      DateFormat localDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
      Date localDate;
      try
      {
        localDate = localDateFormat.parse(localString);
      }
      catch (ParseException localParseException)
      {
        localParseException.printStackTrace();
        return l1;
      }
      l1 = localDate.getTime();
    }
    return l1;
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
  public final void setToolbarsVisible(boolean paramBoolean)
  {
    if (paramBoolean == ((this.topToolbar.getVisibility() == View.VISIBLE) & (this.bottomToolbar.getVisibility() == View.VISIBLE))) {
      return;
    }
    FragmentActivity localActivity = getActivity();
    if (paramBoolean)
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
  public final void onAttach(Context paramContext)
  {
    super.onAttach(paramContext);
    // If the host doesn't implement ShowPhotosCallback, callback stays null. Every path that
    // reports back checks it for null first.
    if ((paramContext instanceof ShowPhotosCallback)) {
      this.callback = ((ShowPhotosCallback)paramContext);
    }
  }
  
  @Override
  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    FragmentActivity localActivity = getActivity();
    ContentResolver localContentResolver = localActivity.getContentResolver();
    // Created here so that the dialogs, which reach this fragment as their target, can start
    // deletes and updates through it. It is cleared in onDestroy.
    this.queryHandler = new PhotoQueryHandler(this, localContentResolver);
    Bundle localBundle = getArguments();
    if (localBundle != null)
    {
      localBundle.getInt("FRAGMENT_ARGS_KEY_POSITION");
      // Absent keys leave Bundle defaults: 0 for numbers and null for strings.
      this.photoId = localBundle.getLong("FRAGMENT_ARGS_KEY_PHOTO_ID");
      this.filePath = localBundle.getString("FRAGMENT_ARGS_KEY_FILE_PATH");
      this.title = localBundle.getString("FRAGMENT_ARGS_KEY_TITLE");
      this.dateTaken = localBundle.getLong("FRAGMENT_ARGS_KEY_DATE_TAKEN");
      this.orientation = localBundle.getInt("FRAGMENT_ARGS_KEY_ORIENTATION");
    }
  }
  
  @Override
  public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(R.layout.photo_page, paramViewGroup, false);
    this.topToolbar = ((Toolbar)localView.findViewById(R.id.photo_top_toolbar));
    this.bottomToolbar = ((Toolbar)localView.findViewById(R.id.photo_bottom_toolbar));
    this.imageView = ((ScaleImageView)localView.findViewById(R.id.photo_image));
    this.progressBar = ((ProgressBar)localView.findViewById(R.id.photo_progress));
    this.topToolbar.inflateMenu(R.menu.menu_photo_top);
    MenuItem shareItem = this.topToolbar.getMenu().findItem(R.id.photo_share);
    // This is null when the share item doesn't implement SupportMenuItem.
    this.shareActionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(shareItem);
    this.bottomToolbar.inflateMenu(R.menu.menu_photo_bottom);
    // Kept so DateCheckTask can enable or disable it. The same item id starts UpdateDateTakenTask
    // in onMenuItemClick.
    this.dateTakenMenuItem = this.bottomToolbar.getMenu().findItem(R.id.photo_date_taken);
    this.topToolbar.setOnMenuItemClickListener(this);
    this.bottomToolbar.setOnMenuItemClickListener(this);
    this.imageView.setOnGestureListener(this);
    return localView;
  }
  
  @Override
  public final void onDestroy()
  {
    this.queryHandler = null;
    super.onDestroy();
  }
  
  @Override
  public final void onDestroyView()
  {
    // Only a RUNNING task is cancelled. cancel(true) interrupts the worker, which may be inside
    // the sleep in doInBackground. After cancelling, AsyncTask skips onPostExecute.
    if ((this.loadBitmapTask != null) && (this.loadBitmapTask.getStatus() == AsyncTask.Status.RUNNING)) {
      this.loadBitmapTask.cancel(true);
    }
    this.loadBitmapTask = null;
    this.imageView.setBitmap(null);
    this.topToolbar.setOnMenuItemClickListener(null);
    this.bottomToolbar.setOnMenuItemClickListener(null);
    this.imageView.setOnGestureListener(null);
    // The views are nulled here. That is why every task callback reads them through a null check.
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
  public final boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    FragmentManager localFragmentManager = getFragmentManager();
    switch (paramMenuItem.getItemId())
    {
    default: 
      // Ids not handled here return false, so the click is left unconsumed.
      return false;
    case R.id.photo_delete: 
      DeleteConfirmDialog localDeleteConfirmDialog = new DeleteConfirmDialog();
      // The target fragment lets the dialog reach queryHandler when its button is pressed.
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
      // With no title, the dialog gets no key and shows no hint.
      if (!TextUtils.isEmpty(this.title)) {
        titleArgs.putString("FRAGMENT_ARGS_KEY_TITLE", this.title);
      }
      localEditTitleDialog.setArguments(titleArgs);
      localEditTitleDialog.show(localFragmentManager, EditTitleDialog.class.getSimpleName());
      break;
    case R.id.photo_date_taken: 
      TaskExecutor.executeTask(new UpdateDateTakenTask(), new Object[] { Long.valueOf(this.photoId), this.filePath });
      break;
    }
    return true;
  }
  
  @Override
  public final void onViewCreated(View paramView, Bundle paramBundle)
  {
    this.topToolbar.setTitle(this.title);
    FragmentActivity localActivity = getActivity();
    // A fresh Formatter is needed because Formatter appends to its output. With start and end
    // equal, formatDateRange prints a single instant with date, year and time.
    Formatter localFormatter = new Formatter();
    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
    String dateText = DateUtils.formatDateRange(localActivity, localFormatter, this.dateTaken, this.dateTaken, flags).toString();
    this.bottomToolbar.setSubtitle(dateText);
    // Its result decides whether the date-taken menu item is enabled.
    TaskExecutor.executeTask(new DateCheckTask(), new String[] { this.filePath });
    LoadBitmapTask localLoadBitmapTask = new LoadBitmapTask();
    TaskExecutor.executeTask(localLoadBitmapTask, new Object[] { Long.valueOf(this.photoId), this.filePath, Integer.valueOf(this.orientation) });
    // Kept so onDestroyView can cancel it.
    this.loadBitmapTask = localLoadBitmapTask;
  }
  
  /**
   * Holds the fragment weakly, so a pending query doesn't keep a destroyed fragment alive. The
   * cookie passed with each call is the item's content Uri.
   */
  public static final class PhotoQueryHandler
    extends AsyncQueryHandler
  {
    public final WeakReference<ShowPhotosFragment> fragmentRef;
    
    public PhotoQueryHandler(ShowPhotosFragment paramShowPhotosFragment, ContentResolver paramContentResolver)
    {
      super(paramContentResolver);
      this.fragmentRef = new WeakReference<>(paramShowPhotosFragment);
    }
    
    @Override
    public final void onDeleteComplete(int paramInt1, Object paramObject, int paramInt2)
    {
      // When no rows were affected, nothing is reported.
      if (paramInt2 == 0) {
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
      Uri localUri = Uri.parse(paramObject.toString());
      ContentUris.parseId(localUri);
      localShowPhotosCallback.onDeleted();
    }
    
    @Override
    public final void onUpdateComplete(int paramInt1, Object paramObject, int paramInt2)
    {
      if (paramInt2 == 0) {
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
      Uri localUri = Uri.parse(paramObject.toString());
      ContentUris.parseId(localUri);
      // Token 2 is a title update, token 3 a date-taken update
      if (paramInt1 == 2) {
        localShowPhotosCallback.onTitleUpdated();
      } else if (paramInt1 == 3) {
        localShowPhotosCallback.onDateTakenUpdated(-1L);
      }
    }
  }
  
  /**
   * The params are [Long photoId, String filePath]. The task copies the EXIF date into the
   * MediaStore "datetaken" column. It returns the new time in ms, or -1 when the activity is gone,
   * there is no EXIF date, or no row was updated.
   */
  public final class UpdateDateTakenTask
    extends AsyncTask<Object, Void, Long>
  {
    @Override
    public final Long doInBackground(Object... paramArrayOfObject)
    {
      Arrays.toString(paramArrayOfObject);
      ShowPhotosFragment localShowPhotosFragment = ShowPhotosFragment.this;
      Context localContext = localShowPhotosFragment.getActivity();
      Long localLong = Long.valueOf(-1L);
      if (localContext != null)
      {
        long l = ShowPhotosFragment.readExifDateTime(localShowPhotosFragment, (String)paramArrayOfObject[1]);
        if (l != -1L)
        {
          long l1 = ((Long)paramArrayOfObject[0]).longValue();
          Uri localUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, l1);
          ContentValues localContentValues = new ContentValues();
          localContentValues.put("datetaken", Long.valueOf(l));
          if (localContext.getContentResolver().update(localUri, localContentValues, null, null) != 0) {
            localLong = Long.valueOf(l);
          }
        }
      }
      return localLong;
    }
    
    @Override
    public final void onPostExecute(Long paramLong)
    {
      // -1 means nothing changed, so the host is not told.
      if (paramLong.longValue() == -1L) {
        return;
      }
      ShowPhotosCallback localShowPhotosCallback = ShowPhotosFragment.this.callback;
      if (localShowPhotosCallback == null) {
        return;
      }
      localShowPhotosCallback.onDateTakenUpdated(paramLong.longValue());
    }
  }
  
  /**
   * The param is [filePath]. The task runs from onViewCreated, and its result enables the
   * date-taken menu item.
   */
  public final class DateCheckTask
    extends AsyncTask<String, Void, Boolean>
  {
    // Returns true when the EXIF date differs from the stored date taken, to the minute
    @Override
    public final Boolean doInBackground(String... paramArrayOfString)
    {
      Arrays.toString(paramArrayOfString);
      String str = paramArrayOfString[0];
      ShowPhotosFragment localShowPhotosFragment = ShowPhotosFragment.this;
      long l1 = ShowPhotosFragment.readExifDateTime(localShowPhotosFragment, str);
      Boolean localBoolean1;
      if (l1 == -1L)
      {
        // With no EXIF date there is nothing to copy, so the item ends up disabled.
        localBoolean1 = Boolean.FALSE;
      }
      else
      {
        Time localTime1 = new Time();
        localTime1.set(localShowPhotosFragment.dateTaken);
        Time localTime2 = new Time();
        localTime2.set(l1);
        // Fields are compared in the default time zone and seconds are ignored. A stored 10:15:59
        // and an EXIF 10:15:00 give false, while 10:15:59 and 10:16:00 give true.
        localBoolean1 = Boolean.valueOf((localTime1.year != localTime2.year) || (localTime1.month != localTime2.month) || (localTime1.monthDay != localTime2.monthDay) || (localTime1.hour != localTime2.hour) || (localTime1.minute != localTime2.minute));
      }
      return localBoolean1;
    }
    
    @Override
    public final void onPostExecute(Boolean paramBoolean)
    {
      MenuItem localMenuItem = ShowPhotosFragment.this.dateTakenMenuItem;
      // This is null when the view was destroyed before the task finished.
      if (localMenuItem != null) {
        localMenuItem.setEnabled(paramBoolean.booleanValue());
      }
    }
  }
  
  public final class LoadBitmapTask
    extends AsyncTask<Object, Bitmap, Bitmap>
  {
    /**
     * Returns the file decoded and scaled to fit, rotated by paramInt degrees. It returns null
     * when the limit is 0, the file has no readable bounds, decoding fails, or memory runs out.
     */
    public static Bitmap decodeScaledBitmap(int paramInt, String paramString)
    {
      // Using the smaller limit as a square bound keeps the result within both limits even after a
      // 90 degree rotation.
      int i1 = Math.min(ScaleImageView.getMaximumBitmapWidth(), ScaleImageView.getMaximumBitmapHeight());
      Bitmap localBitmap1 = null;
      if (i1 == 0) {
        return null;
      }
      BitmapFactory.Options localOptions = new BitmapFactory.Options();
      int i2 = 1;
      // This first pass reads only the width and height; no pixels are allocated.
      localOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(paramString, localOptions);
      int i3 = localOptions.outWidth;
      int i4 = localOptions.outHeight;
      if ((i3 != 0) && (i4 != 0)) {
        // Double the sample size until the decoded image fits the maximum bitmap size
        for (;;)
        {
          int i5 = i3 / i2;
          // For example, a 4000x3000 image with a limit of 2048 fails at sample size 1 and fits at
          // 2, as 2000x1500.
          int i6 = i4 / i2;
          if ((i5 <= i1) && (i6 <= i1))
          {
            try
            {
              localOptions.inJustDecodeBounds = false;
              localOptions.inSampleSize = i2;
              // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and has no alpha channel.
              localOptions.inPreferredConfig = Bitmap.Config.RGB_565;
              Bitmap localBitmap2 = BitmapFactory.decodeFile(paramString, localOptions);
              if (localBitmap2 == null) {
                return null;
              }
              if (paramInt != 0)
              {
                Matrix localMatrix = new Matrix();
                localMatrix.postRotate(paramInt);
                localBitmap2 = Bitmap.createBitmap(localBitmap2, 0, 0, localBitmap2.getWidth(), localBitmap2.getHeight(), localMatrix, true);
              }
              localBitmap2.getWidth();
              localBitmap2.getHeight();
              localBitmap1 = localBitmap2;
            }
            catch (OutOfMemoryError localOutOfMemoryError)
            {
              localOutOfMemoryError.printStackTrace();
            }
            return localBitmap1;
          }
          i2 *= 2;
        }
      }
      return null;
    }
    
    @Override
    public final void onPreExecute()
    {
      // Runs on the UI thread. It shows progress and clears any previous image before loading
      // starts.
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
    public final Bitmap doInBackground(Object... paramArrayOfObject)
    {
      // The params are [Long photoId, String filePath, Integer orientation in degrees].
      long l = Thread.currentThread().getId();
      Arrays.toString(paramArrayOfObject);
      long l1 = ((Long)paramArrayOfObject[0]).longValue();
      String str1 = (String)paramArrayOfObject[1];
      int i1 = ((Integer)paramArrayOfObject[2]).intValue();
      Bitmap localBitmap1;
      // Show the thumbnail first, then decode the full image
      synchronized (ShowPhotosFragment.THUMBNAIL_LOCK)
      {
        Context localContext = ShowPhotosFragment.this.getActivity();
        localBitmap1 = null;
        if (localContext == null) {
          return localBitmap1;
        }
        if (isCancelled()) {
          return localBitmap1;
        }
        Bitmap localBitmap2 = MediaStore.Images.Thumbnails.getThumbnail(localContext.getContentResolver(), l1, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (localBitmap2 != null)
        {
          if (i1 != 0)
          {
            Matrix localMatrix = new Matrix();
            localMatrix.postRotate(i1);
            localBitmap2 = Bitmap.createBitmap(localBitmap2, 0, 0, localBitmap2.getWidth(), localBitmap2.getHeight(), localMatrix, true);
          }
          // The thumbnail is shown through onProgressUpdate, with false as the updateBitmap flag.
          // The full image later uses true.
          publishProgress(new Bitmap[] { localBitmap2 });
        }
      }
      try
      {
        // A cancel(true) during this pause interrupts it. The isCancelled check that follows then
        // skips the decode.
        Thread.sleep(100L);
      }
      catch (InterruptedException localInterruptedException)
      {
        Logger.info("ShowPhotosFragment.LoadBitmapTask", "doInBackground(%d) Thread InterruptedException.", Long.valueOf(l));
        localInterruptedException.printStackTrace();
      }
      if (!isCancelled())
      {
        synchronized (ShowPhotosFragment.DECODE_LOCK)
        {
          // Checked again inside the lock, because waiting for another page's decode can outlast
          // the fragment or the task.
          if ((ShowPhotosFragment.this.getActivity() != null) && (!isCancelled()))
          {
            localBitmap1 = decodeScaledBitmap(i1, str1);
          }
        }
      }
      return localBitmap1;
    }
    
    @Override
    public final void onPostExecute(Bitmap paramBitmap)
    {
      if (paramBitmap != null)
      {
        ScaleImageView localScaleImageView = ShowPhotosFragment.this.imageView;
        if (localScaleImageView != null)
        {
          localScaleImageView.updateBitmap(paramBitmap, true);
        }
      }
      // Progress is hidden even when decoding gave null.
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
      // The thumbnail may be recycled before the UI thread gets to it. In that case it is not
      // shown.
      if ((bitmaps != null) && (bitmaps.length > 0)) {
        thumbnail = bitmaps[0];
      }
      if (thumbnail != null)
      {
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
   * Deletes the photo after confirmation. The arguments must hold the photo id and the file path.
   */
  public static class DeleteConfirmDialog
    extends DialogFragment
    implements DialogInterface.OnClickListener
  {
    public long photoId;
    public String filePath;
    
    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
      // The negative button also arrives here and does nothing.
      if (paramInt == DialogInterface.BUTTON_POSITIVE)
      {
        ShowPhotosFragment localShowPhotosFragment = (ShowPhotosFragment)getTargetFragment();
        String[] selectionArgs = new String[] { this.filePath };
        Uri localUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.photoId);
        Arrays.toString(selectionArgs);
        // Token 1 goes with the delete. The "_data = ?" selection removes the row only when both
        // its id and its file path match.
        localShowPhotosFragment.queryHandler.startDelete(1, localUri, localUri, "_data = ? ", selectionArgs);
      }
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle paramBundle)
    {
      Bundle localBundle = getArguments();
      // Read from the arguments rather than kept from the caller, so the values survive the dialog
      // being recreated.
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
   * Renames the photo. The dialog can't be cancelled. The current title is shown as a hint, not as
   * text, so confirming with no input changes nothing.
   */
  public static class EditTitleDialog
    extends DialogFragment
    implements DialogInterface.OnCancelListener
  {
    @Override
    public final Dialog onCreateDialog(Bundle paramBundle)
    {
      Bundle localBundle = getArguments();
      final long l = localBundle.getLong("FRAGMENT_ARGS_KEY_PHOTO_ID");
      String str = localBundle.getString("FRAGMENT_ARGS_KEY_TITLE");
      Context localContext = getActivity();
      AlertDialog.Builder localBuilder = new AlertDialog.Builder(localContext);
      localBuilder.setCancelable(false);
      LayoutInflater localLayoutInflater = (LayoutInflater)localContext.getSystemService("layout_inflater");
      View localView1 = localLayoutInflater.inflate(R.layout.photo_title_dialog, null, false);
      final EditText localEditText = (EditText)localView1.findViewById(R.id.photo_title_edit_text);
      if (!TextUtils.isEmpty(str)) {
        localEditText.setHint(str);
      }
      localBuilder.setView(localView1);
      localBuilder.setMessage(R.string.photo_edit_title);
      localBuilder.setNegativeButton(R.string.cancel, null);
      DialogInterface.OnClickListener local1 = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          // Empty input leaves the title unchanged, though the dialog still closes.
          if (TextUtils.equals("", localEditText.getText())) {
            return;
          }
          ShowPhotosFragment localShowPhotosFragment = (ShowPhotosFragment)ShowPhotosFragment.EditTitleDialog.this.getTargetFragment();
          String newTitle = localEditText.getText().toString();
          Uri localUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, l);
          ContentValues localContentValues = new ContentValues();
          localContentValues.put("title", newTitle);
          // Token 2 makes PhotoQueryHandler report onTitleUpdated.
          localShowPhotosFragment.queryHandler.startUpdate(2, localUri, localUri, localContentValues, null, null);
        }
      };
      localBuilder.setPositiveButton(R.string.ok, local1);
      return localBuilder.create();
    }
  }
  
  /**
   * Implemented by the host activity and picked up in onAttach. Each method is called only after a
   * change actually affected a row.
   */
  public static abstract interface ShowPhotosCallback
  {
    public abstract void onDeleted();
    
    public abstract void onDateTakenUpdated(long paramLong);
    
    public abstract void onTitleUpdated();
  }
}
