/*
 * Drives the location list and add screens under Robolectric against a stub server prepared by the
 * sign-in helper. Each screen is opened through open(), which runs the full lifecycle and then
 * drains pending work. The add screen starts a customer or site search from a link click, and the
 * test captures that intent, opens the search activity with it, picks a row, and hands the result
 * back through returnResult, as a device would. The add test then checks both the location
 * returned to the list and the record the server stores once the queued upload is sent.
 */
package com.altarix;

import static com.altarix.AssetTesting.feed;
import static com.altarix.AssetTesting.find;
import static com.altarix.AssetTesting.idle;
import static com.altarix.AssetTesting.queuedUrls;
import static com.altarix.AssetTesting.returnResult;
import static com.altarix.AssetTesting.scan;
import static com.altarix.AssetTesting.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altarix.Assets.AssetLocation;
import com.melretix.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** J25: the location list (pick, search, scan) and adding a location with a customer and site found by the searches. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    /**
     * The server's state() holds the JSON arrays the tests compare against, such as "locations".
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts signed in with assets loaded; counts are
        // read from this server's state rather than written as fixed numbers.
        server = AssetTesting.signInAndLoadAssets();
    }

    /**
     * setup() runs create, start and resume, and idle lets any work the activity posted finish
     * before the caller reads its views.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the filter, checks the count line, picks the first row and hands the result back. */
    private static void pick(Activity search, String filter, String found, Activity caller, Intent request) {
        ((EditText) search.findViewById(R.id.etFilter)).setText(filter);
        // Idling lets the filter's listener refresh the list before the count line is read.
        idle();
        assertEquals(found, text(search, R.id.tvNumFound));
        ListView lv = (ListView) search.findViewById(R.id.itemList);
        // The row is picked by position 0, so the filter must leave at least one row or the
        // adapter's getView fails.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // Returns the search's result to the caller under the original request intent, which is
        // how the add screen learns the chosen item.
        returnResult(search, caller, request);
    }

    /**
     * Clicking the link must start an activity for result, and started(add) captures that intent;
     * the filter must match exactly one customer.
     */
    private static void chooseCustomer(LocationAddActivity add, String filter) {
        add.findViewById(R.id.tvCustomerLink).performClick();
        Intent request = started(add);
        pick(open(CustomerSearchActivity.class, request), filter, "1 customer found.", add, request);
    }

    /**
     * Same flow as chooseCustomer, but the expected count line is passed in because the site list
     * depends on the customer already chosen.
     */
    private static void chooseSite(LocationAddActivity add, String filter, String found) {
        add.findViewById(R.id.tvSiteLink).performClick();
        Intent request = started(add);
        pick(open(SiteSearchActivity.class, request), filter, found, add, request);
    }

    @Test
    public void addsALocationWithCustomerAndSiteFoundByTheSearches() throws Exception {
        // The addRequest intent is kept so the saved location can later be returned to the list
        // through it.
        LocationListActivity list = open(LocationListActivity.class, new Intent());
        list.findViewById(R.id.fab).performClick();
        Intent addRequest = started(list);
        LocationAddActivity add = open(LocationAddActivity.class, addRequest);
        ((EditText) add.findViewById(R.id.etLocationName)).setText("Boiler house");
        add.findViewById(R.id.butScan).performClick();
        // Feeding RESULT_OK with a scan result gives the new location barcode "L-0099", which is
        // checked later in both the returned location and the server record.
        feed(add, started(add), Activity.RESULT_OK, scan("L-0099"));

        chooseCustomer(add, "Harbour");
        chooseSite(add, "", "1 site found.");
        assertEquals("3 Quay Street", text(add, R.id.tvSiteLink));
        // another customer drops the first customer's site; the site search filters by name
        chooseCustomer(add, "North");
        // The customer link shows the account code and the name joined by a space.
        assertEquals("ACC-1001 Northwind Facilities", text(add, R.id.tvCustomerLink));
        assertEquals("None", text(add, R.id.tvSiteLink));
        // With the second customer chosen, the "Depot" filter narrows its sites to one, and the
        // link then shows that site's address.
        chooseSite(add, "Depot", "1 site found.");
        assertEquals("Unit 4 Dock Lane", text(add, R.id.tvSiteLink));

        shadowOf(add).clickMenuItem(R.id.action_asset_save);
        returnResult(add, list, addRequest);
        // The list was opened with a plain intent, and it forwards the added location as its own
        // result and finishes.
        assertTrue(list.isFinishing());
        AssetLocation loc = (AssetLocation) shadowOf(list).getResultIntent().getSerializableExtra("assetLocation");
        // Joining the fields with "|" lets one assertion show every mismatch; 102 and 1 are the
        // ids of the chosen site and customer.
        assertEquals("Boiler house|L-0099|102|1", loc.getName() + "|" + loc.getBarcode() + "|" + loc.getSite().getId() + "|" + loc.getCustomer().getId());
        // Saving queues exactly one upload instead of sending it at once; sendQueue below delivers
        // it to the stub server.
        assertEquals("addAssetLocation.phtml", queuedUrls());
        TestServer.sendQueue();
        // The server record is looked up by a uuid equal to the returned location's id, so the two
        // ids must agree.
        JSONObject stored = find(server.state().getJSONArray("locations"), "uuid", loc.getId());
        assertEquals("Boiler house|102|L-0099", stored.getString("name") + "|" + stored.getString("siteID") + "|" + stored.getString("barcode"));
    }

    @Test
    public void aScannedLocationBarcodePicksThatLocation() throws Exception {
        LocationListActivity list = open(LocationListActivity.class, new Intent());
        assertEquals(server.state().getJSONArray("locations").length() + " locations found.", text(list, R.id.tvNumFound));
        shadowOf(list).clickMenuItem(R.id.action_barcode);
        Intent scanner = started(list);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        feed(list, scanner, Activity.RESULT_OK, scan("L-0003"));
        // The scanned barcode filters the list down to the one matching location.
        assertEquals("1 location found.", text(list, R.id.tvNumFound));

        // This returns null unless row 0 has been laid out, which the idle in open() ensures.
        View card = ((RecyclerView) list.findViewById(R.id.assetList)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("L-0003", ((TextView) card.findViewById(R.id.card_barcode)).getText().toString());
        assertEquals("Northwind Facilities", ((TextView) card.findViewById(R.id.card_customer)).getText().toString());
        card.performClick();
        AssetLocation loc = (AssetLocation) shadowOf(list).getResultIntent().getSerializableExtra("assetLocation");
        assertEquals("6b1d2c44-0000-4000-8000-000000000003 Workshop", loc.getId() + " " + loc.getName());
    }

    @Test
    public void aReusedCardShowsTheRowsOfItsNewLocation() {
        // a location without site, customer or barcode is listed first
        AltaRix.sql.getDB().execSQL("insert into asset_locations (siteID, name, barcode, tmpID) values ('0', 'Van 2', '', 'van-2')");
        // The location inserted straight into the local database before the list opens becomes row
        // 0.
        RecyclerView rv = (RecyclerView) open(LocationListActivity.class, new Intent()).findViewById(R.id.assetList);
        // One holder is created and then bound twice, as a RecyclerView does when it recycles a
        // card during scrolling.
        RecyclerView.ViewHolder card = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(card, 0);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.card_customer).getVisibility());
        // Rebinding the same holder to a row that has a barcode, a customer and a site must make
        // each line visible again; a binder that only hides views would leave them GONE.
        rv.getAdapter().bindViewHolder(card, 1);
        for (int id : new int[]{R.id.card_barcode, R.id.card_customer, R.id.card_site})
            assertEquals(View.VISIBLE, card.itemView.findViewById(id).getVisibility());
    }
}
