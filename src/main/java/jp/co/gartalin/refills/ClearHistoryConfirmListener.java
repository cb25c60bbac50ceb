/*
 * Deletes every row of the table for the activity's current kind and starred flag, one value at a
 * time through InputHistoryStore.removeHistory, then reloads the list. The kind and flag are read
 * when OK is pressed, so the table cleared is the one on screen at that moment.
 */
package jp.co.gartalin.refills;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * listener for confirm to clearing whole history menu button selection
 */
public final class ClearHistoryConfirmListener implements DialogInterface.OnClickListener {
	public final ClearHistoryClickListener listener;
	
	public ClearHistoryConfirmListener(ClearHistoryClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		InputHistoryActivity activity = this.listener.activity;
		InputHistoryStore historyDb = activity.historyDb;
		int kind = activity.historyKind;
		boolean starred = activity.starredOnly;
		
		// Clear all entries for the current (kind, starred) view
		SQLiteDatabase db = historyDb.dbHelper.getWritableDatabase();
		Cursor cursor = db.query(
				InputHistoryStore.getTableName(kind, starred),
				new String[] {
					"value", "isStar", "time"},
					null, null, null, null, null);
		// On an empty table the count is 0, so the loop removes nothing and the cursor is never
		// read.
		cursor.moveToFirst();
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			String value = cursor.getString(cursor.getColumnIndex("value"));
			historyDb.removeHistory(value, kind, starred);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		activity.loadHistory(activity.historyKind, activity.starredOnly);
	}
}
