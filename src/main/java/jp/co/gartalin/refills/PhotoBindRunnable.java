/*
 * Binds one loaded photo to its grid cell on the UI thread by setting the checkbox to the stored
 * visibility and the thumbnail into the image view. The checkbox click handler writes the new
 * checked state to event_photos_control_table as visible 1 or 0, keyed by event id and file path.
 * It updates the existing row, or inserts one when the update touched zero rows.
 */
package jp.co.gartalin.refills;

import app.ui.EventPhotoControl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.ArrayList;

public final class PhotoBindRunnable implements Runnable {
	public final SelectPhotosActivity.PhotoLoaderThread.PhotoData photo;
	public final boolean visible;
	public final EventPhotoControl photoControl;
	public final String eventEid;
	public final Bitmap bitmap;

	public PhotoBindRunnable(SelectPhotosActivity.PhotoLoaderThread.PhotoData photo, boolean visible, EventPhotoControl photoControl, String eventEid, Bitmap bitmap) {
		this.photo = photo;
		this.visible = visible;
		this.photoControl = photoControl;
		this.eventEid = eventEid;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		// The cell views stay null if the grid-building task stopped early, so each part is bound
		// only when it is present.
		if (photo.checkBox != null) {
			photo.checkBox.setChecked(visible);
			photo.checkBox.setBackgroundResource(R.drawable.item_bg);

			photo.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v instanceof CheckBox) {
						int visible = ((CheckBox) v).isChecked() ? 1 : 0;
						String filePath = photo.filePath;
						// With an empty event id or file path, a click only toggles the box and
						// nothing is stored.
						if (!TextUtils.isEmpty(eventEid) && !TextUtils.isEmpty(filePath)) {
							ArrayList<String> whereArgs = new ArrayList<String>();
							whereArgs.add(eventEid);
							whereArgs.add(filePath);
							ContentValues values = new ContentValues();
							values.put("visible", Integer.valueOf(visible));
							SQLiteDatabase db = photoControl.dbHelper.getWritableDatabase();
							// insert a new row when none exists yet for this photo
							if (db.update("event_photos_control_table", values,
									"event_id = ?  AND photo_file_path = ? ", whereArgs.toArray(new String[0]))
									== 0) {
								values.put("event_id", eventEid);
								values.put("photo_file_path", filePath);
								db.insert("event_photos_control_table", null, values);
							}
							db.close();
						}
					}
				}
			});
		}

		if (photo.imageView != null) {
			// FIT_CENTER keeps the thumbnail's aspect ratio inside the square cell.
			photo.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			photo.imageView.setImageBitmap(bitmap);
		}
	}
}
