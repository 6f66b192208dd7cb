/*
 * Exercises the launcher, the main menu, and the screens reached only from the menu under
 * Robolectric, with a fresh stub server for every test. Tests write state straight into the local
 * database or the CFG shared preferences before the menu is built, because the menu reads that
 * state while it starts. They then advance the main looper by simulated seconds so that timed
 * refreshes fire. The static AltaRix.isPFPlusUser flag is shared across tests and cleared after
 * each one. Rows built with sendLog and daysAgo carry added and received dates, and those dates
 * decide both the send-log badge and what the start-up purge removes.
 */
package com.altarix;

import static com.altarix.AssetTesting.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altarix.models.MobileNoticeItem;
import com.melretix.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import server.StubServer;

/** J1-J5, J33: the start, the main menu and the screens only it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A new stub server for each test keeps queued calls and recorded state from leaking
        // between tests.
        server = TestServer.use();
    }

    @After
    public void tearDown() {
        // The flag is static, so a test that sets it would otherwise change the menu layout for
        // every later test in the same run.
        AltaRix.isPFPlusUser = false;
    }

    /**
     * Advances the main looper's clock by the given seconds and runs everything that falls due,
     * including delayed posts; a refresh timer fires only if enough simulated seconds pass.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static MainMenu menu() {
        MainMenu m = Robolectric.buildActivity(MainMenu.class, new Intent()).setup().get();
        // One second of looper time lets the work the menu posts at start, such as badge counts
        // and the purge, run before the test asserts.
        idle(1);
        return m;
    }

    /**
     * Uses the same "yyyy-MM-dd HH:mm:ss" pattern the log rows are stored in; for example, 20
     * gives the current time of day 20 days back. Locale.US keeps the digits ASCII.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    /**
     * A null received date marks the form as still pending; tests pass "" to cover the empty case
     * separately.
     */
    private static void sendLog(String formID, String added, String received) {
        ContentValues cv = new ContentValues();
        cv.put("formID", formID);
        cv.put("formName", "Site Safety Check");
        cv.put("dateadded", added);
        cv.put("datereceived", received);
        AltaRix.sql.getDB().insert("formsendlog", null, cv);
    }

    @Test
    public void launcherSignsInAndReopensTheMenuUntilLeavingIsConfirmed() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // The launcher must have signed in during setup, leaving a session id in the CFG
        // preferences.
        assertNotNull(app.getSharedPreferences("CFG", Context.MODE_PRIVATE).getString("SESSID", null));
        Intent first = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        assertEquals(MainMenu.class.getName(), first.getComponent().getClassName());

        // A cancelled result means leaving was not confirmed, so the launcher reopens the menu and
        // stays alive.
        shadowOf(launcher.get()).receiveResult(first, Activity.RESULT_CANCELED, null);
        assertEquals(MainMenu.class.getName(), shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(launcher.get().isFinishing());

        // RESULT_OK, which the menu returns once exit is confirmed, finishes the launcher.
        shadowOf(launcher.get()).receiveResult(first, Activity.RESULT_OK, new Intent());
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void eachTileOpensItsScreenInTheStoredFontSize() {
        // The size is stored before the menu is built; a tile label must then measure 20 dp in
        // pixels at the test display's density, within 0.01.
        app.getSharedPreferences("CFG", Context.MODE_PRIVATE).edit().putInt("FONTSIZE", 20).commit();
        MainMenu m = menu();
        TextView label = (TextView) ((ViewGroup) m.findViewById(R.id.linearLayoutAbout)).getChildAt(0);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, app.getResources().getDisplayMetrics()), label.getTextSize(), 0.01);

        // The tiles and screens arrays are parallel: tile i must start screens[i], which is then
        // built with that same intent and must not finish itself while starting.
        int[] tiles = {R.id.llJobs, R.id.linearLayoutForms, R.id.linearLayoutAbout, R.id.linearLayoutMyAccount,
                R.id.linearLayoutGps, R.id.linearLayoutAsset, R.id.linearLayoutChat, R.id.linearLayoutOnlineUsers};
        Class<?>[] screens = {ApptList.class, SavedForms.class, About.class, SendLog.class,
                GPSScreen.class, AssetListActivity.class, ChatUserListActivity.class, OnlineUserList.class};
        for (int i = 0; i < tiles.length; i++) {
            m.findViewById(tiles[i]).performClick();
            Intent next = shadowOf(m).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], next).setup().get();
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void badgesCountPendingFormsAndUnfinishedTasks() {
        // This adds one pending form and two tasks. The task with jobStatus 5 is not counted, so
        // the tasks badge reads 1, and the send-log badge reads 1 on red.
        sendLog("1700000000100", MainActivity.getDateString(), null);
        ContentValues task = new ContentValues();
        task.put("apptID", 1);
        task.put("jobStatus", 0);
        AltaRix.sql.getDB().insert("appointments", null, task);
        task.put("apptID", 2);
        task.put("jobStatus", 5);
        AltaRix.sql.getDB().insert("appointments", null, task);

        MainMenu m = menu();
        TextView sendLogBadge = (TextView) m.findViewById(R.id.sendlog_badge);
        assertEquals("1", sendLogBadge.getText().toString());
        assertEquals(R.drawable.rounded_square_red, shadowOf(sendLogBadge.getBackground()).getCreatedFromResId());
        assertEquals("1", ((TextView) m.findViewById(R.id.tasks_badge)).getText().toString());

        ContentValues received = new ContentValues();
        received.put("datereceived", MainActivity.getDateString());
        // Marks every log row received; within 10 seconds of looper time the badge must refresh to
        // 0 on green, without the menu being rebuilt.
        AltaRix.sql.getDB().update("formsendlog", received, null, null);
        idle(10);
        assertEquals("0", sendLogBadge.getText().toString());
        assertEquals(R.drawable.rounded_square_green, shadowOf(sendLogBadge.getBackground()).getCreatedFromResId());
    }

    @Test
    public void receivedSendLogEntriesOlderThanTwoWeeksArePurgedAtStart() {
        // Form 1 was received 19 days ago, which is past two weeks, so it and its image row go.
        // Form 2 is recent and form 3 was never received, so both stay, leaving a count of 2.
        sendLog("1", daysAgo(20), daysAgo(19));
        sendLog("2", daysAgo(3), daysAgo(3));
        sendLog("3", daysAgo(20), null);
        ContentValues img = new ContentValues();
        img.put("formID", 1);
        AltaRix.sql.getDB().insert("formImgs", null, img);

        menu();
        assertEquals("0", value("select count(*) from formsendlog where formID=1"));
        assertEquals("0", value("select count(*) from formImgs"));
        assertEquals("2", value("select count(*) from formsendlog"));
    }

    @Test
    public void formsWithAnEmptyReceivedDateStayPendingAndAreNotPurged() {
        // Form 5 is 20 days old but has an empty received date rather than an old one, so it must
        // survive the purge and count as pending; the test expects a badge of 2 with form 6's
        // image also carrying an empty received date.
        sendLog("5", daysAgo(20), "");
        sendLog("6", daysAgo(1), daysAgo(1));
        ContentValues img = new ContentValues();
        img.put("formID", 6);
        img.put("receivedDate", "");
        AltaRix.sql.getDB().insert("formImgs", null, img);

        MainMenu m = menu();
        assertEquals("2", value("select count(*) from formsendlog"));
        assertEquals("2", ((TextView) m.findViewById(R.id.sendlog_badge)).getText().toString());
    }

    @Test
    public void refreshingScreensStopOnceDestroyed() {
        // The controllers are kept so that the menu, GPS and online-user screens can each be
        // destroyed later.
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class, new Intent()).setup();
        idle(1);
        TextView badge = (TextView) menu.get().findViewById(R.id.sendlog_badge);
        ActivityController<GPSScreen> gps = Robolectric.buildActivity(GPSScreen.class).setup();
        TextView latitude = (TextView) gps.get().findViewById(R.id.gps_latitude);
        // The poller is stopped before use and then given a canned "online" reply through
        // processHttp, so the user list has exactly one row to capture.
        Online online = new Online((AltaRix) app, app);
        online.stop();
        online.processHttp("online", "ok\n\n1\n2:Alex Turner\n0\n");
        ActivityController<OnlineUserList> list = Robolectric.buildActivity(OnlineUserList.class).setup();
        ViewGroup users = (ViewGroup) list.get().findViewById(R.id.userlist_container);
        android.view.View row = users.getChildAt(0);

        // After destroy, a new pending form is added and 31 seconds pass. The badge staying at 0
        // and the same view objects remaining show that no refresh touched the destroyed screens.
        menu.pause().stop().destroy();
        gps.pause().stop().destroy();
        list.pause().stop().destroy();
        sendLog("1700000000200", MainActivity.getDateString(), null);
        idle(31);
        assertEquals("0", badge.getText().toString());
        assertSame(latitude, gps.get().findViewById(R.id.gps_latitude));
        assertSame(row, users.getChildAt(0));
    }

    @Test
    public void backAsksBeforeLeavingAndYesEndsTheMenu() {
        MainMenu m = menu();
        // Returning true means the back key is consumed: the menu asks first instead of closing.
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("Are you sure you want to exit?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertFalse(m.isFinishing());

        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
    }

    @Test
    public void logoutBroadcastClosesTheMenu() {
        MainMenu m = menu();
        app.sendBroadcast(new Intent("com.melreTix.ACTION_LOGOUT"));
        idle(1);
        assertTrue(m.isFinishing());
    }

    @Test
    public void pfPlusUserSeesEachNoticeInTurnAndEachIsReportedRead() throws Exception {
        // Two notices are serialized into CFG with SHOWNOTICES set. For a PF plus user the menu
        // shows them in place of the tiles, which is why llJobs is absent.
        ArrayList<MobileNoticeItem> notices = new ArrayList<MobileNoticeItem>();
        notices.add(new MobileNoticeItem("41", "Depot closed", "The depot is closed on Friday."));
        notices.add(new MobileNoticeItem("42", "New vans", "Collect your new van keys."));
        app.getSharedPreferences("CFG", Context.MODE_PRIVATE).edit().putBoolean("SHOWNOTICES", true)
                .putString("NOTICES", ObjectSerializer.serialize(notices)).commit();
        AltaRix.isPFPlusUser = true;

        MainMenu m = menu();
        assertNull(m.findViewById(R.id.llJobs));
        Button next = (Button) m.findViewById(R.id.butVehicleChk_submit);
        // The first click moves to the second notice and relabels the button Close; the second
        // click dismisses the notices and brings back the tiles.
        next.performClick();
        assertEquals("Close", next.getText().toString());
        next.performClick();
        assertNotNull(m.findViewById(R.id.llJobs));

        // Counting from the earlier length ignores older entries. Sending the queue must add
        // exactly two read reports, in notice order, 41 then 42.
        int before = server.state().getJSONArray("noticesRead").length();
        TestServer.sendQueue();
        JSONArray read = server.state().getJSONArray("noticesRead");
        assertEquals(before + 2, read.length());
        assertEquals("41", read.getJSONObject(before).getString("noticeID"));
        assertEquals("42", read.getJSONObject(before + 1).getString("noticeID"));
    }

    @Test
    public void pfPlusUserWithAnEmptyNoticeListGetsTheMenu() throws Exception {
        // An empty serialized list must show the menu at once and clear SHOWNOTICES; it is read
        // with a default of true, so a missing key would also fail.
        app.getSharedPreferences("CFG", Context.MODE_PRIVATE).edit().putBoolean("SHOWNOTICES", true)
                .putString("NOTICES", ObjectSerializer.serialize(new ArrayList<MobileNoticeItem>())).commit();
        AltaRix.isPFPlusUser = true;

        MainMenu m = menu();
        assertNotNull(m.findViewById(R.id.llJobs));
        assertFalse(app.getSharedPreferences("CFG", Context.MODE_PRIVATE).getBoolean("SHOWNOTICES", true));
    }

    @Test
    public void noticesStayHiddenFromOtherUsers() {
        // Without the PF plus flag, setting SHOWNOTICES alone must not show the notice view.
        app.getSharedPreferences("CFG", Context.MODE_PRIVATE).edit().putBoolean("SHOWNOTICES", true).commit();
        MainMenu m = menu();
        assertNotNull(m.findViewById(R.id.llJobs));
        assertNull(m.findViewById(R.id.butVehicleChk_submit));
    }

    @Test
    public void aboutShowsTheVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Version 1.5.10", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void gpsScreenShowsThePositionTheLocationServiceGives() {
        // The permission and the fix are set before the screen starts, so its first read gets this
        // position; each field must show the coordinate as plain decimal text.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        GPSScreen gps = Robolectric.buildActivity(GPSScreen.class).setup().get();
        assertEquals("51.5", ((TextView) gps.findViewById(R.id.gps_latitude)).getText().toString());
        assertEquals("-0.12", ((TextView) gps.findViewById(R.id.gps_longitude)).getText().toString());
    }

    @Test
    public void onlineUsersScreenListsTheUsersThePollerRead() {
        Online online = new Online((AltaRix) app, app);
        online.stop();
        // The list screen must show one row per user in this canned reply, with the names in reply
        // order.
        online.processHttp("online", "ok\n\n2\n2:Alex Turner\n3:Sam Patel\n0\n");

        OnlineUserList list = Robolectric.buildActivity(OnlineUserList.class).setup().get();
        ViewGroup users = (ViewGroup) list.findViewById(R.id.userlist_container);
        assertEquals(2, users.getChildCount());
        assertEquals("Alex Turner", ((TextView) users.getChildAt(0).findViewById(R.id.userlist_name)).getText().toString());
        assertEquals("Sam Patel", ((TextView) users.getChildAt(1).findViewById(R.id.userlist_name)).getText().toString());
    }
}
