/*
 * Shows log strings in a list, splitting each one on the separator "<<<<>>>>" into a primary and a
 * secondary text. When the primary part equals one fixed pattern, it is shown in a separate view
 * and the usual primary view is hidden. Tapping a row switches its secondary text between
 * single-line and multi-line display and redraws the list. replaceItems swaps in a whole new list.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albevo.garmevik.R;

import java.util.ArrayList;

public class LogListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> items;

    /**
     * The passed list is copied, so changes the caller makes later show only after replaceItems.
     */
    public LogListAdapter(Context context, ArrayList<String> items) {
        super();
        this.items = new ArrayList<>();
        this.context = context;
        this.items.clear();
        this.items.addAll(items);
    }

    public void replaceItems(ArrayList<String> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LogViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_log_list, parent, false);
            holder = new LogViewHolder();
            holder.primaryText = convertView.findViewById(R.id.log_content1);
            holder.secondaryText = convertView.findViewById(R.id.log_content2);
            holder.noneText = convertView.findViewById(R.id.log_none);
            holder.itemLayout = convertView.findViewById(R.id.item_lay);

            convertView.setTag(holder);
        }
        else {
            holder = (LogViewHolder) convertView.getTag();
        }

        String item = items.get(position);
        // With no separator the whole item becomes the primary text, shown in place of any
        // placeholder a recycled row held, and the secondary text is cleared. split drops trailing
        // empty parts, so "12:00<<<<>>>>" also lands here.
        if(item.split("<<<<>>>>").length < 2){
            String primary = item.split("<<<<>>>>")[0];
            holder.noneText.setVisibility(View.GONE);
            holder.primaryText.setVisibility(View.VISIBLE);
            holder.primaryText.setText(primary);
            holder.secondaryText.setText("");
        }else{
            String primary = item.split("<<<<>>>>")[0];
            // Only an exact match shows the separate view and hides the primary one; any other
            // primary does the opposite. Both views get the text below, so either one is ready
            // when a recycled row switches.
            if(primary.equals("****.**.**   **:**:**")){
                holder.noneText.setVisibility(View.VISIBLE);
                holder.primaryText.setVisibility(View.GONE);
            }else {
                holder.noneText.setVisibility(View.GONE);
                holder.primaryText.setVisibility(View.VISIBLE);
            }

            // With more than one separator only the first two parts show; e.g.
            // "a<<<<>>>>b<<<<>>>>c" shows a and b and drops c.
            String secondary = item.split("<<<<>>>>")[1];
            holder.primaryText.setText(primary);
            holder.noneText.setText(primary);
            holder.secondaryText.setText(secondary);
        }

        // A fresh listener is set on each bind, replacing the one a recycled row carried, so a tap
        // acts on this holder's current views.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A max line count of 1 means single-line mode is on, so the tap turns it off, and
                // any other count turns it on.
                if(holder.secondaryText.getMaxLines() == 1){
                    holder.secondaryText.setSingleLine(false);
                }else{
                    holder.secondaryText.setSingleLine(true);
                }
                // Redrawing the list lets the changed row height take effect.
                LogListAdapter.this.notifyDataSetChanged();
            }
        });
        return convertView;
    }

    class LogViewHolder {
        public TextView primaryText;
        public TextView secondaryText;
        public TextView noneText;
        public RelativeLayout itemLayout;
    }
}
