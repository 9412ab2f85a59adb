/*
 * Binds result rows to item_result views, one per entry in the given list, setting the item, value
 * and delta text of each. A view is inflated only when no old view is passed in, so recycled views
 * are reused. The list is held by reference, so its changes show after the adapter is told the
 * data changed.
 */
package org.soldanex.memory.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.soldanex.memory.R;

public class ResultListViewAdapter extends BaseAdapter {
    private final List<ResultContent> contents;
    private final Context context;

    public ResultListViewAdapter(List<ResultContent> contents, Context context) {
        this.contents = contents;
        this.context = context;
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public Object getItem(int position) {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its old texts until the three setText calls below replace all of
        // them.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_result, parent, false);
        ResultContent rc = contents.get(position);
        ((TextView) convertView.findViewById(R.id.tv_item)).setText(rc.getItem());
        ((TextView) convertView.findViewById(R.id.tv_value)).setText(rc.getValueData());
        ((TextView) convertView.findViewById(R.id.tv_delta)).setText(rc.getDelta());
        return convertView;
    }
}
