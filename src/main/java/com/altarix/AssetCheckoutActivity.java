/*
 * Shows one asset, loaded through the "assetID" extra, and records it as checked out with a due
 * date, person responsible, location, condition and comments. onCreate posts rScreenLoad to the
 * main-thread handler, which loads the asset and fills the form through renderDefaultFields. The
 * loaded asset field is then shared by the condition spinner listener, the location result handler
 * and saveAsset. A barcode scan from the menu either swaps in the matching asset by posting
 * rScreenLoad again, or offers to create a new asset. saveAsset writes the columns to the local
 * assets row, hands an update request to AltaRix.httpComms and closes the screen.
 */
package com.altarix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.altarix.Assets.AssetConditions;
import com.altarix.Assets.AssetLocation;
import com.altarix.Assets.Assets;
import com.altarix.Assets.Condition;
import com.altarix.Customers.Customer;
import com.altarix.Customers.Site;
import com.altarix.adapters.AssetConditionAdapter;
import com.altarix.helpers.JSON;
import com.altarix.models.Assets.Asset;
import com.melretix.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class AssetCheckoutActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell results apart; the create screen opened
     * from showBarcodeNotFound is started under ACTION_SEARCH, for which onActivityResult has no
     * case.
     */
    private static final int SEARCH_LOCATION = 1;
    private static final int SCAN_BARCODE = 2;
    private static final int ACTION_SEARCH = 3;
    HashMap<String, String> tagMap = new HashMap<>();

    Handler handler = new Handler();
    private String barcodeID;
    private TextView tvAssetName;
    private TextView tvAssetDescription;
    private EditText etDateDue;
    private TextView etComments;
    private TextView tvAssetCode;
    private TextView tvAssetSerial;
    private EditText etLocation;
    private EditText etPerson;

    /**
     * Asset being checked out; null until rScreenLoad has run, and replaced when a scanned barcode
     * matches another asset. The spinner and location handlers change it in memory, and saveAsset
     * reads its tmpID, external id, location and condition from it.
     */
    private Asset asset;
    private String assetID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_checkout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Asset Check-out");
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
        assetID = intent.getStringExtra("assetID");

        // An empty id skips loading, so asset stays null and the form keeps its layout defaults.
        if (!assetID.equals("")) {
            // Posting defers the load until after onCreate returns, on the main thread, with the
            // layout already set for findViewById.
            handler.post(rScreenLoad);
        }
    }

    /**
     * Loads the asset for the current assetID and fills the form; also reused after a barcode
     * match. A null result closes the screen, and any exception is only logged, leaving the form
     * as it was.
     */
    final Runnable rScreenLoad = new Runnable() {

        public void run() {
            try {

                asset = new Assets().getAsset(assetID);

                if (asset == null) {
                    finish();
                } else {
                    renderDefaultFields(asset);
                }

            } catch (Exception e) {
                Log.v("mainmenu", "error calculating sendlog items: " + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.asset_checkout_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_asset_checkout_save) {
            // Both save items return true so the event counts as handled; only
            // action_asset_checkout_save does any work.
            saveAsset();
            return true;
        } else if (id == R.id.action_asset_save) {
            return true;
        } else if (id == R.id.action_asset_checkout_barcode) {
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            // With this request code the scan result comes back to onActivityResult under
            // SCAN_BARCODE rather than under the integrator's default code.
            scanIntegrator.setRequestCode(SCAN_BARCODE);
            scanIntegrator.initiateScan();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private static AlertDialog showDownloadDialog(final Activity activity, CharSequence title, CharSequence message, CharSequence button1String,
                                                  CharSequence button2String) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("https://downloads.example/android/BarcodeScanner3.6.apk");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });
        downloadDialog.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        return downloadDialog.show();
    }

    /**
     * Offers to create an asset for a barcode with no local match. The positive button opens
     * AssetCreateActivity with the barcode as the "barcodeID" extra, started for a result under
     * ACTION_SEARCH; "No" only dismisses.
     */
    private static AlertDialog showBarcodeNotFound(final Activity activity, final String barcode) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        dialog.setTitle("Asset not found");
        dialog.setMessage("The asset has not been found using barcode " + barcode + ".  Do you want to add this asset?");
        dialog.setPositiveButton("Yes, Add Asset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(activity, AssetCreateActivity.class);
                intent.putExtra("barcodeID", barcode);
                activity.startActivityForResult(intent, ACTION_SEARCH);
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        return dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case SEARCH_LOCATION:
                if (resultCode == RESULT_OK) {
                    // The picker returns the chosen location as a serializable extra; it changes
                    // the asset in memory only and reaches the database when saveAsset runs.
                    asset.setAssetLocation((AssetLocation) intent.getSerializableExtra("assetLocation"));
                    showLocation(asset.getAssetLocation());
                }
                break;
            case SCAN_BARCODE:
                if (resultCode == RESULT_OK) {
                    // SCAN_RESULT carries the decoded barcode text.
                    String contents = intent.getStringExtra("SCAN_RESULT");

                    Asset scannedAsset = new Assets().getByBarcode(contents);
                    if (scannedAsset == null) {
                        showBarcodeNotFound(this, contents);
                    } else {
                        // Switching assetID and posting rScreenLoad again re-renders code, serial,
                        // name, location and condition from the scanned asset; due date, person
                        // and comments keep what was typed.
                        this.assetID = scannedAsset.getAssetID();
                        this.handler.post(rScreenLoad);
                    }
                }
        }
    }

    /**
     * Looks up the form views and keeps them in fields that saveAsset reads, so saving depends on
     * this having run once.
     */
    private void renderDefaultFields(Asset asset) {

        tvAssetCode = findViewById(R.id.tvAssetCode);
        tvAssetCode.setText(asset.getAssetCode());

        tvAssetSerial = findViewById(R.id.tvAssetSerial);
        tvAssetSerial.setText(asset.getSerialNo());

        tvAssetName = findViewById(R.id.tvAssetName);
        tvAssetName.setText(asset.getAssetName());

        etDateDue = findViewById(R.id.etDueDate);
        setDateListeners(etDateDue);

        etPerson = findViewById(R.id.etPersonResponsible);

        // Also wires the location link, so tapping it opens the location picker.
        showLocation(this.asset.getAssetLocation());

        etLocation = findViewById(R.id.etLocation);
        // Free-text location, stored separately from the linked AssetLocation shown above it.
        etLocation.setText(asset.getLocation());

        etComments = findViewById(R.id.etComments);

        // The spinner starts on the asset's own condition and reports it through onItemSelected,
        // so the condition id stays as it was unless the user picks another.
        populateAssetConditionSpinner();

    }

    private void populateAssetConditionSpinner() {
        ArrayList<Condition> conditions = new AssetConditions().getConditions();

        Spinner spinner = findViewById(R.id.spCondition);
        if (spinner != null) {
            AssetConditionAdapter conditionAdapter = new AssetConditionAdapter(this,
                    R.layout.adapter_assettypes_items, conditions);
            spinner.setAdapter(conditionAdapter);
            conditionAdapter.notifyDataSetChanged();
            // When several conditions match, the last match wins; when none match, the spinner
            // stays on position 0 and that condition's id is what gets reported and stored.
            for (int i = 0; i < conditions.size(); i++)
                if (conditions.get(i).getId().equals(asset.getConditionID()))
                    spinner.setSelection(i);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    Condition condition = (Condition) adapterView.getItemAtPosition(i);
                    // Stored on the asset in memory; saveAsset copies it into the conditionID
                    // column.
                    asset.setConditionID(condition.getId());

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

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
        // OR-ing the underline flag leaves it set however many times this runs.
        tvLocationLink.setPaintFlags(tvLocationLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // A null location shows the prompt text and hides the customer and site rows.
        if (location != null) {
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
                Intent intent = new Intent(AssetCheckoutActivity.this, LocationListActivity.class);
                startActivityForResult(intent, SEARCH_LOCATION);
            }
        });
    }


    /**
     * Focus covers the tap that first moves focus into the field, and click covers taps while it
     * already has focus, so either way the picker opens.
     */
    private void setDateListeners(EditText et) {
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("setDateListener", "EditText clicked");
                openDatePickerDialog((EditText) view);
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    openDatePickerDialog((EditText) v);
                }

            }
        });

    }

    private void openDatePickerDialog(final EditText et) {
        // From the first opening on, the field takes no keyboard input, so its text comes from the
        // picker.
        et.setInputType(InputType.TYPE_NULL);
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months start at 0, hence the +1: day 5 with month index 2 becomes
                // "05-03-" followed by the year.
                et.setText(pad(day) + "-" + pad(month + 1) + "-" + year);
            }
        };

        // The picker always opens on today's date, not on a date already in the field.
        Calendar calendar = Calendar.getInstance();

        new DatePickerDialog(this, android.R.style.Theme_Material_Dialog, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Left-pads to two digits: 7 gives "07", 12 gives "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }


    /**
     * Updates the local asset row matched by tmpID, then queues the same values plus id and
     * checkout time, then closes. A SQLException shows a toast and keeps the screen open. Any
     * other exception shows the same toast, though the local row may already be updated.
     */
    public void saveAsset() {

        try {

            ArrayList<String[]> customFields;

            // The custom fields are a serialized list of String[] pairs under USER_CUSTOMFIELDS;
            // the default is a serialized empty list, so a missing key yields no entries, and an
            // IOException also falls back to empty.
            SharedPreferences appCfg = this.getSharedPreferences("CFG",
                    Context.MODE_PRIVATE);
            try {
                customFields = (ArrayList<String[]>) ObjectSerializer
                        .deserialize(appCfg.getString("USER_CUSTOMFIELDS",
                                ObjectSerializer.serialize(new ArrayList<String[]>())));
            } catch (IOException e) {
                // ignored, keep default
                customFields = new ArrayList<String[]>();
            }
            HashMap<String, String> customFieldsMap = new HashMap<String, String>();
            // Each pair is key at index 0 and value at index 1; a later duplicate key overwrites
            // the earlier value.
            for (int i = 0; i < customFields.size(); i++) {
                String[] keyVals = customFields.get(i);
                customFieldsMap.put(keyVals[0], keyVals[1]);
            }

            if (customFieldsMap.containsKey("#User.ID#")) {
                String userId = customFieldsMap.get("#User.ID#");
            }

            SQLiteDatabase db = AltaRix.sql.getDB();

            ContentValues cv = new ContentValues();

            AssetLocation assetLocation = asset.getAssetLocation();
            // With no linked location the column gets 0.
            if (assetLocation != null) {
                cv.put("locationID", assetLocation.getId());
            } else {
                cv.put("locationID", 0);
            }

            cv.put("location", etLocation.getText().toString());
            cv.put("isCheckedOut", "1");
            // Stored as the picker's dd-MM-yyyy text, or an empty string if no date was picked.
            cv.put("dueDate", etDateDue.getText().toString());
            cv.put("personResponsible", etPerson.getText().toString());
            cv.put("conditionID", asset.getConditionID());
            cv.put("comments", etComments.getText().toString());


            try {
                // Updates every row whose tmpID matches; res is the count of changed rows, and
                // with 0 the request below is still handed over.
                long res = db.update("assets", cv, "tmpID=?", new String[]{String.valueOf(asset.getTmpID())});

                Log.v("CHECKOUT", "res=" + res);

                // Added only after the local update, so id and checkoutDateTime go to the server
                // payload but not into the local row.
                cv.put("id", asset.getExternalID());

                // Checkout time in the device's default time zone with slashes, e.g. "09:05:03"
                // for 9:05:03, unlike the dashed dueDate text.
                cv.put("checkoutDateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));

                // Payload shape: "data" holds every column above as a JSON object, plus the
                // asset's tmpID at the top level.
                JSONObject params = new JSONObject();
                params.put("data", JSON.toJSONObject(cv));
                params.put("tmpID", asset.getTmpID());

                Log.v("SAVEASSET", params.toString());

                // Uses the boundary and cookie held by AltaRix.httpComms; finish runs right after
                // addRequest returns, without waiting on a server reply.
                HttpReq req = new HttpReq("updateAsset.phtml", params, "UpdateAsset", true, null,
                        AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie(), null);

                AltaRix.httpComms.addRequest(req);
                finish();

            } catch (SQLException exc) {
                // Leaves the screen open so the user can try again.
                Toast.makeText(this, "Unable to update asset", Toast.LENGTH_LONG).show();
                exc.printStackTrace();
            }

        } catch (Exception ex) {
            Toast.makeText(this, "Unable to update asset", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }
}
