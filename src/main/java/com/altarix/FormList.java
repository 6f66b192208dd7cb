/*
 * Shows the forms stored on the device as a swipeable pager with one page per project, and
 * downloads fresh forms from the server. getForms reads the distinct project names from the local
 * SQLite projects table into the static CONTENT array. FormAdapter takes its page count, titles
 * and fragments from that array. showForms rebuilds the current page as a list of form rows that
 * open FormViewer, then posts itself again 30 seconds later. downloadForms shows a progress dialog
 * and starts GetFormsAsyncTask, which POSTs to the server, stores the projects, forms, images and
 * lookups from the reply, and then restarts the activity.
 */
package com.altarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;
import com.altarix.Form.InlineImgs;
import com.altarix.models.FormHdr;
import com.melretix.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FormList extends AppCompatActivity implements HttpCallback, View.OnClickListener{
	/**
	 * Project names, one per pager page, shared by getForms, showForms and FormAdapter. It starts
	 * empty, so the adapter reports zero pages until getForms fills it.
	 */
	private static String[] CONTENT = new String[0];
	FragmentPagerAdapter adapter;
	ViewPager pager;
	TitlePageIndicator indicator;
	// periodically refreshes the form list of the current page
	Runnable runnable = new Runnable(){
		@Override
		public void run(){
			showForms();
		}
	};
	Dialog dialog;
	View []grpHdr;
	LinearLayout container;
	String newFormsVersion = "";

	/**
	 * Progress dialog for a download. Null means no dialog is up: downloadForms checks this before
	 * making one, and code that dismisses it sets it back to null.
	 */
	private ProgressDialog pd = null;
	/**
	 * Latest download task. The progress dialog's cancel listener calls cancel(true) on whatever
	 * task this field holds.
	 */
	private GetFormsAsyncTask getFormsAsyncTask;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final private int GET_SAVED_FORM=1;
	final private int SEARCH_FORMS=2;

	/**
	 * Created along with the activity, so the runnable it posts runs on the thread that built the
	 * activity.
	 */
	Handler handler = new Handler();
	/**
	 * Page the user last selected, written only by the indicator's listener. showForms and
	 * onKeyDown use it to find the fragment to act on.
	 */
	private int iCurrentPage=0;
	
	
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_tabs);
		ExceptionHandler.register(this, "https://system.formsvendor.example/phone1_6/trace.phtml");
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
		// getForms must run before the adapter is attached, so CONTENT already holds the page
		// names when the pager first asks for the count and titles.
		getForms();
		
		adapter = new FormAdapter(getSupportFragmentManager());

		pager = findViewById(R.id.pager);
		pager.setAdapter(adapter);

		indicator = findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// The listener is set on the indicator rather than the pager, because once setViewPager is
		// called the indicator takes the pager's listener and forwards page events.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				iCurrentPage = position;
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	/**
	 * Rebuilds CONTENT from the project names in alphabetical order with duplicates dropped. For
	 * example, rows "Beta", "Alpha", "Alpha" give {"Alpha","Beta"}. On an exception the trace is
	 * printed and CONTENT keeps its old value. The cursor is closed in finally either way.
	 */
	protected void getForms(){
		Cursor cursor=null;
		try{
			cursor = AltaRix.sql.getDB().rawQuery("select distinct projectName from projects order by projectName", null);
			Log.v("FormList:", "current form count="+cursor.getCount());
			if (cursor.getCount()>0){
				int i=0;
				CONTENT = new String[cursor.getCount()];
				// A separate counter i moves along with the cursor, so the array is filled in the
				// order the query returns rows.
				for(cursor.moveToPosition(0); !cursor.isAfterLast(); cursor.moveToNext()){
					CONTENT[i] = cursor.getString(0);
					i++;
				}
			}else{
				// With no stored projects, a single placeholder page is used, so the pager still
				// has one title to show.
				CONTENT = new String[1];
				CONTENT[0]="No Forms";
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
			setPager();
		}
	}
	/**
	 * The HttpReq is built only for its data payload; the actual POST is made by
	 * GetFormsAsyncTask. The progress dialog is created only while pd is null, and
	 * GetFormsAsyncTask clears it once the request has ended.
	 */
	public void downloadForms(){
		Log.v("FormList", "getting Forms");
		// Without a network only a toast is shown: no task starts and pd is left as it was.
		if (AltaRix.httpComms.isNetworkAvailable()){
			HttpReq req = new HttpReq("getAppts.phtml",
					"".getBytes(),
					"GET", "Forms", false, this, "---------------------------43d54a8783c",
					AltaRix.httpComms.getCookie(), null);
			if (pd == null){
				pd = new ProgressDialog(this, R.style.DialogOrange);
				pd.setTitle("Retrieving Forms");
				pd.setMessage("Please wait ...");
				pd.show();
				// Back cancels the dialog and fires the listener below; touches outside the dialog
				// do not.
				pd.setCancelable(true);
				pd.setCanceledOnTouchOutside(false);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	runOnUiThread(new Runnable(){
	                		public void run(){
	        					// cancel(true) can interrupt the task's thread while it is blocked
	        					// on the network. The task's finally block then sees isCancelled.
	        					getFormsAsyncTask.cancel(true);
	        					Toast.makeText(getApplication().getBaseContext(), "Download of forms cancelled", Toast.LENGTH_SHORT).show();
	                		}
	                	});
	                }
	            });
				pd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			}
			
			// A new task is made for each download, because an AsyncTask instance can execute only
			// once.
			getFormsAsyncTask = new GetFormsAsyncTask();
			getFormsAsyncTask.execute(new String(req.getData()));
		}else{
			Toast.makeText(this, "Cannot download forms.  No network connection ", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Redraws the list of forms on the current page. If iCurrentPage is outside CONTENT the redraw
	 * is skipped, but the indicator is still refreshed and the next run is still posted. CONTENT
	 * is reloaded first, so projects stored since the last run show up as pages. For example, with
	 * CONTENT {"Alpha","Beta"} and page 1, the rows come from forms.getForms("Beta").
	 */
	private void showForms(){
		int i;
		System.out.println("iCurrentPage="+iCurrentPage);
		
		if (iCurrentPage>=0 && iCurrentPage<CONTENT.length){

			getForms();

			// instantiateItem returns the fragment already attached at that position, or creates
			// one through getItem. Its view may not exist yet, which is the null case handled
			// below.
			FormFragment fragment= ((FormFragment) adapter.instantiateItem(pager, iCurrentPage));
			Log.v("ApptList", fragment.getTag()+":"+ fragment.getId());
			ViewGroup v=(ViewGroup) fragment.getView();
			if (v!=null){
				// The previous list is removed first, so repeated refreshes replace the rows
				// instead of stacking copies.
				v.removeAllViews();
				ScrollView scroll= new ScrollView(this);
				ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				scroll.setLayoutParams(vp);
				
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				vp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				ll.setLayoutParams(vp);
				ll.setGravity(Gravity.TOP);
	
				scroll.addView(ll);
				
				Forms forms = new Forms();
				ArrayList<FormHdr> projectForms=forms.getForms(CONTENT[iCurrentPage]);
				for(i=0; i < projectForms.size(); i++){
					FormHdr row=projectForms.get(i);
					RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.formlistitem, container, false);
					// The row's view id is the numeric form id, which the click listener sends as
					// formID. parseInt throws NumberFormatException if row.getId() is not a
					// decimal integer.
					rl.setId(Integer.parseInt(row.getId()));
					rl.setTag(row);
					rl.setClickable(true);
					rl.setOnClickListener( new View.OnClickListener(){
						@Override public void onClick(View v){
							Intent intent = new Intent(FormList.this, FormViewer.class);
							intent.putExtra("formID", v.getId());
							// These are the same three extras that onClick below sends: an empty
							// remoteFormData and savedFormID 0.
							intent.putExtra("remoteFormData", "");
							intent.putExtra("savedFormID", 0);
							startActivity(intent);
						}
					});
					TextView tvTitle = rl.findViewById(R.id.tvApptJobDwelling);
					tvTitle.setText(row.getTitle());
					ll.addView(rl);
				}
				v.addView(scroll);
				// This is called after every row has been added, so the new views are already
				// inside v.
				FormattingHelper.setFontSize(v);
			}else{
				Log.v("ApptList", "fragment view is null ");
			}
		}
		if (iCurrentPage>CONTENT.length)
			indicator.setCurrentItem(0);
		// Redraws the page titles, which can change after getForms reloads CONTENT.
		indicator.notifyDataSetChanged();
		// Each call posts runnable once, and runnable calls showForms again. Once started, the
		// page is therefore rebuilt about every 30 seconds.
		handler.postDelayed(runnable, 30000);
   	}
	@Override
	public void processHttp(String tag, String response) {
		AltaRix global=(AltaRix) getApplicationContext();
		HttpResParser resp= new HttpResParser(response);
		Forms forms = new Forms();
		forms.parseForms(global, resp);
		
		runOnUiThread(new Runnable(){
    		public void run(){
				Intent intent = getIntent();
				// finish comes before startActivity with the same intent. The fresh instance runs
				// onCreate, and so getForms, again.
				finish();
				startActivity(intent);
			}
		});
		newFormsVersion="0";
		
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
	@Override
	public void httpError(String error) {
		// Errors are only logged here. The download task dismisses the progress dialog in its own
		// finally block.
		Log.v("Form List: error", error);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.formlistmenu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Saved forms and search return a result, which onActivityResult handles. The log screen
	    // is started without waiting for one.
	    switch (item.getItemId()) {
	        case R.id.formList_savedforms:
	        	startActivityForResult(new Intent(FormList.this, SavedForms.class), GET_SAVED_FORM);
	            return true;
	        case R.id.formList_search:
	        	startActivityForResult(new Intent(FormList.this, SearchForms.class), SEARCH_FORMS);
	        	return true;
	        case R.id.formList_sendlog:
	        	startActivity(new Intent(FormList.this, SendLog.class));
	            return true;
	        case R.id.formListMenu_close:
		    	finish();
	        	return true;
	        case R.id.formListMenu_download:
	        	downloadForms();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) { 
		case GET_SAVED_FORM:
	        // If the request went well (OK) and the request was GET_SAVED_FORM
	        if (resultCode == Activity.RESULT_OK) {
	        	
	            // Defaults to 0 when the child did not set the extra.
	            int formID=data.getIntExtra("savedFormID", 0);
	            Intent intent  = new Intent(this, FormViewer.class);
	    		intent.putExtra("formID", formID);
	    		intent.putExtra("savedFormID", formID);
	    		startActivity(intent);
	         }
			break;
		case SEARCH_FORMS:
	        // If the request went well (OK) and the request was SEARCH_FORMS
	        if (resultCode == Activity.RESULT_OK) {
	            String formData=data.getStringExtra("formData");
	            Intent intent  = new Intent(this, FormViewer.class);
	    		intent.putExtra("remoteFormData", formData);
	    		intent.putExtra("savedFormID", 0);
	    		startActivity(intent);
	         }
	    }
	}
	@Override
    public void onClick(View v){
    	Log.v("FOrmList", "select form id:"+v.getId());
		Intent intent  = new Intent(this, FormViewer.class);
		intent.putExtra("formID", v.getId());
		intent.putExtra("remoteFormData", "");
		intent.putExtra("savedFormID", 0);
		startActivity(intent);
   }

	/**
	 * A TimerTask runs on the timer's own thread, so it moves to the UI thread before showForms
	 * touches any views.
	 */
	private class UpdateForms extends TimerTask {
	    public void run() {
	    	runOnUiThread(new Runnable(){
				public void run() {
	    		Log.v("UpdateJobs", "refreshing jobs list");
	    		showForms();
				}
	    	});
	    }
	}
    /**
     * Shows or hides one section. The tag "imgN" is cut with substring(3) to give N. The code then
     * finds the layout tagged "llN" in container, flips it between GONE and VISIBLE, and swaps the
     * image tagged "imgN" between collapse and expand. For example, tag "img12" targets "ll12".
     * Nothing happens if the layout is not found.
     */
    public void imageOnClick(View v){
    	Log.v("imgOnclick", (String) v.getTag());
    	String id=((String)v.getTag()).substring(3);
        Log.v("imgOnclick", "id: "+id);
		LinearLayout ll = (LinearLayout)container.findViewWithTag("ll"+id);
		if (ll!=null){
			if (ll.getVisibility()==LinearLayout.GONE){
				ll.setVisibility(LinearLayout.VISIBLE);
		        ((ImageView)container.findViewWithTag("img"+id)).setImageResource(R.drawable.collapse);
			}else{
				ll.setVisibility(LinearLayout.GONE);
		        ((ImageView)container.findViewWithTag("img"+id)).setImageResource(R.drawable.expand);
			}
	    }
    }
	
	/**
	 * Does the whole download in doInBackground and always returns null, so the Double result is
	 * never used. The connection and streams are kept in fields so that onCancelled can close them
	 * too.
	 */
	private class GetFormsAsyncTask extends AsyncTask<String, Integer, Double>{

		InputStream is = null;
		HttpURLConnection hc = null;
		OutputStream os = null;
		
		/**
		 * The POST body is req[0]. A 200 reply is read in full and decrypted with AES; if
		 * decryption throws, the raw text becomes the response. Any other status sets error to
		 * "code:message", for example "500:Internal Server Error".
		 */
		protected Double doInBackground(String... req) {
			String response="";
			String error="";
    		StringBuffer retval=new StringBuffer();
			int t=0;
			int responseCode;
		
			String body=req[0];
			HttpComms httpComms=AltaRix.httpComms;
		
		    try {
		    	Log.v("URL", httpComms.getServerAddr());
		    	URL url= new URL(httpComms.getServerAddr()+"getForms.phtml");
		    	// HttpsURLConnection extends HttpURLConnection, so both branches leave hc with the
		    	// same type for the calls that follow.
		    	if (url.getProtocol().toLowerCase().equals("https")) {
		    	    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
		    	    hc = https;
		    	} else {
		    	    hc = (HttpURLConnection) url.openConnection();
		    	}
		    	hc.setRequestMethod("POST"); 
		    	// Allows 15 seconds to connect and 30 seconds per read. A timeout lands in the
		    	// SocketTimeoutException catch, which comes before the broader IOException catch.
		    	hc.setConnectTimeout(15000);
		    	hc.setReadTimeout(30000);
		    	hc.setDoOutput(true);
		    	hc.setRequestProperty("User-Agent", "pro-Forms Android");
		    	hc.setRequestProperty("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>"); 
		    	hc.setRequestProperty("Accept", "*/*");  
		    	AES aes=new AES();
		    	// The length is counted with the same default-charset getBytes that the write
		    	// below uses, so the header matches the bytes sent.
		    	hc.setRequestProperty("Content-Length", Integer.toString(body.getBytes().length)); 
		    	hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				os =  hc.getOutputStream();
				os.write(body.getBytes());
				os.close();
		        responseCode=hc.getResponseCode();
		        if (responseCode==HttpURLConnection.HTTP_OK){
					is=hc.getInputStream();
					// The reply is UTF-8 text, decoded one char at a time.
					InputStreamReader reader = new InputStreamReader(is, "UTF-8");
					while ((t = reader.read()) != -1) {
						retval.append((char) t);  
					}
					is.close();
					System.out.println(retval.toString());
					// An empty body sets error, so the finally block reports a failure even if
					// decryption then returns something.
					if (!(retval.length()>0))
						error="Empty response from server";
					try{
						response = aes.decrypt(retval.toString());
						Log.v("Unencrypted",response);
					}catch(Exception ex){
						ex.printStackTrace();
						response = retval.toString();
					}
		        }else{
		        	error=Integer.toString(responseCode);
		        	error+=":" + hc.getResponseMessage();
		        }
			} catch (MalformedURLException e) {
				e.printStackTrace();
				error="MalformedURLException: " + e.getMessage() ;
			} catch (SocketTimeoutException e) {
				error="Socket Timeout";
				System.out.println(error + "::");
			} catch (IOException e) {
				error="IOException: " + e.getMessage() ;
				e.printStackTrace();
			} finally {
				if (hc != null) {
					hc.disconnect();
					hc = null;
				}
				try {
					if (is != null) {
						is.close();
						is = null;
					}
				} catch (IOException e) {
				}
				try {
					if (os != null) {
						os.close();
						os = null;
					}
				} catch (IOException e) {
				}
				// This runs inside finally on the background thread, so exactly one of the two
				// callbacks runs for every request, including after the exceptions caught above.
				// Only an empty error string counts as success; a cancelled download is not stored.
				if (isCancelled())
					error = "Cancelled";
				if (error.equals(""))
					processHttp("Login", response);
				else
					httpError(error);
				// pd is cleared here as well, so the next downloadForms builds a new dialog
				// whether the download worked or not.
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			}
			return null;
		}
	    /**
	     * Left empty, because all handling of the result is done in doInBackground's finally
	     * block.
	     */
	    protected void onPostExecute(Double result){

	    }
	    protected void onProgressUpdate(Integer... progress) {
	    }
	    /**
	     * Closes the same connection and streams as the finally block, setting each to null so it
	     * is not closed twice.
	     */
	    protected void onCancelled(String reason){
			if (hc != null) {
				hc.disconnect();
				hc = null;
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
			}
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (IOException e) {
			}
	    }
		/**
		 * Runs on the background thread; only the dialog below is posted to the UI thread.
		 * "projects" (an object) and "forms" (a string) are required; if either is absent or a
		 * project is malformed, the JSONException skips the remaining parsing and goes to httpError
		 * instead of the success dialog.
		 */
		public void processHttp(String tag, String response) {
			AltaRix global=(AltaRix) getApplicationContext();
			
			try {
				JSONObject mainOb = new JSONObject(response);
				// process projects associated to user
				SQLiteDatabase db=AltaRix.sql.getDB();
				Projects pr=new Projects();
				pr.parse(db, mainOb.getJSONObject("projects"));

				// process forms
				HttpResParser resp2= new HttpResParser(mainOb.getString("forms"));
				Forms forms = new Forms();
				forms.parseForms(global, resp2);

				try{  // inlineImgs, optional param
					if (mainOb.has("inlineImgs")){
						InlineImgs inlineImgs = new InlineImgs(FormList.this);
						inlineImgs.parse(mainOb.getJSONArray("inlineImgs"));
					}
				}catch(JSONException jex){	}

				try{  // lookups, optional param
					if (mainOb.has("lookups")){
						Lookups lookups = new Lookups();
						lookups.fetchLookups(((AltaRix) getApplicationContext()), mainOb.getString("lookups"));
					}
				}catch(JSONException jex){ }
				

			} catch (JSONException e) {
				e.printStackTrace();
				httpError(e.toString());
				return;
			}
			// This is reached only when the required projects and forms parsed without error.
			runOnUiThread(new Runnable(){
	    		public void run(){
	    			AlertDialog.Builder builder = new AlertDialog.Builder(FormList.this, R.style.AppCompatAlertDialogStyle);
			        builder.setTitle("Forms dowloaded");
				    builder.setMessage("Your forms have downloaded successfully")
				           .setCancelable(false)
				           .setPositiveButton("OK",
				        		    new DialogInterface.OnClickListener() {
				        		        // Restarting with the same intent rebuilds the pages from
				        		        // the freshly stored projects; the caller's wait for a
				        		        // picked form passes on to the new instance.
				        		        public void onClick(DialogInterface dialog, int id) {
				        					Intent intent = getIntent();
				        					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				        					startActivity(intent);
				        					finish();
				        		        }
				        		    });
				    builder.create().show();
				}
			});
		}
	}    
	
	/**
	 * The volume keys are consumed to make the text on the current page one step smaller or
	 * larger. All other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	    		FormFragment fragment= ((FormFragment) adapter.instantiateItem(pager, iCurrentPage));
    			Log.v("ApptList", fragment.getTag()+":"+ fragment.getId());
    			ViewGroup v=(ViewGroup) fragment.getView();
    	        FormattingHelper.updateFontSize(-1, v);
	            return true;
	        case KeyEvent.KEYCODE_VOLUME_UP:
	    		FormFragment fragment2= ((FormFragment) adapter.instantiateItem(pager, iCurrentPage));
    			Log.v("ApptList", fragment2.getTag()+":"+ fragment2.getId());
    			ViewGroup v2=(ViewGroup) fragment2.getView();
    	        FormattingHelper.updateFontSize(1, v2);
	            return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	/**
	 * Pages mirror CONTENT, and the modulo keeps the index inside the array. For example, position
	 * 3 with two names gives index 1. getCount equals the array length.
	 */
	class FormAdapter extends FragmentPagerAdapter {
		public FormAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			return FormFragment.newInstance(CONTENT[position % CONTENT.length]);
		}

		/**
		 * Builds the same fragment as getItem; FragmentPagerAdapter itself calls only getItem.
		 */
		public android.support.v4.app.Fragment setItem(int position) {
			return FormFragment.newInstance(CONTENT[position % CONTENT.length]);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are shown in upper case, for example "alpha" becomes "ALPHA".
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}
	
	private void setPager(){
	}
	
}
