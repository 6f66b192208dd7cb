/*
 * Queues HTTP requests in the SQLite table requests and sends them one at a time from a background
 * thread that runs this object's run method. Callers add work through addRequest, which saves a
 * row with storeReq and interrupts the worker's sleep. On each pass, run takes the top row through
 * resurrectTopRequest and, by title, sends it as an image upload, a task-forms upload or a plain
 * request through sendRequest. After a successful reply the row is deleted. Replies with no
 * callback are applied by title to local tables, to files on external storage and to
 * notifications. The fields hc, dis, dos and currentRequestID hold the state of the request being
 * sent, and callbacks are kept only in memory, keyed by row id.
 */
package com.altarix;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.altarix.http.ImageUpload;
import com.altarix.http.TaskForms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpComms implements Runnable {

	private boolean stop = false;
	/**
	 * When pause sets this, the worker loop stops sending and sleeps in 60-second steps until
	 * restart clears it.
	 */
	private boolean paused = false;
	/**
	 * In-memory holding list. resurrectRequests fills it and storeRequests drains it back into the
	 * database while it holds the list's lock.
	 */
	private ArrayList<HttpReq> alHttpReq = new ArrayList<HttpReq>();
	private Thread queueThread = null;
	private static String boundary = "---------------------------43d54a8783c";
	private String cookieStr = "";
	private Context context = null;
	private String serverAddr = "";
	private String host = "";
	/**
	 * The connection and streams of the request being sent are kept as fields so that
	 * closeConnections can release them from sendRequest's finally block.
	 */
	private HttpURLConnection hc = null;
	private InputStream dis = null;
	private OutputStream dos = null;
	private HttpReq tmpHttpReq;
	/**
	 * Holds the database id of the row that resurrectTopRequest last returned. The send methods
	 * delete the row with this id after a success.
	 */
	private long currentRequestID;
	/**
	 * Maps the row id returned by insert to the request's callback. The map is synchronized
	 * because storeReq can run on a caller's thread while the worker reads it. Entries are never
	 * written to the database, so rows reloaded by resurrectRequests come back without a callback.
	 */
	private Map<Long, HttpCallback> callbacks = Collections.synchronizedMap(new HashMap<Long, HttpCallback>());
	public boolean haveConnection=true;
	
	public HttpComms(Context _context) {
		context = _context;
	}
	
	/**
	 * Saves the request first, then starts a worker thread.
	 */
	public void init(HttpReq req) {
		addRequest(req);
		init();
	}
	/**
	 * Each call starts a new thread that runs this instance and replaces queueThread.
	 */
	public void init() {
		queueThread = new Thread(this);
		queueThread.start();
	}
	
	public void setServerAddr(String serverAdr) {
		System.out.println("Server:" + serverAdr);
		if (serverAdr.equals(""))
			serverAdr = "app-server.example";

		serverAddr = "https://" + serverAdr + "/mobile/android/1_16/";
		host = serverAdr;
	}

	public String getHost() {
		return host;
	}

	public void setCookie(String cookie) {
		cookieStr = cookie;
	}

	/**
	 * Loads the session cookie lazily from the SESSID key of the CFG preferences. If that key is
	 * absent, a random int written as a string is used instead. The result is cached, so later
	 * calls skip the preferences until setCookie changes it.
	 */
	public String getCookie() {
		if (cookieStr.equals("")) {
			SharedPreferences prefs = context.getSharedPreferences("CFG",
					Context.MODE_PRIVATE);
			Random randomGenerator = new Random();
			cookieStr = prefs.getString("SESSID",
					Integer.toString(randomGenerator.nextInt()));
		}
		return cookieStr;
	}

	/**
	 * When not paused and a network is connected, the loop sends at most one stored request per
	 * pass and then sleeps 10 s. With no network it sleeps 5 s, and while paused it sleeps 60 s.
	 * Interrupts from addRequest and storeReq cut a sleep short so that new work is picked up
	 * sooner. The InterruptedException is swallowed and the loop goes on.
	 */
	@Override
	public void run() {
		while (!stop) {
			if (!paused) {
				if (isNetworkAvailable()) {
					HttpReq sendReq = resurrectTopRequest();
					if (sendReq != null) {
						Log.v("NEW REQUEST", "new request found: " + sendReq.getTitle());
						// Titles are matched here without regard to case, while the title checks
						// inside sendRequest are case-sensitive.
						switch (sendReq.getTitle().toLowerCase()) {
						case "image":
							sendImage(sendReq);
							break;
						case "taskformsfile":
							sendTaskForms(sendReq);
							break;
						default:
							sendRequest(sendReq);
							break;
						}
					}
					try {
						System.out.println("sleeping");
						Thread.sleep(10000);
					} catch (InterruptedException ie) {
					}
				}else{
					try {
						System.out.println("sleeping");
						Thread.sleep(5000);
					} catch (InterruptedException ie) {
					}
				}
			}else{

				try {
					Log.v("HttpComms","sleeping");
					Thread.sleep(60000);
				} catch (InterruptedException ie) {
				}	
			}
		}
		Log.v("HttpComms", "httpcomms stopped");
	}
	/**
	 * Uploads a task-forms file through TaskForms. A reply of filenotfound removes the queued row,
	 * and a reply of false leaves it for another pass. Any other reply is read line by line: the
	 * first line is a count, followed by that many form ids.
	 */
	public void sendTaskForms(HttpReq sendReq){
		
		String response = new TaskForms(context, getServerAddr(), sendReq).Send_Now();
		if(response.equals("filenotfound")){
			//file is lost, so delete from DB
			SQLiteDatabase db = AltaRix.sql.getDB();
			if(db!=null)
			db.delete("requests", "id=?",
					new String[] { Long.toString(this.currentRequestID) });
		}else if(!response.equals("false")){
			HttpResParser hpp = new HttpResParser(response);
			String status = hpp.getNextLine();
			if(status!=null){
				try {
					SQLiteDatabase db = AltaRix.sql.getDB();
					if(db!=null){
						db.delete("requests", "id=?",
								new String[] { Long.toString(this.currentRequestID) });
						try {
							// The request data holds the path of the uploaded file, which is
							// deleted only after the row has been removed.
							String fileName = new String(sendReq.getData());
							File f = new File(fileName.trim());
							if(f.exists()){
								f.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// If the first line is not a number, this throws and the empty catch swallows
					// it. The row is already gone by then, and no forms are marked.
					int formCnt = Integer.parseInt(status);
					// For each form id: stamp the form received in formsendlog, show a
					// notification, then upload that form's unsent images inline.
					for(int i=0;i<formCnt;i++){
						ContentValues row = new ContentValues();
						row.put("datereceived", MainActivity.getDateString());
						String frmID = hpp.getNextLine();
						db.update("formsendlog", row, "formID=?", new String[]{frmID});
						notifyFormSend(db,frmID);
						sendFormImgs(frmID);
					}
				}catch (Exception e) {
					
				}finally {
				}
			}
		}
	}
	/**
	 * Uploads one image through ImageUpload. The queued row is removed only when the first reply
	 * line is full_upload_success. The next two lines give the form id and image rowid whose
	 * receivedDate is stamped before the notification is shown. Any other reply leaves the row for
	 * run to try again.
	 */
	public void sendImage(HttpReq sendReq){
		
		String response = new ImageUpload(context, getServerAddr(), sendReq).Send_Now();
		
		if(!response.equals("false")){
			HttpResParser hpp = new HttpResParser(response);
			String status = hpp.getNextLine();
			if("full_upload_success".equals(status)){
				try {			
					SQLiteDatabase db = AltaRix.sql.getDB();
					if(db!=null)
					db.delete("requests", "id=?",
							new String[] { Long.toString(this.currentRequestID) });
					ContentValues formImgRow = new ContentValues();

					formImgRow.put("receivedDate", MainActivity.getDateString());
					String frmID = hpp.getNextLine();
					String rowid = hpp.getNextLine();
					System.out.println("Image update:"+formImgRow.valueSet());
					System.out.println("formID="+frmID+" and rowid="+rowid);
					
					db.update("formImgs", formImgRow, "formID=? and rowid=?",
							new String[]{frmID, rowid});
					
					notifyImgSend(db,frmID,rowid);
					
				
				} catch (Exception e1) {
					
				}finally {
				}
			}
		}
	}

	/**
	 * Moves every request from the in-memory list into the database while holding the list's lock.
	 */
	public void storeRequests() {
		synchronized (alHttpReq) {
			if (alHttpReq.isEmpty())
				return;
			Log.v("HttpComms", "storeRequests entry");
			
			while (!alHttpReq.isEmpty()) {
				tmpHttpReq = alHttpReq.get(0);
				storeReq(tmpHttpReq);
				alHttpReq.remove(tmpHttpReq);
			}
		}
	}

	/**
	 * Encodes data with the platform default charset and tags the request with the shared
	 * multipart boundary and the cookieStr field. It reads the field directly rather than through
	 * getCookie, so the cookie may still be empty.
	 */
	public void addRequest(String url, String data, String title, String method,
			boolean store, HttpCallback callback) {
		Log.v("addrequest 1", data);
		addRequest(new HttpReq(url, data.getBytes(), method, title, store,
				callback, getBoundary(), cookieStr));
	}

	
	/**
	 * Makes sure a live worker thread exists, so the interrupt in storeReq has a thread to wake.
	 * The request goes only into the database, not into alHttpReq.
	 */
	public void addRequest(HttpReq httpReq) {
			Log.v("addrequest 2", httpReq.getUrl());

			
			if (queueThread == null) {
				queueThread = new Thread(this);
				queueThread.start();
			} else {
				if(!queueThread.isAlive()){
					queueThread = new Thread(this);
					queueThread.start();
				}
			}
			
			storeReq(httpReq);
			System.out.println("add http queue after:" + alHttpReq);
			// This second interrupt follows the one in storeReq. Either one wakes the worker from
			// its sleep.
			queueThread.interrupt();
	}
	
	/**
	 * Replaces the process-wide default HTTPS socket factory with one from a new TLS context. With
	 * null key and trust managers, SSLContext uses the platform's default managers. Failures are
	 * only logged.
	 */
	public void trustAllHosts() {
	    // Install a socket factory backed by the platform's default trust managers
	    try {
	        SSLContext sc = SSLContext.getInstance("TLS");
	        sc.init(null, null, new SecureRandom());
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Sends one request synchronously and handles the reply. POST writes the data as a
	 * form-encoded body, and any other method appends the data as a query string. On status 200
	 * the body is read and decrypted where possible, the queued row is deleted, and the result
	 * goes either to the callback or to the branch for the request's title. On failure the row
	 * stays queued and the callback's httpError is called.
	 */
	public void sendRequest(HttpReq newReq) {
		int returnCode = 0;
		URL sURL;
		StringBuffer returnBuffer = new StringBuffer();
		String returnString = "";
		Log.v("HttpComms", newReq.getUrl());
		boolean connAvail = true;
		Log.v("sendRequest", "connAvail=" + connAvail);
		boolean isError = false;
		String errMsg = "";
		try {
			newReq.setStatus(1);
			Log.v("HttpComms: Method", newReq.getMethod());
			if (newReq.getMethod().equals("POST")) {

				System.out.println("newReq..:" + newReq.toString());
				// Any URL that contains the text http, including one starting with https, is used
				// as given. Otherwise the URL is appended to serverAddr.
				if (newReq.getUrl().contains("http"))
					sURL = new URL(newReq.getUrl());
				else
					sURL = new URL(serverAddr + newReq.getUrl());
				if(sURL.getProtocol().toLowerCase().equals("https")){
					Log.v("LOGIN","trusting all hosts");
					trustAllHosts();
					hc = (HttpsURLConnection) sURL.openConnection();
				}else{
					hc = (HttpURLConnection) sURL.openConnection();
				}
				// On releases before Froyo, keep-alive is turned off for the whole process.
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
					System.setProperty("http.keepAlive", "false");

				hc.setRequestMethod("POST");
				hc.setConnectTimeout(30000);
				hc.setReadTimeout(30000);
				hc.setDoOutput(true);
				
				hc.setRequestProperty("User-Agent", "MobileClient Android");
				hc.setRequestProperty("Authorization",
						"Basic BASIC_AUTH_PLACEHOLDER");
				hc.setRequestProperty("Accept", "*/*");

				byte[] bData = newReq.getData();

				hc.setRequestProperty("Content-Length",
						Integer.toString(bData.length));
				// Fixed-length streaming sends the body without buffering it inside the
				// connection, and the bytes written below must match this length.
				hc.setFixedLengthStreamingMode(bData.length);

				hc.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				System.out.println("length..:"
						+ Integer.toString(bData.length));
				dos = hc.getOutputStream();
				dos.write(bData);
				dos.close();
			} else {
				// A malformed URL is only logged here. hc then stays null, because
				// closeConnections clears it after every send, so getResponseCode below throws and
				// the outer catch records an error.
				try {
					Log.v("httpComms", serverAddr + newReq.getUrl()
							+ "?" + new String(newReq.getData()));
					if (newReq.getUrl().contains("http"))
						sURL = new URL(newReq.getUrl() + "?"
								+ new String(newReq.getData()));
					else
						sURL = new URL(serverAddr
								+ newReq.getUrl()
								+ "?"
								+ new String(newReq.getData()));
					if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
						System.setProperty("http.keepAlive", "false");

					// The default method of a new connection is GET. This branch does not call
					// trustAllHosts.
					hc = (HttpURLConnection) sURL.openConnection();
					hc.setConnectTimeout(30000);
					hc.setReadTimeout(30000);

					hc.setRequestProperty("User-Agent", "MobileClient Android");
					hc.setRequestProperty("Authorization",
							"Basic BASIC_AUTH_PLACEHOLDER");
				} catch (MalformedURLException e) {
					Log.v("HttpComms", e.getMessage());
				}
			}

			// This call carries out the request. Exceptions from it, or from opening the
			// connection or writing the body, are caught below and mark the attempt as failed.
			returnCode = hc.getResponseCode();

			Log.v("HttpComms: rc ", Integer.toString(returnCode));
			System.out.println("res code:" + returnCode);
			// Set on any HTTP reply, success or not.
			haveConnection=true;
			if (returnCode == HttpURLConnection.HTTP_OK) {

				hc.getHeaderField("Content-Encoding");
				dis = hc.getInputStream();
				long dataLen = hc.getContentLength();
				System.out.println("content len...:" + dataLen);
				int c;
				// Reads the body one byte at a time and widens each byte to a char, so only
				// single-byte text comes through unchanged.
				while ((c = dis.read()) != -1) {
					returnBuffer.append((char) c);
				}

				dis.close();
				// An empty body counts as an error even with status 200, so the row stays queued.
				if (returnBuffer.length() <= 0) {
					errMsg = "Empty response from server";
					isError = true;
				}
				// responses are normally encrypted; fall back to the raw text
				AES aes = new AES();
				try {
					// If decryption throws, the raw text is used instead.
					returnString = aes.decrypt(returnBuffer.toString());
					Log.v("Unencrypted", returnString);
				} catch (Exception e) {
					e.printStackTrace();
					returnString = returnBuffer.toString();
				}
			} else if (returnCode == HttpURLConnection.HTTP_MOVED_PERM) {
				// redirect responses are not treated as errors
			} else if (returnCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			} else if (returnCode == HttpURLConnection.HTTP_SEE_OTHER) {
			} else {
				// Any other status, such as 404 or 500, becomes an error text in the form 404:Not
				// Found.
				System.out.println("res code:" + returnCode);
				isError = true;
				errMsg = Integer.toString(returnCode) + ":"
						+ hc.getResponseMessage();
			}
		} catch (SocketTimeoutException se) {
			// The status was set to 1 at the start of the attempt and goes back to 0 on failure.
			newReq.setStatus(0);
			errMsg = se.getMessage();
			System.out.println(errMsg+"::");
			isError = true;
		} catch (Exception e) {
			newReq.setStatus(0);
			errMsg = e.getMessage();
			System.out.println(errMsg+"::");
			isError = true;
		} finally {
			// This runs even after an exception, so the streams and the connection are cleared
			// before the next request.
			closeConnections();
		}

		// Redirect codes also reach this path, with returnString still empty. The row deleted is
		// currentRequestID, which resurrectTopRequest set, and not an id carried by newReq.
		if (!isError) {
			System.out.println("return message:"+returnBuffer.toString());
			try {
				SQLiteDatabase db = AltaRix.sql.getDB();
				if(db!=null)
				db.delete("requests", "id=?",
						new String[] { Long.toString(this.currentRequestID) });
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
			}
			
			// A callback, when present, takes over handling, so the title branches below run only
			// for requests without one.
			if (newReq.getCallback() != null) {
				newReq.getCallback().processHttp(newReq.getTitle(),
						returnString);
				
			} else {
				
				// The Survey reply is JSON. When success is the string true, the form named by
				// formID is stamped received and its pending images are uploaded inline.
				if (newReq.getTitle().equals("Survey")) {
					try {
						JSONObject jo = new JSONObject(
								returnString);
						if (jo.getString("success").equals("true")) {
							SQLiteDatabase db = AltaRix.sql.getDB();
							ContentValues cv = new ContentValues();
							cv.put("datereceived",
									MainActivity.getDateString());
							db.update("formsendlog", cv, "formID=?",
									new String[] { jo.getString("formID") });
							notifyFormSend(db,jo.getString("formID"));
							sendFormImgs(jo.getString("formID"));
						}
					} catch (Exception e) {
					} 
					finally {
					}
				} else if (newReq.getTitle().equals("image")) {
					// The reply has the same format as in sendImage: a status line, then the form
					// id, then the image rowid.
					HttpResParser hpp = new HttpResParser(returnString);
					String status = hpp.getNextLine();
					if(status.equals("full_upload_success")){
					try {			
						SQLiteDatabase db = AltaRix.sql.getDB();

						ContentValues formImgRow = new ContentValues();

						formImgRow.put("receivedDate", MainActivity.getDateString());
						String frmID = hpp.getNextLine();
						String rowid = hpp.getNextLine();
						System.out.println("Image update:"+formImgRow.valueSet());
						System.out.println("formID="+frmID+" and rowid="+rowid);
						
						db.update("formImgs", formImgRow, "formID=? and rowid=?",
								new String[]{frmID, rowid});
						
						notifyImgSend(db,frmID,rowid);
						
					
					} catch (Exception e1) {
						
					}finally {
					}
					}
					
				} else if (newReq.getTitle().equals("Job")) {
					try {
						JSONObject jo = new JSONObject(
								returnString);
						// Only replies that carry a jobs array are passed on to Appointments;
						// other replies are ignored.
						if(jo.has("jobs")){
							Appointments jobObj = new Appointments();
							jobObj.parseAppts(jo.getJSONArray("jobs"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (newReq.getTitle().equals("SendLogCheck")) {
					// The reply is a count line followed by that many lines of the form
					// formID#date. A reply of 2, then a#d1 and b#d2, writes d1 and d2 as
					// datereceived for forms a and b.
					HttpResParser hpp = new HttpResParser(returnString);
					try {			
						int formCnt = Integer.parseInt(hpp.getNextLine());
						
						if(formCnt>0){
							SQLiteDatabase db = AltaRix.sql.getDB();
							for(int i=0;i<formCnt;i++){
								String[] spl = hpp.getNextLine().split("#");
								ContentValues row = new ContentValues();
								row.put("datereceived", spl[1]);
								db.update("formsendlog", row, "formID=?", new String[]{spl[0]});
							}
						}
					} catch (Exception e1) {
						
					}finally {
					}
					
					
				} else if (newReq.getTitle().equals("Splash")) {
					// The image name comes from preferences. The reply body is Base64 data written
					// to that name under the splash directory.
					SharedPreferences prefs = context.getSharedPreferences(
			        		   "CFG", Context.MODE_PRIVATE);
					String imgName = prefs.getString("SPLASHIMGNAME", "");
					
					File dir = new File(Environment.getExternalStorageDirectory()+"/altaRix/"
	                		+ "splash/");
                	if(!dir.exists())
                		dir.mkdirs();
                	File file = new File(Environment.getExternalStorageDirectory()+"/altaRix/splash/", imgName);

			        FileOutputStream fos;
					try {
						// The canonical-path check skips the write when the name resolves outside
						// the splash directory, for example through .. segments.
						if (isInsideDir(dir, file)) {
							byte[] dta=Base64.decode(returnString, android.util.Base64.DEFAULT);
			            	fos = new FileOutputStream(file);
							fos.write(dta);
							fos.flush();
							fos.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (newReq.getTitle().equals("JobDoc")) {
					try {
						// extraData holds a serialized JobDocument that gives the job id, document
						// number and file name.
						JobDocument jd = (JobDocument) ObjectSerializer.deserialize(newReq.getExtraData());			
						try {
							SQLiteDatabase db = AltaRix.sql.getDB();
							ContentValues cv = new ContentValues();
							cv.put("queued", 0);
							cv.put("downloaded", 1);
							System.out.println("retrieved appt document:"+cv.valueSet());
							// The document is marked downloaded and no longer queued before its
							// file is written.
							db.update("appt_docs",
									cv,
									"jobNo=? and documentNo=?",
									new String[] {
											jd.getJobID(),
											Integer.toString(jd.getId()) });
							File jobsDir = new File(Environment.getExternalStorageDirectory()+"/altaRix/jobs/");
							File dir = new File(Environment.getExternalStorageDirectory()+"/altaRix/jobs/"+jd.getJobID());
		                	File file = new File(Environment.getExternalStorageDirectory()+"/altaRix/jobs/"+jd.getJobID(), jd.getFilename());
		
					        FileOutputStream fos;
							try {
								// Both the job id and the file name must resolve inside their
								// parent directories. The job directory is created only after
								// these checks pass.
								if (isInsideDir(jobsDir, dir) && isInsideDir(dir, file)) {
				                	if(!dir.exists())
				                		dir.mkdirs();
									byte[] dta=Base64.decode(returnString, android.util.Base64.DEFAULT);
					            	fos = new FileOutputStream(file);
									fos.write(dta);
									fos.flush();
									fos.close();
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (Exception e2) {
						}
				     
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} else if (newReq.getTitle().equals("AddAsset")) {
					try {
						JSONObject jobj=new JSONObject(returnString);
						// The status must be the string 1. value is the server id that is stored
						// against the asset's temporary id.
						if(jobj.has("status")&&jobj.getString("status").equals("1")){
							SQLiteDatabase db = AltaRix.sql.getDB();
							ContentValues cv = new ContentValues();
							cv.put("externalID", jobj.getString("value"));
							db.update("assets",
									cv,
									"tmpID"
											+ "=?",
									new String[] {
											jobj.getString("tmpID")});
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}

		} else {
			// An exception can carry a null message, and that case becomes Unknown Error.
			if (errMsg != null)
				System.out.println(errMsg);
			else {
				errMsg = "Unknown Error";
			}
			
			System.out.println(errMsg);
			// The flag lives on the HttpReq object, so httpError fires at most once for each
			// request object.
			if (!newReq.getUserWarned()) {
				newReq.setUserWarned(true);
				if (newReq.getCallback() != null) {
					newReq.getCallback().httpError(errMsg);
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths, which resolve . and .. and symbolic links, after adding a trailing
	 * separator to the base. Because of the separator, /a/bc does not count as inside /a/b.
	 */
	private static boolean isInsideDir(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.startsWith(basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator);
	}

	/**
	 * Reads the image's caption and formatted dateTaken for the notification text. If the row is
	 * missing or the query fails, the notification still shows, with empty text.
	 */
	private void notifyImgSend(SQLiteDatabase db,String frmID,String rowid){
		Cursor c = null;
		String caption="";
		String dateTaken="";
		try {
			c = db
					.rawQuery(
							"select caption,imgData,strftime('%d/%m/%Y %H:%M:%S', dateTaken),receivedDate, rowid, formID,quID from formImgs where rowid=? and formID=?",
							new String[] { rowid, frmID });
			Log.v("FormList:", "current form count=" + c.getCount());
			DatabaseUtils.dumpCursor(c);
			if (c.getCount() > 0) {
				c.moveToPosition(0);
				caption = c.getString(0);
				dateTaken = c.getString(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		PFNotification.showNotification("Image Successfully Sent",
				 caption			 
				 + " " + dateTaken, context);		
	}
	
	/**
	 * Reads the form's name and the date it was added for the notification text. If the lookup
	 * fails, the notification still shows, with empty text.
	 */
	private void notifyFormSend(SQLiteDatabase db,String formID){
		Cursor c = null;
		String fName="";
		String dateadded="";
		try {
			c = db
					.rawQuery(
							"select id, fsl.formID,formName, dateadded from formsendlog as fsl where fsl.formID=?",
							new String[] { formID });
			Log.v("FormList:", "current form count=" + c.getCount());
			DatabaseUtils.dumpCursor(c);
			if (c.getCount() > 0) {
				c.moveToPosition(0);
				fName = c.getString(2);
				dateadded = c.getString(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		PFNotification.showNotification("Form Successfully Sent",
				 fName			 
				 + " " + dateadded, context);		
	}
	
	/**
	 * Each resource is closed on its own, so a failure on one stream does not stop the others. The
	 * fields are set to null afterwards, so a second call does nothing.
	 */
	private void closeConnections() {
		System.out.println("closing connections");
		try {
			if (dos != null) {
				dos.close();
				dos = null;
			}
		} catch (IOException e) {
		}

		try {
			if (dis != null) {
				dis.close();
				dis = null;
			}
		} catch (IOException e) {
		}

		if (hc != null) {
			hc.disconnect();
			hc = null;
		}

	}
	
	/**
	 * Uploads each image of a form that has no receivedDate yet, one multipart post at a time on
	 * the calling thread, without going through the queue. Each success stamps receivedDate and
	 * shows a notification. A failure is logged, and the next image is tried.
	 */
	public void sendFormImgs(final String formID) {
		if(isNetworkAvailable()){
			Cursor imgCur = null;
			try {
				imgCur = AltaRix.sql.getDB()
						.rawQuery(
								"select caption, imgData,strftime('%d/%m/%Y %H:%M:%S', dateTaken),receivedDate, rowid, formID,quID, lat,lng from formImgs where formID=?  and (receivedDate='' or receivedDate is null)",
								new String[] { formID });
	
				if (imgCur.getCount() > 0) {
					imgCur.moveToPosition(0);
					while (!imgCur.isAfterLast()) {
						HashMap<String, String> hm = new HashMap<String, String>();
						// Each upload gets a new UUID as tmpID, and the timestamp is URL-encoded
						// before it is sent.
						hm.put("tmpID", UUID.randomUUID().toString());
						hm.put("ts", URLEncoder.encode(MainActivity
								.getDateString(), "UTF-8"));
						hm.put("imgID", imgCur.getString(4));
						hm.put("tags", "");
						hm.put("caption", imgCur.getString(0));
						hm.put("debug", "0");
						hm.put("internalFormID", imgCur.getString(5));
						hm.put("quID", imgCur.getString(6));
						hm.put("lat", imgCur.getString(7));
						hm.put("lng", imgCur.getString(8));
	
						HashMap<String, String> hmFiles = new HashMap<String, String>();
						// The imgData column is passed as both fileuri and filepath.
						hmFiles.put("fileuri", imgCur.getString(1));
						hmFiles.put("filepath", imgCur.getString(1));
						try {
		
							String serverUrl = getServerAddr() + "/image.phtml";
	
							String response = new HTTPFileUpload(context,
									serverUrl, hm).Send_Now(hmFiles);
	
							HttpResParser hpp = new HttpResParser(response);
							String status = hpp.getNextLine();
							if (status.equals("full_upload_success")) {
								try {
									SQLiteDatabase db = AltaRix.sql.getDB();
	
									ContentValues formImgRow = new ContentValues();
	
									formImgRow.put("receivedDate", MainActivity
											.getDateString());
									String frmID = hpp.getNextLine();
									String rowid = hpp.getNextLine();
									System.out
											.println("Image update:"
													+ formImgRow.valueSet());
									System.out.println("formID=" + frmID
											+ " and rowid=" + rowid);
	
									db.update("formImgs", formImgRow,
											"formID=? and rowid=?",
											new String[] { formID, rowid });
	
									PFNotification.showNotification(
											"Image Successfully Sent",
											hm.get("caption") + " "
													+ imgCur.getString(2), context);
	
								} catch (Exception e1) {
	
								} finally {
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
	
						imgCur.moveToNext();
					}
					if(imgCur!=null)
						imgCur.close();
				}
			} catch (SQLiteException se) {
				se.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError oe) {
				oe.printStackTrace();
			} finally {
				if (imgCur != null && !imgCur.isClosed())
					imgCur.close();
			}
		}

	}

	public static String getBoundaryString() {
		return boundary;
	}

	public String getBoundary() {
		return boundary;
	}

	/**
	 * Returns the live list, not a copy. This method locks on this object, not on the list that
	 * storeRequests locks.
	 */
	public synchronized ArrayList<HttpReq> getRequests() {
		return alHttpReq;
	}

	public void pause() {
		paused = true;
	}

	public void restart() {
		paused = false;
	}

	public String getServerAddr() {
		return serverAddr;
	}


	/**
	 * Returns true as soon as any network reports CONNECTED. A missing connectivity service or any
	 * exception gives false.
	 */
	public boolean isNetworkAvailable() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				Log.v("isNetworkAvailable:", "false");
				return false;
			}
	
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					Log.v("isNetworkAvailable:", info[i].getTypeName() + "="
							+ info[i].getState());
	
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			} else
				Log.v("isNetworkAvailable:", "info=null");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		
	}

	/**
	 * Inserts the request as a row and maps the new row id to its callback. Survey and login get
	 * reqOrder 0, so they are sent before all others, which get 1. Exceptions are caught and
	 * ignored.
	 */
	public void storeReq(HttpReq httpReq) {
		try{
			SQLiteDatabase db = AltaRix.sql.getDB();
	
			ContentValues kv = new ContentValues();
			kv.put("url", httpReq.getUrl());
			kv.put("method", httpReq.getMethod());
			kv.put("title", httpReq.getTitle());
	
			kv.put("data", httpReq.getData());
			kv.put("extraData", httpReq.getExtraData());
			kv.put("store", httpReq.getStoreInQueue());
			if (httpReq.getTitle().equals("Survey")
					|| httpReq.getTitle().equals("login"))
				kv.put("reqOrder", 0);
			else
				kv.put("reqOrder", 1);
			// insert returns -1 on failure, and in that case the callback is stored under -1.
			callbacks.put(db.insert("requests", null, kv), httpReq.getCallback());
			queueThread.interrupt();
		}catch(Exception o){
			
		}finally{
			
		}
	}

	/**
	 * Picks the oldest row with fewer than 10 attempts, ordered by reqOrder first and then by
	 * datestamp. Its retryCnt is raised before sending, so a row is tried at most 10 times. After
	 * that the row stays in the table but is never selected again. Returns null when no row
	 * qualifies or the query fails.
	 */
	public HttpReq resurrectTopRequest() {
		Cursor reqCur = null;
		HttpReq httpReq = null;
		try {
			SQLiteDatabase db = AltaRix.sql.getDB();
			reqCur = db
					.rawQuery(
							"select url,data, method, title, id,retryCnt,extraData from requests where retryCnt<10 order by reqOrder,datestamp",
							null);
			Log.v("resurrectTopRequest:",
					"request count=" + reqCur.getCount());

			// get the stored data
			if (reqCur.getCount() > 0) {
				reqCur.moveToPosition(0);
				ContentValues cv = new ContentValues();
				cv.put("retryCnt", reqCur.getInt(5) + 1);

				Log.v("RETRYCNT", cv.toString());
				db.update("requests", cv, "id=?",
						new String[] { Integer.toString(reqCur.getInt(4)) });
				httpReq = new HttpReq(reqCur.getString(0),
						reqCur.getBlob(1), reqCur.getString(2),
						reqCur.getString(3), true, callbacks.get(reqCur.getLong(4)), getBoundary(),
						cookieStr);
				httpReq.setData(reqCur.getBlob(1));
				httpReq.setExtraData(reqCur.getString(6));
				// Records the row id so the send methods can delete this row after a success.
				currentRequestID = reqCur.getLong(4);
			}
			if (reqCur != null && !reqCur.isClosed())
				reqCur.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reqCur != null && !reqCur.isClosed())
				reqCur.close();
		}
		return httpReq;
	}
	
	
	/**
	 * Pauses the worker, copies every stored row into alHttpReq in datestamp order, clears the
	 * table, then resumes the worker. Callbacks, retry counts and extraData are not carried over.
	 * A later storeRequests call writes the requests back as new rows.
	 */
	public void resurrectRequests() {
		pause();
		SQLiteDatabase db = AltaRix.sql.getDB();
		Cursor reqCur = db
				.rawQuery(
						"select url,data, method, title from requests order by datestamp",
						null);
		Log.v("FormList:", "current form count=" + reqCur.getCount());

		// get the stored data
		if (reqCur.getCount() > 0) {
			reqCur.moveToPosition(0);
			while (!reqCur.isAfterLast()) {
				Log.v("ressurect data", new String(reqCur.getBlob(1)));
				HttpReq httpReq = new HttpReq(reqCur.getString(0),
						reqCur.getBlob(1), reqCur.getString(2),
						reqCur.getString(3), true, null, getBoundary(),
						cookieStr);
				alHttpReq.add(httpReq);
				reqCur.moveToNext();
			}
		}
		// clear the tables
		reqCur.close();
		db.delete("requests", "", null);
		restart();
	}
}
