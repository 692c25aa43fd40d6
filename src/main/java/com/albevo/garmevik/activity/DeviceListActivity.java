/*
 * Scans for Bluetooth LE devices whose names pass a prefix filter, lists them, and pairs with the
 * one the user taps until a password is confirmed and the device is saved to an encrypted local
 * table. A tap binds BleService, broadcasts a connect intent and shows a pairing dialog. GATT
 * broadcasts, Garmevik status and error callbacks and a one-second TimerTask then post numbered
 * messages to ActivityHandler, which runs timeouts, rescans, list additions and device commands on
 * the main thread. Shared flags such as connecting, linked, servicesDiscovered, hasStoredPassword
 * and dialogShown decide which step fires next. On success the device row is inserted or updated,
 * AppConfig is filled in, and MainActivity is either started or returned as the result.
 */
package com.albevo.garmevik.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.ble.BleServiceConnection;
import com.albevo.garmevik.dialog.InputPWDialog;

import app.ble.receiver.GattEventReceiver;
import app.db.PairedDeviceDbHelper;
import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;
import app.ui.adapter.DeviceListAdapter;
import app.ui.adapter.EmptyListAdapter;
import app.callback.DeviceCallback;
import g0.AppConfig;
import g0.BaseActivity;
import util.DialogFactory;
import util.LocationPermissionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Item clicks start pairing, pull-to-refresh restarts the scan, and DeviceCallback delivers the
 * status and error codes that move pairing forward.
 */
public class DeviceListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, DeviceCallback {

    /**
     * Created in onCreate. Message codes: 1 is the 15 s pairing timeout, 2 a scan result, 3 the 60
     * s scan timeout, 4 a delayed scan start, 5 a full startScan, 6 the periodic rescan, 10 sends
     * command 8, and 13 sends command 0.
     */
    private Handler handler;

    // UI options
    private SwipeRefreshLayout refreshLayout;
    private ListView deviceListView;
    private Button searchButton;

    // List data
    private ArrayList<String> deviceNames = new ArrayList<>();
    /**
     * Parallel to deviceNames, so index i in both lists is the same device. The adapter is built
     * on these same lists, and onItemClick indexes into this list by row position.
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();

    // Bluetooth
    private Timer timer;
    /**
     * Created together in startTimer and set back to null by stopTimer, so a null task means no
     * timer is running.
     */
    private TimerTask timerTask;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    // List adapters
    private DeviceListAdapter deviceAdapter;
    private EmptyListAdapter emptyAdapter;

    // Dialogs
    private Dialog progressDialog;
    private Dialog pairingDialog;

    /**
     * Seconds counted by the timer task. Several events reset it: scan results, services
     * discovered, status callbacks and taps. Once it passes 20, every tick posts message 6, and
     * message 6 resets it to 0 again.
     */
    private int tickCount = 0;
    /**
     * Counts timer ticks that did not end early. Message 3 resets it to 0 and sets scanTimedOut.
     * For example, 9 ticks after the 60 s timeout, idleCount reaches 9 (more than 8), so message 5
     * reruns startScan, which clears scanTimedOut and ends the countdown.
     */
    private int idleCount = 0;
    /**
     * Set only by message 3. Cleared by startScan and whenever a new matching device is added.
     */
    private boolean scanTimedOut = false;

    private SharedPreferences prefs;

    // Selected device info
    private String selectedAddress = "";
    /**
     * selectedAddress is set when a row is tapped. deviceAddress and deviceName come from the
     * services-discovered broadcast or the status 8 callback. The database lookups use
     * selectedAddress, while inserts and updates use deviceAddress.
     */
    private String deviceAddress = "";
    private String deviceName = "";

    // Pairing state
    private boolean connecting = false;
    /**
     * dialogShown keeps InputPWDialog from being opened twice and is cleared in onActivityResult.
     * autoConnect is a one-shot flag set on tap and used up by the next services-discovered
     * broadcast that has a stored password. linked turns true on status 8.
     */
    private boolean dialogShown = false;
    private boolean hasStoredPassword = false;
    private boolean autoConnect = false;
    private boolean linked = false;
    private boolean servicesDiscovered = false;

    // Database
    private SQLiteDatabase database;
    /**
     * Opened in onCreate with the key from Garmevik and closed in releaseResources. Every later
     * query goes through database.
     */
    private PairedDeviceDbHelper dbHelper;

    /**
     * Loaded from the stored row after services are discovered. Messages 10 and 13 and the timer's
     * retries send it with each command.
     */
    private String password = "";
    /**
     * Comes from the "isAdd" extra. When true, a successful pairing sets the result for the caller
     * instead of starting MainActivity.
     */
    private boolean isAddMode = false;

    /**
     * Set after status 8 for types 0 and 1. While it is set, the timer skips the command 8 retry
     * and sends message 13 on even ticks instead. Only a new tap clears it.
     */
    private boolean awaitingResponse = false;

    /**
     * Called on both success paths and in onDestroy. It stops the scan last; the adapter check
     * guards a device with no Bluetooth adapter.
     */
    private void releaseResources() {
        database.close();
        dbHelper.close();
        Garmevik.getInstance().removeGarmevikListener(this);

        // A null token removes every pending message, including the 15 s and 60 s timeouts, so
        // none of them reach this activity once its resources are closed.
        handler.removeCallbacksAndMessages(null);

        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    /**
     * The "VT_VLH" test has to come first, because those names also start with "VT_". Examples:
     * "VT_VLH01" gives false, "VT_PRO2" gives true, "GARMEVIK1" gives true, "ABC" gives false. The
     * caller makes sure name is not null.
     */
    private boolean isGarmevikName(String name) {
        if (name.startsWith("VT_VLH")) {
            return false;
        }

        return name.startsWith("VT_") || name.startsWith("GARMEVIK");
    }

    /**
     * Always clears the lists and counters, then takes exactly one branch. With location off on
     * API 23 or later, it opens settings. With Bluetooth off, it asks the adapter to enable. With
     * Bluetooth on, it restarts the LE scan. If there is no adapter, only the clearing happens.
     */
    private void startScan() {
        tickCount = 0;
        scanTimedOut = false;
        devices.clear();
        deviceNames.clear();
        deviceAdapter.clear();

        // The location check comes first. Settings returns with request code 2, and
        // onActivityResult rescans once location is on.
        if (!LocationPermissionUtil.isLocationEnabled(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Toast.makeText(this, R.string.open_position, Toast.LENGTH_LONG).show();
            openLocationSettings();
        } else if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // Enabling happens asynchronously. The scan starts later, when gattReceiver sees
            // STATE_ON and posts message 4 three seconds after that.
            bluetoothAdapter.enable();
        } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (BleServiceConnection.service != null) {
                BleServiceConnection.service.disconnect();
            }

            // Stopping first restarts the scan with the same callback, rather than calling start
            // on a scan that is already running.
            bluetoothAdapter.stopLeScan(scanCallback);
            bluetoothAdapter.startLeScan(scanCallback);
            // Removing the old message first keeps a single 60 s timeout pending. Message 3 then
            // shows the empty list if nothing matched.
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, 60000);

            refreshLayout.setRefreshing(true);
        }
    }

    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 2 is matched in onActivityResult.
        startActivityForResult(intent, 2);
    }

    /**
     * Runs the task every 1000 ms on the Timer's own thread, starting at once. The task changes
     * fields that the main thread also uses, and it sends command 8 directly. Because of the null
     * check, a second call while the task exists schedules nothing new. Called from onResume and
     * after status 8 for types 0 and 1.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    android.util.Log.d("SettingFragment2", "time==" + tickCount + connecting + linked);
                    tickCount++;

                    // The retry pace depends on the device type held in AppConfig.type. Type
                    // 2 resends command 8 every 5 ticks, other types every 2 ticks. Only types 0
                    // and 1 also resend message 13 while awaitingResponse is set.
                    if (AppConfig.type != 2) {
                        if (tickCount % 2 == 0) {
                            // In this branch the type > 0 test leaves only type 1 able to resend
                            // command 8. Type 0 can only reach the awaitingResponse case. Example:
                            // type 1, connecting, services discovered, not linked: command 8 goes
                            // out on ticks 2, 4, 6 and so on.
                            if (connecting && !linked && AppConfig.type > 0
                                    && servicesDiscovered && !awaitingResponse) {

                                // Cancels a pending message 10 from the services-discovered path,
                                // so the handler does not send the same command a second time.
                                handler.removeMessages(10);
                                Garmevik.getInstance().controlDevice(8, selectedAddress,
                                        password, "");

                                // Returning skips the idleCount and tickCount checks for this
                                // tick, so a tick that sends a retry never also triggers a rescan.
                                return;
                            } else if (awaitingResponse) {
                                // Message 13 sends command 0 from the main thread. The 120 ms
                                // message posted on status 8 also goes to this handler.
                                handler.sendEmptyMessage(13);
                            }
                        }
                    } else {
                        // For type 2, retries go out on ticks 5, 10, 15 and 20. Type 2 never
                        // resends message 13 here.
                        if (tickCount % 5 == 0) {
                            if (connecting && !linked && AppConfig.type > 0
                                    && servicesDiscovered && !awaitingResponse) {

                                handler.removeMessages(10);
                                Garmevik.getInstance().controlDevice(8, selectedAddress,
                                        password, "");

                                return;
                            }
                        }
                    }

                    idleCount++;
                    if (idleCount > 8 && scanTimedOut) {
                        handler.sendEmptyMessage(5);
                        return;
                    }

                    // Unless a reset arrives, this posts message 6 on every tick after the 21st.
                    if (tickCount > 20) {
                        handler.sendEmptyMessage(6);
                    }
                }
            };

            if (timer != null) {
                timer.schedule(timerTask, 0L, 1000L);
            }
        }
    }

    /**
     * Both objects are cancelled and set to null, because a cancelled java.util.Timer cannot
     * schedule again. The next startTimer then builds fresh ones.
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

    @Override
    public void onRefresh() {
        startScan();
    }

    @Override
    public void onFingers(String address, String name,
                             List<DevicePacket> packets) {
        // Not used
    }

    /**
     * Dispatched by the Garmevik listener registered in onResume. Only statuses 0, 8 and 23 act.
     * Status 0 does anything only when a stored password exists.
     */
    @Override
    public void onStatus(String address, String name, int status) {

        if (status == 0) {
            if (hasStoredPassword) {
                // The name prefix picks the type: "VT_PRO5" gives 1, "VT_X1" gives 2, and
                // "GARMEVIK1" gives 0. The VT_PRO test must come before the plain "VT_" test. The
                // same mapping appears in onActivityResult and in the services-discovered branch.
                if (deviceName.startsWith("VT_") && !deviceName.startsWith("VT_PRO")) {
                    AppConfig.type = 2;
                } else if (deviceName.startsWith("VT_PRO")) {
                    AppConfig.type = 1;
                } else {
                    AppConfig.type = 0;
                }

                pairingDialog.dismiss();
                refreshLayout.setRefreshing(false);
                // Drops the pending 15 s timeout and any queued commands before the activity
                // leaves.
                handler.removeCallbacksAndMessages(null);

                AppConfig.devicePassword = password;

                // The password itself is kept only in the encrypted database below; no copy in
                // clear stays in prefs.
                SharedPreferences.Editor editor = prefs.edit();
                // "address" records the last paired device. The entry keyed by the address itself
                // is removed.
                editor.putString("address", selectedAddress);
                editor.remove(selectedAddress);
                editor.apply();

                AppConfig.deviceAddress = selectedAddress;
                AppConfig.devicePassword = password;

                // The row count for this mac decides between insert and update.
                Cursor c = database.query("paired_device_db", null, "mac=?",
                        new String[]{AppConfig.deviceAddress}, null, null, null);

                ContentValues values = new ContentValues();
                values.put("type", AppConfig.type);
                values.put("password", password);
                values.put("bt_name", deviceName);

                System.out.println("c.getCount=" + c.getCount());
                // An insert also writes name and mac. An update changes only type, password and
                // bt_name, so an existing name stays as it is.
                if (c.getCount() <= 0) {
                    values.put("name", deviceName);
                    values.put("mac", deviceAddress);

                    database.insert("paired_device_db", null, values);
                } else {
                    database.update("paired_device_db", values, "mac=?",
                            new String[]{deviceAddress});
                }

                c.close();

                Intent intent = new Intent(DeviceListActivity.this, MainActivity.class);
                intent.putExtra("password", password);
                intent.putExtra("address", deviceAddress);
                intent.putExtra("type", AppConfig.type);

                // In add mode the intent goes back to the caller as the result. Otherwise
                // MainActivity is started.
                if (isAddMode) {
                    setResult(RESULT_OK, intent);
                } else {
                    startActivity(intent);
                }

                // Receivers and the database are released before finish, so no broadcast or
                // callback can reach this activity after its database is closed.
                unregisterReceivers();
                releaseResources();
                finish();
            }

        } else if (status == 8) {
            // Status 8 cancels the pending command 10 and stops the timer before marking the link,
            // so no further command 8 retries fire.
            handler.removeMessages(10);
            stopTimer();
            tickCount = 0;
            linked = true;

            System.out.println("配对成功2");
            if (hasStoredPassword) {
                // For types 0 and 1, command 0 goes out after 120 ms, and the restarted timer
                // keeps sending it on even ticks until status 0 arrives. Type 2 skips that step
                // and finishes at once by calling onStatus with status 0.
                if (AppConfig.type == 0 || AppConfig.type == 1) {
                    handler.removeMessages(13);
                    awaitingResponse = true;
                    handler.sendEmptyMessageDelayed(13, 120);
                    startTimer();
                } else if (AppConfig.type == 2) {
                    handler.removeMessages(13);
                    onStatus(address, name, 0);
                }
            } else {
                // With no stored password, the address and name from the callback are kept for the
                // later database write, and the user is asked for a password.
                pairingDialog.dismiss();
                refreshLayout.setRefreshing(false);
                handler.removeCallbacksAndMessages(null);

                deviceAddress = address;
                deviceName = name;

                if (!dialogShown) {
                    dialogShown = true;
                    System.out.println("弹出2");

                    Intent intent = new Intent(DeviceListActivity.this, InputPWDialog.class);
                    intent.putExtra("isFromList", true);
                    intent.putExtra("address", selectedAddress);
                    intent.putExtra("type", AppConfig.type);

                    // Request code 400 brings the typed password back to onActivityResult.
                    startActivityForResult(intent, 400);
                    setCanLock(false);
                }
            }

        } else if (status == 23) {
            // Status 23 opens the password dialog whether or not a password is stored.
            stopTimer();
            tickCount = 0;

            pairingDialog.dismiss();
            refreshLayout.setRefreshing(false);
            handler.removeCallbacksAndMessages(null);

            System.out.println("配对成功");
            if (!dialogShown) {
                dialogShown = true;
                System.out.println("弹出2");

                Intent intent = new Intent(DeviceListActivity.this, InputPWDialog.class);
                intent.putExtra("isFromList", true);
                intent.putExtra("address", selectedAddress);
                intent.putExtra("type", AppConfig.type);

                startActivityForResult(intent, 400);
                setCanLock(false);
            }
        }
    }

    @Override
    public void onLogs(String address, String name,
                                List<DeviceStatus> values) {
        // Not used
    }

    @Override
    public void onSettings(String address, String name,
                               DeviceSettings settings) {
        // Not used
    }

    @Override
    public void onText(String address, String name, String value) {
        // Not used
    }

    /**
     * Codes -6, -15 and -14 drop the stored password and ask the user for one. -11 and -5 are
     * ignored. -26 asks again in register mode or fails. Any other code ends the attempt with a
     * toast.
     */
    @Override
    public void onError(String address, String name, int result) {
        if (result == -6 || result == -15 || result == -14) {
            // With the flag cleared, later status 0 callbacks do nothing until a new tap looks the
            // password up again.
            hasStoredPassword = false;

            pairingDialog.dismiss();
            refreshLayout.setRefreshing(false);
            handler.removeCallbacksAndMessages(null);
            stopTimer();

            if (!dialogShown) {
                dialogShown = true;
                System.out.println("弹出3");

                Intent intent = new Intent(DeviceListActivity.this, InputPWDialog.class);
                intent.putExtra("isFromList", true);
                intent.putExtra("address", selectedAddress);
                intent.putExtra("type", AppConfig.type);

                startActivityForResult(intent, 400);
                setCanLock(false);
            }

        } else if (result == -11 || result == -5) {
            // Ignored

        } else if (result == -26) {
            pairingDialog.dismiss();
            refreshLayout.setRefreshing(false);
            handler.removeCallbacksAndMessages(null);
            System.out.println("注册失败");
            // With a stored password, the dialog opens in register mode carrying that password.
            // Without one, the attempt ends with a failure toast.
            if (hasStoredPassword) {
                if (!dialogShown) {
                    dialogShown = true;
                    System.out.println("弹出2");

                    Intent intent = new Intent(DeviceListActivity.this, InputPWDialog.class);
                    intent.putExtra("isFromList", true);
                    intent.putExtra("address", selectedAddress);
                    intent.putExtra("type", AppConfig.type);
                    intent.putExtra("isToRegister", true);
                    intent.putExtra("password", password);

                    startActivityForResult(intent, 400);
                    setCanLock(false);
                }
            } else {
                // Clearing connecting makes a following disconnect broadcast return early, so the
                // failure toast shows only once.
                servicesDiscovered = false;
                connecting = false;
                Toast.makeText(DeviceListActivity.this,
                        getResources().getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();
            }

        } else {
            servicesDiscovered = false;
            connecting = false;

            pairingDialog.dismiss();
            refreshLayout.setRefreshing(false);
            handler.removeCallbacksAndMessages(null);

            Toast.makeText(DeviceListActivity.this,
                    getResources().getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The handler must exist before startScan, which posts message 3. The database must be open
     * before any tap, because taps query it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.activity_device_list);

        handler = new ActivityHandler(this);
        isAddMode = getIntent().getBooleanExtra("isAdd", false);

        prefs = getSharedPreferences("sp_garmevik_api", Context.MODE_PRIVATE);
        // Marks "isFirst" false in the shared prefs file.
        prefs.edit().putBoolean("isFirst", false).apply();

        if (BleServiceConnection.service != null) {
            BleServiceConnection.service.disconnect();
        }

        dbHelper = new PairedDeviceDbHelper(this);
        // The key from Garmevik is the database password.
        database = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.list_drawer_layout);
        searchButton = (Button) findViewById(R.id.btn_search);
        deviceListView = (ListView) findViewById(R.id.list_devices);

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The adapter gets the same list objects, so clearing them here clears what it shows.
        deviceAdapter = new DeviceListAdapter(this, deviceNames, devices);
        emptyAdapter = new EmptyListAdapter(this);

        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(false);

        progressDialog = DialogFactory.createProgressDialog(this);
        // Both dialogs are built hidden, so every later dismiss call has an object to act on.
        // onItemClick replaces pairingDialog on each tap.
        progressDialog.dismiss();

        pairingDialog = DialogFactory.createMessageDialog(this, R.string.pairing);
        pairingDialog.dismiss();

        startScan();

        prefs = getSharedPreferences("sp_garmevik_api", Context.MODE_PRIVATE);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        // BleService is stopped here and bound again only when a device is tapped.
        stopService(new Intent(this, BleService.class));
    }

    /**
     * dialogShown is cleared for every result, so a later event can open the password dialog
     * again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dialogShown = false;

        if (requestCode == 2) {
            if (LocationPermissionUtil.isLocationEnabled(this)) {
                startScan();
            } else {
                Toast.makeText(this, R.string.open_position, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 400 && resultCode == RESULT_OK) {
            tickCount = 0;
            dialogShown = false;

            if (deviceName.startsWith("VT_") && !deviceName.startsWith("VT_PRO")) {
                AppConfig.type = 2;
            } else if (deviceName.startsWith("VT_PRO")) {
                AppConfig.type = 1;
            } else {
                AppConfig.type = 0;
            }

            // The password comes from the dialog's result extras, not from the field loaded from
            // the database.
            AppConfig.devicePassword = data.getStringExtra("password");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("address", selectedAddress);
            editor.remove(selectedAddress);
            editor.apply();

            AppConfig.deviceAddress = selectedAddress;
            AppConfig.devicePassword = data.getStringExtra("password");

            // The lookup uses selectedAddress, while the insert or update below uses
            // deviceAddress.
            Cursor c = database.query("paired_device_db", null, "mac=?",
                    new String[]{selectedAddress}, null, null, null);

            ContentValues values = new ContentValues();
            values.put("type", AppConfig.type);
            values.put("password", data.getStringExtra("password"));
            values.put("bt_name", deviceName);

            System.out.println("连接的密码=****");
            android.util.Log.e("SettingFragment2", "存在" + c.getCount());
            if (c.getCount() <= 0) {
                values.put("name", deviceName);
                values.put("mac", deviceAddress);

                database.insert("paired_device_db", null, values);
            } else {
                int rowsUpdated = database.update("paired_device_db", values, "mac=?",
                        new String[]{deviceAddress});

                android.util.Log.e("SettingFragment2", "dbWrite1=" + rowsUpdated);
            }

            c.close();

            BleService.dataReceived = true;

            Intent intent = new Intent(DeviceListActivity.this, MainActivity.class);
            intent.putExtra("password", data.getStringExtra("password"));
            intent.putExtra("address", deviceAddress);
            intent.putExtra("type", AppConfig.type);
            // This path also passes "isConnected" true to MainActivity, which the status 0 path
            // does not.
            intent.putExtra("isConnected", true);

            if (isAddMode) {
                setResult(RESULT_OK, intent);
            } else {
                startActivity(intent);
            }

            unregisterReceivers();
            releaseResources();
            finish();

        } else if (requestCode == 400 && resultCode == RESULT_CANCELED) {
            // On cancel, the link is dropped, the list is cleared and the LE scan starts again.
            // The reset flags keep the timer from retrying command 8. No 60 s timeout or refresh
            // spinner is set up here.
            if (BleServiceConnection.service != null) {
                BleServiceConnection.service.disconnect();
            }

            devices.clear();
            deviceNames.clear();
            deviceAdapter.clear();

            bluetoothAdapter.startLeScan(scanCallback);

            dialogShown = false;
            connecting = false;
            linked = false;
            servicesDiscovered = false;

            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        System.out.println("devicelist_destroy");
        // Leaving without pairing (Back) must stop the scan, drop pending messages and close the
        // database too.
        releaseResources();
        super.onDestroy();
    }

    /**
     * A tap stops scanning, resets the pairing flags, checks for a stored password, broadcasts the
     * connect intent with the address, binds BleService and starts the 15 s timeout. Any
     * exception, for example a position outside devices, is printed and the tap is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        bluetoothAdapter.stopLeScan(scanCallback);

        if (BleServiceConnection.service != null) {
            BleServiceConnection.service.disconnect();
        }

        try {
            BluetoothDevice device = devices.get(position);

            // If Bluetooth was turned off, the tap reruns startScan instead, which asks the
            // adapter to enable.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                startScan();
                return;
            }

            linked = false;
            connecting = true;
            servicesDiscovered = false;
            awaitingResponse = false;
            tickCount = 0;

            Intent intent = new Intent("broadcast.intent.connect");
            selectedAddress = device.getAddress();

            intent.putExtra("address", device.getAddress());
            System.out.println("得到的" + device.getAddress());

            Cursor c = database.query("paired_device_db", null, "mac=?",
                    new String[]{selectedAddress}, null, null, null);

            hasStoredPassword = false;
            if (c.getCount() > 0) {
                c.moveToFirst();
                // This only decides hasStoredPassword; the password field itself is loaded once
                // services are discovered. A stored value counts only at 4 to 8 characters, so a
                // 3-character value still leads to the password dialog.
                String storedPassword = c.getString(c.getColumnIndex("password"));

                if (storedPassword != null && storedPassword.length() >= 4 && storedPassword.length() <= 8) {
                    hasStoredPassword = true;
                }
            }

            // autoConnect makes the next services-discovered broadcast load the password and send
            // command 8 once.
            autoConnect = true;
            sendBroadcast(intent);

            Intent serviceIntent = new Intent(this, BleService.class);
            // Each tap binds a new BleServiceConnection that carries the tapped address, using the
            // application context.
            getApplicationContext().bindService(serviceIntent,
                    new BleServiceConnection(device.getAddress()), Context.BIND_AUTO_CREATE);

            pairingDialog = DialogFactory.createMessageDialog(this, R.string.pairing);
            pairingDialog.show();

            // After 15 s, message 1 drops the connection and shows pair_error if the dialog is
            // still showing. Most outcomes remove it earlier through removeCallbacksAndMessages.
            handler.sendEmptyMessageDelayed(1, 15000L);
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening InputPWDialog pauses this activity. Receivers, the Garmevik listener and the timer
     * stay off until onResume adds them back.
     */
    @Override
    public void onPause() {
        android.util.Log.e("SettingFragment2", "onPause");

        tickCount = 0;
        stopTimer();
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setCanLock(true);

        // Each resume registers a new GattEventReceiver with the filter from its own
        // createIntentFilter.
        stateReceiver = new GattEventReceiver();
        Garmevik.getInstance().addGarmevikListener(this);

        registerReceiver(stateReceiver, GattEventReceiver.createIntentFilter());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

        registerReceiver(gattReceiver, filter);
        startTimer();
    }

    /**
     * unregisterReceiver throws when a receiver is not registered, as after a success path
     * followed by onPause. The catches make repeated calls harmless.
     */
    private void unregisterReceivers() {
        Garmevik.getInstance().removeGarmevikListener(this);

        try {
            unregisterReceiver(stateReceiver);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(gattReceiver);
        } catch (Exception e) {
        }
    }

    private GattEventReceiver stateReceiver;

    // Scan callback
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        // Each result is forwarded as message 2, so filtering and list changes happen on the
        // handler's thread.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            progressDialog.dismiss();

            Message message = new Message();
            message.what = 2;
            message.obj = device;

            handler.sendMessage(message);
        }
    };

    // GATT broadcast receiver
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to STATE_OFF, so it is handled as Bluetooth switching
                // off. Turning-on and turning-off states do nothing.
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

                if (state != BluetoothAdapter.STATE_OFF) {
                    // When Bluetooth comes on, the lists are cleared, the 60 s timeout is armed,
                    // and message 4 starts the LE scan 3 s later.
                    if (state == BluetoothAdapter.STATE_ON) {
                        tickCount = 0;
                        devices.clear();
                        deviceNames.clear();
                        deviceAdapter.clear();

                        progressDialog.dismiss();

                        handler.removeMessages(3);
                        handler.sendEmptyMessageDelayed(3, 60000L);

                        handler.removeMessages(4);
                        handler.sendEmptyMessageDelayed(4, 3000L);

                        refreshLayout.setRefreshing(true);
                    }
                } else {
                    // When Bluetooth goes off, the timeout is cancelled, scanning stops and the
                    // empty adapter is shown.
                    handler.removeMessages(3);
                    devices.clear();
                    bluetoothAdapter.stopLeScan(scanCallback);

                    deviceListView.setAdapter(emptyAdapter);
                    refreshLayout.setRefreshing(false);
                }

            } else if ("com.albevo.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // Not used

            } else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Link state is always reset. The failure toast and cleanup happen only while a
                // pairing attempt is in progress.
                linked = false;
                servicesDiscovered = false;

                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }

                if (!connecting) {
                    return;
                }

                connecting = false;
                pairingDialog.dismiss();

                refreshLayout.setRefreshing(false);
                handler.removeCallbacksAndMessages(null);

                // Closes the password dialog if it is open, so the user is not left typing for a
                // device that dropped.
                Activity activity = InputPWDialog.instance;
                if (activity != null) {
                    activity.finish();
                }

                Toast.makeText(DeviceListActivity.this,
                        getResources().getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();

            } else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133".equals(action)) {
                // Unlike the plain disconnect, this variant reports failure even when connecting
                // is already false.
                linked = false;
                servicesDiscovered = false;

                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.disconnect();
                }

                connecting = false;
                pairingDialog.dismiss();

                refreshLayout.setRefreshing(false);
                handler.removeCallbacksAndMessages(null);

                Activity activity = InputPWDialog.instance;
                if (activity != null) {
                    activity.finish();
                }

                Toast.makeText(DeviceListActivity.this,
                        getResources().getString(R.string.connect_failed), Toast.LENGTH_SHORT).show();

            } else if ("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                tickCount = 0;

                deviceAddress = intent.getStringExtra("address");
                // The name is replaced only by a non-empty value, so the last known name is kept
                // otherwise.
                if (intent.getStringExtra("name") != null
                        && !intent.getStringExtra("name").equals("")) {
                    deviceName = intent.getStringExtra("name");
                }

                if (deviceName.startsWith("VT_") && !deviceName.startsWith("VT_PRO")) {
                    AppConfig.type = 2;
                    // The SDK is told the same type that AppConfig holds.
                    Garmevik.getInstance().setDeviceType(2);
                } else if (deviceName.startsWith("VT_PRO")) {
                    AppConfig.type = 1;
                    Garmevik.getInstance().setDeviceType(1);
                } else {
                    AppConfig.type = 0;
                    Garmevik.getInstance().setDeviceType(0);
                }

                servicesDiscovered = true;

                // Without a stored password this branch always returns, so autoConnect stays set
                // and no command is sent.
                if (!hasStoredPassword) {
                    pairingDialog.dismiss();
                    refreshLayout.setRefreshing(false);
                    handler.removeCallbacksAndMessages(null);

                    System.out.println("配对成功");
                    if (!dialogShown) {
                        dialogShown = true;
                        System.out.println("弹出1");

                        Intent dialogIntent = new Intent(DeviceListActivity.this, InputPWDialog.class);
                        dialogIntent.putExtra("isFromList", true);
                        dialogIntent.putExtra("address", selectedAddress);
                        dialogIntent.putExtra("type", AppConfig.type);

                        startActivityForResult(dialogIntent, 400);
                        setCanLock(false);
                        return;
                    }
                    return;
                }

                // Runs once per tap. The password is read for selectedAddress, and message 10
                // sends command 8 after 800 ms, unless a timer retry removes it first.
                if (autoConnect) {
                    autoConnect = false;

                    Cursor c = database.query("paired_device_db", null, "mac=?",
                            new String[]{selectedAddress}, null, null, null);

                    android.util.Log.d("SettingFragment2", "自动连接地址=" + selectedAddress);
                    android.util.Log.d("SettingFragment2", "自动连接地址=" + c.getCount());
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        password = c.getString(c.getColumnIndex("password"));
                    }

                    c.close();
                    android.util.Log.d("SettingFragment2", "自动连接密码=****");

                    handler.sendEmptyMessageDelayed(10, 800);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                android.util.Log.d("SettingFragment2", "search complete");
            }
        }
    };

    // Handler
    private static class ActivityHandler extends Handler {
        /**
         * The weak reference keeps delayed messages, such as the 60 s timeout, from holding a
         * finished activity. Messages arriving after it is collected are dropped.
         */
        private final WeakReference<DeviceListActivity> activityRef;

        private ActivityHandler(DeviceListActivity activity) {
            // The no-argument Handler uses the Looper of the creating thread. onCreate creates it,
            // so that is the main thread.
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeviceListActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    activity.connecting = false;
                    activity.linked = false;

                    if (BleServiceConnection.service != null) {
                        BleServiceConnection.service.disconnect();
                    }

                    activity.refreshLayout.setRefreshing(false);

                    // The toast shows only if the pairing dialog is still up, so a timeout after
                    // the dialog has closed passes silently.
                    if (activity.pairingDialog != null && activity.pairingDialog.isShowing()) {
                        activity.pairingDialog.dismiss();
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.pair_error),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 2:
                    try {
                        BluetoothDevice device = (BluetoothDevice) msg.obj;

                        // Filter out ignored devices and duplicates
                        if (!activity.devices.contains(device)
                                && device.getName() != null
                                && activity.isGarmevikName(device.getName())) {

                            // Resetting tickCount delays the periodic rescan (message 6) while
                            // matching devices keep arriving.
                            activity.scanTimedOut = false;
                            activity.refreshLayout.setRefreshing(false);

                            activity.deviceNames.add(device.getName());
                            activity.devices.add(device);

                            activity.tickCount = 0;

                            activity.pairingDialog.dismiss();
                            activity.refreshLayout.setRefreshing(false);

                            // Switches back to the device adapter if a timeout or Bluetooth-off
                            // had swapped in the empty one.
                            if (activity.deviceListView.getAdapter() == activity.emptyAdapter) {
                                activity.deviceListView.setAdapter(activity.deviceAdapter);
                            }
                            activity.deviceAdapter.refresh(activity.deviceNames, activity.devices);
                        }
                    } catch (Exception e) {
                    }
                    break;

                case 3:
                    // Starts the idleCount countdown that leads to message 5. The scan is stopped
                    // only when nothing has been found.
                    activity.idleCount = 0;
                    activity.scanTimedOut = true;

                    if (activity.devices.size() <= 0) {
                        activity.bluetoothAdapter.stopLeScan(activity.scanCallback);
                        activity.deviceListView.setAdapter(activity.emptyAdapter);
                        activity.refreshLayout.setRefreshing(false);
                    }
                    break;

                case 4:
                    activity.bluetoothAdapter.startLeScan(activity.scanCallback);
                    break;

                case 5:
                    activity.startScan();
                    break;

                // Periodic rescan. With Bluetooth off it only clears the lists. While a pairing
                // attempt is in progress it only resets tickCount.
                case 6:
                    activity.tickCount = 0;

                    if (activity.bluetoothAdapter != null) {
                        if (!activity.bluetoothAdapter.isEnabled()) {
                            activity.bluetoothAdapter.stopLeScan(activity.scanCallback);
                            activity.deviceNames.clear();
                            activity.devices.clear();
                            activity.deviceAdapter.clear();
                            return;
                        }

                        if (!activity.connecting) {
                            if (BleServiceConnection.service != null) {
                                BleServiceConnection.service.disconnect();
                            }

                            activity.bluetoothAdapter.stopLeScan(activity.scanCallback);
                            activity.deviceNames.clear();
                            activity.devices.clear();
                            activity.deviceAdapter.clear();
                            activity.bluetoothAdapter.startLeScan(activity.scanCallback);
                        }
                    }
                    break;

                case 10:
                    activity.tickCount = 0;

                    // Command 8 with the loaded password. The timer task also sends it directly
                    // for types 1 and 2.
                    Garmevik.getInstance().controlDevice(8, activity.selectedAddress, activity.password, "");
                    break;

                case 13:
                    // Command 0 with the same address and password. It is sent after status 8 for
                    // types 0 and 1.
                    Garmevik.getInstance().controlDevice(0, activity.selectedAddress, activity.password, "");
                    break;
            }
        }
    }
}
