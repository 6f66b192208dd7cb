/*
 * Lets the user create an asset location from a name, a scanned barcode, the device's current
 * coordinates and an optional customer and site. Barcode scanning, customer search and site search
 * each run as a child activity, and onActivityResult stores their results by request code. The
 * site picker stays blocked until a customer with a non-empty id is chosen, and a new customer
 * clears the site. Saving inserts a row locally and queues the same values for the server. It then
 * returns the new location to the caller and closes.
 */
package com.altarix;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.altarix.Assets.AssetLocation;
import com.altarix.Customers.Customer;
import com.altarix.Customers.Site;
import com.altarix.helpers.JSON;
import com.melretix.R;

import java.util.UUID;

import org.json.JSONObject;

public class LocationAddActivity extends AppCompatActivity {

    /**
     * Request codes passed to child activities. onActivityResult uses them to tell the results
     * apart.
     */
    private final static int SCAN_BARCODE = 1;
    private static final int SEARCH_CUSTOMER = 2;
    private static final int SEARCH_SITE = 3;

    /**
     * Set at the end of onCreate and used by getLocation for system services and dialogs.
     */
    Context context;

    Button butCheckPos;
    Button butClearPos;

    EditText etLocationName;
    EditText etBarcode;
    EditText etLat;
    EditText etLng;

    /**
     * Both start null, so the links first show "None". They are replaced only by results from the
     * search activities.
     */
    Customer customer = null;
    Site site = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_add);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Add Location");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        butCheckPos = this.findViewById(R.id.butCheckPos);

        butCheckPos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPosition();
            }
        });

        butClearPos = this.findViewById(R.id.butClearPos);

        butClearPos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clearPosition();
            }
        });

        Button butScan = this.findViewById(R.id.butScan);

        butScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getBarcode();
            }
        });

        Button butGPS = this.findViewById(R.id.butGPS);

        butGPS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getLocation();
            }
        });

        this.etLocationName = this.findViewById(R.id.etLocationName);
        this.etBarcode = this.findViewById(R.id.etLocationBarcode);
        this.etLat = this.findViewById(R.id.etLat);
        this.etLng = this.findViewById(R.id.etLng);

        // Draws the initial "None" labels and installs the click handlers that open the search
        // screens.
        showCustomer(customer);
        showSite(site);


        this.context = this;

    }

    private void getBarcode() {
        IntentIntegrator integrator = new IntentIntegrator(this);

        // The scan result comes back through onActivityResult under SCAN_BARCODE.
        integrator.setRequestCode(SCAN_BARCODE);
        integrator.initiateScan();
    }

    /**
     * Hides the view and clear buttons again; getLocation shows them only after it fills in
     * coordinates.
     */
    private void clearPosition() {
        this.etLat.setText("");
        this.etLng.setText("");

        this.butCheckPos.setVisibility(View.INVISIBLE);
        this.butClearPos.setVisibility(View.INVISIBLE);
    }


    private void showPosition() {
        // Builds a geo URI from the two fields, e.g. lat 51.5 and lng -0.12 give "geo:51.5,-0.12".
        String geoUri = String.format("geo:%s,%s", this.etLat.getText(), this.etLng.getText());
        Uri uri = Uri.parse(geoUri);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        // The maps app is started only if that package can handle the intent; otherwise the tap
        // does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    private void showCustomer(Customer customer) {
        TextView tvCustomerLink = this.findViewById(R.id.tvCustomerLink);
        tvCustomerLink.setPaintFlags(tvCustomerLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // A customer with an empty id is shown as "None", the same as no customer.
        if (customer == null)
            tvCustomerLink.setText("None");
        else if (customer.getId().equals(""))
            tvCustomerLink.setText("None");
        else
            tvCustomerLink.setText(customer.getAccountNo() + " " + customer.getName());

        tvCustomerLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LocationAddActivity.this, CustomerSearchActivity.class);
                startActivityForResult(intent, SEARCH_CUSTOMER);
            }
        });
    }

    private void showSite(Site site) {
        TextView tvSiteLink = this.findViewById(R.id.tvSiteLink);
        tvSiteLink.setPaintFlags(tvSiteLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // A site with an empty id is shown as "None", the same as no site.
        if (site == null)
            tvSiteLink.setText("None");
        else if (site.getId().equals(""))
            tvSiteLink.setText("None");
        else
            tvSiteLink.setText(site.getAddr1());

        tvSiteLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The site search needs a customer passed with it, so the search opens only when a
                // customer with a non-empty id is set.
                if (customer == null) {
                    Toast.makeText(LocationAddActivity.this, "Please select a customer first", Toast.LENGTH_LONG).show();
                } else if (customer.getId().equals("")) {
                    Toast.makeText(LocationAddActivity.this, "Please select a customer first", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(LocationAddActivity.this, SiteSearchActivity.class);
                    intent.putExtra("customer", customer);
                    startActivityForResult(intent, SEARCH_SITE);
                }
            }
        });
    }


    /**
     * Asks the LocationManager whether the GPS or network provider is enabled. If neither is, the
     * user is offered the location settings screen. Otherwise the latest coordinates from
     * AltaRix.gps are copied into the fields.
     */
    private void getLocation() {
        // Create an instance of AlertDialog.Builder.
        AlertDialog.Builder alertDialogBuilder;

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // If the provider check throws, both flags stay false and the settings dialog is shown.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gpsEnabled && !networkEnabled) {
            alertDialogBuilder = new AlertDialog.Builder(context);

            // Add the buttons.
            alertDialogBuilder.setMessage("GPS is not currently enabled. Tap 'Open Settings' to enable.").setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(intent);
                }
            }).setNegativeButton("Cancel", null).show();
        } else {
            Location l = AltaRix.gps.getCoords();

            // A latitude of exactly 0 is treated as no fix. The fields and the view and clear
            // buttons are then left unchanged.
            if (l.getLatitude() != 0) {
                this.etLat.setText(Double.toString(l.getLatitude()));
                this.etLng.setText(Double.toString(l.getLongitude()));

                this.butCheckPos.setVisibility(View.VISIBLE);
                this.butClearPos.setVisibility(View.VISIBLE);
            }
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Each result is applied only when resultCode is RESULT_OK; a cancelled child activity
        // leaves the form as it was.
        switch (requestCode) {
            case SCAN_BARCODE: {
                if (resultCode == RESULT_OK) {
                    String contents = intent.getStringExtra("SCAN_RESULT");

                    LocationAddActivity.this.etBarcode.setText(contents);
                }
                break;
            }

            case SEARCH_CUSTOMER: {
                if (resultCode == RESULT_OK) {
                    // The search screen returns the chosen customer as a serializable extra named
                    // "customer".
                    customer = (Customer) intent.getSerializableExtra("customer");
                    showCustomer(customer);
                    // a site belongs to one customer, so a new customer clears it
                    site = null;
                    showSite(site);
                }
                break;
            }

            case SEARCH_SITE: {
                if (resultCode == RESULT_OK) {
                    // The site arrives as the serializable extra "site" and replaces any earlier
                    // choice.
                    site = (Site) intent.getSerializableExtra("site");
                    showSite(site);
                }
                break;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.asset_location_add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_asset_save) {
            saveLocation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inserts the location into asset_locations under a random UUID tmpID and queues an
     * addAssetLocation request carrying the same values. It then hands an AssetLocation with that
     * id back to the caller. If any step throws, the trace is printed and the activity stays open.
     */
    private void saveLocation() {
        String tmpId = UUID.randomUUID().toString();

        try {

            SQLiteDatabase insertDB = AltaRix.sql.getDB();

            ContentValues cv = new ContentValues();

            // Without a chosen site, the row and the request carry siteID "0".
            String siteId = "0";
            if (site != null)
                siteId = site.getId();

            cv.put("tmpID", tmpId);
            cv.put("siteID", siteId);
            cv.put("name", this.etLocationName.getText().toString());
            cv.put("lat", this.etLat.getText().toString());
            cv.put("lng", this.etLng.getText().toString());
            cv.put("barcode", this.etBarcode.getText().toString());

            // The return value of insert is not checked, so the request is still queued and the
            // result still returned.
            insertDB.insert("asset_locations", null, cv);

            JSONObject jo = new JSONObject();
            // The request body is a JSON object whose "data" field holds the same columns as the
            // local row.
            jo.put("data", JSON.toJSONObject(cv));

            // send to server
            Log.v("SAVEASSET", jo.toString());

            HttpReq req = new HttpReq("addAssetLocation.phtml", jo, "AddAssetLocation", true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie(), null);
            AltaRix.httpComms.addRequest(req);

            // The returned object carries the temporary UUID as its id along with the chosen site,
            // customer, barcode and name.
            AssetLocation loc = new AssetLocation();
            loc.setId(tmpId);
            loc.setSite(site);
            loc.setCustomer(customer);
            loc.setBarcode(this.etBarcode.getText().toString());
            loc.setName(this.etLocationName.getText().toString());

            Intent intent = new Intent();
            intent.putExtra("assetLocation", loc);
            setResult(RESULT_OK, intent);

            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
