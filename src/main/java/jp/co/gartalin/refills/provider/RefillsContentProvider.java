/*
 * Exposes two SQLite tables of Refills.db, extended calendar properties and extended date
 * properties, through five URI routes. Each CRUD method matches the URI against the shared
 * uriMatcher and fetches a writable database from the helper built in onCreate. It then runs the
 * table operation and notifies observers of that URI when rows changed; query instead registers
 * the URI on the cursor it returns. applyBatch wraps a list of operations in one transaction on
 * that database. When Refills.db is first created, the helper builds both tables and copies date
 * colour records from the older date_color_database.db into the date table, converting yyyyMMdd
 * dates to Julian days.
 */
package jp.co.gartalin.refills.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RefillsContentProvider extends ContentProvider implements
		SQLiteTransactionListener {
	/**
	 * Route codes used by every method: 1 and 3 address a whole table, 2 and 4 a single row by
	 * numeric _id, and 5 a Julian-day range of date rows. Only query and getType accept route 5,
	 * and insert accepts only 1 and 3; an unmatched URI yields NO_MATCH (-1).
	 */
	public static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsContentProvider",
						"ExtendedCalendarProperties",
						1);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsContentProvider",
						"ExtendedCalendarProperties/#",
						2);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsContentProvider",
						"ExtendedDateProperties",
						3);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsContentProvider",
						"ExtendedDateProperties/#",
						4);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsContentProvider",
						"ExtendedDateProperties/range/#/#",
						5);
	}

	/**
	 * Reassigned from dbHelper at the start of every database call, so it holds whatever the most
	 * recent call fetched.
	 */
	public SQLiteDatabase database = null;
	/**
	 * Created in onCreate; every other method dereferences it, so they rely on onCreate having run
	 * first.
	 */
	public RefillsDatabaseHelper dbHelper = null;

	/**
	 * Each operation's apply calls back into this provider's insert, update or delete, which fetch
	 * the writable database again from the same helper. Passing results lets later operations use
	 * back-references to earlier ones. If any operation throws, setTransactionSuccessful is
	 * skipped and endTransaction in the finally block rolls the whole batch back.
	 */
	@Override
	public final ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		int count = operations.size();
		ContentProviderResult[] results = new ContentProviderResult[count];

		this.database = this.dbHelper.getWritableDatabase();
		this.database.beginTransactionWithListener(this);
		try {
			for (int i = 0; i < count; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}

		Arrays.toString(results);
		return results;
	}

	/**
	 * Returns the number of rows removed; observers are notified only when that count is above
	 * zero, so a delete that matches nothing sends no notification.
	 */
	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		Arrays.toString(selectionArgs);

		this.database = this.dbHelper.getWritableDatabase();
		int deletRows;

		switch (uriMatcher.match(uri)) {
		// カレンダーコンテンツの一括削除
		case 1:
			Arrays.toString(selectionArgs);
			deletRows = database.delete("ExtendedCalendarProperties",
					selection, selectionArgs);
			break;

		// IDを指定して1件削除
		case 2:
			// For ExtendedCalendarProperties/7 the last segment is 7 and the clause becomes _id =
			// 7; the caller's selection and selectionArgs are ignored on this route.
			String id = uri.getLastPathSegment();
			deletRows = database.delete("ExtendedCalendarProperties",
					"_id = " + id, null);
			break;

		// 日付コンテンツの一括削除
		case 3:
			Arrays.toString(selectionArgs);
			deletRows = database.delete("ExtendedDateProperties",
					selection, selectionArgs);
			break;

		// IDを指定して1件削除
		case 4:
			String valuesID = uri.getLastPathSegment();
			deletRows = database.delete("ExtendedDateProperties",
					"_id = " + valuesID, null);
			break;

		// The range route 5 and any unknown URI end here.
		default:
			throw new IllegalArgumentException();
		}

		// 指定されたURLのリスナーに変更を通知
		if (deletRows > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return deletRows;
	}

	/**
	 * Directory types go to routes 1, 3 and 5, and item types to the single-row routes 2 and 4;
	 * both multi-row date routes share one type.
	 */
	@Override
	public final String getType(Uri uri) {
		String mimeType = null;

		switch (uriMatcher.match(uri)) {
		case 1:
			// カレンダーコンテンツテーブルの内容を取得
			mimeType = "vnd.android.cursor.dir/ExtendedCalendarProperties";
			break;

		case 2:
			// カレンダーコンテンツテーブルの指定したIDの内容を取得
			mimeType = "vnd.android.cursor.item/ExtendedCalendarProperties";
			break;

		case 3:
			// 日付コンテンツテーブルの内容を取得
			mimeType = "vnd.android.cursor.dir/ExtendedDateProperties";
			break;

		case 4:
			// 日付コンテンツテーブルの指定したIDの内容を取得
			mimeType = "vnd.android.cursor.item/ExtendedDateProperties";
			break;

		case 5:
			// 日付コンテンツテーブルの指定した範囲の内容を全て取得
			mimeType = "vnd.android.cursor.dir/ExtendedDateProperties";
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		return mimeType;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		long rowId = 0;

		this.database = this.dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case 1:
			rowId = database.insert("ExtendedCalendarProperties",
					null, values);

			// SQLiteDatabase.insert returns -1 on failure, so result stays null, no notification
			// is sent and null is returned. On success, inserting row 12 returns the table URI
			// with /12 appended.
			if (0 <= rowId) {
				result = ContentUris.withAppendedId(uri, rowId);
			}
			break;

		case 3:
			rowId = database.insert("ExtendedDateProperties", null,
					values);

			if (0 <= rowId) {
				result = ContentUris.withAppendedId(uri, rowId);
			}
			break;

		default:
			throw new IllegalArgumentException();
		}

		if (result != null) {
			// 指定されたURLのリスナーに変更を通知
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return result;
	}

	/**
	 * Only builds the helper; the database file is opened lazily by the first getWritableDatabase
	 * call, and that call runs the helper's onCreate for a new file.
	 */
	@Override
	public final boolean onCreate() {
		Context context = getContext();
		RefillsDatabaseHelper helper = new RefillsDatabaseHelper(context,
				"Refills.db", null,
				1);
		// Must be set before the first database open, because the helper's onCreate uses it to
		// open the older colour database.
		helper.context = context;
		this.dbHelper = helper;
		return true;
	}

	/**
	 * Returns null for an unmatched URI instead of throwing like the write methods.
	 */
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		Arrays.toString(projection);
		Arrays.toString(selectionArgs);

		this.database = this.dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		// カレンダーコンテンツテーブルの内容を取得
		case 1:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			cursor = database.query("ExtendedCalendarProperties",
					projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// カレンダーコンテンツテーブルの指定したIDの内容を取得
		case 2:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			String paramId = uri.getLastPathSegment();
			SQLiteQueryBuilder calendarQueryBuilder = new SQLiteQueryBuilder();
			calendarQueryBuilder
					.setTables("ExtendedCalendarProperties");
			// SQLiteQueryBuilder ANDs this id clause with the caller's selection, so unlike update
			// and delete, the row routes here still honour selection and selectionArgs.
			calendarQueryBuilder.appendWhere("_id = " + paramId);
			cursor = calendarQueryBuilder.query(database, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;

		// 日付コンテンツテーブルの内容を取得
		case 3:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			cursor = database.query("ExtendedDateProperties",
					projection, selection, selectionArgs, null, null, sortOrder);
			break;

		// 日付コンテンツテーブルの指定したIDの内容を取得
		case 4:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			String Id = uri.getLastPathSegment();
			SQLiteQueryBuilder dateQueryBuilder = new SQLiteQueryBuilder();
			dateQueryBuilder.setTables("ExtendedDateProperties");
			dateQueryBuilder.appendWhere("_id = " + Id);
			cursor = dateQueryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		// 日付コンテンツテーブルの指定した範囲の内容を取得
		case 5:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			// queryの範囲指定（ユリウス日）
			List<String> paramList = uri.getPathSegments();
			String startId = paramList.get(2);
			String endId = paramList.get(3);
			SQLiteQueryBuilder rangeDateQueryBuilder = new SQLiteQueryBuilder();
			rangeDateQueryBuilder.setTables("ExtendedDateProperties");
			rangeDateQueryBuilder
					.appendWhere(startId + " <= julian_day");
			// appendWhere concatenates pieces with no separator, so the spaces around AND keep the
			// two conditions apart.
			rangeDateQueryBuilder.appendWhere(" AND ");
			rangeDateQueryBuilder
					.appendWhere("julian_day <= " + endId);
			cursor = rangeDateQueryBuilder.query(database, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			break;
		}

		// Registering the request URI lets the cursor receive the notifyChange calls that insert,
		// update and delete make on that URI.
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(),
					uri);
		}

		return cursor;
	}

	/**
	 * Mirrors delete: row routes replace selection with an _id clause, table routes pass selection
	 * through, route 5 and unknown URIs throw, and observers hear only of non-zero updates.
	 */
	@Override
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Arrays.toString(selectionArgs);

		this.database = this.dbHelper.getWritableDatabase();
		int updatedRows;

		switch (uriMatcher.match(uri)) {
		// カレンダーコンテンツの一括更新
		case 1:
			Arrays.toString(selectionArgs);
			updatedRows = database
					.update("ExtendedCalendarProperties", values,
							selection, selectionArgs);
			break;

		// IDを指定して1件更新
		case 2:
			String id = uri.getLastPathSegment();
			updatedRows = database.update("ExtendedCalendarProperties",
					values, "_id = " + id, null);
			break;

		// 日付コンテンツの一括更新
		case 3:
			Arrays.toString(selectionArgs);
			updatedRows = database.update("ExtendedDateProperties",
					values, selection, selectionArgs);
			break;

		// IDを指定して1件更新
		case 4:
			String valuesID = uri.getLastPathSegment();
			updatedRows = database.update("ExtendedDateProperties",
					values, "_id = " + valuesID, null);
			break;

		default:
			throw new IllegalArgumentException();
		}

		// 指定されたURLのリスナーに変更を通知
		if (updatedRows > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return updatedRows;
	}

	/**
	 * Refills.db のテーブル作成と日付色データの移行を行うヘルパー
	 */
	public static final class RefillsDatabaseHelper extends
			SQLiteOpenHelper {
		public Context context;

		public RefillsDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only when Refills.db does not exist yet, so the migration below happens once for
		 * that database file.
		 */
		@Override
		public final void onCreate(SQLiteDatabase db) {
			// カレンダー拡張プロパティのテーブル
			StringBuffer sbStringBuffer = new StringBuffer();
			sbStringBuffer
					.append(" CREATE TABLE IF NOT EXISTS ExtendedCalendarProperties ( _id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, name TEXT, value TEXT ); ");

			db.execSQL(sbStringBuffer.toString());

			// 日付拡張プロパティのテーブル
			StringBuffer dateStringBuffer = new StringBuffer();
			dateStringBuffer
					.append(" CREATE TABLE IF NOT EXISTS ExtendedDateProperties ( _id INTEGER PRIMARY KEY AUTOINCREMENT, julian_day INTEGER, name TEXT, value TEXT ); ");

			db.execSQL(dateStringBuffer.toString());

			// 日付色用のDBからデータを移行する
			// DBを開く
			DateColorDatabaseHelper preDh = new DateColorDatabaseHelper(
					this.context,
					"date_color_database.db",
					null, 1);
			// Opening the old database through its helper creates an empty date_color_table when
			// the file is absent, so the query below then finds no rows.
			SQLiteDatabase db1 = preDh.getReadableDatabase();

			// select the record
			Cursor cursor = null;
			cursor = db1
					.query("date_color_table",
							new String[] {
									"date",
									"date_color_type" },
							null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int date = cursor.getInt(0);
					int cid = cursor.getInt(1);
					cursor.getPosition();

					Time time = new Time("UTC");

					// yyyyMMdd 形式の日付を年・月・日に分解
					int year = date / 100 / 100;
					int month = date / 100 % 100 - 1;
					int day = date % 100;
					// Time.set takes day, month and year in that order.
					time.set(day, month, year);
					// normalize(true) returns UTC milliseconds, and getJulianDay with the zone
					// offset of this UTC time turns them into the day number stored in julian_day.
					int dateInJulianDay = Time.getJulianDay(
							time.normalize(true), time.gmtoff);
					// Only colour types 1 to 3 are copied, each as one name/value row whose value
					// is the type; rows with any other type are skipped.
					switch (cid) {
					case 1:
					case 2:
					case 3:
						ContentValues values = new ContentValues();
						values.put("julian_day", dateInJulianDay);
						values.put("name", ExtendedDateProperties.Names.COLOR_TYPE.name());
						values.put("value", cid);
						db.insert("ExtendedDateProperties",
								null,
								values);
						break;

					default:
						break;
					}
				}

				cursor.close();
			}

			// The old database is closed but left on disk.
			db1.close();
			preDh.close();
			// Cleared once used so the helper no longer holds the context.
			this.context = null;
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// A version change creates and migrates nothing; it only drops the context reference.
			this.context = null;
		}
	}

	/**
	 * applyBatch registers the provider as the transaction listener; these callbacks take no
	 * action on begin, commit or rollback.
	 */
	@Override
	public final void onBegin() {
	}

	@Override
	public final void onCommit() {
	}

	@Override
	public final void onRollback() {
	}

	/**
	 * Opens the older colour database for the migration; its onCreate makes sure the source table
	 * exists, so the read in RefillsDatabaseHelper.onCreate has a table to query.
	 */
	public static final class DateColorDatabaseHelper extends
			SQLiteOpenHelper {

		public DateColorDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS date_color_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, date_color_type INTEGER, date_color INTEGER  ); ");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
