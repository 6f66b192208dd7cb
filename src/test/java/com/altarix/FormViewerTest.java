/*
 * Tests FormViewer, the form-filling activity, using the definitions the app fetches after the
 * "getForms" push in setUp. The tests cover answering each question kind, paging, saving and
 * reopening, submitting through the send queue, visibility and required-question rules, and
 * calculated fields over repeated rows. They also cover lookups through LookupSearching, the HTML
 * preview, choosing and deleting pictures, forms opened from a task, and FormSender posting
 * directly. Helpers find a question's layout by id across all pages, search view trees by class
 * and text, and drive buttons, menus and touches, calling idle after each action so posted work
 * completes before the next check. FormImagesTest reuses find.
 */
package com.altarix;

import static com.altarix.AssetTesting.idle;
import static com.altarix.AssetTesting.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.altarix.firebase.FirebaseMsgService;
import com.altarix.models.Appt;
import com.altarix.models.FormPage;
import com.altarix.models.FormPageQu;
import com.google.firebase.messaging.RemoteMessage;
import com.melretix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Vector;

/** J14, J18, J19, J35: filling a form (stand-alone and in a task), its rules, lookups, preview and sending. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormViewerTest {

    private server.StubServer server;

    @Before
    public void setUp() {
        // The server is started before the push is delivered, so the fetches that the push
        // triggers have a server to reach.
        server = AssetTesting.start();
        // forms, inline images and lookups arrive as the app fetches them on a "getForms" push
        Robolectric.setupService(FirebaseMsgService.class).onMessageReceived(
                new RemoteMessage("server", Collections.singletonMap("getForms", "1")));
    }

    /**
     * The extras are copied into an explicit intent for FormViewer, then idle lets the pages build
     * before any question is looked up.
     */
    static FormViewer open(Intent extras) {
        FormViewer act = Robolectric.buildActivity(FormViewer.class,
                new Intent(AltaRix.getContext(), FormViewer.class).putExtras(extras)).setup().get();
        idle();
        return act;
    }

    static Intent form(int formID) {
        // Opens a fresh stand-alone instance with empty remote data and savedFormID 0. The reopen
        // case below passes the formSaves id in both formID and savedFormID instead.
        return new Intent().putExtra("formID", formID).putExtra("remoteFormData", "").putExtra("savedFormID", 0);
    }

    /**
     * Searches every page, calling getQuById a second time on the page that matches. A null result
     * for an unknown id makes callers throw NullPointerException.
     */
    static FormPageQu qu(FormViewer act, String id) {
        for (FormPage p : act.pages)
            if (p.getQuById(id) != null) return p.getQuById(id);
        return null;
    }

    /**
     * The question's answer view carries the tag "answer" and must be an EditText here.
     */
    static void type(FormViewer act, String id, String text) {
        ((EditText) qu(act, id).getQuLL().findViewWithTag("answer")).setText(text);
    }

    /** The first view of the class (with the text, when given) under v. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        // This is a depth-first, pre-order search that can return v itself. When text is given,
        // the match must be exact, and the cast requires any view of the requested class to be a
        // TextView. Button and CompoundButton both qualify.
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }

    static void click(FormViewer act, String id, String text) {
        // Clicking an option by its label toggles that radio button or check box, and idle then
        // applies the rules that react to the change.
        find(qu(act, id).getQuLL(), CompoundButton.class, text).performClick();
        idle();
    }

    static void next(FormViewer act) {
        act.findViewById(R.id.formviewer_next).performClick();
        idle();
    }

    static void menu(Activity act, int item) {
        // The menu item is clicked through the activity's shadow, and idle lets the resulting
        // save, submit or navigation finish.
        shadowOf(act).clickMenuItem(item);
        idle();
    }

    /** Runs LookupSearching as started by the form, picks the row with the text and hands the result back. */
    static void lookup(FormViewer act, String id, String search, String rowText) throws Exception {
        // The search text is typed into the lookup question, and its Search button must start
        // LookupSearching; that started intent is reused as the request.
        type(act, id, search);
        find(qu(act, id).getQuLL(), android.widget.Button.class, "Search").performClick();
        Intent req = shadowOf(act).getNextStartedActivity();
        LookupSearching ls = startLookup(req);
        // Result rows sit inside the first child of the results scroll view, and a row is matched
        // by its full text, including any trailing separator.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ls.findViewById(R.id.lookupRes_scrollView)).getChildAt(0);
        find(rows, TextView.class, rowText).performClick();
        ls.findViewById(R.id.lookupresult_select).performClick();
        // The result intent LookupSearching set on select is handed back as an OK result, which is
        // how the chosen row becomes the question's answer.
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, shadowOf(ls).getResultIntent());
        idle();
    }

    static LookupSearching startLookup(Intent req) throws Exception {
        LookupSearching ls = Robolectric.buildActivity(LookupSearching.class, req).setup().get();
        ViewGroup results = (ViewGroup) ls.findViewById(R.id.lookupRes_scrollView);
        // Polls for up to 200 rounds of 25 ms, about 5 seconds, idling between sleeps so results
        // from a background search get posted. It returns even if no rows appeared, so callers
        // then fail on their own checks, or see the toast of a failed search.
        for (int i = 0; i < 200 && results.getChildCount() == 0; i++) {
            Thread.sleep(25);
            idle();
        }
        return ls;
    }

    /**
     * Draws the points (10,10), (60,40) and (120,30). The stored answer records each point as x:y
     * joined by semicolons, giving "10:10;60:40;120:30".
     */
    static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 30, 0));
    }

    @Test
    public void standAloneFormIsFilledSavedReopenedSubmittedAndAcknowledged() throws Exception {
        FormViewer act = open(form(101));
        type(act, "10001", "Dana Reyes");
        type(act, "10002", "Via the yard");
        type(act, "10003", "2024-05-01");
        type(act, "10004", "09:30");
        // Spinner position 2 must give the answer "Wet".
        find(qu(act, "10005").getQuLL(), Spinner.class, null).setSelection(2);
        idle();
        assertEquals("Wet", qu(act, "10005").getSelectedAns());

        next(act);
        click(act, "10006", "Yes");
        type(act, "10007", "Loose cable");
        click(act, "10008", "Barriers");
        click(act, "10008", "Permit to work");
        // A multiple-choice answer joins the checked options with ", " in the order they were
        // clicked.
        assertEquals("Barriers, Permit to work", qu(act, "10008").getSelectedAns());
        lookup(act, "10009", "m-10", "M-101, Copper pipe 22mm, ");   // offline lookup, first visible column
        assertEquals("M-101, Copper pipe 22mm", qu(act, "10009").getSelectedAns());
        assertNotNull(find(qu(act, "10010").getQuLL(), ImageView.class, null).getDrawable());   // inline image
        click(act, "10010", "Matches");

        next(act);
        // The images menu starts FormImages with the instance id as formID. A picture is then
        // added straight to that instance, so the chooser on the last page can offer it.
        menu(act, R.id.formviewer_images);
        Intent images = shadowOf(act).getNextStartedActivity();
        assertEquals(FormImages.class.getName(), images.getComponent().getClassName());
        String instance = images.getStringExtra("formID");
        long imgID = FormImagesTest.addImg(instance, FormImagesTest.png("site.png", Color.YELLOW), "work area");
        find(qu(act, "10011").getQuLL(), android.widget.Button.class, "Choose Image").performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(0);
        idle();
        // Choosing the first picture makes the question's answer the picture's rowid, and the
        // answer view then shows its bitmap.
        assertEquals(String.valueOf(imgID), qu(act, "10011").getSelectedAns());
        assertNotNull(((BitmapDrawable) ((ImageView) qu(act, "10011").getQuLL().findViewWithTag("answer")).getDrawable()).getBitmap());
        sign(find(qu(act, "10012").getQuLL(), FormViewer.SignaturePad.class, null));
        assertEquals("10:10;60:40;120:30", qu(act, "10012").getSelectedAns());

        menu(act, R.id.formviewer_save);
        // Saving writes a formSaves row whose plotNo holds the instance id, and that row's ID is
        // used to reopen the form.
        String saved = value("select ID from formSaves where plotNo=?", instance);
        assertNotNull(saved);

        // reopened from its save as FormList does (the id in both extras)
        FormViewer again = open(new Intent().putExtra("formID", Integer.parseInt(saved)).putExtra("savedFormID", Integer.parseInt(saved)));
        assertEquals("Dana Reyes", qu(again, "10001").getSelectedAns());
        assertEquals("Loose cable", qu(again, "10007").getSelectedAns());
        assertTrue(qu(again, "10007").isVisible());
        assertEquals("10:10;60:40;120:30", qu(again, "10012").getSelectedAns());
        // The reopened screen must keep the same instance id, so the submit below sends the same
        // formID the picture was stored under.
        assertEquals(instance, again.formTempID);

        // Submitting must finish the screen, delete the save and add a send-log row with the
        // form's name. Flushing the queue must then stamp that row and the picture as received,
        // and deliver the three pages with defID 101.
        menu(again, R.id.formviewer_submit);
        assertTrue(again.isFinishing());
        assertNull(value("select ID from formSaves where ID=?", saved));
        assertEquals("Site Safety Check", value("select formName from formsendlog where formID=?", instance));
        TestServer.sendQueue();
        assertNotNull(value("select datereceived from formsendlog where formID=?", instance));
        assertNotNull(value("select receivedDate from formImgs where rowid=?", String.valueOf(imgID)));
        JSONArray received = server.state().getJSONArray("receivedForms");
        JSONObject got = received.getJSONObject(received.length() - 1);
        assertEquals(instance, got.getString("formID"));
        assertEquals("101", got.getString("defID"));
        assertEquals(3, got.getJSONArray("pages").length());
    }

    /** Answers the required questions of form 101 and ends on its last page. */
    static void answerTheRequiredQuestions(FormViewer act) throws Exception {
        type(act, "10001", "Dana Reyes");
        type(act, "10003", "2024-05-01");
        next(act);
        click(act, "10006", "Yes");
        next(act);
        sign(find(qu(act, "10012").getQuLL(), FormViewer.SignaturePad.class, null));
    }

    /**
     * Answers the required questions, adds two pictures on the last page and deletes the second in
     * the chooser; returns the screen that the delete restarts, after checking it is the same instance.
     */
    static FormViewer deleteOneOfTwoInTheChooser(FormViewer act, long[] imgs) throws Exception {
        // Deleting the second picture and confirming makes the screen finish and start again.
        // FLAG_ACTIVITY_FORWARD_RESULT passes the eventual result to whoever started the first
        // screen. The new screen must hold the same instance, reopen on the third page (index 2)
        // with earlier answers kept, and offer only the kept picture.
        answerTheRequiredQuestions(act);
        String instance = act.formTempID;
        imgs[0] = FormImagesTest.addImg(instance, FormImagesTest.png("keep.png", Color.YELLOW), "keep");
        imgs[1] = FormImagesTest.addImg(instance, FormImagesTest.png("drop.png", Color.RED), "drop");
        find(qu(act, "10011").getQuLL(), android.widget.Button.class, "Choose Image").performClick();
        android.widget.ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        list.getAdapter().getView(1, null, list).findViewById(R.id.formimage_del).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(act.isFinishing());
        Intent restart = shadowOf(act).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        FormViewer again = open(restart);
        assertEquals(instance, again.formTempID);
        assertEquals(2, again.currentPage);
        assertEquals("Dana Reyes", qu(again, "10001").getSelectedAns());
        assertEquals("Yes", qu(again, "10006").getSelectedAns());
        find(qu(again, "10011").getQuLL(), android.widget.Button.class, "Choose Image").performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(0);
        idle();
        assertEquals(String.valueOf(imgs[0]), qu(again, "10011").getSelectedAns());
        return again;
    }

    @Test
    public void deletingAPictureInTheChooserBringsBackTheSameFormInStandAloneAndTaskMode() throws Exception {
        long[] imgs = new long[2];
        FormViewer again = deleteOneOfTwoInTheChooser(open(form(101)), imgs);
        String instance = again.formTempID;
        // The restart works through a save: the formSaves row named by savedFormID must carry the
        // instance id.
        assertEquals(instance, value("select plotNo from formSaves where ID=?", String.valueOf(again.savedFormID)));
        menu(again, R.id.formviewer_submit);
        TestServer.sendQueue();
        JSONArray received = server.state().getJSONArray("receivedForms");
        assertEquals(instance, received.getJSONObject(received.length() - 1).getString("formID"));
        assertNotNull(value("select receivedDate from formImgs where rowid=?", String.valueOf(imgs[0])));
        // The last uploaded image must be the kept picture, tied to the instance through
        // internalFormID.
        JSONArray images = server.state().getJSONArray("images");
        assertEquals(String.valueOf(imgs[0]), images.getJSONObject(images.length() - 1).getString("imgID"));
        assertEquals(instance, images.getJSONObject(images.length() - 1).getString("internalFormID"));

        TasksTest.push("jobs");
        JobDetails task = TasksTest.details(7001);
        TasksTest.status(task, 1);                                        // Started: the safety check
        TasksTest.formList(task).getChildAt(0).performClick();
        // In task mode the form is started for a result, and the same delete-and-restart path must
        // still complete the task's appt_forms row with completed 100 and the instance id.
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(task).getNextStartedActivityForResult();
        again = deleteOneOfTwoInTheChooser(open(req.intent), imgs);
        menu(again, R.id.formviewer_submit);
        assertEquals(again.formTempID, value("select formTempID from appt_forms where ID=? and completed=100", String.valueOf(again.apptFormID)));
        task.onActivityResult(req.requestCode, shadowOf(again).getResultCode(), null);   // forwarded to the task screen
        idle();
        // The forwarded result must change the task's first form icon to the sent icon.
        assertEquals(R.drawable.formsent, TasksTest.formIcon(task, 0));
    }

    @Test
    public void previewShowsTheAnsweredQuestionsAndSignature() throws Exception {
        FormViewer act = open(form(201));
        // Spinner position 1 gives "Good". The typed text contains angle brackets, which the
        // preview HTML must escape.
        find(qu(act, "20101").getQuLL(), Spinner.class, null).setSelection(1);
        type(act, "20104", "Burner <cleaned>");
        next(act);
        sign(find(qu(act, "20106").getQuLL(), FormViewer.SignaturePad.class, null));
        menu(act, R.id.formviewer_preview);
        Intent preview = shadowOf(act).getNextStartedActivity();
        String html = preview.getStringExtra("html");
        // Answered questions appear as label and answer cells, the signature is embedded as a
        // base64 PNG data URI, and an unanswered question is left out.
        assertTrue(html.contains("Flue condition</td><td>Good"));
        assertTrue(html.contains("Burner &lt;cleaned&gt;"));
        assertTrue(html.contains("Customer signature</td><td><img src=\"data:image/png;base64,"));
        assertFalse(html.contains("Gas pressure"));                  // not answered
        FormPreviewActivity shown = Robolectric.buildActivity(FormPreviewActivity.class, preview).setup().get();
        assertNotNull(shown.findViewById(R.id.previewContent));
    }

    @Test
    public void jobFormSubmitCompletesItsTaskRowWithDataTaskFormSubmissionReads() throws Exception {
        // A submitJob request for appointment 5003 and job 7003 is queued and flushed before the
        // form is opened with an Appt carrying those same ids.
        AltaRix.httpComms.addRequest(new HttpReq("submitJob.phtml", "apptID=5003&jobID=7003&status=0".getBytes(), "POST", "Job", true, null,
                AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie()));
        TestServer.sendQueue();
        Appt appt = new Appt();
        appt.setApptID("5003");
        appt.setApptDateID("7003");
        // as JobFragment starts it: no apptFormID
        FormViewer act = open(new Intent().putExtra("appt", appt).putExtra("formID", 201).putExtra("remoteFormData", "").putExtra("savedFormID", 0));
        // Spinner position 3 gives "Poor".
        find(qu(act, "20101").getQuLL(), Spinner.class, null).setSelection(3);
        idle();
        menu(act, R.id.formviewer_submit);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());

        // The task row is found by apptDateID and formID, with non-empty submit data. It must be
        // completed at 100, and its JSON must name the instance and definition 201 and hold "Poor"
        // as the raw first answer. "Poor" must also be the summary text.
        Cursor c = AltaRix.sql.getDB().rawQuery("select completed, formSubmitData, formTempID, summaryTxt from appt_forms where apptDateID=? and formID=? and formSubmitData<>''",
                new String[]{"7003", "201"});
        assertTrue(c.moveToFirst());
        assertEquals(100, c.getInt(0));
        JSONObject data = new JSONObject(c.getString(1));
        assertEquals(c.getString(2), data.getString("formID"));
        assertEquals("201", data.getString("defID"));
        assertEquals("Poor", data.getJSONArray("pages").getJSONObject(0).getJSONArray("answers").getJSONObject(0).getString("raw"));
        assertEquals("Poor", c.getString(3));
        c.close();
    }

    @Test
    public void requiredQuestionLeftEmptyBlocksTheSubmit() {
        // Form 202 has a required question left empty. Submit must keep the screen open, show an
        // alert naming that question, and log nothing.
        FormViewer act = open(form(202));
        menu(act, R.id.formviewer_submit);
        assertFalse(act.isFinishing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Gauge in the green?"));
        assertNull(value("select ID from formsendlog where formID=?", act.formTempID));
    }

    @Test
    public void visibilityRuleShowsAndHidesAQuestion() {
        FormViewer act = open(form(101));
        next(act);
        // The follow-up question is hidden until "Yes" is clicked, and clicking "No" hides it
        // again.
        assertEquals(View.GONE, qu(act, "10007").getQuLL().getVisibility());
        click(act, "10006", "Yes");
        assertEquals(View.VISIBLE, qu(act, "10007").getQuLL().getVisibility());
        click(act, "10006", "No");
        assertFalse(qu(act, "10007").isVisible());
    }

    @Test
    public void calculationsFillTheLineTotalAndThePageTotalOverRowsFromALiveLookup() throws Exception {
        FormViewer act = open(form(102));
        // The line total is quantity times price: 0 times 18.20 shows "0.0", and 2 times 18.20
        // shows "36.4". Add Entry stores each row. With a second row of 1 times 61.00, the page
        // total is 36.4 plus 61.0, shown as "Total: 97.4". getAnswer(1, 2) reads the price in the
        // second stored row.
        lookup(act, "10211", "P-200", "P-2002, Flame sensor, 18.20, ");   // live lookup
        assertEquals("P-2002, Flame sensor, 18.20", qu(act, "10211").getSelectedAns());
        type(act, "10212", "0");
        type(act, "10213", "18.20");
        assertEquals("0.0", ((EditText) qu(act, "10214").getQuLL().findViewWithTag("answer")).getText().toString());
        type(act, "10212", "2");
        assertEquals("36.4", ((EditText) qu(act, "10214").getQuLL().findViewWithTag("answer")).getText().toString());
        find((View) act.findViewById(R.id.formviewer_questions), android.widget.Button.class, "Add Entry").performClick();
        lookup(act, "10211", "p-1", "P-1002, Diverter valve, 61.00, ");
        type(act, "10212", "1");
        type(act, "10213", "61.00");
        find((View) act.findViewById(R.id.formviewer_questions), android.widget.Button.class, "Add Entry").performClick();
        assertEquals(2, act.pages.get(0).getMultiAnswerCount());
        assertEquals("61.00", act.pages.get(0).getAnswer(1, 2));
        assertEquals("Total: 97.4", ((TextView) act.findViewById(R.id.formviewer_questions).findViewWithTag("total")).getText().toString());
    }

    @Test
    public void liveLookupShowsAFailedConnectionAndRefineIgnoresCase() throws Exception {
        Intent req = new Intent(AltaRix.getContext(), LookupSearching.class)
                .putExtra("lookupID", "1").putExtra("searchTerms", "1|pipe").putExtra("visibleCols", "0:1");
        LookupSearching ls = startLookup(req);
        ViewGroup rows = (ViewGroup) ((ViewGroup) ls.findViewById(R.id.lookupRes_scrollView)).getChildAt(0);
        assertEquals(2, rows.getChildCount());
        ((EditText) ls.findViewById(R.id.etRefine)).setText("22MM");
        // The refine box filters the two rows as text changes, ignoring case, so "22MM" keeps the
        // one row containing "22mm".
        assertEquals(1, rows.getChildCount());

        // Nothing answers on port 1, so the live search fails and must report the failure in a
        // toast.
        AltaRix.httpComms.setServerAddr("localhost:1");
        startLookup(new Intent(req).putExtra("lookupID", "2").putExtra("searchTerms", "1|valve"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Unable to search"));
    }

    @Test
    public void liveLookupRowsKeepTheirAccentedLetters() throws Exception {
        LookupSearching ls = startLookup(new Intent(AltaRix.getContext(), LookupSearching.class)
                .putExtra("lookupID", "2").putExtra("searchTerms", "1|mélangeur").putExtra("visibleCols", "0:1:2"));
        ViewGroup rows = (ViewGroup) ((ViewGroup) ls.findViewById(R.id.lookupRes_scrollView)).getChildAt(0);
        // The search term and the returned row contain accented letters, which must survive the
        // round trip unchanged.
        assertEquals(1, rows.getChildCount());
        assertNotNull(find(rows, TextView.class, "P-5001, Mélangeur thermostatique, Société Thermique, "));
    }

    @Test
    public void aPictureWhoseFileIsGoneStillLetsTheFormBeSubmitted() throws Exception {
        FormViewer act = open(form(101));
        answerTheRequiredQuestions(act);
        java.io.File file = FormImagesTest.png("lost.png", Color.BLUE);
        FormImagesTest.addImg(act.formTempID, file, "lost");
        find(qu(act, "10011").getQuLL(), android.widget.Button.class, "Choose Image").performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        idle();
        // The picture's file is deleted after it was chosen; submit must still finish the screen
        // and log the send.
        assertTrue(file.delete());
        menu(act, R.id.formviewer_submit);
        assertTrue(act.isFinishing());
        assertNotNull(value("select ID from formsendlog where formID=?", act.formTempID));
    }

    @Test
    public void multiAnswerRowsKeepTheirOwnSignature() throws Exception {
        FormPage page = new FormPage("1", "Rows");
        page.setMultipleAnswers("1");
        // The page holds repeated rows and one signature question. Row 0 stores a signature and
        // row 1 stores an empty answer, while the question's current answer is set to a different
        // signature.
        FormPageQu sig = page.addQuestion("5", "Signature", "sig", "0", "", "", "");
        sig.setIncludeInPreview("1");
        page.addAnswer(new Vector<String>(Collections.singletonList("10:10;190:140")));
        page.addAnswer(new Vector<String>(Collections.singletonList("")));
        sig.setSelectedAns("5:5;6:6");
        // toJSON(true) must format each stored row from its own value: row 0 is non-empty and row
        // 1 stays empty. The question's current answer must be unchanged afterwards.
        JSONArray rows = page.toJSON(true).getJSONArray("answers");
        assertNotEquals("", rows.getJSONArray(0).getJSONObject(0).getString("formatted"));
        assertEquals("", rows.getJSONArray(1).getJSONObject(0).getString("formatted"));
        assertEquals("5:5;6:6", sig.getSelectedAns());
    }

    @Test
    public void formSenderPostsTheFormToTheServer() throws Exception {
        FormSender sender = new FormSender("1800000000009");
        sender.setFormData("ts=now&SESSID=s&formID=1800000000009&formName=Direct&data=" + Uri.encode("{\"defID\":\"202\",\"pages\":[]}"));
        // run() is called directly, so the post happens on the test thread. httpComms is then
        // paused before the result and the server's record are checked.
        sender.run();
        AltaRix.httpComms.pause();
        assertFalse(sender.isError);
        JSONArray received = server.state().getJSONArray("receivedForms");
        JSONObject got = received.getJSONObject(received.length() - 1);
        assertEquals("1800000000009", got.getString("formID"));
        assertEquals("Direct", got.getString("formName"));
        assertEquals("202", got.getString("defID"));
    }
}
