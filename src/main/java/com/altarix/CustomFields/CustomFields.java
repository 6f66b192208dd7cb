/*
 * Stores and loads custom field definitions in the custom_fields table through AltaRix.sql. parse
 * writes JSON definitions, and can first clear every row of one customFieldType. getFields reads
 * rows back, optionally filtered by type and job type, into CustomField objects carrying the
 * shortName, items, defaultVal and tag that ControlFactory.build reads. Errors are caught and
 * printed, so callers see an empty or partial result rather than an exception.
 */
package com.altarix.CustomFields;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altarix.AltaRix;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFields {

    //get fields matching the search params
    public ArrayList<CustomField> getFields(CustomFieldSearchParams params) {
        ArrayList<CustomField> customFields = new ArrayList<CustomField>();
        Cursor cursor = null;

        try {
            StringBuilder clause = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();
            // The always-true seed lets each optional filter append " and ..." uniformly; the
            // values are bound through "?" placeholders in args.
            clause.append("1==1 ");
            if (!params.getCustomFieldType().equals("")) {
                clause.append(" and customFieldType=?");
                args.add(params.getCustomFieldType());
            }

            // The typeID filter is matched against the jobTypeID column.
            if (!params.getTypeID().equals("")) {
                clause.append(" and jobTypeID=?");
                args.add(params.getTypeID());
            }

            cursor = AltaRix.sql.getDB().rawQuery(
                    "select id,label,tag, jobTypeID,controlType,defaultVal, items, shortName from custom_fields where " + clause.toString(), args.toArray(new String[0]));

            Log.v("getFieldsByJobType:", "current getFieldsByJobType count=" + cursor.getCount());

            // Each row becomes one CustomField; all eight selected columns are copied as strings.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    CustomField customField = new CustomField();
                    customField.setDbID(cursor.getString(cursor
                            .getColumnIndex("id")));
                    customField.setControlType(cursor.getString(cursor
                            .getColumnIndex("controlType")));
                    customField.setLabel(cursor.getString(cursor
                            .getColumnIndex("label")));
                    customField.setTag(cursor.getString(cursor
                            .getColumnIndex("tag")));
                    customField.setDefaultVal(cursor.getString(cursor
                            .getColumnIndex("defaultVal")));
                    customField.setItems(cursor.getString(cursor
                            .getColumnIndex("items")));
                    customField.setShortName(cursor.getString(cursor
                            .getColumnIndex("shortName")));
                    customField.setJobTypeID(cursor.getString(cursor
                            .getColumnIndex("jobTypeID")));
                    customFields.add(customField);

                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            // Returning from finally always yields a list: empty if the query failed, or holding
            // the rows read before any exception.
            return customFields;
        }
    }

    //parse data from array and store in DB
    public void parse(JSONArray data) {
        // A null type means no existing rows are deleted before the new rows are written.
        parse(data, null);
    }

    //parse data from array and store in DB
    public void parse(JSONArray data, String type) {
        try {
            // An empty array returns at once, so nothing is deleted even when a type is given.
            if (data.length() > 0) {
                SQLiteDatabase db = AltaRix.sql.getDB();

                // The delete runs before any element is parsed and outside a transaction. If a
                // later element fails, the old rows of that type are gone and only the rows
                // written before the failure remain.
                if (type != null)
                    db.delete("custom_fields", "customFieldType=?", new String[]{type});

                int max = data.length();
                for (int i = 0; i < max; i++) {
                    // A missing key makes these getters throw, which ends the whole loop at that
                    // element through the outer catch.
                    JSONObject obj = data.getJSONObject(i);
                    ContentValues vals = new ContentValues();

                    // dbID becomes the id column, so sending the same dbID again rewrites that
                    // definition instead of adding a second one, when id is the table's key.
                    vals.put("id", obj.getInt("dbID"));
                    vals.put("customFieldType", obj.getString("customFieldType"));
                    vals.put("label", obj.getString("label"));
                    vals.put("tag", obj.getString("tag"));
                    vals.put("jobTypeID", obj.getString("jobTypeID"));
                    vals.put("controlType", obj.getString("controlType"));
                    vals.put("defaultVal", obj.getString("defaultVal"));
                    vals.put("items", obj.getString("items"));
                    vals.put("shortName", obj.getString("shortName"));

                    // SQLiteDatabase.replace returns -1 instead of throwing when a row fails, so a
                    // rejected row is skipped without reaching the catch.
                    db.replace("custom_fields", null, vals);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
