/*
 * Shows the user ids that a Bluetooth device reports and keeps that device's link and login state
 * going while the screen is in front. onResume registers the SDK listener and the broadcast
 * receivers, then asks the device for its users, binds BleService or reconnects, and starts a
 * one-second Timer. The Timer resends command 8 until verified and after that sends command 18 at
 * intervals. The DeviceCallback methods react to what the device sends: onStatus moves the
 * verified flag, onFingers rebuilds the lists and syncs userid_db, and onError opens the register
 * or password dialogs. Screen-off and CLOSE_SYSTEM_DIALOGS broadcasts stop the timer and have
 * UserListHandler drop the link two seconds later.
 */
package com.albevo.garmevik.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.ble.BleServiceConnection;
import com.albevo.garmevik.dialog.DeleteUserDialog;
import com.albevo.garmevik.dialog.PWErrorDialog;
import com.albevo.garmevik.dialog.RegisterDialog;

import app.ble.receiver.GattEventReceiver;
import app.db.PairedDeviceDbHelper;
import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;

import app.callback.DeviceCallback;
import g0.AppConfig;
import g0.BaseActivity;
import util.DialogFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Lists the user ids the device at AppConfig.deviceAddress reports and mirrors them into the
 * encrypted userid_db table. Fields are written from the Timer thread, broadcast receivers, SDK
 * callbacks and the handler, so their meaning depends on which of these ran last.
 */
public class UserListActivity extends BaseActivity implements DeviceCallback {

    /**
     * Created together by startTimer and dropped together by stopTimer; while timerTask is
     * non-null a schedule is running, so startTimer never adds a second one.
     */
    private Timer timer;
    private TimerTask timerTask;
    private TextView noFingerText;
    private ListView userListView;
    private UserAdapter adapter;
    /**
     * Counts one-second ticks since the last retry or poll. It is reset by the timer itself and by
     * the services-discovered broadcast, and it keeps growing while no data has been received.
     */
    private int tickCount = 0;
    /**
     * Advances only on verified ticks; every fifth one clears the SDK queues.
     */
    private int idleTicks = 0;
    private boolean searching = true;
    /**
     * Set when leaving through back or delete-all; the SDK callbacks return at once while it is
     * true, and onResume clears it.
     */
    private boolean finishing = false;
    /**
     * Set only when onResume calls connect on an existing service; the services-discovered
     * broadcast consumes it.
     */
    private boolean waitingReconnect = false;
    /**
     * True from the start of a bind or connect until the next callback or GATT broadcast; while
     * true it keeps onResume from starting another connect.
     */
    private boolean connecting = false;
    /**
     * Cleared by the first CLOSE_SYSTEM_DIALOGS broadcast and by onLockRequired. onResume reads it
     * before setting it back to true.
     */
    private boolean screenActive = true;
    /**
     * Gates the timer: while false it only retries command 8, and polling and queue clearing start
     * once status 8 or a register result sets it.
     */
    private boolean verified = true;
    /**
     * Keeps showRegisterDialog from opening RegisterDialog again before request 205 returns.
     */
    private boolean registerPending = false;
    private RelativeLayout mainLayout;
    private ImageView titleBackView;
    private Button deleteAllButton;
    /**
     * Parallel lists filled by onFingers: index i of each comes from the same DevicePacket. The
     * adapter keeps its own copies.
     */
    private ArrayList<String> userIds = new ArrayList<>();
    private ArrayList<byte[]> fingerprints = new ArrayList<>();
    /**
     * Loading dialog shown by onResume; message 1 closes it after a timeout unless onFingers or a
     * disconnect closes it first.
     */
    private Dialog dialog;
    private GattEventReceiver stateReceiver;
    private UserListHandler handler;

    /**
     * Runs from the back paths and again from onDestroy. stopTimer nulls its fields,
     * closeDatabases checks isOpen and unregisterReceivers swallows failures, so the repeat call
     * finds nothing left to stop.
     */
    private void releaseResources() {
        stopTimer();
        if (adapter != null) {
            adapter.closeDatabases();
        }
        // Drops pending dialog timeouts, command-8 retries and the delayed disconnect so none of
        // them fires after leaving.
        handler.removeCallbacksAndMessages(null);
        unregisterReceivers();
    }

    private void registerReceivers() {
        // Unregistering first keeps a second onResume from leaving the same receivers registered
        // twice.
        unregisterReceivers();
        Garmevik.getInstance().addGarmevikListener(this);
        stateReceiver = new GattEventReceiver();
        registerReceiver(stateReceiver, GattEventReceiver.createIntentFilter());
        // screenReceiver also receives ACTION_USER_PRESENT, but its onReceive falls to the final
        // else and takes no action on it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * Does nothing while a task exists, so onStatus 0 and onResume can both call it. While
     * unverified and data has been received, command 8 is resent on every third tick (ticks 3, 6,
     * 9 and so on).
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    tickCount++;
                    // Not verified yet: resend the verification request every few ticks
                    if (tickCount > 2 && BleService.dataReceived && !verified) {
                        tickCount = 0;
                        // Type 0 sends command 8 straight from the Timer thread. Other types post
                        // message 10 so the handler sends it on the main thread, and removing any
                        // queued 10 first keeps retries from piling up.
                        if (AppConfig.type == 0) {
                            handler.removeMessages(10);
                            Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        } else {
                            handler.removeMessages(10);
                            handler.sendEmptyMessage(10);
                        }
                        return;
                    }
                    // Nothing below runs until verified, so idleTicks stays still during
                    // verification.
                    if (!verified) {
                        return;
                    }
                    // Example: once verified with tickCount 0 and data received, the poll fires on
                    // tick 8 and then every eighth tick. If tickCount already passed 7 while
                    // verification was pending, the poll fires on the first verified tick.
                    if (tickCount > 7 && BleService.dataReceived) {
                        searching = false;
                        tickCount = 0;
                        if (BleService.dataReceived) {
                            Garmevik.getInstance().controlDevice(18, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        }
                    }
                    idleTicks++;
                    // Example: idleTicks goes from 0 to 5 over five verified ticks, then
                    // clearQueues runs and the count restarts, so queues are cleared about every
                    // five seconds.
                    if (idleTicks > 4) {
                        idleTicks = 0;
                        clearQueues();
                    }
                }
            };
            if (timer != null) {
                // The first run is immediate and later runs follow every 1000 ms on the Timer's
                // own thread, not the main thread.
                timer.schedule(timerTask, 0L, 1000L);
            }
        }
    }

    /**
     * Both are cancelled and nulled so that the next startTimer builds new ones, because a
     * cancelled java.util.Timer cannot schedule again.
     */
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

    /**
     * Quiets the screen before RegisterDialog opens: it clears verified and stops pending
     * messages, queued commands, the timer and all listeners. onResume registers them again and
     * restarts the timer when the user returns.
     */
    private void showRegisterDialog() {
        verified = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        clearQueues();
        stopTimer();
        setCanLock(false);
        unregisterReceivers();
        // registerPending stays true until request 205 comes back, so status 23 and error -26
        // arriving close together open only one dialog.
        if (!registerPending) {
            Intent intent = new Intent(UserListActivity.this, RegisterDialog.class);
            intent.putExtra("address", AppConfig.deviceAddress);
            intent.putExtra("password", AppConfig.devicePassword);
            startActivityForResult(intent, 205);
            registerPending = true;
        }
    }

    private void unregisterReceivers() {
        Garmevik.getInstance().removeGarmevikListener(this);

        // Each unregister has its own try block, so if one receiver was never registered or is
        // already gone, the other is still removed.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(stateReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * The reply arrives through onFingers.
     */
    private void queryUsers() {
        // Sends nothing while AppConfig.connected is false, and the list shown then stays as it
        // is.
        if (AppConfig.connected) {
            Garmevik.getInstance().controlDevice(6, AppConfig.deviceAddress, AppConfig.devicePassword, "");
        }
    }

    /**
     * Clears the SDK's pending command queues. It runs before sleeping, on disconnect, on errors
     * and every five verified ticks.
     */
    protected void clearQueues() {
        Garmevik.getInstance().clearQueues();
        System.out.println("用户列表清空序列");
    }

    /**
     * Runs on the main thread for each registered action. CLOSE_SYSTEM_DIALOGS and screen-off send
     * command 7 and then fall through to schedule message 500, while the GATT branches and unknown
     * actions return early.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the first CLOSE_SYSTEM_DIALOGS while screenActive is true sends command 7. A
            // repeat with the flag already false only stops the timer and returns without
            // scheduling a disconnect.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                if (screenActive) {
                    screenActive = false;
                    System.out.println("home休眠");
                    clearQueues();
                    stopTimer();
                    Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                } else {
                    stopTimer();
                    return;
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen-off has no screenActive guard, so each one sends command 7 and pushes
                // back the delayed disconnect.
                System.out.println("锁屏休眠");
                clearQueues();
                stopTimer();
                Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
            } else if ("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                connecting = false;
                // Acts only on a reconnect that onResume started. tickCount is reset so the timer
                // does not retry verification at the same moment. With type 0 the timer
                // alone sends it.
                if (waitingReconnect) {
                    tickCount = 0;
                    if (AppConfig.type != 0) {
                        handler.sendEmptyMessageDelayed(10, 800L);
                    }
                    waitingReconnect = false;
                }
                return;
            } else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action) || "com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133".equals(action)) {
                // A lost link clears verification and the loading dialog and calls disconnect on
                // the service. The toast appears only when data had been flowing, and clearing
                // dataReceived keeps a repeated broadcast silent.
                clearQueues();
                verified = false;
                connecting = false;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                handler.removeCallbacksAndMessages(null);
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                if (BleService.dataReceived) {
                    BleService.dataReceived = false;
                    Toast.makeText(UserListActivity.this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                return;
            }
            // Device was put to sleep: drop the connection shortly afterwards
            handler.removeMessages(500);
            handler.sendEmptyMessageDelayed(500, 2000L);
        }
    };

    @Override
    public void onStatus(String address, String deviceName, int status) {
        // Every status clears connecting and marks data as received before the branch. Status 0
        // starts the timer, 7 tears the link down, 8 marks verified and asks for the user list, 23
        // opens the register dialog, and other values change nothing more.
        if (finishing) {
            return;
        }
        connecting = false;
        BleService.dataReceived = true;
        if (status == 0) {
            startTimer();
        } else if (status == 7) {
            // Status 7 resets dataReceived right after the lines above set it. It also sets
            // screenActive true so that a later onResume sees an active screen with no data.
            verified = false;
            if (BleServiceConnection.service != null) {
                BleServiceConnection.service.closeGatt();
            }
            handler.removeCallbacksAndMessages(null);
            BleService.dataReceived = false;
            stopTimer();
            clearQueues();
            screenActive = true;
        } else if (status != 8) {
            if (status == 23) {
                showRegisterDialog();
            }
        } else {
            // Setting verified before queryUsers lets the next tick move from retrying command 8
            // to polling.
            verified = true;
            queryUsers();
            BleService.dataReceived = true;
        }
    }

    @Override
    public void onFingers(String address, String deviceName, List<DevicePacket> results) {
        // Opens its own database connection with the SDK's local key and closes it before touching
        // the views. For the callback's address it inserts a row for each new id and deletes rows
        // whose ids the device no longer reports, then updates the button, the adapter and the
        // visibility.
        if (finishing) {
            return;
        }
        connecting = false;
        BleService.dataReceived = true;
        SQLiteDatabase database;
        final PairedDeviceDbHelper dbHelper = new PairedDeviceDbHelper(this);
        database = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
        // With an empty report, every stored row for AppConfig.deviceAddress is deleted here. The
        // stale scan below compares against an empty id list and so marks nothing.
        if (results.size() == 0) {
            Cursor cursor = database.query("userid_db", null, "mac=?", new String[]{AppConfig.deviceAddress}, null, null, null);
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("id");
                if (idIndex > -1) {
                    database.delete("userid_db", "id=?", new String[]{cursor.getString(idIndex)});
                }
            }
            cursor.close();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // Cancels the loading-dialog timeout and any queued retry or disconnect now that a list
        // has arrived.
        handler.removeCallbacksAndMessages(null);
        searching = false;
        System.out.println("获取到指纹信息了");
        userIds.clear();
        fingerprints.clear();
        for (DevicePacket packet : results) {
            // The id is stored as its string form, which is how userid_db matches it and how
            // getView parses it back with Integer.valueOf.
            userIds.add(packet.getUserId() + "");
            fingerprints.add(packet.getPayload());
        }
        // Inserts only (userid, mac) pairs that are missing, with an empty name, so names already
        // saved for existing ids are kept.
        for (int i = 0; i < userIds.size(); i++) {
            Cursor cursor = database.query("userid_db", null, "userid=? and mac=?", new String[]{userIds.get(i), address},
                    null, null, null);
            if (cursor.getCount() <= 0) {
                ContentValues values = new ContentValues();
                values.put("userid", userIds.get(i));
                values.put("name", "");
                values.put("mac", address);
                database.insert("userid_db", null, values);
            }
            cursor.close();
        }

        // Collect stored rows whose user id is no longer reported by the device
        ArrayList<Integer> stalePositions = new ArrayList<>();
        ArrayList<String> staleRowIds = new ArrayList<>();
        Cursor cursor = database.query("userid_db", null, "mac=?", new String[]{address}, null,
                null, null);
        // Example: reported ids [0, 2] and stored rows 0, 1, 2. Row 0 matches at j=0 and breaks.
        // Row 1 fails at j=0 and j=1, and since j=1 is the last index its position is recorded.
        // Row 2 matches at j=1. Only row 1 is deleted.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            for (int j = 0; j < userIds.size(); j++) {
                int id_index = cursor.getColumnIndex("userid");
                if (id_index > -1 && cursor.getString(id_index).equalsIgnoreCase(userIds.get(j))) {
                    System.out.println("exist");
                    break;
                }
                System.out.println("存在/exist" + j);
                if (j >= userIds.size() - 1) {
                    stalePositions.add(i);
                }
            }
        }
        // Positions are turned into values of the id column while the cursor is still open, and
        // the deletes run only after the scan ends.
        for (int i = 0; i < stalePositions.size(); i++) {
            System.out.println("non existent ID=" + stalePositions.get(i));
            cursor.moveToPosition(stalePositions.get(i));
            int id_index = cursor.getColumnIndex("id");
            if (id_index > -1) {
                staleRowIds.add(cursor.getString(id_index));
            }
        }
        for (int i = 0; i < staleRowIds.size(); i++) {
            database.delete("userid_db", "id=?", new String[]{staleRowIds.get(i)});
        }
        cursor.close();
        database.close();
        dbHelper.close();
        // Delete-all is enabled only while the device reports at least one user.
        if (userIds.size() > 0) {
            deleteAllButton.setEnabled(true);
            deleteAllButton.setTextColor(Color.WHITE);
        } else {
            deleteAllButton.setEnabled(false);
            deleteAllButton.setTextColor(Color.GRAY);
        }
        // The adapter's copies are replaced on every report, so an equal count with other ids
        // shows the new users too.
        if (userIds.size() != adapter.getCount()) {
            if (adapter == null) {
                adapter = new UserAdapter(this);
                userListView.setAdapter(adapter);
            } else {
                adapter.refreshList(userIds, fingerprints, AppConfig.devicePassword, AppConfig.deviceAddress);
            }
        } else {
            adapter.refreshList(userIds, fingerprints, AppConfig.devicePassword, AppConfig.deviceAddress);
        }
        if (fingerprints.size() <= 0) {
            userListView.setVisibility(View.GONE);
            noFingerText.setVisibility(View.VISIBLE);
        } else {
            userListView.setVisibility(View.VISIBLE);
            noFingerText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSettings(String address, String deviceName, DeviceSettings settings) {

    }

    @Override
    protected void onLockRequired() {
        // screenActive follows the lock hooks of BaseActivity: false when a lock is required, true
        // while one is pending.
        screenActive = false;
        super.onLockRequired();
    }

    @Override
    protected void onLockPending() {
        screenActive = true;
        super.onLockPending();
    }

    @Override
    public void onLogs(String address, String deviceName, List<DeviceStatus> results) {

    }

    @Override
    public void onError(String address, String deviceName, int error) {
        // Every error first clears connecting and marks data as received. -26 opens the register
        // dialog, -15 and -6 open the password-error dialog as request 202 and detach all
        // listeners, and -14 clears verification and resends command 8.
        if (finishing) {
            return;
        }
        connecting = false;
        BleService.dataReceived = true;
        if (error == -26) {
            showRegisterDialog();
        } else if (error != -15 && error != -6) {
            if (error == -14) {
                verified = false;
                handler.removeCallbacksAndMessages(null);
                clearQueues();
                Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
            }
        } else {
            verified = false;
            stopTimer();
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            handler.removeCallbacksAndMessages(null);
            clearQueues();
            Intent intent = new Intent(UserListActivity.this, PWErrorDialog.class);
            intent.putExtra("address", AppConfig.deviceAddress);
            startActivityForResult(intent, 202);
            setCanLock(false);
            unregisterReceivers();
        }
        // For types other than 0, errors -11 and -5 end here. Every other error, including those
        // handled above, then clears the queues, closes the loading dialog and shows the busy
        // toast.
        if (AppConfig.type != 0) {
            if (error == -11 || error == -5) {
                return;
            }
        }
        Garmevik.getInstance().clearQueues();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        handler.removeCallbacksAndMessages(null);
        Toast.makeText(UserListActivity.this, getResources().getString(R.string.finger_busy), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onText(String address, String deviceName, String notice) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches are tested in order, so a pair caught early never reaches the generic 300 and
        // 302 branches. For example, result 300 from request 201 only calls setCanLock(false),
        // while 300 from any other request also clears dataReceived and screenActive.
        super.onActivityResult(requestCode, resultCode, data);
        // Request 205 comes from RegisterDialog: OK marks verified, cancel or first-user clears
        // it, and any other code leaves verified as it was.
        if (requestCode == 205) {
            registerPending = false;
            if (resultCode == Activity.RESULT_OK) {
                verified = true;
            } else if (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_FIRST_USER) {
                verified = false;
            }
        } else if (requestCode == 202 && resultCode == Activity.RESULT_OK) {
            System.out.println("新的密码为");
            // The password-error dialog returns a new password, and every later controlDevice call
            // reads it from AppConfig.
            AppConfig.devicePassword = data.getStringExtra("password");
        } else if (requestCode == 100 && resultCode == Activity.RESULT_FIRST_USER) {
            Toast.makeText(this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 100 && resultCode == 202) {
            // Request 100 is DeleteUserDialog, opened by the delete-all button; result 202 empties
            // the shown list without waiting for a new report.
            userIds.clear();
            fingerprints.clear();
            if (adapter == null) {
                adapter = new UserAdapter(this);
                userListView.setAdapter(adapter);
            } else {
                adapter.refreshList(userIds, fingerprints, AppConfig.devicePassword, AppConfig.deviceAddress);
            }
            userListView.setVisibility(View.GONE);
            noFingerText.setVisibility(View.VISIBLE);
        } else if (resultCode == 301 && requestCode == 100) {
            // Result 301 from delete-all starts the same password-error flow as errors -15 and -6.
            stopTimer();
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            handler.removeCallbacksAndMessages(null);
            clearQueues();
            Intent intent = new Intent(UserListActivity.this, PWErrorDialog.class);
            intent.putExtra("address", AppConfig.deviceAddress);
            startActivityForResult(intent, 202);
            setCanLock(false);
            unregisterReceivers();
        } else if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            Garmevik.getInstance().controlDevice(18, AppConfig.deviceAddress, AppConfig.devicePassword, "");
        } else if ((requestCode == 202 && resultCode == Activity.RESULT_FIRST_USER)
                || (requestCode == 202 && resultCode == Activity.RESULT_CANCELED)
                || resultCode == 300 && requestCode == 201
                || (resultCode == Activity.RESULT_OK && requestCode == 201)) {
            setCanLock(false);
        } else if (resultCode == 300) {
            BleService.dataReceived = false;
            setCanLock(true);
            screenActive = false;
            System.out.println("对话框关屏消失");
        } else if (resultCode == 302) {
            BleService.dataReceived = false;
            setCanLock(true);
            System.out.println("对话框关屏消失home");
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a delayed message that outlives it finds
     * null and is ignored. Message 1 closes the loading dialog after its timeout, 10 sends command
     * 8, and 500 drops the link and resets the flags.
     */
    private static class UserListHandler extends Handler {
        private final WeakReference<UserListActivity> activityRef;

        private UserListHandler(UserListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UserListActivity activity = activityRef.get();
            if (activity != null) {
                int what = msg.what;
                if (what == 1) {
                    if (activity.dialog != null && activity.dialog.isShowing()) {
                        activity.dialog.dismiss();
                        activity.dialog = null;
                    }
                } else if (what == 10) {
                    Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                } else if (what == 500) {
                    if (BleServiceConnection.service != null) {
                        BleServiceConnection.service.disconnect();
                    }
                    BleService.dataReceived = false;
                    activity.verified = false;
                    activity.screenActive = true;
                    // Clears everything still queued, including a pending 10 or 1, since the link
                    // is gone.
                    removeCallbacksAndMessages(null);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is built here because onResume and releaseResources both use it. The adapter
        // opens its database here and keeps it until releaseResources.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_fingerid);
        handler = new UserListHandler(this);
        mainLayout = (RelativeLayout) findViewById(R.id.lay_main);
        // Padding by the status and navigation bar heights keeps the content clear of the
        // translucent bars set just above.
        mainLayout.setPadding(0, DialogFactory.getStatusBarHeight(this),
                0, DialogFactory.getNavigationBarHeight(this));
        noFingerText = (TextView) findViewById(R.id.no_finger_text);
        titleBackView = (ImageView) findViewById(R.id.finger_title_back);
        deleteAllButton = (Button) findViewById(R.id.btn_delete_all);
        userListView = (ListView) findViewById(R.id.lvUsers);
        adapter = new UserAdapter(this);
        userListView.setAdapter(adapter);
        deleteAllButton.setEnabled(false);
        deleteAllButton.setTextColor(Color.GRAY);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the timer and listeners before opening DeleteUserDialog as request 100.
                // finishing makes callbacks arriving meanwhile return early, and onResume clears
                // it on return.
                stopTimer();
                Intent intent = new Intent(UserListActivity.this, DeleteUserDialog.class);
                intent.putExtra("isAll", true);
                intent.putExtra("address", getIntent().getStringExtra("address"));
                intent.putExtra("password", AppConfig.devicePassword);
                startActivityForResult(intent, 100);
                setCanLock(false);
                unregisterReceivers();
                finishing = true;
            }
        });
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishing is set first so callbacks already on their way do nothing once
                // resources are released.
                finishing = true;
                clearQueues();
                releaseResources();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Also runs after a back path has already released everything; each step can run again.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does the same teardown as the title arrow, then passes the key on to the
            // default handling.
            finishing = true;
            clearQueues();
            releaseResources();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // At most one of three paths runs. With data flowing, the screen active and a service,
        // command 18 goes out under a 10-second loading dialog. With no service, BleService is
        // bound. With a service but no data and no connect in progress, connect is called under a
        // 15-second dialog. screenActive is set true only at the end, so these checks see the
        // value left while the activity was away.
        super.onResume();
        setCanLock(true);
        connecting = false;
        finishing = false;
        registerReceivers();
        if (BleService.dataReceived && screenActive && BleServiceConnection.service != null) {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = DialogFactory.createLoadingDialog(this, R.string.pairing);
            dialog.show();
            handler.sendEmptyMessageDelayed(1, 10000L);
            Garmevik.getInstance().controlDevice(18, AppConfig.deviceAddress, AppConfig.devicePassword, "");
        } else if (BleServiceConnection.service == null) {
            Log.e("UserListActivity", "onResume开始连接" + AppConfig.deviceAddress);
            connecting = true;
            BleService.dataReceived = false;
            Intent intent = new Intent(UserListActivity.this, BleService.class);
            // Binding goes through the application context, and this activity never unbinds it.
            getApplicationContext().bindService(intent, new BleServiceConnection(AppConfig.deviceAddress), BIND_AUTO_CREATE);
        } else if (screenActive && !BleService.dataReceived && !connecting) {
            connecting = true;
            waitingReconnect = true;
            BleServiceConnection.service.connect(AppConfig.deviceAddress);
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = DialogFactory.createLoadingDialog(this, R.string.pairing);
            dialog.show();
            handler.sendEmptyMessageDelayed(1, 15000L);
        }
        // The timer starts on every path; while unverified it only retries command 8, and only
        // once data has arrived.
        startTimer();
        screenActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shows ids from its own copies of the lists and looks up each row's saved name through a
     * connection it keeps open until closeDatabases. Inside this class, userIds and fingerprints
     * mean these copies, not the activity's fields.
     */
    private class UserAdapter extends BaseAdapter {
        private ArrayList<String> userIds = new ArrayList<>();
        private ArrayList<byte[]> fingerprints = new ArrayList<>();
        private String password;
        private String address;
        private Context context;
        PairedDeviceDbHelper dbHelper;
        SQLiteDatabase database;

        private UserAdapter(Context context) {
            this.context = context;
            if (dbHelper == null) {
                dbHelper = new PairedDeviceDbHelper(context);
            }
            if (database == null) {
                database = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
            }
        }

        /**
         * Copies the given lists instead of keeping them, so the activity clearing its own lists
         * in onFingers does not change the rows shown until this runs.
         */
        private void refreshList(ArrayList<String> userIds, ArrayList<byte[]> fingerprints, String password, String address) {
            this.userIds.clear();
            this.userIds.addAll(userIds);
            this.fingerprints.clear();
            this.fingerprints.addAll(fingerprints);
            this.password = password;
            this.address = address;
            notifyDataSetChanged();
        }

        public void closeDatabases() {
            if (database != null && database.isOpen()) {
                database.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        @Override
        public int getCount() {
            return userIds.size();
        }

        @Override
        public Object getItem(int position) {
            return userIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart only by position.
            return 0L;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.user_list_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_lay);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reopens the connection if closeDatabases ran while the list is still being drawn.
            if (database == null || !database.isOpen()) {
                database = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
            }
            Cursor cursor = database.query("userid_db", null,
                    "userid=? and mac=?", new String[]{userIds.get(position), address},
                    null, null, null);
            String name = "";
            // If several rows match, the last one's name wins, with a trailing space that
            // separates it from the id.
            while (cursor.moveToNext()) {
                int name_index = cursor.getColumnIndex("name");
                if (name_index > -1) {
                    name = cursor.getString(name_index) + " ";
                }
            }
            // Displayed ids are 1-based
            String id_num = "(ID:" + (Integer.valueOf(userIds.get(position)) + 1) + ")";
            // Example: for user id "0" with a stored empty name, name is " ", so the text shown is
            // "(ID:1)" and old_name is " (ID1)". With no stored row, name stays "" and old_name is
            // "(ID1)".
            final String old_name = name.replace("　　", "") + id_num.replace(":", "");
            if (name.equalsIgnoreCase(" ")) {
                name = "";
            }
            holder.nameView.setText(name + id_num);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FingerEditActivity.class);
                    // The user id goes under the "name" extra and its payload bytes under "id",
                    // both read through the captured position from the adapter's copies.
                    intent.putExtra("name", userIds.get(position));
                    intent.putExtra("id", fingerprints.get(position));
                    intent.putExtra("password", password);
                    intent.putExtra("address", address);
                    System.out.println("old_name=" + old_name);
                    intent.putExtra("old_name", old_name);
                    Log.e("UserListActivity", "onClick: name=" + id_num);
                    // isLast is added only for ids "0" and "1", shown as ID 1 and 2. It is false
                    // when both are present and true when only one is; other ids send no isLast
                    // extra.
                    if (id_num.equalsIgnoreCase("(ID:1)") || id_num.equalsIgnoreCase("(ID:2)")) {
                        if (userIds.contains("0") && userIds.contains("1")) {
                            intent.putExtra("isLast", false);
                        } else {
                            intent.putExtra("isLast", true);
                        }
                    }
                    context.startActivity(intent);
                    // Opening the editor detaches the timer and listeners the same way the dialogs
                    // do, and onResume restores them on return.
                    setCanLock(false);
                    stopTimer();
                    unregisterReceivers();
                }
            });
            cursor.close();
            return convertView;
        }

        class ViewHolder {
            public LinearLayout itemLayout;
            public TextView nameView;

            ViewHolder() {
            }
        }
    }

}
