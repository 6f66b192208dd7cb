/*
 * Robolectric tests of two screens reached from an asset: its list of forms and its previous jobs.
 * The asset helper loads an Asset model from the local id that belongs to an asset code, and the
 * screens receive that model as a Serializable extra. The forms test checks the list and the
 * intent a tapped card starts. The jobs tests fetch jobs from the stub server and open a completed
 * form as a PDF from external storage. They also reuse the stored jobs on a second open and show
 * that a failed fetch still ends with the list drawn.
 */
package com.altarix;

import static com.altarix.AssetTesting.found;
import static com.altarix.AssetTesting.idle;
import static com.altarix.AssetTesting.started;
import static com.altarix.AssetTesting.value;
import static com.altarix.AssetTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altarix.Assets.Assets;
import com.altarix.models.Assets.Asset;
import com.melretix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import server.StubServer;

/** J24: an asset's forms open in FormViewer; J11: its previous jobs from the stand-in, and a completed form's PDF. */
@RunWith(RobolectricTestRunner.class)
public class AssetFormsAndJobsTest {

    /**
     * Needs assets loaded first: the code is looked up to a local id, and that id to the model.
     */
    private static Asset asset(String code) {
        return new Assets().getAsset(value("select id from assets where assetCode=?", code));
    }

    @Test
    public void theAssetsFormsListItsTypesFormsAndOpenOneInFormViewer() throws Exception {
        AssetTesting.signInAndLoadAssets();
        // The getForms push runs before the screen opens, since the form list is built when the
        // activity starts.
        TasksTest.push("getForms");
        AssetFormsActivity f = Robolectric.buildActivity(AssetFormsActivity.class, new Intent().putExtra("asset", asset("BLR-001"))).setup().get();
        idle();
        // the Boiler type's forms and the General type's
        assertEquals("3 forms found.", found(f));
        ListView lv = (ListView) f.findViewById(R.id.formList);
        View card = lv.getChildAt(0);
        assertEquals("Boiler Service", ((TextView) card.findViewById(R.id.card_formname)).getText().toString());
        card.performClick();
        Intent i = started(f);
        assertEquals(FormViewer.class.getName(), i.getComponent().getClassName());
        // One string checks all four extras: form id 201, the asset passed through, an empty
        // remoteFormData and savedFormID 0. The empty string is what leaves two spaces between
        // BLR-001 and 0.
        assertEquals("201 BLR-001  0", i.getIntExtra("formID", -1) + " " + ((Asset) i.getSerializableExtra("asset")).getAssetCode()
                + " " + i.getStringExtra("remoteFormData") + " " + i.getIntExtra("savedFormID", -1));
    }

    @Test
    public void previousJobsComeFromTheServerAndACompletedFormOpensAsPdf() throws Exception {
        AssetTesting.signInAndLoadAssets();
        Intent intent = new Intent().putExtra("asset", asset("BLR-001"));
        PreviousJobListActivity p = Robolectric.buildActivity(PreviousJobListActivity.class, intent).setup().get();
        // The jobs arrive from the server asynchronously, so the test polls until the count reads
        // two.
        waitFor(() -> found(p).equals("2 jobs found."));
        assertTrue(((TextView) p.findViewById(R.id.tvLastSync)).getText().length() > 0);
        View card = ((RecyclerView) p.findViewById(R.id.assetList)).getChildAt(0);
        assertEquals("Annual boiler service.", ((TextView) card.findViewById(R.id.card_main_inner_jobnotes)).getText().toString());
        View form = ((ViewGroup) card.findViewById(R.id.llForms)).getChildAt(0).findViewById(R.id.textView1);
        assertEquals("Boiler Service", ((TextView) form).getText().toString());
        form.performClick();
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent view = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        // The PDF is shared through a content URI under proassets; its last segment is mapped back
        // onto the external storage folder so the test can read the file.
        assertEquals("content://com.melretix.provider/proassets/jobsheet.pdf", uri.toString());
        File pdf = new File(new File(Environment.getExternalStorageDirectory(), "proassets"), uri.getLastPathSegment());
        // ISO-8859-1 turns each byte into one char, so the %PDF header and the form name can be
        // searched for in the raw bytes.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF") );
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("Boiler Service"));

        // opened again the same day: drawn from the stored jobs, without a fetch
        PreviousJobListActivity again = Robolectric.buildActivity(PreviousJobListActivity.class, intent).setup().get();
        // Only idle here, with no polling, because the second open has to draw from stored jobs
        // without waiting on the network.
        idle();
        assertEquals("2 jobs found.", found(again));

        // an asset with nothing stored still gets its (empty) list drawn
        Asset none = asset("PW-003");
        // An assetID of 0 matches no stored jobs, so the screen must still draw a zero count.
        none.setAssetID("0");
        PreviousJobListActivity empty = Robolectric.buildActivity(PreviousJobListActivity.class, new Intent().putExtra("asset", none)).setup().get();
        idle();
        assertEquals("0 jobs found.", found(empty));
    }

    @Test
    public void aFailedFetchClosesItsDialogAndDrawsTheList() throws Exception {
        StubServer server = AssetTesting.signInAndLoadAssets();
        // the server answers "Not found"
        AltaRix.httpComms.setServerAddr("localhost:" + server.port() + "/none");
        PreviousJobListActivity p = Robolectric.buildActivity(PreviousJobListActivity.class, new Intent().putExtra("asset", asset("BLR-001"))).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0 jobs found.", found(p));
    }
}
