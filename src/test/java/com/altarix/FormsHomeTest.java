/*
 * Robolectric tests that drive the forms screens against a test server started before each test.
 * The form library (FormList) downloads projects, forms, lookups and inline images, then restarts
 * itself. Search hands back a pick that the library turns into a FormViewer launch. SavedForms
 * starts new forms and reopens saved ones, and SendLog shows receipt status. The helpers press
 * menu items, wait for dialogs and idle the main looper so posted UI work runs before each
 * assertion. Separately built activities do not pass results to each other, so each test hands
 * results over itself with receiveResult.
 */
package com.altarix;

import static com.altarix.AssetTesting.find;
import static com.altarix.AssetTesting.value;
import static com.altarix.AssetTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarix.cards.CardSendLogItem;
import com.altarix.models.FormListCard;
import com.melretix.R;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

/** J12, J13, J15, J16: saved forms, the form library and its download, form search, the send log. */
@RunWith(RobolectricTestRunner.class)
public class FormsHomeTest {

    /**
     * Server whose state() JSON the tests compare with what the app stored.
     */
    private server.StubServer server;

    @Before
    public void setUp() {
        // A fresh server is started for every test, so each test begins from the server's own
        // data.
        server = AssetTesting.start();
    }

    /**
     * Passing a null convertView makes the adapter build a new row, so the text is what position i
     * renders now and not a recycled view. The cast fails if the view with that id is not a
     * TextView.
     */
    private static String text(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /** Downloads the forms in the open library and confirms; returns the Intent that reopens it. */
    private static Intent download(FormList lib) {
        // A progress dialog opens first and the confirmation alert appears after the download.
        // ProgressDialog extends AlertDialog, which is why the wait also excludes it by type.
        shadowOf(lib).clickMenuItem(R.id.formListMenu_download);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's handler and the work it posts, so the library has finished
        // and started its successor before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lib.isFinishing());
        return shadowOf(lib).getNextStartedActivity();
    }

    /**
     * setup() takes the activity through create, start and resume. The idle then lets posted work,
     * such as building the pager's fragments, finish.
     */
    private static FormList library(Intent intent) {
        FormList lib = Robolectric.buildActivity(FormList.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return lib;
    }

    /** The card list of the library's page. */
    private static ListView page(FormList lib, int position) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>".
        // The lookup returns null, and this line throws, for a page the pager has not built yet.
        return (ListView) lib.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView().findViewById(R.id.myList);
    }

    private static String title(ListView page, int i) {
        // Library adapters hold FormListCard items; the title comes from the card and not from the
        // rendered view.
        return ((FormListCard) page.getAdapter().getItem(i)).getFormTitle();
    }

    @Test
    public void libraryDownloadFetchesFormsProjectsLookupsAndInlineImagesAndShowsAPagePerProject() {
        // Empties every table the download fills, so the library opens with nothing to show.
        for (String table : new String[]{"projects", "forms", "lookups", "inlineImgs"})
            AltaRix.sql.getDB().execSQL("delete from " + table);
        FormList empty = library(new Intent(AltaRix.getContext(), FormList.class));
        // With no projects the indicator shows the placeholder title and page 0 has zero cards.
        assertEquals("NO FORMS", ((TitlePageIndicator) empty.findViewById(R.id.indicator)).getText().toString());
        assertEquals(0, page(empty, 0).getAdapter().getCount());

        Intent again = download(empty);
        assertEquals(FormList.class.getName(), again.getComponent().getClassName());
        // The library reopens itself with FLAG_ACTIVITY_FORWARD_RESULT, so a result set by the new
        // instance still reaches whoever started the first one.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The counts come from the server's data: four forms and two lookups. The inline image is
        // stored as a URI to a file, which must not be empty.
        assertEquals("4", value("select count(*) from forms"));
        assertEquals("2", value("select count(*) from lookups"));
        assertTrue(new File(Uri.parse(value("select imgData from inlineImgs where quID=10010")).getPath()).length() > 0);

        FormList lib = library(again);
        ViewPager pager = (ViewPager) lib.findViewById(R.id.pager);
        // One page per project. The test expects the pages in name order and the cards on each
        // page in title order.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("INSPECTIONS", ((TitlePageIndicator) lib.findViewById(R.id.indicator)).getText().toString());
        assertEquals("Parts Used", title(page(lib, 0), 0));
        assertEquals("Site Safety Check", title(page(lib, 0), 1));
        pager.setCurrentItem(1);
        // Idling after setCurrentItem lets the indicator update its title before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MAINTENANCE", ((TitlePageIndicator) lib.findViewById(R.id.indicator)).getText().toString());
        assertEquals("Boiler Service", title(page(lib, 1), 0));
        assertEquals("Extinguisher Inspection", title(page(lib, 1), 1));
    }

    @Test
    public void searchListsOnlyMatchingFormsAndTheLibraryOpensThePick() {
        // Downloads into an empty library and opens the restarted one, so the search has forms to
        // match.
        FormList lib = library(download(library(new Intent(AltaRix.getContext(), FormList.class))));
        shadowOf(lib).clickMenuItem(R.id.formList_search);
        Intent search = shadowOf(lib).getNextStartedActivityForResult().intent;
        SearchForms s = Robolectric.buildActivity(SearchForms.class, search).setup().get();
        ((EditText) s.findViewById(R.id.etFilter)).setText("insp");
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = (ListView) s.findViewById(R.id.itemList);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Extinguisher Inspection", found.getAdapter().getItem(0));
        assertEquals("1 form found.", ((TextView) s.findViewById(R.id.tvNumFound)).getText().toString());

        shadowOf(found).performItemClick(0);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        String formData = shadowOf(s).getResultIntent().getStringExtra("formData");
        // The pick comes back as one string of fields joined by "$$*$$", starting with the form id
        // 202 and its title.
        assertTrue(formData.startsWith("202$$*$$Extinguisher Inspection$$*$$20"));
        // The result is handed to the library by hand. The library is expected to pass the same
        // string on to FormViewer as remoteFormData.
        shadowOf(lib).receiveResult(search, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        Intent open = shadowOf(lib).getNextStartedActivity();
        assertEquals(FormViewer.class.getName(), open.getComponent().getClassName());
        assertEquals(formData, open.getStringExtra("remoteFormData"));
    }

    @Test
    public void downloadClosesItsProgressDialogWhenTheServerCannotBeReachedAndWhenItSucceeds() {
        FormList lib = library(new Intent(AltaRix.getContext(), FormList.class));
        // Nothing listens on port 1, so the download fails and its dialog has to be closed on the
        // error path.
        AltaRix.httpComms.setServerAddr("localhost:1");
        shadowOf(lib).clickMenuItem(R.id.formListMenu_download);
        // The progress dialog is shown at once, before any reply arrives.
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed instanceof ProgressDialog);
        waitFor(() -> !failed.isShowing());

        // Points the app back at the test server so the second download succeeds.
        TestServer.point();
        download(lib);
        // Shown dialogs are kept in order: index 0 is the failed attempt's progress dialog, index
        // 1 is this one, and the confirmation alert comes after.
        Dialog done = ShadowDialog.getShownDialogs().get(1);        // this download's own progress dialog
        assertTrue(done instanceof ProgressDialog);
        waitFor(() -> !done.isShowing());
    }

    @Test
    public void aMalformedProjectKeepsTheStoredProjectsAndReachesTheCaller() throws Exception {
        SQLiteDatabase db = AltaRix.sql.getDB();
        // Stores the server's projects first, so there is a known set to keep.
        new Projects().parse(db, server.state().getJSONObject("projects"));
        try {
            // Project "40" has no "forms" array, so parsing throws even though project "30" is
            // well formed.
            new Projects().parse(db, new JSONObject("{\"30\":{\"name\":\"Surveys\",\"forms\":[301]},\"40\":{\"name\":\"Audits\"}}"));
            fail("no JSONException");
        } catch (JSONException expected) {
        }
        // After the failure the stored names are still exactly the first two. Neither "Surveys"
        // nor any other part of the failed batch is kept.
        assertEquals("Inspections,Maintenance", value("select group_concat(projectName) from (select projectName from projects order by projectName)"));
        // The project-to-form links from the first parse are untouched.
        assertEquals("4", value("select count(*) from project_forms"));
    }

    /** Picks the saved form card with the name in a SavedForms screen. */
    private static void pickSave(SavedForms home, String name) {
        // Idles first so the list has loaded the saves before it is scanned.
        shadowOf(Looper.getMainLooper()).idle();
        ListView saves = (ListView) home.findViewById(R.id.savedFormsList);
        // Scans from the end, so when several saves share a name the last one listed is picked.
        for (int i = saves.getAdapter().getCount() - 1; i >= 0; i--) {
            View card = saves.getAdapter().getView(i, null, saves);
            if (((TextView) card.findViewById(R.id.card_main_inner_simple_title)).getText().toString().equals(name)) {
                card.performClick();
                return;
            }
        }
        // An AssertionError fails the test with the missing name.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void formsHomeStartsNewFormsFromTheLibraryAndReopensSavedForms() {
        // A downloaded library is needed so the new-form picker has projects and forms.
        library(download(library(new Intent(AltaRix.getContext(), FormList.class))));
        AltaRix.sql.getDB().execSQL("delete from formSaves");
        // The newFormsVersion extra must come back unchanged when the home screen closes (checked
        // at the end).
        Intent tile = new Intent(AltaRix.getContext(), SavedForms.class).putExtra("newFormsVersion", "1");
        SavedForms home = Robolectric.buildActivity(SavedForms.class, tile).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoSavedForms).getVisibility());

        // new form: the library, one page per project; a tap hands FormViewer's Intent back to be started
        shadowOf(home).clickMenuItem(R.id.savedForms_new);
        // The library is started for a result; its Intent is kept so the library can be rebuilt
        // later in the test.
        Intent libIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        FormList lib = library(libIntent);
        assertEquals(2, ((ViewPager) lib.findViewById(R.id.pager)).getAdapter().getCount());
        ListView inspections = page(lib, 0);
        // Index 1 on the first page is "Site Safety Check", given the title order checked in the
        // download test.
        inspections.getAdapter().getView(1, null, inspections).performClick();
        assertTrue(lib.isFinishing());
        shadowOf(home).receiveResult(libIntent, shadowOf(lib).getResultCode(), shadowOf(lib).getResultIntent());
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(FormViewer.class.getName(), open.getComponent().getClassName());
        // The form definition is 101. A savedFormID of 0 marks a new form, not a reopened save.
        assertEquals(101, open.getIntExtra("formID", 0));
        assertEquals(0, open.getIntExtra("savedFormID", -1));

        // answered and saved in FormViewer: listed, and reopened with the answer from here
        FormViewer viewer = Robolectric.buildActivity(FormViewer.class, open).setup().get();
        FormViewerTest.type(viewer, "10001", "Dana Reyes");
        shadowOf(viewer).clickMenuItem(R.id.formviewer_save);
        // A new SavedForms is built so it reloads the saves from the database and lists the one
        // just made.
        home = Robolectric.buildActivity(SavedForms.class, tile).setup().get();
        pickSave(home, "Site Safety Check");
        Intent reopen = shadowOf(home).getNextStartedActivity();
        assertEquals(FormViewer.class.getName(), reopen.getComponent().getClassName());
        viewer = Robolectric.buildActivity(FormViewer.class, reopen).setup().get();
        // The answer typed into question 10001 is restored when the save is reopened.
        assertEquals("Dana Reyes", ((EditText) FormViewerTest.qu(viewer, "10001").getQuLL().findViewWithTag("answer")).getText().toString());

        // ... and from the library's menu: SavedForms hands the save back and FormList opens it
        shadowOf(lib = library(libIntent)).clickMenuItem(R.id.formList_savedforms);
        IntentForResult ask = shadowOf(lib).getNextStartedActivityForResult();
        ActivityController<SavedForms> picker = Robolectric.buildActivity(SavedForms.class, ask.intent);
        SavedForms pick = picker.get();
        // The calling activity is set before setup(), so on creation SavedForms sees a caller. It
        // is then expected to return the pick as a result and finish, instead of opening the form
        // itself.
        shadowOf(pick).setCallingActivity(new ComponentName(lib, FormList.class));
        picker.setup();
        pickSave(pick, "Site Safety Check");
        assertTrue(pick.isFinishing());
        // The library gets the pick and starts FormViewer with the save, and the saved answer is
        // checked again.
        shadowOf(lib).receiveResult(ask.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        viewer = Robolectric.buildActivity(FormViewer.class, shadowOf(lib).getNextStartedActivity()).setup().get();
        assertEquals("Dana Reyes", ((EditText) FormViewerTest.qu(viewer, "10001").getQuLL().findViewWithTag("answer")).getText().toString());

        // closing hands newFormsVersion back to the main menu
        home.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        assertEquals("1", shadowOf(home).getResultIntent().getStringExtra("newFormsVersion"));
    }

    /**
     * Adds a send log row; a null datereceived means the server has not yet confirmed the form.
     */
    private static void sentForm(String formID, String name, String received) {
        ContentValues cv = new ContentValues();
        cv.put("formName", name);
        cv.put("formID", formID);
        cv.put("summary", "Dana Reyes");
        cv.put("dateadded", MainActivity.getDateString());
        cv.put("datereceived", received);
        AltaRix.sql.getDB().insert("formsendlog", null, cv);
    }

    @Test
    public void sendLogShowsASentFormPendingThenReceivedAfterASendLogCheck() throws Exception {
        // This form counts as received, but only one of its two image rows has a received date,
        // which the log should show as "1 of 2".
        sentForm("1700000600001", "Boiler Service", "2024-05-01 10:00:00");
        for (String received : new String[]{"2024-05-01 10:01:00", null}) {
            ContentValues img = new ContentValues();
            img.put("formID", "1700000600001");
            img.put("receivedDate", received);
            AltaRix.sql.getDB().insert("formImgs", null, img);
        }
        sentForm("1700000600002", "Site Safety Check", null);
        // the stand-in gets the form but its reply is lost
        String body = "formID=1700000600002&formName=Site+Safety+Check&data="
                + URLEncoder.encode("{\"formID\":\"1700000600002\",\"defID\":\"101\",\"formName\":\"Site Safety Check\",\"pages\":[]}", "UTF-8");
        // Sent directly with callbacks that do nothing, so the server records the form while the
        // local row keeps a null received date.
        AltaRix.httpComms.sendRequest(new HttpReq("sendForm.phtml", body.getBytes(), "POST", "Survey", false, new HttpCallback() {
            public void processHttp(String tag, String response) {
            }

            public void httpError(String error) {
            }
        }, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie()));

        SendLog log = Robolectric.buildActivity(SendLog.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) log.findViewById(R.id.sendLogList);
        ListAdapter adapter = list.getAdapter();
        int pending = -1, imgs = -1;
        // Rows are located by form name rather than by position. The pending row must also show
        // "Pending".
        for (int i = 0; i < adapter.getCount(); i++) {
            String name = text(list, i, R.id.sendlog_formname);
            if (name.equals("Site Safety Check") && text(list, i, R.id.sendlog_datereceived).equals("Pending"))
                pending = i;
            if (name.equals("Boiler Service"))
                imgs = i;
        }
        assertEquals(CardSendLogItem.PENDING, ((CardSendLogItem) adapter.getItem(pending)).getType());
        assertEquals(CardSendLogItem.RECEIVED_IMGS_PENDING, ((CardSendLogItem) adapter.getItem(imgs)).getType());
        assertEquals("Images received: 1 of 2", text(list, imgs, R.id.sendlog_images));
        // Opening the log queues a SendLogCheck request that lists each pending form id followed
        // by ";".
        assertTrue(value("select cast(data as text) from requests where title='SendLogCheck'").contains("forms=1700000600002;"));

        TestServer.sendQueue();
        // Five seconds of looper time let the reply be applied and the list refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The same adapter is read again: its item at the pending row is expected to be updated to
        // RECEIVED.
        assertEquals(CardSendLogItem.RECEIVED, ((CardSendLogItem) adapter.getItem(pending)).getType());
        assertTrue(text(list, pending, R.id.sendlog_datereceived).startsWith("Received: 20"));
        // The stored received time must match the server's, not a local clock value.
        assertEquals(find(server.state().getJSONArray("receivedForms"), "formID", "1700000600002").getString("received"),
                value("select datereceived from formsendlog where formID=1700000600002"));
        assertEquals(View.GONE, log.findViewById(R.id.tvSendLogEmpty).getVisibility());
    }
}
