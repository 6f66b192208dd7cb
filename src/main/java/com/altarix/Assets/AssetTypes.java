/*
 * Syncs asset types from server data and lists them. parse clears asset_types, then stores each
 * key of the JSON object as an id with its name. In the same pass it hands that type's forms and
 * statuses arrays to Forms and AssetStatuses.
 */
package com.altarix.Assets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altarix.AltaRix;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetTypes {
	
	
	public ArrayList<AssetType> getAssetTypes(){
		Cursor cur =null;
		ArrayList<AssetType> list = new ArrayList<AssetType>(); 
		try{
			SQLiteDatabase db = AltaRix.sql.getDB();
			 // General sorts first, then the rest by name.
			 cur = db.rawQuery("select ID,name from asset_types order by case when name='General' then 1 else 2 end, name",null);
			 Log.v("getAssetTypes:","current count="+cur.getCount());
			if(cur.getCount()>0){
				 cur.moveToFirst();
				 // leading empty entry
				 AssetType obj = new AssetType();
				 list.add(obj);
				 while (cur.isAfterLast() == false) {
					obj = new AssetType();
					obj.setId(cur.getString(0));
					obj.setName(cur.getString(1));
					
					list.add(obj);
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
			
			db.delete("asset_types", "", null);

			Iterator<String> jIterator = jsonObj.keys();     
			while (jIterator.hasNext()) {
				String id = jIterator.next();
				try {
					JSONObject e = jsonObj.getJSONObject(id);
					ContentValues values = new ContentValues();
					values.put("id", id);
					values.put("name",e.getString("name"));
					long l = db.replace("asset_types", null, values);
					// replace returns -1 on failure, and then forms and statuses are skipped. A
					// missing forms or statuses array is swallowed by the inner catch. A
					// non-numeric key throws past that catch and ends the whole loop.
					if(l>-1){
						new Forms().parse(Integer.parseInt(id), e.getJSONArray("forms"));
						new AssetStatuses().parse(Integer.parseInt(id), e.getJSONArray("statuses"));
					}
					
				} catch (JSONException e) {
					
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	
}
