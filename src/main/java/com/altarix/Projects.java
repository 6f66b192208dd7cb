package com.altarix;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores projects, and the form ids each project uses, from a JSON object keyed by project id.
 */
public class Projects {

    public Projects(){


    }

    //parse JSON / array and store in to DB

    public void parse(SQLiteDatabase db, JSONObject json) throws JSONException {

        // Both tables are emptied first, in one transaction with the inserts. A JSONException
        // partway through rolls it back, so the stored projects stay, and reaches the caller.
        db.beginTransaction();
        db.execSQL("delete from project_forms");
        db.execSQL("delete from projects");

        try {


            // An empty object leaves both tables empty.
            if(json.length()>0){

                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String projectID = it.next();

                    // Each value needs a "name" string and a "forms" array.
                    JSONObject obProject = json.getJSONObject(projectID);

                    ContentValues project = new ContentValues();
                    project.put("projectID",projectID);
                    project.put("projectName",obProject.getString("name"));
                    db.insert("projects",null,project);

                    JSONArray obForms = obProject.getJSONArray("forms");
                    for(int i =0;i<obForms.length();i++){
                        // getInt throws for an entry that is not a number.
                        int formID = obForms.getInt(i);

                        ContentValues cv = new ContentValues();
                        cv.put("projectID",projectID);
                        cv.put("formID",formID);

                        db.insert("project_forms",null,cv);

                    }


                }

            }

            db.setTransactionSuccessful();

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }

    }
}
