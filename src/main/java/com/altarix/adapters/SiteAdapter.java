/*
 * Shows sites in a spinner, each row's tvName holding the site's name and first address line.
 * getView and getDropDownView both return getCustomView's row, so the closed view and the
 * drop-down look the same, and ids are simply positions.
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

import com.altarix.Customers.Site;
import com.melretix.R;

import java.util.List;

public class SiteAdapter extends ArrayAdapter<Site> {
    private final int mResource;

    Context context;
    LayoutInflater mInflater;
    List<Site> lSites;

    public SiteAdapter(@NonNull Context context, int resource, @NonNull List<Site> objects) {
        super(context, resource, objects);

        this.context = context;
        lSites = objects;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
    }

    @Override
    public int getCount() {
        return lSites.size();
    }

    @Override
    public Site getItem(int i) {
        return lSites.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, not site ids, so row 3 has id 3 whatever site it holds.
        return i;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // This funtion called for each row
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // This function called to show each spinner row
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        Site site = lSites.get(position);

        View row = mInflater.inflate(mResource, null);
        TextView label1 = row.findViewById(R.id.tvName);
        // Name and address are joined by one space, so "Depot" and "1 High St" give "Depot 1 High
        // St".
        label1.setText(site.getName() + " " + site.getAddr1());

        return row;
    }

}
