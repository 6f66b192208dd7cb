/*
 * Shows the forms of one appointment whose submit data is filled in, then on request queues them
 * for upload and returns a result to the calling screen. onCreate reads the Appt from the intent,
 * shows the network type and strength, and posts runnable, which builds one row per form on the UI
 * thread. The button then starts the background thread. For each form, that thread logs a copy to
 * formsendlog, marks the form sentToServer and fills its progress bar. It then writes all the
 * forms as one JSON file in the cache and adds a requests row that points at that file. Rows are
 * matched to forms by the appt_forms id, which serves both as the row tag suffix and as the
 * progress bar's view id.
 */
package com.altarix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.altarix.models.Appt;
import com.melretix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskFormSubmission extends Activity {	
	/**
	 * The appointment passed in by the caller; both the list query and the send use its
	 * apptDateID, so it must be set in onCreate before runnable or background runs.
	 */
	Appt appt;
	Button but;
	LinearLayout llList;
	LinearLayout sendRMNow,resendRM;
	MyPhoneStateListener myPhoneStateListener = null;
	TextView tvConnType;
	TextView tvConnStrength;
	int sendToServer = 0;
	ScrollView sv;
	
	/**
	 * Created while the activity is constructed on the main thread, so anything posted through it
	 * runs on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * Fills llList with one row per form whose formSubmitData is not empty, or with a single
	 * summary row when there are none, and sets the button to send or to close to match.
	 */
	Runnable runnable = new Runnable(){
		public void run(){
			// list the forms waiting to be sent
			SQLiteDatabase db = AltaRix.sql.getDB();
			String sql = "select f.formID,f.formName,af.id from appt_forms as af left join forms as f on af.formID=f.formID where apptDateID=? and formSubmitData<>'' order by formName";
			
			Cursor c = db.rawQuery(sql,new String[]{String.valueOf(appt.getApptDateID())});
			DatabaseUtils.dumpCursor(c);
			try{
				if(c.getCount()>0){
					c.moveToFirst();
					LinearLayout ll;
					while(!c.isAfterLast()){
						// add row to list
						ll = (LinearLayout)LayoutInflater.from(TaskFormSubmission.this).inflate(R.layout.taskformsubmission_entry, null, false);
						// The tag and the progress bar id both carry the appt_forms id (column 2),
						// which is how background finds the row and bar again; for example, id 17
						// gives tag item17 and a bar found by findViewById(17).
						ll.setTag("item"+c.getString(2));
						llList.addView(ll);
						((TextView)ll.findViewById(R.id.textView1)).setText(c.getString(1));
						ll.findViewById(R.id.formsub_formprog).setId(c.getInt(2));;
						c.moveToNext();
					}
					but.setText(R.string.taskformsub_button);
					but.setOnClickListener(new OnClickListener(){

						public void onClick(View v) {
							// start sending unless already running
							if(!background.isAlive())background.start();
							
						}

					});
				}
				else{
					// main summary
					LinearLayout ll = (LinearLayout)LayoutInflater.from(TaskFormSubmission.this).inflate(R.layout.taskformsubmission_entry, null, false);
					llList.addView(ll);
					((TextView)ll.findViewById(R.id.textView1)).setText("All forms have been sent");
					// The progress bar is hidden because nothing is being sent.
					ll.findViewById(R.id.formsub_formprog).setVisibility(View.GONE);
					but.setText("Close");
					but.setOnClickListener(new OnClickListener(){

						public void onClick(View v) {
							// return back to previous activity
							setResult(Activity.RESULT_CANCELED, new Intent());
							finish();							
						}
						
					});
				}		
			}catch(Exception e){e.printStackTrace();}
			finally{
				c.close();
			}			
		}

	};

	/**
	 * Does the send off the UI thread, so every view change goes through runOnUiThread; HTTP
	 * traffic is paused for the whole send and restarted in finally.
	 */
	Thread background = new Thread(new Runnable(){
		public void run(){
			HttpComms hc = null;
			// Stays empty if the HTTP setup below throws; that exception is swallowed and the send
			// goes on with an empty SESSID.
			String sessID="";
			try{
				hc = AltaRix.httpComms;
				hc.pause();
				hc.getBoundary();
				sessID = hc.getCookie();
			}catch(Exception e){}
			try{
				JSONArray jf = new JSONArray();
				// Together with the one-second wait after each form, sending n forms takes at
				// least n+1 seconds; for example, 3 forms take at least 4.
				Thread.sleep(1000);
					SQLiteDatabase db = AltaRix.sql.getDB();
					// Uses the same filter and order as the list query, so forms are handled in
					// the order shown; columns by index are 0 formID, 1 submit data, 2 formTempID,
					// 3 formName, 4 summaryTxt and 5 the appt_forms id.
					String sql = "select f.formID, formSubmitData,formTempID,f.formName,af.summaryTxt,af.id from appt_forms as af left join forms as f on af.formID=f.formID where apptDateID=? and formSubmitData<>'' order by formName";
					final Cursor c = db.rawQuery(sql,new String[]{String.valueOf(appt.getApptDateID())});
					DatabaseUtils.dumpCursor(c);
					try{
						// The appointment is serialized once, and the same bytes go into every
						// formsendlog row; the value stays null if appt is null or serialization
						// fails.
						byte[] apptBytes = null;
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						ObjectOutput out = null;
						try {
							if(appt!=null){
								out = new ObjectOutputStream(bos);
								out.writeObject(appt);
								apptBytes = bos.toByteArray();
							}
							
						} catch(Exception e){
							e.printStackTrace();
						}
						finally {
						  if(out!=null)try {
						    out.close();
						  } catch(IOException ex) {
						    ex.printStackTrace();
						  }
						  try {
						    bos.close();
						  } catch (IOException ex) {
						    ex.printStackTrace();
						  }
						}
						
						
						// With no rows, nothing is written or queued, and the finally block still
						// sets the button to Close with RESULT_OK.
						if(c.getCount()>0){
					  
							c.moveToFirst();
							while(!c.isAfterLast()){
								final int fid = c.getInt(5);
								// Throws if the stored submit data is not valid JSON, which jumps
								// to the outer catch; forms handled before it stay logged and
								// marked.
								jf.put(new JSONObject(c.getString(1)));
								
								ContentValues cv = new ContentValues();
								cv.put("formName", c.getString(3));
								cv.put("formID", c.getString(2));
								// The log row gets the object just appended, rendered back to
								// text.
								cv.put("data", ""+jf.get(jf.length()-1));
								cv.put("appt", apptBytes);
								cv.put("summary", c.getString(4));
								cv.put("dateadded", MainActivity.getDateString());
								
								db.insert("formsendlog", null, cv);
								
								// mark form progress complete and scroll to it
								runOnUiThread(new Runnable(){
									public void run(){
										// Scrolls so the row sits 20 pixels below the top of the
										// visible area, using the row's offset within its parent.
										LinearLayout ll = sv.findViewWithTag("item"+fid);
										if(ll != null)sv.scrollTo(0,ll.getTop()-20);
										ProgressBar pb = findViewById(fid);
										if(pb!=null){
											pb.setProgress(100);
										}
									}
								});
								// set intermediate status
								if(appt!=null){
									cv = new ContentValues();
								  cv.put("sentToServer", "1");
								  // Marks only this form's appt_forms row, matched by apptDateID
								  // and id.
								  db.update("appt_forms", cv, "apptDateID=? and ID=?", new String[]{appt.getApptDateID(),Integer.toString(fid)});
								}
								Thread.sleep(1000);
								c.moveToNext();
							}
							c.close();						

							// back up copy of data
							Calendar cal = Calendar.getInstance();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String ts = sdf.format(cal.getTime());
							// Builds the upload body: the session id, a local 24-hour timestamp,
							// every form object in query order, and the appointment's job status
							// and apptDateID.
							JSONObject jfobj = new JSONObject();
							jfobj.put("SESSID",sessID);
							jfobj.put("ts", ts);
							jfobj.put("forms", jf);
							jfobj.put("jobStatus",appt.getJobStatus());
							jfobj.put("apptDateID",appt.getApptDateID());
							// log the request without the session id
							JSONObject logObj = new JSONObject(jfobj.toString());
							logObj.remove("SESSID");
							Log.v("TaskFormSubmission",logObj.toString());
							
							// store json in cache dir
							// make sure http directory exists
							Context context = AltaRix.getContext();
							File httpDir=new File(context.getCacheDir()+"/altaRix/http");
							boolean directoryExists=httpDir.exists();
							// If the directory cannot be made, opening the writer throws
							// FileNotFoundException, which is handled below with a retry.
							if (!directoryExists) {
								httpDir.mkdirs();
							}

							try {
								// There is one file per appointment, so a repeat send for the same
								// apptDateID overwrites it.
								String jfPostFile = context.getCacheDir()+"/altaRix/http/task_"+appt.getApptDateID()+".json";
								FileWriter writer = new FileWriter(jfPostFile);
							    writer.write(""+jfobj.toString());
							    writer.flush();
							    writer.close();

							    try {
									db = AltaRix.sql.getDB(); // get a handle so we can throw error if unable to update job
									ContentValues cv = new ContentValues();
									cv.put("url","sendTaskForms.phtml");
									cv.put("method","POST");
									cv.put("title","TaskFormsFile");
									// The requests row holds the file path rather than the JSON
									// itself, so the file must exist until that request is
									// handled.
									cv.put("data",jfPostFile);
									cv.put("store",true);
									cv.put("reqOrder",1);
									db.insert("requests",null,cv);

									cv = new ContentValues();
									cv.put("jobStatus",appt.getJobStatus());
									// Copies the appointment's current job status to its
									// appointments row.
									db.update("appointments", cv, "apptDateID=?", new String[]{appt.getApptDateID()});

									runOnUiThread(new Runnable(){
										public void run(){
											// update button
											but.setText("Close");
											but.setOnClickListener(new OnClickListener(){

												public void onClick(View v) {
													// return back to previous activity
													setResult(Activity.RESULT_OK, new Intent());
													finish();							
												}
												
											});
										}
									});

								} catch(Exception e){
									runOnUiThread(new Runnable(){
										public void run(){
											Toast.makeText(TaskFormSubmission.this, "Unable to update database.  Please try again.  If this problem persists please reboot your device.", Toast.LENGTH_LONG).show();
											but.setText("Retry");
											but.setOnClickListener(new OnClickListener(){

												public void onClick(View v) {
													// Retry restarts this screen with the same intent,
													// so runnable rebuilds the list from the rows that
													// still have submit data.
													Intent intent = getIntent();
													finish();
													startActivity(intent);
								              							
												}
												
											});
										}
									});
								}
								
							}catch (FileNotFoundException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable(){
									public void run(){
										Toast.makeText(TaskFormSubmission.this, "Unable to save job file for sending.  Please try again.  If this problem persists please reboot your device.", Toast.LENGTH_LONG).show();
							  		
										but.setText("Retry");
										but.setOnClickListener(new OnClickListener(){

											public void onClick(View v) {
												Intent intent = getIntent();
												finish();
												startActivity(intent);
							              							
											}
											
										});
									}
								});
							}catch (IOException e) {
								// Handled the same way as a missing file: a message and a Retry
								// button.
								e.printStackTrace();
								runOnUiThread(new Runnable(){
									public void run(){
										Toast.makeText(TaskFormSubmission.this, "Unable to save job file for sending.  Please try again.  If this problem persists please reboot your device.", Toast.LENGTH_LONG).show();
							  		
										but.setText("Retry");
										but.setOnClickListener(new OnClickListener(){

											public void onClick(View v) {
												Intent intent = getIntent();
												finish();
												startActivity(intent);
							              							
											}
											
										});
									}
								});
							  }

						}
						
					} catch(Exception e){
						e.printStackTrace();
						// stored form data that is not JSON, or a database call that failed: the
						// forms are not queued, so offer a retry instead of reporting success
						runOnUiThread(new Runnable(){
							public void run(){
								Toast.makeText(TaskFormSubmission.this, "Unable to prepare the forms for sending.  Please try again.  If this problem persists please reboot your device.", Toast.LENGTH_LONG).show();
								but.setText("Retry");
								but.setOnClickListener(new OnClickListener(){

									public void onClick(View v) {
										Intent intent = getIntent();
										finish();
										startActivity(intent);
									}

								});
							}
						});
					}
					finally{
						c.close();
					}


			}catch(InterruptedException e){
				e.printStackTrace();
			}
			finally{
				// Runs on every exit path, but only if the HTTP object was obtained.
				if(hc!=null)hc.restart();
				runOnUiThread(new Runnable(){
					public void run(){
						// an error's "Retry" (posted before this) stays
						if(but.getText().toString().equals("Retry"))return;
						// update button
						but.setText("Close");
						but.setOnClickListener(new OnClickListener(){

							public void onClick(View v) {
								// return back to previous activity
								setResult(Activity.RESULT_OK, new Intent());
								finish();							
							}
							
						});
					}
				});
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The caller must pass the appointment as the serializable extra "appt", because the log
		// line below reads it straight away.
		appt = (Appt)getIntent().getSerializableExtra("appt");
		
		/*Map to the layout*/ 
		Log.v("APPT", "Job status is "+appt.getJobStatus());
		setContentView(R.layout.taskformsubmission);	
		sv = findViewById(R.id.scrollView1);
		llList = findViewById(R.id.llFormList);
		but = findViewById(R.id.formsub_but);
		
		tvConnType = findViewById(R.id.tvConnectionType);
		tvConnStrength = findViewById(R.id.tvConnectionStrength);
		tvConnStrength.setText("Calculating....");
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
		// Only WiFi and mobile networks update the strength text; any other connected type leaves
		// it showing "Calculating....".
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
	        int networkType = networkInfo.getType();
	        networkInfo.getSubtype();
	        if (networkType == ConnectivityManager.TYPE_WIFI) {
	            Log.i("ConnectionType", "Wifi connection");
	            
	            WifiManager wmanager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wmanager.getConnectionInfo();
				
				int link_speed = info.getLinkSpeed();
				tvConnType.setText("WiFi");
				tvConnStrength.setText(""+link_speed+" Mbps");
	        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
	            Log.i("ConnectionType", "GPRS/3G connection");
	        	tvConnType.setText("3G/GPRS");   
				// Kept in a field so onDestroy can unregister it.
				myPhoneStateListener = new MyPhoneStateListener();
				TelephonyManager tManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				tManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

	        }
	    }
	    else{
	    	Log.i("ConnectionType", "No connection");
	    	tvConnType.setText("None");
	    	tvConnStrength.setText("No Connection");
	    }
		// Posted rather than run directly, so the list is built after onCreate returns.
		handler.post(runnable);
	}

	@Override
	protected void onDestroy() {
		// ends the signal listener started in onCreate, which would otherwise keep firing and hold this screen
		if(myPhoneStateListener!=null)((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
		
	
	/**
	 * Rewrites the strength text each time the GSM signal value changes.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {

	    public int gsmSignalStrength = 0;

	    public void onSignalStrengthsChanged(SignalStrength signalStrength) 
	    {
	      super.onSignalStrengthsChanged(signalStrength);
	      signalStrength.getGsmSignalStrength();
	      gsmSignalStrength=signalStrength.getGsmSignalStrength();
	      // Above 30 is Good, 21 to 30 is Average, and 20 or less is Weak; for example, 25 gives
	      // Average.
	      if(gsmSignalStrength > 30 ){
	    	  tvConnStrength.setText("Good");
	      }else if( gsmSignalStrength >20 && gsmSignalStrength <= 30 ){
	    	  tvConnStrength.setText("Average");
	      }else if( gsmSignalStrength <=20){
	    	  tvConnStrength.setText("Weak");
	      }
	    }
	  };
	

	
}
