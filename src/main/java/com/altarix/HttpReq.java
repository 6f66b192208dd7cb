/*
 * Holds one outgoing HTTP request (URL, method, title, body bytes and callback) and builds its
 * body by adding a timestamp and session id to the caller's payload. The constructors choose a
 * body format from the method and title: JSON, a query string, or multipart form parts. toBytes
 * and resurrect save and restore the URL, method, title and body as one record. A restored request
 * has no callback and is marked to stay queued on failure.
 */
package com.altarix;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;

public  class HttpReq {
    private String url;
    private String title;
    private String method;
    private byte[] data;
    private boolean storeInQueueOnFailure;
    private HttpCallback callback;
    /**
     * Creation time in milliseconds. It is set when the object is built and is not saved by
     * toBytes, so a resurrected request gets the time of its own construction.
     */
    private long ts = new Date().getTime();
    private boolean userWarned;
    /**
     * Leaves method, data and extraData unset; resurrect can fill in all of them except extraData.
     */
    HttpReq () {
        url = "";
        storeInQueueOnFailure = false;
        status = 0;
        callback = null;
        title = "";
    }
    public HttpReq (String url, JSONObject object, String title,
            boolean storeInQueueOnFailure, HttpCallback callback, String boundary,
            String sessid, String extra) {
        Log.v("HttpReq contrstructor data", object.toString());
        this.url = url;
        this.title = title;
        method = "POST";
        this.storeInQueueOnFailure = storeInQueueOnFailure;
        this.callback = callback;
        extraData = extra;
        data = "".getBytes();
        try {
            // Adds ts and SESSID to the caller's JSONObject itself before it is serialized. If
            // either put throws, data keeps the empty array set just above.
            object.put("ts", MainActivity.getDateString());
            object.put("SESSID", sessid);
            data = object.toString().getBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("HTTP constructor: adding request data: "+data);
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int s) {
        status = s;
    }
    public boolean getStoreInQueue() {
        return storeInQueueOnFailure;
    }
    public String getUrl() {
        return url;
    }
    public HttpCallback getCallback() {
        return callback;
    }
    public byte[] getData() {
        return data;
    }
    private int status;
    public String getTitle() {
        return title;
    }
    private String extraData;
    
    public void setUserWarned (boolean b) {
        userWarned = b;
    }
    public boolean getUserWarned() {
        return userWarned;
    }
    public long getTS() {
        return ts;
    }
    public String getMethod() {
        return method;
    }
    public byte [] toBytes ()  throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        // Each field is written as a STRING tag byte followed by modified UTF-8. writeUTF throws
        // UTFDataFormatException if a field encodes to more than 65535 bytes, which limits how
        // large a body can be saved.
        dos.writeByte(STRING);
        dos.writeUTF(getUrl());
        dos.writeByte(STRING);
        dos.writeUTF(getMethod());
        dos.writeByte(STRING);
        dos.writeUTF(getTitle());
        dos.writeByte(STRING);
        // The body is decoded with the platform charset, and resurrect encodes it again the same
        // way. Status, extraData and the callback are not saved.
        dos.writeUTF(new String(getData()));
        
        return baos.toByteArray();
    }
    public HttpReq (String url, byte[] body, String method, String title,
            boolean storeInQueueOnFailure, HttpCallback callback, String boundary,
            String sessid) {
        this(url,body,method,title, storeInQueueOnFailure, callback, boundary, sessid,"");
    }
    /**
     * ts and SESSID are prepended unless the body text already contains "SESSID" anywhere, in
     * which case the bytes pass through unchanged. method and title must be non-null.
     */
    public HttpReq (String url, byte[] body, String method, String title,
            boolean storeInQueueOnFailure, HttpCallback callback, String boundary,
            String sessid, String extra) {
        String s = new String(body);
        Log.v("HttpReq contrstructor data",s);
        this.url = url;
        this.title = title;
        this.method=method;
        this.storeInQueueOnFailure = storeInQueueOnFailure;
        this.callback = callback;
        extraData = extra;
        
        // Chooses the format of the prefix. Example: a POST titled "Survey" with body "a=1"
        // becomes "ts=<encoded date>&SESSID=<sessid>&a=1". A POST with any other title gets two
        // multipart parts, ts and SESSID, each opened by "--" plus boundary, placed before the
        // body. A non-POST request gets the same query prefix as Survey.
        if (method.equals("POST")) {
            if (title.equals("Survey") || title.equals("Online") || title.equals("Job") || title.equals("Jobs")) {
                if (!s.contains("SESSID")) {
                    try {
                         // UTF-8 is a charset every Java platform must support, so this catch is
                         // not expected to run. If it did, data would stay null.
                         data = ("ts="+URLEncoder.encode(MainActivity.getDateString(), "UTF-8")+"&SESSID="+sessid+"&"+s).getBytes();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    data = s.getBytes();
                }
            } else {
               if (!s.contains("SESSID")) {
                   try {
                       // Only the ts value is URL-encoded. sessid is inserted unchanged, here and
                       // in the query-string branches.
                       data= ("--"+boundary+"\r\n"+
                                    "Content-Disposition: form-data; name=\"ts\"\r\n"+
                                    "Content-Type: text/plain\r\n"+
                                    "Content-Transfer-Encoding: quoted-printable\r\n\r\n"+
                                    URLEncoder.encode(MainActivity.getDateString(), "UTF-8")+"\r\n"+
                                    
                                    "--"+boundary+"\r\n"+
                                    "Content-Disposition: form-data; name=\"SESSID\"\r\n"+
                                    "Content-Type: text/plain\r\n"+
                                    "Content-Transfer-Encoding: quoted-printable\r\n\r\n"+
                                    sessid+"\r\n"+
                                    
                                    s).getBytes();
                   } catch (UnsupportedEncodingException e) {
                       e.printStackTrace();
                   }
               } else {
                   data = s.getBytes();
               }
            }
        } else {//Non-POST requests use a query string.
            if (!s.contains("SESSID")) {
                try {
                    data = ("ts="+URLEncoder.encode(MainActivity.getDateString(), "UTF-8")+"&SESSID="+sessid+"&"+s).getBytes();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                data = s.getBytes();
            }
        }
        System.out.println("HTTP constructor: adding request data: "+data);
    }
    /**
     * Tag values for the saved record. toBytes writes only STRING, and resurrect reads each tag
     * without checking it.
     */
    private static final int NULL = 0;
    private static final int INTEGER = 1;
    private static final int STRING = 2;
    private static final int PERSISTENT = 3;

    /**
     * Reads fields in the same order toBytes writes them: url, method, title, data. Bytes from any
     * other layout would be read into the wrong fields.
     */
    public void resurrect (byte [] ba) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(ba);
        DataInputStream dis = new DataInputStream(bais);
        
        //Type byte before the url.
        dis.readByte();
        url = dis.readUTF();
        
        //Type byte before the method.
        dis.readByte();
        method = dis.readUTF();
        
        dis.readByte();
        title = dis.readUTF();
        
        dis.readByte();
        data = dis.readUTF().getBytes();
        // Every restored request is set to stay queued on failure, has no callback and counts the
        // user as already warned.
        storeInQueueOnFailure = true;
        callback = null;
        userWarned = true;
        
    }
    /**
     * Produces "url:method:title:" with a trailing colon. The body is left out.
     */
    public String toString (){
        StringBuffer sb = new StringBuffer();
        sb.append(url).append(":");
        sb.append(method).append(":");
        sb.append(title).append(":");
        return sb.toString();
    }
    
    public String getExtraData() {
        return extraData;
    }
    public void setExtraData(String s) {
        extraData = s;
    }
    
    public void setData(byte[] d) {
        data = d;
    }
        
}
