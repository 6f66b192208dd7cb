/*
 * Feeds a list of AssetType objects into a spinner, showing each one's name in the tvName view of
 * the resource layout. getCustomView builds both the closed view and the drop-down rows, and
 * getView also recolours the name for the closed view. getPosition matches entries by id rather
 * than by instance, and getItemId turns the id into a number without ever throwing.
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

import com.altarix.Assets.AssetType;
import com.melretix.R;

import java.util.List;

public class AssetTypeAdapter extends ArrayAdapter<AssetType> {
    private final int mResource;

    Context context;
    LayoutInflater mInflater;
    List<AssetType> lList;

    public AssetTypeAdapter(@NonNull Context context, int resource, @NonNull List<AssetType> objects) {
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
    public AssetType getItem(int i) {
        return lList.get(i);
    }

    @Override
    public int getPosition(@Nullable AssetType item) {
        for (int i=0; i<lList.size(); i++) {
            if (lList.get(i).getId().equals(item.getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int i) {
        AssetType obj = lList.get(i);
        // 0 is the fallback: an id of "17" gives 17, while a non-numeric or null id is caught and
        // gives 0, so every such row shares id 0.
        long rv = 0;

        try {
            rv = Long.parseLong(obj.getId());
        } catch (Exception e) {
            // do nothing
        }

        return rv;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // This funtion called for each row
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = getCustomView(position, convertView, parent);

        final TextView tvName = row.findViewById(R.id.tvName);
        if (tvName != null) {
            tvName.setTextColor(context.getColor(R.color.pf_content_textcolor));
        }

        return row;
    }

    // This function called to show each spinner row
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        AssetType obj = lList.get(position);

        View row = mInflater.inflate(mResource, null);
        TextView label = row.findViewById(R.id.tvName);
        label.setText(obj.getName());

        return row;
    }

}
