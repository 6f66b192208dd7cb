/*
 * Robolectric tests of the Application's start-up and of its database upgrade. Both rely on the
 * runner creating the app from the manifest before each test body runs. The first test checks what
 * start-up leaves behind: five named tables, a scheduled sync job, a GPS object and a running
 * queue thread. The second closes the app's open database and rebuilds the file with an old
 * version-2 schema. It then reopens the database through the app's helper, and the queries that
 * follow only succeed if the helper upgraded it.
 */
package com.altarix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarix.JobManager.DemoSyncJob;
import com.evernote.android.job.JobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J1: the host creates the Application from the manifest and it sets up the process-wide objects. */
@RunWith(RobolectricTestRunner.class)
public class AltaRixTest {

    @Test
    public void startSetsUpDatabaseSyncJobGpsAndQueue() {
        // Only the five listed names are counted, so 5 means none is missing; any other tables
        // don't affect the count.
        Cursor c = AltaRix.sql.getDB().rawQuery("select name from sqlite_master where type='table' and name in ('appointments','requests','formsendlog','assets','messages')", null);
        assertTrue(c.getCount() == 5);
        c.close();
        assertFalse(JobManager.instance().getAllJobRequestsForTag(DemoSyncJob.TAG).isEmpty());
        assertNotNull(AltaRix.gps);
        boolean queueRunning = false;
        // No handle to the queue thread is exposed, so every live thread's stack is scanned for an
        // HttpComms.run frame; one match anywhere sets the flag.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                queueRunning |= e.getClassName().equals(HttpComms.class.getName()) && e.getMethodName().equals("run");
        assertTrue(queueRunning);
    }

    @Test
    public void anInstallOfVersionTwoIsUpgradedToTheSchemaOfAFreshOne() {
        // Closing first lets the file be deleted and rebuilt; the helper then has to open a new
        // connection on the next getDB.
        AltaRix.sql.close();
        File file = AltaRix.getContext().getDatabasePath("altaRix.db");
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE formImgs(formID INTEGER, quID integer, dateTaken DATE, caption NVARCHAR(200), imgData BLOB)");
        old.execSQL("CREATE TABLE requests (id INTEGER PRIMARY KEY,url NVARCHAR(250), method NVARCHAR(4),data TEXT,title NVARCHAR(75),store INTEGER, datestamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        old.execSQL("CREATE TABLE appointments([ID] INTEGER PRIMARY KEY,apptID integer,apptDateID integer,jobStatus integer)");
        old.execSQL("CREATE TABLE appt_forms([ID] INTEGER PRIMARY KEY,apptDateID integer,formID integer,completed integer)");
        old.execSQL("CREATE TABLE formSaves ([ID] INTEGER PRIMARY KEY,datestamp DATE NOT NULL DEFAULT CURRENT_TIMESTAMP,formID INTEGER NOT NULL,data TEXT)");
        // Version 2 makes the helper see an older install and upgrade it instead of creating a new
        // schema.
        old.setVersion(2);
        old.close();

        SQLiteDatabase db = AltaRix.sql.getDB();
        // rawQuery compiles the statement and throws on a missing table or column, so closing each
        // cursor unread is enough to show the upgrade added them.
        db.rawQuery("select reqOrder, retryCnt, extraData from requests", null).close();
        db.rawQuery("select custName, accountNo, customerAddr, orderNo, apptTime from appointments", null).close();
        db.rawQuery("select jobStatus from appt_forms", null).close();
        db.rawQuery("select jobID, projectNo, subProjectNo, plotNo, appt, summary from formsendlog", null).close();
        db.rawQuery("select jobID, pgIdx, quIdx, val from default_apptvals", null).close();
        // one tag of a task, repeated in two rows
        for (int row = 0; row < 2; row++) {
            // insertOrThrow throws on any constraint violation, so both inserts succeeding shows
            // that the upgraded custom_data accepts a repeated apptID and tag when rowid differs.
            ContentValues cv = new ContentValues();
            cv.put("apptID", "7001");
            cv.put("tag", "#Meter#");
            cv.put("rowid", row);
            db.insertOrThrow("custom_data", null, cv);
        }
    }
}
