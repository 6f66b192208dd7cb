/*
 * Reads and writes the local assets table through the shared database handle from AltaRix.sql.
 * parseAssets mirrors a JSON array into the table, inserting or updating rows by tmpID and
 * deleting any row whose tmpID is not in the array. getAssetCount, getAssets, getByBarcode and
 * getAsset read rows back, joining the status, location, site, customer and type tables to build
 * Asset objects. Each method catches its own exceptions and prints or discards them, so callers
 * get 0, a possibly partial list, null or a partly filled asset instead of an error.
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
import com.altarix.models.Assets.Asset;
import com.altarix.models.Assets.AssetStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Assets {
	
	public Assets()
	{
	}
	
	
	/**
	 * Returns the number of asset rows, or 0 when the query fails or yields no row; count(id)
	 * counts only rows whose id is not null.
	 */
	public int getAssetCount()
	{
		try
		{
			Cursor result = AltaRix.sql.getDB().rawQuery("select count(id) from assets", null);
			Log.v("FormList:", "current form count="+result.getCount());
			if(result.getCount()>0)
			{
				result.moveToFirst();
				return result.getInt(0);
			}
		}
		catch(Exception e)
		{
		}
		return 0;
	}
	
	/**
	 * Builds an optional WHERE clause from search and binds every value as an argument, so the
	 * search text is never spliced into the SQL. A null search returns every asset; within a
	 * search, an empty text, a type of "-1" and a null location each leave their filter out.
	 */
	public ArrayList<Asset> getAssets(AssetSearchParams search)
	{
		ArrayList<Asset> assets = new ArrayList<Asset>();
		try
		{
			StringBuilder sb = new StringBuilder();
			ArrayList<String> args = new ArrayList<String>();
	
			if(search!=null)
			{
				// The always-true 1=1 lets each later filter begin with " and", whichever filters
				// came before it.
				sb.append("where 1=1 ");
				
				if(!search.getSearchText().equals(""))
				{
					// The same pattern is bound to all four placeholders; for the text "pump" each
					// column is matched against %pump%, so a substring hit in code, name,
					// description or serial number selects the row.
					String like = "%"+search.getSearchText()+"%";
					sb.append(" and (assetCode like ? or assetName like ? or assetDescription like ? or serialNo like ? )");
					args.add(like);
					args.add(like);
					args.add(like);
					args.add(like);
				}
				if(!search.getAssetType().equals("-1"))
				{
					sb.append(" and (categoryID=?)");
					args.add(search.getAssetType());
				}
				if(search.getAssetLocation()!=null)
				{
					sb.append(" and (locationID=?)");
					args.add(String.valueOf(search.getAssetLocation().getId()));
				}
				
			}	
			Log.v("ASSETS",sb.toString());
			// Status is joined on both id and asset type, so a status id only matches within the
			// asset's own category; locations are joined on their tmpID, not their id. The order
			// of this select list fixes the column indexes read below, so change both together.
			Cursor result = AltaRix.sql.getDB().rawQuery("select a.id,assetCode,assetName, assetDescription,serialNo, location, tags,statusID, s.name as statusName, s.colour as statusColour, al.name, isCheckedOut, dueDate from assets as a left join asset_status as s on s.id=a.statusid and s.assetTypeID=a.categoryID left join asset_locations as al on al.tmpID=a.locationID "+sb.toString(), args.toArray(new String[0]));				
			Log.v("getAssets:", "current form count="+result.getCount());
			if(result.getCount()>0)
			{
				result.moveToFirst();
				while ( !result.isAfterLast() ) {
					Asset at = new Asset();
					at.setAssetID(result.getString(0));
					at.setAssetCode(result.getString(1));
					at.setAssetName(result.getString(2));
					at.setAssetDescription(result.getString(3));
					at.setSerialNo(result.getString(4));
					at.setIsCheckedOut(result.getString(11));
					at.setDueDate(result.getString(12));
					
					// Index 10 is the joined location name; when the join finds no location row it
					// is null, and the asset's own location text is used instead.
					String name = result.getString(10);
					
					if(name==null)
					at.setLocation(result.getString(5));	
					else
					at.setLocation(name);
					
					at.setTags(result.getString(6));
					
					// Only the status id, name and colour are filled, from columns 7 to 9.
					AssetStatus ast = new AssetStatus();
					ast.setId(result.getString(7));
					ast.setName(result.getString(8));
					ast.setColour(result.getString(9));
					at.setAssetStatus(ast);
					
					assets.add(at);	
					result.moveToNext();
				}		
			}	
			if(!result.isClosed())result.close();
		}catch(Exception e){e.printStackTrace();}

		
		return assets;
	}
	
	/**
	 * Looks up an asset by barcode and reads only the first matching row, with its basic fields.
	 * Returns null when no row matches or the query fails; the cursor is closed in finally on both
	 * paths.
	 */
	public Asset getByBarcode(String code)
	{
		Asset at = null;
		Cursor result = null;
		try
		{
			result = AltaRix.sql.getDB().rawQuery("select id,assetCode,assetName, assetDescription,serialNo, location, statusID from assets where barcode=?", new String[]{String.valueOf(code)});				
			Log.v("getAssets:", "current form count="+result.getCount());
			if(result.getCount()>0)
			{
				result.moveToFirst();
				at = new Asset();
				at.setAssetID(result.getString(0));
				at.setAssetCode(result.getString(1));
				at.setAssetName(result.getString(2));
				at.setAssetDescription(result.getString(3));
				at.setSerialNo(result.getString(4));
				at.setLocation(result.getString(5));
			}	
		}catch(Exception e)
		{e.printStackTrace();}
		finally
		{if(result!=null)result.close();}

		return at;
	}

	/**
	 * Loads one asset by id with every detail column. Columns are read by name, so the long select
	 * list can be reordered without breaking the reads. Returns null when no row matches.
	 * Location, site, customer and type objects are built only when the joined ids show they
	 * exist.
	 */
	public Asset getAsset(String id)
	{
		Customer c = null;
		Asset at = null;
		Cursor result = null;
		try
		{
			Log.v("GETASSET",""+id);
	
			// The joins chain from asset to location (by the location's tmpID), from location to
			// site (by the site's hrn), from site to customer, and from asset to type. Any missing
			// link leaves the columns from the later tables null.
			String qry = "select a.id,a.externalID,assetCode,assetName, assetDescription,serialNo, make, model, a.barcode, location,locationID,al.name as locationName,datePurchased,customerID,al.siteID,createdBy,createdOn,lastModifiedOn,lastModifiedBy,parentAssetID,categoryID,installDate,decommissionDate,warrantyStartDate,warrantyEndDate,labourWarrantyStartDate,labourWarrantyEndDate,statusID,assetQuantity,archived,price, c.name as customerName, c.accountNo, at.name as assetTypeName,isCheckedOut, dueDate, conditionID, s.siteName, s.addr1,lastServiceDate, servicePeriodType, servicePeriod, decommissionPrice, a.tmpID  from assets as a left join asset_locations as al on a.locationID=al.tmpID  left join sites as s on al.siteID=s.hrn  left join customers as c on  c.id=s.custID  left join asset_types as at on a.categoryID=at.id where a.id=?";
			
			result = AltaRix.sql.getDB().rawQuery(qry, new String[]{String.valueOf(id)});				
			Log.v("getAsset:", "current form count="+result.getCount());
			if(result.getCount()>0)
			{
				result.moveToFirst();
				at = new Asset();
				at.setAssetID(result.getString(result.getColumnIndex("id")));
				at.setExternalID(result.getString(result.getColumnIndex("externalID")));
				at.setAssetCode(result.getString(result.getColumnIndex("assetCode")));
				at.setAssetName(result.getString(result.getColumnIndex("assetName")));
				at.setAssetDescription(result.getString(result.getColumnIndex("assetDescription")));
				at.setSerialNo(result.getString(result.getColumnIndex("serialNo")));
				at.setMake(result.getString(result.getColumnIndex("make")));
				at.setModel(result.getString(result.getColumnIndex("model")));
				at.setBarcode(result.getString(result.getColumnIndex("barcode")));
				at.setLocation(result.getString(result.getColumnIndex("location")));
				at.setDatePurchased(result.getString(result.getColumnIndex("datePurchased")));
				at.setCreatedBy(result.getString(result.getColumnIndex("createdBy")));
				at.setCreatedOn(result.getString(result.getColumnIndex("createdOn")));
				at.setLastModifiedOn(result.getString(result.getColumnIndex("lastModifiedOn")));
				at.setLastModifiedBy(result.getString(result.getColumnIndex("lastModifiedBy")));
				at.setCategoryID(result.getInt(result.getColumnIndex("categoryID")));
				at.setInstallDate(result.getString(result.getColumnIndex("installDate")));
				at.setDecommissionDate(result.getString(result.getColumnIndex("decommissionDate")));
				at.setWarrantyStartDate(result.getString(result.getColumnIndex("warrantyStartDate")));
				at.setWarrantyEndDate(result.getString(result.getColumnIndex("warrantyEndDate")));
				at.setLabourWarrantyStartDate(result.getString(result.getColumnIndex("labourWarrantyStartDate")));
				at.setLabourWarrantyEndDate(result.getString(result.getColumnIndex("labourWarrantyEndDate")));
				at.setAssetQuantity(result.getInt(result.getColumnIndex("assetQuantity")));
				at.setPrice(result.getString(result.getColumnIndex("price")));
				at.setIsCheckedOut(result.getString(result.getColumnIndex("isCheckedOut")));
				at.setConditionID(result.getString(result.getColumnIndex("conditionID")));
				
				at.setLastServiceDate(result.getString(result.getColumnIndex("lastServiceDate")));
				at.setServicePeriodType(result.getString(result.getColumnIndex("servicePeriodType")));
				at.setServicePeriod(result.getString(result.getColumnIndex("servicePeriod")));
				at.setDecommissionPrice(result.getString(result.getColumnIndex("decommissionPrice")));
				
				at.setTmpID(result.getString(result.getColumnIndex("tmpID")));
				//Asset location linking
				if(!result.getString(result.getColumnIndex("locationID")).equals("0"))
				{
					Site s = null;
					// A site is created only when siteID is present and is not "0", the text
					// "null" or empty; otherwise the location keeps a null site.
					if(!(result.getString(result.getColumnIndex("siteID"))==null) && !result.getString(result.getColumnIndex("siteID")).equals("0") && !result.getString(result.getColumnIndex("siteID")).equals("null") && !result.getString(result.getColumnIndex("siteID")).equals(""))
					{
						 s = new Site();
						 s.setId(result.getString(result.getColumnIndex("siteID")));
						 s.setAccountNo(result.getString(result.getColumnIndex("accountNo")));
						 s.setName(result.getString(result.getColumnIndex("siteName")));
						 s.setAddr1(result.getString(result.getColumnIndex("addr1")));
						 
						 // The customer check is nested inside the site check, so a location
						 // without a usable site never gets a customer, even when customerID has a
						 // value.
						 if(!(result.getString(result.getColumnIndex("customerID"))==null) && !result.getString(result.getColumnIndex("customerID")).equals("null"))
						 {
							c = new Customer();
							c.setId(result.getString(result.getColumnIndex("customerID")));
							c.setAccountNo(result.getString(result.getColumnIndex("accountNo")));						
							c.setName(result.getString(result.getColumnIndex("customerName")));
						 }
					}		
					
					AssetLocation l = new AssetLocation();
					l.setId(result.getString(result.getColumnIndex("locationID")));
					l.setName(result.getString(result.getColumnIndex("locationName")));
					
					l.setCustomer(c);
					l.setSite(s);
					
					at.setAssetLocation(l);
				}
				else
				{
					at.setAssetLocation(null);
				}
				AssetType typ = new AssetType();			
				
				
				// A categoryID of "0" or empty falls back to a type with id "0" named General. Any
				// other value takes the joined type name, which is null when no asset_types row
				// matches.
				if(!result.getString(result.getColumnIndex("categoryID")).equals("0") && !result.getString(result.getColumnIndex("categoryID")).equals("") )
				{
					typ.setId(result.getString(result.getColumnIndex("categoryID")));
					typ.setName(result.getString(result.getColumnIndex("assetTypeName")));
					
				}
				else
				{
					typ.setId("0");
					typ.setName("General");
				}
				at.setAssetType(typ);
				// Only the status id is set here; unlike in getAssets, the name and colour are
				// left unset.
				AssetStatus sta = new AssetStatus();
				sta.setId(result.getString(result.getColumnIndex("statusID")));
				at.setAssetStatus(sta);
			}	
		}catch(Exception e)
		{e.printStackTrace();}
		finally
		{if(result!=null)result.close();}
		
		

		return at;
	}
	
	/**
	 * Syncs the assets table to the given array: each object is inserted or updated by its tmpID,
	 * then every row whose tmpID is absent from the array is deleted. getString throws when a
	 * required key is missing from any object; that is caught below and stops the whole sync,
	 * including the delete step.
	 */
	public void parseAssets(JSONArray assets)
	{
		try {
			
			SQLiteDatabase db= AltaRix.sql.getDB();
			
			if(assets.length()>0)
			{							
				StringBuilder tmpAssets = new StringBuilder();
									
				int s = assets.length();	
				for(int x=0;x<s;x++)
				{
				
					JSONObject a = assets.getJSONObject(x);
					ContentValues map = new ContentValues();
					
					// Each tmpID is quoted and escaped by sqlEscapeString and followed by a comma,
					// building the list used by the final NOT IN delete.
					tmpAssets.append(DatabaseUtils.sqlEscapeString(a.getString("tmpID")));						
					tmpAssets.append(",");
					
					// The JSON id is stored as externalID; the row's own id column is not set from
					// the JSON.
					map.put("externalID", a.getInt("id"));
					map.put("assetCode", a.getString("assetCode"));
					map.put("assetName", a.getString("assetName"));
					map.put("assetDescription", a.getString("assetDescription"));
					map.put("assetQuantity", a.getString("assetQuantity"));
					// The optional keys make, model, price and locationID are put only when
					// present, so on update a missing key keeps the value already stored in that
					// column.
					if(a.has("make"))
					{map.put("make", a.getString("make"));	}			
					if(a.has("model"))
					{map.put("model", a.getString("model")); }					
					map.put("serialNo", a.getString("serialNo"));
					
					map.put("barcode", a.getString("barcode"));
					map.put("location", a.getString("location"));
					map.put("datePurchased", a.getString("datePurchased"));
					map.put("createdBy", a.getString("createdBy"));
					map.put("lastModifiedBy", a.getString("modifiedBy"));
					map.put("categoryID", a.getString("categoryID"));
					map.put("statusID", a.getString("statusID"));
					map.put("customerID", a.getString("customerID"));
					if(a.has("price"))
						{map.put("price", a.getString("price"));}
					
					if(a.has("locationID"))
						{map.put("locationID", a.getString("locationID"));}
					
					map.put("tags", a.getString("tags"));
					
					map.put("installDate", a.getString("installDate"));
					map.put("decommissionDate", a.getString("decommissionDate"));
					map.put("warrantyStartDate", a.getString("warrantyStartDate"));
					map.put("warrantyEndDate", a.getString("warrantyEndDate"));
					map.put("labourWarrantyStartDate", a.getString("labourWarrantyStartDate"));
					map.put("labourWarrantyEndDate", a.getString("labourWarrantyEndDate"));
					
					map.put("isCheckedOut", a.getString("isCheckedOut"));
					
					map.put("checkoutDateTime", a.getString("checkoutDateTime"));
					map.put("dueDate", a.getString("dueDate"));
					map.put("personResponsible", a.getString("personResponsible"));
					map.put("conditionID", a.getString("conditionID"));
					
					map.put("servicePeriod", a.getString("servicePeriod"));
					map.put("lastServiceDate", a.getString("lastServiceDate"));
					map.put("servicePeriodType", a.getString("servicePeriodType"));
					map.put("decommissionPrice", a.getString("decommissionPrice"));
					
					map.put("tmpID", a.getString("tmpID"));
					
					
				
					// An existing row with this tmpID is updated in place; otherwise a new row is
					// inserted, so syncing the same array again does not duplicate assets.
					Cursor result = db.rawQuery("select id from assets where tmpID=?", new String[]{a.getString("tmpID")});		
	
					if(result.getCount()<=0){
						db.insert("assets", null, map);
					}
					else
					{
						System.out.println("updating appt:"+map.valueSet());
						db.update("assets", map,"tmpID=?",new String[]{a.getString("tmpID")});
					}
					result.close();				
				}
				if(tmpAssets.length()>0)
				{
					// The substring drops the trailing comma: for the tmpIDs a and b, the list
					// 'a','b', becomes tmpID not in ('a','b').
					System.out.println("delete asset result:"+db.delete("assets","tmpID not in ("+tmpAssets.toString().substring(0, tmpAssets.toString().length()-1)+")", null));
				}
				
			}
			else
			{
				// An empty array clears the table, since an empty where clause deletes every row.
				System.out.println("delete asset result:"+db.delete("assets","", null));
			}
		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
