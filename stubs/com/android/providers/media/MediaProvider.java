// Stand-in for Android's own media store (authority media, android.provider.MediaStore), which
// Robolectric does not have. It keeps the external images table in SQLite with the columns the app
// reads and writes (_id, _data, title, datetaken, orientation, mime_type) and opens an image's
// _data file for its content URI, which is what MediaStore.Images.Thumbnails.getThumbnail and
// MediaStore.Images.Media.getBitmap read; deleting a row deletes its file, as the media store
// does. Register it with
// Robolectric.setupContentProvider(MediaProvider.class, "media").
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class MediaProvider extends ContentProvider {

    public static final String DATABASE_NAME = "media_stand_in.db";
    public static final String AUTHORITY = "media";

    public static final int IMAGES = 1;
    public static final int IMAGES_ID = 2;

    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only the external images table and its rows are matched; other media URIs, such as image
        // thumbnails or video, throw IllegalArgumentException here, while the media store serves
        // them.
        uriMatcher.addURI(AUTHORITY, "external/images/media", IMAGES);
        uriMatcher.addURI(AUTHORITY, "external/images/media/#", IMAGES_ID);
    }

    public static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE images ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, datetaken INTEGER, "
                    + "orientation INTEGER NOT NULL DEFAULT 0, mime_type TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    public static int match(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    public static String whereWithId(Uri uri, int code, String selection) {
        if (code != IMAGES_ID) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    public static String[] argsWithId(Uri uri, int code, String[] selectionArgs) {
        if (code != IMAGES_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        for (int i = 0; i < count; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    /** One column of one image row, or null when the row is missing. */
    public String imageColumn(Uri uri, String column) {
        Cursor cursor = dbHelper.getReadableDatabase().query("images", new String[]{column}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Override
    public String getType(Uri uri) {
        if (match(uri) == IMAGES_ID) {
            return imageColumn(uri, "mime_type");
        }
        return "vnd.android.cursor.dir/image";
    }

    /** Opens the image file named in the row's _data. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) != IMAGES_ID) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path = imageColumn(uri, "_data");
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor cursor = dbHelper.getReadableDatabase().query("images", projection, whereWithId(uri, code, selection),
                argsWithId(uri, code, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != IMAGES) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        // The values are stored as given; the media store also fills in columns of its own on
        // insert, such as date_added, which this table lacks.
        long id = dbHelper.getWritableDatabase().insert("images", null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = dbHelper.getWritableDatabase().update("images", values, whereWithId(uri, code, selection),
                argsWithId(uri, code, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Removes the rows and, as the media store does, the image files they name. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        String where = whereWithId(uri, code, selection);
        String[] args = argsWithId(uri, code, selectionArgs);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = db.query("images", new String[]{"_data"}, where, args, null, null, null);
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        cursor.close();
        int count = db.delete("images", where, args);
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                new File(path).delete();
            }
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
