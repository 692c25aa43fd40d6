/*
 * Reacts to three broadcast actions about the GATT link. On services-discovered it takes the
 * service list from the static BleServiceConnection.service and looks up a write and a notify
 * characteristic under the UUIDs held statically in BleService. If the notify characteristic
 * supports notifications, it enables them, rebroadcasts the discovery with the intent's address
 * and name extras, and sets BleService.dataReceived to true; if anything is missing, it sets that
 * flag to false. Either disconnect action sets canStart back to true, and createIntentFilter
 * builds the filter the receiver is registered with.
 */
package app.ble.receiver;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.albevo.garmevik.ble.BleService;
import com.albevo.garmevik.ble.BleServiceConnection;

import java.util.List;

/**
 * 服务发现成功广播接收器
 */
public class GattEventReceiver extends BroadcastReceiver {
    /**
     * Both characteristic fields are overwritten on each services-discovered broadcast, so after a
     * discovery where a lookup fails they hold null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * Cleared once notifications are enabled and set back to true by either disconnect action.
     */
    private boolean canStart = true;

    /**
     * The loop returns the first characteristic with the UUID in the first service with its UUID
     * that holds one; the result is null when none does. UUIDs are compared as the lowercase
     * hyphenated text from UUID.toString.
     */
    private BluetoothGattCharacteristic findCharacteristic(List<BluetoothGattService> gattServices, String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic found = null;
        // Accepting a null list here lets onReceive pass the service list on without returning
        // early when it is null.
        if (gattServices == null) {
            return null;
        }
        for (BluetoothGattService gattService : gattServices) {//逐歩寻找对应服务

            if (gattService.getUuid().toString().equals(serviceUUID)) {//寻找UUID对应服务
                Log.i("ble_garmevik","服务匹配成功");
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();//找到后，获取服务内属性描述列表
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {//逐歩寻找属性
                    Log.i("ble_garmevik","服务不为空"+gattCharacteristic.getUuid());
                    if(gattService.getCharacteristics() != null){
                        Log.i("ble_garmevik", "服务不为空");
                        if (gattCharacteristic.getUuid().toString().equals(characteristicUUID)) {//寻找UUID对应属性
                            Log.i("ble_garmevik","返回属性成功");
                            found = gattCharacteristic;
                            Log.d("返回服务",""+found);
                            return found;
                        }
                    }
                    else {
                        Log.i("ble_garmevik", "属性为空");
                    }
                }
            }
        }
        return found;
    }


    /**
     * These three strings must match the ones tested in onReceive; an action registered here but
     * not tested there is received and ignored.
     */
    public static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albevo.bluetooth.le.BR_ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133");
        return intentFilter;
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.albevo.bluetooth.le.BR_ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            Log.e("ble_garmevik", "onReceive: canStart="+canStart );
            Log.i("ble_garmevik", "发现设备");
            // Reads through the static service reference, so the service connection must already
            // hold a service when a discovery broadcast arrives.
            List<BluetoothGattService> gattServices = BleServiceConnection.service.getGattServices();
            // A null list only logs and clears dataReceived without returning; both lookups below
            // then yield null and the else branch clears the flag again.
            if (gattServices == null){
                BleService.dataReceived = false;
                Log.i("ble_garmevik","服务是空的");

            }

            Log.d("读的服务",""+findCharacteristic(gattServices,BleService.serviceUuid, BleService.characteristicUuid));
            // Both lookups search the same service UUID; the write and notify characteristics
            // differ only in their characteristic UUID.
            writeCharacteristic = findCharacteristic(gattServices,BleService.serviceUuid, BleService.characteristicUuid);
            readCharacteristic = findCharacteristic(gattServices,BleService.serviceUuid, BleService.notifyCharacteristicUuid);
            if (writeCharacteristic == null){
                BleService.dataReceived = false;
                Log.i("ble_garmevik", "写的属性是空的");
            }else{
                Log.i("ble_garmevik", "写的属性内容：");
            }
            if (readCharacteristic == null){
                BleService.dataReceived = false;
                Log.i("ble_garmevik", "读的属性是空的");
            }else{
                Log.i("ble_garmevik", "读的属性内容：");
            }

            // getProperties is a bit mask, and the AND is non-zero only when the notify bit is
            // set; e.g. read plus notify gives 0x02 | 0x10 = 0x12, and 0x12 & 0x10 = 0x10 > 0.
            if (readCharacteristic != null && (readCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                //启用该特征的通知
                BleServiceConnection.service.configureNotification(readCharacteristic, true);
                Log.i("ble_garmevik","notify设置成功");
                canStart = false;

                // Address and name are taken from the incoming intent's extras and passed on as
                // they are; getStringExtra yields null for an extra the sender did not put.
                BleServiceConnection.service.broadcastServicesDiscovered(intent.getStringExtra("address"),intent.getStringExtra("name"));
                BleService.dataReceived = true;

            } else {
                BleService.dataReceived = false;
                Log.i("ble_garmevik","notify不成功");
            }

        } else if ("com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED133".equals(action) || "com.albevo.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            // Only canStart is reset here; the characteristic fields and dataReceived keep their
            // values until the next discovery.
            Log.e("ble_garmevik", "canStart还原" );
            canStart = true;
        }
    }

}
