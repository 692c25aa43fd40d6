/*
 * Shows the event log read from a paired Bluetooth device and keeps the link to that device alive
 * while this screen is in front. onResume binds or reconnects the BLE service, registers two
 * broadcast receivers and the Garmevik callback, and starts a one-second timer that resends
 * commands by itself. Device replies come in through the DeviceCallback methods. onStatus and
 * onError change the connected and active flags and open password or register dialogs, and onLogs
 * turns each DeviceStatus into a display string for the list adapter. The flags, the tick counter
 * and the Handler messages 1, 10 and 500 are shared by the timer thread, the receivers and the
 * callbacks. Each dialog launch also unregisters the listeners, and onResume registers them again.
 */
package com.albevo.garmevik.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.ble.BleServiceConnection;
import com.albevo.garmevik.dialog.DeleteLogDialog;
import com.albevo.garmevik.dialog.PWErrorDialog;
import com.albevo.garmevik.dialog.RegisterDialog;

import app.ui.adapter.LogListAdapter;
import g0.AppConfig;
import g0.BaseActivity;
import app.callback.DeviceCallback;
import app.db.PairedDeviceDbHelper;
import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;
import app.ble.receiver.GattEventReceiver;
import util.DialogFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;


/**
 * Implements pull-to-refresh and the device callback. It adds itself to Garmevik in onResume and
 * removes itself in unregisterListeners, so device callbacks reach it only between those two
 * calls.
 */
public class LogListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, DeviceCallback {
    private static final String TAG = "LogListActivity";
    /**
     * Request code for RegisterDialog. onActivityResult checks it first, and it also clears
     * registerDialogOpen there.
     */
    private static final int REQUEST_REGISTER = 205;

    private ImageView titleBack;
    private Button deleteButton;
    private TextView noLogText;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;

    private LogListAdapter logAdapter;
    /**
     * Backing list shared with the adapter. onLogs refills it in place and passes the same list
     * back through replaceItems.
     */
    private ArrayList<String> logItems = new ArrayList<>();
    private RelativeLayout mainLayout;

    /**
     * Set when the screen is closing or a dialog takes over. While it is true, onStatus, onError
     * and onLogs return at once. onResume clears it.
     */
    private boolean finishing = false;
    /**
     * Set when onResume asks an already bound service to connect. The next services-discovered
     * broadcast consumes it and sends the first command.
     */
    private boolean pendingSync = false;
    private boolean connecting = false;
    /**
     * False after the home key, result 300 or onLockRequired. While it is false, timer ticks do
     * nothing and onResume neither starts the timer nor asks the service to connect.
     */
    private boolean active = true;
    /**
     * While false, the timer resends command 8 instead of asking for the log. Callbacks,
     * broadcasts and dialog results switch it on and off.
     */
    private boolean connected = true;
    /**
     * Counts timer ticks since the last reset. The timer task compares it against 2 when not
     * connected and against 7 when connected.
     */
    private int timeoutCounter = 0;
    private int discoveryCount = 0;
    /**
     * Keeps a second register request, from status 23 or error -26, from stacking another
     * RegisterDialog.
     */
    private boolean registerDialogOpen = false;

    /**
     * Only one loading dialog is kept. Each new one dismisses the previous one, and either timeout
     * message 1 or a device answer dismisses it.
     */
    private Dialog loadingDialog;
    private Timer timer;
    private TimerTask timerTask;
    private Handler handler;
    private GattEventReceiver connectionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_log);

        handler = new LogHandler(this);
        // The password extra goes into the shared AppConfig, and every controlDevice call in this
        // class reads it from there. A missing extra leaves it null.
        AppConfig.devicePassword = getIntent().getStringExtra("password");
        connectionReceiver = new GattEventReceiver();

        mainLayout = (RelativeLayout) findViewById(R.id.lay_main);
        // The translucent flags let the layout draw under the status and navigation bars, so the
        // bar heights are added back as padding.
        mainLayout.setPadding(0, DialogFactory.getStatusBarHeight(this), 0,
                DialogFactory.getNavigationBarHeight(this));

        deleteButton = (Button) findViewById(R.id.btn_delete_log);
        noLogText = (TextView) findViewById(R.id.no_log_text);
        listView = (ListView) findViewById(R.id.lvLogs);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.list_drawer_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(false);

        logAdapter = new LogListAdapter(this, logItems);
        listView.setAdapter(logAdapter);

        titleBack = (ImageView) findViewById(R.id.log_title_back);
        titleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting finishing first makes device callbacks that arrive during the close
                // return early.
                finishing = true;
                cancelRequests();
                finish();
            }
        });

        // The delete button stays hidden whenever type is 0.
        deleteButton.setVisibility(AppConfig.type == 0 ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timer is stopped before DeleteLogDialog opens, so no command is resent while
                // the dialog is in front. Request 100 with OK later empties the list.
                stopTimer();
                Intent intent = new Intent(LogListActivity.this, DeleteLogDialog.class);
                intent.putExtra("address", AppConfig.deviceAddress);
                intent.putExtra("password", AppConfig.devicePassword);
                startActivityForResult(intent, 100);
                setCanLock(false);
                // Listeners are dropped here, and onResume registers them again when this screen
                // returns.
                unregisterListeners();
                finishing = true;
            }
        });
        // The spinner stays on until onLogs or timeout message 1 stops it.
        refreshLayout.setRefreshing(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unregistering first keeps a repeated onResume from adding the callback and the receivers
        // twice. The exception for a receiver that is not yet registered is caught inside.
        unregisterListeners();
        Garmevik.getInstance().addGarmevikListener(this);
        setCanLock(true);

        connecting = false;
        finishing = false;

        // connectionReceiver uses its own filter. bleReceiver, set up below, handles home,
        // screen-off, disconnect and services-discovered broadcasts.
        registerReceiver(connectionReceiver, GattEventReceiver.createIntentFilter());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        // 锁屏
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(bleReceiver, intentFilter);


        // There are three paths. With no bound service, the service is bound and connects through
        // its connection object. With the service bound, active true and no data yet, the service
        // is asked to connect under a 15 s timeout. With the service bound, active true and data
        // already received, only command 14 is sent under a 12 s timeout. With the service bound
        // but active false, neither inner branch sends anything.
        if (!BleService.dataReceived || !active || BleServiceConnection.service == null) {
            if (BleServiceConnection.service == null) {
                Log.e(TAG, "onResume开始连接" + AppConfig.deviceAddress);
                connecting = true;
                // dataReceived is cleared so that the timer and onRefresh wait for a fresh answer
                // over the new binding.
                BleService.dataReceived = false;
                Intent serviceIntent = new Intent(this, BleService.class);
                ServiceConnection serviceConnection = new BleServiceConnection(AppConfig.deviceAddress);
                // The service is bound on the application context, so the binding is not tied to
                // this activity's lifetime.
                getApplicationContext().bindService(serviceIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else if (active && !BleService.dataReceived && !connecting) {
                connecting = true;
                pendingSync = true;
                BleServiceConnection.service.connect(AppConfig.deviceAddress);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                loadingDialog = DialogFactory.createLoadingDialog(this, R.string.pairing);
                loadingDialog.show();
                // Message 1 fires after 15 s unless a device answer removes it first. It then
                // dismisses the dialog and clears queued requests.
                handler.sendEmptyMessageDelayed(1, 15000);
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = DialogFactory.createLoadingDialog(this, R.string.pairing);
            loadingDialog.show();
            handler.sendEmptyMessageDelayed(1, 12000);
            Garmevik.getInstance().controlDevice(14,
                    AppConfig.deviceAddress, AppConfig.devicePassword, "");
        }

        // The timer starts only while active is true. onStatus case 8 also starts it once the
        // device answers.
        if (active) {
            startTimer();
        }

    }

    @Override
    protected void onDestroy() {
        // Without this, pending messages 1, 10 and 500 would still run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        unregisterListeners();
        stopTimer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks finishing and clears queued requests before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishing = true;
            cancelRequests();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The class is static and holds only a weak reference, so delayed messages do not keep a
     * finished activity alive. Messages that arrive after the activity is collected are dropped.
     */
    private static class LogHandler extends Handler {

        private final WeakReference<LogListActivity> activityRef;

        private LogHandler(LogListActivity activity) {
            activityRef = new WeakReference<LogListActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            LogListActivity activity = activityRef.get();
            if (activity != null) {
                switch (message.what) {
                    // Timeout posted 12 or 15 s after onResume starts a request. It stops the
                    // spinner, dismisses the dialog and clears queued requests.
                    case 1:
                        activity.refreshLayout.setRefreshing(false);
                        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                            activity.loadingDialog.dismiss();
                            activity.loadingDialog = null;
                        }
                        activity.cancelRequests();
                        break;
                    // Posted 800 ms after services are discovered when type is not 0. It
                    // resets the counter so the timer does not resend right away.
                    case 10:
                        activity.timeoutCounter = 0;
                        Garmevik.getInstance().controlDevice(8,
                                AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        break;
                    // Posted 2 s after a home or screen-off broadcast. It drops the link, marks no
                    // data and not connected, sets active back to true and removes every other
                    // pending message.
                    case 500:
                        BleServiceConnection.service.disconnect();
                        BleService.dataReceived = false;
                        activity.connected = false;
                        activity.active = true;
                        removeCallbacksAndMessages(null);
                        break;
                }
            }

        }
    }

    /**
     * Each unregister is wrapped separately, so a receiver that is not registered does not stop
     * the other one from being removed.
     */
    private void unregisterListeners() {
        Garmevik.getInstance().removeGarmevikListener(this);
        try {
            unregisterReceiver(bleReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Every call resets the counter, but the timer and task are created only when missing. Calling
     * this while the timer runs restarts the count without scheduling a second task.
     */
    private void startTimer() {
        timeoutCounter = 0;
        if (timer == null)
            timer = new Timer();
        if (timerTask == null) {
            // Ticks every second: re-syncs while not connected, re-requests the log while connected
            timerTask = new TimerTask() {
                // Runs on the Timer's own thread, not the UI thread, and reads the same fields
                // that the callbacks and receivers write.
                @Override
                public void run() {
                    if (active) {
                        // Trace while not connected but with data received: the third tick makes
                        // the counter 3, command 8 is sent and counting starts over. While
                        // connected, the eighth tick may send command 14, so about every 8 s.
                        ++timeoutCounter;
                        if (timeoutCounter > 2 && BleService.dataReceived && !connected) {
                            timeoutCounter = 0;
                            Garmevik.getInstance().controlDevice(8,
                                    AppConfig.deviceAddress, AppConfig.devicePassword, "");
                            return;
                        }
                        // With no connection and no data, ticks only count up and send nothing.
                        if (!connected) {
                            return;
                        }
                        if (timeoutCounter > 7 && BleService.dataReceived) {
                            timeoutCounter = 0;
                            // Because && binds tighter than ||, this sends whenever type is
                            // not 2, and when it is 2 only while data has arrived and the list is
                            // still empty.
                            if (BleService.dataReceived && logAdapter != null && logAdapter.getCount() == 0
                                    || AppConfig.type != 2) {
                                Garmevik.getInstance().controlDevice(14,
                                        AppConfig.deviceAddress, AppConfig.devicePassword, "");
                            }
                        }
                    }
                }
            };
            if (timer != null)
                timer.schedule(timerTask, 0, 1000);
        }
    }

    /**
     * This also clears the Garmevik request queues, so stopping the timer drops queued commands
     * too. The delete button, disconnects, status 7, the password error and the register dialog
     * all rely on this.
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
        cancelRequests();
        timeoutCounter = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK marks the link connected, cancel or 1 marks it disconnected, and any other code
        // leaves connected as it was.
        if (requestCode == REQUEST_REGISTER) {
            registerDialogOpen = false;
            if (resultCode == Activity.RESULT_OK) {
                connected = true;
            } else if (resultCode != Activity.RESULT_CANCELED && resultCode != RESULT_FIRST_USER) {
            } else {
                connected = false;
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            // Request 100 is DeleteLogDialog. On OK the list on screen is emptied without asking
            // the device again.
            logItems.clear();
            logAdapter.replaceItems(logItems);

        } else if (requestCode == 202 && resultCode == RESULT_OK) {
            // PWErrorDialog, request 202, returns the new password on OK. That password replaces
            // the shared one for later commands.
            AppConfig.devicePassword = data.getStringExtra("password");

        } else if ((requestCode == 202 && resultCode == RESULT_FIRST_USER) || (requestCode == 202 && resultCode == RESULT_CANCELED) ||
                (resultCode == RESULT_OK && requestCode == 201)) {
            setCanLock(false);
        } else if (resultCode == 300) {
            // Result 300 clears both data and active. The next onResume therefore leaves the timer
            // stopped and, with the service still bound, sends nothing.
            BleService.dataReceived = false;
            setCanLock(true);
            active = false;
            System.out.println("对话框关屏消失");
        } else if (resultCode == 302) {
            // Result 302 clears data but leaves active unchanged. With active true and the service
            // bound, the next onResume asks the service to connect again.
            BleService.dataReceived = false;
            setCanLock(true);
            System.out.println("对话框关屏消失home");
        }
    }

    /**
     * Empties the Garmevik queues of requests not yet sent. Timeouts, disconnects, dialogs and
     * closing all call it.
     */
    protected void cancelRequests() {
        Garmevik.getInstance().clearQueues();
    }

    @Override
    protected void onLockRequired() {
        // Base-class hook. Clearing active pauses the timer ticks and stops onResume from
        // reconnecting.
        active = false;
        super.onLockRequired();
    }

    @Override
    protected void onLockPending() {
        // active turns true again, so ticks resume and the next onResume can start the timer.
        active = true;
        super.onLockPending();
    }

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Home and screen-off both clear the queues and send command 7, unless active is
            // already false. They do not return, so they fall through to schedule message 500,
            // which disconnects 2 s later. Only the home branch sets active false.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intentAction)) {
                if (!active) {
                    return;
                }

                active = false;
                System.out.println("home休眠");
                cancelRequests();
                Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress,
                        AppConfig.devicePassword, "");
            } else if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
                if (!active) {
                    return;
                }

                System.out.println("锁屏休眠");

                cancelRequests();
                Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress,
                        AppConfig.devicePassword, "");
            } else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(intentAction)
                    || "com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133".equals(intentAction)) {
                // A disconnect stops the timer, removes every pending message and closes the
                // service link. The toast appears only if data had been received, so a failed
                // first attempt stays silent.
                stopTimer();
                cancelRequests();
                connected = false;
                connecting = false;
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                handler.removeCallbacksAndMessages(null);
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }
                if (BleService.dataReceived) {
                    BleService.dataReceived = false;
                    Toast.makeText(LogListActivity.this,
                            LogListActivity.this.getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                }
                return;
            } else if ("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(intentAction)) {
                // A discovery without pendingSync set only resets the flags and sends nothing.
                connecting = false;
                discoveryCount = 0;
                if (pendingSync) {
                    // Type 0 sends command 8 at once. Other types wait 800 ms through message 10.
                    if (AppConfig.type == 0) {
                        Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress,
                                AppConfig.devicePassword, "");
                    } else {
                        handler.sendEmptyMessageDelayed(10, 800);
                    }

                    pendingSync = false;
                }
                return;
            } else {
                return;
            }
            // Only the home and screen-off branches reach this point; every other branch returns
            // above.
            handler.removeMessages(500);
            handler.sendEmptyMessageDelayed(500, 2000);
        }
    };

    @Override
    public void onStatus(String address, String deviceName, int status) {
        if (finishing) {
            return;
        }
        switch (status) {
            case 0:
                // Acts only while a loading dialog is showing or the spinner is running. It
                // dismisses the dialog and the break cancels the timeout, but the spinner itself
                // keeps running.
                System.out.println("界面得到授权码了");
                if ((loadingDialog != null && loadingDialog.isShowing()) || refreshLayout.isRefreshing()) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } else {
                    return;
                }
                break;
            case 23:
                showRegisterDialog();
                return;
            case 7:
                // Closes GATT, stops the timer and marks no data and not connected. active is set
                // true so that a later onResume may reconnect.
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.closeGatt();
                }
                stopTimer();
                BleService.dataReceived = false;
                connected = false;
                active = true;
                break;
            case 8:
                // The device answered. Mark it connected with data received, send command 6 if the
                // shared flag allows it, and restart the timer so that log requests follow every
                // eight ticks. Pending messages are cleared only when the loading dialog was
                // showing.
                connected = true;
                BleService.dataReceived = true;
                sendSyncIfEnabled();

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    handler.removeCallbacksAndMessages(null);
                }

                timeoutCounter = 0;
                startTimer();
                return;
            case 15:

                // Empties the list and shows the no-log text, then requests the log again. It uses
                // the address from the callback, not the one in AppConfig.
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                logItems.clear();

                deleteButton.setEnabled(false);
                deleteButton.setTextColor(0xffaaaaaa);
                noLogText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                logAdapter.notifyDataSetChanged();
                Garmevik.getInstance().controlDevice(14,
                        address, AppConfig.devicePassword, "");

                return;

            default:
                // Any other status asks for the log with command 14 and keeps pending messages.
                Garmevik.getInstance().controlDevice(14,
                        address, AppConfig.devicePassword, "");
                return;
        }

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onError(String address, String deviceName, int errorCode) {
        if (finishing) {
            return;
        }
        switch (errorCode) {
            // Marks not connected and sends command 8 directly. The timer keeps running, so with
            // data received it resends 8 every third tick until the device reports connected.
            case -14:
                connected = false;
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                handler.removeCallbacksAndMessages(null);
                cancelRequests();
                Garmevik.getInstance().controlDevice(8,
                        AppConfig.deviceAddress, AppConfig.devicePassword, "");
                break;
            case -26:
                Log.d("LogListActivity", "onError: ErrorCode.REGISTER_ERROR");
                showRegisterDialog();
                break;
            case -6:
            // Both codes are logged as a password error and open PWErrorDialog as request 202. Its
            // result either updates the password or, on cancel, calls setCanLock(false).
            case -15:
                Log.d("LogListActivity", "onError: ErrorCode.PASSWORD_ERROR");
                connected = false;

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                handler.removeCallbacksAndMessages(null);
                cancelRequests();

                Intent intent = new Intent(this, PWErrorDialog.class);
                intent.putExtra("address", AppConfig.deviceAddress);
                intent.putExtra("isToRegister", false);
                startActivityForResult(intent, 202);
                setCanLock(false);
                unregisterListeners();
                stopTimer();
                break;
            default:
                break;
        }
    }


    @Override
    public void onLogs(String address, String deviceName,
                               final List<DeviceStatus> deviceStatuses) {

        if (finishing) {
            return;
        }
        // Any log delivery counts as connected and cancels the timeout along with every other
        // pending message.
        connected = true;
        refreshLayout.setRefreshing(false);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        handler.removeCallbacksAndMessages(null);

        if (deviceStatuses != null && deviceStatuses.size() > 0) {
            Log.d(TAG, "onLogs: ");

            PairedDeviceDbHelper dbHelper = new PairedDeviceDbHelper(LogListActivity.this);
            // The user-name database is opened with the key from Garmevik and closed after the
            // loop.
            SQLiteDatabase fingerDb = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
            Cursor cursor;

            logItems.clear();

            for (DeviceStatus status : deviceStatuses) {

                StringBuilder sb = new StringBuilder();

                // A record whose date and time fields are all zero is shown as the masked
                // placeholder.
                if (status.getYear() == 0 && status.getMonth() == 0 && status.getDay() == 0 && status.getHour() == 0 && status.getMinute() == 0 && status.getSecond() == 0) {
                    sb.append("****.**.**   **:**:**");
                } else {
                    // Fields below 10 get a leading zero, so month 3 and day 7 become "03" and
                    // "07". The year is appended without padding.
                    sb.append((status.getMonth() < 10) ? "0" + status.getMonth() : status.getMonth()).append("/")
                            .append((status.getDay() < 10) ? "0" + status.getDay() : status.getDay()).append("/")
                            .append(status.getYear()).append("   ")
                            .append(status.getHour() < 10 ? "0" + status.getHour() : status.getHour()).append(":")
                            .append(status.getMinute() < 10 ? "0" + status.getMinute() : status.getMinute()).append(":")
                            .append(status.getSecond() < 10 ? "0" + status.getSecond() : status.getSecond());
                }
                // The time part and the event text are joined by this fixed marker. An event code
                // missing from the switch below gets no text after the marker.
                sb.append("<<<<>>>>");
                switch (status.getEventCode()) {
                    case 4:
                        sb.append(getResources().getString(R.string.change_psd_succeed));
                        break;
                    case 5:
                        sb.append(getResources().getString(R.string.change_psd_failed));
                        break;
                    case 6:
                        sb.append(getResources().getString(R.string.register_finger_succeed));
                        break;
                    case 7:
                        sb.append(getResources().getString(R.string.register_finger_failed));
                        break;
                    case 8:
                        sb.append(getResources().getString(R.string.log_delete_all_succeed));
                        break;
                    case 9:
                        sb.append(getResources().getString(R.string.log_delete_all_failed));
                        break;
                    case 10:
                        sb.append(getResources().getString(R.string.delete_user_succeed));
                        break;
                    case 11:
                        sb.append(getResources().getString(R.string.delete_user_failed));
                        break;
                    case 12:
                        sb.append(getResources().getString(R.string.sound_enable));
                        break;
                    case 13:
                        sb.append(getResources().getString(R.string.sound_disable));
                        break;
                    case 14:
                        sb.append(getResources().getString(R.string.change_lum));
                        break;
                    case 15:
                        sb.append(getResources().getString(R.string.openble));
                        break;
                    case 16:
                        sb.append(getResources().getString(R.string.closeble));
                        break;
                    case 17:
                        sb.append(getResources().getString(R.string.remote_keep_on));
                        break;
                    case 19:
                        sb.append(getResources().getString(R.string.remote_sleep));
                        break;
                    case 18:
                        sb.append(getResources().getString(R.string.remote_wake_on));
                        break;
                    case 21:
                        sb.append(getResources().getString(R.string.alarm_high));
                        break;
                    case 22:
                        sb.append(getResources().getString(R.string.alarm_medium));
                        break;
                    case 23:
                        sb.append(getResources().getString(R.string.alarm_low));
                        break;
                    case 24:
                        sb.append(getResources().getString(R.string.alarm_4));
                        break;
                    case 25:
                        sb.append(getResources().getString(R.string.alarm_5));
                        break;
                    case 26:
                        sb.append(getResources().getString(R.string.alarming));
                        break;
                    case 20:
                        sb.append(getResources().getString(R.string.alarm_disable));
                        break;
                    case 29:
                        sb.append(getResources().getString(R.string.change_name));
                        break;
                    case 27:
                        sb.append(getResources().getString(R.string.open_two_factor));
                        break;
                    case 28:
                        sb.append(getResources().getString(R.string.close_two_factor));
                        break;
                    case 30:
                        sb.append(getResources().getString(R.string.factor_open_success));
                        break;
                    case 31:
                        sb.append(getResources().getString(R.string.factor_open_failed));
                        break;
                    case 35:
                        sb.append(getResources().getString(R.string.bluetooth_close));
                        break;
                    case 36:
                        sb.append(getResources().getString(R.string.app_synchronized));
                        break;
                    case 33:
                        sb.append(getResources().getString(R.string.open_door_enable));
                        break;
                    case 34:
                        sb.append(getResources().getString(R.string.open_door_disable));
                        break;
                    case 37:
                        sb.append(getResources().getString(R.string.open_door_alarm_enable));
                        break;
                    case 38:
                        sb.append(getResources().getString(R.string.open_door_alarm_disable));
                        break;
                    case 1:
                        sb.append(getResources().getString(R.string.pin_open_door));
                        break;
                    case 3:
                        sb.append(getResources().getString(R.string.app_open_door));
                        break;
                    case 32:
                        sb.append(getResources().getString(R.string.unlock_key_fob));
                        break;
                    case 2:
                        String name = "";
                        // For this event, the user id is matched against userid_db together with
                        // the device address.
                        String userid = status.getUserId() + "";
                        cursor = fingerDb.query("userid_db", null, "userid=? and mac=?",
                                new String[]{userid, address}, null, null,
                                null);
                        // If several rows match, the last row's name is kept. If none match, name
                        // stays empty.
                        while (cursor.moveToNext()) {
                            int index = cursor.getColumnIndex("name");
                            if (index > -1) {
                                name = cursor.getString(index);
                            }
                        }
                        cursor.close();

                        // User id -1 shows only the label. Any other id is shown one higher than
                        // stored, so stored id 0 appears as ID1.
                        if (status.getUserId() != -1) {
                            // Chinese label: ID comes before the label
                            if (getResources().getString(R.string.finger_open_door).equals("指纹开门成功")) {
                                // Chinese form: ID, then the label, then a full-width comma and
                                // the name when one exists.
                                if (name == null || "".equals(name)) {
                                    sb.append("ID" + (Integer.valueOf(userid) + 1)).append(getResources().getString(R.string.finger_open_door))
                                            .append(name);
                                } else {
                                    sb.append("ID" + (Integer.valueOf(userid) + 1)).append(getResources().getString(R.string.finger_open_door))
                                            .append("， ").append(name);
                                }
                            } else {
                                // Other languages: the label first, then the ID, then the name
                                // after an ASCII comma.
                                sb.append(getResources().getString(R.string.finger_open_door)).append(" ");
                                if (name == null || "".equals(name)) {
                                    sb.append("ID" + (Integer.valueOf(userid) + 1));
                                } else {
                                    sb.append("ID" + (Integer.valueOf(userid) + 1)).append(", ").append(name);
                                }
                            }
                        } else {
                            sb.append(getResources().getString(R.string.finger_open_door));
                        }

                        break;
                }
                // Each record adds exactly one string, in the order the device sent them.
                logItems.add(sb.toString());
            }

            if (logAdapter == null) {
                logAdapter = new LogListAdapter(this, logItems);
                listView.setAdapter(logAdapter);
            } else {
                logAdapter.replaceItems(logItems);
            }


            if (logItems.size() <= 0) {
                deleteButton.setEnabled(false);
                deleteButton.setTextColor(0xffaaaaaa);
                noLogText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                // A non-empty list re-enables the delete button in white and swaps the no-log text
                // for the list.
                deleteButton.setTextColor(0xffffffff);
                deleteButton.setEnabled(true);
                noLogText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            // Both the database and its helper are closed once every record is formatted.
            fingerDb.close();
            dbHelper.close();
        } else {
            deleteButton.setEnabled(false);
            deleteButton.setTextColor(0xffaaaaaa);
            noLogText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onText(String address, String deviceName, String text) {

    }

    @Override
    public void onFingers(String address, String deviceName, List<DevicePacket> packets) {

    }

    @Override
    public void onSettings(String address, String deviceName, DeviceSettings settings) {

    }

    @Override
    public void onRefresh() {
        // Pulls are ignored until the device has delivered data; the spinner the pull started
        // stops.
        if (!BleService.dataReceived) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // Resetting the counter pushes the timer's next log request eight ticks later, so it does
        // not repeat this one right away.
        timeoutCounter = 0;
        Garmevik.getInstance().controlDevice(14, AppConfig.deviceAddress,
                AppConfig.devicePassword, "");
        refreshLayout.setRefreshing(true);
    }

    /**
     * Opens RegisterDialog at most once at a time, and the flag is cleared when its result
     * returns. The rest runs on every call: the link is marked not connected, pending messages and
     * queues are cleared, the timer stops and the listeners are removed.
     */
    private void showRegisterDialog() {
        connected = false;

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        cancelRequests();
        stopTimer();
        setCanLock(false);
        unregisterListeners();

        if (!registerDialogOpen) {
            Intent intent = new Intent(this, RegisterDialog.class);
            intent.putExtra("address", AppConfig.deviceAddress);
            intent.putExtra("password", AppConfig.devicePassword);
            startActivityForResult(intent, REQUEST_REGISTER);
            registerDialogOpen = true;
        }
    }

    /**
     * Checks the shared AppConfig.connected flag, not this screen's own connected field.
     */
    private void sendSyncIfEnabled() {
        if  (AppConfig.connected){
            Garmevik.getInstance().controlDevice(6, AppConfig.deviceAddress,
                    AppConfig.devicePassword, "");
        }
    }
}
