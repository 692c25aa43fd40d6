/*
 * Adapter with a single disabled row that shows the "no device" string.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.albevo.garmevik.R;

/**
 * Shows the one "no device" row the device list holds while nothing was found. The row is not a
 * device, so it cannot be clicked.
 */
public class EmptyListAdapter extends BaseAdapter {
    private Context context;

    public EmptyListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Always one row, whatever the device list holds.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // The item is the row's text, not a device object.
        return context.getString(R.string.no_device);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // A disabled row is not clickable and shows no selection.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Only a missing one is inflated from the platform's one-line
        // layout, whose root is a TextView, so the cast below holds.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(R.string.no_device);
        return convertView;
    }
}
