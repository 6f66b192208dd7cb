package com.altarix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.altarix.JobManager.DemoSyncJob;
import com.evernote.android.job.JobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the host creates the Application from the manifest and it sets up the process-wide objects. */
@RunWith(RobolectricTestRunner.class)
public class AltaRixTest {

    @Test
    public void startSetsUpDatabaseSyncJobGpsAndQueue() {
        Cursor c = AltaRix.sql.getDB().rawQuery("select name from sqlite_master where type='table' and name in ('appointments','requests','formsendlog','assets','messages')", null);
        assertTrue(c.getCount() == 5);
        c.close();
        assertFalse(JobManager.instance().getAllJobRequestsForTag(DemoSyncJob.TAG).isEmpty());
        assertNotNull(AltaRix.gps);
        boolean queueRunning = false;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                queueRunning |= e.getClassName().equals(HttpComms.class.getName()) && e.getMethodName().equals("run");
        assertTrue(queueRunning);
    }
}
