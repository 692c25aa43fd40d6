/*
 * Collects a numeric pairing password and sends it to the device as command 8 through the Garmevik
 * SDK. The dialog then steps through its input, progress, register, success and error panels as
 * onStatus and onError report back. Delays run through DialogHandler codes: 200 is the 8 s
 * no-response timeout, 202 and 203 close with RESULT_CANCELED, and 201 then 204 close with
 * RESULT_OK and the password. A one-second timer resends command 8 or re-posts 101 while a reply
 * is pending. Status 0 writes the password into the encrypted paired-device table, and every exit
 * goes through release.
 */
package com.albevo.garmevik.dialog;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import g0.ActivityStack;
import g0.AppConfig;
import app.callback.DeviceCallback;
import app.db.PairedDeviceDbHelper;
import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.activity.DeviceListActivity;
import com.albevo.garmevik.ble.BleServiceConnection;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class InputPWDialog extends Activity implements View.OnClickListener, DeviceCallback {

    /**
     * Used until the user confirms. The confirm button overwrites it with the typed text, and the
     * register path replaces it with the intent's "password" extra, which may be null.
     */
    private String password = "1234";
    private EditText passwordEdit;
    private Button confirmButton;
    private Handler handler;
    /**
     * Set from sending command 8 or 22 until a reply, timeout or error arrives; the timer resends
     * only while it is set.
     */
    private boolean waitingResponse = false;
    /**
     * Set by any reply or error other than status 22 or 23 and by the disconnect broadcast; it
     * blocks timer resends.
     */
    private boolean disconnected = false;
    /**
     * Read from the "isFromList" extra. When it is set, a link drop closes this dialog without
     * opening DisconnectDialog.
     */
    private boolean fromList = false;
    /**
     * Set by status 23, error -26 or the isToRegister extra. It stops timer resends of command 8
     * until status 22 clears it.
     */
    private boolean needRegister = false;
    private boolean toRegister = false;
    /**
     * Set once status 8 succeeds for type 0 or 1, after which every third tick posts 101 instead
     * of resending command 8. Nothing in this class clears it, so the repeats end only when the
     * timer stops.
     */
    private boolean sendPending =false;

    private ImageView progressBar;
    private ImageView closeButton;
    private RelativeLayout inputLayout;
    private RelativeLayout progressLayout;
    private RelativeLayout pairOkLayout;
    private RelativeLayout pairErrorLayout;
    private RelativeLayout registerLayout;
    private Button registerOkButton;
    private Animation loadingAnimation;
    private TextView titleText;
    private TextView errorInfo;

    private String deviceAddress;

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Counts timer ticks. Messages 100 and 101 and status 8 reset it, which pushes the next resend
     * three ticks later.
     */
    private int tickCount = 0;

    /**
     * Static pointer to the open dialog, set in onCreate and cleared by release; DisconnectDialog
     * and onActivityResult finish it through this field.
     */
    public static InputPWDialog instance;

    /**
     * Acts only on the GATT-disconnected action. It cancels the pending timeout, opens
     * DisconnectDialog with request code 201 unless the dialog came from the list, drops the link,
     * and closes itself through release.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
                handler.removeMessages(200);
                Toast.makeText(InputPWDialog.this, getResources().getString(R.string.disconnect_tips),
                        Toast.LENGTH_SHORT).show();
                // 连接断开超时对话框
                if (!fromList) {
                    Intent disconnectIntent = new Intent(InputPWDialog.this, DisconnectDialog.class);
                    disconnectIntent.putExtra("address", deviceAddress);
                    startActivityForResult(disconnectIntent, 201);
                }
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                waitingResponse = false;
                disconnected = true;
                release();
                InputPWDialog.this.finish();
            }
        }
    };

    /**
     * Reached from every exit and again from onDestroy, so it must tolerate repeats. stopTimer
     * checks for null, and the unregister is wrapped because Android throws for a receiver that is
     * not registered, which also happens if onResume never ran. Clearing all handler messages
     * keeps a queued 200, 203 or 204 from acting on a finished dialog.
     */
    private void release() {
        stopTimer();
        Garmevik.getInstance().removeGarmevikListener(this);
        handler.removeCallbacksAndMessages(null);
        try {
            unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {
        }
        instance = null;
    }

    /**
     * Ticks every second. On ticks 3, 6, 9 and so on, it resends command 8 while waiting, not
     * disconnected, not registering, and type > 0. With type 0 there is no resend. If
     * sendPending is set, it posts 101 so command 0 goes out from the handler.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        // The task is created only when absent, so repeated calls from onClick and status 8 keep a
        // single counter. The first tick runs at once and makes tickCount 1.
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    tickCount++;
                    // 每3秒重发一次
                    if (tickCount % 3 == 0) {
                        // With type 1 and the command sent at t=0, ticks 3 and 6 fall at about 2 s
                        // and 5 s, before the 8 s timeout from onClick stops the timer.
                        if (waitingResponse && !disconnected && AppConfig.type > 0 && !needRegister &&!sendPending) {
                            Garmevik.getInstance().controlDevice(8, deviceAddress, password, "");
                        }else if(sendPending){
                            // Posting to the handler moves command 0 off the timer thread onto the
                            // main thread, where onCreate built the handler.
                            handler.sendEmptyMessage(101);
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
     * The opening check treats every status except 22 and 23 as the end of the wait and stops the
     * timer. Status 8 for types 0 and 1 restarts it below; status 0 leaves it stopped, which ends
     * the 101 repeats.
     */
    @Override
    public void onStatus(String address, String deviceName, int status) {
        Log.d("InputPWDialog", "onStatus: " + status);
        if (status != 23 && status != 22) {
            waitingResponse = false;
            disconnected = true;
            stopTimer();
        }

        switch (status) {
            //注册信息 成功收到
            case 22:
                if (AppConfig.type != 2) {
                    titleText.setText(R.string.pairing);
                } else {
                    titleText.setText(R.string.pair_title2);
                }
                // Status 22 does not close the dialog. It clears needRegister, marks the wait as
                // active again and rearms the 8 s timeout for a later status.
                needRegister = false;
                waitingResponse = true;
                disconnected = false;
                stopTimer();
                //8秒钟超时判断
                handler.removeMessages(200);
                // Only this new timeout stays queued, because the earlier 200 was removed just
                // above.
                handler.sendEmptyMessageDelayed(200, 8000);
                break;
            //需要注册
            case 23:
                stopTimer();
                // Shows the register panel. The user must press the register button, which sends
                // command 22 with the current password.
                needRegister = true;
                if (AppConfig.type != 2) {
                    titleText.setText(R.string.pairing);
                } else {
                    titleText.setText(R.string.pair_title2);
                }
                handler.removeMessages(200);

                registerLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                pairOkLayout.setVisibility(View.GONE);
                pairErrorLayout.setVisibility(View.GONE);
                break;

            case 8:
                if (AppConfig.type != 2) {
                    titleText.setText(R.string.pairing);
                } else {
                    titleText.setText(R.string.pair_title2);
                }
                handler.removeMessages(200);
                // An empty or null password here can come from the "password" extra of the
                // register path. It shows the error panel and closes as a failure through 203
                // after 2.5 s.
                if (password == null || "".equals(password)) {
                    // 配对错误
                    setResult(RESULT_CANCELED);

                    progressLayout.setVisibility(View.GONE);
                    pairOkLayout.setVisibility(View.GONE);
                    registerLayout.setVisibility(View.GONE);
                    pairErrorLayout.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessageDelayed(203, 2500);
                } else {
                    // 匹配成功
                    AppConfig.deviceAddress = address;
                    // 配对成功直接连接
                    tickCount = 0;
                    // The address now in AppConfig.deviceAddress is the one 101 and the reconnect
                    // screen use. Types 0 and 1 send command 0 after 200 ms, and the timer
                    // keeps re-posting 101. Type 2 skips command 0 and goes straight to the
                    // success path below.
                    if (AppConfig.type == 0) {
                        sendPending =true;
                        handler.sendEmptyMessageDelayed(101, 200);
                        startTimer();
                    } else if (AppConfig.type == 1) {
                        sendPending =true;
                        handler.sendEmptyMessageDelayed(101, 200);
                        startTimer();
                    } else if (AppConfig.type == 2) {
                        // The nested call with status 0 also stores the password in the table and
                        // posts 201.
                        onStatus(AppConfig.deviceAddress, deviceName, 0);
                    }
                    // Together with sendPending, this keeps the timer from resending command 8, so
                    // only 101 is re-posted.
                    waitingResponse = false;
                }
                break;
            case 0:
                // 连接成功
                handler.removeMessages(200);
                System.out.println("对话框中输入密码后得到授权码了");
                progressLayout.setVisibility(View.GONE);
                pairOkLayout.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.GONE);
                pairErrorLayout.setVisibility(View.GONE);
                // 201 after 1.5 s shows the OK panel again and posts 204 after another 1.5 s, so
                // the dialog closes with RESULT_OK about 3 s after status 0.
                handler.sendEmptyMessageDelayed(201, 1500);

                // 保存密码
                SQLiteOpenHelper dbhelper =
                        new PairedDeviceDbHelper(InputPWDialog.this);
                // Opens the SQLCipher database with the SDK's local key. The row for deviceAddress
                // (the intent's address, not the callback's) is only updated and never inserted,
                // so when no row matches, nothing is saved.
                final SQLiteDatabase db = dbhelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
                Cursor c = db.query("paired_device_db", null, "mac=?",
                        new String[]{deviceAddress}, null, null, null);
                ContentValues values = new ContentValues();
                values.put("password", password);
                Log.e("layInput", "c.getCount()=" + c.getCount());
                if (c.getCount() > 0) {
                    db.update("paired_device_db", values,
                            "mac=?", new String[]{deviceAddress});
                }
                c.close();
                db.close();
                dbhelper.close();
                break;
            default:
                // Any other status counts as failure: the error panel shows, then 203 after 2.5 s
                // drops the link and closes with isWrong false. Removing a queued 203 first leaves
                // a single close pending.
                handler.removeMessages(200);
                setResult(RESULT_CANCELED);

                progressLayout.setVisibility(View.GONE);
                pairOkLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.GONE);
                pairErrorLayout.setVisibility(View.VISIBLE);
                handler.removeMessages(203);
                handler.sendEmptyMessageDelayed(203, 2500);
                break;
        }
    }

    @Override
    public void onSettings(String address, String deviceName, DeviceSettings settings) {

    }

    /**
     * Every error ends the wait and stops the timer before branching. Error -26 mirrors status 23
     * and shows the register panel. Errors -6, -15 and -14 show the password-error text and close
     * through 202 with isWrong true. Any other code closes through 203 with isWrong false. Each
     * close comes 2.5 s later.
     */
    @Override
    public void onError(String address, String deviceName, int error) {
        Log.d("InputPWDialog", "onError: " + error);
        waitingResponse = false;
        disconnected = true;
        stopTimer();
        if (error == -26) {
            stopTimer();
            if (AppConfig.type != 2) {
                titleText.setText(R.string.pairing);
            } else {
                titleText.setText(R.string.pair_title2);
            }
            needRegister = true;
            handler.removeMessages(200);

            registerLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            pairOkLayout.setVisibility(View.GONE);
            pairErrorLayout.setVisibility(View.GONE);
        } else if (error == -6 || error == -15 || error == -14) {
            //密码错误
            handler.removeMessages(200);
            setResult(RESULT_CANCELED);
            progressLayout.setVisibility(View.GONE);
            pairOkLayout.setVisibility(View.GONE);
            registerLayout.setVisibility(View.GONE);
            pairErrorLayout.setVisibility(View.VISIBLE);
            errorInfo.setText(getResources().getString(R.string.pw_error));
            handler.removeMessages(202);
            handler.sendEmptyMessageDelayed(202, 2500);
        } else {
            handler.removeMessages(200);
            setResult(RESULT_CANCELED);

            progressLayout.setVisibility(View.GONE);
            pairOkLayout.setVisibility(View.GONE);
            registerLayout.setVisibility(View.GONE);
            pairErrorLayout.setVisibility(View.VISIBLE);
            handler.removeMessages(203);
            handler.sendEmptyMessageDelayed(203, 2500);
        }
    }

    @Override
    public void onText(String address, String deviceName, String text) {

    }

    @Override
    public void onLogs(String address, String deviceName, List<DeviceStatus> logs) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the request-201 DisconnectDialog ends the pairing flow. The other
        // dialogs are finished, ActivityStack.finishAll is called, and DeviceListActivity opens
        // with "isDisConnectBack" set to true.
        if (requestCode == 201) {
            if (DeleteUserDialog.instance != null) {
                DeleteUserDialog.instance.finish();
            }
            if (PWErrorDialog.instance != null) {
                PWErrorDialog.instance.finish();
            }
            if (instance != null) {
                instance.finish();
            }
            Intent intent = new Intent();
            intent.setClass(this, DeviceListActivity.class);
            intent.putExtra("isDisConnectBack", true);
            ActivityStack.getInstance().finishAll();
            startActivity(intent);
            release();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 配对
            case R.id.dialog_pw_btn:
                password = passwordEdit.getText().toString();
                int i;
                // Length must be 4 to 8. With type 0, each character must be '1'..'5'
                // ("12345" passes, "1236" fails). With type 1 or 2, each must be '1'..'8'.
                // Other type values skip the character check.
                if (password.length() < 4 || password.length() > 8) {
                    Toast.makeText(this, getResources().getString(R.string.input_error1), Toast.LENGTH_SHORT).show();
                } else {
                    for (i = 0; i < password.length(); i++) {
                        if (AppConfig.type == 0) {
                            // 1-5
                            if (password.charAt(i) > '5' || password.charAt(i) <= '0') {
                                Toast.makeText(
                                        this,
                                        getResources().getString(
                                                R.string.input_error2),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else if (AppConfig.type == 2 || AppConfig.type == 1) {
                            if (password.charAt(i) > '8' || password.charAt(i) <= '0') {
                                // 1-8
                                Toast.makeText(
                                        this,
                                        getResources().getString(
                                                R.string.input_error3),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    if (password.length() >= 4 && password.length() <= 8) {
                        if (password != null && !"".equals(password)) {
                            // Sends command 8 to the intent's address, swaps the input panel for
                            // the spinner, arms the 8 s timeout (message 200) and starts the
                            // resend timer. The return skips the break below.
                            Garmevik.getInstance().controlDevice(8, deviceAddress, password, "");
                            inputLayout.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.VISIBLE);
                            registerLayout.setVisibility(View.GONE);
                            progressBar.startAnimation(loadingAnimation);
                            handler.sendEmptyMessageDelayed(200, 8000);
                            waitingResponse = true;
                            disconnected = false;
                            startTimer();
                            return;
                        } else {
                            Toast.makeText(this, this.getResources().getString(R.string.input_error1), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, this.getResources().getString(R.string.input_error1), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Closing drops the link and reports RESULT_CANCELED with the password and isWrong
            // false, the same extras the back key sets.
            case R.id.pw_close:
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                // 退出
                Intent intent = new Intent();
                intent.putExtra("password", password);
                intent.putExtra("isWrong", false);
                setResult(RESULT_CANCELED, intent);
                release();
                finish();
                break;
            // 注册
            case R.id.btn_register_ok:
                // Command 22 carries the current password. Unlike confirm, this does not start the
                // timer, and needRegister keeps blocking resends until status 22 arrives.
                Garmevik.getInstance().controlDevice(22, deviceAddress, password, "");
                inputLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.startAnimation(loadingAnimation);
                handler.sendEmptyMessageDelayed(200, 8000);
                waitingResponse = true;
                disconnected = false;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads "isFromList", "isToRegister" and "address" from the intent and starts on the input
        // panel. RESULT_CANCELED is set as the default, so an exit without a later setResult
        // counts as a cancel. For type 2 the title keeps the text from the layout.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_pw);
        handler = new DialogHandler(this);
        instance = this;
        System.out.println("启动");
        fromList = getIntent().getBooleanExtra("isFromList", false);
        toRegister = getIntent().getBooleanExtra("isToRegister", false);
        deviceAddress = getIntent().getStringExtra("address");
        titleText = (TextView) findViewById(R.id.txt_input_title);
        errorInfo = (TextView) findViewById(R.id.error_info);
        passwordEdit = (EditText) findViewById(R.id.edt_pw);
        inputLayout = (RelativeLayout) findViewById(R.id.input);
        registerLayout = (RelativeLayout) findViewById(R.id.register_lay);
        progressLayout = (RelativeLayout) findViewById(R.id.progress);
        pairOkLayout = (RelativeLayout) findViewById(R.id.pair_ok);
        pairErrorLayout = (RelativeLayout) findViewById(R.id.pair_error);
        confirmButton = (Button) findViewById(R.id.dialog_pw_btn);
        progressBar = (ImageView) findViewById(R.id.progress_bar);
        closeButton = (ImageView) findViewById(R.id.pw_close);
        registerOkButton = (Button) findViewById(R.id.btn_register_ok);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        registerOkButton.setOnClickListener(this);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_loding);

        inputLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        pairOkLayout.setVisibility(View.GONE);
        pairErrorLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.GONE);
        setResult(RESULT_CANCELED);

        if (AppConfig.type != 2) {
            titleText.setText(R.string.pairing);
        }

        //是否注册
        if (toRegister) {
            // Opening straight into registration skips password entry. The register panel shows,
            // and the password comes from the "password" extra, which the register button then
            // sends with command 22.
            stopTimer();
            needRegister = true;
            titleText.setText(R.string.pair_title2);
            handler.removeMessages(200);
            registerLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            pairOkLayout.setVisibility(View.GONE);
            pairErrorLayout.setVisibility(View.GONE);
            password = getIntent().getStringExtra("password");
        }

    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only sets the cancel result with isWrong false. The default back handling then finishes
        // the dialog, and onDestroy runs release.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 退出
            Intent intent = new Intent();
            intent.putExtra("password", password);
            intent.putExtra("isWrong", false);
            setResult(RESULT_CANCELED, intent);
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
        // The SDK listener and the disconnect receiver are registered on each resume. onPause
        // leaves them in place, so they stay active until release.
        Garmevik.getInstance().addGarmevikListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        registerReceiver(disconnectReceiver, filter);
        // setMaxEms limits the field's width in ems, not the number of characters; the 4 to 8
        // length rule is enforced only in onClick.
        passwordEdit.setMaxEms(8);
    }

    /**
     * Holds the dialog through a WeakReference, so delayed messages such as the 2.5 s closes do
     * not keep a destroyed dialog alive; a message that arrives after collection is dropped. It is
     * built in onCreate and so handles messages on the main thread, including 101 posted from the
     * timer thread.
     */
    private static class DialogHandler extends Handler {
        private final WeakReference<InputPWDialog> dialogRef;

        private DialogHandler(InputPWDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            InputPWDialog dialog = dialogRef.get();
            if (dialog == null) {
                return;
            }
            Intent intent;
            switch (msg.what) {
                // Message 0 cancels the loading animation and then continues into the 201 case,
                // since it has no break.
                case 0:
                    dialog.loadingAnimation.cancel();
                // 配对成功
                case 201:
                    // Shows the OK panel, ends the wait, stops the timer and posts 204 to close
                    // after 1.5 s.
                    dialog.inputLayout.setVisibility(View.GONE);
                    dialog.progressLayout.setVisibility(View.GONE);
                    dialog.pairOkLayout.setVisibility(View.VISIBLE);
                    dialog.registerLayout.setVisibility(View.GONE);
                    dialog.pairErrorLayout.setVisibility(View.GONE);
                    sendEmptyMessageDelayed(204, 1500);
                    dialog.waitingResponse = false;
                    dialog.disconnected = false;
                    dialog.stopTimer();
                    break;
                case 100:
                    // Resets the tick count and resends command 8 to the intent's address with the
                    // current password.
                    dialog.tickCount = 0;
                    Garmevik.getInstance().controlDevice(8, dialog.deviceAddress, dialog.password, "");
                    break;
                // 配对错误
                case 202:
                    // Closes as a wrong password: isWrong is true, and the link is left up.
                    intent = new Intent();
                    intent.putExtra("password", dialog.password);
                    intent.putExtra("isWrong", true);
                    dialog.setResult(RESULT_CANCELED, intent);
                    System.out.println("结束");
                    removeCallbacksAndMessages(null);
                    dialog.waitingResponse = false;
                    dialog.disconnected = false;
                    dialog.release();
                    dialog.finish();
					break;
                // 配对超时
                case 203:
                    // Closes as a failure or timeout: drops the link first and reports isWrong
                    // false.
                    if (BleServiceConnection.service != null) {
                        BleServiceConnection.service.disconnect();
                    }
                    intent = new Intent();
                    intent.putExtra("password", dialog.password);
                    intent.putExtra("isWrong", false);
                    dialog.setResult(RESULT_CANCELED, intent);
                    System.out.println("结束");
                    removeCallbacksAndMessages(null);
                    dialog.waitingResponse = false;
                    dialog.disconnected = false;
                    dialog.release();
                    dialog.finish();
                    break;
                // 关闭对话框
                case 204:
                    // The only close with RESULT_OK; the password extra hands back what was
                    // confirmed.
                    intent = new Intent();
                    intent.putExtra("password", dialog.password);
                    dialog.setResult(RESULT_OK, intent);

                    System.out.println("结束");
                    dialog.waitingResponse = false;
                    dialog.disconnected = false;
                    dialog.release();
                    dialog.finish();
                    break;
                // 8秒无响应
                case 200:
                    // No reply within 8 s: shows the error panel, stops resends and hands over to
                    // 203 after 2.5 s, so a silent device closes about 10.5 s after the command.
                    dialog.progressLayout.setVisibility(View.GONE);
                    dialog.pairOkLayout.setVisibility(View.GONE);
                    dialog.pairErrorLayout.setVisibility(View.VISIBLE);
                    dialog.registerLayout.setVisibility(View.GONE);
                    dialog.inputLayout.setVisibility(View.GONE);
                    sendEmptyMessageDelayed(203, 2500);
                    dialog.waitingResponse = false;
                    dialog.disconnected = false;
                    dialog.stopTimer();
                    break;
                case 101:
                    // Command 0 goes to AppConfig.deviceAddress, which status 8 set to the
                    // callback's address, and not to the intent's address.
                    dialog.tickCount = 0;
                    Garmevik.getInstance().controlDevice(0, AppConfig.deviceAddress, dialog.password, "");
                    break;
            }
        }
    }

}
