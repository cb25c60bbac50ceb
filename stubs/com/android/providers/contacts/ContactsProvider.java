// Stand-in for Android's own contacts provider (authority com.android.contacts,
// android.provider.ContactsContract), which Robolectric does not have. It keeps raw contacts and
// their data rows (mimetype, data1..data15) in SQLite and serves the rows the app reads: contacts
// with their display names, birthdays (Data, CommonDataKinds.Event), e-mail addresses
// (CommonDataKinds.Email), postal addresses (CommonDataKinds.StructuredPostal) and contact photos.
// Each raw contact is a contact of its own (contact_id = raw contact _id); its display name is the
// data1 of its StructuredName row. Register it with
// Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class ContactsProvider extends ContentProvider {

    public static final String DATABASE_NAME = "contacts_stand_in.db";
    public static final String AUTHORITY = "com.android.contacts";

    public static final int CONTACTS = 1;
    public static final int CONTACTS_ID = 2;
    public static final int CONTACTS_LOOKUP_ID = 3;
    public static final int CONTACTS_ID_PHOTO = 4;
    public static final int RAW_CONTACTS = 5;
    public static final int RAW_CONTACTS_ID = 6;
    public static final int DATA = 7;
    public static final int DATA_ID = 8;
    public static final int EMAILS = 9;
    public static final int POSTALS = 10;

    public static final String EMAIL_TYPE = "vnd.android.cursor.item/email_v2";
    public static final String POSTAL_TYPE = "vnd.android.cursor.item/postal-address_v2";
    public static final String PHOTO_TYPE = "vnd.android.cursor.item/photo";

    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
        uriMatcher.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        uriMatcher.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        uriMatcher.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
        uriMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        uriMatcher.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        uriMatcher.addURI(AUTHORITY, "data", DATA);
        uriMatcher.addURI(AUTHORITY, "data/#", DATA_ID);
        uriMatcher.addURI(AUTHORITY, "data/emails", EMAILS);
        uriMatcher.addURI(AUTHORITY, "data/postals", POSTALS);
    }

    public static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE raw_contacts ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                    + "deleted INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE data ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, "
                    + "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, "
                    + "data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, "
                    + "data15 BLOB)");
            // A contact row here has only _id and display_name, while the contacts provider's
            // contact rows carry many more columns, such as photo_id and lookup, so a projection
            // that names one of those fails in SQLite.
            db.execSQL("CREATE VIEW view_contacts AS SELECT raw_contacts._id AS _id, "
                    + "(SELECT data1 FROM data WHERE data.raw_contact_id = raw_contacts._id "
                    + "AND mimetype = 'vnd.android.cursor.item/name' ORDER BY data._id LIMIT 1) AS display_name "
                    + "FROM raw_contacts WHERE deleted = 0");
            db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id, "
                    + "raw_contact_id AS contact_id, mimetype, data1, data2, data3, data4, data5, data6, data7, "
                    + "data8, data9, data10, data11, data12, data13, data14, data15, view_contacts.display_name "
                    + "AS display_name FROM data JOIN view_contacts ON view_contacts._id = data.raw_contact_id");
            db.execSQL("CREATE TRIGGER raw_contacts_cleanup DELETE ON raw_contacts BEGIN "
                    + "DELETE FROM data WHERE raw_contact_id = old._id; END");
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

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the contacts provider returns a MIME type for each URI it
        // serves, such as a contact or data item type.
        return null;
    }

    public static int match(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    public static String and(String condition, String selection) {
        return TextUtils.isEmpty(selection) ? condition : condition + " AND (" + selection + ")";
    }

    /** The given arguments with the values of the URI's own condition put in front. */
    public static String[] withArgs(String[] selectionArgs, String... first) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[first.length + count];
        System.arraycopy(first, 0, args, 0, first.length);
        for (int i = 0; i < count; i++) {
            args[first.length + i] = selectionArgs[i];
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        List<String> segments = uri.getPathSegments();
        String table;
        switch (code) {
            case CONTACTS:
                table = "view_contacts";
                break;
            case CONTACTS_ID:
            // A lookup URI is resolved by its trailing id alone and the lookup key segment is
            // never checked, while the contacts provider also uses the key to find a contact whose
            // id has changed.
            case CONTACTS_LOOKUP_ID:
                table = "view_contacts";
                selection = and("_id = ?", selection);
                selectionArgs = withArgs(selectionArgs, segments.get(segments.size() - 1));
                break;
            case CONTACTS_ID_PHOTO:
                table = "view_data";
                selection = and("contact_id = ? AND mimetype = ?", selection);
                selectionArgs = withArgs(selectionArgs, segments.get(1), PHOTO_TYPE);
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case RAW_CONTACTS_ID:
                table = "raw_contacts";
                selection = and("_id = ?", selection);
                selectionArgs = withArgs(selectionArgs, segments.get(1));
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
                table = "view_data";
                selection = and("_id = ?", selection);
                selectionArgs = withArgs(selectionArgs, segments.get(1));
                break;
            case EMAILS:
                table = "view_data";
                selection = and("mimetype = ?", selection);
                selectionArgs = withArgs(selectionArgs, EMAIL_TYPE);
                break;
            default:
                table = "view_data";
                selection = and("mimetype = ?", selection);
                selectionArgs = withArgs(selectionArgs, POSTAL_TYPE);
                break;
        }
        Cursor cursor = dbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Raw contacts and data rows are written; the contacts and the typed data lists follow them. */
    public static String writableTable(Uri uri, int code) {
        if (code == RAW_CONTACTS || code == RAW_CONTACTS_ID) {
            return "raw_contacts";
        }
        if (code == DATA || code == DATA_ID) {
            return "data";
        }
        // Contacts and the typed data lists can't be written here, while the contacts provider
        // lets callers update some contact columns, such as starred, and delete a contact together
        // with its raw contacts.
        throw new UnsupportedOperationException("Cannot write " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code != RAW_CONTACTS && code != DATA) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        long id = dbHelper.getWritableDatabase().insert(writableTable(uri, code), null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        String table = writableTable(uri, code);
        if (code == RAW_CONTACTS_ID || code == DATA_ID) {
            selection = and("_id = ?", selection);
            selectionArgs = withArgs(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
        }
        int count = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        String table = writableTable(uri, code);
        if (code == RAW_CONTACTS_ID || code == DATA_ID) {
            selection = and("_id = ?", selection);
            selectionArgs = withArgs(selectionArgs, String.valueOf(ContentUris.parseId(uri)));
        }
        // A raw contact is removed at once here and the trigger drops its data rows; the contacts
        // provider, unless the caller is a sync adapter, only sets the deleted flag.
        int count = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
