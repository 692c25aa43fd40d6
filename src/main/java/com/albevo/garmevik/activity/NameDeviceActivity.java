/*
 * Lets the user rename a paired Bluetooth LE device, and keeps the link to it alive while the
 * screen is open. onResume registers the receivers and the SDK listener, then binds the BLE
 * service, starts a connection behind a loading dialog, or queries status on a live link. GATT
 * broadcasts and the onStatus and onError callbacks then set the shared flags deviceReady,
 * connecting, connectPending and inForeground, and a one-second timer reads them to resend command
 * 8 or poll with command 6. With AppConfig.type 0, saving writes the name straight into the
 * SQLCipher table paired_device_db; otherwise it sends command 12 and writes the table only when
 * status 12 comes back. Handler messages 1, 10 and 500 carry the delayed timeouts, resends and
 * disconnects, and onDestroy, the back paths and a confirmed rename all run cleanUp.
 */
package com.albevo.garmevik.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.ble.BleServiceConnection;
import com.albevo.garmevik.dialog.PWErrorDialog;
import com.albevo.garmevik.dialog.RegisterDialog;

import g0.AppConfig;
import g0.BaseActivity;
import app.callback.DeviceCallback;
import app.ble.receiver.GattEventReceiver;
import app.db.PairedDeviceDbHelper;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;
import app.protocol.DevicePacket;
import util.DialogFactory;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Receives device status and errors from the SDK singleton through DeviceCallback, but only while
 * onResume has added it as a listener and no dialog path has removed it again.
 */
public class NameDeviceActivity extends BaseActivity implements DeviceCallback {
    /**
     * Set only by the connect branch of onResume, then read and cleared when GATT services are
     * discovered, so each such connect sends command 8 once.
     */
    private boolean connectPending = false;
    /**
     * Cleared at the start of each onResume, when services are discovered and on either disconnect
     * broadcast; set by both connecting branches of onResume.
     */
    private boolean connecting = false;
    private GattEventReceiver bleReceiver;
    /**
     * Cleared by a home press, by onLockRequired and by a dialog result of 300. The query and
     * reconnect branches of onResume need it to be true, and message 500, status 7 and
     * onLockPending set it back.
     */
    private boolean inForeground = true;
    /**
     * Set by statuses 0, 8 and 12 and by a RESULT_OK from the register dialog. The timer polls
     * with command 6 only while this is true, and resends command 8 while it is false and data has
     * already arrived.
     */
    private boolean deviceReady = true;
    private RelativeLayout mainLayout;
    private boolean registerPending = false;
    private boolean exiting = false;
    private ImageView backImage;
    private String deviceName = "";
    /**
     * Counts the timer's one-second ticks. The timer resets it itself, and a rename click resets
     * it so that a resend or poll waits a full interval.
     */
    private int timeoutCounter = 0;
    private Timer timer;
    private TimerTask timerTask;
    private EditText nameInput;
    private Button completeButton;
    /**
     * Loading dialog shown while connecting, querying or renaming. Several paths replace it with a
     * new instance and cleanUp nulls it, so every use checks for null and for isShowing.
     */
    private Dialog pairingDialog;

    /**
     * Runs on the main thread. Message 1 is a timeout posted 8, 10 or 15 seconds ahead, and every
     * status or error callback removes it. Message 10 resends command 8, and message 500 drops the
     * link two seconds after a home press or screen-off.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Does anything visible only if the loading dialog is still up, which means no
                // callback arrived within the timeout.
                case 1:
                    //断开连接
                    if (pairingDialog != null && pairingDialog.isShowing()) {
                        pairingDialog.dismiss();
                        // Clears every pending message, including a queued resend (10) or
                        // disconnect (500), not just this timeout.
                        handler.removeCallbacksAndMessages(null);
                        Toast.makeText(NameDeviceActivity.this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                    }
                    clearQueue();
                    break;
                case 10:
                    Log.e("NameDeviceActivity", "handleMessage: resend pairing");
                    Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    break;
                case 500:
                    // Resets the shared state after the disconnect: dataReceived false,
                    // inForeground true and connecting already false, so the next onResume takes
                    // its connect branch.
                    BleServiceConnection.service.disconnect();
                    BleService.dataReceived = false;
                    deviceReady = false;
                    inForeground = true;
                    handler.removeCallbacksAndMessages(null);
                default:
                    break;
            }
        }
    };

    /**
     * Only the home and screen-off branches fall through to the end of onReceive and schedule
     * message 500. Every other action returns early, and registered actions with no branch of
     * their own reach the final else.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                //home键
                if (!inForeground) {
                    return;
                }
                inForeground = false;
                System.out.println("home休眠");
                // The timer and queues are stopped before command 7, so no poll or queued command
                // is sent after it.
                stopTimer();
                clearQueue();
                Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                //屏幕进入休眠
                if (!inForeground) {
                    return;
                }
                // Unlike the home branch, this branch leaves inForeground true, so every
                // screen-off sends command 7 again.
                stopTimer();
                System.out.println("锁屏休眠");
                clearQueue();
                Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //发现设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                return;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //蓝牙搜索结束
                System.out.println("搜索完成");
                return;
            } else if ("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                //找到GATT服务
                connecting = false;
                // startTimer does nothing if a task is already scheduled, so a rediscovery does
                // not add a second timer.
                startTimer();
                // connectPending is set only by the connect in onResume. Command 8 goes out at
                // once when type is 0, otherwise 800 ms later via message 10. Clearing the
                // flag stops a later rediscovery from sending it again.
                if (connectPending) {
                    // With type 0, command 8 is sent at once. With any other type, message 10
                    // sends it 800 ms later.
                    if (AppConfig.type == 0) {
                        Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    } else {
                        handler.sendEmptyMessageDelayed(10, 800);
                    }
                    connectPending = false;
                }
                return;
            } else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Resets all link state and clears pending timeouts. The toast appears only if
                // data had been received, so a connect that never got a reply ends silently.
                clearQueue();
                deviceReady = false;
                connecting = false;
                handler.removeCallbacksAndMessages(null);
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                if (pairingDialog != null && pairingDialog.isShowing()) {
                    pairingDialog.dismiss();
                }
                if (!BleService.dataReceived) {
                    return;
                }
                BleService.dataReceived = false;
                Toast.makeText(NameDeviceActivity.this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                return;
            } else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133".equals(action)) {
                // Gets the same handling as the plain disconnect broadcast.
                clearQueue();
                deviceReady = false;
                connecting = false;
                handler.removeCallbacksAndMessages(null);
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                if (pairingDialog != null && pairingDialog.isShowing()) {
                    pairingDialog.dismiss();
                }
                if (!BleService.dataReceived) {
                    return;
                }
                BleService.dataReceived = false;
                Toast.makeText(NameDeviceActivity.this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                return;
            } else {
                return;
            }
            // Only the home and screen-off branches reach this. Removing message 500 first means
            // that repeated events restart the two-second delay instead of queuing several
            // disconnects.
            handler.removeMessages(500);
            handler.sendEmptyMessageDelayed(500, 2000);
        }
    };

    @Override
    protected void onLockRequired() {
        // Stops polling and marks the screen as in the background, so onResume skips its query and
        // reconnect branches.
        stopTimer();
        inForeground = false;
        super.onLockRequired();
    }

    @Override
    protected void onLockPending() {
        // Restores inForeground, so the next onResume may query or reconnect again.
        inForeground = true;
        super.onLockPending();
    }

    /**
     * Schedules the task only when none exists. It runs on the Timer's own thread, ticking at 0 s
     * and then every second. Not ready with data received: the counter reaches 3 on the third tick
     * (t = 2 s) and is reset, so command 8 is resent every 3 s. Ready: the poll fires on the
     * seventh tick (t = 6 s) and every 7 s after that.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    timeoutCounter++;
                    if (timeoutCounter > 2) {
                        if (BleService.dataReceived && !deviceReady) {
                            timeoutCounter = 0;
                            Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                            return;
                        }
                    }
                    if (!deviceReady) {
                        return;
                    }
                    if (timeoutCounter > 6) {
                        timeoutCounter = 0;
                        if (Garmevik.getInstance().getDeviceType() != 2) {
                            queryDeviceStatus();
                        }
                    }
                }
            };
            if (timer != null) {
                timer.schedule(timerTask, 0, 1000);
            }
        }
    }

    private void stopTimer() {
        // A cancelled Timer cannot be scheduled again, so both fields are nulled and startTimer
        // builds fresh ones.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Tears down the dialog, messages, queue, timer, receivers and listener before starting
     * RegisterDialog as request 205. onActivityResult sets deviceReady from its result, and the
     * next onResume registers everything again.
     */
    private void openRegisterDialog() {
        deviceReady = false;
        if (pairingDialog != null && pairingDialog.isShowing()) {
            pairingDialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        clearQueue();
        stopTimer();
        setCanLock(false);
        unregisterAll();
        // registerPending stops a repeated status 23 or error -26 from opening a second
        // RegisterDialog before the first returns.
        if (!registerPending) {
            Intent intent = new Intent(NameDeviceActivity.this, RegisterDialog.class);
            intent.putExtra("address", AppConfig.deviceAddress);
            intent.putExtra("password", AppConfig.devicePassword);
            startActivityForResult(intent, 205);
            registerPending = true;
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * This happens when several teardown paths run in turn, or on the first onResume while
     * bleReceiver is still null, so the exceptions are swallowed.
     */
    private void unregisterAll() {
        Garmevik.getInstance().removeGarmevikListener(NameDeviceActivity.this);
        try {
            unregisterReceiver(eventReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(bleReceiver);
        } catch (Exception e) {
        }
    }

    private void queryDeviceStatus() {
        // Sends command 6 only while AppConfig reports a connection. Otherwise nothing is sent.
        if (AppConfig.connected) {
            Garmevik.getInstance().controlDevice(6, AppConfig.deviceAddress, AppConfig.devicePassword, "");
        }
    }

    private void cleanUp() {
        stopTimer();
        if (pairingDialog != null && pairingDialog.isShowing()) {
            pairingDialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        // Nulling the dialog makes later null checks skip it after the screen has been torn down.
        pairingDialog = null;
        unregisterAll();
    }

    protected void clearQueue() {
        Garmevik.getInstance().clearQueues();
        System.out.println("清空序列");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 205 is the register dialog. RESULT_CANCELED and RESULT_FIRST_USER mark the
        // device not ready, and any other code leaves deviceReady as it was. registerPending is
        // cleared for every result.
        if (requestCode == 205) {
            registerPending = false;
            if (resultCode == RESULT_OK) {
                deviceReady = true;
            } else if (resultCode == RESULT_CANCELED
                    || resultCode == RESULT_FIRST_USER) {
                deviceReady = false;
            }
        } else if (requestCode == 202 && resultCode == RESULT_OK) {
            System.out.println("新的密码已设置");
            // Request 202 is PWErrorDialog. With RESULT_OK, the new password it returns is used
            // for all later commands.
            AppConfig.devicePassword = data.getStringExtra("password");
        } else if ((resultCode == RESULT_OK ||
                resultCode == 202 ||
                resultCode == 203
        ) && requestCode == 100) {
            // Request 100 closing with RESULT_OK, 202 or 203 ends the screen.
            cleanUp();
            finish();
        } else {
            // Result 301 from request 100 leads to the password-error dialog. Receivers and the
            // listener are dropped first, so no callbacks arrive while request 202 is open.
            if (resultCode == 301) {
                if (requestCode == 100) {
                    System.out.println("删除对话框密码错误返回，弹出密码错误对话框");
                    if (pairingDialog != null) {
                        pairingDialog.dismiss();
                    }
                    handler.removeCallbacksAndMessages(null);
                    clearQueue();
                    unregisterAll();
                    Intent intent = new Intent(this, PWErrorDialog.class);
                    intent.putExtra("address", AppConfig.deviceAddress);
                    startActivityForResult(intent, 202);
                    setCanLock(false);
                    return;
                }
            }
            // RESULT_FIRST_USER from request 100 only dismisses the dialog and shows the
            // disconnect toast. Receivers and the timer stay active.
            if (resultCode == RESULT_FIRST_USER) {
                if (requestCode == 100) {
                    if (pairingDialog != null) {
                        pairingDialog.dismiss();
                    }
                    handler.removeCallbacksAndMessages(null);
                    Toast.makeText(this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (requestCode == 202 && resultCode == RESULT_OK) {
                return;
            }
            // These result and request pairs only keep locking disabled. For example, 300 from
            // request 201 stops here, while 300 from any other request goes on to the next branch.
            if ((requestCode == 202 && resultCode == RESULT_FIRST_USER)
                    || ((requestCode == 202 && resultCode == RESULT_CANCELED) ||
                    (resultCode == 300 && requestCode == 201)) ||
                    (resultCode == RESULT_OK && requestCode == 201)) {
                setCanLock(false);
            } else if (resultCode == 300) {
                // Result 300 clears dataReceived and inForeground, so the next onResume neither
                // queries nor reconnects. Result 302 clears only dataReceived.
                BleService.dataReceived = false;
                setCanLock(true);
                inForeground = false;
                System.out.println("对话框关屏消失");
            } else if (resultCode == 302) {
                BleService.dataReceived = false;
                setCanLock(true);
                System.out.println("对话框关屏消失home");
            }


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_name);
        mainLayout = (RelativeLayout) findViewById(R.id.lay_main);
        // The status and navigation bars are translucent, so the layout is padded by their heights
        // to keep content out from under them.
        mainLayout.setPadding(0, DialogFactory.getStatusBarHeight(this), 0, DialogFactory.getNavigationBarHeight(this));
        if (pairingDialog == null) {
            pairingDialog = DialogFactory.createLoadingDialog(this, R.string.pairing);
        }
        // The dialog exists before any onResume branch calls show() or dismiss() on it, and
        // cancel() keeps it hidden for now.
        pairingDialog.cancel();
        // Drops commands left in the SDK queues from an earlier screen.
        clearQueue();
        nameInput = (EditText) findViewById(R.id.edt_name2);
        backImage = (ImageView) findViewById(R.id.name_title_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exiting = true;
                clearQueue();
                cleanUp();
                finish();
            }
        });
        // With type 0 the field is prefilled from the stored row for AppConfig.deviceAddress,
        // in the table opened with the SDK's local key; otherwise from AppConfig.deviceName.
        if (AppConfig.type == 0) {
            SQLiteOpenHelper helper = new PairedDeviceDbHelper(this);
            SQLiteDatabase db = helper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
            String selection = "mac=?";
            String[] args = {AppConfig.deviceAddress};
            Cursor cursor = db.query("paired_device_db", null, selection, args, null, null, null);
            // Only the first row with this MAC is used to prefill the field, and the cursor ends
            // after the text field's end.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex("name");
                if (nameIndex > -1) {
                    nameInput.setText(cursor.getString(nameIndex).trim());
                    nameInput.setSelection(nameInput.getText().toString().length());
                }
            }
            cursor.close();
            db.close();
            helper.close();
        } else {
            nameInput.setText(AppConfig.deviceName.trim());
            nameInput.setSelection(nameInput.getText().toString().length());
        }
        completeButton = (Button) findViewById(R.id.btn_complete_pair2);
        // With no data from the device yet, the click only reconnects behind a fresh loading
        // dialog, without posting a timeout. Otherwise the name is checked and saved.
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BleService.dataReceived) {
                    BleServiceConnection.service.connect(AppConfig.deviceAddress);
                    if (pairingDialog != null) {
                        pairingDialog.dismiss();
                    }
                    pairingDialog = DialogFactory.createLoadingDialog(NameDeviceActivity.this, R.string.pairing);
                    pairingDialog.show();
                    return;
                }
                deviceName = nameInput.getText().toString();
                // Counts UTF-16 chars, so 15 is the most allowed: a 16-char name only shows the
                // toast.
                if (deviceName.length() > 15) {
                    Toast.makeText(NameDeviceActivity.this, R.string.name_long, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (AppConfig.type == 0) {
                    SQLiteOpenHelper helper = new PairedDeviceDbHelper(NameDeviceActivity.this);
                    SQLiteDatabase db = helper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
                    String selection = "mac=?";
                    String[] args = {AppConfig.deviceAddress};
                    Cursor cursor = db.query("paired_device_db", null, selection, args, null, null, null);
                    ContentValues values = new ContentValues();
                    values.put("mac", AppConfig.deviceAddress);
                    values.put("name", deviceName);
                    values.put("type", AppConfig.type);
                    values.put("password", AppConfig.devicePassword);
                    // Inserts a row when none matches this MAC. Otherwise each matching row is
                    // overwritten by its id column, and a row without that column is skipped.
                    if (cursor.getCount() <= 0) {
                        db.insert("paired_device_db", null, values);
                    } else {
                        while (cursor.moveToNext()) {
                            int idIndex = cursor.getColumnIndex("id");
                            if (idIndex > -1) {
                                db.update("paired_device_db", values, "id=?", new String[]{cursor.getString(idIndex)});
                            }
                        }
                    }
                    cursor.close();
                    db.close();
                    helper.close();
                    Toast.makeText(NameDeviceActivity.this, R.string.success_rename, Toast.LENGTH_SHORT).show();
                    // Finishes without calling cleanUp directly. onDestroy runs it.
                    finish();
                } else {
                    timeoutCounter = 0;
                    if (pairingDialog != null) {
                        pairingDialog.show();
                    }
                    Garmevik.getInstance().controlDevice(12, AppConfig.deviceAddress, AppConfig.devicePassword,deviceName);
                    // If status 12 has not removed message 1 within 8 seconds, the dialog closes
                    // with the disconnect toast.
                    handler.sendEmptyMessageDelayed(1, 8000);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        cleanUp();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After cleanUp and finish, the key still goes to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exiting = true;
            clearQueue();
            cleanUp();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receivers and the listener are registered on every resume, because the dialog paths
     * unregister them before leaving; those left from an earlier resume are dropped first.
     */
    @Override
    protected void onResume() {
        // The three branches are exclusive. With a live link, service and foreground, it polls
        // with command 6 behind a dialog and a 10 s timeout. With no bound service, it binds one
        // for AppConfig.deviceAddress, with no dialog. With a bound service but no data, it
        // connects with connectPending set, behind a dialog and a 15 s timeout.
        super.onResume();
        startTimer();
        exiting = false;
        setCanLock(true);
        connecting = false;
        // Dialog paths unregister before leaving, so anything left from an earlier resume is
        // dropped first, and each receiver and the listener are registered once.
        unregisterAll();
        Garmevik.getInstance().addGarmevikListener(this);
        bleReceiver = new GattEventReceiver();
        registerReceiver(bleReceiver, GattEventReceiver.createIntentFilter());
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction("back");
        filter.addAction("add");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133");
        filter.addAction("com.albevo.bluetooth.le.ACTION_DATA_AVAILABLE_WRITE");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("Intent");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(eventReceiver, filter);
        if (BleService.dataReceived && inForeground && BleServiceConnection.service != null) {
            if (pairingDialog != null) {
                pairingDialog.dismiss();
            }
            pairingDialog = DialogFactory.createLoadingDialog(NameDeviceActivity.this, R.string.pairing);
            pairingDialog.show();
            handler.sendEmptyMessageDelayed(1, 10000);
            queryDeviceStatus();
        } else if (BleServiceConnection.service == null) {
            Log.e("NameDeviceActivity", "onResume开始连接" + AppConfig.deviceAddress);
            connecting = true;
            BleService.dataReceived = false;
            Intent connectIntent = new Intent(NameDeviceActivity.this, BleService.class);
            Context applicationContext = NameDeviceActivity.this.getApplicationContext();
            // Binding through the application context means the connection is not tied to this
            // activity's lifetime.
            applicationContext.bindService(connectIntent, new BleServiceConnection(AppConfig.deviceAddress), BIND_AUTO_CREATE);
        } else if (inForeground && (!BleService.dataReceived && !connecting)) {
            connecting = true;
            connectPending = true;
            BleServiceConnection.service.connect(AppConfig.deviceAddress);
            if (pairingDialog != null) {
                pairingDialog.dismiss();
            }
            pairingDialog = DialogFactory.createLoadingDialog(NameDeviceActivity.this, R.string.pairing);
            pairingDialog.show();
            handler.sendEmptyMessageDelayed(1, 15000);
        }
    }

    @Override
    public void onStatus(String address, String name, int status) {
        // Any status means the device answered, so the pending timeout is removed and dataReceived
        // is set.
        handler.removeMessages(1);
        BleService.dataReceived = true;
        switch (status) {
            case 0:
                deviceReady = true;
                // If the dialog is not showing, the method returns here and keeps other pending
                // messages. Otherwise break leads to clearing every message.
                if (pairingDialog == null || !pairingDialog.isShowing()) {
                    return;
                }
                pairingDialog.dismiss();
                break;
            case 8:
                deviceReady = true;
                if (pairingDialog == null || !pairingDialog.isShowing()) {
                    return;
                }
                pairingDialog.dismiss();
                break;
            // Status 12 confirms the rename. The name is stored with the same insert-or-update as
            // the type 0 path, copied to AppConfig.deviceName, and the screen closes.
            case 12:
                deviceReady = true;
                if (pairingDialog != null && pairingDialog.isShowing()) {
                    pairingDialog.dismiss();
                }
                SQLiteOpenHelper helper = new PairedDeviceDbHelper(this);
                SQLiteDatabase db = helper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
                String selection = "mac=?";
                String[] args = {AppConfig.deviceAddress};
                Cursor cursor = db.query("paired_device_db", null, selection, args, null, null, null);

                ContentValues values = new ContentValues();
                values.put("mac", AppConfig.deviceAddress);
                // deviceName holds the text from the last save click that passed the length check.
                values.put("name", deviceName);
                values.put("type", AppConfig.type);
                values.put("password", AppConfig.devicePassword);
                if (cursor.getCount() <= 0) {
                    db.insert("paired_device_db", null, values);
                } else {
                    while (cursor.moveToNext()) {
                        int idIndex = cursor.getColumnIndex("id");
                        if (idIndex > -1) {
                            db.update("paired_device_db", values, "id=?", new String[]{cursor.getString(idIndex)});
                        }
                    }
                }

                cursor.close();
                db.close();
                helper.close();
                Toast.makeText(NameDeviceActivity.this, R.string.success_rename, Toast.LENGTH_SHORT).show();
                // Copying the name into AppConfig means that the next prefill with a non-zero type
                // shows it.
                AppConfig.deviceName = deviceName;
                cleanUp();
                finish();
                return;
            case 7:
                // Closes the GATT link and resets the flags, so the next onResume reconnects, then
                // clears every message.
                deviceReady = false;
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.closeGatt();
                }
                stopTimer();
                BleService.dataReceived = false;
                inForeground = true;
                break;
            case 23:
                openRegisterDialog();
                return;
            default:
                return;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onError(String address, String deviceName, int error) {
        // Like onStatus, any error removes the timeout and marks data as received.
        handler.removeMessages(1);
        BleService.dataReceived = true;
        PowerManager pm = null;
        switch (error) {
            case -26:
                openRegisterDialog();
                return;
            case -6:
            case -15:
                deviceReady = false;
                pm = (PowerManager) getSystemService(POWER_SERVICE);
                // PWErrorDialog opens as request 202, with an "unlock" broadcast, only while the
                // screen is on. The teardown below runs either way.
                if (pm != null && pm.isScreenOn()) {
                    Intent intent = new Intent(this, PWErrorDialog.class);
                    intent.putExtra("address", AppConfig.deviceAddress);
                    startActivityForResult(intent, 202);
                    sendBroadcast(new Intent("unlock"));
                }
                if (pairingDialog != null && pairingDialog.isShowing()) {
                    pairingDialog.dismiss();
                }
                stopTimer();
                handler.removeCallbacksAndMessages(null);
                unregisterAll();
                clearQueue();
                return;
            case -14:
                deviceReady = false;
                if (pairingDialog != null && pairingDialog.isShowing()) {
                    pairingDialog.dismiss();
                }
                handler.removeCallbacksAndMessages(null);
                unregisterAll();
                clearQueue();
                // After a full teardown, command 8 is sent again, and the error toast still
                // follows.
                Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                break;
            default:
                break;
        }
        // The toast is skipped only when type is non-zero and the error is -11 or -5. Errors
        // -26, -6 and -15 return before this.
        if (AppConfig.type == 0 || (error != -11 && error != -5)) {
            clearQueue();
            Toast.makeText(NameDeviceActivity.this, R.string.failed_tips, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFingers(String address, String deviceName, List<DevicePacket> fingers) {

    }

    @Override
    public void onSettings(String address, String deviceName, DeviceSettings settings) {

    }

    @Override
    public void onText(String address, String deviceName, String text) {

    }

    @Override
    public void onLogs(String address, String deviceName, List<DeviceStatus> statuses) {

    }

}
