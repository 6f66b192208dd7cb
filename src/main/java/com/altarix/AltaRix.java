/*
 * Sets up the app's shared helpers when the process starts: it builds the HTTP, database and GPS
 * helpers as static fields and points the HTTP helper at a server address taken from default
 * preferences. It also registers the background job creator, schedules the sync job and logs the
 * Firebase token. Other classes reach these helpers and the application context through the static
 * fields, which stay null until onCreate has run.
 */
package com.altarix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evernote.android.job.JobManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.altarix.JobManager.BackgroundJobCreator;
import com.altarix.JobManager.DemoSyncJob;
import com.altarix.service.Background;
import com.melretix.R;

public class AltaRix extends Application {

    public static HttpComms httpComms;
    public static SQL sql;
    public static GPS gps;

    static public Context context;

    public  Background background;

    public static boolean isPFPlusUser = false;

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        httpComms = new HttpComms(this);

        //check server address, retrieve from preferences.

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the defaultServer string resource when no settings_url preference has been saved.
        String server = prefs.getString("settings_url",getApplicationContext().getResources().getString(R.string.defaultServer));
        httpComms.setServerAddr(server);
        httpComms.init();

        sql = new SQL(this);
        gps = new GPS(this);

        context=this;



        // The job creator is registered before scheduleJob, so the library can build the job when
        // it comes due.
        JobManager.create(this).addJobCreator(new BackgroundJobCreator());

        DemoSyncJob.scheduleJob();

        // The token can be null if none has been issued yet; the log then shows "not set".
        String token = FirebaseInstanceId.getInstance().getToken();

        Log.v("FIREBASEID",(token==null?"not set":token));

    }

    /**
     * Returns the instance stored in onCreate, or null if onCreate has not run yet.
     */
    public static Context getContext(){
        return context;
    }
}
