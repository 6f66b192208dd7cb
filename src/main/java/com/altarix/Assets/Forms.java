/*
 * Maintains and reads the asset_forms links between asset types and forms. parse replaces the
 * links for one type with the formIDs from a JSON array. getForms lists the distinct forms linked
 * to a type, together with those linked to type '0', named through a join to the forms table.
 */
package com.altarix.Assets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altarix.AltaRix;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Forms {

	public Forms()
	{
	}
	
	
	/**
	 * Forms linked to type '0' are returned for every type alongside the type's own forms, ordered
	 * by name with duplicates removed.
	 */
	public ArrayList<Form> getForms(AssetType typ)
	{
		ArrayList<Form> forms = new ArrayList<Form>();
		try
		{
			String qry = "select distinct af.formID, f.formName from asset_forms as af left join forms as f on af.formID=f.formID where assetTypeID in('0',?) order by formName";
					
			Cursor result = AltaRix.sql.getDB().rawQuery(qry, new String[]{String.valueOf(typ.getId())});				
			Log.v("getAssetTypes:", "current count="+result.getCount());
			if(result.getCount()>0)
			{
				result.moveToFirst();
				while ( !result.isAfterLast() ) {
					Form f = new Form(result.getString(0), result.getString(1));			
								
					forms.add(f);
					result.moveToNext();
				}		
			}	
			if(!result.isClosed())result.close();

		}catch(Exception e){e.printStackTrace();}
		return forms;
	}
	
	
	public void parse(int typeID, JSONArray result)
	{
		try
		{
			SQLiteDatabase db= AltaRix.sql.getDB();
			
			// The old links for this type are deleted first, so an empty array leaves the type
			// with no forms.
			db.delete("asset_forms", "assetTypeID="+typeID, null);
			
			if(result.length()>0)
			{								
				int s = result.length();	
				for(int x=0;x<s;x++)
				{
				
					JSONObject a = result.getJSONObject(x);
					ContentValues map = new ContentValues();
					
					map.put("assetTypeID", typeID);
					map.put("formID", a.getString("formID"));
					
					db.insert("asset_forms", null, map);
				}
			}
		
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
