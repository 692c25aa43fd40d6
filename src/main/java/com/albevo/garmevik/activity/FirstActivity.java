/*
 * Splash screen: after 2 s it asks for Bluetooth permissions, and once they are granted it picks
 * the next screen from saved preferences. On first run it shows a tips image and a button that
 * leads to the welcome screen. Otherwise it loads the saved address, type and password and moves
 * on at once. Denial shows a retry dialog that asks again, and onDestroy cancels the delayed
 * request.
 */
package com.albevo.garmevik.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.albevo.garmevik.R;
import com.garmevik.sdk.core.Garmevik;

import app.db.PairedDeviceDbHelper;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 初始页
 */
public class FirstActivity extends Activity implements PermissionCallback {
    private Button btn;
    private Intent intent;
    private ImageView img;
    private SharedPreferences sp;
    private final Handler handler = new Handler();
    /**
     * Uses the intent built by startNextActivity; the button that calls this is made visible only
     * after that intent is set.
     */
    private void doNext() {
        startActivity(intent);
        finish();
    }
    private void startNextActivity() {
        sp = getSharedPreferences("sp_garmevik_api", MODE_PRIVATE);
        // A missing key counts as first run.
        boolean isFirst = sp.getBoolean("isFirst", true);
        if (!isFirst) {
            String address = sp.getString("address", "");
            // -1 marks a type that was never saved.
            int type = sp.getInt("type", -1);
            // The password is kept only in the encrypted paired-device database, in the row of
            // the address.
            String password = "";
            PairedDeviceDbHelper dbHelper = new PairedDeviceDbHelper(this);
            SQLiteDatabase database = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
            Cursor cursor = database.query("paired_device_db", new String[]{"password"}, "mac=?",
                    new String[]{address}, null, null, null);
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                password = cursor.getString(0);
            }
            cursor.close();
            database.close();
            dbHelper.close();
            intent = new Intent();
            intent.putExtra("password", password);
            intent.putExtra("address", address);
            intent.putExtra("type", type);
            intent.putExtra("isAuto", true);
            System.out.println("address=" + address);
            System.out.println("type=" + type);
            System.out.println("password=***");
            // The lock flag is checked first. Next, a missing address, type or password sends the
            // user to the device list with isBoot. Only a complete record goes to the main screen.
            // Example: address saved, type 2 and an empty password lead to DeviceListActivity.
            if (sp.getBoolean("isLock", false))
                intent.setClass(FirstActivity.this, WelcomeLockActivity.class);
            else if (address.equals("") || type == -1 || password.equals("")) {
                intent.putExtra("isBoot", true);
                intent.setClass(FirstActivity.this, DeviceListActivity.class);
            } else
                intent.setClass(FirstActivity.this, MainActivity.class);

        } else {
            intent = new Intent();
            intent.setClass(FirstActivity.this, WelcomeActivity.class);
        }
        // Reads isFirst again; on first run the screen waits for the button instead of leaving at
        // once.
        if (sp.getBoolean("isFirst", true)) {
            img.setImageResource(R.mipmap.splash_tips);
            btn.setVisibility(View.VISIBLE);
        } else {
            doNext();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_first);
        btn = (Button) findViewById(R.id.btn_welcome_next);
        img = (ImageView) findViewById(R.id.img_bg);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doNext();
            }
        });

        // 延迟2秒后请求权限
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothPermissions.requestPermissions(FirstActivity.this, FirstActivity.this);
            }
        }, 2000);
    }
    @Override
    public void onGranted() {
        // Preferences and the database are read only after permissions are granted.
        startNextActivity();
    }
    @Override
    public void onDenied(String message) {
        // The retry dialog reports back through onRetry, which requests the permissions again.
        BluetoothPermissions.showRetryDialog(message, this);
    }
    @Override
    public void onRetry() {
        BluetoothPermissions.requestPermissions(FirstActivity.this, this);
    }

    @Override
    protected void onDestroy() {
        // The delayed permission request must not run on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to BluetoothPermissions, which calls onGranted or onDenied on this
        // activity.
        BluetoothPermissions.handlePermissionResult(FirstActivity.this, FirstActivity.this,
                requestCode, permissions, grantResults);
    }
}
