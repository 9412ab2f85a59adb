/*
 * Binds a list of rank rows to item_rank views, one view per entry, filling seven text fields from
 * each entry. At most one row, chosen by position, is painted with a highlight colour. The list is
 * held by reference, so outside changes to it show only after notifyDataSetChanged, which
 * setHilightLine calls itself.
 */
package org.soldanex.memory.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.soldanex.memory.R;

public class AvListViewAdapter extends BaseAdapter {
    private static final int HILIGHT_COLOR = Color.parseColor("#FFF176");
    private final List<RankContent> contents;
    private final Context context;
    /**
     * -1 matches no position, so no row starts highlighted.
     */
    private int hilightLine = -1;

    public AvListViewAdapter(List<RankContent> contents, Context context) {
        this.contents = contents;
        this.context = context;
    }

    /**
     * The row at this position stands out by its background; -1 highlights none.
     */
    public void setHilightLine(int line) {
        hilightLine = line;
        // Rebinding the visible rows is what moves the colour off the old row and onto the new
        // one.
        notifyDataSetChanged();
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
        // Ids are plain positions, so an id changes when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_rank, parent, false);
        RankContent rc = contents.get(position);
        ((TextView) convertView.findViewById(R.id.tv_rank)).setText(rc.getSortidx());
        ((TextView) convertView.findViewById(R.id.tv_soc)).setText(rc.getSocname());
        ((TextView) convertView.findViewById(R.id.tv_brand)).setText(rc.getBRAND());
        ((TextView) convertView.findViewById(R.id.tv_model)).setText(rc.getMODEL());
        ((TextView) convertView.findViewById(R.id.tv_cores)).setText(rc.getCpucorenum());
        ((TextView) convertView.findViewById(R.id.tv_single)).setText(rc.getSinglecore());
        ((TextView) convertView.findViewById(R.id.tv_multi)).setText(rc.getMulticore());
        // Other rows must be reset to transparent, or a recycled highlighted view would carry its
        // colour to a new position.
        convertView.setBackgroundColor(position == hilightLine ? HILIGHT_COLOR : Color.TRANSPARENT);
        return convertView;
    }
}
