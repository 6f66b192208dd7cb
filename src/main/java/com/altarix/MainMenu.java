/*
 * Runs the app's main menu screen: on creation it prunes old send-log rows, then either walks a
 * user for whom AltaRix.isPFPlusUser is set through stored notices or shows the menu tiles
 * directly. Once the menu layout is up, two self-reposting runnables on separate handlers poll the
 * local SQLite database and write pending-send and open-task counts into badge views until
 * onDestroy removes them. Notices come one at a time from a serialized list in the CFG
 * preferences, and the last one's Close clears the SHOWNOTICES flag and re-enters screenSelection.
 * Tile taps start other screens, and the jobs and forms screens hand newFormsVersion back through
 * onActivityResult.
 */
package com.altarix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;
import com.altarix.models.MobileNoticeItem;
import com.melretix.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MainMenu extends Activity {
    /**
     * Request code for the jobs and forms screens; onActivityResult reads a returned
     * newFormsVersion only for this code.
     */
    private static final int SHOW_SUBACTIVITY = 1;    //This integer is arbitrary
    String line = "";
    Typeface font;

    String newVersion = "";
    /**
     * Taken from the launch intent in onCreate, where it is null when the extra is absent. It is
     * forwarded to the jobs and forms screens and replaced by the value they return with
     * RESULT_OK.
     */
    String newFormsVersion = "";

    private IntentFilter intentFilter;
    private BroadcastReceiver logoutReceiver;

    /**
     * Position in the notice list that showNotice displays; showNotices resets it to 0 and each
     * Next click advances it by one.
     */
    private int iCurrentNoticeIdx = 0;

    public boolean sendLogCheckerRunning = true;

    /**
     * Sets the send-log badge from a String message object. "0" gives the green background and any
     * other text gives the red one, matching the colouring that sendLogRunnable uses.
     */
    private final Handler dataHandler = new Handler() {
        public void handleMessage(Message msg) {

            String sValue = (String) msg.obj;


            TextView tv = findViewById(R.id.sendlog_badge);
            if (null != tv) {

                if(sValue.equals("0")){
                    tv.setBackgroundResource(R.drawable.rounded_square_green);
                } else {
                    tv.setBackgroundResource(R.drawable.rounded_square_red);
                }

                tv.setText(sValue);
            }

        }

    };

    Handler handler = new Handler();

    /**
     * Counts send-log forms that are not fully through and shows that number on the send-log
     * badge. It is first posted one second after the menu layout is set.
     */
    final Runnable sendLogRunnable = new Runnable() { public void run() {


            int iCount = 0;


            Cursor cFormList = null;
            // The outer finally reposts this runnable every 10 seconds even when counting throws,
            // so polling continues until onDestroy removes it.
            try {
                try {
                    SQLiteDatabase db = AltaRix.sql.getDB();

                    // Returns one row per form in the send log. Column 4 is datereceived and
                    // column 6 is the number of images joined to it, which is 0 for a form with no
                    // images because of the left join.
                    cFormList = db.rawQuery("select id, fsl.formID,formName, dateadded, datereceived, '' as data, count(fi.formID)  from formsendlog as fsl left join formImgs as fi on fsl.formID=fi.formID group by fsl.formID order by dateadded desc", null);
                    Log.v("FormList:", "current form count=" + cFormList.getCount());
                    if (cFormList.getCount() > 0) {
                        cFormList.moveToPosition(0);
                        while (!cFormList.isAfterLast()) {

                            // A form with no received date always counts. A received form counts
                            // only while some images are still unreceived: 3 images with 2
                            // received counts, and 3 with 3 received does not.
                            if((cFormList.getString(4) != null) && !cFormList.getString(4).equals("")){
                                int iCountImgs = cFormList.getInt(6);
                                int iImgsReceived=0;

                                // Counts this form's images whose receivedDate is neither null nor
                                // empty.
                                Cursor cImgsProcessed = db.rawQuery( "select count(formID) from formImgs where formID='"+cFormList.getString(1)+"' and (receivedDate<>'' and receivedDate is not null)", null);
                                if(cImgsProcessed.getCount() > 0){
                                    cImgsProcessed.moveToFirst();
                                    iImgsReceived = cImgsProcessed.getInt(0);
                                }
                                cImgsProcessed.close();

                                if(iCountImgs>iImgsReceived){
                                    iCount++;
                                }
                            } else {
                                iCount++;
                            }



                            cFormList.moveToNext();

                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();

                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                } finally {
                    // The badge is updated even after a failed query and shows whatever count was
                    // reached before the failure.
                    if (null != cFormList && !cFormList.isClosed()) {
                        cFormList.close();
                    }

                    TextView tv = findViewById(R.id.sendlog_badge);
                    if (null != tv) {

                        if(iCount==0){
                            tv.setBackgroundResource(R.drawable.rounded_square_green);
                        } else {
                            tv.setBackgroundResource(R.drawable.rounded_square_red);
                        }

                        tv.setText(Integer.toString(iCount));
                    }
                }

            } catch (Exception e) {
                Log.v("mainmenu", "error calculating sendlog items: " + e.getMessage());
            } finally {
                //also call the same runnable to call it at regular interval
                handler.postDelayed(this, 10000);
            }


        }};


    Handler handlerTasks = new Handler();

    /**
     * Polls the open-task count every 20 seconds and writes it to the tasks badge, repeating even
     * when the query fails.
     */
    final Runnable runnableTasks = new Runnable() { public void run() {

        int iCount = 0;


        Cursor cTaskCount = null;
        try {
            try {
                SQLiteDatabase db = AltaRix.sql.getDB();

                // Counts appointments whose jobstatus is not 5. An empty table yields one row with
                // 0.
                cTaskCount = db.rawQuery("select count(apptid) from appointments where jobstatus<>5", null);
                Log.v("FormList:", "current form count=" + cTaskCount.getCount());
                if (cTaskCount.getCount() > 0) {

                    cTaskCount.moveToPosition(0);
                    iCount=cTaskCount.getInt(0);

                }

            } catch (Exception ex) {
                ex.printStackTrace();

            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            } finally {
                if (null != cTaskCount && !cTaskCount.isClosed()) {
                    cTaskCount.close();
                }

                TextView tv = findViewById(R.id.tasks_badge);
                if (null != tv) {


                    tv.setText(Integer.toString(iCount));
                }
            }

        } catch (Exception e) {
            Log.v("mainmenu", "error calculating task count: " + e.getMessage());
        } finally {
            //also call the same runnable to call it at regular interval
            handlerTasks.postDelayed(this, 20000);
        }


    }};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        String restoredText = prefs.getString("PFPLUS", "0");

        // Installs the nullwire trace handler so that uncaught exceptions from this point on are
        // reported to a remote trace page.
        ExceptionHandler.register(this, "https://system.example/phone1_6/trace.phtml");

        Intent iLaunch = getIntent();
        newVersion = iLaunch.getStringExtra("newVersion");
        newFormsVersion = iLaunch.getStringExtra("newFormsVersion");

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.melreTix.ACTION_LOGOUT");

        // Finishes this screen when a logout broadcast arrives. It is only built here; onResume
        // registers it and onStop unregisters it.
        logoutReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.d("FormViewer.onReceive", "Logout in progress");
                finish();
            }
        };

        // The layout is chosen and the badge pollers are started before old send-log rows are
        // pruned.
        screenSelection();

        removeSendLogEntries();

    }

    /**
     * Users flagged by AltaRix.isPFPlusUser who have SHOWNOTICES set in CFG see the notices first.
     * Everyone else gets the menu layout at once, and the two badge pollers start one second
     * later. The pollers run only once the menu layout exists.
     */
    public void screenSelection(){

        final SharedPreferences prefs = getSharedPreferences("CFG", MODE_PRIVATE);

        if (AltaRix.isPFPlusUser) {

            if(prefs.getBoolean("SHOWNOTICES",false)){
                showNotices(prefs);
            } else {
                setContentView(R.layout.mainmenu);

                handler.postDelayed(sendLogRunnable, 1000);
                handlerTasks.postDelayed(runnableTasks, 1000);
            }


        } else {
            setContentView(R.layout.mainmenu);

            handler.postDelayed(sendLogRunnable, 1000);
            handlerTasks.postDelayed(runnableTasks, 1000);
        }

        // Applies to whichever layout was just set. When showNotices falls back here, this line
        // runs once for the inner call and again for the outer one.
        FormattingHelper.setFontSize(findViewById(android.R.id.content));


    }

    /**
     * Loads the stored notice list and shows it from the first entry.
     */
    public void showNotices(SharedPreferences prefs){
        ArrayList<MobileNoticeItem> notices;

        try {
            // The default is a serialized empty list, so a missing NOTICES key yields an empty
            // list rather than null. A read that fails also falls back to an empty list.
            notices=(ArrayList<MobileNoticeItem>) ObjectSerializer.deserialize(prefs.getString("NOTICES", ObjectSerializer.serialize(new ArrayList<MobileNoticeItem>())));
        } catch (IOException ex) {
            ex.printStackTrace();
            notices=new ArrayList<MobileNoticeItem>();
        }

        // With no notice to show, the notices are done, as after Close on the last one.
        if (notices == null || notices.isEmpty()) {
            prefs.edit().putBoolean("SHOWNOTICES", false).commit();
            screenSelection();
            return;
        }

        setContentView(R.layout.mobilenotices);

        iCurrentNoticeIdx = 0;

        showNotice(notices);

    }

    /**
     * Shows the notice at iCurrentNoticeIdx and sets the button's action.
     */
    private void showNotice(final ArrayList<MobileNoticeItem> notices){

        MobileNoticeItem ni = notices.get(iCurrentNoticeIdx);

        WebView wvNotice = findViewById(R.id.wvNotice);
        // Title and contents are inserted into the HTML as they are, so any markup they hold is
        // rendered.
        wvNotice.loadData("<h2>"+ni.getTitle()+"</h2><BR>"+ni.getContents()+"<BR><BR>","text/html","UTF-8");

        Button buttonSubmit = findViewById(R.id.butVehicleChk_submit);

        //Here is the server request which will tell the server that the notice has been read
        StringBuffer sbRequestBody = new StringBuffer();

        // For a notice with id 42 the body is "&noticeID=42".
        sbRequestBody.append("&noticeID=" + ni.getId());

        byte[] requestBody = sbRequestBody.toString().getBytes();

        // Sent each time a notice is displayed.
        AltaRix.httpComms.storeReq(new HttpReq("noticeread.phtml", requestBody, "GET", "Notice", true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie()));

        // With 3 notices, indices 0 and 1 get a Next action that advances the index and redraws.
        // Index 2 relabels the button Close, and that action clears SHOWNOTICES and returns to
        // screenSelection, which then shows the menu.
        if(iCurrentNoticeIdx==(notices.size()-1)){
            buttonSubmit.setText("Close");
            buttonSubmit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    SharedPreferences prefs = getSharedPreferences("CFG", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putBoolean("SHOWNOTICES",false);
                    editor.commit();

                    screenSelection();

                }
            });
        } else {

            buttonSubmit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    iCurrentNoticeIdx++;
                    showNotice(notices);
                }
            });

        }

    }

    /**
     * Deletes send-log rows that were received and were added more than 14 days ago, together with
     * their formImgs rows.
     */
    private void removeSendLogEntries(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        // The cutoff is today minus 14 days, formatted as yyyy-MM-dd. SQLite compares dateadded
        // with it as text, so a value on the cutoff day itself is not older and is kept.
        c.add(Calendar.DATE, -14);

        SQLiteDatabase db = AltaRix.sql.getDB();

        Cursor cForms = null;

        if(db != null){
            try {

                Log.v("MainMenu","select formID  from formsendlog  where (datereceived is not null and datereceived<>'' ) and dateadded < '"+sdf.format(c.getTime())+"'" );
                cForms = db.rawQuery("select formID  from formsendlog  where (datereceived is not null and datereceived<>'' ) and dateadded < '"+sdf.format(c.getTime())+"'",null);

                DatabaseUtils.dumpCursor(cForms);

                if(cForms.getCount() > 0){
                    cForms.moveToPosition(0);
                    while(!cForms.isAfterLast()){
                        // Images are deleted first, one form at a time, because the form IDs come
                        // from the log rows that the next step removes.
                        db.delete("formImgs","formID=?", new String[]{ cForms.getString(0) });

                        cForms.moveToNext();

                    }

                    // Uses the same condition as the select, so it removes exactly the log rows
                    // whose images were just deleted.
                    db.delete("formsendlog","(datereceived is not null and datereceived<>'' ) and dateadded < '"+sdf.format(c.getTime())+"'",null);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {

                if(cForms != null){
                    cForms.close();
                }

            }

        }
    }

    /**
     * Handles only the first back press of a key hold, with repeat count 0, and asks for
     * confirmation. Yes returns RESULT_OK and finishes, while Cancel and No only dismiss the
     * dialog.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {


            AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this,R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Are you sure you want to exit?").setCancelable(true)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(R.string.yes,	new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainMenu.this.setResult(RESULT_OK, new Intent());
                            MainMenu.this.finish();
                        }
                    })
                    .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            // Keeps the menu behind the dialog from being dimmed.
            alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            alert.show();


            // Returning true consumes the key, so the default back handling does not finish the
            // activity.
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onResume() {
        // Registration here pairs with unregistering in onStop, so a logout broadcast finishes
        // this screen only while it is started.
        super.onResume();
        // Register the BroadCastReceiver
        registerReceiver(logoutReceiver,    intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Unregister the BroadcastReceiver
        try {
            // Unregister the logout receiver
            if (logoutReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // currently registered, and the catch below ignores it.
                unregisterReceiver(logoutReceiver);
            }
        } catch (IllegalArgumentException e) {
            //Ignore unregister errors.
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The badge pollers repost themselves, so they end with the screen.
        handler.removeCallbacks(sendLogRunnable);
        handlerTasks.removeCallbacks(runnableTasks);
    }

    //onClick method for any of the linear layouts
    public void LinearLayout_onClick(View view) {
        Intent nextScreen;

        // Jobs and forms are started for a result with SHOW_SUBACTIVITY so that they can return an
        // updated newFormsVersion. The other tiles are started without a result.
        switch (view.getId()) {
            case R.id.llJobs:
                nextScreen = new Intent(MainMenu.this, ApptList.class);

                //Send the new version details to the next screen
                nextScreen.putExtra("newFormsVersion", newFormsVersion);

                startActivityForResult(nextScreen, SHOW_SUBACTIVITY);
                break;
            case R.id.linearLayoutForms:
                nextScreen = new Intent(MainMenu.this, SavedForms.class);

                //Send the new version details to the next screen
                nextScreen.putExtra("newFormsVersion", newFormsVersion);

                startActivityForResult(nextScreen, SHOW_SUBACTIVITY);
                break;
            case R.id.linearLayoutAbout:
                nextScreen = new Intent(MainMenu.this, About.class);
                startActivity(nextScreen);
                break;
            case R.id.linearLayoutMyAccount:
                nextScreen = new Intent(MainMenu.this, SendLog.class);
                startActivity(nextScreen);

                break;
            case R.id.linearLayoutGps:
                nextScreen = new Intent(MainMenu.this, GPSScreen.class);
                startActivity(nextScreen);
                break;
            case R.id.linearLayoutAsset:
                nextScreen = new Intent(MainMenu.this, AssetListActivity.class);
                startActivity(nextScreen);
                break;
            case R.id.linearLayoutChat:
                nextScreen = new Intent(MainMenu.this, ChatUserListActivity.class);
                startActivity(nextScreen);
                break;
            case R.id.linearLayoutOnlineUsers:
                nextScreen = new Intent(MainMenu.this, OnlineUserList.class);
                startActivity(nextScreen);
                break;
            default:
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check that it is a sub-activity with an OK result
        if (requestCode == SHOW_SUBACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // Only an OK result from a screen started with SHOW_SUBACTIVITY replaces the
                // forwarded forms version.
                newFormsVersion = data.getStringExtra("newFormsVersion");
            }
        }
    }
}
