/*
 * Shows the locally stored assets as a list of cards, and lets the user filter, search, open,
 * clone, check in or check out an asset, scan a barcode, or pull a fresh data set from the server.
 * Every list refresh posts the rScreenLoad runnable to the shared handler, and that runnable reads
 * assetSearchParams at the moment it runs. The filter box, the search screen result and the clear
 * button all write assetSearchParams. A sync runs a blocking HTTP POST inside an AsyncTask and
 * parses each section of the JSON reply into local stores. It then dismisses the progress dialog
 * and reposts the list rebuild. Child screens are started for a result with the request codes
 * below, and onActivityResult uses them to choose between updating the search and simply
 * reloading. Cloning is done by the nested fragment, which writes the new row and its custom data
 * locally, then queues an upload.
 */
package com.altarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altarix.Assets.AssetLabels;
import com.altarix.Assets.AssetLocation;
import com.altarix.Assets.AssetLocations;
import com.altarix.Assets.AssetSearchParams;
import com.altarix.Assets.AssetType;
import com.altarix.Assets.AssetTypes;
import com.altarix.Assets.Assets;
import com.altarix.CustomData.CustomData;
import com.altarix.CustomFields.CustomFields;
import com.altarix.Customers.Customers;
import com.altarix.Customers.Sites;
import com.altarix.cards.CardAssetListitem;
import com.altarix.cards.CardAssetNoAssets;
import com.altarix.helpers.JSON;
import com.altarix.models.Assets.Asset;
import com.altarix.models.Assets.AssetStatus;
import com.melretix.R;

import cz.msebera.android.httpclient.Header;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.base.BaseCard;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;
import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request codes that route results in onActivityResult. ACTION_SEARCH is also used when
     * starting the create screen from the FAB and from the barcode-not-found dialog, so results
     * from those screens take the ACTION_SEARCH branch too.
     */
    private static final int SCAN_BARCODE = 1;
    private static final int ACTION_SEARCH = 2;
    private static final int ACTION_CHKOUT = 3;
    private static final int ACTION_CHKIN = 4;
    private static final int ACTION_EDIT = 5;

    /**
     * Assigned in onCreate to this activity; rScreenLoad uses it for the layout manager, and
     * syncAssets passes it to the sync task.
     */
    Context context;
    /**
     * Null means no filter is active. rScreenLoad hides the clear button when it is null and shows
     * it otherwise.
     */
    AssetSearchParams assetSearchParams = null;
    private EditText etFilter;
    private Button butClearSrch;
    /**
     * A new dialog is built for each sync and dismissed from the sync response callbacks, so it
     * always refers to the most recent sync.
     */
    private ProgressDialog pd;

    /**
     * The handler is created with the activity on the main thread, so anything posted to it runs
     * on the UI thread, even when posted from the sync callbacks.
     */
    Handler handler = new Handler();
    /**
     * Rebuilds the whole list on each run, with new cards and a new adapter. It is safe to post
     * repeatedly, and later posts simply redraw with the latest search params.
     */
    final Runnable rScreenLoad = new Runnable() {
        @Override
        public void run() {
            try {
                ArrayList<Card> cards = new ArrayList<>();

                TextView tvNumFound = findViewById(R.id.tvNumFound);
                final Assets assets = new Assets();
                // An empty store shows one placeholder card and a zero count. This branch does not
                // change the clear button's visibility.
                if (assets.getAssetCount() == 0) {
                    tvNumFound.setText("0 assets found.");
                    CardAssetNoAssets card = new CardAssetNoAssets(AssetListActivity.this);
                    cards.add(card);
                } else {
                    if (assetSearchParams == null) {
                        butClearSrch.setVisibility(View.GONE);
                    } else {
                        butClearSrch.setVisibility(View.VISIBLE);
                    }
                    // Passes the current params, which are null when no filter is active, and
                    // builds one card per returned asset.
                    final ArrayList<Asset> assetArr = assets.getAssets(assetSearchParams);


                    // Picks the singular only for exactly one match, e.g. 1 gives "1 asset found."
                    // and 3 gives "3 assets found.".
                    tvNumFound.setText(assetArr.size() + " " + ((assetArr.size() == 1) ? "asset" : "assets") + " found.");

                    for (int x = 0; x < assetArr.size(); x++) {
                        final Asset asset = assetArr.get(x);
                        CardAssetListitem card = new CardAssetListitem(AssetListActivity.this);
                        card.setAsset(asset);
                        card.setLocation(asset.getLocation());
                        card.setSerial(asset.getSerialNo());
                        card.setName("");
                        // The card ID is the asset ID; the click handler and the popup menu
                        // handlers read it back with getId() to open, clone, check in or check out
                        // the right asset.
                        card.setId(asset.getAssetID());
                        card.setAssetStatus(asset.getAssetStatus());
                        card.setOnClickListener(new Card.OnCardClickListener() {
                            @Override
                            public void onClick(Card c, View view) {
                                Log.v("card.onClickListener", c.getId() + "");

                                Intent intent = new Intent(AssetListActivity.this, AssetViewActivity.class);
                                intent.putExtra("assetID", c.getId());
                                // Uses ACTION_EDIT so that returning from the view screen always
                                // reloads the list, whatever the result code.
                                startActivityForResult(intent, ACTION_EDIT);


                            }
                        });
                        CardHeader cardHeader = new CardHeader(AssetListActivity.this);
                        cardHeader.setTitle(asset.getAssetName());
                        cardHeader.setPopupMenu(R.menu.asset_list_card_menu, new CardHeader.OnClickCardHeaderPopupMenuListener() {
                            @Override
                            public void onMenuItemClick(BaseCard card, MenuItem item) {
                                // Clone is matched by its menu resource ID, but Check Out and
                                // Check In are matched by title, because the prepare listener adds
                                // them at runtime without IDs.
                                if (item.getItemId() == R.id.action_asset_clone) {
                                    cloneAsset(card.getId());
                                }
                                if (item.getTitle().equals("Check Out")) {
                                    checkoutAsset(card.getId());
                                }
                                if (item.getTitle().equals("Check In")) {
                                    checkinAsset(card.getId());
                                }
                            }
                        });
                        cardHeader.setPopupMenuPrepareListener(new CardHeader.OnPrepareCardHeaderPopupMenuListener() {
                            @Override
                            public boolean onPreparePopupMenu(BaseCard card, PopupMenu popupMenu) {
                                // The checked-out flag is compared as the string "0", so any other
                                // value, such as "1", offers Check In instead of Check Out.
                                if (((CardAssetListitem) card).getAsset().getIsCheckedOut().equals("0")) {
                                    popupMenu.getMenu().add("Check Out");
                                } else {
                                    popupMenu.getMenu().add("Check In");
                                }
                                return true;
                            }
                        });
                        card.addCardHeader(cardHeader);
                        cards.add(card);
                    }
                }

                // The adapter is created after all cards exist and replaces any previous adapter
                // on the same recycler view.
                CardArrayRecyclerViewAdapter adapter = new CardArrayRecyclerViewAdapter(AssetListActivity.this, cards);

                CardRecyclerView recyclerView = findViewById(R.id.assetList);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }


            } catch (Exception e) {
                // Any exception while building the list is only logged, and the view keeps
                // whatever it showed before.
                Log.v("mainmenu", "error calculating sendlog items: " + e.getMessage());

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Assets");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle as the drawer listener keeps the toolbar icon in step with
        // opening and closing, and syncState() matches the icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AssetListActivity.this, AssetCreateActivity.class);
                // The create screen is started with ACTION_SEARCH, so an OK result is handled by
                // reading an "assetSearchParams" extra and reloading.
                startActivityForResult(intent, ACTION_SEARCH);
            }
        });


        // The first rScreenLoad run happens only after onCreate returns, because it is posted, so
        // context is already set when the runnable first reads it.
        context = this;

        etFilter = findViewById(R.id.etFilter);
        etFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each text change replaces the params with a fresh object that holds only the
                // text, so it drops any criteria chosen on the search screen. Empty text still
                // leaves non-null params, which keeps the clear button visible.
                assetSearchParams = new AssetSearchParams();
                assetSearchParams.setSearchText(etFilter.getText().toString());
                handler.post(rScreenLoad);
            }

        });


        butClearSrch = findViewById(R.id.butClearSrch);
        butClearSrch.setVisibility(View.GONE);
        butClearSrch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which posts a reload with new text-only
                // params. The next line sets the params to null before either posted run executes,
                // so both reloads see no filter.
                etFilter.setText("");
                assetSearchParams = null;
                handler.post(rScreenLoad);
            }
        });

        // Initial population of the list once the views are wired.
        handler.post(rScreenLoad);
    }

    /**
     * Lets the broadcast receiver and the clone fragment trigger a rebuild through the same
     * handler path.
     */
    public void refreshResults() {
        handler.post(rScreenLoad);
    }

    /**
     * The positive button opens a fixed download link with ACTION_VIEW, and the negative button
     * only closes the dialog. The dialog is shown before it is returned.
     */
    private static AlertDialog showDownloadDialog(final Activity activity, CharSequence title, CharSequence message, CharSequence yes, CharSequence no) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("https://mobile.vendor.example/android/BarcodeScanner3.6.apk");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });
        downloadDialog.setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return downloadDialog.show();
    }

    /**
     * Offers to create an asset prefilled with the scanned barcode. The result is delivered to the
     * given activity under ACTION_SEARCH.
     */
    private static AlertDialog showBarcodeNotFound(final Activity activity, final String barcode) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        dialog.setTitle("Asset not found");
        dialog.setMessage("The asset has not been found using barcode " + barcode + ".  Do you want to add this asset?");
        dialog.setPositiveButton("Yes, Add Asset", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(activity, AssetCreateActivity.class);
                intent.putExtra("barcodeID", barcode);
                activity.startActivityForResult(intent, ACTION_SEARCH);
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return dialog.show();
    }

    /**
     * Asks for confirmation before syncAssets() starts, because the sync replaces local data and
     * may run long.
     */
    private AlertDialog showSyncDialog(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.DialogOrange);
        dialog.setTitle("Synchronise Assets");
        dialog.setMessage("Are you sure you want to sync your assets with the server.  This may take some time with a large number of assets?");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                syncAssets();
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.asset_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_barcode) {
            // The scan result comes back through onActivityResult under SCAN_BARCODE, where the
            // barcode is read from the "SCAN_RESULT" extra.
            IntentIntegrator intentIntegrator = new IntentIntegrator(this);
            intentIntegrator.setRequestCode(SCAN_BARCODE);
            intentIntegrator.initiateScan();
            return true;
        } else if (id == R.id.action_search) {
            Intent intent = new Intent(this, AssetSearchActivity.class);
            // Passes the current params, possibly null, so the search screen can start from the
            // active filter. An OK result replaces them in onActivityResult.
            intent.putExtra("assetSearchParams", assetSearchParams);
            startActivityForResult(intent, ACTION_SEARCH);
        } else if (id == R.id.action_sync) {
            showSyncDialog(this);
        }

        // The search and sync branches do not return early, so they fall through to the superclass
        // with the same item.
        return super.onOptionsItemSelected(item);
    }

    public void syncAssets() {
        // The progress dialog is shown before the task starts, so it is already visible when the
        // response callbacks dismiss it.
        pd = new ProgressDialog(this, R.style.DialogOrange);
        pd.setTitle("Synchronising assets");
        pd.setMessage("Please wait ...");
        pd.show();
        // The back key can cancel the dialog but a touch outside cannot. Cancelling calls
        // cancel(true) on the current sync task and shows a toast.
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syncAssetsAsyncTask.cancel(true);
                        Toast.makeText(getApplication().getBaseContext(), "Syncronisation cancelled", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        pd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // A new task is created per sync, because an AsyncTask can be executed only once. The
        // field is overwritten so the cancel listener always targets the latest task.
        syncAssetsAsyncTask = new SyncAssetsAsyncTask(context);
        syncAssetsAsyncTask.execute("");
    }

    private SyncAssetsAsyncTask syncAssetsAsyncTask;

    /**
     * Carries no useful parameters or result; all of its effects come from the response handler
     * callbacks.
     */
    private class SyncAssetsAsyncTask extends AsyncTask<String, Integer, Double> {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        private Context mContext;

        public SyncAssetsAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected Double doInBackground(String... string) {
            try {
                String url = AltaRix.httpComms.getServerAddr();


                AsyncHttpClient httpClient = new SyncHttpClient();

                Log.v("syncAssets", "getting " + url);
                RequestParams params = new RequestParams();
                // The session cookie is sent as a SESSID form field on the POST.
                params.put("SESSID", AltaRix.httpComms.getCookie());
                httpClient.post(url +"/"+ "getAssets.phtml", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                        try {
                            Log.v("AssetList", new String(responseBytes));
                            // The whole reply is parsed as one JSON object. If that fails, control
                            // jumps to the outer catch, and the finally block still dismisses the
                            // dialog and reloads.
                            JSONObject jObj = new JSONObject(new String(responseBytes));

                            // Each section is parsed in its own try, so a missing key or a bad
                            // section skips only that section. Assets, custom fields, custom data,
                            // types, customers, sites, locations and labels are parsed in that
                            // order.
                            try {
                                JSONArray jAssetArr = jObj.getJSONArray("assets");
                                Assets assets = new Assets();
                                assets.parseAssets(jAssetArr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                CustomFields customFields = new CustomFields();
                                customFields.parse(jObj.getJSONArray("customFields"), "Asset");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                CustomData customData = new CustomData();
                                customData.parse(jObj.getJSONArray("customData"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                AssetTypes assetTypes = new AssetTypes();
                                // The assetTypes and fieldNames sections are read as JSON objects,
                                // while the other sections are read as arrays; a type mismatch
                                // only skips that one section.
                                assetTypes.parse(jObj.getJSONObject("assetTypes"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Customers customers = new Customers();
                                customers.parse(jObj.getJSONArray("customers"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Sites sites = new Sites();
                                sites.parse(jObj.getJSONArray("sites"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                AssetLocations assetLocations = new AssetLocations();
                                assetLocations.parse(jObj.getJSONArray("locations"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            try {
                                AssetLabels assetLabels = new AssetLabels();
                                assetLabels.parse(jObj.getJSONObject("fieldNames"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs whether or not parsing succeeded, so the progress dialog always
                            // closes and the list is rebuilt from whatever was stored.
                            pd.dismiss();
                            handler.post(rScreenLoad);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                        // On failure the dialog is closed but no reload is posted, so the list
                        // keeps its previous contents.
                        Log.v("ONLINE", "Unable to retrieve tasks and forms ");
                        error.printStackTrace();
                        pd.dismiss();
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }

                    @Override
                    public void onFinish() {
                        // Completed the request (either success or failure)
                        super.onFinish();
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is never used, since onPostExecute does nothing.
            return null;
        }

        protected void onCancelled(String result) {

        }

        @Override
        protected void onPostExecute(Double args) {
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
        }
    }

    /**
     * Loads the source asset by ID and gives the fragment both the asset and this activity.
     * doClone later casts that context back to AssetListActivity to refresh the list.
     */
    private void cloneAsset(String assetID) {
        FragmentManager fm = getSupportFragmentManager();
        final Asset asset = new Assets().getAsset(assetID);
        FullscreenDialogFragment dialogFragment = new FullscreenDialogFragment();
        dialogFragment.setAsset(asset);
        dialogFragment.setContext(this);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The fragment is added into the drawer layout and put on the back stack, so Back removes
        // it like a screen.
        transaction.add(R.id.drawer_layout, dialogFragment).addToBackStack(null).commit();
    }

    /**
     * Uses ACTION_CHKOUT so the list always reloads after the checkout screen returns.
     */
    private void checkoutAsset(String assetID) {
        Intent intent = new Intent(AssetListActivity.this, AssetCheckoutActivity.class);
        intent.putExtra("assetID", assetID);
        startActivityForResult(intent, ACTION_CHKOUT);
    }

    /**
     * Uses ACTION_CHKIN so the list always reloads after the check-in screen returns.
     */
    private void checkinAsset(String assetID) {
        Intent intent = new Intent(AssetListActivity.this, AssetCheckinActivity.class);
        intent.putExtra("assetID", assetID);
        startActivityForResult(intent, ACTION_CHKIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCAN_BARCODE:
                if (resultCode == RESULT_OK) {
                    // A barcode with no matching asset offers creation. A match opens the view
                    // screen with plain startActivity, so the list is not reloaded on return.
                    String barcode = data.getStringExtra("SCAN_RESULT");
                    Asset asset = new Assets().getByBarcode(barcode);
                    if (asset == null) {
                        //add asset popup (y/n)
                        showBarcodeNotFound(this, barcode);
                    } else {
                        Intent intent = new Intent(AssetListActivity.this, AssetViewActivity.class);
                        intent.putExtra("assetID", asset.getAssetID());
                        startActivity(intent);
                    }
                }
                break;
            case ACTION_SEARCH:
                if (resultCode == RESULT_OK) {
                    // The search screen's params replace the current ones, including any text
                    // typed into the filter box, and the list is redrawn with them.
                    assetSearchParams = (AssetSearchParams) data.getSerializableExtra("assetSearchParams");
                    handler.post(rScreenLoad);
                }
                break;
            // These three request codes share one branch and reload without checking resultCode.
            case ACTION_EDIT:
            case ACTION_CHKIN:
            case ACTION_CHKOUT:
                //we always need to perform this
                //as we have done something to the asset
                //we need to reload the list which has probably changed
                handler.post(rScreenLoad);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        if (id == R.id.nav_menu_barcode) {
            // Unlike the toolbar action, this path targets the scanner package directly. If that
            // app is missing, the ActivityNotFoundException leads to the download offer.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.setPackage("com.google.zxing.client.android");
            try {
                startActivityForResult(intent, SCAN_BARCODE);
            } catch (ActivityNotFoundException e) {
                showDownloadDialog(this, "Barcode Scanner", "Barcode Scanner is not installed.  Do you wish to download it now?", "Yes", "No");
            }
        } else if (id == R.id.nav_menu_checkin) {
            // Opens check-in with an empty asset ID, because no card was chosen from the drawer.
            checkinAsset("");
        } else if (id == R.id.nav_menu_checkout) {
            // Opens checkout with an empty asset ID, for the same reason as check-in.
            checkoutAsset("");
        } else if (id == R.id.nav_menu_sync) {
            showSyncDialog(this);
        } else if (id == R.id.nav_menu_exit) {
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed after any item, and true marks the selection as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        // The receiver is registered here and unregistered in onPause, so the broadcast refreshes
        // the list only while this screen is in the foreground. The two calls must stay paired,
        // since unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melretix.broadcast.assetlistupdated");
        registerReceiver(receiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Reacts to the asset-list-updated broadcast by rebuilding the list through the handler.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshResults();
        }
    };


    /**
     * Holds the asset to copy and the host activity, both set through setters by cloneAsset before
     * the fragment is added. It is shown as an ordinary fragment in the activity layout rather
     * than as a popup window.
     */
    @SuppressLint("ValidFragment")
    public static class FullscreenDialogFragment extends DialogFragment {
        private Context context;
        EditText etAssetCode;
        EditText etSerialNo;
        Asset asset;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated without attaching, because the fragment manager adds the
            // returned view to the container.
            View rootView = inflater.inflate(R.layout.asset_clone_dialog, container, false);

            View button_close = rootView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dismiss();
                }
            });

            View button_action = rootView.findViewById(R.id.button_action);
            button_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClone();
                }
            });
            // These two fields supply the only values the user changes in the clone; every other
            // value is copied from the source asset.
            etAssetCode = rootView.findViewById(R.id.etAssetCode);
            etSerialNo = rootView.findViewById(R.id.etAssetSerial);


            return rootView;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new Dialog(getActivity());
        }

        public void setAsset(Asset a) {
            asset = a;
        }

        public void setContext(Context c) {
            context = c;
        }

        /**
         * Builds the clone in a fixed order: read the user ID, validate the code and serial,
         * insert the asset row, copy the custom data, then queue the upload. Any validation
         * failure returns early with a toast and leaves the fragment open.
         */
        public void doClone() {

            // The random UUID identifies the clone both in the local custom_data rows and in the
            // upload payload.
            String tmpID = UUID.randomUUID().toString();

            try {
                ArrayList<String[]> fields;
                try {
                    SharedPreferences sharedPref = this.context.getSharedPreferences(
                            "CFG", Context.MODE_PRIVATE);
                    // User custom fields are kept in the "CFG" preferences as a serialized list of
                    // String pairs. The default is a serialized empty list, and an IOException
                    // also yields an empty list.
                    fields = (ArrayList<String[]>) ObjectSerializer.deserialize(sharedPref.getString("USER_CUSTOMFIELDS", ObjectSerializer.serialize(new ArrayList<String[]>())));
                } catch (IOException e1) {
                    fields = new ArrayList<String[]>();
                }
                HashMap<String, String> customFields = new HashMap<String, String>();
                for (int cfctr = 0; cfctr < fields.size(); cfctr++) {
                    String[] temp = fields.get(cfctr);
                    // Each pair is stored as key and value; a later pair with the same key
                    // overwrites an earlier one.
                    customFields.put(temp[0], temp[1]);
                }
                // The creator is "0" unless the user fields contain "#User.ID#".
                String createdBy = "0";
                if (customFields.containsKey("#User.ID#")) {
                    createdBy = customFields.get("#User.ID#");
                }

                SQLiteDatabase db = AltaRix.sql.getDB();

                //check to see if assetCode is unique
                if (etAssetCode.getText().toString().trim().equals("")) {
                    Toast.makeText(context, "Please enter an asset code ", Toast.LENGTH_LONG).show();
                    return;
                }
                // Uniqueness is checked only against the local assets table.
                Cursor c = db.rawQuery("select id from assets where assetCode=?", new String[]{etAssetCode.getText().toString()});
                if (c.getCount() > 0) {
                    Toast.makeText(context, "Asset code " + etAssetCode.getText().toString() + " already exists", Toast.LENGTH_LONG).show();
                    return;
                }
                //check to see if serialNo exists
                if (!etSerialNo.getText().toString().trim().equals("")) {
                    c = db.rawQuery("select id from assets where serialNo=?", new String[]{etSerialNo.getText().toString()});
                    if (c.getCount() > 0) {
                        Toast.makeText(context, "Asset serial " + etSerialNo.getText().toString() + " already exists", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The row copies the source asset except for the tmpID, code, serial and creator.
                ContentValues cv = new ContentValues();
                cv.put("tmpID", tmpID);
                cv.put("assetCode", etAssetCode.getText().toString());
                cv.put("assetName", asset.getAssetName());
                cv.put("assetDescription", asset.getAssetDescription());
                cv.put("serialNo", etSerialNo.getText().toString());
                cv.put("location", asset.getLocation());
                cv.put("location", asset.getLocation());
                cv.put("datePurchased", asset.getDatePurchased());
                cv.put("createdBy", createdBy);
                cv.put("assetQuantity", asset.getAssetQuantity());
                cv.put("price", asset.getPrice());
                // Type, status and location IDs are written only when the source has those
                // objects, so missing ones leave the columns out of the insert.
                AssetType assetType = asset.getAssetType();
                if (assetType != null) {
                    cv.put("categoryID", assetType.getId());
                }
                AssetStatus assetStatus = asset.getAssetStatus();
                if (assetStatus != null) {
                    cv.put("statusID", assetStatus.getId());
                }
                AssetLocation assetLocation = asset.getAssetLocation();
                if (assetLocation != null) {
                    cv.put("locationID", assetLocation.getId());
                }
                cv.put("installDate", asset.getInstallDate());
                cv.put("decommissionDate", asset.getDecommissionDate());
                cv.put("warrantyStartDate", asset.getWarrantyStartDate());
                cv.put("warrantyEndDate", asset.getWarrantyEndDate());
                cv.put("labourWarrantyStartDate", asset.getLabourWarrantyStartDate());
                cv.put("labourWarrantyEndDate", asset.getLabourWarrantyEndDate());

                try {
                    // insertOrThrow raises SQLException on failure. The inner catch then shows
                    // "Unable to clone asset", and nothing is copied or uploaded.
                    db.insertOrThrow("assets", null, cv);

                    JSONObject postData = new JSONObject();
                    // The upload body is built from the same values as the inserted row, so the
                    // server receives exactly what was stored locally.
                    JSONObject assetSave = JSON.toJSONObject(cv);

                    //now add all the custom fields
                    // custom_data is keyed by the asset's tmpID and holds the tag as #Asset.<tag>#
                    Cursor dcx = db.rawQuery("select d.tag,data,f.jobTypeID, f.id from custom_data as d left join custom_fields as f on f.customFieldType='Asset' and '#Asset.'||f.tag||'#'=d.tag where fieldType='Asset' and apptID=? order by pid, rowid", new String[]{asset.getTmpID()});
                    if (dcx.getCount() > 0) {
                        dcx.moveToPosition(0);
                        while (dcx.isAfterLast() == false) {
                            ContentValues dv2 = new ContentValues();
                            // Keyed by the clone's tmpID, so the copied custom data belongs to the
                            // clone, not the source.
                            dv2.put("apptID", tmpID);

                            dv2.put("tag", dcx.getString(0));
                            dv2.put("data", dcx.getString(1));
                            dv2.put("fieldType", "Asset");
                            // replace() inserts each copied value, or replaces an existing row
                            // that conflicts with it.
                            db.replace("custom_data", null, dv2);
                            // Each value is also added to the upload under a key built from the
                            // field ID and the job type ID, e.g. field 12 with job type 3 gives
                            // "custom_12_3". A tag with no matching field gives
                            // "custom_null_null".
                            assetSave.put(String.format("custom_%s_%s", dcx.getString(3), dcx.getString(2)), dcx.getString(1));
                            dcx.moveToNext();
                        }
                    }

                    //now send to webserver
                    postData.put("tmpID", tmpID);
                    postData.put("data", assetSave);
                    Log.v("SAVEASSET", postData.toString());


                    // The request is built for the addAsset.phtml endpoint and handed to the
                    // shared request queue instead of being sent here.
                    HttpReq req = new HttpReq("addAsset.phtml", postData, "AddAsset", true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie(), null);

                    AltaRix.httpComms.addRequest(req);

                    // Success is reported once the request is queued, without waiting for the
                    // server.
                    Toast.makeText(context, "Asset Cloned Successfully", Toast.LENGTH_LONG).show();

                    ((AssetListActivity) context).refreshResults();
                    // The list is refreshed before the fragment closes, so the clone appears as
                    // soon as the form goes away.
                    dismiss();

                } catch (SQLException sqle) {
                    Toast.makeText(context, "Unable to clone asset", Toast.LENGTH_LONG).show();
                    sqle.printStackTrace();
                }
            } catch (Exception e) {
                // Any other exception lands here, such as a null source asset failing on its first
                // getter, and the clone fragment stays open.
                Toast.makeText(context, "Asset not Cloned", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

    }
}
