package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 写真公開制御<br>
 * Keeps, per event (its sync id) and photo file, whether a photo taken during the event is shown
 * with it. The rows are written by the photo selection screen.
 */
public final class EventPhotoControl {

    public PhotoControlDbHelper dbHelper = null;
    public Context context = null;

    /**
     * An Activity is replaced by its application context so the helper kept here does not hold the
     * Activity alive.
     */
    public EventPhotoControl(Context context) {
        if (context instanceof android.app.Activity) {
            this.context = ((android.app.Activity) context).getApplicationContext();
        } else {
            this.context = context;
        }
        dbHelper = new PhotoControlDbHelper(this.context, "event_photo_control_database.db", null, 1);
    }

    /**
     * @param permission the access level of the event's calendar
     * @param eventKey   the event's sync id
     * @param filePath   the photo's file path
     * @return the stored choice for this photo and event; a photo with no stored choice, or an
     * event without a sync id, is shown
     */
    public final boolean isPhotoVisible(int permission, String eventKey, String filePath) {
        if (TextUtils.isEmpty(eventKey) || TextUtils.isEmpty(filePath)) {
            return true;
        }
        boolean visible = true;
        ArrayList<String> whereArgs = new ArrayList<String>();
        whereArgs.add(eventKey);
        whereArgs.add(filePath);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("event_photos_control_table", new String[] {"visible"},
                "event_id = ?  AND photo_file_path = ? ", whereArgs.toArray(new String[0]),
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                visible = cursor.getInt(0) != 0;
            }
            cursor.close();
        }
        db.close();
        return visible;
    }

    public static final class PhotoControlDbHelper extends SQLiteOpenHelper {

        public PhotoControlDbHelper(Context context, String name,
                                    SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS event_photos_control_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT, photo_file_path TEXT, visible INTEGER  ); ");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
