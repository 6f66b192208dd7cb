/*
 * Robolectric tests that drive the task list, task details, notes, documents and form-sending
 * screens against a stub server. Before each test, setUp starts a fresh stub server through
 * AssetTesting.start and delivers a "jobs" push so the app syncs its tasks. The static helpers do
 * the rest: they start activities, pick a status, read the form rows, fill a form through
 * FormViewerTest and read card lists, and each one idles so that posted work has run before the
 * test asserts. Tests call TestServer.sendQueue themselves to send the app's queued requests, then
 * read server.state() to see what arrived.
 */
package com.altarix;

import static com.altarix.AssetTesting.find;
import static com.altarix.AssetTesting.idle;
import static com.altarix.AssetTesting.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.altarix.Views.ActivityJobDocs;
import com.altarix.firebase.FirebaseMsgService;
import com.altarix.models.Appt;
import com.google.firebase.messaging.RemoteMessage;
import com.melretix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** J6-J10: task list, task details, notes, documents and sending a task's forms. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * The current test's stub server: state() is the JSON the tests inspect (its "tasks" and
     * "receivedForms" arrays), and port() builds expected URLs.
     */
    private server.StubServer server;

    @Before
    public void setUp() {
        // @Before runs before every test, so each test gets a new server with only its seed data.
        server = AssetTesting.start();
        push("jobs");   // the app fetches its tasks (and the forms) from online.phtml
    }

    /**
     * Delivers a push the way Firebase would: the service is created through Robolectric and
     * handed a message whose data maps the one key to "1". The tests use "jobs" and "getForms";
     * what each key starts is decided inside FirebaseMsgService.
     */
    static void push(String key) {
        Robolectric.setupService(FirebaseMsgService.class).onMessageReceived(
                new RemoteMessage("server", Collections.singletonMap(key, "1")));
    }

    /**
     * Formats today plus offset days as yyyy-MM-dd, matching the titles of the dated pages.
     * Locale.US keeps the digits ASCII whatever the default locale is, and Calendar.add rolls over
     * month and year ends, so offset 1 on the last day of a month gives the 1st of the next.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * setClass changes the given intent in place, so an intent recorded by getNextStartedActivity
     * can be replayed. setup() runs create, start, resume and visible, and the idle after it lets
     * the screen's posted and background work finish before anything is read.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T act = Robolectric.buildActivity(type, intent.setClass(AltaRix.getContext(), type)).setup().get();
        idle();
        return act;
    }

    /**
     * The apptDateID goes in the "jobID" extra, the same extra ApptList sends when a task card is
     * clicked.
     */
    static JobDetails details(int apptDateID) {
        return start(JobDetails.class, new Intent().putExtra("jobID", apptDateID));
    }

    /**
     * The position indexes the spinner's current list, which depends on the task's status. For a
     * Not Started task, position 1 is Started (JobStatus.getList(0) is Not Started, Started); for
     * a Started one it is Completed.
     */
    static void status(JobDetails act, int position) {
        ((Spinner) act.findViewById(R.id.jobdetails_jobStatus)).setSelection(position);
        idle();
    }

    /**
     * Holds one child row per form entry shown for the task.
     */
    static ViewGroup formList(JobDetails act) {
        return act.findViewById(R.id.llFormContainer);
    }

    /**
     * Reads the name TextView of each row in order. When no form applies, the single row holds the
     * NoFormsNeeded string.
     */
    static List<String> forms(JobDetails act) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < formList(act).getChildCount(); i++)
            names.add(((TextView) formList(act).getChildAt(i).findViewById(R.id.jobdetails_formentry_form)).getText().toString());
        return names;
    }

    /**
     * Uses the shadow to give the resource id the row's icon drawable was built from, so it can be
     * compared with R.drawable.formsent or formnotsent.
     */
    static int formIcon(JobDetails act, int i) {
        return shadowOf(((ImageView) formList(act).getChildAt(i).findViewById(R.id.jobdetails_formentry_img)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sets answers in an opened FormViewer before it is submitted; it may throw, so a lambda can
     * call FormViewerTest helpers directly.
     */
    interface Answers {
        void in(FormViewer fv) throws Exception;
    }

    /** Opens the form entry in FormViewer as JobDetails starts it, answers, submits and hands the result back. */
    static void fill(JobDetails act, int i, Answers answers) throws Exception {
        // The click makes JobDetails call startActivityForResult. Robolectric records the request
        // instead of launching anything, so the next line takes its intent.
        formList(act).getChildAt(i).performClick();
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        FormViewer fv = FormViewerTest.open(req);
        answers.in(fv);
        FormViewerTest.menu(fv, R.id.formviewer_submit);
        // Hands FormViewer's result code, with no data, back to JobDetails the way the system
        // would when FormViewer finishes, then idles so JobDetails handles it before the rows are
        // read.
        shadowOf(act).receiveResult(req, shadowOf(fv).getResultCode(), null);
        idle();
    }

    /**
     * Every card screen in these tests keeps its cards in a ListView with id myList.
     */
    static ListView list(View root) {
        return (ListView) root.findViewById(R.id.myList);
    }

    /** The titles the card list shows. */
    static List<String> cardTitles(View root) {
        // Each row is built fresh through getView with no recycled view, instead of reading the
        // ListView's children, so every adapter item counts and not only the rows on screen.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list(root).getAdapter().getCount(); i++)
            titles.add(((TextView) list(root).getAdapter().getView(i, null, list(root)).findViewById(R.id.card_main_inner_simple_title)).getText().toString());
        return titles;
    }

    /** The apptDateIDs of the task cards on a page of the task list. */
    static List<String> page(ApptList act, int position) {
        // Making the page current and idling lets the pager create that page's fragment before it
        // is fetched from the adapter.
        act.pager.setCurrentItem(position);
        idle();
        ApptFragment f = (ApptFragment) act.pager.getAdapter().instantiateItem(act.pager, position);
        ListAdapter a = list(f.getView()).getAdapter();
        List<String> ids = new ArrayList<String>();
        // Only task cards are counted; other items, such as the "P1" section header on today's
        // page, are skipped.
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof ApptFragment.GooglePlaySmallCard) ids.add(((ApptFragment.GooglePlaySmallCard) a.getItem(i)).getId());
        return ids;
    }

    @Test
    public void taskListHasOpenDatedAndSuspendedPagesAndRestartsAfterATask() {
        ApptList act = start(ApptList.class, new Intent().putExtra("newFormsVersion", "1"));   // as MainMenu's Jobs
        PagerAdapter pages = act.pager.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pages.getCount(); i++) titles.add(pages.getPageTitle(i).toString());
        // Five pages: open jobs, today, the next two days, then suspended.
        assertEquals(Arrays.asList("OPEN JOBS", day(0), day(1), day(2), "SUSPENDED"), titles);
        assertEquals(1, act.pager.getCurrentItem());                 // opens on today
        // Seed tasks: 7005 is undated, 7006 is suspended, and 7001 and 7002 fall on today.
        assertEquals(Arrays.asList("7005"), page(act, 0));
        assertEquals(Arrays.asList("7006"), page(act, 4));           // a suspended task has a status colour
        assertEquals(Arrays.asList("7001", "7002"), page(act, 1));

        ApptFragment today = (ApptFragment) pages.instantiateItem(act.pager, 1);
        ListView lv = list(today.getView());
        lv.getAdapter().getView(1, null, lv).performClick();          // row 0 is the "P1" section
        // Clicking a card starts JobDetails for a result, carrying the card's apptDateID in
        // "jobID".
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(JobDetails.class.getName(), req.getComponent().getClassName());
        assertEquals(7001, req.getIntExtra("jobID", 0));
        // Even a cancel from JobDetails makes ApptList finish, start another activity (the restart
        // in the test's name) and return RESULT_OK; both intents carry the newFormsVersion it was
        // started with.
        shadowOf(act).receiveResult(req, Activity.RESULT_CANCELED, null);
        assertTrue(act.isFinishing());
        assertEquals("1", shadowOf(act).getNextStartedActivity().getStringExtra("newFormsVersion"));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("1", shadowOf(act).getResultIntent().getStringExtra("newFormsVersion"));
    }

    @Test
    public void taskDetailsShowTheFormsTheStatusRulesAndLeadWorkerAllowAndSendTheStatus() throws Exception {
        // Task 7002 is Started and has no forms for that status, so the submit button is hidden.
        JobDetails act = details(7002);
        assertEquals("JOB-1002", ((TextView) act.findViewById(R.id.jobdetails_jobid)).getText().toString());
        assertEquals("13:30:00", ((TextView) act.findViewById(R.id.jobdetails_apptTime)).getText().toString());
        assertEquals("Harbour View Offices", ((TextView) act.findViewById(R.id.company)).getText().toString());
        assertEquals(Arrays.asList(act.getString(R.string.NoFormsNeeded)), forms(act));   // Started
        assertEquals(View.GONE, act.findViewById(R.id.butSubmitJob).getVisibility());
        status(act, 1);
        assertEquals("Completed", ((Spinner) act.findViewById(R.id.jobdetails_jobStatus)).getSelectedItem());
        // Only forms whose visibility rule holds for this task and status are listed, so one of
        // the two forms is missing.
        assertEquals(Arrays.asList("Extinguisher Inspection"), forms(act));   // Boiler Service needs #Job.Type# "Service"
        assertEquals("Complete Visit", ((Button) act.findViewById(R.id.butSubmitJob)).getText().toString());

        // Task 7004 starts out Not Started, so position 1 is Started and the button reads "Update
        // Visit Status" instead of "Complete Visit".
        act = details(7004);
        status(act, 1);
        assertEquals("Update Visit Status", ((Button) act.findViewById(R.id.butSubmitJob)).getText().toString());
        act.findViewById(R.id.butSubmitJob).performClick();
        assertTrue(act.isFinishing());
        // The click queues a "Job" request for submitJob.phtml. Sending it makes the server hold
        // stat "1" for 7004 and removes the request from the queue.
        assertEquals("submitJob.phtml", value("select url from requests where title='Job'"));
        TestServer.sendQueue();
        assertEquals("1", find(server.state().getJSONArray("tasks"), "apptDateID", "7004").getString("stat"));
        assertNull(value("select url from requests where title='Job'"));

        // Reopened, the task is now Started, so position 1 is Completed.
        act = details(7004);
        status(act, 1);
        assertEquals(Arrays.asList("Site Safety Check"), forms(act));        // the inspection is the lead worker's
        // Stores the user's custom fields as serialized pairs in the CFG preferences, setting
        // #User.ID# to 2, which the inspection's rule needs; JobDetails is then reopened so the
        // new value is read.
        ArrayList<String[]> lead = new ArrayList<String[]>();
        lead.add(new String[]{"#User.ID#", "2"});
        act.getSharedPreferences("CFG", 0).edit().putString("USER_CUSTOMFIELDS", ObjectSerializer.serialize(lead)).commit();
        act = details(7004);
        status(act, 1);
        assertEquals(Arrays.asList("Extinguisher Inspection", "Site Safety Check"), forms(act));
    }

    @Test
    public void completedTaskFormsAreSentWithTheTaskAndAcknowledged() throws Exception {
        // First move 7003 from Not Started to Started and send that, so it can then be completed.
        JobDetails act = details(7003);
        status(act, 1);
        act.findViewById(R.id.butSubmitJob).performClick();                  // Started
        TestServer.sendQueue();
        act = details(7003);
        status(act, 1);                                                       // Completed
        assertEquals(Arrays.asList("Parts Used", "Boiler Service"), forms(act));
        // Each form shows formnotsent until it is filled and submitted; both show formsent
        // afterwards.
        assertEquals(R.drawable.formnotsent, formIcon(act, 0));
        push("getForms");                                                     // lookups for the parts
        fill(act, 0, fv -> FormViewerTest.lookup(fv, "10211", "P-200", "P-2002, Flame sensor, 18.20, "));
        // Picks item 3 of the spinner in question 20101.
        fill(act, 1, fv -> FormViewerTest.find(FormViewerTest.qu(fv, "20101").getQuLL(), Spinner.class, null).setSelection(3));
        assertEquals(R.drawable.formsent, formIcon(act, 0));
        assertEquals(R.drawable.formsent, formIcon(act, 1));

        // Completing the task with forms starts TaskFormSubmission for a result. The test starts
        // that screen itself from the recorded intent.
        act.findViewById(R.id.butSubmitJob).performClick();
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        TaskFormSubmission send = start(TaskFormSubmission.class, req);
        // One row per completed form.
        assertEquals(2, ((ViewGroup) send.findViewById(R.id.llFormList)).getChildCount());
        send.findViewById(R.id.formsub_but).performClick();
        // The send runs on the screen's background thread. Joining it puts its results in the
        // database before the checks, and the idle then runs the UI updates it posted.
        send.background.join();
        AltaRix.httpComms.pause();                                            // the test sends the queue
        idle();
        assertEquals("Close", ((Button) send.findViewById(R.id.formsub_but)).getText().toString());
        // Both forms are marked sent, and each has a formsendlog row that waits, with a null
        // datereceived, for the server to acknowledge it.
        assertEquals("2", value("select count(*) from appt_forms where apptDateID=7003 and sentToServer=1"));
        assertEquals("2", value("select count(*) from formsendlog where datereceived is null"));
        TestServer.sendQueue();                                               // TaskForms posts the task file
        // Once the server has the task file, every log row is acknowledged and the task's stat is
        // 5, the id JobStatus gives Completed.
        assertEquals("0", value("select count(*) from formsendlog where datereceived is null"));
        assertEquals("5", find(server.state().getJSONArray("tasks"), "apptDateID", "7003").getString("stat"));
        JSONArray got = server.state().getJSONArray("receivedForms");
        // receivedForms may also hold other tasks' forms, so only those for 7003 are counted.
        int forTask = 0;
        for (int i = 0; i < got.length(); i++)
            if (got.getJSONObject(i).getString("apptDateID").equals("7003")) forTask++;
        assertEquals(2, forTask);

        // The button now reads Close. Its result, passed back to JobDetails, makes JobDetails
        // return RESULT_OK and finish.
        send.findViewById(R.id.formsub_but).performClick();
        shadowOf(act).receiveResult(req, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
    }

    @Test
    public void aFailedFormSendOffersRetryAndTheSignalListenerEndsWithTheScreen() throws Exception {
        // The screen takes this Appt from the "appt" extra; status 5 is Completed.
        Appt appt = new Appt();
        appt.setApptDateID("7003");
        appt.setJobStatus("5");
        // Reports an active, connected mobile network before each screen starts.
        shadowOf((ConnectivityManager) AltaRix.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager tm = (TelephonyManager) AltaRix.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        new File(AltaRix.getContext().getCacheDir(), "altaRix/http/task_7003.json").mkdirs();   // the task file can't be written
        // Two payloads, one a JSON object and one not JSON at all; with the task file unwritable,
        // both must end with the button offering Retry.
        for (String data : new String[]{"{\"formID\":\"1\"}", "not JSON"}) {
            // Overwrites the submit data of every form of 7003 before each fresh screen is built.
            AltaRix.sql.getDB().execSQL("update appt_forms set formSubmitData=? where apptDateID=7003", new Object[]{data});
            ActivityController<TaskFormSubmission> c = Robolectric.buildActivity(TaskFormSubmission.class, new Intent().putExtra("appt", appt)).setup();
            idle();
            c.get().findViewById(R.id.formsub_but).performClick();
            c.get().background.join();
            idle();
            // The payload is the assertion message, so a failure shows which round failed.
            assertEquals(data, "Retry", ((Button) c.get().findViewById(R.id.formsub_but)).getText().toString());
            // The screen listens for signal strengths while it exists and clears the listener when
            // destroyed, so no listener is left behind after each round.
            assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, shadowOf(tm).getEventFlags());
            c.destroy();
            assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
        }
    }

    @Test
    public void notesListTheTaskAndDocumentNotesOnceAfterEverySync() throws Exception {
        // synced again without office notes: the document's note is not added a second time
        JSONObject t = find(server.state().getJSONArray("tasks"), "apptDateID", "7001");
        // Parsing the entry again without officeNotes stands in for a second sync of task 7001.
        t.remove("officeNotes");
        new Appointments().parseAppts(new JSONArray().put(t));
        JobDetails act = details(7001);
        shadowOf(act).clickMenuItem(R.id.jobdetails_notes);
        // JobNotes is started from the intent that the notes menu item made JobDetails start.
        JobNotes notes = start(JobNotes.class, shadowOf(act).getNextStartedActivity());
        // Exactly two notes, each listed once.
        assertEquals(Arrays.asList("Customer asked for the plant room to be locked again after the visit.",
                "Read the risk assessment before starting."), cardTitles(notes.getWindow().getDecorView()));
    }

    @Test
    public void aSyncEntryWithAnEmptyOrderLeavesTheOtherTasksStored() throws Exception {
        // Copied through toString, so the changes below leave the server's own state as it is.
        JSONArray tasks = new JSONArray(server.state().getJSONArray("tasks").toString());
        tasks.getJSONObject(0).put("porder", "");
        tasks.getJSONObject(1).put("notes", "Changed by the office.");
        new Appointments().parseAppts(tasks);
        // The second entry's change is stored even though the first entry has an empty porder, so
        // one bad entry does not stop the rest from being parsed.
        assertEquals("Changed by the office.", value("select notes from appointments where apptDateID=?", tasks.getJSONObject(1).getString("apptDateID")));
    }

    @Test
    public void documentsOpenFromTheServerUntilDownloadedThenFromTheirFile() throws Exception {
        JobDetails act = details(7001);
        shadowOf(act).clickMenuItem(R.id.nav_menu_docs);
        Intent docsReq = shadowOf(act).getNextStartedActivity();
        ActivityJobDocs docs = start(ActivityJobDocs.class, docsReq);
        View root = docs.getWindow().getDecorView();
        assertEquals(Arrays.asList("Risk assessment"), cardTitles(root));
        // Before the download, a click opens the document's URL on the server, built from the
        // server's port.
        list(root).getAdapter().getView(0, null, list(root)).performClick();
        assertEquals("https://localhost:" + server.port() + "/data/jobs/5001/risk-assessment.pdf",
                shadowOf(docs).getNextStartedActivity().getDataString());

        TestServer.sendQueue();                                               // the sync queued the "JobDoc" download
        assertEquals("1", value("select downloaded from appt_docs where jobNo='5001'"));
        // The shadow MimeTypeMap holds no mappings unless they are added, so pdf is registered
        // here for the view intent to get a type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // Reopened so the list reads the downloaded flag again.
        docs = start(ActivityJobDocs.class, docsReq);
        root = docs.getWindow().getDecorView();
        list(root).getAdapter().getView(0, null, list(root)).performClick();
        Intent view = shadowOf(docs).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The file is handed out as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.melretix.provider", view.getData().getAuthority());
        // Reading the first four bytes through the resolver shows that the URI reaches the
        // downloaded file; "%PDF" is the header every PDF starts with.
        byte[] head = new byte[4];
        try (InputStream in = docs.getContentResolver().openInputStream(view.getData())) {
            assertEquals(4, in.read(head));
        }
        assertEquals("%PDF", new String(head));
    }

    @Test
    public void visibilityRuleSubstitutesTheTaskFieldsIntoTheFormula() {
        // Only constructed, never set up: isFormVisible works on the given field map and rule
        // alone.
        JobDetails act = Robolectric.buildActivity(JobDetails.class).get();
        HashMap<String, String> v = new HashMap<String, String>();
        v.put("#Job.Type#", "Service");
        v.put("#Units#", "3");
        v.put("#Note#", "say \"hi\"");
        // A missing rule, or the text "null", shows the form.
        assertTrue(act.isFormVisible(v, null));
        assertTrue(act.isFormVisible(v, "null"));
        // Fields are replaced by their values, then AND/OR and comparisons are evaluated. Here
        // "Service".equals("Service") is true and 3 > 2 is true, so the rule holds; below,
        // "Inspection" fails and 3 > 5 fails, so OR gives false.
        assertTrue(act.isFormVisible(v, "#Job.Type#.equals(\"Service\") AND #Units# > 2"));
        assertFalse(act.isFormVisible(v, "#Job.Type#.equals(\"Inspection\") OR #Units# > 5"));
        assertTrue(act.isFormVisible(v, "#Unknown#.equals(\"\")"));          // a field the task lacks is ""
        // Escaped quotes inside the value still compare equal after substitution.
        assertTrue(act.isFormVisible(v, "#Note#.equals(\"say \\\"hi\\\"\")"));
        assertFalse(act.isFormVisible(v, "#Units# >"));                      // a broken formula hides the form
        v.put("#Zero#", "0");
        v.put("#Half#", "0.5");
        v.put("#Below#", "-3");
        // Zero, a decimal and a negative value compare as numbers: 0 == 0, 0.5 < 1 and -3 < 0.
        assertTrue(act.isFormVisible(v, "#Zero# == 0 AND #Half# < 1 AND #Below# < 0"));
    }

    @Test
    public void jobFragmentBuildsOnTheActivityShowingItAndKeepsItsTaskAfterARestore() {
        Appt appt = new Appt();
        appt.setApptID("5001");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The fragment is built for task 5001 and added to the host's content view.
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, JobFragment.newInstance(host.get(), "Attached Documents", appt), "job").commitNow();
        host.recreate();                                                      // rotation: the fragment is retained
        // After recreate, host.get() is the new activity, and the retained fragment's view must
        // belong to it, not to the destroyed one.
        assertSame(host.get(), host.get().getSupportFragmentManager().findFragmentByTag("job").getView().getContext());
        Bundle saved = new Bundle();
        // The saved state is handed to a brand-new activity, so the fragment is rebuilt from saved
        // state alone and must still find its task.
        host.saveInstanceState(saved);
        FragmentActivity restored = Robolectric.buildActivity(FragmentActivity.class).setup(saved).get();   // after the process ended
        ViewGroup docs = (ViewGroup) ((ViewGroup) restored.getSupportFragmentManager().findFragmentByTag("job").getView()).getChildAt(0);
        assertEquals(1, docs.getChildCount());                              // the task's one document
    }

    @Test
    public void verticalScrollViewScrollsWhenTheDragStartsOnAButton() {
        VerticalScrollView sv = new VerticalScrollView(AltaRix.getContext());
        Button b = new Button(AltaRix.getContext());
        // A 1000-pixel-tall button inside a 100x100 view leaves room to scroll.
        b.setHeight(1000);
        sv.addView(b);
        sv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        sv.layout(0, 0, 100, 100);
        // The drag starts on the button at y=80 and moves up through 50 to 20, 60 pixels in all,
        // so the scroll view has to take the gesture from the button and scroll.
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 80, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 50, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 20, 0));
        assertTrue(sv.getScrollY() > 0);
    }

    @Test
    public void statusListsOfferTheNextStatusesAndEveryStatusHasAColour() {
        JobStatus s = new JobStatus();
        // Each list holds the current status followed by the next one: 0 offers Not Started and
        // Started, 1 offers Started and Completed, and 5 offers only Completed; 10 has no list.
        assertArrayEquals(new String[]{"Not Started", "Started"}, JobStatus.getList(0));
        assertArrayEquals(new String[]{"Started", "Completed"}, JobStatus.getList(1));
        assertArrayEquals(new String[]{"Completed"}, JobStatus.getList(5));
        assertNull(JobStatus.getList(10));
        assertEquals(Integer.valueOf(5), JobStatus.getId("Completed"));
        // A name it does not know maps to 0.
        assertEquals(Integer.valueOf(0), JobStatus.getId("Unknown"));
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every
        // id, including 10 and 11, must give a valid colour.
        for (int id : new int[]{0, 1, 5, 10, 11})
            Color.parseColor(s.getColor(id));
    }
}
