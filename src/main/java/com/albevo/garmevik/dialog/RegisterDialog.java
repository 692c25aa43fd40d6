/*
 * Runs the pairing confirmation dialog for a BLE device whose address and password arrive in the
 * launching intent, and reports the outcome through the activity result. Clicking OK sends SDK
 * command 22. The SDK's acknowledgement in onStatus arms an 8-second timeout and starts a timer
 * that re-sends command 8 every third second. An operation 8 status shows success and finishes
 * with RESULT_OK and the password. SDK errors, the timeout and a GATT-disconnected broadcast show
 * the error screen and then finish, and some of these paths also drop the connection. The four
 * layouts act as mutually exclusive screens, and release() runs on each exit path to stop the
 * timer, detach the SDK listener and receiver, and clear the static instance.
 */
package com.albevo.garmevik.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.activity.DeviceListActivity;
import com.albevo.garmevik.ble.BleServiceConnection;

import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;

import app.callback.DeviceCallback;

import g0.ActivityStack;
import g0.AppConfig;
import g0.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterDialog extends BaseActivity implements View.OnClickListener, DeviceCallback {
    /**
     * These codes are handled by RegisterHandler; MSG_FINISHED also serves as the request code for
     * the reconnect screen, matched as 201 in onActivityResult.
     */
    private static final int MSG_FINISHED = 201;     //结束
    private static final int MSG_FAILED = 202;     //注册失败
    private static final int MSG_DISCONNECT_FAILED = 203;  //注册失败，当前连接断开
    private static final int MSG_TIME_OUT = 200;   //注册超时
    private static final int MSG_POLL = 100;
    private static final int MSG_ERROR_PW = 204; //密码错误的提示
    /**
     * Timer period; the polling task acts only on every third tick, so command 8 goes out at most
     * once per 3000 ms.
     */
    private static final int POLL_INTERVAL_MS = 1000;

    private Handler handler;
    /**
     * Static handle set in onCreate and cleared by release(), so other screens can finish this
     * dialog while it is live.
     */
    public static RegisterDialog instance = null;
    private RelativeLayout tipsLayout;
    private RelativeLayout progressLayout;
    private RelativeLayout successLayout;
    private RelativeLayout errorLayout;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Tick counter for the polling task, incremented on the timer thread.
     */
    private int pollCount = 0;

    private Button okButton;
    private ImageView progressImage;
    private Button closeButton;
    private boolean fromList = false;
    /**
     * Polling sends only while pairing is true and stopped is false; the OK click sets them that
     * way, and errors, non-acknowledgement statuses and exits reset them.
     */
    private boolean pairing = false;
    private boolean stopped = false;
    /**
     * Starts true in onCreate and is set true again on OK; only the operation-22 acknowledgement
     * clears it, so command 8 is not polled before the device has accepted command 22.
     */
    private boolean awaitingResult = false;
    private String address;
    private String password;
    private Animation loadingAnimation;
    /**
     * Reacts to the GATT-disconnected broadcast registered in onResume.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
                // The timeout is cancelled so the timeout screen cannot follow the disconnect.
                handler.removeMessages(MSG_TIME_OUT);
                Toast.makeText(RegisterDialog.this, getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                // Outside the device list the reconnect screen opens with request code
                // MSG_FINISHED, and its result returns through onActivityResult.
                if (!fromList) {
                    Intent disconnectIntent = new Intent(RegisterDialog.this, DisconnectDialog.class);
                    disconnectIntent.putExtra("address", address);
                    startActivityForResult(disconnectIntent, MSG_FINISHED);
                }
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                pairing = false;
                stopped = true;
                release();
                // Outside the list this dialog waits under the reconnect screen for that result.
                if (fromList) {
                    finish();
                }
            }
        }
    };

    /**
     * Holds only a weak reference so queued delayed messages do not keep a finished dialog alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class RegisterHandler extends Handler {
        private final WeakReference<RegisterDialog> dialogRef;

        private RegisterHandler(RegisterDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RegisterDialog dialog = dialogRef.get();
            if (dialog == null) {
                return;
            }
            switch (msg.what) {
                case MSG_POLL:
                    dialog.pollCount = 0;
                    Garmevik.getInstance().controlDevice(8, dialog.address, dialog.password, "");
                    break;

                // Success path: returns RESULT_OK with the password to the caller.
                case MSG_FINISHED:
                    Intent intent = new Intent();
                    intent.putExtra("password", dialog.password);
                    dialog.setResult(RESULT_OK, intent);
                    System.out.println("结束");
                    dialog.pairing = false;
                    dialog.stopped = false;
                    dialog.release();
                    dialog.finish();
                    break;

                // Example: OK at t=0 arms 6000 ms; if the 22 acknowledgement comes at t=1000 the
                // timeout is re-armed for 8000 ms, so the error screen shows at t=9000 and
                // MSG_DISCONNECT_FAILED finishes at t=11500.
                case MSG_TIME_OUT:   //超时
                    dialog.progressLayout.setVisibility(View.GONE);
                    dialog.successLayout.setVisibility(View.GONE);
                    dialog.errorLayout.setVisibility(View.VISIBLE);
                    sendEmptyMessageDelayed(MSG_DISCONNECT_FAILED, 2500);
                    dialog.pairing = false;
                    dialog.stopped = false;
                    dialog.stopPolling();
                    break;

                // Drops the BLE link, then falls through (no break) into MSG_FAILED to finish
                // cancelled.
                case MSG_DISCONNECT_FAILED:
                    if (BleServiceConnection.service != null) {
                        BleServiceConnection.service.disconnect();
                    }
                case MSG_FAILED:
                    dialog.setResult(RESULT_CANCELED);
                    System.out.println("结束");
                    // Clears every pending message so a queued timeout or success cannot fire on
                    // the finishing dialog.
                    removeCallbacksAndMessages(null);
                    dialog.pairing = false;
                    dialog.stopped = false;
                    dialog.release();
                    dialog.finish();
                    break;

                case MSG_ERROR_PW:   //密码错误
                    dialog.tipsLayout.setVisibility(View.VISIBLE);
                    dialog.progressLayout.setVisibility(View.GONE);
                    dialog.successLayout.setVisibility(View.GONE);
                    dialog.errorLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Teardown shared by every exit path and called again from onDestroy, so it must tolerate
     * running twice.
     */
    private void release() {
        stopPolling();
        Garmevik.getInstance().removeGarmevikListener(this);
        handler.removeCallbacksAndMessages(null);
        // The receiver may already be gone from an earlier release() call; the exception a second
        // unregister raises is swallowed.
        try {
            unregisterReceiver(disconnectReceiver);
        } catch (Exception ignored) {
        }
        instance = null;
    }

    /**
     * Builds the timer and task only when absent, so repeated 22 acknowledgements reuse one
     * schedule instead of stacking tasks; the first run at delay 0 is skipped because pollCount
     * becomes 1.
     */
    private void startPolling() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    pollCount++;
                    // With a 1000 ms period, only ticks 3, 6, 9 and so on go further.
                    if (pollCount % 3 != 0) {
                        return;
                    }
                    if (!pairing || stopped) {
                        return;
                    }
                    // Also requires AppConfig.type above zero before sending.
                    if (AppConfig.type <= 0 || awaitingResult) {
                        return;
                    }

                    Garmevik.getInstance().controlDevice(8, address, password, "");
                }
            };
            if (timer != null) {
                timer.schedule(timerTask, 0, POLL_INTERVAL_MS);
            }
        }
    }

    /**
     * Nulling both after cancel lets startPolling build a fresh timer, since a cancelled Timer
     * cannot be scheduled again.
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

    @Override
    public void onFingers(String address, String name, List<DevicePacket> fingers) {
    }

    /**
     * Any operation other than 22 or 23 ends the attempt before the switch runs; 23 changes
     * nothing and has no case.
     */
    @Override
    public void onStatus(String address, String name, int operation) {
        if (operation != 22 && operation != 23) {
            pairing = false;
            stopped = true;
            stopPolling();
        }
        switch (operation) {
            // Operation 8 is success: the timeout is cancelled and the success screen stays 1500
            // ms before MSG_FINISHED.
            case 8:
                stopPolling();
                handler.removeMessages(MSG_TIME_OUT);
                System.out.println("配对成功");
                progressLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                handler.sendEmptyMessageDelayed(MSG_FINISHED, 1500);
                break;
            // Acknowledgement of command 22: replaces the pending timeout with 8000 ms and enables
            // polling.
            case 22:
                awaitingResult = false;
                handler.removeMessages(MSG_TIME_OUT);
                handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 8000);
                startPolling();
                break;
        }
    }

    @Override
    public void onSettings(String address, String name, DeviceSettings settings) {
    }

    /**
     * Every error stops pairing and shows the error screen for 2500 ms; the code decides what
     * follows.
     */
    @Override
    public void onError(String address, String name, int code) {
        pairing = false;
        stopped = true;
        stopPolling();
        switch (code) {
            // -26 leads to MSG_ERROR_PW, which brings back the tips screen with its OK button so
            // the user can retry without leaving.
            case -26:
                handler.removeMessages(MSG_TIME_OUT);
                setResult(RESULT_CANCELED);
                progressLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                handler.removeMessages(MSG_ERROR_PW);
                handler.sendEmptyMessageDelayed(MSG_ERROR_PW, 2500);
                break;
            // These codes finish cancelled but keep the BLE connection.
            case -6:
            case -15:
            case -14:
                handler.removeMessages(MSG_TIME_OUT);
                setResult(RESULT_CANCELED);
                progressLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                handler.removeMessages(MSG_FAILED);
                handler.sendEmptyMessageDelayed(MSG_FAILED, 2500);
                break;
            // Any other code also disconnects before finishing.
            default:
                handler.removeMessages(MSG_TIME_OUT);
                setResult(RESULT_CANCELED);
                progressLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                handler.removeMessages(MSG_DISCONNECT_FAILED);
                handler.sendEmptyMessageDelayed(MSG_DISCONNECT_FAILED, 2500);
                break;
        }
    }

    @Override
    public void onText(String address, String name, String raw) {
    }

    @Override
    public void onLogs(String address, String name, List<DeviceStatus> records) {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 201 equals MSG_FINISHED, the request code used when the disconnect receiver opened the
        // reconnect screen.
        if (requestCode == 201) {
            // 关闭删除对话框
            if (DeleteUserDialog.instance != null) {
                DeleteUserDialog.instance.finish();
            }
            if (PWErrorDialog.instance != null) {
                PWErrorDialog.instance.finish();
            }
            if (RegisterDialog.instance != null) {
                RegisterDialog.instance.finish();
            }
            Intent intent = new Intent();
            intent.setClass(RegisterDialog.this, DeviceListActivity.class);
            intent.putExtra("isDisConnectBack", true);
            // Clears all tracked activities, then opens the device list with isDisConnectBack set
            // so it knows it was reached through a disconnect.
            ActivityStack.getInstance().finishAll();
            startActivity(intent);
            release();
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点击了ok
            case R.id.btn_register_ok:
                // Command 22 starts the exchange; its acknowledgement arrives in
                // onStatus, which arms the longer timeout and starts command 8 polling.
                Garmevik.getInstance().controlDevice(22, address, password, "");
                tipsLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                progressImage.startAnimation(loadingAnimation);     //loading动画
                //开始计时，超过6000毫秒就返回超时
                handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 6000);
                pairing = true;
                stopped = false;
                awaitingResult = true;
                break;
            // Close disconnects and returns RESULT_FIRST_USER, letting the caller tell a user
            // abort apart from a cancelled attempt.
            case R.id.register_close:
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                setResult(RESULT_FIRST_USER);
                release();
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_register_wait);
        // The handler must exist before any SDK callback or click can post to it.
        handler = new RegisterHandler(this);
        instance = this;
        System.out.println("启动");
        fromList = getIntent().getBooleanExtra("isFromList", false);
        address = getIntent().getStringExtra("address");
        password = getIntent().getStringExtra("password");
        //控件初始
        tipsLayout = (RelativeLayout) findViewById(R.id.tips_lay);
        progressLayout = (RelativeLayout) findViewById(R.id.progress);
        successLayout = (RelativeLayout) findViewById(R.id.register_ok);
        errorLayout = (RelativeLayout) findViewById(R.id.register_error);
        okButton = (Button) findViewById(R.id.btn_register_ok);
        progressImage = (ImageView) findViewById(R.id.progress_bar);
        closeButton = (Button) findViewById(R.id.register_close);

        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_loding);

        tipsLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        // Default result for paths that set none of their own.
        setResult(RESULT_CANCELED);
        awaitingResult = true;
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Back key attaches password and isWrong=false to the cancelled result, then lets default
     * handling close the dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Intent intent = new Intent();
            intent.putExtra("password", password);
            intent.putExtra("isWrong", false);
            setResult(RESULT_CANCELED, intent);//将结果返回到前面，作判断

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listener and receiver attach on each resume; release() detaches both.
        Garmevik.getInstance().addGarmevikListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        registerReceiver(disconnectReceiver, intentFilter);
    }
}
