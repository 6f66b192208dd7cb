/*
 * Drives AssetViewActivity under Robolectric against the StubServer after asset data has been
 * loaded into the local database. Each test opens an asset by its code, edits or reads its views,
 * and checks the local tables (assets, custom_data, requests). One test also sends the queue and
 * checks the server's state. The real-spinner rule matters because a type change selects the
 * asset's status in the new type's list, and that selection must reach the listener as it would on
 * a device.
 */
package com.altarix;

import static com.altarix.AssetTesting.customControl;
import static com.altarix.AssetTesting.edit;
import static com.altarix.AssetTesting.find;
import static com.altarix.AssetTesting.idle;
import static com.altarix.AssetTesting.queuedUrls;
import static com.altarix.AssetTesting.select;
import static com.altarix.AssetTesting.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.altarix.models.Assets.Asset;
import com.melretix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * J21: viewing and editing an asset saves it locally and queues updateAsset.phtml; its menu starts forms, jobs and
 * check-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetViewActivityTest {

    // a type change selects the asset's status in the new type's list, where it may be missing (-1)
    @Rule
    public final TestRule spinners = AssetTesting.realSpinners();

    private static AssetViewActivity open(String assetCode) {
        // The asset is opened by its local row id, looked up from its code, and passed as the
        // "assetID" extra. setup() runs the activity through resume.
        AssetViewActivity v = Robolectric.buildActivity(AssetViewActivity.class,
                new Intent().putExtra("assetID", value("select id from assets where assetCode=?", assetCode))).setup().get();
        // Runs work the activity posted while starting, such as the spinner selections that real
        // spinners report on layout, before the test reads any views.
        idle();
        return v;
    }

    /** Picks the toolbar menu item with this title, as a tap does. */
    private static Intent menu(AssetViewActivity v, String title) {
        Menu m = ((Toolbar) v.findViewById(R.id.toolbar)).getMenu();
        // Every item with a matching title is selected, not just the first. The intent returned is
        // taken off the started-activity queue, so the next call sees only what that call started,
        // or null.
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().toString().equals(title))
                v.onOptionsItemSelected(m.getItem(i));
        return shadowOf(v).getNextStartedActivity();
    }

    private static String customData(String tmpID) {
        // Flattens the asset's custom data into "tag=data" pairs joined by spaces and sorted by
        // tag, so assertions compare one string. With no rows, group_concat gives SQL NULL and
        // this returns null.
        return value("select group_concat(tag||'='||data, ' ') from (select tag, data from custom_data where apptID=? order by tag)", tmpID);
    }

    @Test
    public void editsFieldsAndACustomFieldThenSaves() throws Exception {
        StubServer server = AssetTesting.signInAndLoadAssets();
        AssetViewActivity v = open("PW-003");
        assertEquals("Hydro", edit(v, R.id.etAssetMake).getText().toString());
        EditText notes = (EditText) customControl(v.findViewById(R.id.groupCustomGeneral), "notes");
        assertEquals("Keep the fuel can in the van.", notes.getText().toString());

        edit(v, R.id.etAssetDescription).setText("Petrol pressure washer, 150 bar");
        notes.setText("Check the oil first.");
        shadowOf(v).clickMenuItem(R.id.action_asset_save);
        assertTrue(v.isFinishing());
        // Finding the row by its code together with the new description fails the test if the edit
        // was not stored. Its tmpID keys custom_data's apptID and the server's entryID.
        String tmpID = value("select tmpID from assets where assetCode='PW-003' and assetDescription='Petrol pressure washer, 150 bar'");
        // Each field of the type gets a row even when empty, shown as nothing after '='.
        assertEquals("#Asset.inspected#= #Asset.inspectedAt#= #Asset.notes#=Check the oil first.", customData(tmpID));
        assertEquals("updateAsset.phtml", queuedUrls());
        // Sends the queued updateAsset.phtml, after which the server's asset 303 must carry the
        // new description.
        TestServer.sendQueue();
        JSONObject state = server.state();
        assertEquals("Petrol pressure washer, 150 bar", find(state.getJSONArray("assets"), "id", "303").getString("assetDescription"));
        JSONArray data = state.getJSONArray("customData");
        String notesStored = null;
        // Takes the server's notes value stored under this save's tmpID; if there are several, the
        // last one wins.
        for (int i = 0; i < data.length(); i++)
            if (data.getJSONObject(i).getString("entryID").equals(tmpID) && data.getJSONObject(i).getString("tag").equals("notes"))
                notesStored = data.getJSONObject(i).getString("value");
        assertEquals("Check the oil first.", notesStored);
    }

    @Test
    public void anotherTypeSavesOnlyItsOwnFields() throws Exception {
        AssetTesting.signInAndLoadAssets();
        AssetViewActivity v = open("BLR-001");
        select((Spinner) v.findViewById(R.id.spAssetType), "Fire extinguisher");
        ((RadioGroup) customControl(v.findViewById(R.id.groupCustom), "extClass")).check(1);
        shadowOf(v).clickMenuItem(R.id.action_asset_save);
        // The row is looked up by categoryID 2, the id the newly chosen type must be saved with.
        String tmpID = value("select tmpID from assets where assetCode='BLR-001' and categoryID=2");
        assertEquals("#Asset.checks#= #Asset.extClass#=B #Asset.inspected#= #Asset.inspectedAt#= #Asset.notes#=", customData(tmpID));
    }

    @Test
    public void anAssetOfATypeNotInTheListKeepsItsType() throws Exception {
        AssetTesting.signInAndLoadAssets();
        // The category id is moved to 9, which is not in the type list, so the type spinner has
        // nothing to select; the save must still write 9 back.
        AltaRix.sql.getDB().execSQL("update assets set categoryID=9 where assetCode='PW-003'");
        AssetViewActivity v = open("PW-003");
        assertEquals("Pressure washer", edit(v, R.id.etAssetName).getText().toString());
        shadowOf(v).clickMenuItem(R.id.action_asset_save);
        assertEquals("9", value("select categoryID from assets where assetCode='PW-003'"));
    }

    @Test
    public void theMenuStartsFormsJobsAndCheckOut() throws Exception {
        AssetTesting.signInAndLoadAssets();
        AssetViewActivity v = open("BLR-001");
        assertEquals("Northwind Head Office 12 Harbour Road", ((TextView) v.findViewById(R.id.tvSiteLink)).getText().toString());
        Intent forms = menu(v, "Forms");
        assertEquals(AssetFormsActivity.class.getName(), forms.getComponent().getClassName());
        // Forms and Jobs receive the serialized Asset, while check-out receives only the local id
        // string.
        assertEquals("BLR-001", ((Asset) forms.getSerializableExtra("asset")).getAssetCode());
        Intent jobs = menu(v, "Jobs");
        assertEquals(PreviousJobListActivity.class.getName(), jobs.getComponent().getClassName());
        assertEquals("301", ((Asset) jobs.getSerializableExtra("asset")).getExternalID());
        Intent out = menu(v, "Check-Out");
        assertEquals(AssetCheckoutActivity.class.getName(), out.getComponent().getClassName());
        assertEquals(value("select id from assets where assetCode='BLR-001'"), out.getStringExtra("assetID"));
    }
}
