/*
 * Lets the user rename or delete one user entry of the paired device while keeping the BLE link
 * alive. onResume registers the SDK listener and the broadcast receivers, then reconnects or
 * resends command 8, and starts a one-second polling timer. The SDK callbacks and the receiver
 * update the flags the timer reads: connected, connecting, isOnpause, connectTime and the static
 * BleService.dataReceived. Password and registration errors pass control to dialog activities
 * through startActivityForResult, and onActivityResult restores state when they return. Saving
 * writes the new name to the encrypted userid_db table, and release runs before every finish here
 * to drop the listeners, the timer and pending messages.
 */
package com.albevo.garmevik.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.albevo.garmevik.dialog.DeleteUserDialog;
import com.albevo.garmevik.dialog.PWErrorDialog;
import com.albevo.garmevik.dialog.RegisterDialog;

import app.callback.DeviceCallback;
import app.ble.receiver.GattEventReceiver;
import app.db.PairedDeviceDbHelper;
import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;

import g0.AppConfig;
import g0.BaseActivity;

import util.DialogFactory;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 指纹编辑页面
 */
public class FingerEditActivity extends BaseActivity implements OnClickListener, DeviceCallback {
    private EditText mEditText;
    private Button btn_delete;
    private ImageView btn_back;
    private Button btn_ok;
    /**
     * Replaced by the "name" extra in onCreate; it is also the userid value matched in userid_db
     * when saving, and it is passed to the delete dialog.
     */
    private String user_name = "";
    /**
     * Replaced by the "id" extra in onCreate; onClick formats indices 0 and 1, so it needs at
     * least two bytes by then.
     */
    private byte[] user_id = new byte[2];
    private boolean isLast = false;
    private Intent intent;
    private String oldName;
    private RelativeLayout mainLayout;
    /**
     * Set in onCreate and cleared in release.
     */
    public static FingerEditActivity instance = null;
    /**
     * True tells the next onResume to treat the screen as returning, which resends command 8 or
     * reconnects. Status 7, message 500, onLockPending and the end of onResume set it;
     * onLockRequired and the close-system-dialogs branch clear it.
     */
    private boolean isOnpause = true;
    private Timer timer;
    private TimerTask timerTask;
    private MyHandler handler;
    /**
     * Holds the activity weakly so delayed messages don't keep it reachable; a message that
     * arrives after it is gone is dropped by the null check.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<FingerEditActivity> mActivity;

        private MyHandler(FingerEditActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final FingerEditActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // Progress timeout posted by onResume after 10 s or 15 s. A status 8 reply
                    // normally removes it first, so it fires only if no reply came.
                    case 1:
                        if (activity.dialog != null && activity.dialog.isShowing()) {
                            try {
                                activity.dialog.dismiss();
                                activity.dialog = null;
                            } catch (Exception e) {
                            }
                        }
                        activity.clearSerialQueue();
                        break;
                    // Posted 800 ms after services are discovered when AppConfig.type is non-zero,
                    // which delays command 8.
                    case 10:
                        Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        break;
                    // Posted 2 s after screen-off or close-system-dialogs. It drops the link,
                    // cancels every other pending message and marks the screen for a full
                    // reconnect.
                    case 500:
                        BleServiceConnection.service.disconnect();
                        BleService.dataReceived = false;
                        activity.connected = false;
                        activity.isOnpause = true;
                        this.removeCallbacksAndMessages(null);
                        break;
                }
            }
        }
    }
    /**
     * Progress dialog shown while waiting for command 8; each code path that shows a new one
     * dismisses the old one first.
     */
    private Dialog dialog;
    /**
     * Blocks a second reconnect in onResume until services are discovered or the link drops.
     */
    private boolean connecting = false;
    /**
     * Set only by the onResume reconnect branch, so services-discovered sends command 8 only for
     * that reconnect.
     */
    private boolean isReconnect = false;
    /**
     * Gates the timer; while false, the timer can only send command 8.
     */
    private boolean connected = true;
    /**
     * Stops startRegisterDialog from opening RegisterDialog twice before request 205 returns.
     */
    private boolean isFromRegister = false;
    /**
     * Ticks since the last SDK callback; every callback resets it to 0.
     */
    private int connectTime = 0;
    /**
     * Runs the task every 1000 ms starting at once. The timer and the task are built only when
     * null, so a second call while polling adds nothing. Example: data flowing but connected
     * false; ticks 1, 2 and 3 raise the counter to 3 and command 8 is sent. While connected,
     * command 18 goes out when the counter reaches 7 with no reply.
     */
    private void startPolling() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    connectTime++;
                    if (connectTime > 2 && BleService.dataReceived && !connected) {
                        connectTime = 0;
                        Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        return;
                    }
                    // With no link and no data nothing is sent, and the counter keeps rising.
                    if (!connected) return;
                    if (BleService.dataReceived && connectTime > 6) {
                        connectTime = 0;
                        Garmevik.getInstance().controlDevice(18, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    }
                }
            };
            if (timer != null) {
                timer.schedule(timerTask, 0, 1000);
            }
        }
    }

    /**
     * Both references are nulled because a cancelled java.util.Timer cannot be scheduled again;
     * the next startPolling builds new ones.
     */
    private void stopPolling() {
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
     * Stops everything that sends commands, then opens RegisterDialog with request 205. The SDK
     * listener and the receivers stay off until the next onResume registers them again.
     */
    private void startRegisterDialog() {
        connected = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        clearSerialQueue();
        stopPolling();
        setCanLock(false);
        unregstBroadcast();
        if (!isFromRegister) {
            Intent intent = new Intent(this, RegisterDialog.class);
            intent.putExtra("address", AppConfig.deviceAddress);
            intent.putExtra("password", AppConfig.devicePassword);
            startActivityForResult(intent, 205);
            isFromRegister = true;
        }

    }
    /**
     * Each unregister is wrapped because unregisterReceiver throws for a receiver that is not
     * registered, which happens on repeated calls. gattEventReceiver is also null before the first
     * registration.
     */
    private void unregstBroadcast() {
        Garmevik.getInstance().removeGarmevikListener(this);
        try {
            unregisterReceiver(myBroadcastReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(gattEventReceiver);
        } catch (Exception e) {
        }
    }
    /**
     * Command 6 goes out only while AppConfig.connected is true.
     */
    private void getDeviceStatus() {
        if (AppConfig.connected) {
            Garmevik.getInstance().controlDevice(6, AppConfig.deviceAddress, AppConfig.devicePassword, "");
        }
    }
    /**
     * Runs in onDestroy and before every finish in this class, so it can run twice; each step
     * tolerates state that is already released.
     */
    private void release() {
        unregstBroadcast();
        stopPolling();
        instance = null;
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Unregisters first so repeated onResume calls never register the same receivers twice. A new
     * GattEventReceiver is built on each call.
     */
    private void regstBroadcast() {
        unregstBroadcast();
        Garmevik.getInstance().addGarmevikListener(this);
        System.out.println("注册广播");
        gattEventReceiver = new GattEventReceiver();
        registerReceiver(gattEventReceiver, GattEventReceiver.createIntentFilter());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(myBroadcastReceiver, intentFilter);
    }
    @Override
    public void onFingers(String mac, String deviceName, List<DevicePacket> slots) {
        connectTime = 0;
        BleService.dataReceived = true;
        // With no slots left on the device, the screen closes.
        if (slots.size() == 0) {
            release();
            finish();
        }
    }
    @Override
    protected void onLockRequired() {
        isOnpause = false;
        super.onLockRequired();
    }
    @Override
    protected void onLockPending() {
        isOnpause = true;
        super.onLockPending();
    }
    /**
     * Only commands 8 and 7 reach the final removeCallbacksAndMessages, which cancels the pending
     * progress timeout. Commands 18 and 23 return first, and other ids return after resetting the
     * counter.
     */
    @Override
    public void onStatus(String mac, String deviceName, int commandId) {
        connectTime = 0;
        BleService.dataReceived = true;
        switch (commandId) {
            case 18:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            // Reply to command 8, sent by onResume, the timer or message 10: ask for status with
            // command 6, then close the progress dialog.
            case 8:
                getDeviceStatus();
                BleService.dataReceived = true;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case 23:
                startRegisterDialog();
                return;
            // Reply to command 7 sent by the receiver: the link is marked down and the GATT
            // closed, so the next onResume reconnects.
            case 7:
                connected = false;
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.closeGatt();
                }
                isOnpause = true;
                BleService.dataReceived = false;
                break;
            default:
                return;
        }
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onSettings(String mac, String deviceName, DeviceSettings settings) {
    }
    /**
     * Codes handled: -26 opens the register dialog, -6 and -15 open the password dialog under
     * request 202, -14 retries command 8 at once, and -16 shows a busy toast. Every other code
     * only resets the counter before the queue check below.
     */
    @Override
    public void onError(String mac, String deviceName, int errorCode) {
        connectTime = 0;
        BleService.dataReceived = true;
        switch (errorCode) {
            case -26:
                startRegisterDialog();
                break;
            case -6:
            case -15:
                // Everything that would keep sending with the old password stops before
                // PWErrorDialog opens; onResume registers again when it returns.
                connected = false;
                System.out.println("编辑界面收到密码错误");
                if (dialog != null) {
                    dialog.dismiss();
                }
                handler.removeCallbacksAndMessages(null);
                clearSerialQueue();
                Intent intent = new Intent(this, PWErrorDialog.class);
                intent.putExtra("address", AppConfig.deviceAddress);
                startActivityForResult(intent, 202);
                setCanLock(false);
                unregstBroadcast();
                break;
            case -14:
                // Queued work is dropped and command 8 is sent at once instead of waiting for the
                // timer.
                connected = false;
                if (dialog != null) {
                    dialog.dismiss();
                }
                handler.removeCallbacksAndMessages(null);
                clearSerialQueue();
                Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                break;
            case -16:
                Toast.makeText(this, getResources().getString(R.string.finger_busy), Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs after the switch. The queue survives only for -11 or -5 while AppConfig.type
        // is non-zero; every other error clears it.
        if (!(AppConfig.type != 0 && (errorCode == -11 || errorCode == -5))) {
            clearSerialQueue();
        }
    }
    @Override
    public void onText(String mac, String deviceName, String message) {
    }
    @Override
    public void onLogs(String mac, String deviceName, List<DeviceStatus> values) {
    }
    /**
     * For request 205, any result other than RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER
     * leaves connected unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 205 is RegisterDialog; clearing the flag lets startRegisterDialog open it again.
        if (requestCode == 205) {
            isFromRegister = false;
            if (resultCode==RESULT_OK){
                connected = true;

            }else if(resultCode==RESULT_FIRST_USER||resultCode==RESULT_CANCELED){
                connected = false;
            }
        } else if (requestCode == 202 && resultCode == RESULT_OK) {
            System.out.println("新的密码为***");
            // Reads the password extra from data; every later controlDevice call in this class
            // uses the new value.
            AppConfig.devicePassword = data.getStringExtra("password");
        } else {
        // Request 100 comes from the delete button. RESULT_OK, 202 or 203 closes this screen, 301
        // opens the password dialog, and RESULT_FIRST_USER only shows the disconnect toast.
        if ((resultCode == RESULT_OK || resultCode == 202 || resultCode == 203) && requestCode == 100) {
            release();
            finish();
        } else if (resultCode == 301 && requestCode == 100) {
            System.out.println("删除对话框密码错误返回，弹出密码错误对话框");
            if (dialog != null) {
                dialog.dismiss();
            }
            handler.removeCallbacksAndMessages(null);
            clearSerialQueue();
            unregstBroadcast();
            Intent intent = new Intent(this, PWErrorDialog.class);
            intent.putExtra("address", AppConfig.deviceAddress);
            startActivityForResult(intent, 202);
            setCanLock(false);
        } else if (resultCode == RESULT_FIRST_USER && requestCode == 100) {
            if (dialog != null) {
                dialog.dismiss();
            }
            handler.removeCallbacksAndMessages(null);
            Toast.makeText(this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
            return;
        } else if ((requestCode == 202 && resultCode == RESULT_FIRST_USER) || (requestCode == 202 && resultCode == RESULT_CANCELED)) {
            setCanLock(false);
        } else if ((resultCode == 300 && requestCode == 201) || (resultCode == RESULT_OK && requestCode == 201)) {
            setCanLock(false);
        } else if (resultCode == 300) {

            // Clearing dataReceived keeps the next onResume out of the branch that resends command
            // 8; result 300 also clears isOnpause.
            BleService.dataReceived = false;
            setCanLock(true);
            isOnpause = false;
            System.out.println("对话框关屏消失");
        } else if (resultCode == 302) {

            BleService.dataReceived = false;
            setCanLock(true);
            System.out.println("对话框关屏消失home");

        }
    }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_delete_user) {
            // Opens the delete dialog under request 100 with the id bytes, name, isLast and the
            // current address and password. The listener and receivers are dropped until onResume.
            Intent intent = new Intent(FingerEditActivity.this, DeleteUserDialog.class);
            intent.putExtra("isAll", false);
            intent.putExtra("password", AppConfig.devicePassword);
            intent.putExtra("id", user_id);
            intent.putExtra("address", AppConfig.deviceAddress);
            intent.putExtra("isLast", isLast);
            System.out.println("address1==" + AppConfig.deviceAddress);
            intent.putExtra("name", user_name);
            Log.e("FingerEditActivity", "onClick: delete id");
            System.out.format("%02x ",user_id[0]);
            System.out.format("%02x ",user_id[1]);
            startActivityForResult(intent, 100);
            setCanLock(false);
            unregstBroadcast();
        } else if (v.getId() == R.id.edit_title_back) {
            release();
            finish();
        } else if (v.getId() == R.id.edit_ok_btn) {
            // Names longer than 15 characters are rejected; exactly 15 is accepted.
            if (mEditText.getText().toString().length() > 15) {
                Toast.makeText(FingerEditActivity.this, getResources().getString(R.string.name_long), Toast.LENGTH_SHORT).show();
                return;
            }
            // Updates each userid_db row whose userid equals user_name for the current mac, one
            // row at a time by its id column. If nothing matches, nothing is written, but the
            // screen still closes.
            PairedDeviceDbHelper dbHelper = new PairedDeviceDbHelper(FingerEditActivity.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
            Cursor cursor = db.query("userid_db", null, "userid=? and mac=?", new String[]{user_name, AppConfig.deviceAddress}, null, null, null);
            int idColumn;
            ContentValues values = new ContentValues();
            values.put("name", mEditText.getText().toString());
            while (cursor.moveToNext()) {
                idColumn = cursor.getColumnIndex("id");
                // getColumnIndex returns -1 when the column is absent, and such rows are skipped.
                if (idColumn > -1)
                    db.update("userid_db", values, "id=?", new String[]{cursor.getString(idColumn)});
            }
            cursor.close();
            db.close();
            dbHelper.close();
            release();
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_fingerid_edit);
        // The handler must exist before any callback, release or onResume uses it.
        handler = new MyHandler(this);
        mainLayout = (RelativeLayout) findViewById(R.id.lay_main);
        // Padding by the bar heights keeps the content clear of the translucent status and
        // navigation bars set above.
        mainLayout.setPadding(0, DialogFactory.getStatusBarHeight(this), 0, DialogFactory.getNavigationBarHeight(this));
        instance = this;
        mEditText = (EditText) findViewById(R.id.edit_name);
        btn_delete = (Button) findViewById(R.id.btn_delete_user);
        btn_back = (ImageView) findViewById(R.id.edit_title_back);
        btn_ok = (Button) findViewById(R.id.edit_ok_btn);
        btn_delete.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        // getByteArrayExtra returns null when "id" is absent, which replaces the two-byte default.
        intent = getIntent();
        user_name = intent.getStringExtra("name");
        user_id = intent.getByteArrayExtra("id");
        isLast = intent.getBooleanExtra("isLast", false);
        oldName = intent.getStringExtra("old_name");
        System.out.println("old_name=" + oldName);

    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Only polling stops here; the listener and receivers stay registered, so replies that
        // arrive while paused still update state.
        stopPolling();
        super.onPause();

    }
    /**
     * Three paths. First, the link has data and the screen is returning: show progress, send
     * command 8 and time out after 10 s. Second, there is no service: bind it to the cached
     * address. Third, there is a service but no data: reconnect with a 15 s timeout, and command 8
     * follows services-discovered. isOnpause is set true at the end; onLockRequired clears it on
     * leaving the foreground and onLockPending sets it again before this body.
     */
    @Override
    protected void onResume() {
        super.onResume();
        connecting = false;
        // Registers on every resume because the dialog hand-offs unregister.
        regstBroadcast();
        System.out.println("进入了这里1" + isOnpause);
        if (BleService.dataReceived && isOnpause && BleServiceConnection.service != null) {
            System.out.println("进入了这里2");
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = DialogFactory.createProgressDialog(this, R.string.pairing);
            dialog.show();
            handler.sendEmptyMessageDelayed(1, 10000);
            Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
        } else if (BleServiceConnection.service == null) {
            Log.e("FingerEditActivity", "onResume开始连接" + AppConfig.deviceAddress);
            connecting = true;
            BleService.dataReceived = false;
            Intent gattServiceIntent = new Intent(this,
                    BleService.class);
            FingerEditActivity.this.getApplicationContext().bindService(gattServiceIntent, new BleServiceConnection(
                    AppConfig.deviceAddress), BIND_AUTO_CREATE);
        } else if (isOnpause && !BleService.dataReceived && !connecting) {
            connecting = true;
            isReconnect = true;
            BleServiceConnection.service.connect(AppConfig.deviceAddress);
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = DialogFactory.createProgressDialog(this, R.string.pairing);
            dialog.show();
            handler.sendEmptyMessageDelayed(1, 15000);
        }
        // Polling starts on every path, including when none of the three branches applies.
        startPolling();
        setCanLock(true);
        isOnpause = true;
    }
    /**
     * Empties the SDK's pending command queues so queued commands are not sent after the state
     * changes.
     */
    protected void clearSerialQueue() {
        Garmevik.getInstance().clearQueues();
        System.out.println("指纹编辑界面清空序列");
    }
    /**
     * Screen-off and close-system-dialogs both queue command 7 and schedule a disconnect 2 s
     * later. Close-system-dialogs acts only while isOnpause is true and sets it false, so a repeat
     * is ignored until onResume or onLockPending sets it again.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                if (!isOnpause) {
                    return;
                }
                isOnpause = false;
                System.out.println("指纹编辑界面home休眠");
                clearSerialQueue();
                Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                System.out.println("指纹编辑界面锁屏休眠");
                clearSerialQueue();
                Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");

            } else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)
                    || "com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133".equals(action)) {
                // Link lost: both link flags are reset, the dialog is closed and every pending
                // message is cancelled, including a scheduled 500. The toast shows only if data
                // had been flowing.
                clearSerialQueue();
                connected = false;
                connecting = false;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }

                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                handler.removeCallbacksAndMessages(null);

                if (BleService.dataReceived) {
                    BleService.dataReceived = false;
                    Toast.makeText(FingerEditActivity.this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                }
                return;
            } else if ("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                connecting = false;
                // A reconnect started by onResume sends command 8 here: type 0 sends it at once,
                // and other types send it 800 ms later through message 10.
                if (isReconnect) {
                    connectTime = 0;
                    if (AppConfig.type == 0) {
                        Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    } else {
                        handler.sendEmptyMessageDelayed(10, 800);
                    }
                    isReconnect = false;
                }
                return;
            } else {
                return;
            }
            // Reached only from the screen-off and close-system-dialogs branches. Removing first
            // keeps a single pending disconnect, so repeated events move it to 2 s after the last
            // one.
            handler.removeMessages(500);
            handler.sendEmptyMessageDelayed(500, 2000);

        }
    };
    /**
     * Rebuilt by each regstBroadcast and null until the first one.
     */
    private GattEventReceiver gattEventReceiver;

}
