/*
 * Runs a confirm-then-delete screen for the connected device's log. The delete button sends
 * command 15 through the SDK singleton and shows a spinner. The answer comes back through the
 * DeviceCallback methods: status 15 shows success, while onError shows failure or handles its
 * special codes. Closing paths pair cleanup() with finish(), often delayed through the handler so
 * the result view stays up for 2.5 s. While the dialog is open, a Timer polls the device with
 * command 0, and a broadcast receiver reacts to screen-off, system dialogs closing and GATT
 * disconnects; the static instance field points at the open dialog until cleanup() clears it.
 */
package com.albevo.garmevik.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;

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

public class DeleteLogDialog extends Activity implements DeviceCallback {

    private Button deleteButton;
    private Button closeButton;
    private RelativeLayout progressLayout;
    private RelativeLayout deleteOkLayout;
    private RelativeLayout deleteErrorLayout;
    private RelativeLayout tipsLayout;

    private ImageView progressBar;

    private Animation loadingAnimation;

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Counts one-second timer ticks since the last poll; the delete button resets it to hold the
     * next poll back.
     */
    private int tickCount = 0;

    /**
     * Set in onCreate and cleared in cleanup(), so it is non-null only between those two calls;
     * onActivityResult uses it to finish the open dialog.
     */
    public static DeleteLogDialog instance = null;

    private Handler handler;
    /**
     * Lets only the first screen-off or system-dialog broadcast send command 7; later ones only
     * change the result code.
     */
    private boolean firstLock = true;

    /**
     * Holds the dialog weakly, so delayed messages still queued cannot keep a finished activity
     * alive. Messages 0 and 303 both close the dialog; 100, the delete's timeout, fails it.
     */
    private static class DeleteLogHandler extends Handler {
        private final WeakReference<DeleteLogDialog> dialogRef;

        private DeleteLogHandler(DeleteLogDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeleteLogDialog dialog = this.dialogRef.get();
            if (dialog != null) {
                switch (msg.what) {
                    case 0:
                    case 303:
                        dialog.cleanup();
                        dialog.finish();
                        break;
                    case 100:
                        // No answer to the delete within 15 s ends it as any other failure does.
                        dialog.onError(null, null, 0);
                        break;
                }
            }
        }
    }
    

    
    /**
     * Undoes what onCreate set up. It can run more than once, for example from the close button
     * and then onDestroy, so each step must tolerate being repeated.
     */
    private void cleanup() {
        stopTimer();
        // Drops pending 0, 100 and 303 messages so no delayed close or timeout fires on a dialog
        // that is already going away.
        handler.removeCallbacksAndMessages(null);
        Garmevik.getInstance().removeGarmevikListener(this);
        // A second call after the receiver is gone makes unregisterReceiver throw
        // IllegalArgumentException, which this catch swallows.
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
            // Runs on the Timer's own thread, not the main thread. With a 1000 ms period starting
            // at once, tickCount reaches 9 on the ninth tick; that tick resets it to 0 and sends
            // command 0. A device of type 2 is never polled.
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
     * A cancelled Timer cannot be scheduled again, so both objects are dropped and a later
     * startTimer() builds fresh ones.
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
     * Registered in onCreate for three actions. Screen-off and system-dialog closing only record a
     * result code (300 or 302), while a GATT disconnect also drops the BLE link and closes the
     * dialog.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                System.out.println("锁屏对话框锁屏消失");
                if (firstLock) {
                    Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    firstLock = false;
                }
                DeleteLogDialog.this.setResult(300);
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS
                    .equals(action)) {
                System.out.println("home对话框锁屏消失");
                if (firstLock) {
                    Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    firstLock = false;
                }
                DeleteLogDialog.this.setResult(302);
            }else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Toast.makeText(DeleteLogDialog.this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT)
                        .show();
                stopTimer();
                DeleteLogDialog.this.setResult(RESULT_CANCELED);
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                // Removing first keeps just one pending close, so repeated disconnect broadcasts
                // push the close to 2 s after the latest one.
                handler.removeMessages(303);
                handler.sendEmptyMessageDelayed(303, 2000);

            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws when the window feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_log);
        handler = new DeleteLogHandler(this);
        instance = this;
        Garmevik.getInstance().addGarmevikListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(screenReceiver, filter);
        progressBar = (ImageView) findViewById(R.id.progress_bar);
        loadingAnimation = AnimationUtils.loadAnimation(this,
                R.anim.anim_loding);
        closeButton = (Button)findViewById(R.id.close);
        deleteButton = (Button)findViewById(R.id.btn_delete);
        progressLayout = (RelativeLayout) findViewById(R.id.progress);
        tipsLayout = (RelativeLayout) findViewById(R.id.tips_lay);
        deleteErrorLayout = (RelativeLayout) findViewById(R.id.delete_error);
        deleteOkLayout = (RelativeLayout) findViewById(R.id.delete_ok);
        closeButton.setVisibility(View.VISIBLE);

        // Default result if the dialog finishes before any other path sets one; the close button,
        // errors and broadcasts overwrite it.
        setResult(RESULT_OK);

        // Polling starts as soon as the dialog opens, before any delete is requested.
        startTimer();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                cleanup();
                finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the counter delays the next poll until nine ticks after command 15
                // goes out.
                tickCount = 0;
                // Arms the 15 s timeout that the handler turns into onError when message 100
                // arrives.
                handler.sendEmptyMessageDelayed(100, 15000);
                // Hiding the close button keeps the user from leaving while the command is
                // outstanding.
                closeButton.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                tipsLayout.setVisibility(View.GONE);
                deleteErrorLayout.setVisibility(View.GONE);
                deleteOkLayout.setVisibility(View.GONE);
                progressBar.startAnimation(loadingAnimation);
                Garmevik.getInstance().controlDevice(15, AppConfig.deviceAddress, AppConfig.devicePassword, "");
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
    public void onText(final String mac, final String deviceName, final String data) {

    }

    @Override
    public void onFingers(String mac, String deviceName, List<DevicePacket> fingers) {
        
    }

    @Override
    public void onSettings(String mac, String deviceName, DeviceSettings settings) {
        
    }

    @Override
    public void onLogs(String mac, String deviceName, List<DeviceStatus> records) {
        
    }

    /**
     * Only statuses 15 and 7 are handled; any other status is ignored.
     */
    @Override
    public void onStatus(String mac, String deviceName, int operationType) {
        switch (operationType) {
            // Status 15 answers the delete: polling stops, the success view shows, and message 0
            // closes the dialog 2.5 s later, keeping the result already set.
            case 15:
                stopTimer();
                loadingAnimation.cancel();
                progressLayout.setVisibility(View.GONE);
                tipsLayout.setVisibility(View.GONE);
                deleteErrorLayout.setVisibility(View.GONE);
                deleteOkLayout.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(0, 2500);
                break;

            case 7:
                stopTimer();
                handler.removeMessages(303);
                // Even with zero delay, the close runs through the handler after this callback
                // returns.
                handler.sendEmptyMessageDelayed(303, 0);
                break;
        }
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request 201 returning RESULT_OK or 300; every other result returns at the
        // else branch and leaves the dialog open.
        if(resultCode == RESULT_OK && requestCode == 201 || resultCode == 300 && requestCode == 201){
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothManager.getAdapter();

            Intent intent = new Intent();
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
            startActivity(intent);
        }else if(resultCode == 300 && requestCode == 201){
        }else{
            return;
        }
        cleanup();
        finish();
    }
    
    @Override
    public void onError(String mac, String deviceName, int errorCode) {
        // Set first, so the codes that return early still leave RESULT_CANCELED unless they
        // replace it.
        setResult(RESULT_CANCELED);
        switch (errorCode) {

            // wrong password
            case -6:
            // -15 takes the same path as the wrong-password -6: pending messages are dropped, the
            // result becomes 301 and the dialog closes at once.
            case -15:
                System.out.println("删除对话框收到密码错误");
                handler.removeCallbacksAndMessages(null);
                setResult(301);
                cleanup();
                finish();
                return;

            case -16:
                // -16 only shows a toast; the spinner and the 15 s timeout keep running.
                Toast.makeText(this, getResources().getString(R.string.finger_busy), Toast.LENGTH_SHORT).show();
                return;

            case -14:
                // -14 empties the SDK queues and sends command 8 without ending the dialog, so the
                // pending timeout can still fail it.
                Garmevik.getInstance().clearQueues();
                Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                return;
        }

        // Any other code lands here, including the 0 sent by the timeout. Polling stops, the error
        // view shows and message 0 closes the dialog 2.5 s later.
        stopTimer();
        loadingAnimation.cancel();
        progressLayout.setVisibility(View.GONE);
        tipsLayout.setVisibility(View.GONE);
        deleteOkLayout.setVisibility(View.GONE);
        deleteErrorLayout.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(0, 2500);
        DeleteLogDialog.this.setResult(RESULT_CANCELED);
    }

}
