/*
 * Searches locally stored asset locations and syncs them from server data. search builds a
 * parameterised WHERE clause from optional customer, site and text filters. It joins locations to
 * sites and customers and maps each row to an AssetLocation, with a Customer and Site attached
 * when a site is set. parse upserts each received location, matched on its uuid stored in tmpID,
 * then deletes any local location whose tmpID was not in the batch. The id that search returns is
 * that tmpID, not the stored id column.
 */
package com.altarix.Assets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altarix.Customers.Customer;
import com.altarix.Customers.Site;
import com.altarix.AltaRix;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLocations {

	public ArrayList<AssetLocation> search(AssetLocationSearchParams params ){
		Cursor cur =null;
		ArrayList<AssetLocation> list = new ArrayList<AssetLocation>(); 
		try{
			StringBuffer sqlWhere = new StringBuffer();			
			ArrayList<String> args = new ArrayList<String>();
			// The always-true 1=1 lets every later filter start with "and", whether or not one
			// came before.
			sqlWhere.append("1=1 "); 
			if(params!=null){
				if(params.getCustomerID()!=null){
					sqlWhere.append(" and c.id=?");
					args.add(String.valueOf(params.getCustomerID()));
				}
				if(params.getSiteID()!=null){
					sqlWhere.append(" and al.siteID=?");
					args.add(String.valueOf(params.getSiteID()));
				}
				
				// getSearchText must not be null here; an empty string means no text filter.
				if(!params.getSearchText().equals("")){
					// search text is bound as arguments rather than concatenated into the query; a
					// scanned location barcode matches exactly
					sqlWhere.append(" and (al.name like ? or c.name like ? or al.barcode=?)");
					// The same pattern is added twice, once for each like placeholder, then the
					// plain text for the barcode, so the argument count matches.
					args.add("%" + params.getSearchText() + "%");
					args.add("%" + params.getSearchText() + "%");
					args.add(params.getSearchText());
				}
			}
			// The left joins keep locations whose site or customer row is missing, with those
			// joined columns null. Results sort by customer, then site, then location name.
			String sql = "select al.tmpID as id,al.name as locationName,c.id as customerID,al.siteID," +
					"c.name as customerName, s.addr1,s.siteName, c.accountNo, al.barcode " +
					"from  asset_locations as al " +
					" left join sites as s on al.siteID=s.hrn " +
					" left join customers as c on  c.id=s.custID" +
					" where " + sqlWhere.toString() +
					" order by c.name, s.siteName, al.name";
			SQLiteDatabase db = AltaRix.sql.getDB();
			 cur = db.rawQuery(sql,args.toArray(new String[0]));
			 Log.v("getAsset:","current form count="+cur.getCount());
			 DatabaseUtils.dumpCursor(cur);
			if(cur.getCount()>0){
				 cur.moveToFirst();
				 while (cur.isAfterLast() == false) {
					AssetLocation obj = new AssetLocation();
					// A siteID of "0" marks a location with no site, which gets neither a Customer
					// nor a Site.
					if(!cur.getString(cur.getColumnIndex("siteID")).equals("0")){
						// The customer is skipped when the join found none or when the stored id
						// is the text "null".
						if(cur.getString(cur.getColumnIndex("customerID"))!=null&&!cur.getString(cur.getColumnIndex("customerID")).equals("null")){
							Customer cust = new Customer();
							cust.setId(cur.getString(cur.getColumnIndex("customerID")));
							cust.setAccountNo(cur.getString(cur.getColumnIndex("accountNo")));
							cust.setName(cur.getString(cur.getColumnIndex("customerName")));
							obj.setCustomer(cust);
						}
						Site site = new Site();
						site.setId(cur.getString(cur.getColumnIndex("siteID")));
						site.setAccountNo(cur.getString(cur.getColumnIndex("accountNo")));
						site.setName(cur.getString(cur.getColumnIndex("siteName")));
						site.setAddr1(cur.getString(cur.getColumnIndex("addr1")));
						obj.setSite(site);
					}
					obj.setId(cur.getString(cur.getColumnIndex("id")));
					obj.setName(cur.getString(cur.getColumnIndex("locationName")));
					obj.setBarcode(cur.getString(cur.getColumnIndex("barcode")));
					list.add(obj);
					cur.moveToNext();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cur!=null)cur.close();
		}
		
		return list;
	}
	
	public void parse(JSONArray data){
		try{
			StringBuilder uuids = new StringBuilder();
			SQLiteDatabase db =AltaRix.sql.getDB();
			
			Cursor cur =null;
			// An empty array does nothing at all, so an empty batch never clears the table.
			if(data.length()>0) {
				int count = data.length();
			   	for(int i=0;i<count;i++){
					JSONObject d =data.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("id", d.getString("id"));
					values.put("externalID",d.getString("id"));
					values.put("siteID",d.getString("siteID"));
					values.put("name", d.getString("name"));
					if(d.has("lat"))values.put("lat", d.getString("lat"));
					if(d.has("lng"))values.put("lng", d.getString("lng"));
					values.put("barcode", d.getString("barcode"));
					if(d.has("uuid"))values.put("tmpID", d.getString("uuid"));
					// Every entry must have a uuid. getString throws when it is missing, and the
					// outer catch then ends the batch there, leaving earlier rows written and no
					// deletion done.
					uuids.append(DatabaseUtils.sqlEscapeString(d.getString("uuid")));
					uuids.append(",");
				
					// An existing row with this tmpID is updated in place; otherwise a new row is
					// inserted.
					cur = db.rawQuery("select id from asset_locations where tmpID=?", new String[]{d.getString("uuid")});
					if(cur.getCount()<=0){
						db.insert("asset_locations", null, values);
					}else{
						System.out.println("updating appt:"+values.valueSet());
						db.update("asset_locations", values, "tmpID=?", new String[]{d.getString("uuid")});
					}
					cur.close();
				}
			   	// remove locations that are no longer in the received list
			   	if(uuids.length()>0){
			   		// The trailing comma is cut off, and sqlEscapeString has quoted each uuid, so
			   		// uuids a and b give: tmpID not in ('a','b').
			   		int r= db.delete("asset_locations", "tmpID not in ("+uuids.toString().substring(0, uuids.toString().length()-1)+")", null);
			   		System.out.println("delete location result:"+r);
			   	}
			}		
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
