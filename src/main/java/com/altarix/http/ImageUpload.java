/*
 * Uploads one stored form image for a queued request. Send_Now takes the digits after "imgID=" in
 * the request data as a formImgs rowid and reads that row. It puts the row's values into a field
 * map and its imgData into a file map, then passes both to HTTPFileUpload. Every failure, from a
 * missing id to an exception, comes back as the string "false".
 */
package com.altarix.http;

import android.content.Context;
import android.database.Cursor;

import com.altarix.AltaRix;
import com.altarix.HTTPFileUpload;
import com.altarix.HttpReq;
import com.altarix.MainActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends a queued "image" request: one formImgs row, named by "imgID=<rowid>" in the request data,
 * is uploaded with HTTPFileUpload to the request's url (image.phtml), with the same fields
 * HttpComms.sendFormImgs sends.
 */
public class ImageUpload {
    private final Context context;
    private final String serverAddr;
    private final HttpReq req;

    public ImageUpload(Context context, String serverAddr, HttpReq req) {
        this.context = context;
        this.serverAddr = serverAddr;
        this.req = req;
    }

    /**
     * Returns the server's reply, or "false" when the image row is gone or the upload gave no
     * reply.
     */
    public String Send_Now() {
        // The first match is used, so data such as "imgID=17&x=1" selects rowid 17.
        Matcher m = Pattern.compile("imgID=(\\d+)").matcher(new String(req.getData()));
        if (!m.find()) {
            return "false";
        }
        Cursor c = null;
        try {
            c = AltaRix.sql.getDB().rawQuery("select caption, imgData, formID, quID, lat, lng from formImgs where rowid=?",
                    new String[]{m.group(1)});
            if (!c.moveToFirst()) {
                return "false";
            }
            HashMap<String, String> hm = new HashMap<String, String>();
            // A new random tmpID is made on each call, so a retried send carries a different one.
            hm.put("tmpID", UUID.randomUUID().toString());
            // Only the timestamp is URL-encoded; the other values go in exactly as read.
            hm.put("ts", URLEncoder.encode(MainActivity.getDateString(), "UTF-8"));
            hm.put("imgID", m.group(1));
            hm.put("tags", "");
            hm.put("caption", c.getString(0));
            hm.put("debug", "0");
            hm.put("internalFormID", c.getString(2));
            hm.put("quID", c.getString(3));
            hm.put("lat", c.getString(4));
            hm.put("lng", c.getString(5));

            HashMap<String, String> hmFiles = new HashMap<String, String>();
            // The same imgData value is sent under both file keys.
            hmFiles.put("fileuri", c.getString(1));
            hmFiles.put("filepath", c.getString(1));

            // A url containing "http" anywhere is used as given. Otherwise it is appended to
            // serverAddr with no separator added.
            String url = req.getUrl().contains("http") ? req.getUrl() : serverAddr + req.getUrl();
            String response = new HTTPFileUpload(context, url, hm).Send_Now(hmFiles);
            return response == null ? "false" : response;
        } catch (Exception e) {
            e.printStackTrace();
            return "false";
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
