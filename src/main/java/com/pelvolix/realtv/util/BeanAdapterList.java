/*
 * Shows each Bean in shown as a row with its name and its logo loaded by Glide. BeanAdapter builds
 * on it and filters by replacing shown and notifying.
 */
package com.pelvolix.realtv.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvolix.realtv.R;

import java.util.List;

public class BeanAdapterList extends BaseAdapter {

    Context context;
    /**
     * The rows shown, one per channel, in channel order.
     */
    List<Bean> shown;

    public BeanAdapterList(Context context, List<Bean> beans) {
        this.context = context;
        this.shown = beans;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position within shown, so after filtering it no longer matches the
        // position in the full list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_channel, parent, false);
        }
        Bean bean = shown.get(position);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(bean.getName());
        // The tv drawable stands in while the logo loads and if loading fails. Loading on every
        // call keeps a recycled row from showing the previous channel's logo.
        Glide.with(context).load(bean.getLogo()).error(R.drawable.tv)
                .placeholder(R.drawable.tv).into((ImageView) convertView.findViewById(R.id.ivLogo));
        return convertView;
    }
}
