/*
 * Handles incoming Firebase Cloud Messaging data messages by checking payload keys and running one
 * task: refreshing jobs or forms from the server, uploading a form's stored images, storing a chat
 * message, or showing a notification. Server calls use SyncHttpClient, so each request and its
 * response handler finish on the thread that called onMessageReceived before the dispatch returns.
 * The state these tasks share is the app-wide database from AltaRix.sql and the server address and
 * session cookie from AltaRix.httpComms, so both must be ready before any message is handled.
 */
package com.altarix.firebase;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altarix.Appointments;
import com.altarix.Chat.Chat;
import com.altarix.Chat.Message;
import com.altarix.Form.InlineImgs;
import com.altarix.Forms;
import com.altarix.HTTPFileUpload;
import com.altarix.HttpResParser;
import com.altarix.Lookups;
import com.altarix.MainActivity;
import com.altarix.PFNotification;
import com.altarix.AltaRix;
import com.altarix.Projects;
import com.altarix.models.FormHdr;
import com.melretix.R;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMsgService extends FirebaseMessagingService {

    private static final String TAG = "MyAndroidFCMService";
    private NotificationManager notifManager;

    /**
     * Messages with an empty data map are only logged. The keys are tested in a fixed order and
     * only the first match is handled, so a payload carrying both "jobs" and "chat" runs fetchJobs
     * alone and the chat part is dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //Displaying data in log
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.v(TAG, "payload="+remoteMessage.getData());
            Map<String, String> payload = remoteMessage.getData();
            // if there is a jobs trigger refresh the jobs
            if(payload.containsKey("jobs")){
                fetchJobs();
            }
            else if(payload.containsKey("formImgs")){
                sendFormImgs(payload.get("formImgs"));
            }
            else if(payload.containsKey("getForms")){
                fetchForms();
            }
            else if(payload.containsKey("chat")) {
                try {
                    // The "chat" value is itself a JSON string; if it is malformed, the exception
                    // is caught below and nothing is stored or broadcast.
                    JSONObject json = new JSONObject(payload.get("chat"));
                    addMessage(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else{
                // A data payload with none of the keys above falls through to a user-visible
                // notification, which appears only when a "body" key is present.
                this.createNotification(payload,getApplicationContext());
            }
        }
    }
    /**
     * Builds a chat Message from the JSON sent under "chat". All eight keys must be present,
     * because getString throws JSONException for a missing key and that abandons the whole
     * message. The "id" value must be a decimal integer string for parseInt.
     */
    public void addMessage(JSONObject jo){
        try {
            Chat chat = new Chat();
            Message m = new Message();
            m.setMsgID(Integer.parseInt(jo.getString("id")));
            m.setDatetime(jo.getString("datestamp"));
            m.setFromName(jo.getString("fromName"));
            m.setFromUID(jo.getString("fromID"));
            m.setToName(jo.getString("toName"));
            m.setToUID(jo.getString("toID"));
            m.setMessage(jo.getString("message"));
            m.setUUID(jo.getString("uuid"));
            // Listeners learn of the new message through a broadcast whose action comes from
            // R.string.broadcast_chat. It is sent only when Chat.addMessage returns a positive
            // value; a zero or negative result sends nothing.
            if ( chat.addMessage(m) > 0) {
                Intent i = new Intent();
                i.setAction(this.getResources().getString(R.string.broadcast_chat));
                sendBroadcast(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the payload title and body to PFNotification. A payload without "body" shows nothing,
     * while a missing "title" is passed on as null.
     */
    public void createNotification(Map<String,String> payload, Context c){
        if(payload.containsKey("body")) {
            PFNotification.showNotification(payload.get("title"),payload.get("body"),getApplicationContext());
        }

    }
    /**
     * Builds and posts a notification directly, with the launcher icon and the default
     * notification sound, and cancels it when tapped. Any exception is printed rather than thrown.
     */
    private void createNotification(Map<String,String> payload) {
        try {
            Log.v("FCM", payload+"");
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(payload.get("title"))
                    .setContentText(payload.get("body"))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Because the id is always 0, each call replaces the notification already posted
            // instead of adding another one.
            notificationManager.notify(0, notificationBuilder.build());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }






    /**
     * Uploads every stored image row for the given form, one at a time and blocking, and sets
     * receivedDate on each row the server acknowledges. A failure on one row is caught inside the
     * loop, so the remaining rows are still tried.
     */
    public void sendFormImgs(String formID){
        Cursor c = null;
        try {
            // Column indexes read below are 0 caption, 1 imgData (the image's file location), 4
            // rowid, 5 formID and 6 quID.
            c = AltaRix.sql.getDB().rawQuery("select caption, imgData,strftime('%d/%m/%Y %H:%M:%S', dateTaken)," +
                    "receivedDate, " +
                    "rowid, " +
                    "formID," +
                    "quID " +
                    "from formImgs where formID=?", new String[]{String.valueOf(formID)} );

            // When no rows match, nothing is sent and the finally block closes the cursor.
            if(c.getCount()>0) {
                c.moveToPosition(0);

                while (!c.isAfterLast()) {
                    HashMap<String, String> multipartParams = new HashMap<String, String>();
                    // Each upload request carries its own random tmpID, even when several rows
                    // belong to the same form.
                    multipartParams.put("tmpID", UUID.randomUUID().toString());
                    // The timestamp is URL-encoded before it goes into the multipart fields.
                    multipartParams.put("ts", URLEncoder.encode(MainActivity.getDateString(), "UTF-8"));
                    multipartParams.put("imgID", c.getString(4));
                    multipartParams.put("tags", "");
                    multipartParams.put("caption", c.getString(0));
                    multipartParams.put("debug", "0");
                    multipartParams.put("internalFormID", c.getString(5));
                    multipartParams.put("quID", c.getString(6));

                    HashMap<String, String> fileParams = new HashMap<String, String>();
                    // The same stored imgData value is passed as both the file URI and the file
                    // path.
                    fileParams.put("fileuri", c.getString(1));
                    fileParams.put("filepath", c.getString(1));

                    try {
                        AltaRix applicationContext = (AltaRix) getApplicationContext();
                        String url = applicationContext.httpComms.getServerAddr() + "/image.phtml";
                        HTTPFileUpload request = new HTTPFileUpload(getApplicationContext(), url, multipartParams);
                        // Send_Now performs the multipart POST to image.phtml and returns the
                        // response body, which HttpResParser then reads one line at a time.
                        String response = request.Send_Now(fileParams);
                        HttpResParser prsResponse = new HttpResParser(response);
                        String ack = prsResponse.getNextLine();
                        // Only an exact first line of "full_upload_success" counts as success; any
                        // other reply leaves the row unchanged.
                        if (ack.equals("full_upload_success")) {
                            try {
                                SQLiteDatabase db = AltaRix.sql.getDB();
                                ContentValues values = new ContentValues();
                                values.put("receivedDate", MainActivity.getDateString());
                                //from the res we can get the form id and the row id
                                String formId = prsResponse.getNextLine();
                                String rowId = prsResponse.getNextLine();
                                System.out.println("Image update:"+values.valueSet());
                                System.out.println("formID="+formId+" and rowid="+rowId);
                                // The row is matched by this method's formID argument together
                                // with the rowid returned by the server; the form id line read
                                // above is only logged.
                                db.update("formImgs", values, "formID=? and rowid=?", new String[]{formID, rowId});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The cursor advances outside the inner try, so an exception during one upload
                    // still moves on to the next row instead of retrying the same row endlessly.
                    c.moveToNext();
                }
                c.close();
            }


        }
        catch(SQLiteException e){
            e.printStackTrace();

        }
        catch(Exception e){
            e.printStackTrace();

        }
        catch(OutOfMemoryError oom){
            oom.printStackTrace();

        }
        finally{
           // Closes the cursor when the loop was skipped or an exception left it open; the
           // isClosed check prevents a second close after the normal path.
           if(c!=null && !c.isClosed()){
               c.close();
           }
        }
    }



    /**
     * Requests the full form set from getForms.phtml using the session cookie, then stores
     * projects, forms, inline images and lookups from the JSON reply, in that order.
     */
    private void fetchForms(){
        try {
            String url = AltaRix.httpComms.getServerAddr();
            // SyncHttpClient runs the request on the current thread, so the handler callbacks
            // finish before post returns.
            AsyncHttpClient client = new SyncHttpClient();
            Log.v("ONLINE", "getting "+url);
            RequestParams params = new RequestParams();
            params.put("SESSID", AltaRix.httpComms.getCookie());
            // The "forms" parameter is sent empty here, unlike fetchJobs, which lists the ids of
            // the forms already held.
            params.put("forms", "");
            client.post(url+"/getForms.phtml", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try{
                        // called when response HTTP status is "200 OK"
                        try {

                            // The reply must contain a "projects" object and a "forms" string. If
                            // a step throws JSONException, it is caught below: later steps are
                            // skipped, while writes from earlier steps stay in place.
                            JSONObject online = new JSONObject(new String(response));
                            SQLiteDatabase db = AltaRix.sql.getDB();
                            new Projects().parse(db,online.getJSONObject("projects"));
                            AltaRix applicationContext = (AltaRix) getApplicationContext();

                            HttpResParser p = new HttpResParser(online.getString("forms"));
                            Forms frms = new Forms();
                            frms.parseForms(applicationContext ,p);

                            // Inline images and lookups are optional. A JSON error in either is
                            // swallowed, so the projects and forms already stored are kept.
                            if(online.has("inlineImgs")){
                                try{
                                    InlineImgs iImgs = new InlineImgs(applicationContext.getApplicationContext());
                                    iImgs.parse(online.getJSONArray("inlineImgs"));
                                }
                                catch(JSONException e){
                                    //swallow
                                }
                            }

                            // Without a "lookups" key the handler ends here, since lookups are the
                            // last step.
                            if(!online.has("lookups")){
                                return;
                            }
                            try {
                                Lookups lookups = new Lookups();
                                lookups.fetchLookups(applicationContext, online.getString("lookups"));
                            }
                            catch(JSONException e){
                            }

                        }
                        catch(JSONException e) {

                            e.printStackTrace();
                        }
                    }
                    catch(Throwable t){
                        // Any other Throwable is rethrown unchanged to the HTTP library's callback
                        // code.
                        throw t;
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Non-success status codes and network errors arrive here, and nothing is
                    // stored.
                    Log.v("ONLINE","Unable to retrieve tasks and forms ");
                    e.printStackTrace();
                }
                @Override
                public void onFinish() {
                    super.onFinish();

                }
            });


        }
        catch(Exception e){
                e.printStackTrace();
        }
    }


    /**
     * Posts the session cookie and the ids of the forms held locally to online.phtml. From the
     * JSON reply it refreshes appointments and, when the server sets the flag, the forms as well.
     */
    private void fetchJobs(){
        try {
            String url = AltaRix.httpComms.getServerAddr();
            AsyncHttpClient client = new SyncHttpClient();
            Log.v("ONLINE", "getting "+url);
            RequestParams params = new RequestParams();
            //list of forms to check for in the response: this tells the server which forms to include if there is a newForms flag in the response.
            params.put("SESSID", AltaRix.httpComms.getCookie());
            Forms f = new Forms();
            ArrayList<FormHdr> listFrm = f.getForms("");
            StringBuilder sbFormList = new StringBuilder();
            // Example: local forms with ids 3 and 7 produce "3;7;", ending in a separator; with no
            // forms the parameter is an empty string.
            for (int i = 0; i < listFrm.size(); i++) {
                sbFormList.append(listFrm.get(i).getId());
                sbFormList.append(";");
            }
            params.put("forms", sbFormList.toString());
            client.post(url+"/online.phtml", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try{
                        // called when response HTTP status is "200 OK"
                        try {
                            Log.v("ONLINE RESPONSE",new String(response));

                            JSONObject online = new JSONObject(new String(response));
                            // Without a "jobs" key the whole reply is ignored, including any new
                            // forms.
                            if (online.has("jobs")) {
                                Appointments appts = new Appointments();
                                appts.setContext(getApplicationContext());

                                appts.parseAppts(online.getJSONArray("jobs"));
                                // When jobs are present, "newForms" is required. If it is missing,
                                // getString throws, the jobs already parsed are kept and the forms
                                // are skipped.
                                String newForms = online.getString("newForms");
                                if (newForms.equals("1")) {
                                    HttpResParser p = new HttpResParser(online.getString("forms"));
                                    Forms frms = new Forms();
                                    // The forms are parsed with a null context here, whereas
                                    // fetchForms passes the application.
                                    frms.parseForms(null ,p);
                                }

                                NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    catch(Throwable t){
                        // Non-JSON failures are rethrown as they are to the HTTP library.
                        throw t;
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.v("ONLINE","Unable to retrieve tasks and forms ");
                    e.printStackTrace();
                }
                @Override
                public void onFinish() {
                    super.onFinish();

                }
            });


        }
        catch(Exception e){
                e.printStackTrace();
        }
    }
}
