/*
 * Uploads one file plus text fields to a URL as a multipart/form-data POST. Send_Now opens the
 * file named by the "fileuri" entry of its map, falling back to the "filepath" entry. Sending then
 * writes each parameter from the constructor's map, then the file, and returns the server's
 * response text or an error message. Sending reads the stream that Send_Now opens, so Send_Now
 * must come first. run does nothing.
 */
package com.altarix;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.altarix.http.SSLHTTP;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HTTPFileUpload extends SSLHTTP implements Runnable
{
    URL connectURL;
    String responseString;
    String Description;
    String Title;
    byte [ ] dataToServer;
    HashMap<String,String> hmParams;
    FileInputStream fileInputStream = null;
    String sFilename = "";
    Context context;

    /**
     * If the URL is malformed, the exception is thrown before hmParams and context are assigned,
     * so all three stay unset and the error is only logged.
     */
    public HTTPFileUpload( Context context,String urlString, HashMap<String,String> hm)
    {
        try
        {
            connectURL = new URL(urlString);
            hmParams = hm;
            this.context=context;
        }
        catch(Exception ex)
        {
            Log.i("HttpFileUpload","URL Malformatted");
        }
    }

    String Sending()
    {
            try
            {
				
				Log.e("fSnd","Starting Http File Sending to URL");



                HttpURLConnection conn;

                if(connectURL.getProtocol().toLowerCase().equals("https")){
                    conn = (HttpsURLConnection) connectURL.openConnection();
                }
                else{
                    conn=(HttpURLConnection) connectURL.openConnection();
                }

				
				// Allow Inputs & Outputs
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                // Enable POST method
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
				
				// This boundary is used both in the Content-Type header and in every delimiter
				// line below, so the two must stay identical.
				String boundary = "*****";
				
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
					
                DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
				
                // Each parameter part ends with a delimiter line. Together with this opening one,
                // that means the file part always follows a delimiter, even when there are no
                // parameters.
                dos.writeBytes("--" + boundary + "\r\n");

                for(Map.Entry m:hmParams.entrySet()){
                    System.out.println("Key "+m.getKey());
                    System.out.println("Value "+ m.getValue());

                    dos.writeBytes("Content-Disposition: form-data; name=\"" + m.getKey()+ "\"" + "\r\n");
                    dos.writeBytes("\r\n");
                    // DataOutputStream.writeBytes writes only the low byte of each char, so each
                    // character of a value goes out as a single byte.
                    String value=(String)m.getValue();

                    //Write Data
                    dos.writeBytes(value);
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + boundary + "\r\n");
                }

				String Hyphens = "--";
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + sFilename + "\"" + "\r\n");
                dos.writeBytes("\r\n");
				
				Log.e("fSnd","Headers are written");
		
                // create a buffer of maximum size
                int bytesAvailable = fileInputStream.available();
                
                int maxBufferSize = 1024;
                // For a 2500-byte file the reads are 1024, 1024 and 452 bytes. Then available() is
                // 0, the read asks for 0 bytes and returns 0, and the loop ends. An empty file
                // gives a zero-size buffer and no file bytes.
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
				
				
                // read file and write it into form...
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0)
                {
                    dos.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);    
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);               
                }
				
				
                // send multipart form data necesssary after file data...
                dos.writeBytes("\r\n");
                // The trailing "--" after the boundary marks the end of the multipart body.
                dos.writeBytes(Hyphens + boundary + Hyphens + "\r\n");
				
                // close streams
                
                fileInputStream.close();
				
				dos.flush();
				
				// getResponseCode completes the request; the body is read only after it.
				Log.e("fSnd","File Sent, Response: "+String.valueOf(conn.getResponseCode()));
					
                InputStream is = conn.getInputStream();

                // retrieve the response from server
                int ch;

                StringBuffer b =new StringBuffer();
                // Each byte is cast to char on its own, so non-ASCII response text is split into
                // one char per byte.
                while( ( ch = is.read() ) != -1 ){ b.append( (char)ch ); }
                String s=b.toString();
                Log.i("Response",s);
                dos.close();

                return s;

            }
            catch (MalformedURLException ex)
            {
                Log.e("fSnd", "URL error: " + ex.getMessage(), ex);

                // On failure the exception message is returned in place of a response, so the
                // return type alone does not tell an error from server text.
                return ex.getMessage();
            }

             catch (IOException ioe)
            {
                Log.e("fSnd", "IO error: " + ioe.getMessage(), ioe);

                return ioe.getMessage();
            }
            
        }

    public void run() {
    }

    /**
     * Queries the MediaStore DATA column for a content URI and returns its value from the first
     * row. The cursor is closed in finally whether the method returns or throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String Send_Now(HashMap<String,String>hm)
    {
        try
        {
            // Only a FileNotFoundException moves on to the "filepath" entry. If that file also
            // fails to open, its message is returned and Sending is never called.
            String resFile=FileUtils.getPath(context,Uri.parse(hm.get("fileuri")));

            File fnew=new File(resFile);
            sFilename = fnew.getName();

            fileInputStream = new FileInputStream( fnew );

        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            try
            {
                File fnew=new File(hm.get("filepath"));
                sFilename = fnew.getName();
                fileInputStream = new FileInputStream( fnew );
            }
            catch(FileNotFoundException ex)
            {
                ex.printStackTrace();
                return ex.getMessage();
            }
        }

        return Sending();
    }


}
