/*
 * Runs a confirm-then-delete screen for users on the connected device, selected by the "isAll"
 * extra. It deletes either one user (command 4 with the first two bytes of the "id" extra) or all
 * users (command 5). The answer arrives through the DeviceCallback methods. A matching status
 * shows success, removes the matching rows from the local encrypted userid_db table and closes
 * through the handler with result 202 or 203, while onError shows failure or handles its special
 * codes. A 20 s watchdog message (304) fails the delete if no non-zero status or error arrives
 * first; meanwhile a Timer polls with command 0 and a receiver watches screen-off, system-dialog
 * closing and GATT disconnects, all undone by cleanup().
 */
package com.albevo.garmevik.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.PairedDeviceDbHelper;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;
import app.protocol.DevicePacket;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.ble.BleServiceConnection;

import app.callback.DeviceCallback;

import g0.AppConfig;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

public class DeleteUserDialog extends Activity implements DeviceCallback {

    private TextView titleText;
    private TextView tipsText;

    private TextView errorText;
    private TextView deleteOkText;
    private Button deleteButton;
    private Button closeButton;
    private RelativeLayout progressLayout;
    private RelativeLayout deleteOkLayout;
    private RelativeLayout deleteErrorLayout;
    private RelativeLayout tipsLayout;

    private ImageView progressBar;
    private Animation loadingAnimation;

    private byte[] userId;
    private String userName;
    private boolean isLast = false;
    private boolean deleteAll = false;

    private Timer timer;
    private TimerTask timerTask;
    private int tickCount = 0;
    public static DeleteUserDialog instance = null;
    private Handler handler;
    private boolean firstLock = true;

    /**
     * Holds the dialog weakly so queued delayed messages cannot keep a finished activity alive.
     * Messages 1 and 0 end with result 203, 10 ends with 202, and 303 keeps whatever result is
     * set. Message 304 shows the error view and posts 0. Because 0 sets 203 before closing, it
     * replaces any RESULT_CANCELED set earlier, including the one set by 304 or onError.
     */
    private static class DeleteUserHandler extends Handler{
        private final WeakReference<DeleteUserDialog> dialogRef;

        private DeleteUserHandler(DeleteUserDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeleteUserDialog dialog = this.dialogRef.get();
            if (dialog != null) {
                switch (msg.what) {
                    case 1:
                        dialog.setResult(203);
                        dialog.cleanup();
                        dialog.finish();
                        break;
                    case 0:
                        dialog.cleanup();
                        dialog.finish();
                        dialog.setResult(203);
                        dialog.cleanup();
                        dialog.finish();
                        break;
                    case 10:
                        dialog.setResult(202);
                        dialog.cleanup();
                        dialog.finish();
                        break;
                    case 303:
                        dialog.cleanup();
                        dialog.finish();
                        break;
                    case 304:
                        dialog.deleteErrorLayout.setVisibility(View.VISIBLE);
                        // Chains to message 0 so the error view stays up for 2.5 s before the
                        // dialog closes.
                        dialog.handler.sendEmptyMessageDelayed(0, 2500);
                        dialog.setResult(RESULT_CANCELED);
                        break;
                }
            }
        }
    }

    /**
     * Can run repeatedly, for example from the close button and then onDestroy; the try block
     * absorbs the IllegalArgumentException that a second unregisterReceiver throws.
     */
    private void cleanup() {
        stopTimer();
        Garmevik.getInstance().removeGarmevikListener(this);
        // Also drops the 304 watchdog and any delayed close, so none of them fires after teardown.
        handler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        instance = null;
    }

    // Polls the device roughly every nine seconds while the dialog is open
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            // Runs on the Timer thread. tickCount reaches 9 on the ninth one-second tick, which
            // resets it and sends command 0 unless the device type is 2.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    tickCount++;
                    if (tickCount > 8) {
                        tickCount = 0;
                        if (Garmevik.getInstance().getDeviceType() != 2)
                            Garmevik.getInstance().controlDevice(0, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    }
                }
            };

            if (timer != null)
                timer.schedule(timerTask, 0, 1000);
        }

    }

    /**
     * A cancelled Timer cannot be rescheduled, so both objects are cleared and startTimer()
     * rebuilds them.
     */
    private void stopTimer(){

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
     * Screen-off records result 300 and system-dialog closing records 302, each sending command 7
     * only the first time. A GATT disconnect sets RESULT_FIRST_USER, drops the BLE link and closes
     * the dialog after 2 s.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                System.out.println("锁屏对话框锁屏消失");
                if (firstLock) {
                    Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    firstLock = false;
                }
                DeleteUserDialog.this.setResult(300);
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS
                    .equals(action)) {
                System.out.println("home对话框锁屏消失");
                if (firstLock) {
                    Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    firstLock = false;
                }
                DeleteUserDialog.this.setResult(302);
            }else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Toast.makeText(DeleteUserDialog.this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT)
                        .show();
                DeleteUserDialog.this.setResult(RESULT_FIRST_USER);
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                // Keeps one pending close, re-timed to 2 s after the latest disconnect.
                handler.removeMessages(303);
                handler.sendEmptyMessageDelayed(303, 2000);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_delete_user);
        handler = new DeleteUserHandler(this);
        instance = this;
        Garmevik.getInstance().addGarmevikListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(screenReceiver, filter);
        // Used as the userid value when removing the local rows after a single-user delete.
        userName = getIntent().getStringExtra("name");
        errorText = (TextView)findViewById(R.id.delete_user_error);
        progressBar = (ImageView) findViewById(R.id.progress_bar);
        loadingAnimation = AnimationUtils.loadAnimation(this,
                R.anim.anim_loding);
        titleText = (TextView) findViewById(R.id.dialog_title);
        closeButton = (Button)findViewById(R.id.close);
        deleteButton = (Button)findViewById(R.id.btn_delete);
        progressLayout = (RelativeLayout) findViewById(R.id.progress);
        tipsLayout = (RelativeLayout) findViewById(R.id.tips_lay);
        deleteErrorLayout = (RelativeLayout) findViewById(R.id.delete_error);
        deleteOkLayout = (RelativeLayout) findViewById(R.id.delete_ok);
        tipsText = (TextView) findViewById(R.id.tips);
        deleteOkText = (TextView)findViewById(R.id.delete_ok_txt);
        deleteAll = getIntent().getBooleanExtra("isAll", false);
        // Single-user deletes read bytes 0 and 1, so the array needs at least two entries when
        // isAll is false.
        userId = getIntent().getByteArrayExtra("id");
        isLast = getIntent().getBooleanExtra("isLast", false);
        closeButton.setVisibility(View.VISIBLE);

        // Default result; the close button, callbacks and broadcasts overwrite it.
        setResult(RESULT_OK);

        startTimer();

        // Texts depend on deleting all users, a single user or the last user
        if (deleteAll) {
            titleText.setText(R.string.delete_user_all);
            tipsText.setText(R.string.delete_all_txt);
            deleteOkText.setText(R.string.delete_all_succeed);
        } else if (!isLast){
            titleText.setText(R.string.delete_user_one);
            tipsText.setText(R.string.delete_one_txt);
            deleteOkText.setText(R.string.delete_one_succeed);
        } else {
            titleText.setText(R.string.delete_user_all);
            tipsText.setText(R.string.delete_last_txt);
            deleteOkText.setText(R.string.delete_all_succeed);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteUserDialog.this.setResult(RESULT_CANCELED);
                cleanup();
                finish();
            }
        });
        
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holds the next poll back a full nine ticks after the delete command.
                tickCount = 0;
                handler.sendEmptyMessageDelayed(100, 15000);
                closeButton.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                tipsLayout.setVisibility(View.GONE);
                deleteErrorLayout.setVisibility(View.GONE);
                deleteOkLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.startAnimation(loadingAnimation);
                if (deleteAll) {
                    // delete all users
                    Garmevik.getInstance().controlDevice(5, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                } else {
                    // delete single user
                    Garmevik.getInstance().controlDevice(4, AppConfig.deviceAddress, AppConfig.devicePassword, userId[0], userId[1]);
                }
                // Watchdog: onError, or onStatus with any non-zero type, removes it; otherwise
                // message 304 fails the dialog after 20 s.
                handler.sendEmptyMessageDelayed(304, 20000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        cleanup();
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onText(String mac, String deviceName, String data) {

    }

    @Override
    public void onFingers(String mac, String deviceName, List<DevicePacket> fingers) {
        
    }

    @Override
    public void onSettings(String mac, String deviceName, DeviceSettings settings) {
        
    }

    @Override
    public void onLogs(String mac, String deviceName, List<DeviceStatus> records) {
        // Any log callback while the dialog is open replaces the result with RESULT_CANCELED.
        DeleteUserDialog.this.setResult(RESULT_CANCELED);
    }

    @Override
    public void onStatus(String mac, String deviceName, int operationType) {

        // Status 0 leaves the watchdog armed, so only a non-zero status counts as an answer.
        if (operationType != 0) {
            handler.removeMessages(304);
        }

        switch (operationType){
            case 7:
                handler.removeMessages(303);
                // Status 7 closes the dialog after 2 s and keeps the current result.
                handler.sendEmptyMessageDelayed(303, 2000);
                break;

            // all users deleted
            case 5:
                loadingAnimation.cancel();
                progressLayout.setVisibility(View.GONE);
                tipsLayout.setVisibility(View.GONE);
                deleteErrorLayout.setVisibility(View.GONE);
                deleteOkLayout.setVisibility(View.VISIBLE);
                // Opens the SQLCipher database with the SDK's local key, then deletes every
                // userid_db row whose mac is this device, one at a time by its id column; if
                // nothing matches, nothing is deleted.
                PairedDeviceDbHelper sqlDbHelper = new PairedDeviceDbHelper(this);
                SQLiteDatabase userDb = sqlDbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
                System.out.println("删除全部的mac=="+AppConfig.deviceAddress);
                Cursor cursor = userDb.query("userid_db", null, "mac=?", new String[]{AppConfig.deviceAddress}, null, null, null);
                while (cursor.moveToNext()) {
                    String delId = cursor.getString(cursor.getColumnIndex("id"));
                    userDb.delete("userid_db", "id=?", new String[]{delId});
                }
                // The cursor is closed before the database and the helper it came from.
                cursor.close();
                userDb.close();
                sqlDbHelper.close();

                // Message 10 closes the dialog 2.5 s later with result 202.
                handler.sendEmptyMessageDelayed(10, 2500);
                break;

            // single user deleted
            case 4:
                loadingAnimation.cancel();
                progressLayout.setVisibility(View.GONE);
                tipsLayout.setVisibility(View.GONE);
                deleteErrorLayout.setVisibility(View.GONE);
                deleteOkLayout.setVisibility(View.VISIBLE);
                sqlDbHelper = new PairedDeviceDbHelper(this);
                userDb = sqlDbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
                // Removes only rows for this device whose userid equals the "name" extra.
                cursor = userDb.query("userid_db", null, "mac=? and userid=?", new String[]{AppConfig.deviceAddress, userName}, null, null, null);
                while (cursor.moveToNext()) {
                    String delId = cursor.getString(cursor.getColumnIndex("id"));
                    userDb.delete("userid_db", "id=?", new String[]{delId});
                }
                cursor.close();
                userDb.close();
                sqlDbHelper.close();
                // A single-user delete closes with 203 through message 1; if deleteAll is set,
                // status 4 closes like status 5, with 202.
                if (!deleteAll) {
                    handler.sendEmptyMessageDelayed(1, 2500);
                    break;
                }
                handler.sendEmptyMessageDelayed(10, 2500);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 201 returning RESULT_OK or 300 closes the dialogs; other results return and
        // leave this one open.
        if(resultCode == RESULT_OK && requestCode == 201 || resultCode == 300 && requestCode == 201){
            // Finishes each dialog whose static instance is set, this one included.
            if (instance != null) {
                instance.finish();
            }

            if (PWErrorDialog.instance != null) {
                PWErrorDialog.instance.finish();
            }

            if (InputPWDialog.instance != null) {
                InputPWDialog.instance.finish();
            }
            if (DisconnectDialog.current != null) {
                DisconnectDialog.current.finish();
            }
        }else if(resultCode == 300 && requestCode == 201){
        }else{
            return;
        }
        cleanup();
        finish();
    }
    
    @Override
    public void onError(String mac, String deviceName, int errorCode) {
        // Any error answers the delete, so the 20 s watchdog is dropped first.
        handler.removeMessages(304);
        switch (errorCode) {
            // wrong password
            case -6:
                System.out.println("删除对话框收到密码错误");
                // A wrong password ends the dialog at once with result 301 and skips the delayed
                // close below.
                setResult(301);
                cleanup();
                finish();
                return;

            case -10:
            case -8:
                loadingAnimation.cancel();
                progressLayout.setVisibility(View.GONE);
                tipsLayout.setVisibility(View.GONE);
                deleteOkLayout.setVisibility(View.GONE);
                deleteErrorLayout.setVisibility(View.VISIBLE);
                // Deleting all users or the last user shows the all-users failure text; deleting a
                // single user shows the single-user failure text.
                if (deleteAll || isLast) {
                    errorText.setText(R.string.delete_all_failed);
                } else {
                    errorText.setText(R.string.delete_failed);
                }
                break;

            case -9:
                loadingAnimation.cancel();
                progressLayout.setVisibility(View.GONE);
                tipsLayout.setVisibility(View.GONE);
                deleteOkLayout.setVisibility(View.GONE);
                deleteErrorLayout.setVisibility(View.VISIBLE);
                // -9 shows the all-users failure text whatever was requested.
                errorText.setText(R.string.delete_all_failed);
                break;

            case -16:
                Toast.makeText(this, getResources().getString(R.string.finger_busy), Toast.LENGTH_SHORT).show();
                // -16 shows the error view while the spinner is still visible, then falls through
                // to the delayed close.
                deleteErrorLayout.setVisibility(View.VISIBLE);
                break;

            case -15:
            case -14:
                // -15 and -14 empty the SDK queues, send command 8 and return without closing. The
                // watchdog is already gone, so the dialog stays open until a later callback or
                // broadcast.
                Garmevik.getInstance().clearQueues();
                Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                return;

            default:
                loadingAnimation.cancel();
                progressLayout.setVisibility(View.GONE);
                tipsLayout.setVisibility(View.GONE);
                deleteOkLayout.setVisibility(View.GONE);
                deleteErrorLayout.setVisibility(View.VISIBLE);
                break;
        }

        // Each case that breaks out of the switch closes the dialog 2.5 s later through message 0,
        // which sets result 203 when it runs.
        handler.sendEmptyMessageDelayed(0, 2500);
        DeleteUserDialog.this.setResult(RESULT_CANCELED);
    }

}
