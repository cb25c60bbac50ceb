/*
 * Reads every birthday event from the device contacts and groups contact names by month and day.
 * loadBirthdays queries the contacts data table and parses each start date, which can be in one of
 * several text formats. It files each name under a key of month times 100 plus day in a TreeMap,
 * so the keys iterate from January to December. getBirthdaysOn fills the static cache on first
 * use, or again whenever the cache is empty, and then answers lookups for a single key from it.
 */
package app.birthday;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import logging.Logger;

public final class BirthdayLoader
{
    /**
     * Raw map from an Integer month-day key to a List of names, shared by every caller of
     * getBirthdaysOn and filled there under its class lock.
     */
    public static TreeMap birthdayCache = null;
    /**
     * The column order fixes the indexes read below: index 1 is the display name and index 2 is
     * the event start date.
     */
    public static final String[] projection = {
            ContactsContract.Data._ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Event.START_DATE,
    };

    public static TreeMap loadBirthdays(Context context)
    {
        TreeMap result = new TreeMap();
        Cursor c = null;

        // These values bind in order to the two placeholders, so only contact events whose type is
        // birthday are returned.
        String[] eventSelectionArgs = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)};
        try{
            // Rows are sorted by start date text and then by name, so names that share a day are
            // added to their list in that order.
            c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    projection,
                    ContactsContract.Data.MIMETYPE + " = ? "
                            + " AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = ? ",
                    eventSelectionArgs,
                    ContactsContract.CommonDataKinds.Event.START_DATE + " ASC, "
                            + ContactsContract.Data.DISPLAY_NAME + " ASC ");
        }
        catch(SQLiteException e){
            // On a query failure the cursor stays null and an empty map is returned, which
            // getBirthdaysOn treats as an unfilled cache.
            e.printStackTrace();
        }

        if(c != null){
            while(c.moveToNext()) {
                // Get values
                String name = c.getString(1);
                String birthdayString = c.getString(2);
                c.getPosition();

                // Check name & birthday
                if(TextUtils.isEmpty(name)){
                    Logger.warn("BirthdayProvider", "[WARNING]_getBirthdays() Name is null.");
                    continue;
                }
                if(TextUtils.isEmpty(birthdayString)){
                    Logger.warn("BirthdayProvider", "[WARNING]_getBirthdays() Birthday is null.");
                    continue;
                }

                // Parse birthday
                String month = "";
                String day = "";
                // Formats are tried in order and the first match wins; the key depends only on
                // month and day, so a year is never needed.
                if(birthdayString.matches("\\d{4}\\-\\d{1,2}\\-\\d{1,2}")){ // YYYY-MM-DD
                    String[] birthdayPart = birthdayString.split("-");
                    String year = birthdayPart[0];
                    month = birthdayPart[1];
                    day = birthdayPart[2];
                }
                else if(birthdayString.matches("\\d{2}\\-\\d{1,2}\\-\\d{1,2}")){
                    String[] birthdayPart = birthdayString.split("-");
                    String year = birthdayPart[0];
                    month = birthdayPart[1];
                    day = birthdayPart[2];
                }
                else if(birthdayString.matches("\\-\\-\\d{1,2}\\-\\d{1,2}")){              // --MM-DD
                    String[] birthdayPart = birthdayString.substring(2).split("-");
                    month = birthdayPart[0];
                    day = birthdayPart[1];
                }
                else if(birthdayString.matches("\\d{8}")){        // YYYYMMDD
                    String year = birthdayString.substring(0,4);
                    month = birthdayString.substring(4,6);
                    day = birthdayString.substring(6,8);
                }
                else if(birthdayString.matches("\\d{4}/\\d{1,2}/\\d{1,2}")){ // YYYY/MM/DD
                    String[] birthdayPart = birthdayString.split("/");
                    String year = birthdayPart[0];
                    month = birthdayPart[1];
                    day = birthdayPart[2];
                }
                else if(birthdayString.matches("\\d{1,2}/\\d{1,2}/\\d{4}")){ // MM/DD/YYYY
                    String[] birthdayPart = birthdayString.split("/");
                    month = birthdayPart[0];
                    day = birthdayPart[1];
                    String year = birthdayPart[2];
                }
                else if(birthdayString.matches("\\d{1,2}/\\d{1,2}")){
                    // Month and day with no year, so "3/7" gives month 3 and day 7.
                    String[] birthdayPart = birthdayString.split("/");
                    month = birthdayPart[0];
                    day = birthdayPart[1];
                }
                else if(birthdayString.matches("(0000)\\-\\d{1,2}\\-\\d{1,2}")){
                    String[] birthdayPart = birthdayString.split("-");
                    String year = birthdayPart[0];
                    month = birthdayPart[1];
                    day = birthdayPart[2];
                }
                else if(birthdayString.matches("(0000)\\d{4}")){
                    String year = birthdayString.substring(0,4);
                    month = birthdayString.substring(4,6);
                    day = birthdayString.substring(6,8);
                }
                else {
                    // Dates in none of the listed formats are skipped with only a warning.
                    Logger.warn("BirthdayProvider", "[WARNING]_getBirthdays() invalid format.");
                    continue;
                }

                // get Key
                int dateInt = Integer.parseInt(String.format("%02d%02d", Integer.parseInt(month), Integer.parseInt(day)));

                // Make result list
                List list;
                // The key packs month and day: "1990-3-7" becomes "0307" through %02d%02d and so
                // 307, and "--12-25" becomes 1225; names that share a key are appended to one
                // list.
                if(result.containsKey(dateInt)){
                    list = (List)result.get(dateInt);
                }
                else{ // 'dateInt' is new entry.
                    list = new ArrayList();
                    result.put(dateInt, list);
                }
                list.add(name);
            }
            c.close();
        }

        return result;
    }

    /**
     * The date argument uses the same month*100+day form, for example 1225 for December 25. The
     * method is synchronized on the class so that only one thread fills the cache. An empty cache
     * is reloaded on every call, so a device with no birthdays queries the contacts each time.
     */
    synchronized static public List<String> getBirthdaysOn(Context context, int date){
        if(birthdayCache == null || birthdayCache.isEmpty()) {
            birthdayCache = loadBirthdays(context);
        }

        if(birthdayCache.containsKey(date)) {
            return (List<String>) birthdayCache.get(date);
        }
        else {
            // Days without birthdays get a new empty list rather than null.
            return new ArrayList<String>();
        }
    }

}
