/*
 * Polls the server in the background and keeps appointments, forms and the online-user list up to
 * date. The constructor starts a thread that runs run(). Each pass sleeps 60 seconds, then posts
 * the session cookie and the known form ids to the server, and parses the JSON reply into
 * appointments and, when flagged, new forms. processHttp is a separate HttpCallback entry point
 * for a line-based reply that refreshes MainActivity's online users and appointments.
 * pause/restart and stop only flip volatile flags that the loop reads, so they are safe to call
 * from the UI thread.
 */
package com.altarix;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nullwire.trace.ExceptionHandler;
import com.altarix.models.FormHdr;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Online implements Runnable, HttpCallback {
    private Thread thread;
    private int x = 0;
    private boolean processingData = false;
    private HttpComms HTTP;
    public HttpResParser httpRes;
    private AltaRix app;
    /**
     * Volatile because the UI thread writes these flags and the polling thread reads them.
     */
    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    private String lat, lng;
    private Context mContext;

    /**
     * The thread starts here, so polling begins as soon as this object exists. Each pass reads
     * AltaRix.httpComms, which must be set up by then.
     */
    public Online(AltaRix app, Context c) {
        mContext = c;
        httpRes = new HttpResParser();
        this.app = app;
        thread = new Thread(this);
        thread.start();

        // Crash reporting is registered after the thread has started, so a failure in the very
        // first pass may happen before the handler is in place.
        ExceptionHandler.register(app, "http://crashes.example/phone1_6/trace.phtml");
    }

    public void stop() {
        Log.v("Online", "stop called");
        // The interrupt cuts the 60-second sleep short; the loop then leaves at its next check of
        // stopped.
        thread.interrupt();
        stopped = true;
    }


    public void run() {

        while (!stopped) {
            // While paused, the pass is skipped entirely, with neither the sleep nor the request.
            if (!paused) { //not paused?

                try {
                    // The wait comes before the request, so the first poll happens a full minute
                    // after construction.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try{
                String addr = AltaRix.httpComms.getServerAddr();
                // A SyncHttpClient makes post block until the handler has run, and the callbacks
                // run on this polling thread, so passes never overlap.
                AsyncHttpClient client = new SyncHttpClient();
                Log.v("ONLINE", "getting " + addr);
                RequestParams params = new RequestParams();
                params.put("SESSID", AltaRix.httpComms.getCookie());
                Forms formlist = new Forms();
                ArrayList<FormHdr> forms = formlist.getForms("");

                StringBuilder formsStr = new StringBuilder();
                // Ids are joined with a trailing separator, e.g. forms 3 and 7 give "3;7;".
                for (int i = 0; i < forms.size(); i++) {
                    formsStr.append(forms.get(i).getId());
                    formsStr.append(";");
                }
                params.put("forms", formsStr.toString());

                client.post(addr + "/online.phtml", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when the request succeeds
                        try {
                            Log.v("ONLINE RESPONSE", new String(response));
                            // The body is decoded with the platform default charset.
                            JSONObject jsonRes = new JSONObject(new String(response));
                            if (jsonRes.has("jobs")) { //response contains jobs?
                                //parse jobs
                                Appointments aList = new Appointments();
                                aList.setContext(mContext);
                                JSONArray jsonjobs = jsonRes.getJSONArray("jobs");
                                aList.parseAppts(jsonjobs);

                                // This is only checked when "jobs" is present; a missing
                                // "newForms" key throws a JSONException, which is caught below
                                // after the jobs were already parsed.
                                if (jsonRes.getString("newForms").equals("1")) { //download new forms?
                                    Forms forms_ = new Forms();
                                    HttpResParser jsonForms = new HttpResParser(jsonRes.getString("forms"));
                                    forms_.parseForms(app, jsonForms);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onRetry(final int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // called when the request fails
                        Log.v("ONLINE","Unable to retrieve tasks and forms");
                    }
                });
                }catch (Exception ee){

                }
            }

        }


    }


    private void destroyApp() {
    }


    /**
     * Returns the MD5 digest of the UTF-8 bytes as lowercase hex without zero padding, so a byte
     * 0x0A becomes "a" and the result can be shorter than 32 characters; returns "" if the
     * encoding or algorithm is unavailable.
     */
    public String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            try {
                digest.update(in.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            byte[] bytes = digest.digest();
            int len = bytes.length;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < len; i++) {
                sb.append(Integer.toHexString(bytes[i] & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void processHttp(String rid, String response) {

        System.out.println("Online checker: " + response);

        // Resets the parser onto this reply, so each getNextLine below reads the next line in
        // order.
        httpRes.init(response);

        try {
            String cmd = httpRes.getNextLine().toLowerCase();

            //get popper array message
            String pmsg = httpRes.getNextLine().toString();

            // If this line is not a number, the exception is thrown before the clear, so the
            // previous user list stays.
            int nusers = Integer.parseInt(httpRes.getNextLine());//number of users

            // The list is replaced on every reply, so it holds only the users from the latest
            // response.
            MainActivity.getOnlineUsers().clear();
            if (nusers > 0) {
                for (int i = 0; i < nusers; i++) {
                    // Each user line is split on ':' and its second field is the name, e.g.
                    // "7:name" gives "name"; a line without ':' throws, and the list keeps only
                    // the users added so far.
                    String user[] = httpRes.getNextLine().split(":");
                    MainActivity.getOnlineUsers().add(new OnlineUser(user[1]));
                }
            }

            // Read to move the parser past the count line, so parseAppts starts at the first
            // appointment.
            int rcount = Integer.parseInt(httpRes.getNextLine());
            // Unlike the polling path, no context is set on this Appointments instance.
            Appointments aList = new Appointments();
            aList.parseAppts(httpRes);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void httpError(String msg) {
        System.out.println("Online checker(error): " + msg);
    }


    public void pause() {
        paused = true;
    }

    public void restart() {
        paused = false;
    }

    public void showUsers() {

    }

}
