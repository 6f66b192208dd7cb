/*
 * Tests the app's persistent request queue: rows in the requests table that AltaRix.httpComms
 * sends to the test server, with each reply handled according to the request's title. Each test
 * seeds database rows or files, queues titled requests and runs the queue through
 * TestServer.sendQueue. It then checks the database, files, notifications and server state for
 * that title's handling. Other tests cover retries after the server cannot be reached, callbacks
 * on the queue thread, restarting a dead queue thread, and an upload reply that has no lines.
 */
package com.altarix;

import static com.altarix.AssetTesting.find;
import static com.altarix.AssetTesting.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/** J28: the request queue sends to the server stand-in over HTTPS and applies its replies by title. */
@RunWith(RobolectricTestRunner.class)
public class HttpCommsTest {

    private StubServer server;

    @Before
    public void setUp() {
        // notification ids are random and a repeated one replaces a notification: these come out distinct
        PFNotification.rnd = new java.util.Random(1);
        server = TestServer.use();
    }

    private static String status(String apptDateID) {
        return value("select jobStatus from appointments where apptDateID=?", apptDateID);
    }

    /**
     * Collects the title of every notification posted through the NotificationManager.
     * Package-private so other tests can check notifications too.
     */
    static List<String> notificationTitles() {
        List<String> titles = new ArrayList<String>();
        NotificationManager nm = (NotificationManager) AltaRix.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    /**
     * Queues a stored POST with no callback, so only the queue's handling of the title acts on the
     * reply.
     */
    private static void queue(String url, String data, String title) {
        AltaRix.httpComms.addRequest(new HttpReq(url, data.getBytes(), "POST", title, true, null,
                AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie()));
    }

    /** A sent form as FormViewer / TaskFormSubmission leave it: a send log row and one image file. */
    static long sentFormWithImage(String formTempID) throws Exception {
        ContentValues log = new ContentValues();
        log.put("formName", "Site Safety Check");
        log.put("formID", formTempID);
        AltaRix.sql.getDB().insert("formsendlog", null, log);
        File img = new File(AltaRix.getContext().getFilesDir(), "img" + formTempID + ".png");
        Files.write(img.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        ContentValues row = new ContentValues();
        row.put("formID", formTempID);
        row.put("quID", "10010");
        row.put("caption", "Boiler plate");
        row.put("imgData", img.getPath());
        row.put("lat", 50.7192);
        row.put("lng", -1.8808);
        return AltaRix.sql.getDB().insert("formImgs", null, row);
    }

    /**
     * A minimal form body: identifiers, definition 101, the name, and an empty pages array.
     */
    private static String formJSON(String formTempID) throws Exception {
        return new JSONObject().put("formID", formTempID).put("defID", "101").put("formName", "Site Safety Check")
                .put("pages", new JSONArray()).toString();
    }

    @Test
    public void failedSendsStayQueuedAndAreRetriedThenEachTitlesReplyIsApplied() throws Exception {
        long surveyImg = sentFormWithImage("1700000000001");
        long loneImg = sentFormWithImage("1700000000002");
        ContentValues asset = new ContentValues();
        asset.put("tmpID", "tmp-asset-1");
        asset.put("assetName", "New pump");
        asset.put("createdBy", "1");
        AltaRix.sql.getDB().insert("assets", null, asset);

        // Three stored requests, each with a different title, so the final drain exercises three
        // reply handlers.
        queue("image.phtml", "imgID=" + loneImg, "image");
        queue("sendForm.phtml", "formID=1700000000001&formName=" + URLEncoder.encode("Site Safety Check", "UTF-8")
                + "&data=" + URLEncoder.encode(formJSON("1700000000001"), "UTF-8"), "Survey");
        AltaRix.httpComms.addRequest(new HttpReq("addAsset.phtml", new JSONObject().put("tmpID", "tmp-asset-1")
                .put("data", new JSONObject().put("assetName", "New pump")), "AddAsset", true, null,
                AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie(), null));

        // the server cannot be reached: one pass of the queue leaves the request queued
        int closedPort;
        // Port 0 picks a free port, and the socket is closed when the try block exits, so nothing
        // listens there and connecting fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        AltaRix.httpComms.setServerAddr("localhost:" + closedPort);
        // The test expects the Survey request at the top even though the image request was added
        // first.
        HttpReq first = AltaRix.httpComms.resurrectTopRequest();
        assertEquals("Survey", first.getTitle());
        AltaRix.httpComms.sendRequest(first);
        // The failed send leaves all three rows queued and raises the Survey row's retry count
        // from 0 to 1.
        assertEquals("3", value("select count(*) from requests"));
        assertEquals("1", value("select retryCnt from requests where title='Survey'"));
        assertNull(value("select datereceived from formsendlog where formID=1700000000001"));

        TestServer.point();
        TestServer.sendQueue();
        // Once pointed at the test server, one drain sends every request and leaves the table
        // empty.
        assertEquals("0", value("select count(*) from requests"));
        // Survey: send log received, notification, the form's images uploaded
        assertNotNull(value("select datereceived from formsendlog where formID=1700000000001"));
        assertTrue(notificationTitles().contains("Form Successfully Sent"));
        assertNotNull(value("select receivedDate from formImgs where rowid=?", "" + surveyImg));
        assertEquals("Boiler plate", find(server.state().getJSONArray("images"), "internalFormID", "1700000000001").getString("caption"));
        // image: uploaded through ImageUpload, row marked, notification
        assertNotNull(value("select receivedDate from formImgs where rowid=?", "" + loneImg));
        // 7 is the byte count of the file written in sentFormWithImage, so the whole file was
        // uploaded.
        assertEquals(7, find(server.state().getJSONArray("images"), "internalFormID", "1700000000002").getInt("size"));
        assertTrue(notificationTitles().contains("Image Successfully Sent"));
        // AddAsset: the server's id is stored as externalID
        assertNotNull(value("select externalID from assets where tmpID='tmp-asset-1'"));
        // The id stored locally must be the one the server gave the asset it added last.
        assertEquals(value("select externalID from assets where tmpID='tmp-asset-1'"),
                server.state().getJSONArray("assets").getJSONObject(server.state().getJSONArray("assets").length() - 1).getString("id"));
    }

    @Test
    public void jobReplyQueuesTheTaskDocumentsWhichAreDownloaded() {
        // The Job reply is expected to set the status and to queue the job's documents, which the
        // same drain then downloads.
        queue("submitJob.phtml", "apptID=5001&jobID=7001&status=2", "Job");
        TestServer.sendQueue();
        assertEquals("2", status("7001"));
        assertEquals("1", value("select downloaded from appt_docs where jobNo='5001' and documentNo=1"));
        assertEquals("0", value("select queued from appt_docs where jobNo='5001' and documentNo=1"));
        // Documents are saved on external storage under the job number.
        File doc = new File(Environment.getExternalStorageDirectory(), "altaRix/jobs/5001/risk-assessment.pdf");
        assertTrue(doc.length() > 0);
        assertEquals("0", value("select count(*) from requests"));
    }

    @Test
    public void taskFormsFileIsPostedAndTheAcknowledgedFormsAreMarkedAndTheirImagesSent() throws Exception {
        long img = sentFormWithImage("1700000000003");
        JSONObject task = new JSONObject().put("SESSID", AltaRix.httpComms.getCookie()).put("ts", MainActivity.getDateString())
                .put("forms", new JSONArray().put(new JSONObject(formJSON("1700000000003")))).put("jobStatus", "3").put("apptDateID", "7002");
        File file = new File(AltaRix.getContext().getCacheDir(), "task_7002.json");
        try (FileWriter w = new FileWriter(file)) {
            w.write(task.toString());
        }
        ContentValues cv = new ContentValues();
        cv.put("url", "sendTaskForms.phtml");
        cv.put("method", "POST");
        cv.put("title", "TaskFormsFile");
        // For this title the data column holds a file path, not the request body.
        cv.put("data", file.getPath());
        cv.put("store", true);
        cv.put("reqOrder", 1);
        AltaRix.sql.getDB().insert("requests", null, cv);
        // A second row points at a file that does not exist. The final count of 0 shows it does
        // not stay queued.
        cv.put("data", new File(AltaRix.getContext().getCacheDir(), "gone.json").getPath());
        AltaRix.sql.getDB().insert("requests", null, cv);

        TestServer.sendQueue();
        assertEquals("0", value("select count(*) from requests"));
        // The file is expected to be deleted once the post is acknowledged.
        assertFalse(file.exists());
        assertNotNull(value("select datereceived from formsendlog where formID=1700000000003"));
        assertNotNull(value("select receivedDate from formImgs where rowid=?", "" + img));
        assertNotNull(find(server.state().getJSONArray("images"), "internalFormID", "1700000000003"));
        // The server's second task entry carries the status "3" sent in the file.
        assertEquals("3", server.state().getJSONArray("tasks").getJSONObject(1).getString("stat"));
    }

    @Test
    public void splashReplyIsWrittenToTheSplashImage() throws Exception {
        // The preference names the file that the Splash reply is written to.
        AltaRix.getContext().getSharedPreferences("CFG", Context.MODE_PRIVATE).edit().putString("SPLASHIMGNAME", "splash.png").commit();
        // No screen queues "Splash" today; any reply in Base64 serves, here a task document.
        AltaRix.httpComms.addRequest(new HttpReq("getFile.phtml", new JSONObject().put("jobID", "5001").put("documentNo", "1"), "Splash", true,
                null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie(), null));
        TestServer.sendQueue();
        File splash = new File(Environment.getExternalStorageDirectory(), "altaRix/splash/splash.png");
        // The stored document's bytes start with "%PDF", so the reply was decoded from Base64 into
        // the raw file.
        assertTrue(new String(Files.readAllBytes(splash.toPath())).startsWith("%PDF"));
    }

    /** A callback that hands on the title and the thread it ran on, then throws when told to. */
    private static HttpCallback callback(final BlockingQueue<Object> got, final boolean fail) {
        // Records the title and then the current thread. Recording before throwing lets a test
        // learn the title and get hold of the queue thread, then wait for it to end.
        return new HttpCallback() {
            public void processHttp(String action, String result) {
                got.add(action);
                got.add(Thread.currentThread());
                if (fail)
                    throw new IllegalStateException("screen gone");
            }

            public void httpError(String resultCode) {
                got.add("error " + resultCode);
            }
        };
    }

    @Test
    public void aRequestAddedWithTitleAndMethodIsSentAsAPostOfThatTitleAndItsCallbackGetsTheReply() throws Exception {
        // A capacity of 4 holds the title and thread entries from two callback runs.
        BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(4);
        AltaRix.httpComms.addRequest("submitJob.phtml", "apptID=5001&jobID=7001&status=2", "Job", "POST", true, callback(got, false));
        TestServer.sendQueue();
        // poll() without a timeout returns null if the callback has not run yet. The test
        // therefore relies on sendQueue returning only after the callback has been called.
        assertEquals("Job", got.poll());
    }

    @Test
    public void aRequestAddedAfterTheQueueThreadDiedIsSentByANewThread() throws Exception {
        BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(4);
        // Starts the background queue thread, which sends requests by itself without sendQueue.
        AltaRix.httpComms.restart();
        try {
            // a callback that throws ends the queue thread
            AltaRix.httpComms.addRequest(new HttpReq("submitJob.phtml", "apptID=5001&jobID=7001&status=2".getBytes(), "POST", "Job",
                    true, callback(got, true), AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie()));
            assertEquals("Job", got.poll(30, TimeUnit.SECONDS));
            ((Thread) got.poll(10, TimeUnit.SECONDS)).join(10000);
            AltaRix.httpComms.addRequest(new HttpReq("submitJob.phtml", "apptID=5001&jobID=7001&status=3".getBytes(), "POST", "Job",
                    true, callback(got, false), AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie()));
            // The second request is only answered if adding it starts a new queue thread.
            assertEquals("Job", got.poll(30, TimeUnit.SECONDS));
        } finally {
            // Stops the queue thread so it cannot send requests during later tests.
            AltaRix.httpComms.pause();
        }
    }

    @Test
    public void anUploadReplyWithoutLinesLeavesTheImageQueued() throws Exception {
        long img = sentFormWithImage("1700000000004");
        HttpServer blank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every request with status 200 and a one-byte body made of a single newline.
        blank.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('\n');
            ex.close();
        });
        blank.start();
        try {
            // An absolute URL sends this upload to the local server instead of the configured
            // server address.
            queue("http://localhost:" + blank.getAddress().getPort() + "/image.phtml", "imgID=" + img, "image");
            TestServer.sendQueue();
        } finally {
            blank.stop(0);
        }
        // The request stays queued and the image keeps a null received date.
        assertEquals("1", value("select count(*) from requests"));
        assertNull(value("select receivedDate from formImgs where rowid=?", "" + img));
    }
}
