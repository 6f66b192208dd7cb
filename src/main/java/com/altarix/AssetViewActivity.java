/*
 * Shows one asset for editing and saves it. onCreate reads the "assetID" extra and posts
 * rScreenLoad to the main-thread handler. rScreenLoad loads the asset, gathers its stored custom
 * values into tagMap, then renders the standard fields, the general custom fields and the custom
 * fields of the asset's type. Choosing another type in the type spinner re-renders the type fields
 * and reloads the status list. Location search, check-in/out, forms and barcode scanning start
 * other activities whose results return through onActivityResult. saveAsset writes the form to the
 * local assets and custom_data tables, queues a JSON copy as an HTTP request and closes the
 * screen.
 */
package com.altarix;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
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
import com.altarix.Assets.Assets;
import com.altarix.CustomData.CustomData;
import com.altarix.CustomData.CustomDataSearchParams;
import com.altarix.CustomFields.ControlFactory;
import com.altarix.CustomFields.CustomField;
import com.altarix.CustomFields.CustomFieldSearchParams;
import com.altarix.CustomFields.CustomFields;
import com.altarix.Customers.Customer;
import com.altarix.Customers.Site;
import com.altarix.adapters.AssetStatusAdapter;
import com.altarix.adapters.AssetTypeAdapter;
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

import org.json.JSONObject;

public class AssetViewActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult handles the location, check-out,
     * check-in and scan codes. The forms screen is also started with ACTION_CHKIN, so returning
     * from it reloads this screen just as a check-in does.
     */
    private static final int SEARCH_CUSTOMER = 1;
    private static final int SEARCH_SITE = 2;
    private static final int SEARCH_LOCATION = 3;
    private static final int ACTION_CHKOUT = 4;
    private static final int ACTION_CHKIN = 5;
    private static final int SCAN_BARCODE = 6;

    /**
     * Comes from the "assetID" intent extra. It is used both to load the asset and as the key in
     * saveAsset's update of the assets row (id=?).
     */
    private String assetID;
    /**
     * Stays null until rScreenLoad sets it. The type and status spinner listeners change it in
     * place, and saveAsset reads its type, status and location.
     */
    private Asset asset;
    /**
     * All of these EditText fields are bound in renderDefaultFields and stay null before that,
     * which is why the scan result handler checks etAssetBarcode for null.
     */
    private EditText etAssetCode;
    private EditText etAssetMake;
    private EditText etAssetModel;
    private EditText etAssetSerial;
    private EditText etAssetBarcode;
    private EditText etAssetName;
    private EditText etAssetDescription;
    private EditText etDatePurchased;
    private EditText etLocation;
    private EditText etAssetQuantity;
    private EditText etAssetPrice;
    private EditText etInstallDate;
    private EditText etWarrentyStartDate;
    private EditText etWarrentyEndDate;
    private EditText etLabourWarrentyStartDate;
    private EditText etLabourWarrentyEndDate;
    private EditText etDecommissionDate;
    private EditText etLastServiceDate;
    private EditText etServicePeriod;
    private EditText etDecommissionPrice;

    private String barcodeID;
    /**
     * Maps each custom field tag to its stored value. rScreenLoad fills it, it is set on the
     * asset, and it is passed to ControlFactory.build so that the rendered controls start with
     * those values.
     */
    HashMap<String, String> tagMap = new HashMap<>();
    /**
     * Rebound on every renderStatusDropdown call, so it always refers to the spinner holding the
     * latest status list.
     */
    private Spinner spAssetStatus;

    /**
     * Replaces layout label text with the labels from AssetLabels. Each label's field id is looked
     * up as a view tag under assetDetailsRoot. Entries with an empty key or an empty label are
     * skipped, and so are ids that match no view.
     */
    private void updateLabels() {
        View vw = findViewById(R.id.assetDetailsRoot);
        AssetLabels labels = new AssetLabels();

        HashMap<String, AssetLabel> hmItems = labels.getAssetLabels();
        if (hmItems.size() > 0) {
            for (Iterator<Map.Entry<String, AssetLabel>> it = hmItems.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, AssetLabel> entry = it.next();
                if (entry.getKey().equals("")) {
                    // ignore
                } else {
                    AssetLabel li = entry.getValue();
                    if (!li.getLabel().equals("")) {
                        // findViewWithTag matches tags with equals, so a label only applies when a
                        // view's tag is exactly the field id string.
                        View lbl = vw.findViewWithTag(li.getFieldID());
                        if (lbl != null) {
                            ((TextView) lbl).setText(li.getLabel());
                        }
                    }
                }
                // Entries are removed through the iterator, the one way to remove entries while
                // iterating without a ConcurrentModificationException, whether or not the entry
                // was applied.
                it.remove();
            }
        }
    }

    /**
     * Binds every standard field and fills it from the asset. It also attaches date pickers to the
     * date fields, builds the type spinner, shows the location link and wires the scan and
     * copy-serial buttons. It calls updateLabels last so configured labels replace the layout's
     * default text.
     */
    private void renderDefaultFields(Asset a) {
        this.etAssetCode = findViewById(R.id.etAssetCode);
        this.etAssetCode.setText(a.getAssetCode());

        this.etAssetMake = findViewById(R.id.etAssetMake);
        this.etAssetMake.setText(a.getMake());
        this.etAssetModel = findViewById(R.id.etAssetModel);
        this.etAssetModel.setText(a.getModel());
        this.etAssetSerial = findViewById(R.id.etAssetSerial);
        this.etAssetSerial.setText(a.getSerialNo());
        this.etAssetBarcode = findViewById(R.id.etAssetBarcode);
        this.etAssetBarcode.setText(a.getBarcode());
        this.etAssetName = findViewById(R.id.etAssetName);
        this.etAssetName.setText(a.getAssetName());
        this.etAssetDescription = findViewById(R.id.etAssetDescription);
        this.etAssetDescription.setText(a.getAssetDescription());
        // The type spinner's selection listener is what renders the type-specific fields and the
        // status list. Those therefore appear when the spinner reports a selection, not directly
        // from this method.
        this.populateAssetTypeSpinner();

        this.etAssetPrice = findViewById(R.id.etAssetPrice);
        this.etAssetPrice.setText(a.getPrice());
        this.etAssetQuantity = findViewById(R.id.etAssetQuantity);
        // The integer quantity is shown as text, for example 3 becomes "3". saveAsset stores the
        // text as typed.
        this.etAssetQuantity.setText(Integer.toString(a.getAssetQuantity()));
        this.etAssetDescription = findViewById(R.id.etAssetDescription);
        this.etAssetDescription.setText(a.getAssetDescription());
        this.etDatePurchased = findViewById(R.id.etDatePurchased);
        this.etDatePurchased.setText(a.getDatePurchased());
        this.setDateListeners(this.etDatePurchased);
        this.showLocation(this.asset.getAssetLocation());
        this.etLocation = findViewById(R.id.etLocation);
        this.etLocation.setText(a.getLocation());
        this.etInstallDate = findViewById(R.id.etInstallDate);
        this.etInstallDate.setText(a.getInstallDate());
        this.setDateListeners(this.etInstallDate);

        this.etWarrentyStartDate = findViewById(R.id.etWarrentyStartDate);
        this.etWarrentyStartDate.setText(a.getWarrantyStartDate());
        this.setDateListeners(this.etWarrentyStartDate);

        this.etWarrentyEndDate = findViewById(R.id.etWarrentyEndDate);
        this.etWarrentyEndDate.setText(a.getWarrantyEndDate());
        this.setDateListeners(this.etWarrentyEndDate);

        this.etLabourWarrentyStartDate = findViewById(R.id.etLabourWarrentyStartDate);
        this.etLabourWarrentyStartDate.setText(a.getLabourWarrantyStartDate());
        this.setDateListeners(this.etLabourWarrentyStartDate);

        this.etLabourWarrentyEndDate = findViewById(R.id.etLabourWarrentyEndDate);
        this.etLabourWarrentyEndDate.setText(a.getLabourWarrantyEndDate());
        this.setDateListeners(this.etLabourWarrentyEndDate);

        this.etDecommissionDate = findViewById(R.id.etDecommissionDate);
        this.etDecommissionDate.setText(a.getDecommissionDate());
        this.setDateListeners(this.etDecommissionDate);

        this.etLastServiceDate = findViewById(R.id.etLastServiceDate);
        this.etLastServiceDate.setText(a.getLastServiceDate());
        this.setDateListeners(this.etLastServiceDate);

        this.etServicePeriod = findViewById(R.id.etServicePeriod);
        // Shows the period number and its type joined by one space. saveAsset writes neither this
        // field nor the decommission price back.
        this.etServicePeriod.setText(a.getServicePeriod() + " " + a.getServicePeriodType());

        this.etDecommissionPrice = findViewById(R.id.etDecommissionPrice);
        this.etDecommissionPrice.setText(a.getDecommissionPrice());

        // Starts a barcode scan; the result comes back under SCAN_BARCODE and fills the barcode
        // field.
        Button bt = findViewById(R.id.butScan);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssetViewActivity.this.getBarcode();
            }
        });

        // Only copies text between the two fields; nothing is stored until saveAsset runs.
        bt = findViewById(R.id.butCopySerial);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssetViewActivity.this.etAssetBarcode.setText(AssetViewActivity.this.etAssetSerial.getText().toString());
            }
        });
        this.updateLabels();
    }

    /**
     * The request code set here is what routes the scanner's reply to the SCAN_BARCODE case, which
     * reads the "SCAN_RESULT" extra.
     */
    private void getBarcode() {
        IntentIntegrator integrator = new IntentIntegrator(AssetViewActivity.this);
        integrator.setRequestCode(SCAN_BARCODE)
                .initiateScan();
    }

    /**
     * A null customer hides both the heading and the link. Otherwise the link shows the account
     * number and name separated by a space.
     */
    private void showCustomer(Customer c) {
        TextView tv = this.findViewById(R.id.tvCustomerLink);

        if (c == null) {
            this.findViewById(R.id.tvCustomer).setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.tvCustomer).setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            tv.setText(c.getAccountNo() + " " + c.getName());
        }
    }

    /**
     * A null site hides both views. A non-null site always shows the link, but shows the heading
     * only when the site name is non-null and non-empty.
     */
    private void showSite(Site si) {
        TextView tv = this.findViewById(R.id.tvSiteLink);
        if (si == null) {
            this.findViewById(R.id.tvSite).setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            if (si.getName() != null && !si.getName().equals("")) {
                this.findViewById(R.id.tvSite).setVisibility(View.VISIBLE);
            } else {
                this.findViewById(R.id.tvSite).setVisibility(View.GONE);
            }
            tv.setVisibility(View.VISIBLE);
            tv.setText(si.getName() + " " + si.getAddr1());
        }
    }

    /**
     * Underlines the link; OR-ing the flag means repeated calls leave it unchanged. A missing
     * location or location name shows the "Tap to Select" prompt and hides customer and site.
     * Otherwise the location's customer and site are shown.
     */
    private void showLocation(AssetLocation loc) {
        TextView tv = this.findViewById(R.id.tvLocationLink);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (loc == null || loc.getName() == null) {
            tv.setText("Tap to Select");
            this.showCustomer(null);
            this.showSite(null);
        } else {
            this.showCustomer(loc.getCustomer());
            this.showSite(loc.getSite());
            tv.setText(loc.getName());
        }
        // Setting the listener on each call replaces the previous one. A tap opens the location
        // list, and its result returns as SEARCH_LOCATION.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(AssetViewActivity.this, LocationListActivity.class);
                AssetViewActivity.this.startActivityForResult(myIntent, SEARCH_LOCATION);
            }
        });
    }

    /**
     * Fills the type spinner from AssetTypes and selects the asset's current type. Each real
     * selection updates the asset's type, re-renders its custom fields and reloads the statuses
     * for that type.
     */
    private void populateAssetTypeSpinner() {
        AssetTypes types = new AssetTypes();
        ArrayList<AssetType> assetTypes = types.getAssetTypes();
        final Spinner spType = findViewById(R.id.spAssetType);

        AssetTypeAdapter adapter = new AssetTypeAdapter(this, R.layout.adapter_assettypes_items, assetTypes);
        spType.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                AssetType assetType = (AssetType) parentView.getItemAtPosition(position);
                // The blank entry (shown when the asset's type is not in the list) keeps the type.
                if (assetType.getId().equals("")) return;
                AssetViewActivity.this.asset.setAssetType(assetType);
                AssetViewActivity.this.renderCustom(AssetViewActivity.this.asset, AssetViewActivity.this.tagMap);
                // The status list depends on the type id, so a change of type reloads it.
                AssetViewActivity.this.renderStatusDropdown(Integer.parseInt(assetType.getId()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Selecting the asset's own type is what fires the listener for the first render of the
        // type fields and statuses.
        spType.setSelection(adapter.getPosition(this.asset.getAssetType()));
    }

    /**
     * Loads the statuses for the given type id into the status spinner. Each selection is written
     * straight into the asset, and the initial selection is the asset's current status.
     */
    private void renderStatusDropdown(int assetTypeID) {
        ArrayList<AssetStatus> assetStatuses = new AssetStatuses().getAssetStatuses(assetTypeID);
        this.spAssetStatus = findViewById(R.id.spAssetStatus);
        AssetStatusAdapter adapter = new AssetStatusAdapter(this, R.layout.adapter_assettypes_items, assetStatuses);

        this.spAssetStatus.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        this.spAssetStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                AssetStatus ast = (AssetStatus) parentView.getItemAtPosition(position);
                AssetViewActivity.this.asset.setAssetStatus(ast);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        int spinnerPosition = adapter.getPosition(this.asset.getAssetStatus());
        this.spAssetStatus.setSelection(spinnerPosition);
    }

    /**
     * Type id "0" selects the general asset fields. They go into their own container,
     * groupCustomGeneral, whatever the asset's type.
     */
    private void renderGeneral(HashMap<String, String> hmFieldValues) {
        CustomFields fields = new CustomFields();
        CustomFieldSearchParams searchParams = new CustomFieldSearchParams();
        searchParams.setCustomFieldType("Asset");
        searchParams.setTypeID("0");
        renderCustomFields(R.id.groupCustomGeneral, "0", fields.getFields(searchParams), hmFieldValues);
    }

    /**
     * Type id "0" means the type has no fields of its own. The type container is emptied and
     * hidden, so fields from a previously chosen type disappear. Any other id loads that type's
     * fields into groupCustom.
     */
    private void renderCustom(Asset asset, HashMap<String, String> hmFieldValues) {
        AssetType at = asset.getAssetType();

        if (at.getId().equals("0")) {
            // Clears the controls of a type shown before.
            renderCustomFields(R.id.groupCustom, "0", new ArrayList<CustomField>(), hmFieldValues);
            LinearLayout ll = findViewById(R.id.groupCustom);
            ll.setVisibility(View.GONE);
        } else {
            CustomFields fields = new CustomFields();
            CustomFieldSearchParams searchParams = new CustomFieldSearchParams();
            searchParams.setCustomFieldType("Asset");
            searchParams.setTypeID(at.getId());
            ArrayList<CustomField> al = fields.getFields(searchParams);
            renderCustomFields(R.id.groupCustom, at.getId(), al, hmFieldValues);
        }
    }

    /**
     * Rebuilds one container of custom field rows. Each row is an inflated asset_control_question
     * view holding the field label and a control built by ControlFactory, prefilled from tagMap.
     * Each control is recorded in alCustomViews for saveAsset. An empty field list leaves the
     * container hidden.
     */
    private void renderCustomFields(int layoutResID, String jobTypeID, ArrayList<CustomField> alFields, HashMap<String, String> tagMap) {
        LinearLayout ll = findViewById(layoutResID);
        // Clearing first keeps a re-render, such as after a type change, from stacking a second
        // copy of the controls on screen; the removed controls are no longer saved.
        for (int i = 0; i < ll.getChildCount(); i++)
            this.alCustomViews.remove(((LinearLayout) ll.getChildAt(i).findViewById(R.id.control)).getChildAt(0));
        ll.removeAllViews();
        if (alFields.size() > 0) {
            ll.setVisibility(View.VISIBLE);
            ControlFactory cf = new ControlFactory();
            for (int i = 0; i < alFields.size(); i++) {
                CustomField cfi = alFields.get(i);
                View view = LayoutInflater.from(this).inflate(R.layout.asset_control_question, null);

                TextView tvLabel = view.findViewById(R.id.label);
                tvLabel.setText(cfi.getLabel());
                View control = cf.build(this, cfi, tagMap);
                LinearLayout llc = view.findViewById(R.id.control);
                llc.addView(control);
                this.alCustomViews.add(control);
                ll.addView(view);
            }
        } else {
            ll.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the controls of both the general and the type containers, which are the views
     * saveAsset reads values from. saveAsset uses each control's tag as its CustomField and skips
     * controls whose tag is null.
     */
    private ArrayList<View> alCustomViews = new ArrayList<>();

    private void populateCustomersSpinner() {
    }

    /**
     * Sets up the toolbar with a back arrow that finishes the screen, reads the asset id, then
     * posts rScreenLoad. The handler was created on the main thread, so loading runs there after
     * onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Edit Asset");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssetViewActivity.this.finish();
            }
        });

        Intent intent = getIntent();
        this.assetID = intent.getStringExtra("assetID");

        handler.post(rScreenLoad);

    }

    /**
     * Adds one menu item, id 2. Its title is "Check-In" when the asset's checked-out flag is "1"
     * and "Check-Out" otherwise. This reads this.asset, so it relies on rScreenLoad having already
     * set it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.asset_view_menu, menu);

        if (this.asset.getIsCheckedOut().equals("1")) {
            menu.add(Menu.NONE, 2, Menu.NONE, "Check-In");
        } else {
            menu.add(Menu.NONE, 2, Menu.NONE, "Check-Out");
        }
        return true;
    }

    /**
     * Save is matched by resource id, while every other action is matched by exact title text.
     * Items other than save fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_asset_save) {
            this.saveAsset();
            return true;
        } else if (item.getTitle().equals("Check-In")) {
            this.checkinAsset(this.asset.getAssetID());
        } else if (item.getTitle().equals("Check-Out")) {
            this.checkoutAsset(this.asset.getAssetID());
        } else if (item.getTitle().equals("Forms")) {
            Intent intent = new Intent(this, AssetFormsActivity.class);
            intent.putExtra("asset", this.asset);
            // Forms uses the ACTION_CHKIN request code, so returning from it reloads the asset.
            this.startActivityForResult(intent, ACTION_CHKIN);
        } else if (item.getTitle().equals("Jobs")) {
            Intent intent = new Intent(this, PreviousJobListActivity.class);
            intent.putExtra("asset", this.asset);
            this.startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Whatever result the checkout screen returns, onActivityResult reloads this screen.
     */
    private void checkoutAsset(String assetID) {
        Intent intent = new Intent(this, AssetCheckoutActivity.class);
        intent.putExtra("assetID", assetID);
        this.startActivityForResult(intent, ACTION_CHKOUT);
    }

    /**
     * As with checkout, any return from this screen reloads the asset.
     */
    private void checkinAsset(String assetID) {
        Intent intent = new Intent(this, AssetCheckinActivity.class);
        intent.putExtra("assetID", assetID);
        this.startActivityForResult(intent, ACTION_CHKIN);
    }

    /**
     * Created on the main thread, so posted work runs on the main looper, where view access is
     * allowed.
     */
    final Handler handler = new Handler();
    final Runnable rScreenLoad = new Runnable() {
        @Override
        public void run() {
            try {
                // An asset that cannot be found closes the screen, since there is nothing to edit.
                AssetViewActivity.this.asset = new Assets().getAsset(assetID);
                if (AssetViewActivity.this.asset == null) {
                    // nothing to show without the asset
                    AssetViewActivity.this.finish();
                } else {
                    // attach the custom fields to the asset.
                    try {
                        // A failure here is caught separately, so the standard fields still render
                        // with whatever tagMap already holds.
                        CustomData cd = new CustomData();
                        CustomDataSearchParams customDataSearchParams = new CustomDataSearchParams();
                        customDataSearchParams.setCustomFieldType("Asset");
                        customDataSearchParams.setEntryID(asset.getTmpID());
                        ArrayList<CustomField> alCustomData = cd.getData(customDataSearchParams);
                        CustomField f;

                        for (int x = 0; x < alCustomData.size(); x++) {
                            f = alCustomData.get(x);
                            // Later entries with the same tag overwrite earlier ones, so only one
                            // value per tag reaches the controls.
                            tagMap.put(f.getTag(), f.getDefaultVal());
                        }
                        AssetViewActivity.this.asset.setCustomFieldData(tagMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Standard fields come first, because they build the type spinner. The general
                    // and type-specific custom fields render after them from the same tagMap.
                    AssetViewActivity.this.renderDefaultFields(AssetViewActivity.this.asset);
                    AssetViewActivity.this.renderGeneral(tagMap);
                    AssetViewActivity.this.renderCustom(AssetViewActivity.this.asset, tagMap);
                }
            } catch (Exception e) {
                // Any other failure during loading is only logged. The screen stays open with
                // whatever was rendered.
                Log.v("mainmenu", "error calculating sendlog items: " + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the picker both on focus and on click. The first tap on an unfocused field gives it
     * focus, and later taps on a focused field arrive as clicks, so both routes are needed.
     */
    private void setDateListeners(final EditText et) {
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("setDateListener", "EditText clicked");
                openDatePickerDialog((EditText) v);
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    openDatePickerDialog((EditText) v);
                }
            }
        });
    }

    /**
     * TYPE_NULL keeps the soft keyboard from opening, so dates are entered only through the
     * dialog. The dialog always starts at today's date, not at the field's current value.
     */
    private void openDatePickerDialog(final EditText et) {
        et.setInputType(InputType.TYPE_NULL);
        DatePickerDialog.OnDateSetListener dpdListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are 0-based, hence the +1. Day 5 with month index 2 gives
                // "05/03/" followed by the year.
                et.setText(pad(day) + "/" + pad(month+1) + "/" + year);
            }
        };
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(AssetViewActivity.this, android.R.style.Theme_Material_Dialog, dpdListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Pads one-digit numbers to two digits, for example 7 gives "07", while 12 stays "12".
     */
    private static String pad(int n) {
        if(n >= 10) {
            return String.valueOf(n);
        } else {
            return "0" + String.valueOf(n);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case SEARCH_LOCATION:
                // A cancelled location search leaves the current location as it was.
                if (resultCode == RESULT_OK) {
                    AssetLocation location = (AssetLocation) intent.getSerializableExtra("assetLocation");
                    asset.setAssetLocation(location);
                    this.showLocation(this.asset.getAssetLocation());
                }
                break;

            case ACTION_CHKOUT:
            case ACTION_CHKIN:
                // reload the screen with the updated asset
                Intent intent1 = getIntent();
                finish();
                startActivity(intent1);
                break;

            case SCAN_BARCODE:
                // A cancelled scan leaves the barcode field as it was.
                if (resultCode == RESULT_OK) {
                    String contents = intent.getStringExtra("SCAN_RESULT");

                    if (this.etAssetBarcode != null) {
                        this.etAssetBarcode.setText(contents);
                    }
                }
                break;
        }
    }

    /**
     * Updates the local assets row from the form, then replaces the asset's custom_data rows with
     * the current control values. It builds a JSON copy, queues it for upload and closes the
     * screen. An SQLException shows a toast and keeps the screen open; any other exception is only
     * printed.
     */
    public void saveAsset() {
        String tmpID=this.asset.getTmpID();
        try {
            ArrayList<String[]> deviceVars = null;
            try {
                // The default value is a serialized empty list, so a missing preference
                // deserializes to no entries. An IOException also falls back to an empty list.
                deviceVars = (ArrayList<String[]>) ObjectSerializer.deserialize(getSharedPreferences("CFG", MODE_PRIVATE).getString("USER_CUSTOMFIELDS", ObjectSerializer.serialize(new ArrayList<String[]>())));
            } catch (IOException e) {
                deviceVars = new ArrayList<>();
            }
            HashMap<String, String> hmDeviceVars = new HashMap<String, String>();
            String key;
            String value;
            for (int i = 0; i < deviceVars.size(); i++) {
                String[] arr = deviceVars.get(i);
                // Each stored array holds a key at index 0 and its value at index 1; with a
                // duplicate key the later entry wins.
                hmDeviceVars.put(arr[0], arr[1]);
            }
            if (hmDeviceVars.containsKey("#User.ID#")) {
                value = hmDeviceVars.get("#User.ID#");
            }

            SQLiteDatabase db = AltaRix.sql.getDB();
            ContentValues values = new ContentValues();
            values.put("tmpID", tmpID);
            values.put("assetCode", this.etAssetCode.getText().toString());
            values.put("assetName", this.etAssetName.getText().toString());
            values.put("assetDescription", this.etAssetDescription.getText().toString());
            values.put("make", this.etAssetMake.getText().toString());
            values.put("model", this.etAssetModel.getText().toString());
            values.put("serialNo", this.etAssetSerial.getText().toString());
            values.put("barcode", this.etAssetBarcode.getText().toString());
            values.put("datePurchased", this.etDatePurchased.getText().toString());
            values.put("assetQuantity", this.etAssetQuantity.getText().toString());
            values.put("price", this.etAssetPrice.getText().toString());
            values.put("location",this.etLocation.getText().toString());
            // locationID is 0 whenever the location text is not blank. Only a blank text uses the
            // id of the asset's chosen location, and 0 is used when there is none.
            if(!this.etLocation.getText().toString().trim().equals("")){
                values.put("locationID",0);
            }else {
                AssetLocation al=asset.getAssetLocation();
                if(al!=null) {
                    values.put("locationID", al.getId());
                }else{
                    values.put("locationID", 0);
                }
            }
            // A missing type or status is stored as 0 rather than leaving the column out.
            AssetType at=asset.getAssetType();
            if(at!=null) {
                values.put("categoryID", at.getId());
            }else{
                values.put("categoryID",0);
            }
            AssetStatus ast=asset.getAssetStatus();
            if(ast!=null) {
                values.put("statusID", ast.getId());
            }else{
                values.put("statusID",0);
            }
            values.put("installDate", this.etInstallDate.getText().toString());
            values.put("decommissionDate",this.etDecommissionDate.getText().toString());
            values.put("warrantyStartDate",this.etWarrentyStartDate.getText().toString());
            values.put("warrantyEndDate",this.etWarrentyEndDate.getText().toString());
            values.put("labourWarrantyStartDate",this.etLabourWarrentyStartDate.getText().toString());
            values.put("labourWarrantyEndDate",this.etLabourWarrentyEndDate.getText().toString());
            values.put("lastServiceDate",this.etLastServiceDate.getText().toString());

            try {
                // The row is matched by the local assetID, while the custom data below is keyed by
                // the asset's tmpID.
                db.update("assets", values, "id=?", new String[]{this.assetID});

                JSONObject jsonObject = new JSONObject();
                // The external id is added only after the local update, so it reaches the JSON
                // payload but not the assets row.
                values.put("id", this.asset.getExternalID());
                JSONObject assetUpdate = JSON.toJSONObject(values);
                // Deleting all of this asset's custom rows first means fields no longer rendered
                // do not keep stale values. Each current control then writes one row.
                db.execSQL("delete from custom_data where fieldType='Asset' and apptID=?", new Object[]{this.asset.getTmpID()});
                for (int i = 0; i < this.alCustomViews.size(); i++) {
                    value = "";
                    View vw = this.alCustomViews.get(i);
                    CustomField cf = (CustomField) vw.getTag();
                    if (cf != null) {
                        // How a value is read depends on the control type. An EditText gives its
                        // text, a Spinner the string of its selected item, and a RadioGroup the
                        // checked button's text, or "" when none is checked (-1). A LinearLayout
                        // of CheckBoxes gives each checked box's text followed by "$$", so A and C
                        // checked give "A$$C$$".
                        if (vw instanceof EditText) {
                            value = ((EditText) vw).getText().toString();
                        } else if (vw instanceof Spinner) {
                            value = ((Spinner) vw).getSelectedItem().toString();
                        } else if (vw instanceof RadioGroup) {
                            RadioGroup rg = (RadioGroup) vw;
                            int selectedId = rg.getCheckedRadioButtonId();
                            if (selectedId == -1) {
                                value = "";
                            } else {
                                RadioButton radioButton = rg.findViewById(selectedId);
                                int idx = rg.indexOfChild(radioButton);
                                radioButton = (RadioButton) rg.getChildAt(idx);
                                value = radioButton.getText().toString();
                            }
                        } else if (vw instanceof LinearLayout) {
                            LinearLayout ll = (LinearLayout) vw;
                            value = "";
                            for (int v = 0; v < ll.getChildCount(); v++) {
                                CheckBox cb = (CheckBox) ll.getChildAt(v);
                                if (cb.isChecked()) {
                                    value += cb.getText().toString() + "$$";
                                }
                            }
                        }
                        ContentValues cdVals = new ContentValues();
                        cdVals.put("rowid", cf.getDbID());
                        cdVals.put("apptID", this.asset.getTmpID());
                        // The tag is stored wrapped with the entity name, so a field tag "colour"
                        // is stored as "#Asset.colour#".
                        cdVals.put("tag", "#" + "Asset" + "." + cf.getTag() + "#");
                        cdVals.put("data", value);
                        cdVals.put("pid", 0);
                        cdVals.put("rowid", 0);
                        cdVals.put("fieldType", "Asset");
                        cdVals.put("control", "");
                        cdVals.put("title", "");
                        db.replace("custom_data", null, cdVals);
                        // The JSON key combines the field's database id and type id, so db id 12
                        // with type id 3 gives "custom_12_3".
                        key = String.format("custom_%s_%s", cf.getDbID(), cf.getJobTypeID());
                        assetUpdate.put(key, value);
                    }
                }
                // The payload is an object with "tmpID" and a "data" object holding the asset
                // columns plus the custom_ keys.
                jsonObject.put("tmpID", tmpID);
                jsonObject.put("data", assetUpdate);
                Log.v("SAVEASSET", jsonObject.toString());
                // The request is only queued through httpComms, and the screen finishes at once
                // without waiting for the upload.
                HttpReq req = new HttpReq("updateAsset.phtml", jsonObject, "UpdateAsset", true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie(), null);
                AltaRix.httpComms.addRequest(req);
                this.finish();
            } catch (SQLException ex) {
                // The screen stays open on a database error, so the user can retry the save.
                Toast.makeText(this, "Unable to update asset", Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
