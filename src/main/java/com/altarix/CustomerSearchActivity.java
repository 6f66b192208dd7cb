/*
 * Lets the user pick a customer from a list filtered by the text in etFilter, and returns the
 * choice to the caller. Every text change posts rScreenLoad, which queries Customers with the
 * current text, updates the count label and replaces the list adapter. Tapping a row sets
 * RESULT_OK with the Customer as the "customer" extra and finishes.
 */
package com.altarix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altarix.Customers.Customer;
import com.altarix.Customers.Customers;
import com.altarix.adapters.CustomerAdapter;
import com.melretix.R;

import java.util.ArrayList;

public class CustomerSearchActivity extends AppCompatActivity {
    Handler handler = new Handler();
    String srchTxt;
    EditText etFilter;

    private Context context;
    ListView lv;

    /**
     * Runs the full query again on every text change. Any exception is logged and leaves the
     * previous list and count shown.
     */
    final Runnable rScreenLoad = new Runnable() {
        public void run() {
            try {

                ArrayList<Customer> alCustomers = new Customers().getCustomers(etFilter.getText().toString());

                TextView tv = findViewById(R.id.tvNumFound);
                // The singular is used only for exactly one: 1 gives "1 customer found.", and 0
                // gives "0 customers found.".
                tv.setText("" + alCustomers.size() + " " + (alCustomers.size() == 1 ? "customer" : "customers") + " found.");

                ListView lv = findViewById(R.id.itemList);
                CustomerAdapter adapter = new CustomerAdapter(context, R.layout.adapter_customer_items, alCustomers);
                lv.setAdapter(adapter);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        Customer c = (Customer) parent.getItemAtPosition(position);

                        // A null row is only logged; the result is still returned with a null
                        // "customer" extra.
                        if (c == null) {
                            Log.v("SELELCTED ", "c is null");

                        }

                        Intent i = new Intent();
                        i.putExtra("customer", c);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });

                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                Log.v("mainmenu", "error calculating sendlog items: " + e.getMessage());
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_search);



        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Customer Search");


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Set before the first rScreenLoad, which passes it to CustomerAdapter.
        context = this;

        lv = findViewById(R.id.itemList);
        etFilter = findViewById(R.id.etFilter);

        etFilter.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.post(rScreenLoad);
            }
        });

        // Initial load before any typing, using whatever text etFilter holds at that point.
        handler.post(rScreenLoad);

    }

}
