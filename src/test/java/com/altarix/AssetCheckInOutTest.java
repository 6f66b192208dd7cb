/*
 * Robolectric tests that drive the asset check-out and check-in screens through their views and
 * menu. Afterwards they read the assets table and the stub server's state to see what was saved
 * and what was sent. Both tests start from AssetTesting.signInAndLoadAssets, which returns a
 * server whose assets the device has already loaded. The first test checks an asset out with a
 * chosen due date, person and condition, sends the queue, then checks the same asset back in by
 * scanning its barcode. The second test shows that saving without touching the condition spinner
 * keeps the asset's stored condition in both directions.
 */
package com.altarix;

import static com.altarix.AssetTesting.feed;
import static com.altarix.AssetTesting.find;
import static com.altarix.AssetTesting.idle;
import static com.altarix.AssetTesting.queuedUrls;
import static com.altarix.AssetTesting.scan;
import static com.altarix.AssetTesting.select;
import static com.altarix.AssetTesting.started;
import static com.altarix.AssetTesting.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.altarix.Assets.Condition;
import com.melretix.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** J23: check-out with due date, person and condition, then check-in found by a scan; each updates the asset and queues updateAsset.phtml. */
@RunWith(RobolectricTestRunner.class)
public class AssetCheckInOutTest {

    // the condition spinner reports its first selection on layout, as on a device
    @Rule
    public final TestRule spinners = AssetTesting.realSpinners();

    @Test
    public void checksAnAssetOutThenBackIn() throws Exception {
        StubServer server = AssetTesting.signInAndLoadAssets();
        String id = value("select id from assets where assetCode='BLR-001'");

        // The asset is passed by its local id in the assetID extra; the name assertion confirms
        // the screen loaded that row.
        AssetCheckoutActivity out = Robolectric.buildActivity(AssetCheckoutActivity.class, new Intent().putExtra("assetID", id)).setup().get();
        idle();
        assertEquals("Main boiler", ((TextView) out.findViewById(R.id.tvAssetName)).getText().toString());
        EditText due = (EditText) out.findViewById(R.id.etDueDate);
        due.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 5 is written as 06 in the day-month-year text
        // the field shows.
        picker.updateDate(2030, 5, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("20-06-2030", due.getText().toString());
        ((EditText) out.findViewById(R.id.etPersonResponsible)).setText("Sam Patel");
        select((Spinner) out.findViewById(R.id.spCondition), "Poor");
        shadowOf(out).clickMenuItem(R.id.action_asset_checkout_save);
        assertTrue(out.isFinishing());
        // The row is concatenated into one string: checked-out flag 1, due date, person, and the
        // condition id that Poor maps to, which is 4.
        assertEquals("1|20-06-2030|Sam Patel|4", value("select isCheckedOut||'|'||dueDate||'|'||personResponsible||'|'||conditionID from assets where id=?", id));
        // Exactly one updateAsset request should be waiting before sendQueue delivers it.
        assertEquals("updateAsset.phtml", queuedUrls());
        TestServer.sendQueue();
        // The server's copy of asset 301 has to hold the same values, which shows the queued
        // request carried them.
        JSONObject a = find(server.state().getJSONArray("assets"), "id", "301");
        assertEquals("1 20-06-2030 Sam Patel 4", a.getString("isCheckedOut") + " " + a.getString("dueDate") + " " + a.getString("personResponsible") + " " + a.getString("conditionID"));

        // check-in opened without an asset finds it by its scanned barcode
        AssetCheckinActivity in = Robolectric.buildActivity(AssetCheckinActivity.class, new Intent().putExtra("assetID", "")).setup().get();
        idle();
        // With an empty assetID the screen starts with no asset loaded. The barcode menu starts a
        // scan, and its result is fed back. The code shown afterwards proves the lookup found
        // BLR-001.
        shadowOf(in).clickMenuItem(R.id.action_asset_checkout_barcode);
        feed(in, started(in), Activity.RESULT_OK, scan("100301"));
        assertEquals("BLR-001", ((TextView) in.findViewById(R.id.tvAssetCode)).getText().toString());
        select((Spinner) in.findViewById(R.id.spCondition), "Good");
        ((EditText) in.findViewById(R.id.etComments)).setText("Returned clean");
        shadowOf(in).clickMenuItem(R.id.action_asset_checkout_save);
        assertTrue(in.isFinishing());
        // Check-in resets the flag to 0, clears the due date and person to empty text, and stores
        // Good as condition 2.
        assertEquals("0|||2", value("select isCheckedOut||'|'||dueDate||'|'||personResponsible||'|'||conditionID from assets where id=?", id));
        TestServer.sendQueue();
        a = find(server.state().getJSONArray("assets"), "id", "301");
        // The comment typed on check-in reaches the server as well; the local row is not checked
        // for it here.
        assertEquals("0||2|Returned clean", a.getString("isCheckedOut") + "|" + a.getString("personResponsible") + "|" + a.getString("conditionID") + "|" + a.getString("comments"));
    }

    @Test
    public void anUntouchedConditionKeepsTheAssetsOwn() throws Exception {
        AssetTesting.signInAndLoadAssets();
        String id = value("select id from assets where assetCode='PW-003'");
        AssetCheckinActivity in = Robolectric.buildActivity(AssetCheckinActivity.class, new Intent().putExtra("assetID", id)).setup().get();
        idle();
        // The spinner starts on the asset's own condition, so saving without a change must keep
        // its id 3.
        assertEquals("Satisfactory", ((Condition) ((Spinner) in.findViewById(R.id.spCondition)).getSelectedItem()).getName());
        shadowOf(in).clickMenuItem(R.id.action_asset_checkout_save);
        assertEquals("0|3", value("select isCheckedOut||'|'||conditionID from assets where id=?", id));

        AssetCheckoutActivity out = Robolectric.buildActivity(AssetCheckoutActivity.class, new Intent().putExtra("assetID", id)).setup().get();
        idle();
        shadowOf(out).clickMenuItem(R.id.action_asset_checkout_save);
        // Check-out without changes also keeps condition 3; only the flag flips to 1.
        assertEquals("1|3", value("select isCheckedOut||'|'||conditionID from assets where id=?", id));
    }
}
