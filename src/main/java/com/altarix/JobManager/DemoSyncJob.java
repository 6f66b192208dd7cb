/*
 * Runs a periodic background sync with the server and feeds the reply into the app's local stores.
 * scheduleJob registers the periodic request; onRunJob then hands the work to a dedicated
 * HandlerThread and reports success at once. On that thread MyTimerRunnable posts the session
 * cookie and the ids of locally known forms, parses the appointments, forms and asset-related
 * lists in the response, then broadcasts an update and shows a notification. The thread is quit
 * after each run, so every execution starts a fresh one.
 */
package com.altarix.JobManager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altarix.Appointments;
import com.altarix.Assets.AssetLocations;
import com.altarix.Assets.AssetTypes;
import com.altarix.Assets.Assets;
import com.altarix.CustomData.CustomData;
import com.altarix.CustomFields.CustomFields;
import com.altarix.Customers.Customers;
import com.altarix.Customers.Sites;
import com.altarix.Forms;
import com.altarix.GPS;
import com.altarix.HttpResParser;
import com.altarix.PFNotification;
import com.altarix.AltaRix;
import com.altarix.models.FormHdr;

import cz.msebera.android.httpclient.Header;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoSyncJob extends Job {

    private GPS gps;
    private AltaRix app;
    private Context context;
    public static final String TAG = "job_demo_tag";
    /**
     * Created anew in each onRunJob call; the runnable reads mBgThread to quit the thread it runs
     * on.
     */
    private Handler mBgHandler;
    private HandlerThread mBgThread;
    private MyTimerRunnable mRunnable;

    @Override
    @NonNull
    protected Job.Result onRunJob(@NonNull Job.Params params) {
        Log.v("DemoSyncJob", "Running Job");
        mBgThread = new HandlerThread("MyBgThread");
        mBgThread.start();
        mBgHandler = new Handler(mBgThread.getLooper());
        mRunnable = new MyTimerRunnable();
        mBgHandler.removeCallbacks(mRunnable);
        mBgHandler.post(mRunnable);
        return Result.SUCCESS;
    }

    /**
     * Registers the job at the library's minimum period and flex, on any network, charging or not.
     * setUpdateCurrent(true) replaces an existing request with this tag instead of adding another,
     * so repeated calls do not stack schedules.
     */
    public static void scheduleJob() {
        Log.v("DemoSyncJob", "Scheduling Job");
        new JobRequest.Builder(DemoSyncJob.TAG)
                .setPeriodic(JobRequest.MIN_INTERVAL, JobRequest.MIN_FLEX)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    /**
     * Performs one full sync on the background thread, then quits that thread whether or not the
     * request succeeded.
     */
    private class MyTimerRunnable implements Runnable{
        public void run(){

            try {
                final String urldoGetTasks = AltaRix.httpComms.getServerAddr();

                // SyncHttpClient runs the request and its callbacks on the calling thread before
                // post returns, which is why mBgThread.quit() after the call runs only once the
                // response has been handled.
                AsyncHttpClient client = new SyncHttpClient();


                Log.v("ONLINE", "getting " + urldoGetTasks  );
                RequestParams params = new RequestParams();
                params.put("SESSID", AltaRix.httpComms.getCookie());
                // Ids are joined with a trailing semicolon each, so ids 3 and 7 become "3;7;", and
                // no forms gives an empty string.
                ArrayList<FormHdr> allForms = new Forms().getForms("");
                StringBuilder frms = new StringBuilder();
                for (int i=0;i<allForms.size();i++){
                    frms.append(allForms.get(i).getId()).append(";");
                }
                params.put("forms", frms.toString());

                client.post(urldoGetTasks + "/online.phtml", params ,new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {
                            Log.v("ONLINE RESPONSE",new String(response));
                            JSONObject jsonObj = new JSONObject(new String(response));
                            // Appointments are read only when the reply has a jobs key. Within
                            // that branch newForms is read unconditionally, so a reply with jobs
                            // but no newForms throws JSONException, which skips the assets block
                            // as well.
                            if (jsonObj.has("jobs")) {
                                Appointments appts = new Appointments();
                                appts.setContext(getContext());
                                appts.parseAppts(jsonObj.getJSONArray("jobs"));

                                // The forms text is parsed only when the server sets newForms to
                                // the string "1".
                                if (jsonObj.getString("newForms").equals("1")) {
                                    Forms forms = new Forms();
                                    HttpResParser resParser = new HttpResParser(jsonObj.getString("forms"));
                                    forms.parseForms(null,resParser);
                                }

                                NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
                            }
                            // Each sub-list gets its own try, so a missing or bad key stops only
                            // that parser and the remaining lists are still applied in the order
                            // written.
                            if (jsonObj.has("assets")){
                                try {
                                    JSONObject jsonAssets = jsonObj.getJSONObject("assets");
                                    try {
                                        new Assets().parseAssets(jsonAssets.getJSONArray("assets"));
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    try {
                                        new CustomFields().parse(jsonAssets.getJSONArray("customFields"),"Asset");
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    try {
                                        new CustomData().parse(jsonAssets.getJSONArray("customData"));
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    try {
                                        new AssetTypes().parse(jsonAssets.getJSONObject("assetTypes"));
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    try {
                                        new Customers().parse(jsonAssets.getJSONArray("customers"));
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    try {
                                        new Sites().parse(jsonAssets.getJSONArray("sites"));
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    try {
                                        new AssetLocations().parse(jsonAssets.getJSONArray("locations"));
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                } finally {
                                    try {
                                        Intent intAssetUpdate = new Intent();
                                        intAssetUpdate.setAction("com.melretix.broadcast.assetlistupdated");
                                        AltaRix.getContext().sendBroadcast(intAssetUpdate);
                                        Date currentTime = Calendar.getInstance().getTime();
                                        // The time pattern does not pad hours, minutes or seconds,
                                        // so 7:05:09 shows as 7:5:9.
                                        PFNotification.showNotification("Assets Synchronised","Your assets were synchronised on "+(new SimpleDateFormat("dd/MM/yyyy H:m:s").format(currentTime)),AltaRix.getContext());
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return;
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }

                    // Only logs the error; nothing is retried and local data stays unchanged until
                    // the next scheduled run.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        Log.v("ONLINE","Unable to retrieve tasks and forms ");
                        e.printStackTrace();
                    }
                });
            } catch (Exception ex){
                ex.printStackTrace();
            }
            // Quitting ends the looper of the thread created in onRunJob, so each run's thread
            // finishes after this single runnable.
            mBgThread.quit();
        }

    }

}
