/*
 * Confirms removal of the paired devices passed as a serialized list in the "devices" extra, and
 * deletes their rows from the SQLCipher-encrypted paired-device table. If a removed device is the
 * one stored as current in shared preferences, its saved address, password, per-address password
 * entry and type are cleared as well. Success shows the OK layout and finishes after 1500 ms with
 * RESULT_OK. Any exception shows the error layout and finishes after 2000 ms with the cancelled
 * result set in onCreate.
 */
package com.albevo.garmevik.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;

import app.db.PairedDeviceDbHelper;
import app.model.DeviceInfo;

import g0.BaseActivity;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class UnpairDialog extends BaseActivity {

    private RelativeLayout tipsLayout;
    private RelativeLayout errorLayout;
    private RelativeLayout okLayout;

    private ImageView closeIcon;
    private Button unpairButton;
    private Intent intent;
    /**
     * Replaced in onCreate by the "devices" extra of the launching intent.
     */
    ArrayList<DeviceInfo> devices = new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * Static handle set in onCreate and cleared in onDestroy so other screens can finish this
     * dialog.
     */
    public static UnpairDialog instance = null;

    /**
     * Any message finishes the dialog; the delay keeps the result layout visible briefly before
     * closing.
     */
    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_unpaired);
        instance = this;
        intent = getIntent();
        devices = (ArrayList<DeviceInfo>) intent.getSerializableExtra("devices");
        closeIcon = (ImageView) findViewById(R.id.close);
        tipsLayout = (RelativeLayout) findViewById(R.id.tips_lay);
        errorLayout = (RelativeLayout) findViewById(R.id.unpair_error);
        okLayout = (RelativeLayout) findViewById(R.id.unpair_ok);
        unpairButton = (Button) findViewById(R.id.btn_unpair);
        // This preference file holds the current device's address, password and type.
        preferences = getSharedPreferences("sp_garmevik_api", Activity.MODE_PRIVATE);

        setResult(RESULT_CANCELED);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SQLiteOpenHelper deviceDbHelper = new PairedDeviceDbHelper(UnpairDialog.this);
                    // The paired-device database is encrypted and opened with the key supplied by
                    // the Garmevik SDK.
                    SQLiteDatabase db = deviceDbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
                    Cursor cursor = db.query("paired_device_db", null, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        // Each stored row is compared case-insensitively against every passed
                        // device's address; a match deletes the row by its id.
                        for (int i = 0; i < devices.size(); i++) {
                            if (cursor.getString(cursor.getColumnIndex("mac")).equalsIgnoreCase(devices.get(i).getAddress())) {
                                // Example: stored address "AA:BB:CC:DD:EE:FF" and row mac
                                // "aa:bb:cc:dd:ee:ff" match case-insensitively, so the
                                // current-device settings are cleared.
                                if (cursor.getString(cursor.getColumnIndex("mac")).equalsIgnoreCase(preferences.getString("address", ""))) {
                                    //如果取消配对的是当前正在使用的设备，就删除当前的
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // The password is also stored under a key equal to the device
                                    // address, so that entry is blanked too.
                                    editor.putString(preferences.getString("address", ""), "");// 删除密码
                                    editor.putString("address", "");// 删除地址
                                    editor.putString("password", "");// 删除密码
                                    editor.putInt("type", -1);// 删除当前配对的类型
                                    editor.commit();
                                    System.out.println("删除了当前的设备");
                                }
                                // The row is deleted by its id column rather than by mac.
                                db.delete("paired_device_db", "id=?", new String[]{cursor.getString(cursor.getColumnIndex("id"))});
                            }
                        }

                    }

                    cursor.close();
                    // 关闭资源
                    db.close();
                    deviceDbHelper.close();
                    // RESULT_OK marks a completed unpair (ControlFragment's request 103); the 0 set
                    // in onCreate covers closing without one.
                    setResult(RESULT_OK);
                    tipsLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    okLayout.setVisibility(View.VISIBLE);
                    dismissHandler.sendEmptyMessageDelayed(0, 1500);
                } catch (Exception e) {
                    tipsLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    okLayout.setVisibility(View.GONE);
                    dismissHandler.sendEmptyMessageDelayed(0, 2000);

                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Cleared so callers checking the static handle do not finish a destroyed dialog.
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
