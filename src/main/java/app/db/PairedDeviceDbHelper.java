/*
 * Opens a SQLCipher database at schema version 1 and, on first creation, makes two tables.
 * paired_device_db holds per-device rows by MAC with name, password, type, bt_name and
 * has_register columns, and userid_db links a MAC to a user ID and name. Callers pass the
 * encryption key when they open it, as DeviceListAdapter does.
 */
package app.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class PairedDeviceDbHelper extends SQLiteOpenHelper {
    //存储已配对设备信息
    private static final String CREATED = "create table paired_device_db(" +
            "id integer primary key autoincrement," +
            "mac string," +
            "name string," +
            "password string," +
            "type string," +
            "bt_name string,"+
            "has_register integet)";

    //用户ID与MAC关系表
    private static final String CREATED_USERS = "create table userid_db(" +
            "id integer primary key autoincrement," +
            "mac string," +
            "userid string,"+
            "name string)";

    public PairedDeviceDbHelper(Context context) {
        // The null argument selects the default cursor factory; onCreate runs only when the
        // database file does not exist yet.
        super(context, "GARMEVIK_PRO_API", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATED);
        sqLiteDatabase.execSQL(CREATED_USERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
