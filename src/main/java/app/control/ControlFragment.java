/*
 * Runs the main control screen for one paired Bluetooth LE device. It loads the current device and
 * its password from an encrypted SQLCipher table, binds or reconnects the BLE service, and turns
 * SDK callbacks (onStatus, onSettings, onError, onText, onFingers) into view state. User input
 * from sliders, switches, clicks and vertical swipes goes back to the device as numbered
 * controlDevice commands, each using the address and password held in the shared AppConfig
 * statics. A 250 ms Timer task counts ticks and posts numbered messages to UiHandler, which runs
 * polls, alarm text rotation and timeouts on the main thread. Connection state is split between
 * this fragment's flags and the shared statics BleService.dataReceived and AppConfig.connected.
 * Many input paths test dataReceived first and otherwise reconnect, show the pairing dialog and
 * arm a 15 s timeout through message 2.
 */
package app.control;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;
import com.albevo.garmevik.activity.DeviceListActivity;
import com.albevo.garmevik.activity.LogListActivity;
import com.albevo.garmevik.activity.UserListActivity;
import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.ble.BleServiceConnection;
import com.albevo.garmevik.dialog.PWErrorDialog;
import com.albevo.garmevik.dialog.RegisterDialog;
import com.albevo.garmevik.dialog.UnpairDialog;
import com.albevo.garmevik.view.SlipButton;

import app.protocol.DevicePacket;
import app.protocol.DeviceSettings;
import app.protocol.DeviceStatus;
import app.model.DeviceInfo;
import app.db.PairedDeviceDbHelper;
import app.ble.receiver.GattEventReceiver;
import g0.AppConfig;
import app.callback.DeviceCallback;
import util.DialogFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Acts as its own click, touch and SlipButton listener for every control it binds, and as the
 * DeviceCallback the SDK reports to once registerReceivers has added it; every callback writes
 * straight into the fields and views below.
 */
public class ControlFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, SlipButton.OnChangeListener, DeviceCallback {
    private LinearLayout mainLayout;
    private ScrollView scrollView;
    private LinearLayout preferencesLayout;
    private LinearLayout tamperLayout;

    /**
     * A new instance is created on each registerReceivers call, so this field names the one
     * registration that unregisterReceivers has to remove.
     */
    private GattEventReceiver bluetoothReceiver;

    /**
     * Rebuilt from scratch by loadCurrentDevice from every row of paired_device_db; currentDevice
     * points at one of its entries and is handed to the unpair screen and the password flows.
     */
    private ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
    private RelativeLayout manageLayout;
    private RelativeLayout fingerLayout;
    private RelativeLayout logLayout;
    private RelativeLayout importantLayout;
    private RelativeLayout alarmLayout;
    private TextView manageText;
    private TextView logText;
    private TextView fingerText;
    private TextView alarmText;
    private View coverView;
    private View proView;

    /**
     * The pairing progress dialog. showPairingDialog, bindViews and onResume replace it with a
     * fresh DialogFactory instance, while message 2, onSettings and onError dismiss it when
     * pairing ends or times out.
     */
    private Dialog progressDialog;
    /**
     * Opened in onCreateView with the SDK's local key and closed in onDestroy; every query in this
     * class except loadCurrentDevice goes through this one handle.
     */
    private PairedDeviceDbHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * The device whose row matched the saved address. It stays null when no device was ever found
     * or a row lacks a password, and onCreateView then sends the user to the device list instead
     * of building the screen.
     */
    private DeviceInfo currentDevice;

    // timing and check
    private Timer timer;
    /**
     * Both references are null while polling is stopped; startTimer builds them only when missing
     * and stopTimer cancels and clears both, so stop and start can be called in any order.
     */
    private TimerTask timerTask;
    /**
     * Latest brightness slider position; message 8 sends it inverted as 100 - lumProgress, so
     * slider position 30 reaches the device as 70.
     */
    private int lumProgress = 0;
    /**
     * Counts connected timer ticks for the alarm label. The timer increments it and on every
     * multiple of 4 resets it to 1 and posts message 3, so after the first rotation one comes
     * every third tick (about 750 ms); onSettings sets it to 6 so the next rotation comes two
     * ticks later.
     */
    private int flashTick = 0;
    /**
     * Position in alarmTextIds of the alarm shown last by message 3; -1 means no alarm was active
     * on the previous pass, so the next pass starts again at index 0.
     */
    private int alarmTextIndex = -1;
    /**
     * Timer tick counter whose remainders decide reconnects and polls (mod 25, 37, 21, 81 and 11).
     * Handlers set it to 0 or 10 after sending a command to push the next poll away from it.
     */
    private int idleCounter = 0;
    private int touchCounter = 0;
    /**
     * Incremented on every connected tick; past 120 ticks (about 30 s) it wraps to 0 and that one
     * tick does no polling. User actions reset it.
     */
    private int autoHideCounter = 0;
    /**
     * Counts calls to requestDeviceName; command 13 is sent once it passes 5.
     */
    private int namePollCounter = 4;

    /**
     * Last remote mode this fragment sent (16, 17 or 18); when status 9 confirms a change the
     * remote section is redrawn from this value.
     */
    private int remoteMode = 0;
    /**
     * Last motion level this fragment sent (32 to 35); when status 10 confirms a change
     * updateMotionUi redraws from this value.
     */
    private int alarmMode = 0;
    
    /**
     * String resource ids for the tamper, motion and open alarms in that order, written by
     * onSettings with 0 for an inactive alarm; message 3 cycles the label through the non-zero
     * entries.
     */
    private int[] alarmTextIds = new int[3];
    /**
     * Twenty-one battery backgrounds indexed 0 to 20; updateBatteryUi picks one per 5 percent step
     * rounded up, so 100 percent uses the last entry.
     */
    private int[] batteryIcons = {
            R.drawable.content_s_0,
            R.drawable.content_s_1,
            R.drawable.content_s_2,
            R.drawable.content_s_3,
            R.drawable.content_s_4,
            R.drawable.content_s_5,
            R.drawable.content_s_6,
            R.drawable.content_s_7,
            R.drawable.content_s_8,
            R.drawable.content_s_9,
            R.drawable.content_s_10,
            R.drawable.content_s_11,
            R.drawable.content_s_12,
            R.drawable.content_s_13,
            R.drawable.content_s_14,
            R.drawable.content_s_15,
            R.drawable.content_s_16,
            R.drawable.content_s_17,
            R.drawable.content_s_18,
            R.drawable.content_s_19,
            R.drawable.content_s_20
    };
    private Button titleListButton;
    private RelativeLayout titleLayout;

    /**
     * Vertical drag in pixels that onTouch needs before it opens or closes the settings panel.
     */
    private float swipeThreshold = 240f;
    private float touchStartY = 0f;
    private float touchCurrentY = 0f;

    /**
     * True while the user moves the brightness slider. The timer then resends brightness on every
     * tick and skips its status polls, and requestDeviceName holds its name request back.
     */
    private boolean lumDragging = false;
    /**
     * Gates the single login command sent when GATT services are discovered. It is cleared once
     * the command is queued and set again on resume, on disconnect and before every user-triggered
     * reconnect.
     */
    private boolean sendEnabled = true;
    /**
     * True from a connect or bind request until a GATT callback or SDK reply arrives; the timer
     * task skips whole ticks while it is set and onResume will not start a second bind.
     */
    private boolean connecting = false;
    /**
     * When set, onStatus cases 0 and 8 take the password from savedPassword and restore the device
     * fields from currentDevice; error and cancel paths clear it.
     */
    private boolean pendingSave = false;
    private boolean hasPendingAction = false;
    /**
     * True once status 8 arrives or a device is chosen in the list. It selects the timer's
     * connected polls over the login retry and decides whether Home sends command 7.
     */
    private boolean deviceConnected = false;
    private boolean passwordRequested = false;

    private ImageView alarmImage;
    private ImageView chargeImage;
    private RelativeLayout batteryLayout;
    /**
     * Cached only while charging so updateBatteryUi starts each animation once per charge; both
     * are stopped and cleared when a non-charging level arrives, so the next charge loads the
     * drawables again.
     */
    private AnimationDrawable batteryAnim;
    private AnimationDrawable chargeAnim;
    private TextView batteryTipText;

    private TextView batteryText;
    private TextView factorText;

    private TextView progressive1Text;
    private TextView progressive2Text;
    private TextView onDemand1Text;
    private TextView onDemand2Text;

    private TextView motionText;
    private TextView sensitivityText;
    private TextView nameText;
    private TextView lowText;
    private TextView mediumText;
    private TextView highText;

    private TextView dualText;
    private TextView remoteText;
    private SlipButton soundSlip;
    private SlipButton dualSlip;
    private SlipButton remoteSlip;
    private SlipButton motionSlip;
    private RelativeLayout remoteLayout;
    private RelativeLayout dualLayout;

    /**
     * Last motion and dual values sent from the switches, replayed onto the switches when status
     * 10 or 11 confirms them.
     */
    private boolean motionEnabled = false;
    private boolean dualEnabled = false;

    private SeekBar lumSeekBar;
    private SeekBar sensitivitySeekBar;

    private ImageView progressiveImage;
    private ImageView onDemandImage;

    private ImageView preferencesBackImage;
    private TextView cancelText;
    private TextView confirmText;

    /**
     * Private preferences that persist the current address and type across launches, plus a
     * per-address max_battery value used by updateBatteryUi.
     */
    private SharedPreferences prefs;

    /**
     * Password of the current device kept apart from AppConfig; onStatus copies it back into
     * AppConfig.devicePassword when pendingSave is set.
     */
    private String savedPassword = "";
    /**
     * Stops status 23 from opening a second register screen while one is open; it is cleared when
     * request 205 returns.
     */
    private boolean registerShown = false;

    private View rootView;
    /**
     * Created in onCreateView on the main thread, so messages posted to it from the Timer thread
     * run their view and SDK work on the main thread.
     */
    private UiHandler handler;
    private SeekBar openSafeSeekBar;
    private TextView unlockText;
    int batteryAnimIndex = 0;

    /**
     * One receiver for the app's own actions ('back', 'Intent', 'intent_name', 'screen_on',
     * 'screen_off') and for the GATT actions sent by the BLE service. The action is matched
     * through one if-else chain, and the final else handles the in-app 'screen_off'.
     */
    private BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 'back' first closes the on-demand confirmation when it is showing, and otherwise
            // hides the settings panel.
            if ("back".equals(action)) {
                if (importantLayout.getVisibility() == View.VISIBLE) {
                    onClick(cancelText);
                } else {
                    toggleSettingsPanel(false);
                }
            } else if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
                // On Home the controls are greyed in every case, but the session is torn down only
                // when AppConfig.connected; command 7 is sent only when deviceConnected, and
                // message 500 drops the link 2 s later, with any earlier 500 removed first so only
                // one is pending.
                Log.e("ControlFragment", "点击Home"+ AppConfig.connected);
                idleCounter = 0;
                disableAllControls();
                if (!AppConfig.connected) {
                    return;
                }
                stopSession();
                stopTimer();
                if (deviceConnected) {
                    Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                }
                AppConfig.connected = false;
                handler.removeMessages(500);
                handler.sendEmptyMessageDelayed(500, 2000);
            } else if ("Intent".equals(action)) {
                // 'Intent' and 'intent_name' stop polling and detach every receiver, this one
                // included, so no further action reaches this method until onResume registers
                // again.
                stopTimer();
                unregisterReceivers();
            } else if ("intent_name".equals(action)) {
                System.out.println("设置名字");
                autoHideCounter = 0;
                stopTimer();
                unregisterReceivers();
            } else if ("screen_on".equals(action)) {
                System.out.println("开屏唤醒");
            } else if (!"screen_off".equals(action)) {
                // Every action other than 'screen_off' lands in this block. The system SCREEN_ON
                // and SCREEN_OFF actions differ from the in-app 'screen_on' and 'screen_off'
                // strings, so they reach no branch below and change nothing.
                if ("android.bluetooth.device.action.FOUND".equals(action)) {
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                    System.out.println("搜索完成");
                } else if ("com.albevo.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    // A GATT connection alone only marks connecting; the controls stay disabled
                    // until services are discovered.
                    connecting = true;
                } else if ("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Services discovered: controls are reset, the receivers and SDK listener are
                    // registered again from scratch, and the sensitivity slider is enabled before
                    // any settings arrive.
                    disableAllControls();
                    unregisterReceivers();
                    registerReceivers();
                    sensitivitySeekBar.setEnabled(true);
                    connecting = false;
                    // Marking data as received here makes clicks and sliders send commands instead
                    // of reconnecting, even before the first reply.
                    BleService.dataReceived = true;
                    idleCounter = 5;
                    Log.e("ControlFragment", "sendEnable="+sendEnabled);
                    // An empty or null password sends nothing and leaves sendEnabled true, so the
                    // login is attempted again on the next discovery.
                    if (AppConfig.devicePassword != null && !AppConfig.devicePassword.equals("") && sendEnabled) {
                        idleCounter = 0;
                        // Type 0 logs in at once with command 8; other types wait 1.5 s through
                        // message 10, which also clears the SDK queues before sending the same
                        // command.
                        if (AppConfig.type == 0) {
                            Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        } else {
                            Log.e("ControlFragment", "onReceive: Delay");
                            Message msg = new Message();
                            msg.what = 10;
                            msg.obj = intent.getStringExtra("address");
                            handler.sendMessageDelayed(msg, 1500);
                        }
                        sendEnabled = false;
                    }
                } else if (!"com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // A disconnect with error 133 is torn down like a plain disconnect; any other
                    // action that reaches this point, such as 'add', USER_PRESENT or the write
                    // action, changes nothing.
                    if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133".equals(action)) {
                        disableAllControls();
                        resetStatusUi();
                        Log.e("ControlFragment", "133断开");
                        updateBatteryUi(0, false, false);
                        deviceConnected = false;
                        sendEnabled = true;
                        connecting = false;
                        if (BleServiceConnection.service != null) {
                            BleServiceConnection.service.disconnect();
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        sensitivitySeekBar.setEnabled(false);
                        // dataReceived is cleared right after this test, so the disconnect toast
                        // and the removal of timeout message 2 happen only once per session even
                        // if several disconnect broadcasts arrive.
                        if (BleService.dataReceived) {
                            BleService.dataReceived = false;
                            handler.removeMessages(2);
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Plain disconnect: reset the flags so the next discovery logs in again,
                    // release the GATT link and close any pairing dialog.
                    disableAllControls();
                    resetStatusUi();
                    sendEnabled = true;
                    connecting = false;
                    deviceConnected = false;
                    if (BleServiceConnection.service != null) {
                        BleServiceConnection.service.disconnect();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    sensitivitySeekBar.setEnabled(false);
                    if (BleService.dataReceived) {
                        BleService.dataReceived = false;
                        handler.removeMessages(2);
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // In-app 'screen_off' works like Home but sends command 7 whether or not
                // deviceConnected and also resets autoHideCounter.
                System.out.println("锁屏休眠" + AppConfig.connected);
                idleCounter = 0;
                disableAllControls();
                if (!AppConfig.connected) {
                    return;
                }
                stopSession();
                stopTimer();
                autoHideCounter = 0;
                Garmevik.getInstance().controlDevice(7, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                handler.removeMessages(500);
                handler.sendEmptyMessageDelayed(500, 2000);
            }
        }
    };


    /**
     * Compares the clock fields of deviceSettings with the phone's local time.
     * Any mismatch requests status again and returns false.
     */
    private boolean verifyDeviceTime(DeviceSettings deviceSettings) {
        // Reads each field from the phone's default-time-zone calendar.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        if (year < 0) {
            year = 0;
        }
        // Calendar months run 0 to 11, so adding 1 gives the 1-to-12 form compared with the
        // device; March gives 2 + 1 = 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Year through minute must match exactly, so clocks only a few seconds apart across a
        // minute boundary still fail here, e.g. device 10:04:59 against phone 10:05:01.
        if (deviceSettings.getYear() != year || deviceSettings.getMonth() != month || deviceSettings.getDay() != day || deviceSettings.getHour() != hour || deviceSettings.getMinute() != minute) {
            requestStatus();
            Log.e("ControlFragment", "时间错误1");
            return false;
        }
        // Within the same minute the seconds may differ by up to 10 either way; device second 50
        // against phone second 58 differs by 8 and passes.
        if (Math.abs(deviceSettings.getSecond() - second) > 10) {
            requestStatus();
            Log.e("ControlFragment", "时间错误2");
            return false;
        }
        Log.d("ControlFragment", "时间正确");
        return true;
    }

    /**
     * Adds the SDK listener and both broadcast receivers. onResume and the services-discovered
     * branch call unregisterReceivers immediately before this, so each pass starts with nothing
     * registered.
     */
    private void registerReceivers() {
        Garmevik.getInstance().addGarmevikListener(this);

        // A fresh GattEventReceiver is registered only while an activity is attached, with the
        // filter that class supplies.
        bluetoothReceiver = new GattEventReceiver();
        if (getActivity() != null) {
            getActivity().registerReceiver(bluetoothReceiver, GattEventReceiver.createIntentFilter());
        }
        // The filter mixes the app's own action strings with system actions and the BLE service's
        // GATT actions, each of which uiReceiver tests by exact string.
        IntentFilter intentFilter = new IntentFilter("android.bluetooth.device.action.FOUND");
        intentFilter.addAction("back");
        intentFilter.addAction("add");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_DATA_AVAILABLE_WRITE");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        intentFilter.addAction("Intent");
        intentFilter.addAction("screen_off");
        intentFilter.addAction("screen_on");
        intentFilter.addAction("intent_name");
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // ContextCompat with RECEIVER_NOT_EXPORTED gives the export flag that recent Android
        // versions require when a receiver is registered at runtime.
        ContextCompat.registerReceiver(getActivity(), uiReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Puts the screen into its disconnected look before another device is chosen; the device-list
     * click calls it after the connection and receivers are already torn down.
     */
    private void resetUi() {
        alarmText.setText("");

        tamperLayout.setVisibility(View.GONE);

        updateBatteryUi(0, false, false);
        batteryTipText.setText(R.string.battery);
        batteryTipText.setTextColor(0xFFFFFFFF);

        sensitivitySeekBar.setProgress(0);
        lumSeekBar.setProgress(0);

        soundSlip.setSelected(false);
        dualSlip.setSelected(false);
        motionSlip.setSelected(false);
        remoteSlip.setSelected(false);

        // With all three ids zero, message 3 finds nothing to rotate, so the disconnected label
        // set just below stays in place.
        alarmTextIds[0] = 0;
        alarmTextIds[1] = 0;
        alarmTextIds[2] = 0;


        alarmText.setText(R.string.disconnected);
        alarmImage.setVisibility(View.GONE);

        disableAllControls();
    }

    /**
     * Upserts by MAC address: it inserts a row when none matches, otherwise it updates every
     * matching row by its id, writing the name, the current AppConfig type and the current
     * AppConfig password.
     */
    private void saveDevice(String address, String deviceName) {
        Cursor cursor = database.query("paired_device_db", null, "mac=?", new String[]{address}, null, null, null);
        ContentValues contentValues = new ContentValues();
        contentValues.put("mac", address);
        contentValues.put("name", deviceName);
        contentValues.put("type", AppConfig.type);
        contentValues.put("password", AppConfig.devicePassword);
        if (cursor.getCount() <= 0) {
            Log.e("ControlFragment", "插入名字");
            database.insert("paired_device_db", null, contentValues);
        } else {
            Log.e("ControlFragment", "修改名字");
            while (cursor.moveToNext()) {

                // The id column index is the same for every row, so a table without an id column
                // leaves existing rows unchanged.
                int columnIndex = cursor.getColumnIndex("id");
                if (columnIndex > -1) {
                    database.update("paired_device_db", contentValues, "id=?", new String[]{cursor.getString(columnIndex)});
                }
            }
        }
        cursor.close();
    }

    /**
     * Draws the motion section for a level: 0 greys it, 32 shows it enabled but off, 33, 34 and 35
     * show it on with slider positions 2, 1 and 0. Any other value returns without touching the
     * views.
     */
    private void updateMotionUi(int alarm) {
        if (alarm == 0) {
            motionSlip.setEnabled(false);
            motionSlip.setCheck(false);
            sensitivitySeekBar.setProgress(0);
            sensitivitySeekBar.setEnabled(false);
            alarmLayout.setBackgroundResource(R.drawable.btn_gray);
            setSensitivityTextColor(0xFF2E2E2E);
            return;
        }
        switch (alarm) {
            case 32:
                alarmLayout.setBackgroundResource(R.drawable.btn_add_new);
                motionSlip.setEnabled(true);
                motionSlip.setCheck(false);
                sensitivitySeekBar.setProgress(0);
                sensitivitySeekBar.setEnabled(false);
                // Level 32 lights the whole section and then dims the sensitivity labels again, so
                // only the motion label stays lit while the slider is disabled.
                setSensitivityTextColor(0xFFCCCCCC);
                sensitivityText.setTextColor(0xFF2E2E2E);
                lowText.setTextColor(0xFF2E2E2E);
                mediumText.setTextColor(0xFF2E2E2E);
                highText.setTextColor(0xFF2E2E2E);
                return;
            case 33:
                setSensitivityTextColor(0xFFCCCCCC);
                alarmLayout.setBackgroundResource(R.drawable.btn_add_new);
                motionSlip.setEnabled(true);
                motionSlip.setCheck(true);
                sensitivitySeekBar.setProgress(2);
                sensitivitySeekBar.setEnabled(true);
                return;
            case 34:
                alarmLayout.setBackgroundResource(R.drawable.btn_add_new);
                motionSlip.setEnabled(true);
                motionSlip.setCheck(true);
                sensitivitySeekBar.setProgress(1);
                break;
            case 35:
                alarmLayout.setBackgroundResource(R.drawable.btn_add_new);
                motionSlip.setEnabled(true);
                motionSlip.setCheck(true);
                sensitivitySeekBar.setProgress(0);
                break;
            default:
                return;
        }
        sensitivitySeekBar.setEnabled(true);
        setSensitivityTextColor(0xFFCCCCCC);
    }

    private void setSensitivityTextColor(int color) {
        motionText.setTextColor(color);
        sensitivityText.setTextColor(color);
        lowText.setTextColor(color);
        mediumText.setTextColor(color);
        highText.setTextColor(color);
    }

    /**
     * Returns every control to unchecked and disabled and the battery to 0%. Disconnect,
     * screen-off, Home, resetUi and bindViews call it, and onSettings later enables the parts the
     * device reports.
     */
    private void disableAllControls() {
        Log.e("ControlFragment", "setAllDisable: ");
        soundSlip.setCheck(false);
        dualSlip.setCheck(false);
        remoteSlip.setCheck(false);
        motionSlip.setCheck(false);
        logLayout.setEnabled(false);
        manageLayout.setEnabled(false);

        fingerLayout.setEnabled(false);
        lumSeekBar.setEnabled(false);
        soundSlip.setEnabled(false);
        motionSlip.setEnabled(false);
        motionSlip.setCheck(false);
        sensitivitySeekBar.setEnabled(false);
        remoteSlip.setEnabled(false);
        remoteSlip.setCheck(false);
        progressiveImage.setEnabled(false);
        onDemandImage.setEnabled(false);
        progressiveImage.setSelected(false);
        onDemandImage.setSelected(false);
        soundSlip.setCheck(false);
        dualSlip.setEnabled(false);
        dualSlip.setCheck(false);
        lumSeekBar.setProgress(0);
        sensitivitySeekBar.setProgress(0);
        tamperLayout.setVisibility(View.GONE);
        dualSlip.setVisibility(View.VISIBLE);
        // openSafeSeekBar is bound in onViewCreated, after bindViews has already run this method
        // once, so it is still null on that first call.
        if (openSafeSeekBar != null) {
            openSafeSeekBar.setEnabled(false);
        }

        fingerLayout.setBackgroundResource(R.drawable.btn_gray);
        logLayout.setBackgroundResource(R.drawable.btn_gray);
        manageLayout.setBackgroundResource(R.drawable.btn_gray);
        alarmLayout.setBackgroundResource(R.drawable.btn_gray);
        remoteLayout.setBackgroundResource(R.drawable.btn_gray);
        fingerText.setTextColor(0xFF2E2E2E);
        logText.setTextColor(0xFF2E2E2E);
        manageText.setTextColor(0xFF2E2E2E);
        setSensitivityTextColor(0xFF2E2E2E);
        setRemoteTextColor(0xFF2E2E2E);
        updateBatteryUi(0, false, false);
    }


    /**
     * Attaches every listener; it must run after bindViews because each view it touches is looked
     * up there.
     */
    private void bindListeners() {
        preferencesBackImage.setOnClickListener(this);
        soundSlip.setOnChangeListener(this);
        dualSlip.setOnChangeListener(this);
        remoteSlip.setOnChangeListener(this);
        motionSlip.setOnChangeListener(this);
        mainLayout.setOnTouchListener(this);
        preferencesLayout.setOnTouchListener(this);
        manageLayout.setOnClickListener(this);
        titleListButton.setOnClickListener(this);
        logLayout.setOnClickListener(this);
        fingerLayout.setOnClickListener(this);
        progressiveImage.setOnClickListener(this);
        onDemandImage.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        // A long press on the safe's name offers to unpair it; request 103 reloads the current device.
        // The device is loaded from the current address, which a switch through the list (203) sets.
        nameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                loadCurrentDevice(AppConfig.deviceAddress);
                ArrayList<DeviceInfo> devices = new ArrayList<>();
                devices.add(currentDevice);
                startActivityForResult(new Intent(getActivity(), UnpairDialog.class).putExtra("devices", devices), 103);
                return true;
            }
        });

        // Brightness slider: moves are only recorded, the value goes out through message 8 on
        // release, and while the user drags the timer task also resends it on every tick.
        lumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lumDragging = fromUser;
                lumProgress = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                autoHideCounter = 0;
                idleCounter = 0;
                touchCounter = 0;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                autoHideCounter = 0;
                idleCounter = 0;
                touchCounter = 0;
                lumDragging = false;

                // Without live data the release reconnects and shows the pairing dialog instead of
                // sending; all pending handler messages are dropped and message 2 closes the
                // dialog 15 s later if data still has not arrived.
                if (!BleService.dataReceived) {
                    sendEnabled = true;
                    connectDevice();
                    showPairingDialog(true);
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessageDelayed(2, 15000);
                    return;
                }

                lumProgress = seekBar.getProgress();
                // Removing message 8 before sending it keeps at most one brightness command
                // waiting in the queue.
                handler.removeMessages(8);
                handler.sendEmptyMessage(8);
            }
        });

        // Sensitivity slider: only the release is handled, sending command 10 with a level byte
        // that uses the same position-to-level pairs updateMotionUi uses to draw it (2 to 33, 1 to
        // 34, 0 to 35).
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                autoHideCounter = 0;
                touchCounter = 0;
                lumDragging = false;

                if (!BleService.dataReceived) {
                    sendEnabled = true;
                    connectDevice();
                    showPairingDialog(true);
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessageDelayed(2, 15000);
                    return;
                }

                // Setting idleCounter to 10 moves the next poll away from the command just sent;
                // the next mod-21 status poll then comes 10 ticks later instead of 20.
                idleCounter = 10;
                switch (seekBar.getProgress()) {
                    case 2:
                        motionEnabled = true;
                        alarmMode = 33;
                        Garmevik.getInstance().controlDevice(10, AppConfig.deviceAddress, AppConfig.devicePassword, (byte) 33);
                        break;
                    case 1:  //中档
                        motionEnabled = true;
                        alarmMode = 34;
                        Garmevik.getInstance().controlDevice(10, AppConfig.deviceAddress, AppConfig.devicePassword, (byte) 34);
                        break;
                    case 0:  //低档
                        motionEnabled = true;
                        alarmMode = 35;
                        Garmevik.getInstance().controlDevice(10, AppConfig.deviceAddress, AppConfig.devicePassword, (byte) 35);
                        break;
                }
            }
        });
    }

    /**
     * Draws the remote section for a mode: 0 greys it, 16 lights it with on-demand selected, 17
     * with progressive selected, and 18 leaves it enabled with the switch off and both options
     * unselected. Other values return without touching the views.
     */
    private void updateRemoteUi(int mode) {
        if (mode == 0) {
            remoteLayout.setBackgroundResource(R.drawable.btn_gray);
            setRemoteTextColor(0xFF2E2E2E);
            remoteSlip.setEnabled(false);
            remoteSlip.setCheck(false);
            progressiveImage.setEnabled(false);
            onDemandImage.setEnabled(false);
            progressiveImage.setSelected(false);
        } else if (mode == 16) {
            remoteLayout.setBackgroundResource(R.drawable.btn_add_new);
            setRemoteTextColor(0xFFCCCCCC);
            progressiveImage.setEnabled(true);
            onDemandImage.setEnabled(false);
            remoteSlip.setCheck(true);
            remoteSlip.setEnabled(true);
            progressiveImage.setSelected(false);
            onDemandImage.setSelected(true);
            // Mode 16 returns early so the shared onDemandImage.setSelected(false) at the end does
            // not undo its selection.
            return;
        } else if (mode == 17) {
            remoteLayout.setBackgroundResource(R.drawable.btn_add_new);
            setRemoteTextColor(0xFFCCCCCC);
            progressiveImage.setEnabled(true);
            onDemandImage.setEnabled(true);
            remoteSlip.setCheck(true);
            remoteSlip.setEnabled(true);
            progressiveImage.setSelected(true);
        } else if (mode == 18) {
            remoteLayout.setBackgroundResource(R.drawable.btn_add_new);
            setRemoteTextColor(0xFFCCCCCC);

            // Mode 18 first lights all remote labels through setRemoteTextColor and then dims the
            // four option labels, so only the remote title stays lit.
            progressive1Text.setTextColor(0xFF2E2E2E);
            progressive2Text.setTextColor(0xFF2E2E2E);
            onDemand1Text.setTextColor(0xFF2E2E2E);
            onDemand2Text.setTextColor(0xFF2E2E2E);

            progressiveImage.setEnabled(true);
            onDemandImage.setEnabled(true);
            remoteSlip.setCheck(false);
            remoteSlip.setEnabled(true);

            progressiveImage.setSelected(false);
        } else {
            return;
        }
        onDemandImage.setSelected(false);
    }

    private void setRemoteTextColor(int color) {
        remoteText.setTextColor(color);

        progressive1Text.setTextColor(color);
        progressive2Text.setTextColor(color);
        onDemand1Text.setTextColor(color);
        onDemand2Text.setTextColor(color);
    }

    /**
     * Only moves the dual switch; nothing is sent to the device here, and the log line runs only
     * while the switch is enabled.
     */
    private void setDualState(boolean onoff) {
        dualSlip.setCheck(onoff);
        if (!dualSlip.isEnabled()) {
            return;
        }
        Log.e("ControlFragment", "setTwoFactor: onoff="+onoff);
    }

    /**
     * With dismiss true any old dialog is closed and a new one is shown; with false an already
     * showing dialog is kept, and otherwise a new one is created and shown.
     */
    private void showPairingDialog(boolean dismiss) {
        if (dismiss) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }
        }
        progressDialog = DialogFactory.create(getActivity(), R.string.pairing);
        progressDialog.show();
    }

    /**
     * Blocks opening while the manage button is disabled or gone and the panel is hidden, so a
     * swipe cannot open settings for a device without them; closing an open panel works in every
     * case.
     */
    private void toggleSettingsPanel(boolean show) {
        if (!manageLayout.isEnabled() || manageLayout.getVisibility() == View.GONE) {
            if (preferencesLayout.getVisibility() == View.GONE) {
                return;
            }
        }
        autoHideCounter = 0;
        Log.e("ControlFragment", "toShow=" + show);
        // Written before the visibility test below, so a hide request on an already hidden panel
        // still sets autoLock to true with no animation.
        AppConfig.autoLock = !show;
        if (show || preferencesLayout.getVisibility() != View.GONE) {
            Animation.AnimationListener animationListener;
            Animation loadAnimation;
            // Opening broadcasts 'hideBar', shows the panel and hides mainLayout only when the
            // enter animation ends; closing broadcasts 'showBar' and restores both layouts at once
            // before the exit animation runs.
            if (show) {
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("hideBar"));
                }
                preferencesLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);

                loadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_anim);
                animationListener = new Animation.AnimationListener() {
                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        Log.e("ControlFragment", "anim begin");
                    }

                    public void onAnimationEnd(Animation animation) {
                        mainLayout.setVisibility(View.GONE);
                    }
                };
            } else {
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("showBar"));
                }
                preferencesLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.VISIBLE);

                loadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_anim);

                animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };
            }
            loadAnimation.setAnimationListener(animationListener);
            preferencesLayout.setAnimation(loadAnimation);
            // startNow sets the animation's start time to the current time, so it begins on the
            // next draw.
            loadAnimation.startNow();
        }
    }

    /**
     * Creates the Timer and its task only when missing, so repeated calls keep a single 250 ms
     * schedule; after stopTimer both are rebuilt.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask == null) {
            // Runs on the Timer thread; it changes counters, calls connectDevice or disconnect
            // directly, and leaves view updates and most commands to UiHandler messages.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The whole tick is skipped while a connect is in progress, so idleCounter
                    // does not advance until a callback clears connecting.
                    if (connecting) {
                        return;
                    }
                    idleCounter++;
                    // Without live data it reconnects every 25 ticks (about 6 s), at idleCounter
                    // 24, 49, 74 and so on.
                    if (!BleService.dataReceived && idleCounter % 25 == 24) {
                        connectDevice();
                        return;
                    }
                    // At idleCounter 36 with no data and the service not connected, the counter
                    // restarts and the link is dropped, so the cycle becomes reconnect at tick 24,
                    // disconnect at 36, roughly every 9 s.
                    if (!BleService.dataReceived && idleCounter % 37 == 36 && !BleService.connected) {
                        idleCounter = 0;
                        if (BleServiceConnection.service != null) {
                            BleServiceConnection.service.disconnect();
                        }
                        return;
                    }
                    if (!BleService.dataReceived) {
                        return;
                    }
                    // Everything below needs AppConfig.connected as well as live data.
                    if (AppConfig.connected) {
                        flashTick++;
                        if (flashTick % 4 == 0) {
                            flashTick = 1;
                            handler.sendEmptyMessage(3);
                        }

                        autoHideCounter++;
                        // After more than 120 ticks the counter wraps, and that single tick skips
                        // all polling.
                        if (autoHideCounter > 120) {
                            autoHideCounter = 0;
                            return;
                        }

                        if (deviceConnected) {

                            // Connected polling over an 80-tick cycle (20 s): message 6 at
                            // idleCounter 20, 41 and 62, then message 7 at 80, which also restarts
                            // the count.
                            if (idleCounter % 21 == 20 && !lumDragging) {
                                handler.removeMessages(6);
                                handler.sendEmptyMessage(6);
                                return;
                            }

                            if (idleCounter % 81 == 80 && !lumDragging) {
                                handler.removeMessages(7);
                                handler.sendEmptyMessage(7);
                                idleCounter = 0;
                                return;
                            }

                            // While the brightness slider is dragged, the counters are held at 0
                            // so the polls above stay off and message 8 resends brightness each
                            // tick.
                            if (lumDragging) {
                                touchCounter = 0;
                                idleCounter = 0;
                                autoHideCounter = 0;
                                handler.removeMessages(8);
                                handler.sendEmptyMessage(8);
                            } else {
                                return;
                            }
                        } else if (idleCounter % 11 == 10) {
                            // Not yet logged in: message 5 retries command 8 at idleCounter 10,
                            // 21, 32 and so on.
                            handler.removeMessages(5);
                            handler.sendEmptyMessage(5);
                        }
                    }
                }
            };
            if (timer != null) {
                // First run at once, then every 250 ms; the tick counts above are in these units.
                timer.schedule(timerTask, 0, 250);
            }
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so both references are cleared and
     * startTimer builds new ones.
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
     * Removes the SDK listener and both receivers; it can run several times in a row, as onResume
     * and the callbacks do.
     */
    private void unregisterReceivers() {
        if (Garmevik.getInstance() != null) {
            Garmevik.getInstance().removeGarmevikListener(this);
        }
        if (getActivity() != null) {
            // Context.unregisterReceiver throws when the receiver is not registered, which happens
            // on the second call in a row, so each removal is wrapped on its own.
            try {
                getActivity().unregisterReceiver(bluetoothReceiver);
            } catch (Exception e) {
            }
            try {
                getActivity().unregisterReceiver(uiReceiver);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Shows the battery level. level is the raw level, charging selects the charging animation, and
     * showLowWarning allows the low-battery warning at 10% or below.
     */
    private void updateBatteryUi(int level, boolean charging, boolean showLowWarning) {
        Log.e("ControlFragment", "updateBatteryLay: Constant.type=" + AppConfig.type);
        // Other device types are taken as already reporting a percentage and are only clamped
        // below.
        if (AppConfig.type == 0) {
            // Rescale the raw level of type 0 devices against the highest level seen so far
            int maxBattery = prefs.getInt(AppConfig.deviceAddress + "max_battery", 75);
            // A stored 0 falls back to 75, which also keeps the scale below from dividing by zero.
            if (maxBattery == 0) {
                maxBattery = 75;
            }
            // Example: stored max 75 and a level of 80 while not charging saves 80 as the new max
            // and shows 80 × 100 / 80 = 100; with max 80 a later level of 60 shows 60 × 1.25 = 75.
            if (maxBattery > 75 || level > 75) {
                float scale = 100.0f / maxBattery;
                if (level >= maxBattery && !charging) {
                    prefs.edit().putInt(AppConfig.deviceAddress + "max_battery", level).apply();
                    scale = 100.0f / level;
                }
                level = (int) (level * scale);
            } else {
                // Below the 75 baseline the level is stretched by 4/3 and truncated, so 60 shows
                // 79 and 75 shows 99.
                level = (int) (((double) (float) level) * 1.33333);
            }
        }

        if (level > 100) {
            level = 100;
        }
        if (level < 0) {
            level = 0;
        }
        // The index rounds up to the next 5 percent step: level 42 gives 8 + 1 = 9, level 40 gives
        // 8, level 100 gives 20, and exactly 0 gives 0.
        int batteryIndex = 0;
        if (level != 0) {
            int i = level / 5;
            batteryIndex = 20;
            if (i < 20) {
                batteryIndex = i + ((level % 5 > 0 ? 1 : 0));
            }
        }
        // Charging hides the percentage and returns before the level icon is set, so the icon and
        // text are only refreshed by a non-charging update.
        if (charging) {
            batteryText.setVisibility(View.GONE);
            chargeImage.setVisibility(View.VISIBLE);
            batteryTipText.setText(R.string.battery);
            batteryTipText.setTextColor(0xFFFFFFFF);
            // The cached drawables are started only when not running, so repeated status replies
            // while charging do not restart the animations.
            if (batteryAnim == null) {
                batteryLayout.setBackgroundResource(R.drawable.battery_anim);
                batteryAnim = (AnimationDrawable) batteryLayout.getBackground();
            }
            if (!batteryAnim.isRunning()) {
                batteryAnim.start();
            }
            if (chargeAnim == null) {
                chargeImage.setBackgroundResource(R.drawable.charge_anim);
                chargeAnim = (AnimationDrawable) chargeImage.getBackground();
            }
            if (!chargeAnim.isRunning()) {
                chargeAnim.start();
            }
            return;
        }
        // The red low-battery text needs showLowWarning, so resets that pass false never show it.
        if (level <= 10 && showLowWarning) {
            batteryTipText.setText(R.string.battery_low);
            batteryTipText.setTextColor(0xFFFD3726);
        } else {
            batteryTipText.setText(R.string.battery);
            batteryTipText.setTextColor(0xFFFFFFFF);
        }
        batteryLayout.setBackgroundResource(batteryIcons[batteryIndex]);
        batteryText.setVisibility(View.VISIBLE);
        batteryText.setText(level + "%");
        chargeImage.setVisibility(View.GONE);
        // Leaving the charging state stops and drops both cached animations; the level background
        // set above replaces the animated one.
        if (batteryAnim != null && batteryAnim.isRunning()) {
            batteryAnim.stop();
        }
        batteryAnim = null;

        if (chargeAnim != null && chargeAnim.isRunning()) {
            chargeAnim.stop();
        }
        chargeAnim = null;
    }

    /**
     * Enables the open slider only when the device reports that function as enabled, and sets the
     * caption to match.
     */
    private void updateDoorUi(boolean open) {
        Log.e("ControlFragment", "updateDoorLay: " + open);

        openSafeSeekBar.setEnabled(open);
        unlockText.setText(open ? "SLIDE TO OPEN" : "DISABLED");
    }

    /**
     * Enables the dual switch when the settings report a positive dual interval and forces it off
     * otherwise; null settings change nothing.
     */
    private void updateDualByStatus(DeviceSettings deviceSettings) {
        if (deviceSettings == null) {
            return;
        }

        if (deviceSettings.getDualInterval() <= 0) {
            dualSlip.setEnabled(false);
            dualSlip.setVisibility(View.VISIBLE);
            dualSlip.setCheck(false);
        } else {
            dualSlip.setEnabled(true);
            dualSlip.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The same rule driven by the list passed to onFingers: an empty list turns the dual switch
     * off and disables it, a non-empty one enables it, and a null list changes nothing.
     */
    private void updateDualByList(List<DevicePacket> list) {
        if (list == null) {
            return;
        }
        if (list.size() <= 0) {
            dualSlip.setEnabled(false);
            dualSlip.setVisibility(View.VISIBLE);
            dualSlip.setCheck(false);
        } else {
            dualSlip.setEnabled(true);
            dualSlip.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Sends command 6 only for a connected session whose address and password both have at least
     * two characters; otherwise the request is dropped without notice.
     */
    private void requestStatus() {
        if (AppConfig.connected && AppConfig.deviceAddress != null && AppConfig.devicePassword != null && AppConfig.deviceAddress.length() > 1 && AppConfig.devicePassword.length() > 1) {
            Garmevik.getInstance().controlDevice(6, AppConfig.deviceAddress, AppConfig.devicePassword, "");
        }
    }

    /**
     * Three cases: with no bound service it binds one for the current address, with a service but
     * no data it disconnects and reconnects, and with data flowing it only clears deviceConnected
     * and the SDK queues.
     */
    private void connectDevice() {
        deviceConnected = false;
        stopSession();
        if (BleServiceConnection.service == null) {
            Log.e("ControlFragment", "开始连接" + AppConfig.deviceAddress);
            Intent bindIntent = new Intent(getActivity(), BleService.class);
            if (getActivity() != null) {
                // Binding on the application context ties the service connection to the
                // application rather than to this fragment's activity.
                getActivity().getApplicationContext().bindService(bindIntent, new BleServiceConnection(AppConfig.deviceAddress), Context.BIND_AUTO_CREATE);
            }
        } else if (!BleService.dataReceived) {
            BleServiceConnection.service.disconnect();
            BleServiceConnection.service.connect(AppConfig.deviceAddress);
        }
    }

    /**
     * Lighter than disableAllControls: it clears the alarm labels, the battery display and queued
     * SDK commands but leaves switch and slider states as they are.
     */
    private void resetStatusUi() {
        alarmTextIds[0] = 0;
        alarmTextIds[1] = 0;
        alarmTextIds[2] = 0;
        tamperLayout.setVisibility(View.GONE);
        alarmText.setText(R.string.disconnected);
        alarmImage.setVisibility(View.GONE);
        updateBatteryUi(0, false, false);
        batteryTipText.setText(R.string.battery);
        batteryTipText.setTextColor(0xFFFFFFFF);
        stopSession();
    }

    private void requestDeviceName() {
        // Type 0 never asks for the name. For other types, starting from 4 the second call reaches
        // 6 and sends command 13, then the counter restarts at 0 so later requests come every
        // sixth call; callbacks set it to 2 or 3 to bring the next one closer, and a drag delays
        // it without resetting it.
        if (AppConfig.type != 0) {
            namePollCounter++;
            if (namePollCounter > 5 && !lumDragging) {
                idleCounter = 10;
                Garmevik.getInstance().controlDevice(13, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                namePollCounter = 0;
            }
        }
    }

    /**
     * Returns the first non-blank of the name column, the bt_name column and a generated name, and
     * an empty string when all fail for a type outside 0 to 2.
     */
    private String getDeviceName(Cursor cursor) {
        String name = "";
        int nameIndex = cursor.getColumnIndex("name");
        if (nameIndex > -1) {
            name = cursor.getString(nameIndex).trim();
        }
        if (name.length() < 1) {
            nameIndex = cursor.getColumnIndex("bt_name");
            if (nameIndex > -1) {
                name = cursor.getString(nameIndex).trim();
            }
            if (name.length() < 1) {
                // The fallback joins the type's prefix with the last two octets of
                // AppConfig.deviceAddress, not the cursor's mac; an address ending in 3f:a2 gives
                // the suffix 3FA2.
                if (AppConfig.type == 0) {
                    name = "GARMEVIK-" + AppConfig.deviceAddress.split(":")[4].toUpperCase() + AppConfig.deviceAddress.split(":")[5].toUpperCase();
                } else if (AppConfig.type == 1) {
                    name = "VT_PRO-" + AppConfig.deviceAddress.split(":")[4].toUpperCase() + AppConfig.deviceAddress.split(":")[5].toUpperCase();
                } else if (AppConfig.type == 2) {
                    name = "VT_MXi-" + AppConfig.deviceAddress.split(":")[4].toUpperCase() + AppConfig.deviceAddress.split(":")[5].toUpperCase();
                }
            }
        }
        return name;
    }

    /**
     * Reads every paired row into deviceList and makes current the row whose mac equals address,
     * ignoring case.
     */
    private void loadCurrentDevice(String address) {
        deviceList.clear();
        // Opens its own helper and database instead of the shared field, because onCreateView
        // calls this before that field is opened.
        PairedDeviceDbHelper helper = new PairedDeviceDbHelper(getActivity());
        SQLiteDatabase db = helper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
        Cursor cursor = db.query("paired_device_db", null, null, null, null, null, null);
        int currentDeviceIndex = 0;
        boolean foundCurrentDevice  = false;
        while (cursor.moveToNext()) {
            DeviceInfo deviceInfo = new DeviceInfo();
            int columnIndex = cursor.getColumnIndex("mac");
            if (columnIndex > -1) {
                deviceInfo.setAddress(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("name");
            if (columnIndex > -1) {
                deviceInfo.setName(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("type");
            if (columnIndex > -1) {
                deviceInfo.setType(Integer.parseInt(cursor.getString(columnIndex)));
            }
            columnIndex = cursor.getColumnIndex("password");
            String password = null;
            if (columnIndex > -1) {
                password = cursor.getString(columnIndex);
            }
            // A row without a password stops the scan, sets currentDevice to null and closes
            // everything; from onCreateView this sends the user to the device list.
            if (password == null) {
                this.currentDevice = null;
                cursor.close();
                db.close();
                helper.close();
                return;
            }
            deviceInfo.setPassword(password);
            deviceList.add(deviceInfo);
            // The index counts rows before the first match, so a match in the third row leaves it
            // at 2; rows after the match no longer advance it.
            if (!deviceInfo.getAddress().equalsIgnoreCase(address) && !foundCurrentDevice) {
                currentDeviceIndex++;
                continue;
            }
            foundCurrentDevice  = true;
        }
        // When nothing matches, the index ends equal to the list size, so currentDevice keeps
        // whatever value it had before.
        if (currentDeviceIndex >= 0 && currentDeviceIndex < deviceList.size()) {
            this.currentDevice = deviceList.get(currentDeviceIndex);
        }
        cursor.close();
        db.close();
        helper.close();
    }

    /**
     * Looks up every view by id and shows the pairing dialog at once; disableAllControls at the
     * end needs all of these views to be found.
     */
    private void bindViews(View view) {
        if (progressDialog == null) {
            progressDialog = DialogFactory.create(getActivity(), R.string.pairing);
        }
        // Dismissing before show lets the same dialog object be shown afresh when it already
        // exists.
        progressDialog.dismiss();
        progressDialog.show();
        proView = view.findViewById(R.id.pro_view);
        titleLayout = view.findViewById(R.id.lay_title);
        coverView = view.findViewById(R.id.lay_cover);
        batteryTipText = view.findViewById(R.id.battery_tip);

        nameText = view.findViewById(R.id.txt_name);
        manageText = view.findViewById(R.id.txt_manage);
        mainLayout = view.findViewById(R.id.lay_main);
        tamperLayout = view.findViewById(R.id.lay_tamper);
        batteryLayout = view.findViewById(R.id.battery_lay);

        logText = view.findViewById(R.id.txt_log);
        alarmText = view.findViewById(R.id.txt_alarm);
        fingerText = view.findViewById(R.id.txt_finger);
        batteryText = view.findViewById(R.id.battery_txt);
        factorText = view.findViewById(R.id.txt_factor);

        progressive1Text = view.findViewById(R.id.txt_progressive1);
        progressive2Text = view.findViewById(R.id.txt_progressive2);
        onDemand1Text = view.findViewById(R.id.txt_ondemand1);
        onDemand2Text = view.findViewById(R.id.txt_ondemand2);

        motionText = view.findViewById(R.id.txt_motion);
        sensitivityText = view.findViewById(R.id.txt_sensitivity);

        lowText = view.findViewById(R.id.txt_low);
        mediumText = view.findViewById(R.id.txt_medium);
        highText = view.findViewById(R.id.txt_high);
        titleListButton = view.findViewById(R.id.title_list);
        alarmImage = view.findViewById(R.id.img_alarm);
        chargeImage = view.findViewById(R.id.img_charge);
        soundSlip = view.findViewById(R.id.sound_btn);
        dualSlip = view.findViewById(R.id.dual_btn);
        remoteSlip = view.findViewById(R.id.remote_btn);
        motionSlip = view.findViewById(R.id.motion_btn);
        fingerLayout = view.findViewById(R.id.lay_finger);
        logLayout = view.findViewById(R.id.lay_log);
        manageLayout = view.findViewById(R.id.lay_manage);
        importantLayout = view.findViewById(R.id.lay_important);
        alarmLayout = view.findViewById(R.id.lay_alarm);
        preferencesLayout = view.findViewById(R.id.lay_preferences);
        scrollView = view.findViewById(R.id.lay_scroll);
        remoteLayout = view.findViewById(R.id.lay_remote);
        dualLayout = view.findViewById(R.id.lay_dual);
        dualText = view.findViewById(R.id.txt_dual);
        remoteText = view.findViewById(R.id.txt_remote);
        lumSeekBar = view.findViewById(R.id.sb_lum);
        sensitivitySeekBar = view.findViewById(R.id.sb_sensitivity);
        progressiveImage = view.findViewById(R.id.img_progressive);
        onDemandImage = view.findViewById(R.id.img_ondemand);
        preferencesBackImage = view.findViewById(R.id.preferences_title_back);
        cancelText = view.findViewById(R.id.txt_demand_cancel);
        confirmText = view.findViewById(R.id.txt_demand_Confirm);
        disableAllControls();
    }

    /**
     * Re-establishes the session whenever the fragment returns: binds the service if none exists
     * or reconnects a connected session without data, shows the pairing dialog while connecting,
     * re-registers receivers and the timer only for a connected session, and finally refreshes the
     * shown name.
     */
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("ControlFragment OnResume");
        sendEnabled = true;
        // The connecting test stops a second bind while the one started in onCreateView is still
        // pending.
        if (BleServiceConnection.service == null && !connecting) {
            Log.e("ControlFragment", "onResume新建服务开始连接" + AppConfig.deviceAddress);
            disableAllControls();
            connecting = true;
            BleService.dataReceived = false;
            Intent bindIntent = new Intent(getActivity(), BleService.class);
            if (getActivity() != null) {
                getActivity().getApplicationContext().bindService(bindIntent, new BleServiceConnection(AppConfig.deviceAddress), Context.BIND_AUTO_CREATE);
            }
        } else if (AppConfig.connected && !BleService.dataReceived && !connecting) {
            disableAllControls();
            Log.e("ControlFragment", "onResume重连接");
            BleServiceConnection.service.connect(AppConfig.deviceAddress);
            connecting = true;
            BleService.dataReceived = false;
            // Message 2 closes the pairing dialog with a toast if no data arrives within 15 s.
            handler.sendEmptyMessageDelayed(2, 15000);
        }
        // When not connecting, the SDK queues are cleared instead of showing the dialog.
        if (AppConfig.connected && connecting) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = DialogFactory.create(getActivity(), R.string.pairing);
            progressDialog.show();
        } else {
            stopSession();
        }
        // Unregistering first means the registration below is never doubled across repeated
        // resumes.
        unregisterReceivers();
        if (AppConfig.connected) {
            registerReceivers();
            startTimer();
        }
        if (AppConfig.connected && BleService.dataReceived) {
            requestStatus();
        }
        // Uses the shared database opened in onCreateView; getDeviceName supplies a fallback when
        // the row has no name.
        Cursor cursor = database.query("paired_device_db", null, "mac=?", new String[]{AppConfig.deviceAddress}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String deviceName = getDeviceName(cursor);
            nameText.setText(deviceName);
            AppConfig.deviceName = deviceName;
        }
        cursor.close();
    }

    @Override
    public void onStop() {
        System.out.println("onStop");
        // Polling stops while the fragment is hidden; onResume restarts it only for a connected
        // session.
        stopTimer();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sizes the battery ring and alarm image to a square 71% of the screen width, e.g. 1080 px
        // wide gives 766 px.
        if (getActivity() != null) {
            RelativeLayout batteryLay = view.findViewById(R.id.battery_lay);
            ImageView imgAlarm = view.findViewById(R.id.img_alarm);
            Point point = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(point);
            int size = (int) (((float) point.x) * 0.71f);
            batteryLay.getLayoutParams().width = size;
            batteryLay.getLayoutParams().height = size;
            imgAlarm.getLayoutParams().height = size;
            imgAlarm.getLayoutParams().width = size;
        }
        unlockText = view.findViewById(R.id.tv_unlock_text);
        openSafeSeekBar = view.findViewById(R.id.btn_open_safe);
        // The open slider starts disabled until updateDoorUi enables it from the device settings.
        openSafeSeekBar.setEnabled(false);
        openSafeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The open command is sent as soon as the thumb reaches 100, before release;
                // onStopTrackingTouch then springs the slider back to 0.
                if (progress >= 100) {
                    System.out.println("Open safe");
                    autoHideCounter = 0;
                    touchCounter = 0;

                    // Without live data, reaching the end triggers the same reconnect and 15 s
                    // pairing timeout as the other controls instead of opening.
                    if (!BleService.dataReceived) {
                        sendEnabled = true;
                        connectDevice();
                        showPairingDialog(true);
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(2, 15000);
                        return;
                    }

                    // SDK queues are cleared first so the open command is not stuck behind older
                    // requests.
                    idleCounter = 10;
                    stopSession();
                    Garmevik.getInstance().controlDevice(1, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // setProgress with animation exists only from API level 24 (N), so older versions
                // jump back to 0 without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    seekBar.setProgress(0, true);
                } else {
                    seekBar.setProgress(0);
                }
            }
        });
    }

    @Override
    public void onFingers(String address, String deviceName, List<DevicePacket> devicePackets) {
        updateDualByList(devicePackets);
    }

    /**
     * Request codes: 102 and 400 return a device choice or password, 103 reloads from the saved
     * address, 202 returns from the password error screen, 203 from the device list and 205 from
     * the register screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String address;
        // The nested != tests dispatch on the request code: the innermost branch handles 400, and
        // each closing else further out handles the code tested at that level (205, 203, 202, 103,
        // then 102).
        if (requestCode != 102) {
            if (requestCode != 103) {
                if (requestCode != 202) {
                    if (requestCode != 203) {
                        if (requestCode != 205) {
                            if (requestCode != 400) {
                                return;
                            }
                            if (resultCode == Activity.RESULT_OK) {
                                passwordRequested = false;
                                // A missing password extra becomes an empty string, which then
                                // stops the services-discovered branch from sending the login
                                // command.
                                String password = data.getStringExtra("password");
                                if (password == null) {
                                    password = "";
                                }
                                currentDevice.setPassword(password);
                                AppConfig.deviceAddress = currentDevice.getAddress();
                                AppConfig.devicePassword = password;
                                AppConfig.type = currentDevice.getType();
                                Log.d("ControlFragment", "mac=" + AppConfig.deviceAddress);
                                Log.d("ControlFragment", "name=***");
                                Log.d("ControlFragment", "type=" + AppConfig.type);

                                // Only address and type are written; the password key is removed,
                                // and the password goes to the encrypted table below.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("address", AppConfig.deviceAddress).apply();
                                editor.remove("password").apply();
                                editor.putInt("type", AppConfig.type).apply();

                                Cursor cursor = database.query("paired_device_db", null, "mac=?", new String[]{AppConfig.deviceAddress}, null, null, null);
                                ContentValues values = new ContentValues();
                                values.put("type", currentDevice.getType());
                                values.put("password", password);
                                // New rows get name and bt_name both set to the device's name;
                                // existing rows only get type and password updated and the label
                                // is refreshed from the row.
                                if (cursor.getCount() <= 0) {
                                    values.put("bt_name", currentDevice.getName());
                                    values.put("mac", currentDevice.getAddress());
                                    values.put("name", currentDevice.getName());
                                    database.insert("paired_device_db", null, values);
                                } else {
                                    database.update("paired_device_db", values, "mac=?", new String[]{AppConfig.deviceAddress});
                                    cursor.moveToFirst();
                                    String deviceName = getDeviceName(cursor);
                                    nameText.setText(deviceName);
                                }
                                cursor.close();

                                // Type 0 shows proView and hides the manage button, while other
                                // types show and enable it.
                                if (AppConfig.type == 0) {
                                    proView.setVisibility(View.VISIBLE);
                                    manageLayout.setVisibility(View.GONE);
                                    manageLayout.setEnabled(false);
                                    manageText.setTextColor(0xFF2E2E2E);
                                } else {
                                    proView.setVisibility(View.GONE);
                                    manageLayout.setVisibility(View.VISIBLE);
                                    manageLayout.setEnabled(true);
                                    manageText.setTextColor(0xFFCCCCCC);
                                }
                                return;
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                // Cancel marks data as lost and reconnects with the timer running,
                                // so the next login failure can ask again.
                                BleService.dataReceived = false;
                                pendingSave = false;
                                coverView.setVisibility(View.GONE);
                                startTimer();
                                connectDevice();
                                return;
                            } else {
                                return;
                            }
                        }
                        // Return from the register screen: OK marks the device connected, CANCELED
                        // or FIRST_USER clears it, and any other result code leaves it unchanged.
                        registerShown = false;
                        if (resultCode == Activity.RESULT_OK) {
                            deviceConnected = true;
                        } else if (resultCode != Activity.RESULT_CANCELED && resultCode != Activity.RESULT_FIRST_USER) {
                        } else {
                            deviceConnected = false;
                        }
                    } else if (resultCode == Activity.RESULT_OK) {
                        // Device chosen in the list: adopt its address, password and type from the
                        // extras, persist address and type, and restart polling; the manage button
                        // stays disabled until onSettings enables it.
                        showPairingDialog(true);
                        deviceConnected = true;
                        AppConfig.deviceAddress = data.getStringExtra("address");
                        AppConfig.devicePassword = data.getStringExtra("password");
                        savedPassword = data.getStringExtra("password");
                        AppConfig.type = data.getIntExtra("type", 0);
                        Log.d("ControlFragment", "mac=" + AppConfig.deviceAddress);
                        Log.d("ControlFragment", "name=***");
                        Log.d("ControlFragment", "type=" + AppConfig.type);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("address", AppConfig.deviceAddress).apply();
                        editor.remove("password").apply();
                        editor.putInt("type", AppConfig.type).apply();

                        // dataReceived is set without waiting for any reply, so clicks send
                        // commands at once instead of reconnecting.
                        BleService.dataReceived = true;
                        connecting = false;

                        if (AppConfig.type == 0) {
                            proView.setVisibility(View.VISIBLE);
                            manageLayout.setVisibility(View.GONE);
                            manageLayout.setEnabled(false);
                            manageText.setTextColor(0xFF2E2E2E);
                        } else {
                            proView.setVisibility(View.GONE);
                            manageLayout.setVisibility(View.VISIBLE);
                            manageLayout.setEnabled(false);
                            manageText.setTextColor(0xFF2E2E2E);
                        }
                        Cursor cursor = database.query("paired_device_db", null, "mac=?", new String[]{AppConfig.deviceAddress}, null, null, null);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            String deviceName = getDeviceName(cursor);
                            nameText.setText(deviceName);
                        }
                        cursor.close();
                        startTimer();
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    // The new code is stored only in the encrypted database; prefs keep no copy
                    // of it in clear.
                    System.out.println("新的密码为***");
                    AppConfig.devicePassword = data.getStringExtra("password");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("address", AppConfig.deviceAddress).apply();
                    editor.remove(AppConfig.deviceAddress).apply();
                    editor.putInt("type", AppConfig.type).apply();
                    // The new password is upserted into the row for AppConfig.deviceAddress, with
                    // currentDevice supplying type and names for a new row.
                    Cursor cursor = database.query("paired_device_db", null, "mac=?", new String[]{AppConfig.deviceAddress}, null, null, null);
                    ContentValues values = new ContentValues();
                    values.put("type", currentDevice.getType());
                    values.put("password", data.getStringExtra("password"));
                    if (cursor.getCount() <= 0) {
                        values.put("bt_name", currentDevice.getName());
                        values.put("mac", currentDevice.getAddress());
                        values.put("name", currentDevice.getName());
                        database.insert("paired_device_db", null, values);
                    } else {
                        database.update("paired_device_db", values, "mac=?", new String[]{AppConfig.deviceAddress});
                        cursor.moveToFirst();
                        String deviceName = getDeviceName(cursor);
                        nameText.setText(deviceName);
                    }
                    cursor.close();
                }
            } else if (resultCode != Activity.RESULT_OK) {
            } else {
                Log.d(getTag(), "删除了设备");
                address = prefs.getString("address", "");
                loadCurrentDevice(address);
            }
        } else if (resultCode != Activity.RESULT_OK) {
        } else {
            // The currentAddress extra selects which row loadCurrentDevice makes current;
            // AppConfig itself is not updated here.
            address = data.getStringExtra("currentAddress");
            loadCurrentDevice(address);
        }
    }

    /**
     * Every status first cancels pairing timeout message 2 and clears connecting. Codes 1, 2, 3,
     * 9, 10 and 11 break out and finish by marking data as received with idleCounter at 10; every
     * other code returns earlier.
     */
    @Override
    public void onStatus(String address, String deviceName, int status) {
        handler.removeMessages(2);
        connecting = false;
        switch (status) {
            case 0:
                // First status 0 while the pairing dialog shows. Types 0 and 1 finish pairing
                // here; type 2 keeps the dialog until onSettings closes it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    handler.removeMessages(2);
                    // Setting namePollCounter to 3 makes the third following requestDeviceName
                    // call send command 13.
                    namePollCounter = 3;
                    if (AppConfig.type == 0 || AppConfig.type == 1) {
                        progressDialog.dismiss();
                        startTimer();
                        requestStatus();
                    }
                    return;
                }
                // Later status 0 replies advance the name poll and, if data had been marked lost,
                // show the reconnected toast once and mark it received again.
                requestDeviceName();
                if (!BleService.dataReceived) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.bt_reconnect_succeed), Toast.LENGTH_SHORT).show();
                    BleService.dataReceived = true;
                    autoHideCounter = 0;
                }
                // pendingSave restores the saved device into AppConfig and shows its name,
                // generating one from the type's prefix and the last two address octets when the
                // stored name is blank.
                if (pendingSave) {
                    pendingSave = false;
                    AppConfig.deviceAddress = currentDevice.getAddress();
                    AppConfig.devicePassword = savedPassword;
                    AppConfig.type = currentDevice.getType();
                    startTimer();
                    String name = currentDevice.getName().trim();
                    if (name.length() < 1) {
                        if (AppConfig.type == 0) {
                            name = "GARMEVIK-" + AppConfig.deviceAddress.split(":")[4].toUpperCase() + AppConfig.deviceAddress.split(":")[5].toUpperCase();
                        } else if (AppConfig.type == 1) {
                            name = "VT_PRO-" + AppConfig.deviceAddress.split(":")[4].toUpperCase() + AppConfig.deviceAddress.split(":")[5].toUpperCase();
                        } else if (AppConfig.type == 2) {
                            name = "VT_MXi-" + AppConfig.deviceAddress.split(":")[4].toUpperCase() + AppConfig.deviceAddress.split(":")[5].toUpperCase();
                        }
                    }
                    nameText.setText(name);
                }
                touchCounter = 0;
                return;
            case 1:
            case 3:
                break;
            case 2:
                // Status 2 flips the sound switch from its current state rather than setting a
                // value reported by the device.
                soundSlip.setCheck(!soundSlip.checked);
                break;
            case 6:
                // Status 6: type 0 follows at once with command 19; other types, only in a
                // connected session, clear the queues, schedule the name request for the fourth
                // requestDeviceName call and send command 16.
                BleService.dataReceived = true;
                if (AppConfig.type == 0) {
                    idleCounter = 0;
                    Garmevik.getInstance().controlDevice(19, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    return;
                } else if (AppConfig.connected) {
                    namePollCounter = 2;
                    idleCounter = 0;
                    stopSession();
                    Garmevik.getInstance().controlDevice(16, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    return;
                } else {
                    return;
                }
            case 7:
                // Status 7 ends the session: the GATT link is closed and polling stops, while
                // AppConfig.connected is set to true, so onResume later takes its reconnect
                // branch.
                resetStatusUi();
                sensitivitySeekBar.setEnabled(false);
                deviceConnected = false;
                if (BleServiceConnection.service != null) {
                    BleServiceConnection.service.closeGatt();
                    BleService.dataReceived = false;
                    stopTimer();
                    AppConfig.connected = true;
                }
                unregisterReceivers();
                handler.removeCallbacksAndMessages(null);
                stopSession();
                return;
            // Types 0 and 1 continue 30 ms later through message 13, while type 2 requests status
            // at once. The address and type are persisted in every case; the password stays in
            // the encrypted database only.
            case 8:
                idleCounter = 0;
                deviceConnected = true;
                // With pendingSave the saved password replaces AppConfig's before the empty test
                // below.
                if (pendingSave) {
                    AppConfig.devicePassword = savedPassword;
                }
                if (!(AppConfig.devicePassword == null || AppConfig.devicePassword.equals(""))) {
                    if (AppConfig.type == 0 || AppConfig.type == 1) {
                        handler.removeMessages(13);
                        handler.sendEmptyMessageDelayed(13, 30);
                    } else if (AppConfig.type == 2) {
                        startTimer();
                        requestStatus();
                    }
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("address", AppConfig.deviceAddress).apply();
                editor.remove("password").apply();
                editor.putInt("type", AppConfig.type).apply();
                return;
            case 9:
                // Statuses 9, 10 and 11 confirm a setting, so the matching section is redrawn from
                // the value this fragment last sent (remoteMode, alarmMode, dualEnabled).
                updateRemoteUi(remoteMode);
                break;
            case 10:
                motionSlip.setCheck(motionEnabled);
                updateMotionUi(alarmMode);
                break;
            case 11:
                dualSlip.setCheck(dualEnabled);
                setDualState(dualEnabled);
                break;
            case 16:
                // Statuses 16 and 17 both clear the queues and request command 19 with the tick
                // count restarted.
                idleCounter = 0;
                stopSession();
                Garmevik.getInstance().controlDevice(19, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                return;
            case 17:
                idleCounter = 0;
                stopSession();
                Garmevik.getInstance().controlDevice(19, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                return;
            case 23:
                // Status 23 tears the session down and opens the register screen; registerShown
                // blocks a second one until request 205 returns.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                stopSession();
                unregisterReceivers();
                AppConfig.connected = false;
                pendingSave = false;
                stopTimer();
                if (!registerShown) {
                    Intent registerIntent = new Intent(getActivity(), RegisterDialog.class);
                    registerIntent.putExtra("address", AppConfig.deviceAddress);
                    registerIntent.putExtra("password", AppConfig.devicePassword);
                    startActivityForResult(registerIntent, 205);
                    registerShown = true;
                }
                return;
            default:
                return;
        }
        BleService.dataReceived = true;
        idleCounter = 10;
    }

    /**
     * The switch has already moved on screen when this runs. Each known switch sends its command
     * only with live data and otherwise falls through to the reconnect block at the end, leaving
     * the switch where the user put it.
     */
    @Override
    public void onChanged(SlipButton slipButton, boolean onoff) {
        if (slipButton.getId() == R.id.sound_btn) {
            if (BleService.dataReceived) {
                autoHideCounter = 0;
                idleCounter = 10;
                touchCounter = 0;
                // Type 0 sends command 20 without the new state, while other types send command 2
                // with it.
                if (AppConfig.type == 0) {
                    Garmevik.getInstance().controlDevice(20, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                    return;
                } else {
                    Garmevik.getInstance().controlDevice(2, AppConfig.deviceAddress, AppConfig.devicePassword, onoff);
                    return;
                }
            }
        } else if (slipButton.getId() == R.id.motion_btn) {
            if (BleService.dataReceived) {
                autoHideCounter = 0;
                idleCounter = 10;
                touchCounter = 0;
                // On sends level 35, the slider's position 0; off sends 32, which updateMotionUi
                // draws as enabled but unchecked.
                Garmevik.getInstance().controlDevice(10, AppConfig.deviceAddress, AppConfig.devicePassword, onoff ? (byte) 35 : (byte) 32);
                if (onoff) {
                    motionEnabled = true;
                    alarmMode = 35;
                    return;
                }
                motionEnabled = false;
                alarmMode = 32;
                return;
            }
        } else if (slipButton.getId() == R.id.remote_btn) {
            if (BleService.dataReceived) {
                autoHideCounter = 0;
                idleCounter = 10;
                touchCounter = 0;
                // 17 and 18 are the checked and unchecked modes drawn by updateRemoteUi.
                Garmevik.getInstance().controlDevice(9, AppConfig.deviceAddress, AppConfig.devicePassword, onoff ? (byte) 17 : (byte) 18);
                if (onoff) {
                    remoteMode = 17;
                    return;
                } else {
                    remoteMode = 18;
                    return;
                }
            }
        } else if (slipButton.getId() != R.id.dual_btn) {
            // Ids other than the four switches return here without reconnecting.
            return;
        } else {
            if (BleService.dataReceived) {
                autoHideCounter = 0;
                idleCounter = 10;
                touchCounter = 0;
                Garmevik.getInstance().controlDevice(11, AppConfig.deviceAddress, AppConfig.devicePassword, onoff);
                dualEnabled = onoff;
                return;
            }
        }
        // Reached only when one of the four switches changed while no data was flowing.
        sendEnabled = true;
        connectDevice();
        showPairingDialog(true);
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(2, 15000);
    }

    /**
     * Main sync point: applies one settings reply to alarms, battery, switches, brightness,
     * remote, motion, door and dual state, and ends pairing when the dialog is still showing.
     */
    @Override
    public void onSettings(String address, String deviceName, DeviceSettings deviceSettings) {
        handler.removeMessages(2);
        connecting = false;
        // First reply while pairing: clear the queues, close the dialog and ask for the name with
        // command 13.
        if (progressDialog != null && progressDialog.isShowing()) {
            stopSession();
            progressDialog.dismiss();
            Garmevik.getInstance().controlDevice(13, AppConfig.deviceAddress, AppConfig.devicePassword, "");
        }
        BleService.dataReceived = true;
        logLayout.setBackgroundResource(R.drawable.btn_add_new);
        logText.setTextColor(0xFFCCCCCC);
        logLayout.setEnabled(true);
        lumSeekBar.setEnabled(true);
        soundSlip.setEnabled(true);
        batteryText.setText(deviceSettings.getBatteryLevel() + "%");
        alarmImage.setVisibility(deviceSettings.isTamperAlarm() || deviceSettings.isMotionAlarm() || deviceSettings.isOpenAlarm() ? View.VISIBLE : View.GONE);
        // Inactive alarms keep id 0, so message 3 skips them when rotating the label.
        this.alarmTextIds[0] = deviceSettings.isTamperAlarm() ? R.string.tamper : 0;
        this.alarmTextIds[1] = deviceSettings.isMotionAlarm() ? R.string.alarm_motion : 0;
        this.alarmTextIds[2] = deviceSettings.isOpenAlarm() ? R.string.alarm_open : 0;
        if (!deviceSettings.isTamperAlarm() && !deviceSettings.isMotionAlarm() && !deviceSettings.isOpenAlarm()) {
            if (BleService.dataReceived) {
                tamperLayout.setVisibility(View.VISIBLE);
                alarmText.setText("");
            } else {
                tamperLayout.setVisibility(View.GONE);
                alarmText.setText(R.string.disconnected);
            }
        } else {
            tamperLayout.setVisibility(View.GONE);
            // An alarm label is set here only when the label is empty; otherwise message 3's
            // rotation keeps choosing it.
            if (deviceSettings.isTamperAlarm() && alarmText.getText().toString().equals("")) {
                alarmText.setText(alarmTextIds[0]);
            } else if (deviceSettings.isMotionAlarm() && alarmText.getText().toString().equals("")) {
                alarmText.setText(alarmTextIds[1]);
            } else if (deviceSettings.isOpenAlarm() && alarmText.getText().toString().equals("")) {
                alarmText.setText(alarmTextIds[2]);
            }
        }
        if ((alarmTextIds[0] == 1 || alarmTextIds[1] == 1 || alarmTextIds[2] == 1) && alarmText.getText().toString().equals("")) {
            flashTick = 6;
        } else if ((alarmTextIds[0] == 0 || alarmTextIds[1] == 0 || alarmTextIds[2] == 0) && !alarmText.getText().toString().equals("")) {
            flashTick = 6;
        }

        soundSlip.setCheck(deviceSettings.isSoundEnabled());
        if (deviceSettings.isFingerEnabled()) {
            fingerLayout.setEnabled(true);
            fingerText.setTextColor(0xFFCCCCCC);
            dualSlip.setEnabled(true);
            fingerLayout.setBackgroundResource(R.drawable.btn_add_new);
        } else {
            fingerLayout.setEnabled(false);
            fingerText.setTextColor(0xFF2E2E2E);
            dualSlip.setEnabled(false);
            fingerLayout.setBackgroundResource(R.drawable.btn_gray);
        }
        // Brightness is set for all types; only types other than 0 update remote, motion and dual
        // from the reply and decide whether the manage button is enabled.
        if (AppConfig.type == 0) {
            lumSeekBar.setProgress(deviceSettings.getBrightness());
        } else {
            lumSeekBar.setProgress(deviceSettings.getBrightness());
            updateRemoteUi(deviceSettings.getRemoteMode());
            updateMotionUi(deviceSettings.getMotionLevel());
            setDualState(deviceSettings.isDualEnabled());
            // Manage stays disabled when there is no remote mode, no motion level and no usable
            // dual function; any one of them enables it.
            if (deviceSettings.getRemoteMode() == 0 && deviceSettings.getMotionLevel() == 0 && (deviceSettings.getDualInterval() <= 0 || !deviceSettings.isFingerEnabled() || !deviceSettings.isArmed())) {
                manageLayout.setBackgroundResource(R.drawable.btn_gray);
                manageText.setTextColor(0xFF2E2E2E);
                manageLayout.setEnabled(false);
            } else {
                manageLayout.setBackgroundResource(R.drawable.btn_add_new);
                manageText.setTextColor(0xFFCCCCCC);
                manageLayout.setEnabled(true);
            }
        }
        updateBatteryUi(deviceSettings.getBatteryLevel(), deviceSettings.isCharging(), true);
        updateDualByStatus(deviceSettings);
        updateDoorUi(deviceSettings.isDoorEnabled());
        verifyDeviceTime(deviceSettings);
        // Runs last, so it overrides the dual switch state set from isFingerEnabled and
        // from updateDualByStatus above. The switch is enabled only with a positive interval while
        // the finger function is on and armed.
        if (deviceSettings.getDualInterval() <= 0 || !deviceSettings.isFingerEnabled() || !deviceSettings.isArmed()) {
            dualSlip.setEnabled(false);
        } else {
            dualSlip.setEnabled(true);
        }
    }

    /**
     * Cancels pairing timeout message 2 and clears connecting, then handles the code: -21 to -18
     * only log, -14 restarts the login with command 8, and -15 and -6 end the session and open the
     * password error screen.
     */
    @Override
    public void onError(String address, String deviceName, int result) {
        handler.removeMessages(2);
        connecting = false;
        switch (result) {
            case -21:
                Log.e("ControlFragment", "没有报警器");
                break;
            case -20:
                Log.e("ControlFragment", "设置报警失败");
                break;
            case -19:
                Log.e("ControlFragment", "没有遥控器");
                break;
            case -18:
                Log.e("ControlFragment", "设置遥控失败");
                break;
            case -14:
                // -14 drops every pending handler message and clears the queues before sending the
                // login command again.
                stopSession();
                deviceConnected = false;
                handler.removeCallbacksAndMessages(null);
                Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                break;
            case -15:
            case -6:
                deviceConnected = false;
                // The error screen opens only while the screen is on and PWErrorDialog.instance is
                // null, so one is shown at a time; request 202 brings back the new password.
                if (((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).isScreenOn() && PWErrorDialog.instance == null) {
                    Intent pwErrorIntent = new Intent(getActivity(), PWErrorDialog.class);
                    pwErrorIntent.putExtra("address", AppConfig.deviceAddress);
                    pwErrorIntent.putExtra("type", AppConfig.type);
                    startActivityForResult(pwErrorIntent, 202);
                    getActivity().sendBroadcast(new Intent("unlock"));
                }
                progressDialog.dismiss();
                handler.removeCallbacksAndMessages(null);
                stopSession();
                unregisterReceivers();
                AppConfig.connected = false;
                pendingSave = false;
                stopTimer();
                break;
            default:
                break;
        }
        // Queued commands are cleared after every error for type 0, and for other types after
        // every code except -11 and -5.
        if (AppConfig.type == 0 || result != -11 && result != -5) {
            stopSession();
        }
    }

    /**
     * Receives the device's name; a blank name falls back to the bt_name column and then to a
     * generated name, and the result is saved, shown and kept in AppConfig.deviceName.
     */
    @Override
    public void onText(String address, String deviceName, String name) {
        // Restarting the counter means the next command 13 waits for six more requestDeviceName
        // calls.
        namePollCounter = 0;
        if (name == null || name.length() < 1) {
            Cursor cursor = this.database.query("paired_device_db", null, "mac=?", new String[]{AppConfig.deviceAddress}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex("bt_name");
                if (columnIndex > -1) {
                    name = cursor.getString(columnIndex);
                }
            }
            if (name == null || name.length() < 1) {
                if (AppConfig.type == 0) {
                    name = "GARMEVIK-" + AppConfig.deviceAddress.split(":")[4].toUpperCase() + AppConfig.deviceAddress.split(":")[5].toUpperCase();
                } else if (AppConfig.type == 1) {
                    name = "VT_PRO-" + AppConfig.deviceAddress.split(":")[4].toUpperCase() + AppConfig.deviceAddress.split(":")[5].toUpperCase();
                } else if (AppConfig.type == 2) {
                    name = "VT_MXi-" + AppConfig.deviceAddress.split(":")[4].toUpperCase() + AppConfig.deviceAddress.split(":")[5].toUpperCase();
                }
            }
            cursor.close();
        }
        // saveDevice also writes AppConfig.devicePassword and type into the row, so a name update
        // refreshes them too.
        saveDevice(AppConfig.deviceAddress, name);
        nameText.setText(name);
        AppConfig.deviceName = name;
    }

    @Override
    public void onLogs(String address, String deviceName, List<DeviceStatus> list) {
    }

    /**
     * Order matters: handler and prefs come first, then loadCurrentDevice with its own database,
     * bindViews and bindListeners, and only then the shared database used by later queries.
     * Without a current device it opens the device list in boot mode and finishes the activity.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_garmevik, viewGroup, false);
        handler = new UiHandler(this);
        prefs = getActivity().getSharedPreferences("sp_garmevik_api", Context.MODE_PRIVATE);
        String address = prefs.getString("address", "");
        loadCurrentDevice(address);
        bindViews(rootView);
        bindListeners();
        dbHelper = new PairedDeviceDbHelper(getActivity());
        database = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
        if (currentDevice != null) {
            // The launching intent's isConnected extra seeds deviceConnected, defaulting to false.
            deviceConnected = getActivity().getIntent().getBooleanExtra("isConnected", false);

            AppConfig.deviceAddress = currentDevice.getAddress();
            AppConfig.devicePassword = currentDevice.getPassword();
            savedPassword = currentDevice.getPassword();
            AppConfig.type = currentDevice.getType();
            // The type is handed to the SDK before any connection is started below.
            Garmevik.getInstance().setDeviceType(AppConfig.type);
            if (AppConfig.type == 2) {
                if (openSafeSeekBar != null) {
                    openSafeSeekBar.setEnabled(false);
                }
            }
            Log.d("ControlFragment", "mac=" + AppConfig.deviceAddress);
            Log.d("ControlFragment", "type=" + AppConfig.type);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("address", AppConfig.deviceAddress).apply();
            edit.putInt("type", AppConfig.type).apply();
            // The same three cases as connectDevice, except that the first two set connecting so
            // the timer and onResume wait for a callback.
            if (BleServiceConnection.service == null) {
                Log.e("ControlFragment", "onCreateView新建服务开始连接" + AppConfig.deviceAddress);
                connecting = true;
                BleService.dataReceived = false;
                Intent bindIntent = new Intent(getActivity(), BleService.class);
                getActivity().getApplicationContext().bindService(bindIntent, new BleServiceConnection(AppConfig.deviceAddress), Context.BIND_AUTO_CREATE);
            } else if (!BleService.dataReceived) {
                BleService.dataReceived = false;
                connecting = true;
                BleServiceConnection.service.disconnect();
                BleServiceConnection.service.connect(AppConfig.deviceAddress);
            } else {
                // Already receiving data: the alarm label is cleared so the next onSettings reply
                // can fill it, since it only writes an empty label.
                alarmText.setText("");
            }
            // Both branches hide proView; only type 0 disables the manage button here, and later
            // settings or results can change it.
            if (AppConfig.type == 0) {
                proView.setVisibility(View.GONE);
                manageLayout.setVisibility(View.VISIBLE);
                manageLayout.setEnabled(false);
                manageText.setTextColor(0xFF2E2E2E);
            } else {
                proView.setVisibility(View.GONE);
                manageLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Boot mode marks the list as the first screen; finishing the activity keeps the user
            // from returning to a control screen with no device.
            Intent listIntent = new Intent(getActivity(), DeviceListActivity.class);
            listIntent.putExtra("isBoot", true);
            startActivity(listIntent);
            getActivity().finish();
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Pending messages, the SDK listener and the receivers are all removed here, so queued
        // handler work no longer runs against these views.
        handler.removeCallbacksAndMessages(null);
        Garmevik.getInstance().removeGarmevikListener(this);
        stopSession();
        unregisterReceivers();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Every click except the device-list button needs live data; without it the click only
        // starts the reconnect fallback with the pairing dialog and 15 s timeout.
        if (!BleService.dataReceived && view.getId() != R.id.title_list) {
            sendEnabled = true;
            connectDevice();
            showPairingDialog(true);
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(2, 15000);
            return;
        }
        Intent intent;
        if (view.getId() == R.id.lay_finger) {
            autoHideCounter = 0;
            idleCounter = 0;
            touchCounter = 0;
            // The finger and log screens clear the queues, detach receivers and broadcast
            // 'unlock'; onResume registers again when the fragment returns.
            stopSession();

            intent = new Intent(getActivity(), UserListActivity.class);
            intent.putExtra("password", AppConfig.devicePassword);
            intent.putExtra("address", AppConfig.deviceAddress);
            startActivity(intent);
            unregisterReceivers();

            if (getActivity() != null) {
                getActivity().sendBroadcast(new Intent("unlock"));
            }
        } else if (view.getId() == R.id.lay_log) {
            autoHideCounter = 0;
            idleCounter = 0;
            touchCounter = 0;
            stopSession();
            intent = new Intent(getActivity(), LogListActivity.class);
            intent.putExtra("password", AppConfig.devicePassword);
            intent.putExtra("address", AppConfig.deviceAddress);
            startActivity(intent);
            unregisterReceivers();

            if (getActivity() != null) {
                getActivity().sendBroadcast(new Intent("unlock"));
            }
        } else if (view.getId() == R.id.lay_manage) {
            toggleSettingsPanel(true);
            return;
        } else if (view.getId() == R.id.title_list) {
            // The device-list button tears the connection down fully before starting request 203,
            // then resets the screen to its disconnected look.
            stopTimer();
            if (BleServiceConnection.service != null) {
                BleServiceConnection.service.disconnect();
            }
            BleService.dataReceived = false;
            connecting = false;
            deviceConnected = false;
            intent = new Intent(getActivity(), DeviceListActivity.class);
            intent.putExtra("isBoot", false);
            intent.putExtra("isAdd", true);
            unregisterReceivers();
            startActivityForResult(intent, 203);
            if (getActivity() != null) {
                getActivity().sendBroadcast(new Intent("unlock"));
            }
            resetUi();
            return;
        } else if (view.getId() == R.id.img_progressive) {
            // Progressive mode is sent at once, while on-demand first asks for confirmation in
            // importantLayout and sends mode 16 only from Confirm.
            Garmevik.getInstance().controlDevice(9, AppConfig.deviceAddress, AppConfig.devicePassword, (byte) 17);
            remoteMode = 17;
        } else if (view.getId() == R.id.img_ondemand) {

            // Swapping the scroll view for the confirmation layout is what makes 'back' close this
            // dialog in uiReceiver.
            scrollView.setVisibility(View.GONE);
            importantLayout.setVisibility(View.VISIBLE);
            return;
        } else if (view.getId() == R.id.preferences_title_back) {
            toggleSettingsPanel(false);
            return;
        } else if (view.getId() == R.id.txt_demand_cancel) {
            scrollView.setVisibility(View.VISIBLE);
            importantLayout.setVisibility(View.GONE);
            return;
        } else if (view.getId() == R.id.txt_demand_Confirm) {
            scrollView.setVisibility(View.VISIBLE);
            importantLayout.setVisibility(View.GONE);
            Garmevik.getInstance().controlDevice(9, AppConfig.deviceAddress, AppConfig.devicePassword, (byte) 16);
            remoteMode = 16;
        } else {
            return;
        }
    }

    /**
     * A swipe up on the main layout longer than swipeThreshold opens the panel and a swipe down on
     * the panel closes it; starting at y 900 and moving to 640 gives 260 > 240 and opens. Every
     * event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.lay_main) {
            switch (event.getAction()) {
                // ACTION_DOWN records the start; ACTION_MOVE compares against it.
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                default:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    touchCurrentY = event.getY();
                    if (touchStartY - touchCurrentY > swipeThreshold) {
                        // The start is reset to 0 after opening, so a continued upward drag gives
                        // a negative difference and cannot open again.
                        touchStartY = 0.0f;
                        touchCurrentY = 0.0f;
                        toggleSettingsPanel(true);
                        break;
                    }
                    break;
            }
        } else if (v.getId() != R.id.lay_preferences) {
            return true;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchCurrentY = event.getY();
                    if (touchCurrentY - touchStartY > swipeThreshold) {
                        // On the panel the start moves to the current point, so each further 240
                        // px downward repeats the close call.
                        touchStartY = event.getY();
                        touchCurrentY = 0.0f;
                        toggleSettingsPanel(false);
                        return true;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Holds the fragment through a WeakReference so pending messages do not keep a destroyed
     * fragment alive; a message that arrives after collection is ignored.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<ControlFragment> ref;

        private UiHandler(ControlFragment controlFragment) {
            this.ref = new WeakReference<>(controlFragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            ControlFragment controlFragment = this.ref.get();
            if (controlFragment != null) {
                switch (message.what) {
                    // Pairing timeout: it acts only when the dialog is still showing and no data
                    // arrived, then clears every pending message and shows the disconnect toast.
                    case 2:
                        Dialog dialog = controlFragment.progressDialog;
                        if (dialog != null) {
                            if (dialog.isShowing() && !BleService.dataReceived) {
                                controlFragment.progressDialog.dismiss();
                                removeCallbacksAndMessages(null);
                                Toast.makeText(controlFragment.getActivity(), controlFragment.getActivity().getResources().getString(R.string.disconnect_tips), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            return;
                        }
                        return;
                    // Alarm rotation: the index moves to the next non-zero id and wraps at 3; with
                    // ids {tamper, 0, open} and index 0 it skips 1 and shows open, then the next
                    // pass wraps to 0 and shows tamper. With all ids zero the index becomes -1 and
                    // the label is left as it is.
                    case 3:
                        controlFragment.alarmTextIndex++;
                        if (controlFragment.alarmTextIndex >= 3) {
                            controlFragment.alarmTextIndex = 0;
                        }
                        while (controlFragment.alarmTextIndex < 3) {
                            if (controlFragment.alarmTextIds[controlFragment.alarmTextIndex] != 0) {
                                controlFragment.tamperLayout.setVisibility(View.GONE);
                                controlFragment.alarmText.setText(controlFragment.alarmTextIds[controlFragment.alarmTextIndex]);
                                return;
                            }
                            controlFragment.alarmTextIndex++;
                        }
                        controlFragment.alarmTextIndex = -1;
                        return;
                    case 4:
                        controlFragment.showPairingDialog(false);
                        return;
                    // Login retry posted by the timer while not yet connected.
                    case 5:
                        Log.e("ControlFragment", "handleMessage: timer");
                        Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        return;
                    // Status poll posted by the timer; it restarts the tick count.
                    case 6:
                        controlFragment.idleCounter = 0;
                        Garmevik.getInstance().controlDevice(19, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        return;
                    // Name poll from the timer's 80-tick cycle; it resets namePollCounter and
                    // sends command 13 only for types other than 0.
                    case 7:
                        controlFragment.namePollCounter = 0;
                        if (AppConfig.type != 0) {
                            Garmevik.getInstance().controlDevice(13, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                            return;
                        }
                        return;
                    case 8:
                        controlFragment.idleCounter = 0;
                        // The slider value is inverted and clamped, so position 30 sends 70 and
                        // any position above 100 sends 0.
                        int progress = 100 - controlFragment.lumProgress;
                        if (progress < 0) {
                            progress = 0;
                        }
                        if (progress > 100) {
                            progress = 100;
                        }
                        Garmevik.getInstance().controlDevice(3, AppConfig.deviceAddress, AppConfig.devicePassword, progress);
                        return;
                    case 9:
                        controlFragment.stopSession();
                        return;
                    // Delayed login for types other than 0, posted 1.5 s after services are
                    // discovered; the queues are cleared before command 8.
                    case 10:
                        controlFragment.idleCounter = 0;
                        controlFragment.stopSession();
                        Log.e("ControlFragment", "handleMessage: delay");
                        Garmevik.getInstance().controlDevice(8, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        return;
                    // Posted 30 ms after status 8 for types 0 and 1.
                    case 13:
                        Garmevik.getInstance().controlDevice(0, AppConfig.deviceAddress, AppConfig.devicePassword, "");
                        return;
                    case 204:
                        controlFragment.updateBatteryUi(controlFragment.batteryAnimIndex++, false, true);
                        sendEmptyMessageDelayed(204, 500);
                        return;
                    // Runs 2 s after screen-off or Home: drops the GATT link, marks data as lost,
                    // resets the flags so the next discovery logs in, and clears every pending
                    // message.
                    case 500:
                        BleServiceConnection.service.disconnect();
                        BleService.dataReceived = false;
                        controlFragment.resetStatusUi();
                        controlFragment.sendEnabled = true;
                        controlFragment.connecting = false;
                        controlFragment.deviceConnected = false;
                        controlFragment.handler.removeCallbacksAndMessages(null);
                        return;
                    default:
                        return;
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // Closes the shared database, detaches receivers, drops the GATT link and stops polling
        // before the fragment goes away.
        dbHelper.close();
        database.close();
        unregisterReceivers();
        if (BleServiceConnection.service != null) {
            BleServiceConnection.service.disconnect();
        }
        stopTimer();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Clears the SDK's command queues; it runs before many new commands and on every teardown path
     * so older queued requests are dropped.
     */
    protected void stopSession() {
        Garmevik.getInstance().clearQueues();
    }

    @Override
    public void onPause() {
        System.out.println("onPause");
        // Only the auto-hide count is reset here; the timer keeps running until onStop.
        autoHideCounter = 0;
        super.onPause();
    }



    public ControlFragment newInstance() {
        return new ControlFragment();
    }
}
