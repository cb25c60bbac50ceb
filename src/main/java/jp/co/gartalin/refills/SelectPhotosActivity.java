/*
 * Shows a grid of JPEG photos taken during one calendar event and lets the user mark each one as
 * visible. Each time the window gains focus, the grid is cleared and a new PhotoLoaderThread is
 * started and stored in loaderThread. That thread queries MediaStore off the UI thread, posts one
 * task that builds the empty grid, then posts one PhotoBindRunnable per thumbnail. The loader loop
 * and every posted task compare loaderThread with their own thread and stop once a newer loader
 * has replaced it, so only the latest load touches the views.
 */
package jp.co.gartalin.refills;

import androidx.core.view.ViewCompat;

import app.ui.EventPhotoControl;

import logging.Logger;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectPhotosActivity extends Activity implements Images.ImageColumns {
	public AppSettings settings = null;
	/**
	 * Holds the latest loader. It is volatile because it is written on the UI thread and read on
	 * loader threads to tell whether they are still current.
	 */
	private volatile PhotoLoaderThread loaderThread = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectphotos);

		// Apply insets for edge-to-edge display
		if (Build.VERSION.SDK_INT >= 34) {
			View rootView = getWindow().getDecorView();
			PhotoInsetsListener insetsListener = new PhotoInsetsListener();
			ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsListener);
		}

		TextView tv = (TextView) findViewById(R.id.selectphotos_title_text);
		tv.setText(R.string.select_photos_title);

		Button vb = (Button) findViewById(R.id.titlebar_close_button);
		vb.setText(R.string.selectphotos_button_close);
		vb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vb = (Button) findViewById(R.id.titlebar_save_button);
		// INVISIBLE rather than GONE keeps the save button's space in the title bar.
		vb.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Later intents are ignored; getIntent keeps returning the one that started the activity, so
	 * reloads use its event.
	 */
	@Override
	public final void onNewIntent(Intent intent) {
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFo) {
		// Runs on every focus gain, not only the first, so returning to the window reloads from
		// scratch; losing focus does nothing.
		if (hasFo) {
			settings = AppSettings.getInstance(getApplicationContext());
			LinearLayout contentLayout = (LinearLayout) findViewById(R.id.selectphotos_content);

			// clear all
			contentLayout.removeAllViews();

			// create and start the background thread
			long eventId = getIntent().getLongExtra("intent_key_event_id", 0L);
			// Both extras default to 0 when missing and are passed together to findEventInstance.
			long eventStart = getIntent().getLongExtra("intent_key_event_start", 0L);
			loaderThread = new PhotoLoaderThread(eventId, eventStart);
			loaderThread.start();
		}
	}

	public final class PhotoLoaderThread extends Thread {
		public final long eventId;
		public final long eventStart;

		public PhotoLoaderThread(long eventId, long eventStart) {
			this.eventId = eventId;
			this.eventStart = eventStart;
		}

		/**
		 * Converts the UTC date and time of an all-day event into the same
		 * date and time in the current time zone.
		 * @param utcTime Time to do conversion implementation
		 * @return Time that converts utcTime into the local time
		 */
		public long toLocalMillis(long utcTime) {
			// Reads the calendar fields of utcTime in UTC, then rebuilds the same year, month,
			// day, hour, minute and second in the default time zone. Example: midnight UTC on a
			// day becomes midnight local time on that day.
			Time timeCursor = new Time();
			timeCursor.timezone = "UTC";
			timeCursor.normalize(true);
			timeCursor.set(utcTime);
			timeCursor.normalize(true);
			int year = timeCursor.year;
			int month = timeCursor.month;
			int monthDay = timeCursor.monthDay;
			int hour = timeCursor.hour;
			int minute = timeCursor.minute;
			int second = timeCursor.second;

			Time local;
			local = new Time();
			local.set(monthDay, month, year);
			local.normalize(true);
			local.set(second, minute, hour, local.monthDay,	local.month, local.year);
			local.normalize(true);
			return local.toMillis(true);
		}

		/**
		 * One photo row from MediaStore plus its two cell views; the views stay null until the
		 * grid task creates them.
		 */
		public final class PhotoData {
			public long imageId;
			public String filePath;
			public int orientation;

			public CheckBox checkBox;
			public ImageView imageView;

			@Override
			public String toString() {
				return "PhotoData [mImageId=" + imageId + ", mFilePath="
						+ filePath + ", mOrientation=" + orientation
						+ ", mVisible=false, mCheckBox=" + checkBox
						+ ", mImageView=" + imageView + "]";
			}
		}

		@Override
		public void run() {
			// retrieve the container
			int columnCount;
			final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.selectphotos_content);

			int containerWidth = contentLayout.getWidth();
			int thumbWidth = getResources().getDimensionPixelSize(
					R.dimen.thumb_width);
			int padding = getResources().getDimensionPixelSize(
					R.dimen.thumb_padding);

			// The column count is the number of whole thumbnails that fit, and the width is then
			// stretched to fill the row exactly. Example: a 720 px container with 100 px
			// thumbnails gives 7 columns of 102 px each.
			columnCount = containerWidth / thumbWidth;
			thumbWidth = containerWidth / columnCount;

			Context context = getApplicationContext();
			CalendarEventController controller = CalendarEventController.getInstance(context);
			EventPhotoControl photoControl = new EventPhotoControl(context);

			long searchStart = 0L;
			long searchEnd = 0L;

			EventContent event = controller.findEventInstance(eventId, eventStart);
			// Stops before querying if the activity began finishing while the event was looked up.
			if (isFinishing()) {
				return;
			}
			// All-day events are converted so that their UTC bounds become local-day bounds; timed
			// events are used as stored.
			if (event.allDay) {
				searchStart = toLocalMillis(event.start);
				searchEnd = toLocalMillis(event.end);
			} else {
				searchStart = event.start;
				searchEnd = event.end;
			}
			// fetch the sync event id
			String syncEid = controller.getSyncEid(event.eventId);
			int color = settings.getCalendarAccessLevel(event.calendarId);

			final ArrayList<PhotoData> photoDataList = new ArrayList<PhotoData>();

			String[] projection = { ImageColumns._ID, ImageColumns.TITLE,
					ImageColumns.DATE_TAKEN, ImageColumns.ORIENTATION,
					ImageColumns.DATA, };

			// Both bounds are inclusive. With two target folders the finished clause reads '? <=
			// datetaken AND datetaken <= ? AND mime_type = ? AND ( _data LIKE ? OR _data LIKE ?
			// )', with the arguments start, end, image/jpeg, folder1/%, folder2/%.
			StringBuffer sbWhere = new StringBuffer(
					" ? <= datetaken AND datetaken <= ? "
							+ " AND mime_type = ? ");

			ArrayList<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(String.valueOf(searchStart));
			selectionArgs.add(String.valueOf(searchEnd));
			selectionArgs.add("image/jpeg");

			// create appropriate parameters
			List<String> folders = settings.getImageTargetFolders();

			// With no target folders, photos from every location in the time range are included.
			if (folders != null && folders.size() > 0) {
				sbWhere.append(" AND ( ");
				for (int i = 0; i < folders.size(); i++) {
					String name = folders.get(i);
					if (i > 0) {
						sbWhere.append(" OR ");
					}
					sbWhere.append("_data LIKE ? ");
					// match every file below the folder
					selectionArgs.add(name + "/%");
				}
				sbWhere.append(" ) ");
			}

			ContentResolver resolver = getContentResolver();

			// Sorted by time taken, so the grid reads oldest first.
			Cursor c = resolver.query(Images.Media.EXTERNAL_CONTENT_URI,
					projection, sbWhere.toString(),
					selectionArgs.toArray(new String[] {}),
					"datetaken ASC ");

			if (c != null) {
				// Only the id, orientation and path are kept; thumbnails are loaded later, after
				// the grid exists.
				while (c.moveToNext()) {
					if (isFinishing()) {
						break;
					}
					long imageId = c.getLong(c.getColumnIndexOrThrow(ImageColumns._ID));
					int orientation = c.getInt(c.getColumnIndexOrThrow(ImageColumns.ORIENTATION));
					String filePath = c.getString(c.getColumnIndexOrThrow(ImageColumns.DATA));

					PhotoData photo = new PhotoData();
					photo.checkBox = null;
					photo.imageView = null;
					photo.imageId = imageId;
					photo.orientation = orientation;
					photo.filePath = filePath;

					photoDataList.add(photo);
				}
				c.close();

				// create the view
				int i;

				final int thumbColumns = columnCount;
				final int thumbWidth2 = thumbWidth;
				final int padding2 = padding;

				// Builds the empty grid on the UI thread. It starts a new horizontal row every
				// thumbColumns photos, and for each photo adds a square cell holding the padded
				// image view with a checkbox centred over it. Example with 3 columns: photos 0 to
				// 2 share the first row and photos 3 to 5 the second.
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// A newer loader has replaced this one, so this grid is not added.
						if (loaderThread != PhotoLoaderThread.this) {
							return;
						}
						LinearLayout row = null;

						for (int i = 0; i < photoDataList.size(); i++) {
							if (getOuterActivity().isFinishing()) {
								break;
							}
							PhotoData photo = photoDataList.get(i);
							int col = i % thumbColumns;
							if (col == 0) {
								row = new LinearLayout(getOuterActivity());
								row.setOrientation(LinearLayout.HORIZONTAL);
								LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								rowParam.gravity = Gravity.CENTER;
								contentLayout.addView(row, rowParam);
							}

							FrameLayout item = new FrameLayout(getOuterActivity());

							ImageView imageView = new ImageView(getOuterActivity());
							CheckBox checkBox = new CheckBox(getOuterActivity());
							// Storing the views in PhotoData is how the later bind tasks find
							// their cell.
							photo.checkBox = checkBox;
							photo.imageView = imageView;
							LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
									thumbWidth2, thumbWidth2);

							row.addView(item, itemLayoutParams);

							FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(
									thumbWidth2, thumbWidth2);
							imageViewParams.gravity = Gravity.CENTER;

							item.addView(imageView, imageViewParams);
							imageView.setPadding(padding2, padding2, padding2, padding2);

							FrameLayout.LayoutParams checkBoxParams = new FrameLayout.LayoutParams(thumbWidth2- 2 * padding2, thumbWidth2- 2 * padding2);
							checkBoxParams.gravity = Gravity.CENTER;
							item.addView(checkBox, checkBoxParams);

							checkBox.setButtonDrawable(R.drawable.checkbutton);
							checkBox.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				};
				// post returns false when the message could not be queued; in that case it is
				// tried once more after 10 ms.
				if (!contentLayout.post(runnable)) {
					Logger.info(PhotoLoaderThread.class.getName(),"failure added to the message queue retry");
					try {
						Thread.sleep(10);
					} catch (InterruptedException tr) {
						tr.printStackTrace();
					}
					contentLayout.post(runnable);
				}
				// Pauses before binding thumbnails. The bind tasks go to the same view queue after
				// the grid task, so they run after it.
				try {
					Thread.sleep(100);
				} catch (InterruptedException tr) {
					tr.printStackTrace();
				}
				for (i = 0; i < photoDataList.size(); i++) {
					if (isFinishing() || loaderThread != PhotoLoaderThread.this) {
						break;
					}
					PhotoData photo = photoDataList.get(i);
					// Visibility is read here on the loader thread, so the UI task only applies
					// it.
					boolean visible = photoControl.isPhotoVisible(color, syncEid, photo.filePath);

					// get the thumbnail data from the cache
					Bitmap rotateBitmap = null;

					// Uses the micro thumbnail; photos without one are skipped, and their cell
					// stays empty.
					Bitmap cacheBitmap =
						Thumbnails.getThumbnail(resolver, photo.imageId, Images.Thumbnails.MICRO_KIND, null);

					if (cacheBitmap == null) {
						Logger.info(PhotoLoaderThread.class.getName(),"Thumnail is null");
						continue;
					}

					// orientation is the photo's rotation in degrees, so the thumbnail is turned
					// upright.
					Matrix matrix = new Matrix();
					matrix.postRotate(photo.orientation);

					rotateBitmap = Bitmap.createBitmap(cacheBitmap, 0, 0, cacheBitmap.getWidth(),
									cacheBitmap.getHeight(), matrix, true);
					if (rotateBitmap == null) {
						Logger.info(PhotoLoaderThread.class.getName(),"bitmap is null");
						continue;
					}

					final PhotoBindRunnable bind = new PhotoBindRunnable(photo, visible, photoControl, syncEid, rotateBitmap);
					// Wrapped so that a bind queued by a replaced loader does nothing when it
					// finally runs.
					Runnable runnable2 = new Runnable() {
						@Override
						public void run() {
							if (loaderThread == PhotoLoaderThread.this) {
								bind.run();
							}
						}
					};
					if (!contentLayout.post(runnable2)) {
						Logger.info(PhotoLoaderThread.class.getName(),"failure added to the message queue retry");
						try {
							Thread.sleep(10);
						} catch (InterruptedException tr) {
							tr.printStackTrace();
						}
						contentLayout.post(runnable2);
					}


					// A short pause between posts spreads the bind tasks out on the UI thread.
					try {
						Thread.sleep(10);
					} catch (InterruptedException tr) {
						tr.printStackTrace();
					}
				}
			}
		}

		/**
		 * Returns the enclosing activity, used as the Context for views built in the grid task and
		 * to check isFinishing there.
		 */
		final SelectPhotosActivity getOuterActivity() {
			return SelectPhotosActivity.this;
		}
	}
}
