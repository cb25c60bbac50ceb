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

import java.util.ArrayList;
import java.util.List;

/**
 * Serves GoogleTaskList and GoogleTask from GoogleTask.db: the local copy of the Google task lists
 * and tasks that GoogleTaskStore edits and GoogleTaskSyncService keeps in step with the server.
 * It follows RefillsTaskContentProvider except for table names, columns, MIME types and the seed
 * rows (there are none; the rows come from the sync).
 */
public class GoogleTaskContentProvider extends ContentProvider implements
		SQLiteTransactionListener {
	public static final String AUTHORITY = "jp.co.gartalin.refills.lite.provider.GoogleTaskContentProvider";

	/**
	 * URI codes: 1 and 3 are whole tables, 2 and 4 are one row by numeric _id, and 5 is tasks
	 * whose due_date lies between two numeric bounds. Code 5 is answered only by query and
	 * getType.
	 */
	public static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "GoogleTaskList", 1);
		uriMatcher.addURI(AUTHORITY, "GoogleTaskList/#", 2);
		uriMatcher.addURI(AUTHORITY, "GoogleTask", 3);
		uriMatcher.addURI(AUTHORITY, "GoogleTask/#", 4);
		uriMatcher.addURI(AUTHORITY, "GoogleTask/range/#/#", 5);
	}

	public SQLiteDatabase database = null;
	public GoogleTaskDatabaseHelper dbHelper = null;

	/**
	 * The whole batch runs in one transaction. Any exception skips setTransactionSuccessful, so
	 * endTransaction rolls every operation back.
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

		return results;
	}

	/**
	 * Codes 1 and 3 apply the caller's selection, and null deletes all rows. Codes 2 and 4 match
	 * only the _id in the last segment.
	 */
	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		this.database = this.dbHelper.getWritableDatabase();
		int deletRows = 0;

		switch (uriMatcher.match(uri)) {
		// タスクリストの一括削除
		case 1:
			deletRows = database.delete("GoogleTaskList", selection, selectionArgs);
			break;

		// IDを指定して1件削除
		case 2:
			deletRows = database.delete("GoogleTaskList", "_id = ?",
					new String[] { uri.getLastPathSegment() });
			break;

		// タスクの一括削除
		case 3:
			deletRows = database.delete("GoogleTask", selection, selectionArgs);
			break;

		// IDを指定して1件削除
		case 4:
			deletRows = database.delete("GoogleTask", "_id = ?",
					new String[] { uri.getLastPathSegment() });
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// 指定されたURLのリスナーに変更を通知
		if (deletRows > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return deletRows;
	}

	@Override
	public final String getType(Uri uri) {
		String mimeType = null;

		switch (uriMatcher.match(uri)) {
		case 1:
			mimeType = "vnd.android.cursor.dir/googletasklist";
			break;

		case 2:
			mimeType = "vnd.android.cursor.item/googletasklist";
			break;

		case 3:
		case 5:
			mimeType = "vnd.android.cursor.dir/googletask";
			break;

		case 4:
			mimeType = "vnd.android.cursor.item/googletask";
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		return mimeType;
	}

	/**
	 * Only codes 1 and 3 insert. The new row id is appended to the URI; a -1 from insert leaves
	 * result null and sends no notification.
	 */
	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		long rowId = 0;

		this.database = this.dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case 1:
			rowId = database.insert("GoogleTaskList", null, values);
			break;

		case 3:
			rowId = database.insert("GoogleTask", null, values);
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		if (0 <= rowId) {
			result = ContentUris.withAppendedId(uri, rowId);
			// 指定されたURLのリスナーに変更を通知
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return result;
	}

	@Override
	public final boolean onCreate() {
		this.dbHelper = new GoogleTaskDatabaseHelper(getContext(), "GoogleTask.db", null, 1);
		return true;
	}

	/**
	 * Codes 2, 4 and 5 add their URI condition with appendWhere, so it is ANDed with the caller's
	 * selection; its values are bound ahead of the caller's arguments. Unmatched URIs return null.
	 */
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		this.database = this.dbHelper.getWritableDatabase();

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		// タスクリストの内容を取得
		case 1:
			cursor = database.query("GoogleTaskList", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;

		// 指定したIDのタスクリストを取得
		case 2:
			builder.setTables("GoogleTaskList");
			builder.appendWhere("_id = ?");
			cursor = builder.query(database, projection, selection,
					joinArgs(new String[] { uri.getLastPathSegment() }, selectionArgs),
					null, null, sortOrder);
			break;

		// タスクの内容を取得
		case 3:
			cursor = database.query("GoogleTask", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;

		// 指定したIDのタスクを取得
		case 4:
			builder.setTables("GoogleTask");
			builder.appendWhere("_id = ?");
			cursor = builder.query(database, projection, selection,
					joinArgs(new String[] { uri.getLastPathSegment() }, selectionArgs),
					null, null, sortOrder);
			break;

		// 期限日が指定した範囲のタスクを取得
		case 5:
			// For .../GoogleTask/range/100/200 the segments are [GoogleTask, range, 100, 200], so
			// indexes 2 and 3 are inclusive due_date bounds.
			List<String> segments = uri.getPathSegments();
			builder.setTables("GoogleTask");
			builder.appendWhere("CAST(? AS INTEGER) <= due_date AND due_date <= CAST(? AS INTEGER)");
			cursor = builder.query(database, projection, selection,
					joinArgs(new String[] { segments.get(2), segments.get(3) }, selectionArgs),
					null, null, sortOrder);
			break;

		default:
			break;
		}

		// Cursor observers are told of changes notified on this URI.
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}

	/**
	 * Same URI rules as delete: a null selection on codes 1 and 3 updates every row, and codes 2
	 * and 4 match the _id only.
	 */
	@Override
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		this.database = this.dbHelper.getWritableDatabase();
		int updatedRows = 0;

		switch (uriMatcher.match(uri)) {
		// タスクリストの一括更新
		case 1:
			updatedRows = database.update("GoogleTaskList", values, selection, selectionArgs);
			break;

		// IDを指定して1件更新
		case 2:
			updatedRows = database.update("GoogleTaskList", values, "_id = ?",
					new String[] { uri.getLastPathSegment() });
			break;

		// タスクの一括更新
		case 3:
			updatedRows = database.update("GoogleTask", values, selection, selectionArgs);
			break;

		// IDを指定して1件更新
		case 4:
			updatedRows = database.update("GoogleTask", values, "_id = ?",
					new String[] { uri.getLastPathSegment() });
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// 指定されたURLのリスナーに変更を通知
		if (updatedRows > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return updatedRows;
	}

	/**
	 * The URI's own values come first, then the caller's, in the order their '?' appear in the
	 * combined WHERE clause.
	 */
	public static String[] joinArgs(String[] uriArgs, String[] selectionArgs) {
		if (selectionArgs == null || selectionArgs.length == 0) {
			return uriArgs;
		}
		String[] args = new String[uriArgs.length + selectionArgs.length];
		System.arraycopy(uriArgs, 0, args, 0, uriArgs.length);
		System.arraycopy(selectionArgs, 0, args, uriArgs.length, selectionArgs.length);
		return args;
	}

	/**
	 * Googleタスク用DBのテーブル作成を行うヘルパー. The columns are those of
	 * GoogleTaskListContract and GoogleTaskContract plus the insert, update and delete dates
	 * GoogleTaskStore writes.
	 */
	public static final class GoogleTaskDatabaseHelper extends SQLiteOpenHelper {

		public GoogleTaskDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			// タスクリストテーブル
			db.execSQL("CREATE TABLE IF NOT EXISTS GoogleTaskList ( _id INTEGER PRIMARY KEY AUTOINCREMENT, google_task_list_id TEXT, task_kind TEXT, self_link TEXT, task_list_name TEXT, tag TEXT, task_list_order INTEGER, order_changed INTEGER, delete_completed INTEGER, update_flag INTEGER, delete_flag INTEGER, insert_date INTEGER, update_date INTEGER, delete_date INTEGER ); ");

			// タスクテーブル
			db.execSQL("CREATE TABLE IF NOT EXISTS GoogleTask ( _id INTEGER PRIMARY KEY AUTOINCREMENT, google_task_id TEXT, task_kind TEXT, self_link TEXT, tag TEXT, title TEXT, note TEXT, position TEXT, task_list_id INTEGER, task_order INTEGER, updated TEXT, complete_date TEXT, due_flag INTEGER, due_date INTEGER, hidden INTEGER, complete_flag INTEGER, update_flag INTEGER, delete_flag INTEGER, insert_date INTEGER, update_date INTEGER, delete_date INTEGER ); ");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public final void onBegin() {
	}

	@Override
	public final void onCommit() {
	}

	@Override
	public final void onRollback() {
	}

}
