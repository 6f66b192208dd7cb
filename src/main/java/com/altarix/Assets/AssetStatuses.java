/*
 * Stores the statuses of each asset type received from the server and lists them for selection.
 * parse replaces every status of one asset type with the given array. getAssetStatuses reads them
 * back in listIndex order, headed by a No Status entry with id "0".
 */
package com.altarix.Assets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altarix.AltaRix;
import com.altarix.models.Assets.AssetStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetStatuses {
	
	
	public ArrayList<AssetStatus> getAssetStatuses(int assetTypeID){
		Cursor cur =null;
		ArrayList<AssetStatus> list = new ArrayList<AssetStatus>(); 
		try{
			StringBuilder sql = new StringBuilder();
	    	sql.append("1==1 ");
			// A negative assetTypeID drops the filter and returns the statuses of every type.
			if(assetTypeID>=0){
				sql.append(" and assetTypeID=" + assetTypeID);
			}
			
			SQLiteDatabase db = AltaRix.sql.getDB();
			
			 cur = db.rawQuery("select ID,assetTypeID, name, colour from asset_status where " + sql.toString() +
					 			" order by listIndex",null);
			 Log.v("getAssetTypes:","current count="+cur.getCount());
			 // The No Status entry is added before the rows are read, so it is returned even when
			 // no rows match.
			 AssetStatus obj = new AssetStatus();
			 obj.setId("0");
			 obj.setName("No Status");
			 list.add(obj);
			if(cur.getCount()>0){
				 cur.moveToFirst();
				 
				 while (cur.isAfterLast() == false) {
					obj = new AssetStatus();
					obj.setId(cur.getString(0));
					obj.setName(cur.getString(2));
					obj.setColour(cur.getString(3));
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
	
	public void parse(int assetTypeID, JSONArray data){
		try{
			SQLiteDatabase db =AltaRix.sql.getDB();
			
			// Only this type's rows are cleared first, so each type's list is rebuilt without
			// touching the others.
			db.delete("asset_status", "assetTypeID="+ assetTypeID, null);
			
			if(data.length()>0) {
				 int count = data.length();
			   	for(int i=0;i<count;i++){
						JSONObject d =data.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("assetTypeID",assetTypeID);
						values.put("id", d.getString("id"));
						values.put("name",d.getString("name"));
						values.put("listIndex", d.getString("listIndex"));
						// The JSON key is color while the column is colour.
						values.put("colour", d.getString("color"));
						db.insert("asset_status", null, values);
				}
			}
				
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
