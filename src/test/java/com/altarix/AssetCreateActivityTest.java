/*
 * Robolectric tests of the add-asset screen. Each test starts signed in with the stub server's
 * assets loaded and fills the screen through its views. It then saves from the menu and checks the
 * local tables, the request queue and, after the queue is sent, the server's state. The main test
 * also picks a location in LocationListActivity and changes the asset type after first choosing
 * another. Other tests cover a duplicate asset code and a custom-field search that leaves its
 * filters unset.
 */
package com.altarix;

import static com.altarix.AssetTesting.clickCard;
import static com.altarix.AssetTesting.customControl;
import static com.altarix.AssetTesting.edit;
import static com.altarix.AssetTesting.feed;
import static com.altarix.AssetTesting.find;
import static com.altarix.AssetTesting.idle;
import static com.altarix.AssetTesting.queuedUrls;
import static com.altarix.AssetTesting.returnResult;
import static com.altarix.AssetTesting.scan;
import static com.altarix.AssetTesting.select;
import static com.altarix.AssetTesting.started;
import static com.altarix.AssetTesting.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.altarix.CustomFields.CustomFieldSearchParams;
import com.altarix.CustomFields.CustomFields;
import com.melretix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** J22: adding an asset stores it, queues addAsset.phtml, and the stand-in's reply gives it its externalID. */
@RunWith(RobolectricTestRunner.class)
public class AssetCreateActivityTest {

    /**
     * Set again in setUp for each test; only the first test reads it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AssetTesting.signInAndLoadAssets();
    }

    /**
     * Every test opens the screen here, so work pending after setup has run before any assertion
     * reads the views.
     */
    private static AssetCreateActivity open(Intent intent) {
        AssetCreateActivity a = Robolectric.buildActivity(AssetCreateActivity.class, intent).setup().get();
        idle();
        return a;
    }

    @Test
    public void addsAnAssetWithTypeStatusLocationCustomFieldAndScannedBarcode() throws Exception {
        // opened after an unknown scan: the code is in the barcode field; a new scan replaces it
        AssetCreateActivity a = open(new Intent().putExtra("barcodeID", "900001"));
        assertEquals("900001", edit(a, R.id.etAssetBarcode).getText().toString());
        // A second scan replaces the barcode that came in the intent; it is not appended.
        a.findViewById(R.id.butScan).performClick();
        feed(a, started(a), Activity.RESULT_OK, scan("900002"));
        assertEquals("900002", edit(a, R.id.etAssetBarcode).getText().toString());

        edit(a, R.id.etAssetCode).setText("NEW-001");
        edit(a, R.id.etAssetName).setText("Spare boiler");
        // a type chosen before is replaced: its fields are neither shown nor saved
        select((Spinner) a.findViewById(R.id.spAssetType), "Fire extinguisher");
        // Switching from Fire extinguisher to Boiler has to drop the first type's custom controls,
        // and the missing extClass control proves it.
        select((Spinner) a.findViewById(R.id.spAssetType), "Boiler");
        assertNull(customControl(a.findViewById(R.id.groupCustom), "extClass"));
        select((Spinner) a.findViewById(R.id.spAssetStatus), "Service due");
        ((EditText) customControl(a.findViewById(R.id.groupCustom), "pressure")).setText("2.5");

        // The location link starts LocationListActivity for a result. The test builds that
        // activity from the exact intent, filters the list and picks a card. returnResult then
        // delivers the choice back to the create screen.
        a.findViewById(R.id.tvLocationLink).performClick();
        Intent request = started(a);
        LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class, request).setup().get();
        idle();
        ((EditText) list.findViewById(R.id.etFilter)).setText("Work");
        idle();
        clickCard((RecyclerView) list.findViewById(R.id.assetList), "Workshop");
        returnResult(list, a, request);
        assertEquals("Workshop", ((TextView) a.findViewById(R.id.tvLocationLink)).getText().toString());
        // Picking a location also fills the site link, so the site follows from the location and
        // is not chosen separately.
        assertEquals("Northwind Depot Unit 4 Dock Lane", ((TextView) a.findViewById(R.id.tvSiteLink)).getText().toString());

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_asset_save));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The row is found only if every saved field matches: the scanned barcode, Boiler as
        // category 1, Service due as status 2, the picked location's id and createdBy 1. tmpID is
        // the key the device gives the row before the server replies.
        String tmpID = value("select tmpID from assets where assetCode=? and barcode='900002' and categoryID=1 and statusID=2"
                + " and locationID='6b1d2c44-0000-4000-8000-000000000003' and createdBy='1'", "NEW-001");
        // Custom values are saved in custom_data under the asset's tmpID with tags of the form
        // #Asset.<field>#; the dropped type's field has no row.
        assertEquals("2.5", value("select data from custom_data where apptID=? and tag='#Asset.pressure#'", tmpID));
        assertEquals("0", value("select count(*) from custom_data where apptID=? and tag='#Asset.extClass#'", tmpID));
        assertEquals("addAsset.phtml", queuedUrls());

        TestServer.sendQueue();
        JSONObject state = server.state();
        JSONObject added = find(state.getJSONArray("assets"), "tmpID", tmpID);
        assertEquals("Spare boiler", added.getString("assetName"));
        assertEquals("2", added.getString("statusID"));
        // The id the server gives the new asset must come back and be written to the local row as
        // externalID.
        assertEquals(added.getString("id"), value("select externalID from assets where tmpID=?", tmpID));
        JSONArray data = state.getJSONArray("customData");
        // Gathers the tag=value pairs the server stored for this entry, so one assertion can check
        // both the kept field and the dropped one.
        String stored = "";
        for (int i = 0; i < data.length(); i++)
            if (data.getJSONObject(i).getString("entryID").equals(tmpID))
                stored += data.getJSONObject(i).getString("tag") + "=" + data.getJSONObject(i).getString("value") + ";";
        assertTrue(stored, stored.contains("pressure=2.5;") && !stored.contains("extClass"));
    }

    @Test
    public void refusesADuplicateAssetCode() {
        AssetCreateActivity a = open(new Intent());
        // the server's field names give the quantity its default
        assertEquals("1", edit(a, R.id.etAssetQuantity).getText().toString());
        edit(a, R.id.etAssetCode).setText("BLR-001");
        shadowOf(a).clickMenuItem(R.id.action_asset_save);
        // The toast names the duplicate code. The screen stays open and nothing is queued, so the
        // check runs before anything is saved.
        assertEquals("Asset code BLR-001 already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("", queuedUrls());
    }

    @Test
    public void aFieldFilterLeftUnsetMatchesAnyValue() {
        // Only the field type is set. The count must equal every Asset row in custom_fields, so
        // unset filters must not narrow the result.
        CustomFieldSearchParams params = new CustomFieldSearchParams();
        params.setCustomFieldType("Asset");
        assertEquals(value("select count(*) from custom_fields where customFieldType='Asset'"), String.valueOf(new CustomFields().getFields(params).size()));
    }
}
