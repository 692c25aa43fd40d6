/*
 * Binds to BleService and, once bound, connects it to the address given at construction. The bound
 * service is held in a static field so other code can reach it. Any service held earlier is
 * disconnected before it is replaced, or when the binding drops.
 */
package com.albevo.garmevik.ble;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class BleServiceConnection implements ServiceConnection {

    public static BleService service = null;
    private String address;

    public BleServiceConnection(String address) {
        this.address = address;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder rawBinder) {
        System.out.println("服务启动，开始连接");
        if(service != null)
            service.disconnect();
        service = ((BleService.LocalBinder) rawBinder).getService();
        if (service.connect(address))
            Log.i("ble_garmevik", "在连接服务中 链接成功 " + address);
        else
            Log.i("ble_garmevik", "在连接服务中 链接失败" + address);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if(service != null)
            service.disconnect();
        service = null;
    }
}
