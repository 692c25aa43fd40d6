/*
 * Shows a reconnect screen while the device link is down and keeps retrying until the link
 * returns, the user leaves, or errors pile up. A one-second timer counts idle seconds and, past
 * six, has the BLE service disconnect and connect again. Any status, error or services-discovered
 * broadcast resets that count. Discovery sends command 8 once per forced reconnect, and status 8
 * from the Garmevik listener ends the screen with RESULT_FIRST_USER. Every exit path calls
 * closeAll before finish, so the timer, listener, receivers and the other pairing dialogs are torn
 * down together.
 */
package com.albevo.garmevik.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import app.ble.receiver.GattEventReceiver;
import g0.AppConfig;
import g0.BaseActivity;
import app.callback.DeviceCallback;
import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.ble.BleServiceConnection;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DisconnectDialog extends BaseActivity implements View.OnClickListener, DeviceCallback {

    private Button exitButton;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Starting at 4 instead of 0 makes the first forced reconnect come early: the timer's first
     * tick is immediate, so ticks take it to 5, 6 and then 7 about two seconds after start, which
     * passes the limit of 6.
     */
    private int idleSeconds = 4;
    /**
     * Allows one command 8 per connection attempt. The discovery branch clears it and only the
     * timer's forced reconnect sets it again, so repeated discovery broadcasts do not resend. It
     * starts true so the first discovery after opening does send.
     */
    private boolean needReconnect = true;
    private GattEventReceiver bluetoothReceiver;

    /**
     * Counts onError calls for the life of this screen and is never reset, so the fourth error
     * overall ends the screen.
     */
    private int failCount = 0;

    public static DisconnectDialog current;

    /**
     * Home and screen-off set result 300 and fall through to closeAll and finish.
     * Services-discovered only resets the idle count and may send command 8. The other registered
     * actions return early and are ignored.
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // home键广播
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                System.out.println("home休眠");
                DisconnectDialog.this.setResult(300);
                Garmevik.getInstance().removeGarmevikListener(DisconnectDialog.this);
                // closeAll unregisters both receivers again right after this; the try blocks
                // absorb the exception Android throws when a receiver is no longer registered.
                try {
                    unregisterReceiver(bluetoothReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    unregisterReceiver(systemReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // 锁屏广播
            else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                System.out.println("锁屏休眠");
                DisconnectDialog.this.setResult(300);
            } else if ("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // A null or empty stored address leaves needReconnect set, so a later discovery
                // can still try.
                if (needReconnect && AppConfig.deviceAddress != null && !"".equals(AppConfig.deviceAddress)) {
                    needReconnect = false;
                    if (AppConfig.type == 0) {
                        Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    } else {
                        Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    }
                }
                // Discovery shows that the link is alive, so the idle count restarts and the
                // screen stays open waiting for status 8.
                idleSeconds = 0;
                return;
            } else {
                return;
            }
            closeAll();
            DisconnectDialog.this.finish();

        }
    };

    /**
     * Shared teardown that runs on every exit and again from onDestroy, so each step must tolerate
     * repeats: stopTimer checks for null, and the unregister calls swallow the exception for a
     * receiver already removed. Clearing current drops the static reference set in onCreate.
     */
    private void closeAll() {
        stopTimer();
        Garmevik.getInstance().removeGarmevikListener(this);
        if (DeleteUserDialog.instance != null) {
            DeleteUserDialog.instance.finish();
        }
        if (PWErrorDialog.instance != null) {
            PWErrorDialog.instance.finish();
        }
        if (InputPWDialog.instance != null) {
            InputPWDialog.instance.finish();
        }

        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {

        }
        try {
            unregisterReceiver(systemReceiver);
        } catch (Exception e) {
        }
        current = null;
    }

    /**
     * The timer and task are created only when absent, so a second call does not start a second
     * counter. The task runs on the Timer's background thread every 1000 ms, starting at once.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    idleSeconds++;
                    // 超过6秒无响应则断开并重新连接
                    if (idleSeconds > 6) {
                        // The count restarts from 0 after a forced reconnect, so later retries
                        // come every seven ticks (about 7 s, then 14 s) unless a callback resets
                        // it.
                        needReconnect = true;
                        if (BleServiceConnection.service != null) {
                            BleServiceConnection.service.disconnect();
                            BleServiceConnection.service.connect(AppConfig.deviceAddress);
                        }
                        idleSeconds = 0;
                    }
                }
            };

            if (timer != null) {
                timer.schedule(timerTask, 0, 1000);

            }
        }
    }

    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onFingers(String address, String deviceName, List<DevicePacket> fingers) {
    }

    /**
     * Any status counts as activity. Only status 8 ends the screen, with RESULT_FIRST_USER, which
     * differs from the RESULT_OK of a user exit and the 300 of sleep.
     */
    @Override
    public void onStatus(String address, String deviceName, int status) {
        idleSeconds = 0;
        if (status == 8) {
            System.out.println("重新连接上了");
            Toast.makeText(this, getResources().getString(R.string.bt_reconnect_succeed), Toast.LENGTH_SHORT)
                    .show();
            setResult(RESULT_FIRST_USER);
            closeAll();
            DisconnectDialog.this.finish();
        }
    }

    @Override
    public void onSettings(String address, String deviceName, DeviceSettings settings) {

    }

    /**
     * Errors 1 to 3 resend command 8 with the stored address and password. The fourth shows a
     * toast and ends with RESULT_OK, the same code the exit button uses.
     */
    @Override
    public void onError(String address, String deviceName, int error) {
        idleSeconds = 0;
        failCount++;
        if (failCount > 3) {
            Toast.makeText(this, getResources().getString(R.string.bt_reconnect), Toast.LENGTH_SHORT)
                    .show();
            setResult(RESULT_OK);
            closeAll();
            DisconnectDialog.this.finish();
        } else {
            Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
        }

    }

    @Override
    public void onText(String address, String deviceName, String text) {

    }

    @Override
    public void onLogs(String address, String deviceName, List<DeviceStatus> logs) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 退出
            case R.id.exit_btn:
                // Exit drops the link through the BLE service when one is bound, then returns
                // RESULT_OK.
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                setResult(RESULT_OK);
                closeAll();
                DisconnectDialog.this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Registers the GATT receiver, the Garmevik listener and the system receiver that closeAll
     * later removes. The timer starts here, so the first reconnect attempt comes about two seconds
     * after opening even if no broadcast arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_disconnect);
        current = this;

        bluetoothReceiver = new GattEventReceiver();
        registerReceiver(bluetoothReceiver, GattEventReceiver.createIntentFilter());

        exitButton = (Button) findViewById(R.id.exit_btn);
        exitButton.setOnClickListener(this);

        startTimer();
        Garmevik.getInstance().addGarmevikListener(this);

        IntentFilter filter = new IntentFilter(
                "android.bluetooth.device.action.FOUND");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(systemReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        closeAll();
        super.onDestroy();

    }

    /**
     * Back repeats the exit button's path; closeAll finishes the other dialogs as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (BleServiceConnection.service != null) {
                BleServiceConnection.service.disconnect();
            }
            setResult(RESULT_OK);
            if (DeleteUserDialog.instance != null) {
                DeleteUserDialog.instance.finish();
            }
            if (PWErrorDialog.instance != null) {
                PWErrorDialog.instance.finish();
            }
            if (InputPWDialog.instance != null) {
                InputPWDialog.instance.finish();
            }
            closeAll();
            DisconnectDialog.this.finish();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCanLock(false);
    }
}
