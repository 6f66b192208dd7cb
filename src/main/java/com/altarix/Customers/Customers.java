/*
 * Keeps the local customers table in step with server data and reads it back as Customer objects.
 * parse clears the table and inserts one row per JSON object, while getCustomers queries the same
 * table, optionally narrowed by a name search, and maps each row onto a Customer. Both use the
 * shared database from AltaRix.sql, so getCustomers returns whatever the latest parse left,
 * including a partly filled table if that parse stopped on an error.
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

public class Customers {
    private static final String TAG = "Customers";

    /**
     * Returns every customer ordered by name when srch is empty, otherwise only those whose name
     * contains srch; for srch "smi" the clause becomes "1=1  and name like ?" with argument
     * "%smi%". A null srch throws inside the try, so the caller gets an empty list, and an error
     * partway through the rows returns those already read.
     */
    public ArrayList<Customer> getCustomers(String srch){
        ArrayList<Customer> data = new ArrayList<Customer>();
        try {
            StringBuilder whr = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();
            // The always-true start lets each optional filter be appended with a leading "and"
            // without checking whether it is the first.
            whr.append("1=1 ");
            if (!srch.equals("")) {
                // search text is bound as an argument, not concatenated into the SQL
                whr.append(" and name like ?");
                args.add("%"+srch+"%");
            }
            SQLiteDatabase db = AltaRix.sql.getDB();
            Cursor cur = db.rawQuery("select ID,accountNo,name,addr1, addr2,addr3, addr4, postcode,contactName, contactPhone,contactEmail from customers where "+whr.toString()+" order by name", args.toArray(new String[0]));
            Log.v("get"+TAG+":", "current get"+TAG+" count=" + cur.getCount());
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    Customer cust = new Customer();
                    cust.setId(cur.getString(cur.getColumnIndex("ID")));
                    cust.setAccountNo((cur.getString(cur.getColumnIndex("accountNo"))));
                    cust.setName(cur.getString(cur.getColumnIndex("name")));
                    cust.setAddr1(cur.getString(cur.getColumnIndex("addr1")));
                    cust.setAddr2(cur.getString(cur.getColumnIndex("addr2")));
                    cust.setAddr3(cur.getString(cur.getColumnIndex("addr3")));
                    cust.setAddr4(cur.getString(cur.getColumnIndex("addr4")));
                    cust.setPostcode(cur.getString(cur.getColumnIndex("postcode")));
                    cust.setContactName(cur.getString(cur.getColumnIndex("contactName")));
                    cust.setContactPhone(cur.getString(cur.getColumnIndex("contactPhone")));
                    cust.setContactEmail(cur.getString(cur.getColumnIndex("contactEmail")));
                    data.add(cust);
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
     * Replaces the table's contents: the table is cleared first, then each array element becomes
     * one row. A missing key or a non-integer id throws, and the outer catch ends the loop, so
     * rows inserted before that point stay while the old rows are already gone.
     */
    public void parse( JSONArray custs){
        try {
            SQLiteDatabase db = AltaRix.sql.getDB();
            db.delete("customers", "", null);
            JSONObject cust;
            int count  = 0;
            if (custs.length()>0) {
                count = custs.length();
                long ins;
                for(int i=0;i<count;i++){
                    cust = custs.getJSONObject(i);

                    ContentValues values = new ContentValues();
                    values.put("id",cust.getInt("id"));
                    values.put("accountNo",cust.getString("accountNo"));
                    values.put("name",cust.getString("name"));
                    values.put("addr1",cust.getString("addr1"));
                    values.put("addr2",cust.getString("addr2"));
                    values.put("addr3",cust.getString("addr3"));
                    values.put("addr4",cust.getString("addr4"));
                    values.put("postcode",cust.getString("postcode"));
                    values.put("contactName",cust.getString("contactName"));
                    values.put("contactPhone",cust.getString("contactPhone"));
                    values.put("contactEmail",cust.getString("contactEmail"));

                    // insert returns the new row id, or -1 when the row could not be stored; the
                    // log is the only place that result is recorded.
                    ins = db.insert("customers", null, values);

                    Log.v("Parse"+TAG,"insert res="+ins);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
