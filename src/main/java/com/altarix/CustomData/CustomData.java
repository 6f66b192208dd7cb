/*
 * Reads and writes rows of the custom_data table through the shared AltaRix.sql database. getData
 * turns the optional filters in CustomDataSearchParams into a WHERE clause and maps each matching
 * row into a CustomField that carries only the row id, title, tag and data. parse goes the other
 * way: it turns a JSON array of asset values into rows written with replace semantics. Both
 * methods catch and print their exceptions instead of passing them to the caller.
 */
package com.altarix.CustomData;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altarix.CustomFields.CustomField;
import com.altarix.AltaRix;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomData {

    public ArrayList<CustomField> getData(CustomDataSearchParams params){
        ArrayList<CustomField> customFields=new ArrayList<CustomField>();
        Cursor cursor=null;

        try {
            StringBuilder clause=new StringBuilder();
            ArrayList<String> args=new ArrayList<String>();
            // The always-true seed lets each optional filter append " and ..." the same way,
            // whether or not an earlier filter was added.
            clause.append("1==1 ");

            // An empty string means no filter; each value that is used goes into args in the same
            // order as its "?" placeholder.
            if(!params.getCustomFieldType().equals("")) {
                clause.append(" and fieldType=?");
                args.add(params.getCustomFieldType());
            }

            if(!params.getEntryID().equals("")) {
                clause.append(" and apptID=?");
                args.add(params.getEntryID());
            }

            // Only rowid, title, tag and data are read, so the returned fields have no items,
            // shortName or control type.
            cursor = AltaRix.sql.getDB().rawQuery(
                    "select rowid,title,tag, data  from custom_data where " + clause.toString(), args.toArray(new String[0]));

            Log.v("getFieldsByJobType:", "current getFieldsByJobType count=" + cursor.getCount());
            // Prints every row of the cursor to the log. dumpCursor restores the cursor position
            // afterwards, so the loop below still starts from the first row.
            DatabaseUtils.dumpCursor(cursor);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    CustomField customField=new CustomField();
                    customField.setDbID(cursor.getString(cursor
                            .getColumnIndex("rowid")));
                    customField.setLabel(cursor.getString(cursor
                            .getColumnIndex("title")));
                    customField.setTag(cursor.getString(cursor
                            .getColumnIndex("tag")));
                    customField.setDefaultVal(cursor.getString(cursor
                            .getColumnIndex("data")));

                    customFields.add(customField);

                    cursor.moveToNext();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            if(cursor!=null)
                cursor.close();
            // Returning inside finally means the caller always gets a list. After an exception it
            // holds whatever rows were read before the failure.
            return customFields;
        }

    }

    public void parse(JSONArray data){
        try {
            if(data.length()>0){

                SQLiteDatabase db=AltaRix.sql.getDB();

                int max=data.length();
                for(int i=0;i<max;i++){
                    JSONObject obj=data.getJSONObject(i);

                    ContentValues vals = new ContentValues();

                    // The rowID value put below replaces this one, because ContentValues keeps one
                    // value per key.
                    vals.put("rowid",obj.getInt("dbID"));
                    vals.put("apptID",obj.getString("entryID"));
                    // Wraps the tag as "#Asset.<tag>#", which is the key form ControlFactory looks
                    // up in assetFields. For example, tag "Colour" is stored as "#Asset.Colour#".
                    vals.put("tag","#Asset."+obj.getString("tag")+"#");
                    vals.put("data", obj.getString("value"));
                    vals.put("pid",obj.getString("pid"));
                    vals.put("rowid",obj.getString("rowID"));
                    vals.put("fieldType","Asset");
                    vals.put("control","");
                    vals.put("title","");

                    try {
                        // The per-row catch means one row that fails to insert is logged and
                        // skipped, and later rows are still written.
                        long id = db.replaceOrThrow("custom_data", null, vals);
                        Log.v("CustomData.Parse", "" + id);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // A missing key or a non-object element makes the JSON getters throw here. That ends
            // the loop, and rows already written stay in the table.
            ex.printStackTrace();
        }
    }

}
