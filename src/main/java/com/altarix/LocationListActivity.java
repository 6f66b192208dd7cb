/*
 * Lists stored asset locations that match a filter box and returns the one the user taps to the
 * caller. Each change to the filter text, and onCreate itself, posts rScreenLoad to the
 * main-thread handler. rScreenLoad re-runs the search and rebuilds the card list. A scanned
 * barcode is written into the filter box. A location created through LocationAddActivity is passed
 * straight back to this screen's caller.
 */
package com.altarix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.altarix.Assets.AssetLocation;
import com.altarix.Assets.AssetLocationSearchParams;
import com.altarix.Assets.AssetLocations;
import com.altarix.cards.CardAssetLocationListitem;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;
import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.util.ArrayList;

public class LocationListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Request codes for the barcode scanner and the add-location screen, told apart in
     * onActivityResult.
     */
    private final static int SCAN_BARCODE = 1;

    private static final int ACTION_ADD = 2;

    EditText etFilter;

    /**
     * Created once in onCreate and reused; rScreenLoad overwrites its search text before each
     * search.
     */
    AssetLocationSearchParams assetLocationSearchParams = null;
    Context context;

    /**
     * Runs rScreenLoad on the main thread, which the view updates need.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Search Locations");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(LocationListActivity.this, LocationAddActivity.class);
                startActivityForResult(intent, ACTION_ADD);
            }
        });

        this.context = this;

        this.etFilter = this.findViewById(R.id.etFilter);

        // Every keystroke posts a full reload, so the list always reflects the current filter
        // text.
        etFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                handler.post(rScreenLoad);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        assetLocationSearchParams = new AssetLocationSearchParams();

        // Posted after the search parameters exist, because rScreenLoad reads them.
        handler.post(rScreenLoad);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only closes the drawer; the selected item id does not change anything.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.asset_location_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_barcode) {

            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setRequestCode(SCAN_BARCODE);
            integrator.initiateScan();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Copies the filter text into the search parameters and runs the search. It shows the match
     * count and rebuilds the list from scratch. Any exception only logs a message, leaving the
     * previous list on screen.
     */
    final Runnable rScreenLoad = new Runnable() {
        public void run() {
            try {

                TextView tvNumFound = LocationListActivity.this.findViewById(R.id.tvNumFound);

                // create location list cards
                ArrayList<Card> cards = new ArrayList<Card>();

                LocationListActivity.this.assetLocationSearchParams.setSearchText(etFilter.getText().toString());

                ArrayList<AssetLocation> locationList = new AssetLocations().search(LocationListActivity.this.assetLocationSearchParams);

                // The noun follows the count, e.g. 1 gives "1 location found." and 3 gives "3
                // locations found.".
                tvNumFound.setText(Integer.toString(locationList.size()) + " " + (locationList.size() == 1 ? "location" : "locations") + " found.");

                // one card per location; tapping a card returns that location
                for (int i = 0; i < locationList.size(); i++) {
                    AssetLocation location = locationList.get(i);
                    CardAssetLocationListitem card = new CardAssetLocationListitem(LocationListActivity.this);
                    card.setAssetLocation(location);
                    // The card id is the location's position in this search result, so ids restart
                    // at "0" on each reload.
                    card.setId(Integer.toString(i));
                    card.setOnClickListener(new Card.OnCardClickListener() {
                                                @Override
                                                public void onClick(Card card, View view) {

                                                    // Returns the tapped location to the caller under
                                                    // "assetLocation" and closes this screen.
                                                    Intent intent = new Intent();
                                                    intent.putExtra("assetLocation", ((CardAssetLocationListitem) card).getAssetLocation());
                                                    setResult(RESULT_OK, intent);
                                                    finish();
                                                }
                                            }
                    );

                    CardHeader header = new CardHeader(LocationListActivity.this);
                    header.setTitle(location.getName());

                    card.addCardHeader(header);

                    cards.add(card);
                }

                CardArrayRecyclerViewAdapter adapter = new CardArrayRecyclerViewAdapter(LocationListActivity.this, cards);

                CardRecyclerView listView = LocationListActivity.this.findViewById(R.id.assetList);
                // The layout manager is set on the view before the null check, so the null check
                // does not guard this call.
                listView.setLayoutManager(new LinearLayoutManager(context));

                if (listView != null) {
                    listView.setAdapter(adapter);
                }

            } catch (Exception e) {
                Log.v("mainmenu", "error calculating sendlog items: " + e.getMessage());
            }
        }
    };


    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A scanned code becomes the filter text, whose watcher reloads the list; the search
        // matches it against the locations' barcodes.
        if (requestCode == SCAN_BARCODE && resultCode == RESULT_OK) {
            etFilter.setText(intent.getStringExtra("SCAN_RESULT"));
        }

        // A newly added location is passed back to the caller unchanged, as if it had been picked
        // from the list.
        if (requestCode == ACTION_ADD) {

            if (resultCode == RESULT_OK) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("assetLocation", intent.getSerializableExtra("assetLocation"));
                setResult(RESULT_OK, returnIntent);

                finish();
            }
        }


    }



}
