/*
 * Saves a color and a custom-color flag per calendar owner account in a local SQLite table. The
 * constructor opens a helper on that database file. setCalendarColor looks up the calendar's owner
 * account through AppSettings, then updates the matching row or inserts one when none matched.
 * Rows are keyed by owner account rather than by calendar id, so calendars that share an account
 * share one row.
 */
package jp.co.gartalin.refills;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//カーレンダー色保存
public final class CalendarColorStore
{

    public DatabaseHelper dbHelper = null;
    public android.content.Context context = null;
    public CalendarColorStore(android.content.Context context)
    {
        this.context = null;
        // An Activity is swapped for its application context, so the store and its helper do not
        // keep the Activity alive.
        if(context instanceof android.app.Activity)
            this.context = ((android.app.Activity)context).getApplicationContext();
        else
            this.context = context;
        // Schema version 1. The table is created in onCreate the first time the file is opened.
        dbHelper = new DatabaseHelper(this.context, "calendar_color_database.db", null, 1);
    }

    public final void setCalendarColor(long l, int i, boolean flag)
    {
        AppSettings calendarsource = AppSettings.getInstance(this.context);
        // l is passed straight to getCalendarContent to find the calendar whose owner account keys
        // the row.
        AppSettings.CalendarInfo calendars = calendarsource.getCalendarContent(l);
        java.lang.String calendarownerAccount = null;
        if(calendars != null)
            calendarownerAccount = calendars.ownerAccount;
        // With no calendar info or no owner account, nothing is written and the database is never
        // opened.
        if(calendarownerAccount != null)
        {
            java.util.ArrayList arraylist = new java.util.ArrayList();
            arraylist.add(calendarownerAccount);
            android.content.ContentValues contentvalues = new android.content.ContentValues();
            contentvalues.put("calendar_color", Integer.valueOf(i));
            // The boolean is stored as 1 or 0, since the column is INTEGER.
            contentvalues.put("custom_color", Integer.valueOf(flag ? 1 : 0));
            android.database.sqlite.SQLiteDatabase sqlitedatabase = dbHelper.getWritableDatabase();
            // This updates first and inserts only when no row matched. A second call for the same
            // account rewrites its row instead of adding another.
            if(sqlitedatabase.update("calendar_color_table", contentvalues, "owner_account = ? ", (java.lang.String[])arraylist.toArray(new java.lang.String[0])) == 0)
            {
                // owner_account is added only for the insert, since the update already selects
                // rows by it.
                contentvalues.put("owner_account", calendarownerAccount);
                sqlitedatabase.insert("calendar_color_table", null, contentvalues);
            }
            // The database is closed after every write, so each call opens it again.
            sqlitedatabase.close();
        }
    }

    public final class DatabaseHelper extends SQLiteOpenHelper
    {

        public final void onCreate(SQLiteDatabase sqlitedatabase)
        {
            sqlitedatabase.execSQL("CREATE TABLE IF NOT EXISTS calendar_color_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, owner_account TEXT, calendar_color INTEGER, custom_color INTEGER  ); ");
        }

        public final void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j)
        {
        }

        public DatabaseHelper(Context context, String s,
                              SQLiteDatabase.CursorFactory cursorfactory, int i)
        {
            super(context, s, cursorfactory, i);
        }
    }


}
