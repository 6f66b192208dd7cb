/*
 * Shows ServicePeriodType entries in a spinner, using each entry's type string as the tvName text.
 * getCustomView builds both the closed view and the drop-down rows, and getView also recolours the
 * text for the closed view. The type string serves as both label and key, since getPosition
 * matches on it rather than on the object itself.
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

import com.altarix.Assets.ServicePeriodType;
import com.melretix.R;

import java.util.List;

public class ServicePeriodTypeAdapter extends ArrayAdapter<ServicePeriodType> {
    private final int mResource;

    Context context;
    LayoutInflater mInflater;
    List<ServicePeriodType> lList;

    public ServicePeriodTypeAdapter(@NonNull Context context, int resource, @NonNull List<ServicePeriodType> objects) {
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
    public ServicePeriodType getItem(int i) {
        return lList.get(i);
    }

    @Override
    public int getPosition(@Nullable ServicePeriodType item) {
        // Returns the first row whose type equals the item's type, or -1 if none; with types
        // "Weekly" and "Monthly", an item of type "Monthly" gives 1.
        for (int i=0; i<lList.size(); i++) {
            if (lList.get(i).getType().equals(item.getType())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int i) {
        ServicePeriodType obj = lList.get(i);
        return 0;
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
        // The colour is set only when the layout has a tvName view; drop-down rows keep the
        // layout's own colour.
        if (tvName != null) {
            tvName.setTextColor(context.getColor(R.color.pf_content_textcolor));
        }

        return row;
    }

    // This function called to show each spinner row
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        ServicePeriodType obj = lList.get(position);

        View row = mInflater.inflate(mResource, null);
        TextView label = row.findViewById(R.id.tvName);
        label.setText(obj.getType());

        return row;
    }

}
