/*
 * Each method returns what the wrapped Android database returns for the same arguments, so
 * results, exceptions and the file format are those of plain Android SQLite, not SQLCipher.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (an encrypted
 * SQLite database). SQLCipher's native library exists only for Android devices, so this one
 * hands each call on to an android.database.sqlite.SQLiteDatabase and keeps the data
 * unencrypted. It has only the members the app calls.
 */
public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * SQLCipher loads its native libraries here; the stand-in has none to load.
     */
    public static void loadLibs(Context context) {
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }
}
