/*
 * Stores string settings as key-value rows in a single SQLite table, with booleans kept as the
 * text true or false. Reads query by key and return the first matching row's value, or the
 * caller's default if there is none. setStringProperty updates every row with the key and inserts
 * a row only when none was updated. The database opens lazily through getReadableDatabase or
 * getWritableDatabase, which runs onCreate on first use and onUpgrade when the version number
 * rises.
 */
package com.zenmedor.arielacore.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

public class DBSettings extends SQLiteOpenHelper {

    private static final String TAG = Utils.makeTAG(DBSettings.class);
    public static final String DB_NAME = "ArielaSettings.db";
    public static final String COMMON_DB_NAME = "CommonSettings.db";

    private static final String SETTINGS_TABLE = "settings";
    private static final String _ID = "_id";
    private static final String PROPERTY = "property";
    private static final String PROPERTY_VALUE = "value";


    public DBSettings(Context context, String databaseName) {
        // A null or empty name falls back to ArielaSettings.db. The schema version is 2, and
        // raising it makes onUpgrade run on existing files.
        super(context, (TextUtils.isEmpty(databaseName)) ? DB_NAME : databaseName, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade drops the whole table and recreates it empty, so every stored setting is lost
        // on any version increase.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
        onCreate(sqLiteDatabase);
    }

    private boolean addProperty(SQLiteDatabase db, String key, boolean value) {
        return addProperty(db, key, String.valueOf(value));
    }

    /**
     * Inserts only when no row holds the key yet and returns false for an existing key, so it
     * never overwrites. The caller supplies the already-open database.
     */
    private boolean addProperty(SQLiteDatabase db, String key, String value) {
        Cursor cursor = db.query(SETTINGS_TABLE,
                null,
                PROPERTY + "=?",
                new String[] {key},
                null,
                null,
                null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return false;
            }
        }
        ContentValues values = new ContentValues();
        values.put(PROPERTY, key);
        values.put(PROPERTY_VALUE, value);
        long item = db.insert(SETTINGS_TABLE, null, values);
        return item > 0;
    }

    private String getProperty(SQLiteDatabase db, String key, String defaultValue) {
        Cursor cursor = db.query(SETTINGS_TABLE,
                null,
                PROPERTY + "=?",
                new String[] {key},
                null,
                null,
                null);
        if (cursor == null) {
            Log.e(TAG, "getProperty: failed to find property key = " + key);
            return defaultValue;
        }
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(PROPERTY_VALUE);
            if (index != -1) {
                defaultValue = cursor.getString(index);
            }
        }
        cursor.close();
        return defaultValue;
    }


    /**
     * When several rows share the key, the value of whichever row the cursor returns first wins.
     * With no matching row, the default comes back unchanged.
     */
    public String getStringProperty(String key, String defaultValue) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(SETTINGS_TABLE,
                null,
                PROPERTY + "=?",
                new String[] {key},
                null,
                null,
                null);
        if (cursor == null) {
            Log.e(TAG, "getStringProperty: failed to find property key = " + key);
            return defaultValue;
        }
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(PROPERTY_VALUE);
            if (index != -1) {
                defaultValue = cursor.getString(index);
            }
        }
        cursor.close();
        if (Utils.DEBUG) Log.d(TAG, "getStringProperty: key = " + key + " value = " + defaultValue);
        return defaultValue;
    }

    /**
     * Inserts without checking for the key, so a second call adds a duplicate row.
     * SQLiteDatabase.insert returns -1 on failure, for example a null value against the not-null
     * column, which yields false.
     */
    public boolean insertStringProperty(String key, String value) {
        if (Utils.DEBUG) Log.d(TAG, "insertStringProperty: key = " + key + " value = " + value);
        ContentValues values = new ContentValues();
        values.put(PROPERTY, key);
        values.put(PROPERTY_VALUE, value);
        SQLiteDatabase db = this.getWritableDatabase();
        long updated = db.insert(SETTINGS_TABLE, null, values);
        if (Utils.DEBUG) Log.d(TAG, "insertStringProperty: Updated: " + updated + " rows");
        return (updated > 0);
    }

    public boolean setStringProperty(String key, String value) {
        if (Utils.DEBUG) Log.d(TAG, "setStringProperty: key = " + key + " value = " + value);
        ContentValues values = new ContentValues();
        values.put(PROPERTY_VALUE, value);
        SQLiteDatabase db = this.getWritableDatabase();
        long updated = db.update(SETTINGS_TABLE, values, PROPERTY + " = ?",
            new String[] { key });
        if (Utils.DEBUG) Log.d(TAG, "setStringProperty: Updated: " + updated + " rows");
        // Zero updated rows means the key is absent, so the value is inserted instead. A key with
        // duplicate rows gets all of them set to the same value.
        if (updated == 0) {
            return insertStringProperty(key, value);
        } else {
            return updated > 0;
        }
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        boolean res;
        String result = getStringProperty(key, String.valueOf(defaultValue));
        // Boolean.valueOf yields true only for the text true in any letter case, so a stored value
        // such as 1 or yes reads as false even when defaultValue is true.
        res = Boolean.valueOf(result);
        return res;
    }

    public boolean setBooleanProperty(String key, boolean value) {
        return setStringProperty(key, String.valueOf(value));
    }

    private void createTable(SQLiteDatabase sqLiteDatabase) {
        // The value column is written literally and must stay equal to PROPERTY_VALUE, which every
        // query and insert uses. Both text columns reject null.
        sqLiteDatabase.execSQL("CREATE table IF NOT EXISTS " + SETTINGS_TABLE + "(" +
                _ID + " integer primary key autoincrement, " +
                PROPERTY + " text not null, " +
                "value" + " text not null" +
                ");");
        if (Utils.DEBUG) {
            Log.d(TAG, "table created!");
        }
    }
}
