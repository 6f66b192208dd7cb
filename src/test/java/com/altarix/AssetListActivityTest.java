/*
 * Robolectric tests of the asset list screen and the screens it starts: search, create, scanner,
 * check-out and check-in. Helpers open the list with or without synced assets, type into the
 * filter, pick drawer entries and choose items from a card's popup menu. A screen started for a
 * result is built from the exact intent the list started, and its result is handed back with
 * returnResult, so the list's result handling runs as it would on a device. Network work is
 * awaited with waitFor, while purely local changes only need idle.
 */
package com.altarix;

import static com.altarix.AssetTesting.clickCard;
import static com.altarix.AssetTesting.confirm;
import static com.altarix.AssetTesting.feed;
import static com.altarix.AssetTesting.found;
import static com.altarix.AssetTesting.idle;
import static com.altarix.AssetTesting.queuedUrls;
import static com.altarix.AssetTesting.returnResult;
import static com.altarix.AssetTesting.scan;
import static com.altarix.AssetTesting.select;
import static com.altarix.AssetTesting.started;
import static com.altarix.AssetTesting.value;
import static com.altarix.AssetTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.melretix.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import it.gmariotti.cardslib.library.view.CardView;
import server.StubServer;

/** J20: the asset list: sync, filter, advanced search, barcode, clone, and the check-in/out entries. */
@RunWith(RobolectricTestRunner.class)
public class AssetListActivityTest {

    /**
     * Builds and sets up the screen, then idles so the list is filled before the caller counts
     * results.
     */
    private static AssetListActivity open() {
        AssetListActivity a = Robolectric.buildActivity(AssetListActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Signs in and loads the server's assets first, so the list opens filled.
     */
    private static AssetListActivity openSynced() throws Exception {
        AssetTesting.signInAndLoadAssets();
        return open();
    }

    /**
     * The filter is applied when the text changes, so idle has to run before the count is read.
     */
    private static void filter(Activity a, String text) {
        ((EditText) a.findViewById(R.id.etFilter)).setText(text);
        idle();
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.assetList);
    }

    /**
     * Calls the navigation listener directly instead of opening the drawer. The item is taken from
     * the drawer's own menu, so its id matches what the listener checks.
     */
    private static void drawer(AssetListActivity a, int id) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        idle();
    }

    /** Opens the card's popup menu and picks the item with this title. */
    private static void popup(AssetListActivity a, String item) {
        ((ViewGroup) ((CardView) list(a).getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        // The item is chosen by calling the popup's click listener with the menu item, which is
        // the call a tap on that item would make.
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        Menu m = p.getMenu();
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().toString().equals(item)) {
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(m.getItem(i));
                idle();
                return;
            }
        // Reached only when no item has exactly this title, so a renamed entry fails here with its
        // name.
        throw new AssertionError("no item " + item);
    }

    @Test
    public void syncsFromTheNoAssetsCardTheMenuAndTheDrawer() throws Exception {
        // Starts the server without signing in or loading, so the list opens on the card that says
        // there are no assets.
        StubServer server = AssetTesting.start();
        AssetListActivity a = open();
        assertEquals("0 assets found.", found(a));
        // The expected text is built from the server's own asset count, so the test works whatever
        // number of assets the server holds.
        String all = server.state().getJSONArray("assets").length() + " assets found.";
        ((CardView) list(a).getChildAt(0)).findViewById(R.id.butSync).performClick();
        waitFor(() -> found(a).equals(all));

        // Deleting the local rows and refreshing shows that the next count comes from a new sync
        // and not from rows the first sync left.
        AltaRix.sql.getDB().delete("assets", null, null);
        a.refreshResults();
        idle();
        assertEquals("0 assets found.", found(a));
        shadowOf(a).clickMenuItem(R.id.action_sync);
        // The menu and drawer syncs ask for confirmation first, so only these two paths call
        // confirm; the card button syncs directly.
        confirm("Are you sure you want to sync");
        waitFor(() -> found(a).equals(all));
        assertEquals("Lobby extinguisher", value("select assetName from assets where barcode='100302'"));

        AltaRix.sql.getDB().delete("assets", null, null);
        a.refreshResults();
        idle();
        drawer(a, R.id.nav_menu_sync);
        confirm("Are you sure you want to sync");
        waitFor(() -> found(a).equals(all));

        // the filter narrows the list; clearing shows all again
        filter(a, "EXT-014");
        // A single result uses the singular word asset.
        assertEquals("1 asset found.", found(a));
        View card = list(a).getChildAt(0);
        // The card joins the asset code and serial number with a slash.
        assertEquals("EXT-014 / FX-55102", ((TextView) card.findViewById(R.id.card_main_inner_serialNo)).getText().toString());
        assertEquals("In date", ((TextView) card.findViewById(R.id.card_main_inner_status)).getText().toString());
        a.findViewById(R.id.butClearSrch).performClick();
        idle();
        assertEquals(all, found(a));
        // Clearing the filter hides the clear button again, so the button shows only while a
        // filter is set.
        assertEquals(View.GONE, a.findViewById(R.id.butClearSrch).getVisibility());
        filter(a, "PW-003");
        // PW-003 is checked out in the loaded data, so its card shows the due-back line.
        assertTrue(((TextView) list(a).getChildAt(0).findViewById(R.id.card_main_inner_checkedout)).getText().toString().startsWith("Currently checked out. Due back"));
    }

    @Test
    public void anAssetAddedOnTheDeviceIsListed() throws Exception {
        AssetListActivity a = openSynced();
        // The add button starts AssetCreateActivity for a result; handing that result back must
        // make the list include the new asset.
        a.findViewById(R.id.fab).performClick();
        Intent request = started(a);
        AssetCreateActivity add = Robolectric.buildActivity(AssetCreateActivity.class, request).setup().get();
        idle();
        ((EditText) add.findViewById(R.id.etAssetCode)).setText("DEV-001");
        shadowOf(add).clickMenuItem(R.id.action_asset_save);
        returnResult(add, a, request);
        filter(a, "DEV-001");
        // no status, serial, location or tags: the card still shows
        View card = list(a).getChildAt(0);
        // An asset saved with only a code gets placeholder text for the missing serial number and
        // location instead of failing to draw.
        assertEquals("DEV-001 / No Serial Number", ((TextView) card.findViewById(R.id.card_main_inner_serialNo)).getText().toString());
        assertEquals("No Location", ((TextView) card.findViewById(R.id.card_main_inner_location)).getText().toString());
    }

    @Test
    public void advancedSearchFindsByTypeAndLocationOrByTextAlone() throws Exception {
        AssetListActivity a = openSynced();
        shadowOf(a).clickMenuItem(R.id.action_search);
        Intent request = started(a);
        // The search screen receives the current search parameters in the assetSearchParams extra.
        assertTrue(request.hasExtra("assetSearchParams"));
        AssetSearchActivity s = Robolectric.buildActivity(AssetSearchActivity.class, request).setup().get();
        idle();
        select((Spinner) s.findViewById(R.id.spAssetType), "Boiler");
        s.findViewById(R.id.tvLocationLink).performClick();
        Intent locRequest = started(s);
        LocationListActivity loc = Robolectric.buildActivity(LocationListActivity.class, locRequest).setup().get();
        ((EditText) loc.findViewById(R.id.etFilter)).setText("Plant");
        idle();
        clickCard((RecyclerView) loc.findViewById(R.id.assetList), "Plant room");
        returnResult(loc, s, locRequest);
        // Search results reach the list through returnResult; only the boiler in the plant room
        // matches both the type and the location.
        s.findViewById(R.id.butSearch).performClick();
        returnResult(s, a, request);
        assertEquals("1 asset found.", found(a));
        assertEquals("BLR-001 / TH200-88213", ((TextView) list(a).getChildAt(0).findViewById(R.id.card_main_inner_serialNo)).getText().toString());

        // text only: the blank first type means any type
        shadowOf(a).clickMenuItem(R.id.action_search);
        request = started(a);
        s = Robolectric.buildActivity(AssetSearchActivity.class, request).setup().get();
        idle();
        ((EditText) s.findViewById(R.id.etAssetCode)).setText("Pressure washer");
        // Only text is set and the type spinner stays on its blank first entry, which matches any
        // type. The text is an asset name, so the field also searches names and not just codes.
        s.findViewById(R.id.butSearch).performClick();
        returnResult(s, a, request);
        assertEquals("1 asset found.", found(a));
    }

    @Test
    public void aScannedBarcodeOpensTheAssetOrOffersToAddIt() throws Exception {
        AssetListActivity a = openSynced();
        shadowOf(a).clickMenuItem(R.id.action_barcode);
        // A known barcode opens AssetViewActivity with that asset's local id.
        feed(a, started(a), Activity.RESULT_OK, scan("100302"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(AssetViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(value("select id from assets where barcode='100302'"), view.getStringExtra("assetID"));

        // the drawer asks the scanner program directly
        drawer(a, R.id.nav_menu_barcode);
        Intent scanner = started(a);
        // The drawer entry starts the ZXing scan action by name, and the test checks that action
        // before feeding a result back.
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        feed(a, scanner, Activity.RESULT_OK, scan("555000"));
        // An unknown code asks whether to add the asset. Confirming starts AssetCreateActivity
        // with the code in barcodeID, the same extra the create tests read.
        confirm("The asset has not been found using barcode 555000.");
        Intent add = started(a);
        assertEquals(AssetCreateActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("555000", add.getStringExtra("barcodeID"));
    }

    @Test
    public void cloneMakesANewAssetWithItsCustomData() throws Exception {
        AssetListActivity a = openSynced();
        filter(a, "BLR-001");
        popup(a, "Clone");
        // The clone dialog's fields are reached through the action button's root view, since they
        // are not part of the activity's own layout.
        View dialog = a.findViewById(R.id.button_action).getRootView();
        ((EditText) dialog.findViewById(R.id.etAssetCode)).setText("BLR-001");
        a.findViewById(R.id.button_action).performClick();
        // Reusing the source asset's code is refused with a toast and the dialog stays open, so
        // the second attempt can change the field.
        assertEquals("Asset code BLR-001 already exists", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etAssetCode)).setText("BLR-002");
        a.findViewById(R.id.button_action).performClick();
        idle();
        assertEquals("Asset Cloned Successfully", ShadowToast.getTextOfLatestToast());

        // The clone copies the name, category and warranty end date, and an unset labour warranty
        // date is stored as empty text.
        String tmpID = value("select tmpID from assets where assetCode='BLR-002' and assetName='Main boiler' and categoryID=1"
                + " and warrantyEndDate='2024-04-11' and labourWarrantyEndDate=''");
        // group_concat over an ordered subquery gives a fixed order, so both copied custom values
        // are compared in one string.
        assertEquals("#Asset.fuelType#=Gas #Asset.pressure#=1.5", value("select group_concat(tag||'='||data, ' ') from (select tag, data from custom_data where apptID=? order by tag)", tmpID));
        assertEquals("addAsset.phtml", queuedUrls());
        // The queued request body is JSON that carries the clone's tmpID and its custom values
        // under custom_1_1 and custom_2_1.
        JSONObject sent = new JSONObject(value("select cast(data as text) from requests"));
        assertEquals(tmpID, sent.getString("tmpID"));
        assertEquals("Gas 1.5", sent.getJSONObject("data").getString("custom_1_1") + " " + sent.getJSONObject("data").getString("custom_2_1"));
    }

    @Test
    public void checkInAndOutStartFromTheCardAndTheDrawer() throws Exception {
        AssetListActivity a = openSynced();
        filter(a, "BLR-001");
        popup(a, "Check Out");
        Intent out = started(a);
        assertEquals(AssetCheckoutActivity.class.getName(), out.getComponent().getClassName());
        // Check Out from a card passes that asset's local id.
        assertEquals(value("select id from assets where assetCode='BLR-001'"), out.getStringExtra("assetID"));
        filter(a, "PW-003");
        popup(a, "Check In");
        assertEquals(AssetCheckinActivity.class.getName(), started(a).getComponent().getClassName());

        drawer(a, R.id.nav_menu_checkout);
        out = started(a);
        // From the drawer no asset is chosen, so assetID is the empty string. In the check-in
        // test, that same value leaves the screen to find its asset by scan.
        assertEquals(AssetCheckoutActivity.class.getName() + " ''", out.getComponent().getClassName() + " '" + out.getStringExtra("assetID") + "'");
        drawer(a, R.id.nav_menu_checkin);
        assertEquals(AssetCheckinActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void aFailedSyncClosesItsDialog() throws Exception {
        StubServer server = AssetTesting.start();
        // the server answers "Not found"
        AltaRix.httpComms.setServerAddr("localhost:" + server.port() + "/none");
        AssetListActivity a = open();
        ((CardView) list(a).getChildAt(0)).findViewById(R.id.butSync).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0 assets found.", found(a));
    }
}
