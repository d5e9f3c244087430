/*
 * Keeps one SQLite table that maps each file name to an integer info value, defaulting to 0. The
 * constructor opens the database once, so the table is created when the helper is built. Each
 * query method then reopens the database, reads or writes, and closes it before returning.
 * addItemInfo checks isItemPresent first so it inserts only new names, and getItemInfo reads the
 * value back, falling back to 0 when no usable row exists.
 */
package com.zalrefen.audiotrimmer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "audiotrimmer.db";
    public static final String TABLE_NAME = "file_info_table";
    public static final int DATABASE_VERSION = 1;
    /**
     * Both column names end in a space, and that space is carried into every statement and
     * ContentValues key built from them.
     */
    public static final String COLUMN_FILENAME = "FILENAME ";
    public static final String COLUMN_FILEINFO = "FILEINFO ";
    public static final int ITEM_INFO_DEFAULT = 0x00;
    private static final String TAG = "DATBASEHELPER";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here makes SQLiteOpenHelper run onCreate on first use, so the table
        // exists before any other method touches it.
        this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // FILENAME is the primary key, so a name can be stored only once. FILEINFO defaults to 0,
        // the same value as ITEM_INFO_DEFAULT.
        String query = "CREATE TABLE file_info_table ( FILENAME  TEXT PRIMARY KEY,FILEINFO  INT DEFAULT 0)";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards every stored row, and onCreate rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void removeItem(String recordName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("file_info_table", "FILENAME  = ?", new String[]{recordName});
        // Each method closes the database it opened, and the next call reopens it through
        // getWritableDatabase.
        db.close();
    }

    public ArrayList<String> getList() {
        ArrayList<String> fileList = new ArrayList<String>();
        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        while (cursor.moveToNext()) {
            // Column 0 is FILENAME, so the list holds only names, in query order. An empty table
            // gives an empty list.
            fileList.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return fileList;
    }

    public boolean isItemPresent(String recordName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String checkQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_FILENAME + " = ?";
        Cursor cursor = db.rawQuery(checkQuery, new String[]{recordName});
        boolean flag = cursor.getCount() > 0;

        cursor.close();
        db.close();
        return flag;
    }


    public int getItemInfo(String recordName) {
        int recInfo = ITEM_INFO_DEFAULT;
        Log.e(TAG,"FileName "+ recordName);
        SQLiteDatabase db = this.getWritableDatabase();
        String checkQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_FILENAME + " = ?";
        Cursor cursor = db.rawQuery(checkQuery, new String[]{recordName});

        if (cursor == null || cursor.getCount() <= 0) {
            recInfo = ITEM_INFO_DEFAULT;
            Log.e(TAG,"Failed to retrieve");
            cursor.close();
            db.close();
            return recInfo;
        }

        /**  Read from 1st row **/
        if (cursor.moveToFirst())
        {
            // Column 1 is FILEINFO, read as text and parsed, so a stored 5 returns 5.
            recInfo = Integer.parseInt(cursor.getString(1));
            Log.e(TAG,"GetInfo DB "+ recInfo);
        }
        else
        {
            cursor.close();
            db.close();
            return ITEM_INFO_DEFAULT;
        }

        // Negative values are clamped, so a stored -3 returns 0, the same result as a missing
        // name.
        if (recInfo < 0)
            recInfo = ITEM_INFO_DEFAULT;

        cursor.close();
        db.close();
        return recInfo;
    }

    public void addItemInfo(String recordName, int value) {

        // An existing name is left as it is, so a second call with a different value does not
        // change the stored value.
        if(!isItemPresent(recordName)) {

            // The insert goes through HomeActivity.mATDb's database rather than this instance's.
            SQLiteDatabase db = HomeActivity.mATDb.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_FILENAME, recordName);
            values.put(COLUMN_FILEINFO, value);

            db.insert(TABLE_NAME, null, values);
            db.close();
        }
    }
}
