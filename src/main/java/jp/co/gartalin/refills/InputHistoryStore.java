/*
 * Keeps recent and starred input strings in a local SQLite database, with a plain history table
 * and a starred table for each input type. addHistory keeps each pair in step by setting the plain
 * table's isStar column to match the starred table. It then trims the table it was asked about,
 * removing its oldest value once it holds more than 50 plain or 500 starred rows. removeHistory
 * drops a value or clears its star. Both methods open the writable database and close it before
 * returning.
 */
package jp.co.gartalin.refills;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

/**
 * 入力履歴管理ストア
 *
 */
public final class InputHistoryStore {

    /**
     * コンストラクタ
     *
     * @param aContext アプリケーションコンテキスト
     */
    public InputHistoryStore(Context aContext) {
        // Schema version is 1. The helper is an inner class, so it is created with this store as
        // its outer instance.
        dbHelper = new InputHistoryDbHelper(aContext, "RefillesInputHistory.db", null, 1);
    }

    /**
     * 入力履歴を追加する
     *
     * @param strng 文字列
     * @param type 入力種類 0:予定 1:場所 2:タスク
     * @param isStar スターを付けるか
     */
    public void addHistory(String strng, int type, boolean isStar) {
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        ContentValues insertVals;
        Cursor cursor;
        // Starred path: the value is inserted or refreshed in the starred table with the current
        // time. Any plain-table row for the same value is then flagged as starred while keeping
        // its own time.
        if (isStar) {
            insertVals = new ContentValues();
            insertVals.put("value", strng);
            insertVals.put("isStar", 1);
            insertVals.put("time", currentTimeValue());

            // starテーブルにinsertで良いか確認
            cursor = dbw.query(getTableName(type, true), new String[] {
                    "value", "isStar", "time"
            }, "value = ?", new String[] {
                strng
            }, null, null, null);
            // Matching is by exact value, so every row with that text is updated, not just one.
            if (cursor.getCount() > 0) {
                // 存在している SetStar
                dbw.update(getTableName(type, true), insertVals, "value = ?", new String[] {
                    strng
                });
            } else {
                // 存在していない insert
                dbw.insert(getTableName(type, isStar), null, insertVals);
            }
            cursor.close();

            // 通常テーブルにあれば更新
            cursor = dbw.query(getTableName(type, false), new String[] {
                    "value", "isStar", "time"
            }, "value = ?", new String[] {
                strng
            }, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                insertVals = new ContentValues();
                insertVals.put("value", strng);
                insertVals.put("isStar", 1);
                // The plain row keeps its stored time, so starring it does not move it in the time
                // order used for trimming.
                insertVals.put("time", cursor.getInt(cursor.getColumnIndex("time")));
                dbw.update(getTableName(type, false), insertVals, "value = ?", new String[] {
                    strng
                });
            }
            cursor.close();
        } else {
            // 通常入力テーブルにあれば削除
            cursor = dbw.query(getTableName(type, false), new String[] {
                    "value", "isStar", "time"
            }, "value = ?", new String[] {
                strng
            }, null, null, null);
            // Plain path: existing rows for the value are deleted first, so the insert below
            // leaves a single fresh row at the newest time.
            if (cursor.getCount() > 0) {
                dbw.delete(getTableName(type, false), "value = ?", new String[] {
                    strng
                });
            }
            cursor.close();

            // starテーブルにもあれば追加
            cursor = dbw.query(getTableName(type, true), new String[] {
                    "value", "isStar", "time"
            }, "value = ?", new String[] {
                strng
            }, null, null, null);
            // If the value is also starred, the new plain row carries isStar 1, and the starred
            // row's time is refreshed to the same current time.
            if (cursor.getCount() > 0) {
                // 通常テーブルにinsertし、starテーブルにプラス更新
                insertVals = new ContentValues();
                insertVals.put("value", strng);
                insertVals.put("isStar", 1);
                insertVals.put("time", currentTimeValue());
                dbw.insert(getTableName(type, false), null, insertVals);
                dbw.update(getTableName(type, true), insertVals, "value = ?", new String[] {
                    strng
                });
            } else {
                // 通常テーブルにinsertする
                insertVals = new ContentValues();
                insertVals.put("value", strng);
                insertVals.put("isStar", 0);
                insertVals.put("time", currentTimeValue());
                // isStar is false on this path, so this inserts into the plain table.
                dbw.insert(getTableName(type, isStar), null, insertVals);
            }
            cursor.close();
        }
        // データが多過ぎたら古いのを消す
        cursor = dbw.query(getTableName(type, isStar), new String[] {
                "value", "isStar", "time"
        }, null, null, null, null, "time");
        // Rows are read oldest first by time, and only the oldest value is removed per call. A
        // table already far over the limit therefore shrinks by one value on each add.
        int max = isStar ? 500 : 50;
        if (cursor.getCount() > max) {
            cursor.moveToFirst();
            String deletestr = cursor.getString(cursor.getColumnIndex("value"));
            // With isStar true this also clears the star flag on the matching plain row before
            // deleting from the starred table.
            removeHistory(deletestr, type, isStar);
        }
        cursor.close();
        dbw.close();

    }

    /**
     * 入力履歴を削除する
     *
     * @param strng 文字列
     * @param type 入力種類 0:予定 1:場所 2:タスク
     * @param isStar スターを付けるか
     */
    public void removeHistory(String strng, int type, boolean isStar) {
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        ContentValues insertVals;
        Cursor cursor;

        // Unstarring keeps the plain row but sets its isStar to 0 and keeps its original time.
        if (isStar) {
            // 通常テーブルにあれば更新
            cursor = dbw.query(getTableName(type, false), new String[] {
                    "value", "isStar", "time"
            }, "value = ?", new String[] {
                strng
            }, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                insertVals = new ContentValues();
                insertVals.put("value", strng);
                insertVals.put("isStar", 0);
                insertVals.put("time", cursor.getInt(cursor.getColumnIndex("time")));
                dbw.update(getTableName(type, false), insertVals, "value = ?", new String[] {
                    strng
                });
            }
            cursor.close();
        }

        // Deletes every row with that exact value from the starred table when isStar is true,
        // otherwise from the plain table. A value that is not present changes nothing.
        dbw.delete(getTableName(type, isStar), "value = ?", new String[] {
            strng
        });
        dbw.close();
    }

    /**
     * テーブル名の取得 引数からテーブル名を返す
     *
     * @param type 入力種類 0:予定 1:場所 2:タスク
     * @param isStar スター付きのテーブルか
     * @return String テーブル名を返す
     */
    public static String getTableName(int type, boolean isStar) {
        // Types 0 and 1 map to title and place; any other number, not only 2, maps to task.
        if (isStar) {
            return type == 0 ? "title_star" : type == 1 ? "place_star" : "task_star";
        } else {
            return type == 0 ? "title" : type == 1 ? "place" : "task";
        }
    }

    /**
     * 時間取得
     *
     * @return int 2010年を起点とした現在時刻の概算秒数
     */
    public static int currentTimeValue() {
        Time time = new Time();
        time.setToNow();
        // Approximates seconds counted from year 2010, using 365-day years, 30-day months, Time's
        // zero-based month and one-based day. One year past the base, month index 0, day 1 at
        // midnight gives 31536000 + 0 + 86400 = 31622400.
        int i = (time.year - 2010) * 60 * 60 * 24 * 365;
        i += time.month * 60 * 60 * 24 * 30;
        i += time.monthDay * 60 * 60 * 24;
        i += time.hour * 60 * 60;
        i += time.minute * 60;
        i += time.second;

        return i;
    }

    /**
     * 内部DB保存アイテムクラス
     *
     */
    public static final class HistoryItem {
        public String value;
        public boolean isStar;
    }

    /**
     * DBヘルパークラス
     *
     */
    public final class InputHistoryDbHelper extends SQLiteOpenHelper {
        public InputHistoryDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All six tables share one schema: an autoincrement _id, the text value, an isStar
            // flag and a time from currentTimeValue. value has no unique constraint.
            db.execSQL("CREATE TABLE IF NOT EXISTS place (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, "
                    + " isStar INT, " + " time INT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS title (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, "
                    + " isStar INT, " + " time INT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS task (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, "
                    + " isStar INT, " + " time INT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS place_star (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, "
                    + " isStar INT, " + " time INT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS title_star (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, "
                    + " isStar INT, " + " time INT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS task_star (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, "
                    + " isStar INT, " + " time INT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // バージョン1のみのため何もしない
        }
    }

    /** 内部DBヘルパー */
    public final InputHistoryDbHelper dbHelper;
}
