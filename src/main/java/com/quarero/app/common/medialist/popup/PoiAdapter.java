/*
 * Feeds a list of PoiItem rows to a list widget. Count, item and id are read straight from the
 * list given to the constructor. getView inflates popup_item_list only when no recycled view
 * arrives, and caches the divider and text lookups in a ViewHolder stored as the view's tag, so
 * reused rows skip findViewById.
 */
package com.quarero.app.common.medialist.popup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarero.mkd.R;

import java.util.List;

public class PoiAdapter extends BaseAdapter {
    private List<PoiItem> items;

    public PoiAdapter(List<PoiItem> items) {
        super();
        this.items = items;
    }

    @Override public PoiItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_item_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first row hides its divider so no line sits above the top item. Every other row sets
        // it back to visible, because a recycled view may still carry the hidden state.
        if (position == 0) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.text.setText(getItem(position).getText());

        return convertView;
    }

    static class ViewHolder {

        View     divider;
        TextView text;

        ViewHolder(View view) {
            divider = view.findViewById(R.id.pop_divider);
            text = (TextView) view.findViewById(R.id.pop_text);
        }
    }
}
