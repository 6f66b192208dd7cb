/*
 * Checks how the app's Firebase messaging service handles push data keys and how it shows
 * notifications, with the stub server answering the downloads and uploads each key triggers.
 * service() finds the class the manifest declares for a Firebase action and builds it with
 * Robolectric. push() calls onMessageReceived on a separate thread and waits for it. Each test
 * then checks the local database, the server state or the notification manager.
 */
package com.altarix;

import static com.altarix.AssetTesting.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import server.StubServer;

/** J31 push messages by key (the "chat" key is in ChatTest) and J32 their notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        // A fixed seed makes this Random produce the same sequence on every run.
        PFNotification.rnd = new java.util.Random(1);
        server = TestServer.use();
        app = RuntimeEnvironment.getApplication();
    }

    /** The service the manifest declares for the Firebase action, created as the system would. */
    @SuppressWarnings("unchecked")
    private Service service(String action) throws Exception {
        // The query is limited to this package, and get(0) throws if the manifest declares no
        // service for the action.
        ResolveInfo ri = app.getPackageManager().queryIntentServices(new Intent(action).setPackage(app.getPackageName()), 0).get(0);
        return Robolectric.buildService((Class<? extends Service>) Class.forName(ri.serviceInfo.name)).create().get();
    }

    /** Hands the push service a message on a worker thread, as the push service does. */
    private void push(Map<String, String> data) throws Exception {
        final FirebaseMessagingService fcm = (FirebaseMessagingService) service("com.google.firebase.MESSAGING_EVENT");
        final RemoteMessage msg = new RemoteMessage("1234567890", data);
        // The handler runs off the main thread; join waits at most 30 seconds, after which the
        // test goes on to its assertions even if the thread is still running.
        Thread t = new Thread(() -> fcm.onMessageReceived(msg));
        t.start();
        t.join(30000);
    }

    private static int count(String sql) {
        // Throws NumberFormatException if the query yields null or non-numeric text.
        return Integer.parseInt(value(sql));
    }

    @Test
    public void jobsKeyFetchesAndStoresTheTasksAndNewForms() throws Exception {
        // After the "jobs" key, the local appointments and forms tables must hold as many rows as
        // the server's tasks and forms arrays.
        push(Collections.singletonMap("jobs", "1"));
        assertEquals(server.state().getJSONArray("tasks").length(), count("select count(*) from appointments"));
        assertEquals(server.state().getJSONArray("forms").length(), count("select count(*) from forms"));
    }

    @Test
    public void formImgsKeyUploadsThatFormsImages() throws Exception {
        // Two forms with one image each are sent, and the push names only the first. Only that
        // image is uploaded and marked received, so exactly one image stays pending.
        long img = HttpCommsTest.sentFormWithImage("1700000000010");
        HttpCommsTest.sentFormWithImage("1700000000011");
        push(Collections.singletonMap("formImgs", "1700000000010"));
        assertNotNull(value("select receivedDate from formImgs where rowid=?", "" + img));
        assertEquals(1, count("select count(*) from formImgs where receivedDate is null"));
        JSONArray images = server.state().getJSONArray("images");
        assertEquals("1700000000010", images.getJSONObject(images.length() - 1).getString("internalFormID"));
    }

    @Test
    public void getFormsKeyDownloadsFormsProjectsInlineImagesAndLookups() throws Exception {
        push(Collections.singletonMap("getForms", "1"));
        assertEquals(server.state().getJSONArray("forms").length(), count("select count(*) from forms"));
        // The counts of 2 projects and 1 inline image for question 10010 are fixed by the stub
        // data, unlike the forms and lookups counts read from the server.
        assertEquals(2, count("select count(*) from projects"));
        assertEquals(1, count("select count(*) from inlineImgs where quID=10010"));
        assertEquals(server.state().getJSONArray("lookups").length(), count("select count(*) from lookups"));
    }

    @Test
    public void otherPayloadWithABodyShowsANotificationOnPfChannelThatOpensMainActivity() throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "Office");
        data.put("body", "Please call the office");
        push(data);
        // The second push has a title but no body and must show nothing, which is why exactly one
        // notification is expected.
        push(Collections.singletonMap("title", "no body"));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("pfChannel", n.getChannelId());
        assertEquals("Please call the office", n.extras.getString(Notification.EXTRA_TEXT));
        // Sending the notification's content intent must start the launcher activity.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the token refresh service is declared for its action and reads the token
        ((FirebaseInstanceIdService) service("com.google.firebase.INSTANCE_ID_EVENT")).onTokenRefresh();
    }
}
