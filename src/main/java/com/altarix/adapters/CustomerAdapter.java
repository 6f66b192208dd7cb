/*
 * Shows customers in a spinner, each row filling tvName, tvAccountNo and tvAddress from the
 * customer's name, account number and first address line. getView and getDropDownView both return
 * getCustomView's row, so the closed spinner and the drop-down look the same. The layout passed as
 * resource must contain all three of those ids, since each lookup is used without a null check.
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

import com.altarix.Customers.Customer;
import com.melretix.R;

import java.util.List;

public class CustomerAdapter extends ArrayAdapter<Customer> {
    private final int mResource;

    Context context;
    LayoutInflater mInflater;
    List<Customer> lCustomers;

    public CustomerAdapter(@NonNull Context context, int resource, @NonNull List<Customer> objects) {
        super(context, resource, objects);

        this.context = context;
        lCustomers = objects;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
    }

    @Override
    public int getCount() {
        return lCustomers.size();
    }

    @Override
    public Customer getItem(int i) {
        return lCustomers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the customer's id string parsed as a decimal long, so "1024" gives 1024; other
        // text makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(lCustomers.get(i).getId());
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
        Customer customer = lCustomers.get(position);

        View row = mInflater.inflate(mResource, null);
        // One TextView variable serves all three labels; each new lookup replaces it only after
        // the previous label's text is set.
        TextView label1 = row.findViewById(R.id.tvName);
        label1.setText(customer.getName());
        label1 = row.findViewById(R.id.tvAccountNo);
        label1.setText(customer.getAccountNo());
        label1 = row.findViewById(R.id.tvAddress);
        label1.setText(customer.getAddr1());

        return row;
    }

}
