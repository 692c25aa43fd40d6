/*
 * Pattern lock screen: it loads the saved pattern from preferences and closes when the drawn
 * pattern matches or when no pattern is saved. After three wrong patterns in a row it opens an
 * error dialog and resets the count. The back key opens the home screen, and onBackPressed
 * finishes every activity in the activity stack. Each resume turns off the lock and checks
 * Bluetooth.
 */
package com.albevo.garmevik.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.albevo.garmevik.R;
import com.albevo.garmevik.ble.BleServiceConnection;
import com.albevo.garmevik.dialog.PatternErrorDialog;
import com.albevo.garmevik.view.LocusPassWordView;

import g0.ActivityStack;
import g0.BaseActivity;

import util.DialogFactory;

/**
 * 密码锁启动页
 */
public class LockActivity extends BaseActivity {
    /**
     * Wrong attempts in a row; it resets to 0 after the third.
     */
    private int count;
    private LocusPassWordView mLocusPassWordView;
    private SharedPreferences sp;
    private LinearLayout mainLayout;
    /**
     * If the adapter is off, it asks the adapter to turn on. If it is already on and a service is
     * bound, the current link is dropped. With no adapter, nothing happens.
     */
    private void checkBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && BleServiceConnection.service != null) {
            BleServiceConnection.service.disconnect();
        }
    }
    @Override
    public void onBackPressed() {
        ActivityStack.getInstance().finishAll();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_lock);
        mainLayout = (LinearLayout) findViewById(R.id.lay_main);
        mainLayout.setPadding(0, DialogFactory.getStatusBarHeight(this), 0, DialogFactory.getNavigationBarHeight(this));
        sp = getSharedPreferences("sp_garmevik_api", MODE_PRIVATE);
        mLocusPassWordView = (LocusPassWordView) this.findViewById(R.id.mLocusPassWordView);
        // An empty default means no pattern is saved, and then any drawn pattern closes the
        // screen.
        mLocusPassWordView.setPassword(sp.getString("lock_psd", ""));

        mLocusPassWordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {

            @Override
            public void onComplete(String password) {

                // Failures are counted only while a pattern is expected. A matching pattern, or any
                // pattern when none is expected, closes this screen.
                if (!mLocusPassWordView.verifyPassword(password)
                        && !mLocusPassWordView.isPasswordEmpty()) {
                    count++;
                    // Example: wrong patterns 1 and 2 show a toast; the third opens
                    // PatternErrorDialog and resets the count to 0.
                    if (count > 2) {
                        mLocusPassWordView.clearPassword();
                        count = 0;
                        startActivity(new Intent(LockActivity.this, PatternErrorDialog.class));
                    } else {
                        Toast.makeText(LockActivity.this, getResources().getString(R.string.pattern_error), Toast.LENGTH_SHORT).show();
                        mLocusPassWordView.clearPassword();
                    }

                } else {
                    mLocusPassWordView.clearPassword();
                    finish();
                }

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The drawn pattern is cleared before the home screen opens, so no partial pattern
            // remains when the user returns.
            mLocusPassWordView.clearPassword();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Lock is turned off while this screen is up, then Bluetooth is checked on every resume.
        setCanLock(false);
        checkBluetooth();
    }
}
