/*
 * Runs a bound Android service that owns one BLE GATT link. connect() opens or reuses the GATT;
 * the callback discovers services, turns on notifications and hands the GATT and its
 * characteristic to the Garmevik singleton. Teardown goes through disconnect() or closeGatt(), and
 * both reset Garmevik and close the GATT. Link state is published as intent broadcasts carrying
 * the device address, and as two static flags that other classes read directly. A one-second timer
 * counts idle seconds and clears dataReceived after a long silence, while reads, notifications and
 * write completions are all forwarded to Garmevik.handleData.
 */
package com.albevo.garmevik.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.garmevik.sdk.core.Garmevik;

import g0.AppConfig;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleService extends Service {

    /**
     * Static, so other classes can read link activity without binding; set by incoming data and
     * cleared by teardown and by the idle timer.
     */
    public static boolean dataReceived = false;
    /**
     * Set true only by a successful STATE_CONNECTED callback; cleared by disconnect(), closeGatt()
     * and the failure branches of the connection callback.
     */
    public static boolean connected = false;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null when no link is open; connect() assigns it, and disconnect(), closeGatt() and the
     * connection callback close it and set it to null.
     */
    private BluetoothGatt bluetoothGatt; // gatt连接对象
    /**
     * Read when services are discovered, so a new value takes effect at the next
     * onServicesDiscovered.
     */
    public static String serviceUuid = "0e2d8b6d-8b5e-91d5-b370-6f0a1bc57ab3";
    public static String characteristicUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static String notifyCharacteristicUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private BluetoothGattCharacteristic gattCharacteristic;
    /**
     * Records which characteristic UUID was matched at the last successful discovery.
     */
    private String currentCharacteristicUuid;

    /**
     * Turns on local notification delivery for every characteristic, in any service, whose UUID
     * matches the fixed string; unlike configureNotification, it writes no descriptor.
     */
    private void enableNotifyCharacteristics(List<BluetoothGattService> gattServices) {

        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                if (characteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    bluetoothGatt.setCharacteristicNotification(characteristic, true);
                }
            }
        }
    }

    /**
     * stopTimer sets both to null together so startTimer can build fresh ones, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Returned from onBind so a client in the same process can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * The connection callback decides when to tear down, the discovery callback hands the link to
     * Garmevik, and the data callbacks feed it; all of them act on the service's fields.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // 连接状态改变的回调
        @SuppressLint("NewApi")
		@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Every failure path below resets Garmevik, clears both static flags, stops the timer
            // and closes the GATT, so a later connect() always starts from a fresh connectGatt.
            super.onConnectionStateChange(gatt, status, newState);

            // 连接成功，发现服务
            Log.i("ble_garmevik", "连接返回状态1=" + status);
            Log.i("ble_garmevik", "连接返回状态2=" + newState);
            // Three outcomes: success with a connected state starts discovery; success with any
            // other state tears down; status or state 133, or any other status, tears down with
            // its own broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("ble_garmevik", "链接上了外围设备了");
                    connected = true;
                    Intent intent = new Intent("com.albevo.bluetooth.le.ACTION_GATT_CONNECTED");
                    intent.putExtra("address",
                            gatt.getDevice().getAddress());
                    sendBroadcast(intent);
                    // 发现服务
                    boolean successDiscoverService = bluetoothGatt.discoverServices();
                    if (successDiscoverService)
                        Log.i("ble_garmevik", "mBluetoothGatt.discoverServices");
                } else {
                    Garmevik.getInstance().reset();
                    connected = false;
                    Intent intent = new Intent("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
                    sendBroadcast(intent);
                    Log.i("ble_garmevik", "没有连上远程设备");
                    dataReceived = false;
                    disconnect();
                    // disconnect() has normally already closed this GATT and set it to null, so
                    // this check rarely fires. The explicit stopTimer covers the case where there
                    // was no GATT, because disconnect() stops the timer only when it had one.
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                        bluetoothGatt = null;
                    }
                    stopTimer();
                }
            } else if (status == 133 || newState == 133) {
                Garmevik.getInstance().reset();
                connected = false;
                dataReceived = false;
                stopTimer();
                sendBroadcast(new Intent("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133"));
                disconnect();
                // disconnect() above has usually set the GATT to null, so this normally returns
                // here.
                if (bluetoothGatt == null) {
                    return;
                }
                bluetoothGatt.close();
                bluetoothGatt = null;

            } else {

                Garmevik.getInstance().reset();
                sendBroadcast(new Intent("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED"));
                dataReceived = false;
                connected = false;
                stopTimer();
                disconnect();
                if (bluetoothGatt == null) {
                    return;
                }
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
        }

        // 发送数据到手机蓝牙的回调
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Garmevik.getInstance().handleData("com.albevo.bluetooth.le.ACTION_DATA_AVAILABLE_WRITE", characteristic, gatt);
            }
            // Called whatever the write status, after the success-only handleData.
            Garmevik.getInstance().flushWriteQueue();
        }

        // 手机蓝牙读到数据的回调
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
				dataReceived = true;
				// A successful read counts as activity; setting silentSeconds back to 0 keeps the
				// idle timer from clearing dataReceived.
				silentSeconds = 0;
                retryCounter = 0;
                Garmevik.getInstance().handleData("com.albevo.bluetooth.le.ACTION_DATA_AVAILABLE_READ", characteristic, gatt);
            }
        }

        // 手机蓝牙收到特征变化(主要用来读数据)
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so each one counts as activity.
            dataReceived = true;
           silentSeconds = 0;
            retryCounter = 0;
            Garmevik.getInstance().handleData("com.albevo.bluetooth.le.ACTION_DATA_AVAILABLE_READ", characteristic, gatt);
        }

        // 发现设备内服务的回调，该回调处理自己的逻辑
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 打开通知特征
                enableNotifyCharacteristics(gatt.getServices());
                Log.i("ble_garmevik", "BluetoothGatt.GATT_SUCCESS in BleService");

                BluetoothGattService gattService = bluetoothGatt
                        .getService(UUID.fromString(serviceUuid));
                Log.i("ble_garmevik", "gattService discover");
                // A device without the expected service is treated as a failed connection: the
                // disconnected action is broadcast twice and the link is torn down.
                if (gattService == null) {
                    sendBroadcast(new Intent("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED"));
                    Log.i("ble_garmevik", "没有连上远程设备");
                    final Intent mintent = new Intent("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
                    sendBroadcast(mintent);
                    disconnect();
                    dataReceived = false;
                    return;
                }
                gattCharacteristic = gattService
                        .getCharacteristic(UUID.fromString(characteristicUuid));
				// If the characteristic is missing, nothing is broadcast, and the timer and
				// Garmevik are left untouched.
				if(gattCharacteristic != null) {

                    System.out.println("发送出广播");
                    currentCharacteristicUuid = characteristicUuid;

                    // Uses the BR_ prefixed action, which differs from the one sent by
                    // broadcastServicesDiscovered, so a receiver gets only the action it
                    // registered for.
                    Intent intent = new Intent("com.albevo.bluetooth.le.BR_ACTION_GATT_SERVICES_DISCOVERED");
                    intent.putExtra("address", gatt.getDevice().getAddress());
                    intent.putExtra("name", gatt.getDevice().getName());
                    sendBroadcast(intent);
                    Log.i("ble_garmevik", "gattCharacteristic discover");
					// startTimer does nothing if a task is already scheduled, so repeated
					// discoveries do not stack timers.
					startTimer();
					silentSeconds = 0;
                    retryCounter = 0;
                    // Garmevik only receives the GATT once the characteristic is known to exist.
                    Garmevik.getInstance().setGatt(bluetoothGatt, gattCharacteristic);

				}

            } else {
                // disconnect() sends no broadcast, so no disconnected action is announced on this
                // path.
                disconnect();
                Log.i("ble_garmevik", "BluetoothGatt.GATT_FAIL" + status);
            }
        }

    };

    public final Binder binder = new LocalBinder();

    /**
     * True once both handles are set, by onBind or lazily by connect(); it does not check whether
     * Bluetooth is switched on.
     */
    private boolean isBluetoothReady() {
        return bluetoothManager != null && bluetoothAdapter != null;
    }
    
    /**
     * Incremented once a second on the timer's own thread; incoming data and successful discovery
     * set both back to 0.
     */
    private int silentSeconds = 0, retryCounter = 0;
    
    /**
     * While a task exists, a second call neither creates a timer nor schedules again. Ticks start
     * immediately and repeat every 1000 ms.
     */
    private void startTimer(){
        //set a new Timer
        if(timer == null)
            timer = new Timer();
        //initialize the TimerTask's job
        if(timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    silentSeconds++;
                    retryCounter++;
                    // retryCounter is reset only after 10 idle ticks while data has been received
                    // and AppConfig.devicePassword has at least 4 characters.
                    if(retryCounter > 9 && AppConfig.devicePassword != null && AppConfig.devicePassword.length() >= 4 && dataReceived){
                        retryCounter = 0;
                    }
                    // Say data last arrived at silentSeconds 0: ticks 1 to 15 leave the flag alone
                    // and tick 16 clears it, so dataReceived drops about 16 seconds after the last
                    // packet.
                    if(silentSeconds > 15){
                        silentSeconds = 0;
                        dataReceived = false;
                    }
                }
            };
            if(timer != null){
                timer.schedule(timerTask, 0, 1000);
            }
        }
    }

    /**
     * With nothing scheduled this does nothing; setting both fields to null lets the next
     * startTimer start over.
     */
    private void stopTimer(){
        if(timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns true when a new connection attempt was started, or when an existing GATT reconnected
     * and began discovery; the final outcome arrives later through the gattCallback broadcasts.
     */
    public boolean connect(final String address) {
        if (address == null || "".equals(address)) {
            return false;
        }
        // Fills the handles if connect() runs before onBind has set them.
        if (!isBluetoothReady()) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // 如果已经连接上，这缓存一下
        if (bluetoothGatt != null && bluetoothGatt.getDevice().getAddress().equals(address)) {
            Log.i("ble_garmevik", "自动连接");
            if (bluetoothGatt.connect()) {
                final Intent intent = new Intent();
                // Discovery is requested right after connect() returns, without waiting for the
                // connected callback.
                boolean successDiscoverService = bluetoothGatt.discoverServices();
                if (successDiscoverService) {
                    intent.setAction("com.albevo.bluetooth.le.ACTION_GATT_CONNECTED");
                    Log.i("ble_garmevik", "mBluetoothGatt.discoverServices");
                }
                else {
                    disconnect();
                    intent.setAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
                    Log.i("ble_garmevik", "mBluetoothGatt.discoverServices failed");
                }
                // If discovery failed, disconnect() above set the GATT to null, so this returns
                // false without sending the disconnected intent prepared above.
                if (bluetoothGatt == null) {
                    return false;
                }
                intent.putExtra("address", bluetoothGatt
                        .getDevice().getAddress());
                sendBroadcast(intent);
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(address);
        if (device == null) {
            Log.i("ble_garmevik", "没有发现外围设备");
            final Intent intent = new Intent("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
            sendBroadcast(intent);
            return false;
        }

        // 清空之前缓存
        refreshGattCache(bluetoothGatt);
        disconnect();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        if (null == bluetoothGatt) {
            Log.i("ble_garmevik", "BluetoothGatt 是空的");
            final Intent intent = new Intent("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
            sendBroadcast(intent);
            return false;
        }
        return true;

    }

    @Override
    public IBinder onBind(Intent intent) {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Every bind sets up the Bluetooth handles and starts the idle timer.
        startTimer();
        return binder;
    }

    @Override
    public void onDestroy() {
        System.out.println("Server OnDestroy");
        stopTimer();
        disconnect();
        super.onDestroy();
    }

    public void disconnect() {
        // Garmevik is reset even when there is no GATT to close; any exception during teardown is
        // swallowed.
        Garmevik.getInstance().reset();
        try {
            dataReceived = false;
            // A closed GATT reports no state change, so the link is marked down here.
            connected = false;
            // With no GATT, this early return skips stopTimer, so the timer keeps running.
            if (bluetoothGatt == null) {
                return;
            }
            // The cache is cleared while the GATT is still open, before disconnect and close.
            refreshGattCache(bluetoothGatt);
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
            stopTimer();
        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * Returns null when there is no link, otherwise the services from the last discovery.
     */
    public List<BluetoothGattService> getGattServices() {
        if (null == bluetoothGatt) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services
    public boolean refreshGattCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                // refresh() is not public API, so it is found by reflection. If it is missing or
                // throws, the exception is printed and false is returned.
                Method refreshMethod = gatt.getClass().getMethod(
                        "refresh", new Class[0]);
                if (refreshMethod != null) {
                    return ((Boolean) refreshMethod.invoke(
                            gatt, new Object[0])).booleanValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * This action lacks the BR_ prefix used by the broadcast inside onServicesDiscovered.
     */
    public void broadcastServicesDiscovered(String address, String name) {
        Intent intent = new Intent("com.albevo.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intent.putExtra("address", address);
        intent.putExtra("name", name);
        sendBroadcast(intent);
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        System.out.println("unbindService");
        disconnect();
        stopTimer();
        super.unbindService(serviceConnection);
    }

    /**
     * Sets notification locally, then writes the standard client characteristic configuration
     * descriptor so the device starts or stops sending. If the characteristic lacks that
     * descriptor, only the local setting changes.
     */
    public void configureNotification(BluetoothGattCharacteristic characteristic, boolean enabled){
        if (!isBluetoothReady()) {
            Log.i("ble_garmevik", "设置自动读写中，初始化失败");
            return;
        }

        bluetoothGatt.setCharacteristicNotification(characteristic,
                enabled);
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null) {
            descriptor
                    .setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Runs the same teardown as disconnect() but without an early return; both reset Garmevik
     * first.
     */
    public void closeGatt() {
        Garmevik.getInstance().reset();
        try {
            dataReceived = false;
            connected = false;
            if (bluetoothGatt != null) {
                refreshGattCache(bluetoothGatt);
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
                stopTimer();
            }
        } catch (Exception e) {
            // ignore
        }

    }
}
