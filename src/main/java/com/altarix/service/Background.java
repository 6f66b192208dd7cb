/*
 * Polls the server once a minute on its own handler thread, holding a partial wake lock so polling
 * goes on with the screen off. Each poll posts the session cookie, the stored form ids and, when
 * known, the location, then parses the returned jobs and any new forms. onDestroy stops the loop,
 * releases the lock and broadcasts a restart action.
 */
package com.altarix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altarix.Appointments;
import com.altarix.Forms;
import com.altarix.GPS;
import com.altarix.HttpResParser;
import com.altarix.AltaRix;
import com.altarix.models.FormHdr;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Background extends Service {
	private MyTimerRunnable runnable;
	private HandlerThread mBgThread;
	private Handler mBgHandler;

	protected static final long EXTENDED_TIMEOUT = 60000; //in ms
	/**
	 * Delay before the first poll and between polls: 60000 ms, one minute.
	 */
	protected static final long DEFAULT_TIMEOUT = 60000; //in ms
	private AltaRix app;
	PowerManager.WakeLock wl;
	private GPS gps;
	private Context context;


	private class MyTimerRunnable implements Runnable {

		@Override
		public void run() {

			try {

				String serverAddr = AltaRix.httpComms.getServerAddr();

				// SyncHttpClient blocks this handler thread until the request and its callbacks
				// finish, so onFinish reschedules only after the response is handled.
				AsyncHttpClient client = new SyncHttpClient();

				Log.v("ONLINE", "getting " + serverAddr);

				RequestParams rp = new RequestParams();
				rp.put("SESSID", AltaRix.httpComms.getCookie());

				Forms formMgr = new Forms();
				ArrayList<FormHdr> forms = formMgr.getForms("");
				// Each id gets a trailing separator: forms 3 and 7 give "3;7;", and no forms give
				// an empty string.
				StringBuilder formIds = new StringBuilder();
				for (int i = 0; i < forms.size(); i++) {
					formIds.append(forms.get(i).getId());
					formIds.append(";");
				}
				rp.put("forms", formIds.toString());


				// A missing GPS helper, no fix or any error only leaves out lat and lng, and the
				// poll still goes ahead.
				try {
					if(gps!=null) {
						Location loc = gps.getCoords();
						if (loc != null) {
							rp.put("lat", Double.toString(loc.getLatitude()));
							rp.put("lng", Double.toString(loc.getLongitude()));
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}

				client.post(serverAddr + "/online.phtml", rp,new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
					}

					@Override
					public void onFinish() {
						// Runs after both success and failure, so polling continues whatever the
						// server returned.
						super.onFinish();
						//start the handler again

						mBgHandler.postDelayed(runnable, DEFAULT_TIMEOUT);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {


						try {

							String response = new String(responseBody);

							Log.v("ONLINE RESPONSE", response);

							JSONObject jsonResponse = new JSONObject(response);

							// A missing newForms or forms key throws JSONException, caught below
							// after the jobs are already parsed.
							if (jsonResponse.has("jobs")) {
								Appointments appts = new Appointments();
								appts.setContext(context);
								appts.parseAppts(jsonResponse
										.getJSONArray("jobs"));

								if (jsonResponse.getString("newForms").equals(
										"1")) {
									// we have new forms to get
									Forms formsMgr = new Forms();

									HttpResParser parser = new HttpResParser(
											jsonResponse.getString("forms"));
									formsMgr.parseForms(app, parser);

									
								}
								NotificationManagerCompat.from(context).areNotificationsEnabled();
							}


						} catch (JSONException e) {

							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
											  byte[] responseBody, Throwable error) {

						Log.v("ONLINE", "Unable to retrieve tasks and forms ");
						error.printStackTrace();

					}

					@Override
					public void onRetry(int retryNo) {
						// called when request is retried

					}
				});


			} catch (Exception ex) {
				ex.printStackTrace();
				// An exception before the request is sent skips onFinish, so the next poll is
				// scheduled here.
				mBgHandler.postDelayed(runnable, DEFAULT_TIMEOUT);
			}


		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Keeps the blocking network calls off the main thread.
		mBgThread = new HandlerThread("MyBgThread");
		mBgThread.start();
		mBgHandler = new Handler(mBgThread.getLooper());

		runnable = new MyTimerRunnable();

		gps = new GPS(this);
		context = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dropping a pending poll first stops repeated start commands from queuing extra ones.
		mBgHandler.removeCallbacks(runnable);
		//start the handler
		mBgHandler.postDelayed(runnable, DEFAULT_TIMEOUT);

		PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Created once and acquired only if not held, so the single release in onDestroy frees it.
		if (wl == null) {
			wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"pro-Forms");
		}
		if (!wl.isHeld()) {
			wl.acquire();
		}
 		// Asks the system to recreate the service after killing it.
 		return Service.START_STICKY;

	}



	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i("EXIT", "ondestroy!");

		if (wl != null) {
			wl.release();
		}

		mBgHandler.removeCallbacks(runnable);
		mBgThread.quit();

		// ask the receiver to restart the service
		Intent broadcastIntent = new Intent("com.altarix.RestartBackground");
		// BackgroundReceiver starts this service again on any broadcast it receives.
		sendBroadcast(broadcastIntent);



	}



}
