/*
 * Exposes the task list and task tables of RefillesTask.db through five URI routes matched by the
 * shared uriMatcher. Each CRUD method fetches a writable database from the helper and notifies
 * observers of the URI when rows changed, and applyBatch runs a list of operations in one
 * transaction. The range route selects tasks by col_duedate. When the database file is first
 * created, the helper builds both tables and seeds one task list and five sample tasks from string
 * resources, read through a weakly held context.
 */
package jp.co.gartalin.refills.provider;

import app.refills.provider.RefillsTask;
import app.refills.provider.RefillsTaskList;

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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.gartalin.refills.R;

public class RefillsTaskContentProvider extends ContentProvider implements
		SQLiteTransactionListener {
	/**
	 * Route codes: 1 and 3 address the list and task tables, 2 and 4 a single row by numeric _id,
	 * and 5 a due-date range of tasks. Only query and getType accept route 5, and insert accepts
	 * only 1 and 3.
	 */
	public static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider",
						"tasklist_table", 1);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider",
						"tasklist_table/#",
						2);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider",
						"task_table", 3);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider",
						"task_table/#",
						4);
		uriMatcher
				.addURI(
						"jp.co.gartalin.refills.lite.provider.RefillsTaskContentProvider",
						"task_table/range/#/#",
						5);
	}

	/**
	 * Overwritten by each database call with the helper's writable database.
	 */
	public SQLiteDatabase database = null;
	/**
	 * Set in onCreate; all data methods dereference it and so depend on onCreate having run.
	 */
	public TaskDatabaseHelper dbHelper = null;

	/**
	 * Operations call back into insert, update and delete, which fetch the database from the same
	 * helper again. An exception from any operation skips setTransactionSuccessful, so
	 * endTransaction rolls back every change in the batch.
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
	 * Returns the removed row count and notifies observers only when it is above zero; route 5 and
	 * unknown URIs throw.
	 */
	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		Arrays.toString(selectionArgs);

		this.database = this.dbHelper.getWritableDatabase();
		int deletRows = 0;

		switch (uriMatcher.match(uri)) {
		// タスクリストコンテンツの一括削除
		case 1:
			Arrays.toString(selectionArgs);
			deletRows = database.delete("tasklist_table", selection,
					selectionArgs);
			break;

		// IDを指定して1件削除
		case 2:
			// For tasklist_table/3 the clause is _id = 3, and the caller's selection and
			// selectionArgs are not used.
			String id = uri.getLastPathSegment();
			deletRows = database.delete("tasklist_table", "_id = " + id, null);
			break;

		// タスクコンテンツの一括削除
		case 3:
			Arrays.toString(selectionArgs);
			deletRows = database.delete("task_table", selection,
					selectionArgs);
			break;

		// IDを指定して1件削除
		case 4:
			String valuesID = uri.getLastPathSegment();
			deletRows = database.delete("task_table",
					"_id = " + valuesID, null);
			break;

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
	 * Uses the short names tasklist and task; the range route returns the same directory type as
	 * the whole task table.
	 */
	@Override
	public final String getType(Uri uri) {
		String mimeType = null;

		switch (uriMatcher.match(uri)) {
		case 1:
			// タスクリストテーブルの内容を取得
			mimeType = "vnd.android.cursor.dir/tasklist";
			break;

		case 2:
			// タスクリストテーブルの指定したIDの内容を取得
			mimeType = "vnd.android.cursor.item/tasklist";
			break;

		case 3:
			// タスクテーブルの内容を取得
			mimeType = "vnd.android.cursor.dir/task";
			break;

		case 4:
			// タスクテーブルの指定したIDの内容を取得
			mimeType = "vnd.android.cursor.item/task";
			break;

		case 5:
			// タスクテーブルの指定した範囲の内容を取得
			mimeType = "vnd.android.cursor.dir/task";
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
		// Row and range URIs are rejected; only the two table routes insert.
		switch (uriMatcher.match(uri)) {
		case 1:
			rowId = database.insert("tasklist_table", null, values);

			// A failed insert returns -1, which leaves result null, sends no notification and
			// returns null. A new row 8 in task_table yields the table URI with /8 appended.
			if (0 <= rowId) {
				result = ContentUris.withAppendedId(uri, rowId);
			}
			break;

		case 3:
			rowId = database.insert("task_table", null, values);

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
	 * Opening the file is deferred to the first getWritableDatabase call, which runs the helper's
	 * onCreate for a new database at version 2.
	 */
	@Override
	public final boolean onCreate() {
		Context context = getContext();
		TaskDatabaseHelper helper = new TaskDatabaseHelper(context,
				"RefillesTask.db", null,
				2);
		// Held weakly; if the context has been collected by the time the file is created, the
		// tables are built without seed data.
		helper.contextRef = new WeakReference<>(context);
		this.dbHelper = helper;
		return true;
	}

	/**
	 * An unmatched URI falls to default and returns null rather than throwing.
	 */
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		Arrays.toString(projection);
		Arrays.toString(selectionArgs);

		this.database = this.dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		// タスクリストコンテンツテーブルの内容を取得
		case 1:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			cursor = database.query("tasklist_table", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;

		// タスクリストコンテンツテーブルの指定したIDの内容を取得
		case 2:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			String paramId = uri.getLastPathSegment();
			SQLiteQueryBuilder calendarQueryBuilder = new SQLiteQueryBuilder();
			calendarQueryBuilder.setTables("tasklist_table");
			// SQLiteQueryBuilder ANDs this clause with the caller's selection, so extra filters
			// still apply to the single-row route.
			calendarQueryBuilder.appendWhere(" _id = " + paramId
					+ " ");
			cursor = calendarQueryBuilder.query(database, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;

		// タスクコンテンツテーブルの内容を取得
		case 3:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			cursor = database.query("task_table", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;

		// タスクコンテンツテーブルの指定したIDの内容を取得
		case 4:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			String Id = uri.getLastPathSegment();
			SQLiteQueryBuilder dateQueryBuilder = new SQLiteQueryBuilder();
			dateQueryBuilder.setTables("task_table");
			dateQueryBuilder.appendWhere(" _id = " + Id + " ");
			cursor = dateQueryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		// タスクテーブルの指定した範囲の内容を取得
		case 5:
			Arrays.toString(projection);
			Arrays.toString(selectionArgs);
			// queryの範囲指定（期限日）
			List<String> paramList = uri.getPathSegments();
			String startId = paramList.get(2);
			String endId = paramList.get(3);
			SQLiteQueryBuilder rangeDateQueryBuilder = new SQLiteQueryBuilder();
			rangeDateQueryBuilder.setTables("task_table");
			rangeDateQueryBuilder.appendWhere(" " + startId
					+ " <= col_duedate AND col_duedate <= " + endId + " ");
			cursor = rangeDateQueryBuilder.query(database, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			break;
		}

		// The cursor watches the request URI, so notifyChange calls from the write methods on that
		// URI reach it.
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}

	/**
	 * Same pattern as delete: row routes use an _id clause and ignore selection, route 5 and
	 * unknown URIs throw, and notification happens only for a non-zero count.
	 */
	@Override
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Arrays.toString(selectionArgs);

		this.database = this.dbHelper.getWritableDatabase();
		int updatedRows = 0;

		switch (uriMatcher.match(uri)) {
		// タスクリストコンテンツの一括更新
		case 1:
			Arrays.toString(selectionArgs);
			updatedRows = database.update("tasklist_table", values,
					selection, selectionArgs);
			break;

		// IDを指定して1件更新
		case 2:
			String id = uri.getLastPathSegment();
			updatedRows = database.update("tasklist_table", values,
					"_id = " + id, null);
			break;

		// タスクコンテンツの一括更新
		case 3:
			Arrays.toString(selectionArgs);
			updatedRows = database.update("task_table", values, selection,
					selectionArgs);
			break;

		// IDを指定して1件更新
		case 4:
			String valuesID = uri.getLastPathSegment();
			updatedRows = database.update("task_table", values,
					"_id = " + valuesID, null);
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
	 * タスク用DBのテーブル作成と初期データ登録を行うヘルパー
	 */
	public static final class TaskDatabaseHelper extends
			SQLiteOpenHelper {
		/**
		 * Assigned by the provider's onCreate before any database open; read once, during
		 * onCreate.
		 */
		public WeakReference<Context> contextRef;

		public TaskDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only for a new database file, so the seed rows below are written once and never
		 * retried.
		 */
		@Override
		public final void onCreate(SQLiteDatabase db) {
			// タスクリストテーブル
			db.execSQL("CREATE TABLE IF NOT EXISTS tasklist_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, col_list TEXT, col_delete INTEGER, col_order INTEGER, insert_date INTEGER, update_date INTEGER, delete_date INTEGER ); ");

			// タスクテーブル
			db.execSQL("CREATE TABLE IF NOT EXISTS task_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, col_title TEXT, col_completed INTEGER, col_has_duedate INTEGER, col_duedate INTEGER, task_list_id INTEGER, col_notes TEXT, hidden INTEGER, col_order INTEGER, col_delete INTEGER, insert_date INTEGER, update_date INTEGER, delete_date INTEGER ); ");

			// 初期タスクリストを登録する
			Context context = this.contextRef.get();

			if (context != null) {
				String listName = context.getString(R.string.seed_task_list_name);

				// タスクリストを登録
				RefillsTaskList taskList = new RefillsTaskList(0);
				taskList.rowId = -1L;
				taskList.name = listName;
				ContentValues taskListValues = new ContentValues();
				taskListValues.put("col_list", listName);
				taskListValues.put("col_order", 0);
				taskListValues.put("col_delete", 0);
				// Both timestamps take the current epoch milliseconds, and delete_date is -1
				// alongside col_delete 0.
				taskListValues.put("insert_date", System.currentTimeMillis());
				taskListValues.put("update_date", System.currentTimeMillis());
				taskListValues.put("delete_date", -1);
				// In a freshly created AUTOINCREMENT table this first row gets _id 1, which the
				// seeded tasks below hard-code as task_list_id.
				db.insert("tasklist_table", null, taskListValues);

				// デフォルトのタスクを作成
				int[] titleResArray = {
						R.string.seed_task_1_title, R.string.seed_task_2_title,
						R.string.seed_task_3_title, R.string.seed_task_4_title,
						R.string.seed_task_5_title, };
				int[] noteResArray = {
						R.string.seed_task_1_note, R.string.seed_task_2_note,
						R.string.seed_task_3_note, R.string.seed_task_4_note,
						R.string.seed_task_5_note, };

				// titleResArray and noteResArray are parallel: index i pairs a title with its
				// note, so both arrays must keep the same length. col_order takes i, giving orders
				// 0 to 4.
				for (int i = 0; i < titleResArray.length; i++) {
					String title = context.getString(titleResArray[i]);
					String note = context.getString(noteResArray[i]);
					RefillsTask task = new RefillsTask(0);
					task.rowId = -1L;
					task.title = title;
					task.dueDate = -1L;
					task.taskListId = 1L;
					task.notes = note;
					task.order = i;
					ContentValues values = new ContentValues();
					values.put("col_title", title);
					values.put("col_completed", 0);
					// The due-date flag is 0 and col_duedate holds -1 for every seeded task.
					values.put("col_has_duedate", 0);
					values.put("col_duedate", -1L);
					values.put("task_list_id", 1L);
					values.put("col_notes", note);
					values.put("hidden", 0);
					values.put("col_order", i);
					values.put("col_delete", 0);
					values.put("insert_date", System.currentTimeMillis());
					values.put("update_date", System.currentTimeMillis());
					values.put("delete_date", -1);
					db.insert("task_table", null, values);
				}
			}
		}

		/**
		 * The provider opens version 2. An existing file at an older version keeps its tables and
		 * rows as they are, since this method runs nothing.
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * The provider registers itself as the listener in applyBatch; these callbacks take no action.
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

}
