/*
 * A form screen that collects a new asset's details, writes them as one row to the local assets
 * table, and queues the same data to the server. It starts from a blank asset of type "0" named
 * "General". It then fills the standard fields, the general custom fields and the type-specific
 * custom fields. The asset type, status and service period spinners and the location picker store
 * their choices on the shared asset object, while typed values stay in the EditTexts until
 * saveAsset reads both. alCustomViews holds every custom control that is on screen, and saving
 * reads their values back by walking that list.
 */
package com.altarix;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.altarix.Assets.AssetLabel;
import com.altarix.Assets.AssetLabels;
import com.altarix.Assets.AssetLocation;
import com.altarix.Assets.AssetStatuses;
import com.altarix.Assets.AssetType;
import com.altarix.Assets.AssetTypes;
import com.altarix.Assets.ServicePeriodType;
import com.altarix.Assets.ServicePeriodTypes;
import com.altarix.CustomFields.ControlFactory;
import com.altarix.CustomFields.CustomField;
import com.altarix.CustomFields.CustomFieldSearchParams;
import com.altarix.CustomFields.CustomFields;
import com.altarix.Customers.Customer;
import com.altarix.Customers.Site;
import com.altarix.adapters.AssetStatusAdapter;
import com.altarix.adapters.AssetTypeAdapter;
import com.altarix.adapters.ServicePeriodTypeAdapter;
import com.altarix.helpers.JSON;
import com.altarix.models.Assets.Asset;
import com.altarix.models.Assets.AssetStatus;
import com.melretix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds one unsaved asset and the widgets that edit it; it shows no existing record and saves only
 * through the toolbar save action.
 */
public class AssetCreateActivity extends AppCompatActivity {
    /**
     * The draft asset built in rScreenLoad; the spinner and location callbacks write their
     * selections here, and saveAsset reads type, status, location and service period type from it.
     */
    private Asset asset;
    private String assetID;
    /**
     * Barcode passed in through the "barcodeID" intent extra, or "" when the caller gave none; it
     * pre-fills the barcode field.
     */
    private String barcodeID;
    /**
     * Standard input fields, bound in renderDefaultFields; saveAsset reads them directly, so that
     * method must have run before a save.
     */
    private EditText etAssetCode,etAssetSerial,etAssetBarcode,etAssetName,etAssetDescription,etAssetQuantity,
            etLocation,etDatePurchased,etInstallDate,etDecommissionDate,etWarrentyStartDate,etWarrentyEndDate,
            etLabourWarrentyStartDate,etLabourWarrentyEndDate,etLastServiceDate,etPrice,etDecommissionPrice,etServicePeriod;
    private Spinner spAssetStatus,spServicePeriodType;
    /**
     * Request codes given to startActivityForResult and the scanner; onActivityResult only handles
     * SEARCH_LOCATION and SCAN_BARCODE.
     */
    private static final int SEARCH_CUSTOMER = 1;
    private static final int SEARCH_SITE = 2;
    private static final int SEARCH_LOCATION = 3;
    private static final int SCAN_BARCODE = 4;

    /**
     * Passed unchanged to ControlFactory.build for every custom control that is built.
     */
    HashMap<String,String> tagMap = new HashMap<String, String>();
    /**
     * Created on the main thread, so posted work runs on the UI thread after the current message
     * finishes.
     */
    Handler handler = new Handler();
    /**
     * Builds the form once onCreate has returned; any exception is logged and leaves a partly
     * filled screen rather than closing the activity.
     */
    final Runnable rScreenLoad = new Runnable() {
        public void run(){
            try {
                // The draft starts as type "0", which renderCustom treats as having no
                // type-specific fields.
                AssetType assetType = new AssetType();
                assetType.setId("0");
                assetType.setName("General");
                asset = new Asset();
                asset.setAssetType(assetType);
                if (asset == null) {

                    finish();

                } else {

                    // Order matters: renderDefaultFields binds the EditTexts and spinners first,
                    // then the general block and the type block are inflated into their own
                    // containers.
                    renderDefaultFields(asset);
                    renderGeneral();
                    renderCustom(asset);

                }
            } catch(Exception e) {
                Log.v("mainmenu","error calculating sendlog items: "+e.getMessage());
                e.printStackTrace();
            }
        }
    };
    /**
     * Every custom control currently shown, from both the general and the type-specific
     * containers; each control's tag is its CustomField, which saveAsset needs to name the stored
     * value.
     */
    private ArrayList<View> alCustomViews = new ArrayList<View>();
    /**
     * Looks up and fills each standard field from the asset, builds the two spinners, wires the
     * date pickers and buttons, and finally applies any configured label overrides.
     */
    private void renderDefaultFields(Asset theAsset) {
        etAssetCode = findViewById(R.id.etAssetCode);
        etAssetSerial = findViewById(R.id.etAssetSerial);
        etAssetBarcode = findViewById(R.id.etAssetBarcode);
        // Uses the intent's barcode instead of anything on the asset, so a scan that opened this
        // screen carries over.
        etAssetBarcode.setText(barcodeID);

        etAssetName = findViewById(R.id.etAssetName);
        etAssetName.setText(theAsset.getAssetName());

        etAssetDescription = findViewById(R.id.etAssetDescription);
        etAssetDescription.setText(theAsset.getAssetDescription());

        // The type spinner callback can call renderCustom and renderStatusDropdown, so this runs
        // only after asset has been created.
        populateAssetTypeSpinner();
        populateServicePeriodTypeSpinner();

        etPrice = findViewById(R.id.etAssetPrice);
        etPrice.setText(theAsset.getPrice());

        etAssetQuantity = findViewById(R.id.etAssetQuantity);
        // Quantity is an int on the asset and is converted to text; saveAsset stores the field's
        // text, not a parsed number.
        etAssetQuantity.setText(Integer.toString(theAsset.getAssetQuantity()));

        etAssetDescription = findViewById(R.id.etAssetDescription);
        etAssetDescription.setText(theAsset.getAssetDescription());

        etDatePurchased = findViewById(R.id.etDatePurchased);
        etDatePurchased.setText(theAsset.getDatePurchased());
        setDateListeners(etDatePurchased);

        // Reads the location from the activity's asset field rather than the parameter; in
        // rScreenLoad they are the same object, which has no location yet, so the link shows "Tap
        // to Select".
        showLocation(this.asset.getAssetLocation());

        // This free-text location and the picked AssetLocation are separate; saveAsset uses the
        // picked location's id only when this text is blank.
        etLocation = findViewById(R.id.etLocation);
        etLocation.setText(theAsset.getLocation());

        etInstallDate = findViewById(R.id.etInstallDate);
        etInstallDate.setText(theAsset.getInstallDate());
        setDateListeners(etInstallDate);

        etWarrentyStartDate = findViewById(R.id.etWarrentyStartDate);
        etWarrentyStartDate.setText(theAsset.getWarrantyStartDate());
        setDateListeners(etWarrentyStartDate);

        etWarrentyEndDate = findViewById(R.id.etWarrentyEndDate);
        etWarrentyEndDate.setText(theAsset.getWarrantyEndDate());
        setDateListeners(etWarrentyEndDate);

        etLabourWarrentyStartDate = findViewById(R.id.etLabourWarrentyStartDate);
        etLabourWarrentyStartDate.setText(theAsset.getLabourWarrantyStartDate());
        setDateListeners(etLabourWarrentyStartDate);

        etLabourWarrentyEndDate = findViewById(R.id.etLabourWarrentyEndDate);
        etLabourWarrentyEndDate.setText(theAsset.getLabourWarrantyEndDate());
        setDateListeners(etLabourWarrentyEndDate);

        etDecommissionDate = findViewById(R.id.etDecommissionDate);
        etDecommissionDate.setText(theAsset.getDecommissionDate());
        setDateListeners(etDecommissionDate);

        // Starts the barcode scanner; its result comes back through onActivityResult under
        // SCAN_BARCODE.
        Button butScan = findViewById(R.id.butScan);
        butScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBarcode();

            }
        });

        // Copies whatever is in the serial field into the barcode field, replacing its content.
        Button butCopySerial = findViewById(R.id.butCopySerial);
        butCopySerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAssetBarcode.setText(etAssetSerial.getText().toString());

            }
        });


        etLastServiceDate = findViewById(R.id.etLastServiceDate);
        etLastServiceDate.setText(theAsset.getLastServiceDate());
        setDateListeners(etLastServiceDate);

        etServicePeriod = findViewById(R.id.etServicePeriod);
        // Service period always starts empty, whatever the asset holds; only the period type comes
        // from the spinner.
        etServicePeriod.setText("");

        etDecommissionPrice = findViewById(R.id.etDecommissionPrice);
        etDecommissionPrice.setText(theAsset.getDecommissionPrice());

        // Runs after every standard field exists, because it finds views by tag under
        // assetDetailsRoot.
        updateLabels();
    }
    /**
     * A null customer hides both the heading and the link; otherwise the link shows the account
     * number and name separated by a space.
     */
    private void showCustomer(Customer customer) {
        TextView tvCustomer = findViewById(R.id.tvCustomerLink);
        if (customer==null) {
            findViewById(R.id.tvCustomer).setVisibility(View.GONE);
            tvCustomer.setVisibility(View.GONE);

        } else {
            findViewById(R.id.tvCustomer).setVisibility(View.VISIBLE);
            tvCustomer.setVisibility(View.VISIBLE);
            tvCustomer.setText(customer.getAccountNo() + " " + customer.getName());
        }
    }

    /**
     * A null site hides both views; a non-null site always shows its link text (name plus first
     * address line), but the heading is shown only when the name is non-empty.
     */
    private void showSite(Site site) {
        TextView tvSite = findViewById(R.id.tvSiteLink);
        if (site==null) {
            findViewById(R.id.tvSite).setVisibility(View.GONE);
            tvSite.setVisibility(View.GONE);
        } else {
            // Both a null name and "" count as no name; the null check must come first to avoid
            // calling equals on null.
            if(site.getName()!=null && !site.getName().equals("")) {
                findViewById(R.id.tvSite).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.tvSite).setVisibility(View.GONE);
            }
            tvSite.setVisibility(View.VISIBLE);

            tvSite.setText(site.getName() + " " + site.getAddr1());
        }



    }
    /**
     * Draws the underlined location link and the customer and site rows taken from the location; a
     * null location clears both rows and shows the prompt text.
     */
    private void showLocation(AssetLocation assetLocation) {
        TextView tvLocation = findViewById(R.id.tvLocationLink);
        // ORs in the underline flag so other paint flags already set are kept.
        tvLocation.setPaintFlags(tvLocation.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        if(assetLocation != null) {
            showCustomer(assetLocation.getCustomer());

            showSite(assetLocation.getSite());

            tvLocation.setText(assetLocation.getName());
        } else {
            tvLocation.setText("Tap to Select");
            showCustomer(null);

            showSite(null);
        }

        // Each call installs a fresh listener, replacing the previous one; the pick comes back in
        // onActivityResult under SEARCH_LOCATION.
        tvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AssetCreateActivity.this,LocationListActivity.class);
                startActivityForResult(intent, SEARCH_LOCATION);
            }
        });

    }

    /**
     * Fills the type spinner from AssetTypes and selects the entry matching the asset's current
     * type.
     */
    private void populateAssetTypeSpinner() {
        ArrayList<AssetType> assetTypes = new AssetTypes().getAssetTypes();

        Spinner spAssetType = findViewById(R.id.spAssetType);

        AssetTypeAdapter adapter = new AssetTypeAdapter(this, R.layout.adapter_assettypes_items, assetTypes);
        spAssetType.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // A chosen type with a non-empty id becomes the asset's type, then the type-specific
        // fields and the status list are rebuilt for it.
        spAssetType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AssetType assetType = (AssetType) parent.getItemAtPosition(position);
                if (assetType != null) {
                    // An entry with id "" is skipped, leaving the asset's type, custom fields and
                    // statuses unchanged.
                    if (assetType.getId().equals("")) {

                    } else {
                        asset.setAssetType(assetType);
                        renderCustom(asset);

                        // The status lookup takes a numeric id, so an id that is not a whole
                        // number throws here, outside the try in renderStatusDropdown.
                        int assetTypeId = Integer.parseInt(assetType.getId());
                        renderStatusDropdown(assetTypeId);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });
        // getPosition finds the entry by the adapter's equality test, so it depends on how
        // AssetType defines equals; a miss returns -1.
        int spinnerPosition=adapter.getPosition(asset.getAssetType());


        spAssetType.setSelection(spinnerPosition);
    }
    /**
     * Fills the service period spinner; each selection stores only the chosen entry's type value
     * on the asset, which saveAsset writes as servicePeriodType.
     */
    private void populateServicePeriodTypeSpinner(){
        ArrayList<ServicePeriodType> servicePeriodTypes = new ServicePeriodTypes().getTypes();

        spServicePeriodType = findViewById(R.id.spServicePeriodType);
        ServicePeriodTypeAdapter servicePeriodTypeAdapter = new ServicePeriodTypeAdapter(this, R.layout.adapter_assettypes_items, servicePeriodTypes);
        spServicePeriodType.setAdapter(servicePeriodTypeAdapter);
        servicePeriodTypeAdapter.notifyDataSetChanged();

        // The selected item is cast and used without a null check.
        spServicePeriodType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ServicePeriodType servicePeriodType = (ServicePeriodType) parent.getItemAtPosition(position);
                asset.setServicePeriodType(servicePeriodType.getType());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Replaces the status spinner's adapter with the statuses for one asset type id; each call
     * attaches a new adapter, so statuses from a previous type are discarded.
     */
    private void renderStatusDropdown(int assetTypeID) {


        try {
            // A NumberFormatException raised while building this list is swallowed, leaving the
            // status spinner as it was.
            ArrayList<AssetStatus> statuses = new AssetStatuses().getAssetStatuses(assetTypeID);

            spAssetStatus = findViewById(R.id.spAssetStatus);
            AssetStatusAdapter adapter = new AssetStatusAdapter(this, R.layout.adapter_assettypes_items, statuses);
            spAssetStatus.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The chosen status is kept on the asset, which saveAsset reads.
            spAssetStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    asset.setAssetStatus((AssetStatus) parent.getItemAtPosition(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        } catch (NumberFormatException e) {

        }
    }

    /**
     * Shows the custom fields defined for assets with type id "0", which apply to every asset, in
     * the general container.
     */
    private void renderGeneral() {
        CustomFieldSearchParams customFieldSearchParams = new CustomFieldSearchParams();
        customFieldSearchParams.setCustomFieldType("Asset");
        // "0" is the same id renderCustom treats as no specific type, so general fields and type
        // fields never share a container.
        customFieldSearchParams.setTypeID("0");

        ArrayList<CustomField> alAssetFields = new CustomFields().getFields(customFieldSearchParams);
        renderCustomFields(R.id.groupCustomGeneral, "0", alAssetFields);
    }
    /**
     * Shows the fields for the asset's current type; type "0" has no own block, because its fields
     * are the general ones.
     */
    private void renderCustom(Asset theAsset) {
        AssetType at = theAsset.getAssetType();
        // Compares the id string, so a type whose id is "0" always takes the else branch.
        if (!at.getId().equals("0")) {

            CustomFieldSearchParams customFieldSearchParams = new CustomFieldSearchParams();
            customFieldSearchParams.setCustomFieldType("Asset");
            customFieldSearchParams.setTypeID(at.getId());

            ArrayList<CustomField> alAssetFields = new CustomFields().getFields(customFieldSearchParams);
            renderCustomFields(R.id.groupCustom, at.getId(), alAssetFields);

        } else {
            // Clears the controls of a type chosen before.
            renderCustomFields(R.id.groupCustom, "0", new ArrayList<CustomField>());
            LinearLayout container = findViewById(R.id.groupCustom);
            container.setVisibility(View.GONE);
        }
    }
    /**
     * Rebuilds one container: removes its old controls from alCustomViews, clears it, then
     * inflates a labelled row per field and registers each new control. Controls in other
     * containers stay in alCustomViews, so changing type keeps the general fields saved.
     */
    private void renderCustomFields(int linearLayoutID, String typeID, ArrayList<CustomField> alAssetFields) {

        LinearLayout llCustomFields = findViewById(linearLayoutID);
        // The controls being removed are no longer saved.
        for (int i = 0; i < llCustomFields.getChildCount(); i++)
            alCustomViews.remove(((LinearLayout) llCustomFields.getChildAt(i).findViewById(R.id.control)).getChildAt(0));
        llCustomFields.removeAllViews();
        // An empty list leaves the container cleared and hidden.
        if (alAssetFields.size() > 0) {

            ControlFactory cFactory = new ControlFactory();

            // Each row is inflated from asset_control_question; its "control" LinearLayout
            // receives the built widget at index 0, which the removal loop above relies on.
            for(int i=0; i<alAssetFields.size(); i++) {
                CustomField customField = alAssetFields.get(i);
                LayoutInflater vi = LayoutInflater.from(this);

                View view = vi.inflate(R.layout.asset_control_question, null);
                TextView label = view.findViewById(R.id.label);
                label.setText(customField.getLabel());

                // ControlFactory chooses the widget kind for the field; saveAsset later handles
                // EditText, Spinner, RadioGroup and LinearLayout of CheckBoxes.
                View control = cFactory.build(this, customField,tagMap);
                LinearLayout llControl = view.findViewById(R.id.control);
                llControl.addView(control);

                // Registers the control itself, not the row, so saveAsset can read its value and
                // CustomField tag directly.
                alCustomViews.add(control);
                llCustomFields.addView(view);


            }
            llCustomFields.setVisibility(View.VISIBLE);

        } else {
            llCustomFields.setVisibility(View.GONE);
        }
    }
    /**
     * Applies configured label overrides: for each entry with a non-empty key and label, the view
     * tagged with the field id gets the label text, and a view tagged with the field id plus
     * "Input" gets the default value.
     */
    private void updateLabels() {
        View root = findViewById(R.id.assetDetailsRoot);
        HashMap<String, AssetLabel> hmLabels = new AssetLabels().getAssetLabels();
        if (hmLabels.size() > 0) {
            Iterator<Map.Entry<String, AssetLabel>> it = hmLabels.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<String, AssetLabel> pair = it.next();
                // An entry with an empty key is skipped but still removed from the map by
                // it.remove() below.
                if (!pair.getKey().equals("")) {
                    AssetLabel hLabel = pair.getValue();

                    if (!hLabel.getLabel().equals("")) {
                        // The matched view is cast to TextView outside the try, so a tagged view
                        // of another type would throw out of this method.
                        View label = root.findViewWithTag(hLabel.getFieldID());
                        if (label != null) {
                            ((TextView) label).setText(hLabel.getLabel());

                        }
                        // Only the input lookup is guarded; a tagged view that is not an
                        // AppCompatEditText fails the cast and is just logged.
                        try {
                            View inputField = root.findViewWithTag(hLabel.getFieldID() + "Input");
                            if (inputField != null) {

                                ((AppCompatEditText) inputField).setText(hLabel.getDefaultVal());

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Removes every visited entry, so the map returned by getAssetLabels is empty
                // afterwards.
                it.remove();
            }
        }
    }
    /**
     * Sets up the toolbar with a back arrow that closes the screen without saving, reads the
     * optional barcode, then posts rScreenLoad instead of building the form inline.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_add);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Add Asset");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssetCreateActivity.this.finish();
            }
        });

        // getStringExtra returns null when the extra is absent; it is turned into "" so setText
        // and saveAsset get text.
        barcodeID = this.getIntent().getStringExtra("barcodeID");
        if(barcodeID==null ) {barcodeID="";}
        // The form is built after onCreate returns, on the same thread.
        handler.post(rScreenLoad);


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.asset_view_menu, menu);
        return true;
    }

    /**
     * Only the save action is handled here; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_asset_save) {
            saveAsset();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both a click and gaining focus open the date dialog, so the field is reached by tapping or
     * by moving focus into it.
     */
    private void setDateListeners(EditText editText) {
        // clickListener

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("setDateListener", "EditText clicked");
                openDatePickerDialog((EditText) v);

            }
        });

        // focus listener
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    openDatePickerDialog((EditText) v);
                }
            }
        });
    }

    /**
     * Opens a date dialog that starts at today's date, not at the field's current text, and writes
     * the chosen date into the field as day/month/year.
     */
    private void openDatePickerDialog(EditText et) {
        // TYPE_NULL makes the field non-editable as text, so its value comes from the dialog.
        et.setInputType(InputType.TYPE_NULL);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's month is zero-based, hence month + 1: day 5 with month index 2
                // gives "05/03/" followed by the four-digit year.
                et.setText(
                        new StringBuilder()
                                .append(pad(day)).append("/")
                                .append(pad(month + 1)).append("/")
                                .append(year));
            }
        };
        // The dialog starts on the device's current date in the default time zone.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, android.R.style.Theme_Material_Dialog, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Left-pads a value under 10 to two digits: 7 gives "07", 12 gives "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Results other than RESULT_OK are ignored, so cancelling a pick or a scan leaves the form
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SEARCH_LOCATION:
                if (resultCode == RESULT_OK) {
                    // The picker returns the location as a Serializable extra named
                    // "assetLocation"; it is stored on the asset, and showLocation redraws the
                    // link and the customer and site rows.
                    this.asset.setAssetLocation((AssetLocation) data.getSerializableExtra("assetLocation"));
                    showLocation(this.asset.getAssetLocation());
                }
                break;
            case SCAN_BARCODE:
                if(resultCode==RESULT_OK) {
                    // "SCAN_RESULT" is the extra the ZXing scanner uses for the decoded text; it
                    // overwrites the barcode field.
                    String contents = data.getStringExtra("SCAN_RESULT");
                    if(etAssetBarcode!=null) {
                        etAssetBarcode.setText(contents);
                    }


                }
                break;
        }

    }
    /**
     * Validates the form, inserts the asset, stores each custom field value in custom_data, queues
     * an addAsset request, then returns RESULT_OK and closes. Any failed check shows a toast and
     * returns with the screen still open.
     */
    public void saveAsset() {


        // One fresh UUID serves as the asset's tmpID, as apptID on each of its custom_data rows,
        // and as tmpID in the queued request, tying the three together.
        String randomID = UUID.randomUUID().toString();

        try {
            ArrayList<String[]> user_attributes;
            try {
                // The user attributes are a serialized list of two-item string arrays in the "CFG"
                // preferences; the default is a serialized empty list, and an IOException also
                // falls back to an empty list.
                user_attributes = (ArrayList<String[]>) ObjectSerializer.deserialize(getSharedPreferences("CFG", MODE_PRIVATE).getString("USER_CUSTOMFIELDS", ObjectSerializer.serialize(new ArrayList<String[]>())));
            } catch (IOException e) {
                user_attributes = new ArrayList<String[]>();
            }
            // Each pair becomes key element 0 to value element 1; a later duplicate key overwrites
            // an earlier one.
            HashMap<String, String> hmAttributes = new HashMap<String, String>();
            for (int i = 0; i < user_attributes.size(); i++) {
                String[] attrData = user_attributes.get(i);
                hmAttributes.put(attrData[0], attrData[1]);
            }
            // createdBy is "0" when the attributes hold no "#User.ID#" entry.
            String userID = "0";
            if (hmAttributes.containsKey("#User.ID#")) {
                userID = hmAttributes.get("#User.ID#");
            }



            // Uses the app-wide database from AltaRix.sql for both the uniqueness checks and the
            // inserts.
            SQLiteDatabase db = AltaRix.sql.getDB();

            // An asset code is required; text of only spaces counts as empty because of trim.
            if (etAssetCode.getText().toString().trim().equals("")) {
                Toast.makeText(this, "Please enter an asset code ", Toast.LENGTH_LONG).show();

                return;
            } else {
                // The duplicate check queries the code as typed, untrimmed, so "A1" and " A1" are
                // treated as different codes.
                Cursor assetCodeCheck = db.rawQuery("select id from assets where assetCode=?", new String[]{etAssetCode.getText().toString()});
                if(assetCodeCheck.getCount()>0) {
                    Toast.makeText(this, "Asset code "+etAssetCode.getText().toString()+" already exists", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Serial and barcode are optional; they are checked for duplicates only when
            // non-blank, so several assets may all have an empty serial or barcode.
            if (!etAssetSerial.getText().toString().trim().equals("")) {
                Cursor assetSerialCheck = db.rawQuery("select id from assets where serialNo=?", new String[]{etAssetSerial.getText().toString()});
                if(assetSerialCheck.getCount()>0) {
                    Toast.makeText(this, "Asset serial "+etAssetSerial.getText().toString()+" already exists", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (!etAssetBarcode.getText().toString().trim().equals("")) {
                Cursor assetBarcodeCheck = db.rawQuery("select id from assets where barcode=?", new String[]{etAssetBarcode.getText().toString()});
                if(assetBarcodeCheck.getCount()>0) {
                    Toast.makeText(this, "Asset barcode "+etAssetBarcode.getText().toString()+" already exists", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            //insert asset
            ContentValues assetData = new ContentValues();
            // Columns are named to match the assets table; every text field is stored as the raw
            // string shown, including dates in day/month/year form.
            assetData.put("tmpID",randomID);
            assetData.put("createdBy",userID);
            assetData.put("assetCode",etAssetCode.getText().toString());
            assetData.put("assetName",etAssetName.getText().toString());
            assetData.put("assetDescription",etAssetDescription.getText().toString());
            assetData.put("serialNo",etAssetSerial.getText().toString());
            assetData.put("barcode",etAssetBarcode.getText().toString());
            assetData.put("datePurchased",etDatePurchased.getText().toString());
            assetData.put("assetQuantity",etAssetQuantity.getText().toString());
            assetData.put("price",etPrice.getText().toString());
            assetData.put("location",etLocation.getText().toString());
            // When the free-text location is blank the picked location's id is stored, or 0 if
            // none was picked; when text is typed, locationID is 0 even if a location was also
            // picked.
            if(etLocation.getText().toString().trim().equals("")) {
                AssetLocation aLocation = this.asset.getAssetLocation();
                if (aLocation != null) {
                    assetData.put("locationID", aLocation.getId());
                } else {
                    assetData.put("locationID", 0);
                }
            } else {
                assetData.put("locationID", 0);
            }
            // categoryID comes from the spinner's type, which is "0" (General) until another type
            // is selected.
            AssetType aType = asset.getAssetType();
            if(aType!=null) {
                assetData.put("categoryID", aType.getId());
            } else {
                assetData.put("categoryID", 0);
            }
            // statusID is the status picked in the status spinner, kept on the asset; 0 when the
            // asset holds no status.
            AssetStatus aStatus = asset.getAssetStatus();
            if(aStatus!=null) {
                assetData.put("statusID", aStatus.getId());
            } else {
                assetData.put("statusID", 0);
            }
            assetData.put("installDate",etInstallDate.getText().toString());
            assetData.put("decommissionDate",etDecommissionDate.getText().toString());
            assetData.put("decommissionPrice",etDecommissionPrice.getText().toString());
            assetData.put("warrantyStartDate",etWarrentyStartDate.getText().toString());
            assetData.put("warrantyEndDate",etWarrentyEndDate.getText().toString());
            assetData.put("labourWarrantyStartDate",etLabourWarrentyStartDate.getText().toString());
            assetData.put("labourWarrantyEndDate",etLabourWarrentyEndDate.getText().toString());
            assetData.put("lastServiceDate",etLastServiceDate.getText().toString());
            assetData.put("servicePeriod",etServicePeriod.getText().toString());
            assetData.put("servicePeriodType", asset.getServicePeriodType());
            try {

                // insertOrThrow throws SQLException on failure, which skips the custom values and
                // the request and shows the error toast below.
                db.insertOrThrow("assets", null, assetData);
                    // The request body reuses the same column values as the insert, with custom
                    // values added under their own keys.
                    JSONObject postData = new JSONObject();
                    JSONObject aData = JSON.toJSONObject(assetData);
                    //save custom
                    for(int i=0; i<alCustomViews.size(); i++) {
                        String sData = "";
                        // Each registered custom control is read according to its widget type; a
                        // control without a CustomField tag is skipped.
                        View v = alCustomViews.get(i);
                        // The CustomField tag supplies both the custom_data tag name and the JSON
                        // key.
                        CustomField cf = (CustomField)v.getTag();
                        if(cf!=null) {
                            // A Spinner contributes its selected item's toString; a RadioGroup
                            // with nothing checked contributes "".
                            if(v instanceof EditText) {
                                sData = ((EditText)v).getText().toString();
                            } else if(v instanceof Spinner) {
                                sData = ((Spinner)v).getSelectedItem().toString();
                            } else if(v instanceof RadioGroup) {
                                // Resolves the checked id to the child button to read its label.
                                RadioGroup rg = (RadioGroup)v;
                                int selectedId = rg.getCheckedRadioButtonId();
                                if(selectedId != -1) {
                                    View selectedView = rg.findViewById(selectedId);
                                    int radioButtonID = rg.indexOfChild(selectedView);
                                    RadioButton btn = (RadioButton)rg.getChildAt(radioButtonID);
                                    sData = btn.getText().toString();
                                }
                            } else if(v instanceof LinearLayout) {
                                // A LinearLayout is read as a column of CheckBoxes; each checked
                                // box adds its text plus "$$", so "Red" and "Blue" checked give
                                // "Red$$Blue$$" and none checked gives "".
                                LinearLayout llCheckboxes = (LinearLayout)v;
                                sData = "";
                                for(int n=0; n<llCheckboxes.getChildCount(); n++) {
                                    CheckBox cb = (CheckBox)llCheckboxes.getChildAt(n);
                                    if(cb.isChecked()) {
                                        sData += cb.getText().toString()+"$$";
                                    }
                                }
                            }
                            // Each value becomes one custom_data row tagged "#Asset.<tag>#" and
                            // linked to the asset by apptID; replace inserts the row or replaces
                            // one that conflicts on a unique key.
                            ContentValues cv = new ContentValues();
                            cv.put("apptID",randomID);
                            cv.put("tag","#Asset."+cf.getTag()+"#");
                            cv.put("data", sData);
                            cv.put("fieldType", "Asset");
                            db.replace("custom_data", null, cv);
                            // The JSON key is "custom_" followed by the field's dbID and jobTypeID
                            // joined by "_"; for example dbID 12 and jobTypeID 3 give
                            // "custom_12_3".
                            aData.put(String.format("custom_%s_%s", cf.getDbID(), cf.getJobTypeID()), sData);

                        }
                    }
                    //call webservice
                    postData.put("tmpID", randomID);
                    // The body is an object with the shared tmpID and the asset data under "data".
                    postData.put("data", aData);
                    Log.v("SAVEASSET",postData.toString());
                    // Hands the request to the shared httpComms queue with its boundary and
                    // cookie; the activity finishes right after queueing, without waiting for a
                    // reply.
                    HttpReq hRequest = new HttpReq("addAsset.phtml", postData, "AddAsset", true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie(), null);
                    AltaRix.httpComms.addRequest(hRequest);
                // Tells the asset list to reload.
                setResult(RESULT_OK, new Intent());
                finish();
            } catch (SQLException ex) {
                Toast.makeText(this, "Unable to add asset", Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        } catch(Exception ex) {
            // Any other exception, including one thrown after the row was inserted, is only
            // printed; the screen stays open and no result is set.
            ex.printStackTrace();
        }
    }
    /**
     * Starts the ZXing scan with SCAN_BARCODE as the request code, so the result is routed to that
     * case in onActivityResult.
     */
    private void getBarcode(){

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setRequestCode(SCAN_BARCODE);
        integrator.initiateScan();

    }
    private void populateCustomersSpinner(){
    }
}
