/*
 * Stores string pairs in one table, with the key as primary key, opened lazily through
 * SQLiteOpenHelper. Get, put and remove match keys exactly; the query and count methods match them
 * with LIKE. Every method that touches the database is synchronized on the instance, and the
 * one-argument query overload delegates to one, so calls from several threads run one at a time.
 */
package com.dralatec.keeva;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

/**
 * A key-value store in a database in the app's private storage. A query is an SQL LIKE pattern on the keys.
 */
public final class Keeva {

    private static final String TAG = "Keeva";
    private static final String TABLE = "entries";

    private final SQLiteOpenHelper helper;

    /**
     * @param separator separator of the keys' parts as the caller builds them; the store keeps keys whole.
     */
    public Keeva(Context context, String dbName, String separator) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (k TEXT PRIMARY KEY, v TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized void putForNonEncryptedKey(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        // CONFLICT_REPLACE replaces the row of an existing key, so each key holds one value.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        debug("put " + key);
    }

    public synchronized String getForNonEncryptedKey(String key) {
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"v"}, "k = ?",
                new String[]{key}, null, null, null)) {
            // An absent key gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public synchronized void removeForNonEncryptedKey(String key) {
        helper.getWritableDatabase().delete(TABLE, "k = ?", new String[]{key});
        debug("remove " + key);
    }

    public HashMap<String, String> getForNonEncryptedQuery(String query) {
        return getForNonEncryptedQuery(query, -1);
    }

    /**
     * @return the entries whose keys match the query, at most limit of them (all when limit is negative).
     */
    public synchronized HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        HashMap<String, String> result = new HashMap<>();
        // In LIKE, % matches any run of characters and _ matches one. Rows are ordered by key
        // before the limit applies, so a limit of 2 returns the two alphabetically first matches.
        // A negative limit passes null (no limit), and 0 returns nothing.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"k", "v"}, "k LIKE ?",
                new String[]{query}, null, null, "k", limit < 0 ? null : Integer.toString(limit))) {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return result;
    }

    public synchronized int countForNonEncryptedQuery(String query) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE k LIKE ?", new String[]{query})) {
            // COUNT(*) returns one row; the 0 only covers a cursor with no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private static void debug(String message) {
        if (KeevaConfig.logDebug) {
            Log.d(TAG, message);
        }
    }
}
