/*
 * Backs a list of Bluetooth devices from two parallel lists, display names and BluetoothDevice
 * objects, matched by index. Each row shows the device's MAC address and a name. That name is the
 * one stored in paired_device_db for the MAC when such a row exists and is non-blank, and
 * otherwise the trimmed Bluetooth name. Each time a row is bound, the encrypted database is opened
 * with the key from getLocalKey and then closed again. refresh and clear replace the lists and
 * tell the view to redraw.
 */
package app.ui.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmevik.sdk.core.Garmevik;
import com.albevo.garmevik.R;

import java.util.ArrayList;

import app.db.PairedDeviceDbHelper;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DeviceListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> names;
    private ArrayList<BluetoothDevice> devices;

    /**
     * Both lists are copied into the adapter's own lists, so later changes to the caller's lists
     * show only after refresh.
     */
    public DeviceListAdapter(Context context,ArrayList<String> names,ArrayList<BluetoothDevice> devices) {
        this.names = new ArrayList<>();
        this.devices = new ArrayList<>();
        this.context = context;
        this.names.clear();
        this.names.addAll(names);
        this.devices.clear();
        this.devices.addAll(devices);
    }

    /**
     * 清空设备
     */
    public void clear(){
        names.clear();
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * 更新
     */
    public void refresh(ArrayList<String> names,ArrayList<BluetoothDevice> devices){
        this.names.clear();
        this.names.addAll(names);
        this.devices.clear();
        this.devices.addAll(devices);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count comes from names alone, so devices must hold at least as many entries as
        // names, or getView throws IndexOutOfBoundsException.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        // A row is inflated only when none is passed for reuse; its two text views are cached in a
        // holder kept as the view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_devices, parent, false);
            holder = new DeviceViewHolder();
            holder.nameText = convertView.findViewById(R.id.txt_device_name);
            holder.typeText = convertView.findViewById(R.id.txt_device_type);
            convertView.setTag(holder);
        }
        else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        // Names are trimmed here, so entries in names must be non-null.
        String deviceName = names.get(position).trim();
        holder.typeText.setText(devices.get(position).getAddress()); //显示蓝牙mac地址
        SQLiteOpenHelper dbHelper = new PairedDeviceDbHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase(Garmevik.getInstance().getLocalKey());
        Cursor cursor = database.query("paired_device_db", null, "mac=?", new String[]{devices.get(position).getAddress()}, null, null, null);
        if (cursor.getCount() > 0) { //如果数据库中存在该设备的备注名，显示备注名；否则直接显示蓝牙名称
            // If the same MAC was stored more than once, only the first row the query returns is
            // used.
            cursor.moveToFirst();
            String storedName = cursor.getString(cursor.getColumnIndex("name"));
            deviceName = storedName == null ? null : storedName.trim();
            // A missing or empty stored name falls back to the trimmed Bluetooth name.
            if (deviceName == null || deviceName.length() < 1) {
                try {
                    deviceName = names.get(position).trim();
                }catch (Exception e){

                }
            }
        }
        holder.nameText.setText(deviceName);
        // Cursor, database and helper are closed in that order each time a row is bound.
        cursor.close();
        database.close();
        dbHelper.close();
        return convertView;
    }

    class DeviceViewHolder {
        public TextView nameText;
        public TextView typeText;
    }
}
