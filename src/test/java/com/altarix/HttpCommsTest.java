package com.altarix;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28: the request queue sends to the server stand-in over HTTPS and applies its replies by title. */
@RunWith(RobolectricTestRunner.class)
public class HttpCommsTest {

    @Before
    public void setUp() {
        TestServer.use();
    }

    private static String status(String apptDateID) {
        Cursor c = AltaRix.sql.getDB().rawQuery("select jobStatus from appointments where apptDateID=?", new String[]{apptDateID});
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    @Test
    public void jobRequestStoresTheTasksTheServerReplies() {
        AltaRix.httpComms.addRequest(new HttpReq("submitJob.phtml", "apptID=5003&jobID=7003&status=1".getBytes(), "POST", "Job", true, null,
                AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie()));
        TestServer.sendQueue();
        assertEquals("1", status("7003"));
        Cursor c = AltaRix.sql.getDB().rawQuery("select count(*) from requests", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }
}
