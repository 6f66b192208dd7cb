/*
 * Turns server-sent inline images into files in the app's cache and records where each one lives.
 * parse clears the inlineImgs table, decodes each element's base64 data URI into a temporary file,
 * and stores that file's URI under the element's quID. getImg later looks up a quID and returns
 * the stored URI string, or an empty string when there is none. The Context passed to the
 * constructor supplies the cache directory, so it must be set before parse runs.
 */
package com.altarix.Form;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.altarix.AltaRix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InlineImgs {

    private Context context = null;

    public InlineImgs(Context context) {
        this.context = context;
    }

    /**
     * An element lacking imgData or quID is skipped without a row. A malformed base64 payload
     * makes Base64.decode throw IllegalArgumentException, which the inner catch does not handle,
     * so the outer catch ends the loop for all remaining elements.
     */
    public void parse( JSONArray parent){
        try {
            SQLiteDatabase db = AltaRix.sql.getDB();
            db.delete("inlineImgs", "", null);
            JSONObject obj;
            int count = parent.length();
            String imgData = "";
            // keeps the last detected type when an image is neither jpg nor png
            String type="";
            for(int i=0;i<count;i++){
                obj = parent.getJSONObject(i);
                try {
                    imgData = obj.getString("imgData");

                    // The whole string is searched case-insensitively and jpg is tested first, so
                    // a string containing both markers is typed jpg; before any match, type is
                    // empty and the temp file gets a bare "." suffix.
                    if (imgData.toLowerCase().contains("jpeg") || imgData.toLowerCase().contains("jpg")){
                        type="jpg";
                    } else if (imgData.toLowerCase().contains("png")) {
                        type="png";
                    }

                    // Only the three listed data URI prefixes are removed; any other prefix stays
                    // in the text handed to the decoder.
                    byte[] imgBytes = Base64.decode(imgData.replace("data:image/jpeg;base64,","").replace("data:image/png;base64,","").replace("data:image/jpg;base64,",""),Base64.DEFAULT);

                    // A null result from getTempFile makes the FileOutputStream constructor throw
                    // NullPointerException, which reaches the outer catch.
                    File tmpFile = getTempFile(context,type);
                    try {
                        FileOutputStream fos = new FileOutputStream(tmpFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        try {
                            bos.write(imgBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // The table holds a file URI string rather than the image bytes, so readers
                    // must open the file it points to.
                    Uri fUri = Uri.fromFile(tmpFile);

                    ContentValues values = new ContentValues();
                    values.put("quID",obj.getString("quID"));
                    values.put("imgData",fUri.toString());

                    db.insert("inlineImgs", null, values);

                }catch (JSONException ex){
                    continue;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the URI of the first matching row. A null qid becomes the text "null" through
     * String.valueOf and is matched as that literal.
     */
    public String getImg(String qid){
        String res="";
        try {
            Log.v("getImg", ""+qid);
            SQLiteDatabase db = AltaRix.sql.getDB();
            Cursor cur = db.rawQuery("select imgData from inlineImgs where quID=?", new String[]{String.valueOf(qid)});
            Log.v("getImg:", "current count=" + cur.getCount());
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                res = cur.getString(0);
            }
            cur.close();

        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }
    /**
     * Creates a uniquely named "pro" file with the given extension in the external cache
     * directory; if that directory is null, createTempFile falls back to the system temp
     * directory. Returns null when creation fails.
     */
    private static File getTempFile(Context context,String ext){
        File file=null;
        try {
            file = File.createTempFile("pro","."+ext, context.getExternalCacheDir());
            file.getParentFile().mkdirs();
            Log.v("GETTMPFILE","getTempFile="+file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
