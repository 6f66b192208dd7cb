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
import com.altarix.Customers.Site;
import com.altarix.Customers.Sites;
import com.altarix.adapters.SiteAdapter;
import com.melretix.R;

import java.util.ArrayList;

/**
 * Lists the sites of the customer passed in the "customer" extra, filtered by site name; the
 * tapped site goes back to the caller as "site" with RESULT_OK.
 */
public class SiteSearchActivity extends AppCompatActivity {
    Handler handler = new Handler();
    EditText etFilter;
    Customer customer;

    private Context context;

    /**
     * Runs the site query for the current filter text and rebuilds the list.
     */
    final Runnable rScreenLoad = new Runnable() {
        public void run() {
            try {
                ArrayList<Site> alSites = new Sites().getSites(customer.getId(), etFilter.getText().toString());

                TextView tv = findViewById(R.id.tvNumFound);
                tv.setText("" + alSites.size() + " " + (alSites.size() == 1 ? "site" : "sites") + " found.");

                ListView lv = findViewById(R.id.itemList);
                SiteAdapter adapter = new SiteAdapter(context, R.layout.adapter_assettypes_items, alSites);
                lv.setAdapter(adapter);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent();
                        i.putExtra("site", (Site) parent.getItemAtPosition(position));
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
            } catch (Exception e) {
                Log.v("SiteSearch", "error listing sites: " + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Site Search");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        context = this;
        customer = (Customer) getIntent().getSerializableExtra("customer");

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

        handler.post(rScreenLoad);
    }
}
