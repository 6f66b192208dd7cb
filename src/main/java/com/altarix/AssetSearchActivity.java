/*
 * Collects asset search criteria, namely text, asset type and location, and returns them to the
 * caller. The type comes from the spinner listener into assetType, and the location from
 * LocationListActivity through onActivityResult into assetLocation. The search button builds a
 * fresh AssetSearchParams from the code text and those two fields, returns it as the
 * "assetSearchParams" extra with RESULT_OK and finishes.
 */
package com.altarix;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.altarix.Assets.AssetLocation;
import com.altarix.Assets.AssetSearchParams;
import com.altarix.Assets.AssetType;
import com.altarix.Assets.AssetTypes;
import com.altarix.Customers.Customer;
import com.altarix.Customers.Site;
import com.altarix.adapters.AssetTypeAdapter;
import com.melretix.R;

import java.util.ArrayList;

public class AssetSearchActivity extends AppCompatActivity {

    /**
     * Request code for the location picker, matched in onActivityResult.
     */
    private static final int SEARCH_LOCATION = 1;
    AssetSearchParams assetSearchParams;
    /**
     * Current spinner choice and picked location; both null until chosen, and read only when the
     * search button is tapped.
     */
    AssetType assetType = null;
    AssetLocation assetLocation = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case SEARCH_LOCATION:
                if (resultCode == RESULT_OK) {
                    // Replaces any earlier pick; a cancelled picker leaves the previous location
                    // in place.
                    assetLocation = (AssetLocation) intent.getSerializableExtra("assetLocation");
                    showLocation(assetLocation);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Search Assets");
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        assetSearchParams = (AssetSearchParams) intent.getSerializableExtra("assetSearchParams");

        populateAssetTypeSpinner();
        // Starts with the "Tap to Select" prompt and hidden customer and site rows, and wires the
        // link that opens the picker.
        showLocation(null);

        Button searchButton = findViewById(R.id.butSearch);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    EditText etAssetCode = findViewById(R.id.etAssetCode);
                    // A new params object on each tap, so only the values on screen now are
                    // returned.
                    AssetSearchParams params = new AssetSearchParams();
                    // Taken as typed; an empty field gives empty search text.
                    params.setSearchText(etAssetCode.getText().toString());

                    // The spinner reports its initial item on layout, so a type is set whenever
                    // the list has entries; the blank first entry means any type.
                    if (assetType != null && !assetType.getId().equals("")) {
                        params.setAssetType(assetType.getId());
                    }

                    // Left unset when no location was picked.
                    if (assetLocation != null) {
                        params.setAssetLocation(assetLocation);
                    }

                    Intent data = new Intent();
                    data.putExtra("assetSearchParams", params);
                    // Activity finished ok, return the data
                    setResult(RESULT_OK, data);

                    finish();

                }
            });
        }
    }


    /**
     * No item is preselected, so the spinner starts on position 0 and reports that item through
     * the listener.
     */
    private void populateAssetTypeSpinner() {
        ArrayList<AssetType> assetTypes = new AssetTypes().getAssetTypes();

        Spinner spinner = findViewById(R.id.spAssetType);
        AssetTypeAdapter assetTypeAdapter = new AssetTypeAdapter(this,
                R.layout.adapter_assettypes_items, assetTypes);
        spinner.setAdapter(assetTypeAdapter);
        assetTypeAdapter.notifyDataSetChanged();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Kept for the search button; a type with an empty id is treated as no type filter
                // there.
                assetType = (AssetType) adapterView.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }


    /**
     * Hides both the label and the link for a null customer; otherwise shows "accountNo name".
     */
    private void showCustomer(Customer customer) {
        TextView tvCustomerLink = findViewById(R.id.tvCustomerLink);
        if (customer == null) {
            findViewById(R.id.tvCustomer).setVisibility(View.GONE);
            tvCustomerLink.setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvCustomer).setVisibility(View.VISIBLE);
            tvCustomerLink.setVisibility(View.VISIBLE);
            tvCustomerLink.setText(customer.getAccountNo() + " " + customer.getName());
        }

    }

    /**
     * Same pattern as showCustomer, showing "name addr1" for a site.
     */
    private void showSite(Site site) {
        TextView tvSiteLink = findViewById(R.id.tvSiteLink);
        if (site == null) {
            findViewById(R.id.tvSite).setVisibility(View.GONE);
            tvSiteLink.setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvSite).setVisibility(View.VISIBLE);
            tvSiteLink.setVisibility(View.VISIBLE);
            tvSiteLink.setText(site.getName() + " " + site.getAddr1());
        }
    }

    private void showLocation(AssetLocation location) {
        final TextView tvLocationLink = findViewById(R.id.tvLocationLink);
        tvLocationLink.setPaintFlags(tvLocationLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // A location without a name is shown like no location at all: prompt text, customer and
        // site hidden.
        if (location != null && location.getName() != null) {
            showCustomer(location.getCustomer());
            showSite(location.getSite());
            tvLocationLink.setText(location.getName());

        } else {
            tvLocationLink.setText("Tap to Select");
            showCustomer(null);
            showSite(null);
        }
        // Attached on every call, replacing the previous listener on the same view.
        tvLocationLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AssetSearchActivity.this, LocationListActivity.class);
                startActivityForResult(intent, SEARCH_LOCATION);
            }
        });
    }


}
