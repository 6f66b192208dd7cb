/*
 * Shows a fixed array of job status strings in a spinner, each string as the text of tvName in the
 * resource layout. Rows for both the closed view and the drop-down come from getCustomView, and
 * getView also recolours the text for the closed view. Ids are simply positions, and getPosition
 * maps a string back to its index.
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

import com.melretix.R;

public class JobStatusAdapter extends ArrayAdapter<String> {
    private final int mResource;

    Context context;
    LayoutInflater mInflater;
    String[] lList;

    public JobStatusAdapter(@NonNull Context context, int resource, @NonNull String[] objects) {
        super(context, resource, objects);

        this.context = context;
        lList = objects;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
    }

    @Override
    public int getCount() {
        return lList.length;
    }

    @Override
    public String getItem(int i) {
        return lList[i];
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so row 2 has id 2.
        return i;
    }

    @Override
    public int getPosition(@Nullable String item) {
        // Returns the first index whose string equals item, so a duplicate maps to its first copy;
        // with {"Open", "Closed"}, "Closed" gives 1, and an absent or null item gives -1.
        for (int i=0; i<lList.length; i++) {
            if (lList[i].equals(item)) {
                return i;
            }
        }
        return -1;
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
        String obj = lList[position];

        View row = mInflater.inflate(mResource, null);
        TextView label = row.findViewById(R.id.tvName);
        label.setText(obj);

        return row;
    }

}
