/*
 * Tests the periodic sync job run through android-job and the Background polling service, both
 * talking to the StubServer that setUp selects. Their work runs on other threads, so the tests
 * wait with waitFor, which polls conditions on the local database, the server state, notifications
 * or live threads. The sync test starts android-job's platform service with the scheduled job id
 * and compares local row counts with the server. The poller tests start Background directly, move
 * the clock forward so a poll comes due, and check what was posted and stored. They also cover the
 * restart after destroy and recovery after a poll fails early.
 */
package com.altarix;

import static com.altarix.AssetTesting.value;
import static com.altarix.AssetTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.altarix.JobManager.DemoSyncJob;
import com.altarix.service.Background;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.v21.PlatformJobService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import server.StubServer;

/** J29 the periodic sync job and J30 the background poller, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestServer.use();
        app = RuntimeEnvironment.getApplication();
    }

    private static int count(String table) {
        // Parses the single count(*) value; the tests pass only fixed table names.
        return Integer.parseInt(value("select count(*) from " + table));
    }

    private static long syncThreads() {
        // Counts live threads named "MyBgThread". The test waits for the count to return to its
        // value from before the run, so a run that leaves its looper thread alive fails by
        // timeout.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MyBgThread")).count();
    }

    /** The started services' components, oldest first. */
    private String startedServices() {
        StringBuilder b = new StringBuilder();
        Intent i;
        // Each call drains the started-service queue, so a call made before a broadcast clears
        // earlier starts.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            b.append(i.getComponent().getClassName()).append(';');
        return b.toString();
    }

    @Test
    public void syncJobRunByAndroidJobStoresTasksFormsAndAssets() throws Exception {
        // the platform starts android-job's service with the job id android-job scheduled (its request's id)
        int jobId = JobManager.instance().getAllJobRequestsForTag(DemoSyncJob.TAG).iterator().next().getJobId();
        long threads = syncThreads();
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        // Only the job id matters to android-job here; the other arguments are null, 0 or false.
        service.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null));
        waitFor(() -> HttpCommsTest.notificationTitles().contains("Assets Synchronised"));
        // the run's looper thread ends with it
        waitFor(() -> syncThreads() == threads);

        // The form and asset counts must equal the server's lists exactly; the server data gives
        // six appointments.
        assertEquals(6, count("appointments"));
        assertEquals(server.state().getJSONArray("forms").length(), count("forms"));
        assertEquals(server.state().getJSONArray("assets").length(), count("assets"));
        assertTrue(count("customers") > 0);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.melretix.broadcast.assetlistupdated".equals(i.getAction())));
    }

    @Test
    public void bootStartsThePollerWhichPostsThePositionAndRestartsWhenDestroyed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.7192);
        fix.setLongitude(-1.8808);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current wall time and elapsed-realtime clock so it counts as recent.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        startedServices();

        // The boot receiver only starts the service. Robolectric records the start without running
        // it, so the poller is built directly below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedServices().contains(Background.class.getName()));

        ServiceController<Background> poller = Robolectric.buildService(Background.class).create().startCommand(0, 1);
        // Advances the shadow clock so the poller's delayed poll comes due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        waitFor(() -> server.state().has("lastPosition") && count("appointments") == 6);
        JSONObject at = server.state().getJSONObject("lastPosition");
        // The position is posted as strings and compared within 1e-6 degrees.
        assertEquals(50.7192, Double.parseDouble(at.getString("lat")), 1e-6);
        assertEquals(-1.8808, Double.parseDouble(at.getString("lng")), 1e-6);
        waitFor(() -> count("forms") > 0);

        // Destroying the poller must send the restart broadcast, which then starts Background
        // again.
        poller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.altarix.RestartBackground".equals(i.getAction())));
        assertTrue(startedServices().contains(Background.class.getName()));
    }

    @Test
    public void aPollThatFailsBeforePostingStillSchedulesTheNext() throws Exception {
        // a server address with a trailing space: the post cannot be built
        AltaRix.httpComms.setServerAddr("localhost:" + server.port() + " ");
        ServiceController<Background> poller = Robolectric.buildService(Background.class).create().startCommand(0, 1);
        // The poller's HandlerThread is private, so it is read by reflection to idle its looper
        // directly and run the failing poll on this thread.
        java.lang.reflect.Field thread = Background.class.getDeclaredField("mBgThread");
        thread.setAccessible(true);
        Looper bg = ((HandlerThread) thread.get(poller.get())).getLooper();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        shadowOf(bg).idle();
        // The failed poll stores nothing.
        assertEquals(0, count("appointments"));

        // Pointing back at the server and letting another 61 s pass shows the failed poll still
        // scheduled the next one.
        TestServer.point();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        waitFor(() -> count("appointments") == 6);
        poller.destroy();
    }
}
