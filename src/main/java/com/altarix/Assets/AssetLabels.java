/*
 * Keeps the local asset_labels table in step with server data and reads it back as a map. parse
 * clears the table and refills it from a JSON object whose values each carry fieldID, name and
 * defaultVal. getAssetLabels then loads every row keyed by fieldID. Failures are printed rather
 * than thrown, so a failed read returns an empty or partly filled map.
 */
package com.altarix.Assets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altarix.AltaRix;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetLabels {

	
	public HashMap<String,AssetLabel> getAssetLabels(){
		Cursor cur =null;
		HashMap<String,AssetLabel> list = new HashMap<String,AssetLabel>(); 
		try{
			String sql = "select fieldID,label,defaultVal from asset_labels ";
	    	
	    	
			SQLiteDatabase db = AltaRix.sql.getDB();
			 cur = db.rawQuery(sql,null);
			 Log.v("getAssetTypes:","current count="+cur.getCount());
			if(cur.getCount()>0){
				 cur.moveToFirst();
				 AssetLabel obj = new AssetLabel();
				 while (cur.isAfterLast() == false) {
					obj = new AssetLabel();
					obj.setFieldID(cur.getString(0));
					obj.setLabel(cur.getString(1));
					obj.setDefaultVal(cur.getString(2));					
					// Rows that share a fieldID collapse to the last one read.
					list.put(obj.getFieldID(), obj);
					cur.moveToNext();
				}
			}
			
			if (cur!=null&&!cur.isClosed())cur.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return list;
	}
	public void parse(JSONObject jsonObj){
		try{
			SQLiteDatabase db =AltaRix.sql.getDB();
			
			db.delete("asset_labels", "", null);

			Iterator<String> jIterator = jsonObj.keys();     
			while (jIterator.hasNext()) {
				String id = jIterator.next();
				try {
					// A value that isn't an object, or lacks any of the three fields, is skipped
					// silently and the loop goes on.
					JSONObject e = jsonObj.getJSONObject(id);
					ContentValues values = new ContentValues();
					values.put("fieldID", e.getString("fieldID"));
					values.put("label",e.getString("name"));
					values.put("defaultVal",e.getString("defaultVal"));
					db.replace("asset_labels", null, values);
					
				} catch (JSONException e) {
					
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	
}
