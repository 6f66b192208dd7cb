/*
 * Keeps a local SQLite copy of lookup data and reads form headers from the same database.
 * fetchLookups posts the session cookie and the requested lookup IDs to the server's getLookups
 * endpoint through a synchronous client, so the response is handled on the calling thread before
 * the call returns. A "lookups" object in the reply goes to parseLookups, which replaces the whole
 * lookups table with one row per key. getForms lists forms joined to their projects, optionally
 * filtered by project name, sorted by form name.
 */
package com.altarix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.altarix.models.FormHdr;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Lookups {
	public void parseLookups(JSONObject lookups){
		if ( lookups == null )
			return;
		try {
			SQLiteDatabase db = AltaRix.sql.getWritableDatabase();
			// Every old row is deleted before any insert, so the table ends up holding only keys
			// from this reply, or only the keys that inserted if some fail.
			db.execSQL( "delete from lookups" );
			
			Iterator<?> keys = lookups.keys();
		    while( keys.hasNext() ){	    	
		        String lookupID = (String) keys.next();
		        // A failure on one key is logged and skipped; the remaining keys are still
		        // inserted.
		        try {
					// Non-string values such as nested objects are stored as their JSON text, so
					// readers must parse the data column themselves.
					String values = lookups.getString(lookupID);
					
					ContentValues lookup = new ContentValues();
					lookup.put("lookupID", lookupID );
					lookup.put( "data", values );
					
					db.insert( "lookups", null, lookup);
				}catch ( Exception e ) {
					Log.e("Lookups", e.getMessage() );
				}
		    	       
		    }
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public void fetchLookups(Context context, String lookupIDs){
		try {
			String URL = AltaRix.httpComms.getServerAddr();

			// The synchronous client blocks until the request and its handler finish.
			AsyncHttpClient client = new SyncHttpClient();
			
			Log.v("ONLINE", "getting " + URL );
			
			
			
			RequestParams post = new RequestParams();
			post.put( "SESSID", AltaRix.httpComms.getCookie() );
			post.put( "lookupIDs", lookupIDs );
			
			client.post(URL + "/getLookups.phtml", post, new AsyncHttpResponseHandler() {
	
				@Override
				public void onStart() {
				}
	
				@Override
				public void onFinish() {
					super.onFinish();
				}
	
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {					
	
						String response = new String(responseBody);
						Log.v("ONLINE RESPONSE", response );
						
						JSONObject result = new JSONObject( new String(responseBody));
						// A reply without "lookups" never reaches parseLookups, so the stored
						// table stays as it was; the same holds for a parse error or a failed
						// request.
						if ( result.has( "lookups" ) ) {
							JSONObject lookups = result.getJSONObject("lookups");
							parseLookups(lookups);	
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.v("ONLINE", "Unable to retrieve tasks and forms ");
					error.printStackTrace();
				}
	
				@Override
				public void onRetry(int retryNo) {
					// Request was retried
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public ArrayList<FormHdr> getForms( String projectName ){
		ArrayList<FormHdr> out = new ArrayList<FormHdr>();		
		Cursor cursor=null;
		try {
			String query = "";
			// A null projectName throws here; the catch below then returns the empty list.
			if ( !projectName.equals( "" ) ) {
				// The where clause on p.projectName drops forms with no matching project, so only
				// forms linked to that project come back.
				query += "select f.id,formName,f.formID,pf.projectID from forms as f " +
					"left join project_forms as pf on f.formID=pf.formID " +
					"left join projects as p on pf.projectID=p.projectID " +
					"where p.projectName=" + DatabaseUtils.sqlEscapeString(projectName) + " ";
			} else {
				// Unfiltered, a form linked to two projects yields two rows, and an unlinked form
				// yields one row with a null projectID.
				query += "select f.id,formName,f.formID,pf.projectID from forms as f " +
					"left join project_forms as pf on f.formID=pf.formID " +
					"left join projects as p on pf.projectID=p.projectID ";
			}
							
			
			query += "order by formName";
			cursor = AltaRix.sql.getDB().rawQuery( query, null );
			if ( cursor.getCount() > 0 ) {                        
				cursor.moveToPosition(0);
		        while ( !cursor.isAfterLast() ) {
		            FormHdr row = new FormHdr();

		            // Column 0 is f.id, 1 is formName, 2 is f.formID and 3 is pf.projectID.
		            row.setId(cursor.getString(2));
		            row.setProjectID(cursor.getString(3));
		            // This holds the argument, not the joined project's name, so unfiltered rows
		            // get the empty string.
		            row.setProjectName(projectName);
		            row.setTitle( cursor.getString(1));
		            
		            out.add( row );
		            cursor.moveToNext();
		        }
		    }
			
			
		} catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        // The finally block closes the cursor even when reading throws.
	        if ( cursor!=null && !cursor.isClosed() ) {
	            cursor.close();
	        }
	    }		
		
		return out;
	}
}
