/*
 * Mirrors server site records into the local sites table and reads them back as Site objects.
 * parse clears the table and inserts one row per JSON element, renaming the server's address and
 * contact keys to the table's column names. getSites then filters that table by customer and by
 * site name and maps each row onto a Site. Both go through the shared database from AltaRix.sql,
 * so results reflect the latest parse.
 */
package com.altarix.Customers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altarix.AltaRix;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sites {
    private static final String TAG = "Sites";

    /**
     * Both filters are optional and combine with AND: custID "12" with srch "north" gives "1=1
     * and custID=? and siteName like ?" with arguments "12" and "%north%". Empty strings drop
     * their filter, so two empty arguments return every site, while a null argument throws inside
     * the try and yields an empty list.
     */
    public ArrayList<Site> getSites(String custID, String srch){
        ArrayList<Site> data = new ArrayList<Site>();
        try {
            StringBuilder whr = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();
            // The always-true start lets either filter be appended with a leading "and" whatever
            // the other one does.
            whr.append("1=1 ");
            if (!custID.equals("")) {
                // filter values are bound as arguments, not concatenated into the SQL
                whr.append(" and custID=?");
                args.add(custID);
            }
            if (!srch.equals("")) {
                whr.append(" and siteName like ?");
                args.add("%"+srch+"%");
            }
            SQLiteDatabase db = AltaRix.sql.getDB();
            // hrn is aliased to ID so the loop reads it under the same name Customers uses, and
            // rows come back sorted by the first address line rather than by site name.
            Cursor cur = db.rawQuery("select hrn as ID,accountNo,siteName,addr1, addr2,addr3, addr4, postcode,contactName, contactPhone,contactEmail from sites where "+whr.toString()+" order by addr1", args.toArray(new String[0]));
            Log.v("get"+TAG+":", "current get"+TAG+" count=" + cur.getCount());
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    Site sit = new Site();
                    sit.setId(cur.getString(cur.getColumnIndex("ID")));
                    sit.setAccountNo((cur.getString(cur.getColumnIndex("accountNo"))));
                    sit.setName(cur.getString(cur.getColumnIndex("siteName")));
                    sit.setAddr1(cur.getString(cur.getColumnIndex("addr1")));
                    sit.setAddr2(cur.getString(cur.getColumnIndex("addr2")));
                    sit.setAddr3(cur.getString(cur.getColumnIndex("addr3")));
                    sit.setAddr4(cur.getString(cur.getColumnIndex("addr4")));
                    sit.setPostcode(cur.getString(cur.getColumnIndex("postcode")));
                    sit.setContactName(cur.getString(cur.getColumnIndex("contactName")));
                    sit.setContactPhone(cur.getString(cur.getColumnIndex("contactPhone")));
                    sit.setContactEmail(cur.getString(cur.getColumnIndex("contactEmail")));
                    data.add(sit);
                    cur.moveToNext();
                }
            }
            if (!cur.isClosed())  {
                cur.close();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Wipes the table, then inserts one row per element. A missing key throws a JSONException that
     * the outer catch handles, ending the loop, so only elements before the bad one are stored.
     */
    public void parse( JSONArray sites){
        try {
            SQLiteDatabase db = AltaRix.sql.getDB();
            db.delete("sites", "", null);
            JSONObject site;
            int count  = 0;
            if (sites.length()>0) {
                count = sites.length();
                for(int i=0;i<count;i++){
                    site = sites.getJSONObject(i);

                    ContentValues values = new ContentValues();
                    // Server keys differ from column names: address1 to address4 go to addr1 to
                    // addr4, and the first contact's name, phone and email fill the contact
                    // columns; no accountNo value is written.
                    values.put("custID",site.getString("custID"));
                    values.put("hrn",site.getString("hrn"));
                    values.put("siteName",site.getString("siteName"));
                    values.put("addr1",site.getString("address1"));
                    values.put("addr2",site.getString("address2"));
                    values.put("addr3",site.getString("address3"));
                    values.put("addr4",site.getString("address4"));
                    values.put("postcode",site.getString("postcode"));
                    values.put("contactName",site.getString("addrContactName1"));
                    values.put("contactPhone",site.getString("addrContactPhone1"));
                    values.put("contactEmail",site.getString("addrContactEmail1"));

                    db.insert("sites", null, values);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
