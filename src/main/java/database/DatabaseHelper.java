/*
 * SQLCipher open helper that creates its one table on first open; the constructor fixes the file
 * name and version 1.
 */
package database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher helper of the SDK, so the database must be opened with the key. It keeps one row per
 * device address: the register id the device gave and whether the phone is registered with it.
 * The file is its own: PairedDeviceDbHelper's file at version 1 would never get this table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The table has no primary key or unique constraint, so the schema itself does not stop two
     * rows for one mac.
     */
    private static final String CREATED = "create table device_register_db(" +
            "mac text," +
            "register_id blob," +
            "has_register integer)";

    public DatabaseHelper(Context context) {
        // With version 1, onCreate runs once on a new file and onUpgrade is not called while the
        // version stays 1.
        super(context, "GARMEVIK_REGISTER", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATED);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
