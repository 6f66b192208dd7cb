/*
 * Checks an asset back in. onCreate reads assetID from the intent and posts rScreenLoad. That step
 * loads the asset through Assets and fills the read-only fields, the location links and the
 * condition spinner; an asset that cannot be found closes the screen. A barcode scan from the menu
 * either reloads the screen with the matching asset or offers to create one. Tapping the location
 * link opens LocationListActivity, and the chosen AssetLocation replaces the asset's. saveAsset
 * writes check-in values to the local assets table, queues the same values for the server through
 * AltaRix.httpComms, and closes the screen.
 */
package com.altarix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class AssetCheckinActivity extends AppCompatActivity {
    /**
     * Request codes that route results in onActivityResult. ACTION_SEARCH is the code passed when
     * AssetCreateActivity is started from the not-found dialog.
     */
    private static final int SEARCH_LOCATION=1;
    private static final int SCAN_BARCODE=2;
    private static final int ACTION_SEARCH=3;
    private Asset asset;
    private String assetID;
    private String barcodeID;
    private TextView tvAssetCode,tvAssetSerial,tvAssetName,etComments;
    private EditText etDateDue,etLocation,etPerson;
    HashMap<String,String> tagMap = new HashMap<String,String>();

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread after the current call, such as onCreate, returns.
     */
    Handler handler = new Handler();
    final Runnable rScreenLoad = new Runnable() {
        public void run() {
            try {
                // Overwrites the shared asset field, which the spinner listener, location result
                // and saveAsset all read. Any exception is only logged, leaving the screen
                // unfilled.
                asset = new Assets().getAsset(assetID);
                if (asset == null) {
                    //Asset not found so close the screen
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
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_checkin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Asset Check-in");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Intent intent = getIntent();
        // The extra must be present; a null assetID makes equals throw NullPointerException.
        assetID = intent.getStringExtra("assetID");
        // An empty id skips the load, so the screen stays blank until a scan finds an asset.
        if(!assetID.equals("")) {
            // Posted rather than run at once, so the load runs after onCreate has set up the
            // content view and toolbar.
            handler.post(rScreenLoad);
        }
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.asset_checkout_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_asset_checkout_save) {
            // Writes the check-in and, when the write succeeds, closes the screen.
            saveAsset();
            return true;
        }
        if (id == R.id.action_asset_save) {
            return true;
        }
        if (id == R.id.action_asset_checkout_barcode) {
            //Scan for an asset to search by
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            // The custom request code makes the scanner's result arrive in onActivityResult as
            // SCAN_BARCODE, with the content in the SCAN_RESULT extra.
            scanIntegrator.setRequestCode(SCAN_BARCODE)
                    .initiateScan();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds and shows a two-button dialog. Yes opens an ACTION_VIEW intent for a fixed download
     * address; No only dismisses.
     */
    private static AlertDialog showDownloadDialog(final Activity activity, CharSequence stringTitle, CharSequence stringMessage,CharSequence stringButtonYes, CharSequence stringButtonNo) {
        AlertDialog.Builder dlgBuild = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        dlgBuild.setTitle(stringTitle);
        dlgBuild.setMessage(stringMessage);
        dlgBuild.setPositiveButton(stringButtonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                Uri uri = Uri.parse("http://downloads.example/android/BarcodeScanner3.6.apk");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });
        dlgBuild.setNegativeButton(stringButtonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        return dlgBuild.show();
    }
    /**
     * Static, so it works through the given activity. Yes starts AssetCreateActivity with the
     * scanned barcode for a result under ACTION_SEARCH; No only dismisses.
     */
    private static AlertDialog showBarcodeNotFound(final Activity activity, final String barcodeID){
        AlertDialog.Builder dlgBuild = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        dlgBuild.setTitle("Asset not found");
        dlgBuild.setMessage("The asset has not been found using barcode "+barcodeID+".  Do you want to add this asset?");
        dlgBuild.setPositiveButton("Yes, Add Asset", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
		Intent intent = new Intent(activity, AssetCreateActivity.class);
                    intent.putExtra("barcodeID", barcodeID);
		activity.startActivityForResult(intent,ACTION_SEARCH);
            }
        });
        dlgBuild.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {


            }
        });
	return dlgBuild.show();
    }
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode){
            case SCAN_BARCODE:
                // A cancelled scan or search leaves the screen unchanged.
                if(resultCode==RESULT_OK){
                    // Stored in the field as well, so the not-found dialog and any later use see
                    // the same barcode.
                    barcodeID=intent.getStringExtra("SCAN_RESULT");
                    Assets assets=new Assets();
                    Asset findAsset=assets.getByBarcode(barcodeID);

                    if(findAsset==null){
                        //Prompt user to add
                        showBarcodeNotFound(this,barcodeID);
                    }else{
                        //Asset has been found
                        assetID=findAsset.getAssetID();
                        // Loads the found asset the same way as at start-up, replacing the field
                        // values and resetting the condition spinner.
                        handler.post(rScreenLoad);
                    }
                }
                break;
            case SEARCH_LOCATION:
                // Needs asset to be loaded already; with no asset, setAssetLocation throws
                // NullPointerException.
                if(resultCode==RESULT_OK){
                    //Search for location was selected so fill out last location fields
                    asset.setAssetLocation((AssetLocation) intent.getSerializableExtra("assetLocation"));
                    showLocation(asset.getAssetLocation());
                }
                break;
        }
    }
    /**
     * Assigns etLocation and etComments, which saveAsset reads. Saving before any asset loads
     * would throw, and the outer catch would report that the update failed.
     */
    private void renderDefaultFields(Asset asset){
        tvAssetCode = findViewById(R.id.tvAssetCode);
        tvAssetCode.setText(asset.getAssetCode());
        tvAssetSerial = findViewById(R.id.tvAssetSerial);
        tvAssetSerial.setText(asset.getSerialNo());
        tvAssetName = findViewById(R.id.tvAssetName);
        tvAssetName.setText(asset.getAssetName());
        // Reads the field rather than the parameter; both are the same object when called from
        // rScreenLoad.
        showLocation(this.asset.getAssetLocation());
        etLocation=findViewById(R.id.etLocation);
        etLocation.setText(asset.getLocation());
        etComments=findViewById(R.id.etComments);
        populateAssetConditionSpinner();
    }
    private void populateAssetConditionSpinner() {
        AssetConditions assetConditions = new AssetConditions();
        ArrayList<Condition> conditions = assetConditions.getConditions();
        Spinner spCondition = findViewById(R.id.spCondition);

        AssetConditionAdapter adapter = new AssetConditionAdapter(this,
                R.layout.adapter_assettypes_items, conditions);
        spCondition.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Selects the entry whose id equals the asset's condition id. If none matches, the spinner
        // keeps the first entry the adapter selected.
        for (int i = 0; i < conditions.size(); i++)
            if (conditions.get(i).getId().equals(asset.getConditionID()))
                spCondition.setSelection(i);
        spCondition
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        Condition condition = (Condition) parent.getItemAtPosition(position);
                        // Keeps the asset's condition in step with the spinner, so saveAsset
                        // writes the choice the user sees.
                        asset.setConditionID(condition.getId());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

    }
    private void showCustomer(Customer customer){
        // With no customer, both the label and the link are hidden. Otherwise the link reads the
        // account number and name separated by a space.
        TextView tvCustomer = findViewById(R.id.tvCustomerLink);
        if(customer==null){
            findViewById(R.id.tvCustomer).setVisibility(View.GONE);
            tvCustomer.setVisibility(View.GONE);
        }else{
            findViewById(R.id.tvCustomer).setVisibility(View.VISIBLE);
            tvCustomer.setVisibility(View.VISIBLE);
            tvCustomer.setText(customer.getAccountNo()+" "+customer.getName());
        }
    }
    private void showSite(Site site){
        // Same pattern as showCustomer: a null site hides both views, and a present one shows its
        // name and first address line.
        TextView tvSite = findViewById(R.id.tvSiteLink);
        if(site==null){
            findViewById(R.id.tvSite).setVisibility(View.GONE);
            tvSite.setVisibility(View.GONE);
        }else{
            findViewById(R.id.tvSite).setVisibility(View.VISIBLE);
            tvSite.setVisibility(View.VISIBLE);
            tvSite.setText(site.getName()+" "+site.getAddr1());
        }
    }
    private void showLocation(AssetLocation assetLocation){
        TextView tvLoc = findViewById(R.id.tvLocationLink);
        // ORs in the underline flag so the text looks tappable. Repeated calls leave the flags
        // unchanged.
        tvLoc.setPaintFlags(tvLoc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // With no location, the link reads "Tap to Select" and the customer and site rows are
        // hidden.
        if(assetLocation!=null){
            showCustomer(assetLocation.getCustomer());
            showSite(assetLocation.getSite());
            tvLoc.setText(assetLocation.getName());
        }else{
            tvLoc.setText("Tap to Select");
            showCustomer(null);
            showSite(null);
        }

        // Replaces any earlier listener, so repeated calls still start only one search per tap.
        tvLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AssetCheckinActivity.this, LocationListActivity.class);
                startActivityForResult(intent,SEARCH_LOCATION);
            }
        });
    }

    /**
     * Set date listeners on the given field
     * @param et (EditText Object)
     */
    private void setDateListeners(EditText et) {
    /*
     * Open the date picker when the field is clicked
     */
        et.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("setDateListener","EditText clicked");
                openDatePickerDialog((EditText) v);
            }
        });
    /*
     * Open the date picker when the field gets focus
     */

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
            /*
             * Open the date picker dialog
             */
                    openDatePickerDialog((EditText) v);
                }
            }

        });
    }

    /**
     * Open the datePicker Dialog
     */
    private void openDatePickerDialog(final EditText et){
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Writes dd-MM-yyyy. monthOfYear counts from zero, so day 7 in month index 2
                // becomes "07-03-" followed by the year.
                et.setText(new StringBuilder().append(pad(dayOfMonth)).
                        append("-").append(pad(monthOfYear + 1)).
                        append("-").append(year));
            }
        };

        // The picker always opens on today's date, not on the date already in the field.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dpDialog=new DatePickerDialog(AssetCheckinActivity.this, R.style.DialogOrange, dateListener,
                calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dpDialog.show();
    }
    /**
     * Pads single digits to two characters: pad(7) gives "07" and pad(12) gives "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
    /**
     * Marks the asset checked in by clearing isCheckedOut, due date and person responsible. It
     * updates the local row by tmpID, then passes the update to AltaRix.httpComms.
     */
    public void saveAsset(){
        // Any failure outside the database update, including missing views or asset, lands in the
        // outer catch and shows the same failure toast.
        try {
            ArrayList<String[]> fields = null;
            //Load custom fields
            try {
                // Custom fields are stored in the CFG preferences as a serialized ArrayList of
                // String arrays. The default is a serialized empty list, and an IOException also
                // falls back to an empty list.
                fields = (ArrayList<String[]>) ObjectSerializer.deserialize(getSharedPreferences("CFG", MODE_PRIVATE).getString("USER_CUSTOMFIELDS", ObjectSerializer.serialize(new ArrayList<String[]>())));
            } catch (IOException e) {
                fields = new ArrayList<String[]>();
            }
            // Maps each field's first element to its second. A repeated key keeps the last value
            // read.
            HashMap<String, String> urlFields = new HashMap<String, String>();
            //Insert custom field values into map
            for (int i = 0; i < fields.size(); i++) {
                String[] keySet = fields.get(i);
                // Each entry needs at least two elements, or this throws and the outer catch ends
                // the save with a failure message.
                urlFields.put(keySet[0], keySet[1]);
            }
            String userID="";
            if(urlFields.containsKey("#User.ID#")){userID=urlFields.get("#User.ID#");}else{userID="";}
            SQLiteDatabase db = AltaRix.sql.getDB();
            ContentValues values = new ContentValues();
            AssetLocation assetLocation = this.asset.getAssetLocation();

            // Location 0 is written when the asset has no location selected.
            if(assetLocation!=null){
                values.put("locationID", assetLocation.getId());
            }else{
                values.put("locationID", 0);
            }
            values.put("location",etLocation.getText().toString());
            // Check-in values: the checked-out flag is cleared to "0", and the due date and person
            // responsible are emptied.
            values.put("isCheckedOut","0");
            values.put("dueDate","");
            values.put("personResponsible","");
            values.put("conditionID",asset.getConditionID());
            values.put("comments",etComments.getText().toString());

            try {
                //Update local database
                db.update("assets", values, "tmpID=?", new String[]{String.valueOf(asset.getTmpID())});

                // These two keys are added only after the local update, so the assets table never
                // gets them while the server payload carries the external id and an empty checkout
                // time.
                values.put("id",asset.getExternalID());
                values.put("checkoutDateTime","");
                JSONObject post = new JSONObject();

                // The payload holds the column values under "data" and the local tmpID at the top
                // level.
                post.put("data", JSON.toJSONObject(values));
                post.put("tmpID",this.asset.getTmpID());
                Log.v("SAVEASSET", post.toString());
                // The request targets updateAsset.phtml, using the boundary and cookie held by
                // AltaRix.httpComms, and is handed to its queue.
                HttpReq httpReq = new HttpReq("updateAsset.phtml", post, "UpdateAsset", true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie(), null);
                AltaRix.httpComms.addRequest(httpReq);
                // Reached only when both the local update and the queueing succeed. On failure,
                // the screen stays open with a toast.
                finish();
            } catch (SQLException e) {
                Toast.makeText(this, "Unable to update asset", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }catch (Exception e) {
            Toast.makeText(this, "Unable to update asset", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
