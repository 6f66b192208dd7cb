/*
 * Lists the past jobs of the single asset passed in the launching intent. On create it reads that
 * asset's cached jobsJSON from the local assets table. A fresh cache is parsed directly; an empty
 * cache, one whose lastSync is a day or more old, or unreadable JSON or dates start syncJobs
 * instead. syncJobs shows a progress dialog and posts to searchJobs.phtml from a background task,
 * stores the reply back in the asset row, and feeds it through parseJobs into alAppts.
 * rScreenLoad, always posted to the main-thread handler, rebuilds the card list from alAppts and
 * dateLastSync, while downloadFile saves a previous form as a PDF on external storage and opens it
 * in a viewer.
 */
package com.altarix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altarix.Assets.Assets;
import com.altarix.cards.CardPreviousJobsListitem;
import com.altarix.models.Appt;
import com.altarix.models.Assets.Asset;
import com.altarix.models.CompletedForm;
import com.altarix.models.FormHdr;
import com.melretix.R;

import cz.msebera.android.httpclient.Header;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;
import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviousJobListActivity extends AppCompatActivity {

    Context context;

    /**
     * Created along with the activity on the main thread, so runnables posted here, such as
     * rScreenLoad, run on the UI thread even when posted from the fetch thread.
     */
    Handler handler = new Handler();

    /**
     * Replaced with a new list by each parseJobs call, and read by rScreenLoad to build the cards.
     */
    ArrayList<Appt> alAppts = new ArrayList<Appt>();
    /**
     * Taken from the "asset" intent extra; when it is null, onCreate neither loads nor draws
     * anything.
     */
    Asset asset = null;
    Appt appt = null;

    private static final int SCAN_BARCODE = 1;
    private static final int ACTION_SEARCH = 2;
    private static final int ACTION_CHKOUT = 3;
    private static final int ACTION_CHKIN = 4;
    private static final int ACTION_EDIT = 5;

    private ProgressDialog pd;

    /**
     * Holds the most recent fetch; the dialog's cancel listener cancels whichever task is stored
     * here when the user cancels.
     */
    private SyncJobsAsyncTask syncJobsAsyncTask;

    /**
     * Set from the lastSync stamp of the cache or of the server reply, parsed as yyyy-MM-dd
     * HH:mm:ss; while it is null the label is left blank.
     */
    Date dateLastSync;

    private TextView tvLastSync;

    private Button butClearSrch;

    private EditText et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_previousjobs_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Previous Jobs");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent i = getIntent();
        asset = (Asset)i.getSerializableExtra("asset");

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent addAsset = new Intent(PreviousJobListActivity.this, AssetCreateActivity.class);
                startActivityForResult(addAsset, ACTION_SEARCH);

            }
        });
        // The button is wired up but hidden, so the create-asset screen cannot be reached from
        // here.
        fab.setVisibility(View.GONE);

        tvLastSync = findViewById(R.id.tvLastSync);

        context = this;

        if(asset!=null) {


            // Column 0 is the raw server reply stored by an earlier fetch for this asset.
            Cursor cAsset = AltaRix.sql.getDB().rawQuery("select jobsJSON from assets where id=" + asset.getAssetID(), null);
            // With no row for this asset, nothing is fetched and the empty list is drawn.
            if(cAsset.getCount()>0){
                cAsset.moveToFirst();
                String jobsJSON = cAsset.getString(0);
                // A null column counts as empty, which forces the first fetch.
                if(jobsJSON==null)jobsJSON="";

                if(jobsJSON.equals("")){
                    syncJobs();
                }else{
                    try {
                        JSONObject json = new JSONObject(cAsset.getString(0));
                        // A reply without lastSync throws JSONException here, which leads to a
                        // fresh fetch.
                        String lastSync = json.getString("lastSync");
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            Date dt = sdf.parse(lastSync);
                            dateLastSync = dt;

                            Calendar calNow = Calendar.getInstance();
                            Calendar calSync = Calendar.getInstance();
                            calSync.setTime(dt);
                            long milis1 = calNow.getTimeInMillis();
                            long milis2 = calSync.getTimeInMillis();
                            long diff = milis1 - milis2;
                            // Whole days, truncated: a stamp 23 h 59 min old gives 86,340,000 /
                            // 86,400,000 = 0, so the cache is used, while 25 h gives 1 and a fetch
                            // starts. A stamp in the future gives a negative value and also uses
                            // the cache.
                            long diffDays = diff / (24 * 60 * 60 * 1000);

                            // stored jobs older than a day are fetched again
                            if (diffDays >= 1) {
                                syncJobs();
                            }else {
                                // parseJobs fills alAppts and queues the redraw itself.
                                parseJobs(json.getJSONArray("jobs"));
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                            // An unparsable stamp is treated like a stale cache.
                            syncJobs();
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();

                        syncJobs();
                    }
                }
            }else{
                // Draws the list straight from the still-empty alAppts, with no fetch.
                handler.post(rScreenLoad);
            }
        }
    }

    /**
     * Posting instead of running directly matters because parseJobs also calls this from the fetch
     * callback, which runs off the main thread.
     */
    public void refreshResults(){
        handler.post(rScreenLoad);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.previousmenu_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //find sync option
        if (id == R.id.action_sync) {
            // A manual sync always goes to the server, whatever the age of the cache.
            syncJobs();
        }

        // The sync item is still passed on to the superclass, so home and other items keep their
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a cancelable progress dialog, then starts a new background fetch. Cancelling the
     * dialog cancels the task held in syncJobsAsyncTask at that moment.
     */
    public void syncJobs(){

        // Each call makes a new dialog and overwrites pd; the fetch callbacks dismiss whatever pd
        // refers to when they finish.
        pd = new ProgressDialog(this,R.style.DialogOrange);
        pd.setTitle("Retrieving Jobs");
        pd.setMessage("Please wait ...");
        pd.show();
        // The back key can cancel the dialog, but a touch outside it cannot.
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syncJobsAsyncTask.cancel(true);
                        Toast.makeText(getApplication().getBaseContext(), "Jobs retrieval cancelled", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        pd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        // The string argument is ignored; doInBackground reads the asset and the server address
        // from fields instead.
        syncJobsAsyncTask = new SyncJobsAsyncTask(context);
        syncJobsAsyncTask.execute("");

    }
    /**
     * Rebuilds the whole list from alAppts on each run. An exception is only logged, so any steps
     * done before it stay on screen.
     */
    final Runnable rScreenLoad = new Runnable() {

        public void run() {

            try {


                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                // Shown as day-month-year, unlike the stored year-month-day form; blank when no
                // sync date is known.
                tvLastSync.setText(dateLastSync == null ? "" : sdf.format(dateLastSync));

                List<Card> cards = new ArrayList<Card>();
                TextView tvNumFound = findViewById(R.id.tvNumFound);
                // For example, one job shows "1 job found." and three show "3 jobs found."; the
                // zero case is written out again just below.
                tvNumFound.setText(alAppts.size() + " " + (alAppts.size()==1? "job":"jobs") + " found.");

                if(alAppts.size()==0){

                    tvNumFound.setText("0 jobs found.");

                }else {

                    for (int j = 0; j < alAppts.size(); j++) {

                        Appt appt = alAppts.get(j);

                        //Create a Card
                        CardPreviousJobsListitem card = new CardPreviousJobsListitem(PreviousJobListActivity.this);

                        card.setAppt(appt);
                        card.setOnClickListener(new Card.OnCardClickListener() {
                            @Override
                            public void onClick(Card card, View view) {

                            }
                        });

                        //Create a CardHeader
                        CardHeader header = new CardHeader(PreviousJobListActivity.this);

                        // The header shows the fromDate string exactly as the server sent it.
                        header.setTitle(appt.getFromDate());


                        //Add Header to card
                        card.addCardHeader(header);


                        cards.add(card);


                    }
                }

                // A new adapter and layout manager replace the previous ones on every redraw.
                CardArrayRecyclerViewAdapter adapter = new CardArrayRecyclerViewAdapter(PreviousJobListActivity.this, cards);

                CardRecyclerView recyclerView = findViewById(R.id.assetList);

                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                if (recyclerView != null) recyclerView.setAdapter(adapter);

            } catch (Exception e) {

                Log.v("mainmenu", "error calculating jobs: " + e.getMessage());
            }

        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a barcode scan opens another screen. The check-out, check-in and edit results just
        // redraw alAppts without fetching, and other request codes are ignored.
        switch (requestCode) {
            case SCAN_BARCODE:
                if (resultCode == Activity.RESULT_OK) {
                    String contents = intent.getStringExtra("SCAN_RESULT");

                    //convert this all into an asset

                    Asset scanned = new Assets().getByBarcode(contents);
                    // An unknown barcode gives null and nothing opens.
                    if (scanned != null) {
                        Intent assetView = new Intent(this, AssetViewActivity.class);
                        assetView.putExtra("assetID", scanned.getAssetID());
                        startActivity(assetView);

                    }
                }
                break;
            case ACTION_CHKOUT:
                handler.post(rScreenLoad);
                break;
            case ACTION_CHKIN:
                handler.post(rScreenLoad);
                break;
            case ACTION_EDIT:
                handler.post(rScreenLoad);
                break;
        }

    }

    /**
     * Starts from a new empty list. getString and getJSONArray throw on any missing key, which
     * ends parsing: jobs read before that point stay in alAppts and refreshResults is skipped. The
     * sync callback still posts its own redraw.
     */
    public void parseJobs(JSONArray jobs){
        try{
            alAppts = new ArrayList<Appt>();

            if (jobs.length() > 0) {
                int numFound = jobs.length();

                for (int i = 0; i < numFound; i++) {
                    JSONObject appt = jobs.getJSONObject(i);
                    Appt obAppt = new Appt();

                    obAppt.setApptDateID(appt.getString("dateID"));
                    obAppt.setApptID(appt.getString("id"));
                    obAppt.setContactName(appt.getString("contact_name"));
                    obAppt.setContactPhone(appt.getString("contact_phone"));
                    obAppt.setCustomer(appt.getString("customerName"));
                    obAppt.setDwelling(appt.getString("dwelling"));
                    obAppt.setJobID(appt.getString("jobID"));
                    obAppt.setNotes(appt.getString("notes"));
                    obAppt.setFromDate(appt.getString("fromDate"));
                    obAppt.setOperativeString(appt.getString("operative"));

                    // Each completed form becomes a CompletedForm linked to a FormHdr built from
                    // olFormHdrID and formName, and retrievedDate is kept as its datetime.
                    JSONArray completedForms =  appt.getJSONArray("forms");
                    if(completedForms!=null && completedForms.length()>0){
                        for(int q=0;q<completedForms.length();q++){
                            JSONObject obCompForm = completedForms.getJSONObject(q);
                            CompletedForm completedForm = new CompletedForm();
                            completedForm.setId(obCompForm.getString("id"));
                            completedForm.setUser(obCompForm.getString("user"));
                            completedForm.setDatetime(obCompForm.getString("retrievedDate"));

                            FormHdr formHdr = new FormHdr();
                            formHdr.setId(obCompForm.getString("olFormHdrID"));
                            formHdr.setTitle(obCompForm.getString("formName"));
                            completedForm.setForm(formHdr);

                            obAppt.addCompletedForm(completedForm);
                        }
                    }

                    alAppts.add(obAppt);



                }
            }

            refreshResults();


        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * doInBackground blocks on a SyncHttpClient post, so the response handler runs on this
     * background thread. All results arrive through the handler's callbacks, and the Double result
     * is always null.
     */
    private class SyncJobsAsyncTask extends AsyncTask<String, Integer, Double> {
        HttpURLConnection hc = null;
        InputStream dis = null;
        OutputStream dos = null;
        private Context mContext;

        public SyncJobsAsyncTask(Context context) {
            mContext = context;
        }
        @Override
        protected Double doInBackground(String... url) {
            try {
                String addr = AltaRix.httpComms.getServerAddr();
                AsyncHttpClient clientSync = new SyncHttpClient();
                Log.v("syncAssets","getting " + addr);
                RequestParams params = new RequestParams();
                // The session cookie goes with the request as SESSID.
                params.put("SESSID", AltaRix.httpComms.getCookie());

                // The server is asked by the asset's external ID, while the local row is updated
                // by getAssetID.
                params.put("assetID", asset.getExternalID());

                Log.v("GETPREVIOUSJOBS",asset.getExternalID());

                clientSync.post(addr + "/searchJobs.phtml", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // called when response HTTP status is "200 OK"

                        try {

                            Log.v("ApptList",new String(response));

                            try {
                                SQLiteDatabase db = AltaRix.sql.getDB();
                                ContentValues cv = new ContentValues();
                                cv.put("jobsJSON", new String(response));
                                // The raw body is stored before it is parsed, so a body that fails
                                // to parse is cached too; on the next open its parse error starts
                                // another fetch.
                                db.update("assets", cv, " id=" + asset.getAssetID(), null);

                                try {
                                    JSONObject json = new JSONObject(new String(response));
                                    String lastSync = json.getString("lastSync");
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                        // Set before parseJobs so that the redraw it queues shows
                                        // the new stamp.
                                        dateLastSync = sdf.parse(lastSync);

                                        // parseJobs queues one redraw and the finally block queues
                                        // another; both read the same alAppts.
                                        parseJobs(json.getJSONArray("jobs"));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        // A stamp that does not match the pattern starts yet
                                        // another fetch, from the main thread that its dialog
                                        // needs.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                syncJobs();
                                            }
                                        });
                                    }

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }catch(Exception e){

                            e.printStackTrace();

                        }finally{

                            // Reached only after a success response. It dismisses the dialog and
                            // redraws even when parsing failed. onFailure below does the same.
                            pd.dismiss();

                            handler.post(rScreenLoad);
                        }

                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }

                    @Override
                    public void onFailure(int statusCode,  Header[] headers, byte[] responseBody, Throwable error) {

                        // On an HTTP error or a network failure the cache is left untouched and
                        // the list is redrawn from the current alAppts.
                        Log.v("ONLINE","Unable to retrieve tasks and forms ");
                        error.printStackTrace();
                        pd.dismiss();
                        handler.post(rScreenLoad);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }


            // The result is not used; onPostExecute is empty.
            return null;
        }

        protected void onPostExecute(Double result){

        }
        protected void onProgressUpdate(Integer... progress){

        }
        protected void onCancelled(String test) {

        }
    }



    /**
     * Background Async Task to download file
     * */
    private class DownloadFile extends AsyncTask<String, Void, Void> {

        /**
         * 1024 × 1024 = 1,048,576 bytes, the size of the read buffer.
         */
        private static final int MEGABYTE = 1048576;

        /**
         * Downloading file in background thread
         * */
        @Override
        protected Void doInBackground(String... f_url) {
            //set the path where we want to save the file
            File sdCardRoot = Environment.getExternalStorageDirectory();
            File dir = new File(sdCardRoot,"proassets");
            dir.mkdir();
            //create a new file, to save the downloaded file
            File file = new File(dir, f_url[1]);

            try {
                // An existing file is kept here, but the FileOutputStream below truncates it, so a
                // download with the same name replaces the earlier one.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                URL url = new URL(f_url[0]);

                // The cast requires an https address; an http URL gives a plain HttpURLConnection
                // and the cast throws.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(file);

                int totalSize = urlConnection.getContentLength();

                byte[] buffer = new byte[MEGABYTE];
                int bufferLength = 0;

                // Copies up to one megabyte at a time until read returns -1 at the end of the
                // stream.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
                fileOutputStream.close();

                // open the downloaded file in a matching viewer
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1));
                viewIntent.setDataAndType(uri, mimeType == null ? "*/*" : mimeType);
                // The grant flags let the chosen viewer open the content URI.
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    // Failures such as having no app that can view the file are only logged.
                    startActivity(viewIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

    }



    /**
     * Every download is saved as jobsheet.pdf, replacing the previous one. The logged address
     * leaves out the SESSID that the real request carries.
     */
    public void downloadFile(String id){

        String url = AltaRix.httpComms.getServerAddr() + "/getPreviousForm.phtml?SESSID=" + AltaRix.httpComms.getCookie() + "&id=" + id;

        Log.v("DOWNLOAD", AltaRix.httpComms.getServerAddr() + "/getPreviousForm.phtml?id=" + id);
        new DownloadFile().execute(url, "jobsheet.pdf");

    }




}
