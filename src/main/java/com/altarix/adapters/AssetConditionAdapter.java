/*
 * Feeds a list of Condition objects into a spinner, showing each one's name in the tvName view of
 * the layout passed as resource. getCustomView builds both the closed view and each drop-down row,
 * and getView then gives the name the pf_content_textcolor colour. Count, items and ids are all
 * read from lList, which is the same list handed to the superclass.
 */
package com.altarix.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altarix.Assets.Condition;
import com.melretix.R;

import java.util.List;

public class AssetConditionAdapter extends ArrayAdapter<Condition> {
    private final int mResource;

    Context context;
    LayoutInflater mInflater;
    List<Condition> lList;

    public AssetConditionAdapter(@NonNull Context context, int resource, @NonNull List<Condition> objects) {
        super(context, resource, objects);

        this.context = context;
        lList = objects;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
    }

    @Override
    public int getCount() {
        return lList.size();
    }

    @Override
    public Condition getItem(int i) {
        return lList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the Condition's id string parsed as a decimal long, so "42" gives 42; any
        // other text makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(lList.get(i).getId());
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // This funtion called for each row
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = getCustomView(position, convertView, parent);

        // Only the closed spinner view gets this colour; drop-down rows keep the colour set in the
        // layout.
        final TextView tvName = row.findViewById(R.id.tvName);
        if (tvName != null) {
            tvName.setTextColor(context.getColor(R.color.pf_content_textcolor));
        }

        return row;
    }

    // This function called to show each spinner row
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        Condition obj = lList.get(position);

        View row = mInflater.inflate(mResource, null);
        TextView label = row.findViewById(R.id.tvName);
        label.setText(obj.getName());

        return row;
    }

}
