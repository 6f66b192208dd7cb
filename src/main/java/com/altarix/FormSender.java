/*
 * Posts a survey form to the server when run on a background thread. run takes the shared
 * HttpComms from AltaRix and waits until the head of its request list has status 0 or the list is
 * empty. It then wraps formData in an HttpReq, posts the request bytes and restarts the HttpComms.
 * setFormData must be called before the thread starts. Failures are not thrown; they only set
 * isError.
 */
package com.altarix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class FormSender implements Runnable{

    /**
     * These fields are shared by send and closeConnections, so the latter can release whatever
     * send opened; each is nulled once closed.
     */
    private InputStream dis=null;
    private OutputStream dos=null;
    private HttpURLConnection hc;
    /**
     * Set by send on a non-200 response or on any exception. Nothing here resets it, so once set
     * it stays set for the instance.
     */
    boolean isError=false;

    private Vector vImgs;
    private Vector vAudio;
    private HttpComms httpComms;
    private String formData;

    boolean haveConnection;

    String errMsg="";
    private String tmpID;

    public FormSender(String tmpID){
        this.tmpID=tmpID;
    }

    public Vector getVImgs() {
        return vImgs;
    }

    public void setVImgs(Vector vImgs) {
        this.vImgs = vImgs;
    }

    public Vector getVAudio() {
        return vAudio;
    }

    public void setVAudio(Vector vAudio) {
        this.vAudio = vAudio;
    }


    public String getFormData() {
        return formData;
    }

    public void setFormData(String formData) {
        this.formData = formData;
    }


    public void run() {

        httpComms=AltaRix.httpComms;

        // Blocks before the request is built, so the form is not posted while the first request in
        // the shared list is still busy.
        waitForRelease();

        HttpReq req=new HttpReq("sendForm.phtml",formData.getBytes(),"POST","Survey",
                true,null,httpComms.getBoundary(),httpComms.getCookie());
        // The body is what HttpReq produced from the form bytes, boundary and cookie, not formData
        // itself.
        send("sendForm.phtml",req.getData());
        System.out.println("Form sent error? - "+isError);

        // Restarted after every attempt, whether or not the post failed.
        httpComms.restart();

    }

    /**
     * Opens a POST to the server address plus page and writes data. On HTTP 200 it reads the whole
     * response, gunzipped when Content-Encoding is gzip, into a local buffer that is neither
     * returned nor stored. Any other code, or any exception, sets isError.
     */
    private void send(String page, byte[] data) {

        StringBuffer b=new StringBuffer();

        try {
            URL urlObj = new URL(httpComms.getServerAddr() + page);
            System.out.println("url:" + httpComms.getServerAddr() + page);
            hc = (HttpURLConnection) urlObj.openConnection();
            hc.setRequestMethod("POST");
            hc.setDoOutput(true);
            hc.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");

            hc.setRequestProperty ("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
            hc.setRequestProperty("Accept", "*/*");
            hc.setRequestProperty("Content-Length", Integer.toString(data.length));

            // Only sendForm.phtml goes as url-encoded; any other page name is labelled multipart
            // with the HttpComms boundary. run always passes sendForm.phtml.
            if (page.equals("sendForm.phtml")) {
                hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                hc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + httpComms.getBoundary());
            }

            this.dos = hc.getOutputStream();
            System.out.println(new String(data));
            this.dos.write(data);
            this.dos.close();

            int resCode = hc.getResponseCode();
            System.out.println("res code:" + resCode);

            if (resCode == HttpURLConnection.HTTP_OK) {

                String encoding = hc.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.equals("gzip")) {
                    dis = new GZIPInputStream(hc.getInputStream());
                } else {
                    dis = hc.getInputStream();
                }
                long contentLen = hc.getContentLength();
                System.out.println("content len...:" + contentLen);
                int ch;
                // Reads one byte at a time and casts it to char, so multi-byte UTF-8 text turns
                // into one char per byte.
                while ((ch = dis.read()) != -1) {
                    b.append((char) ch);
                }
                dis.close();

            } else {
                System.out.println("res code:" + resCode);
                isError=true;
            }

            // closeConnections runs here and again in finally. The second call does nothing
            // because every field was nulled by the first.
            closeConnections();

        } catch (Exception e) {
            String msg = e.getMessage();
            System.out.println(msg + "::");
            isError=true;
            e.printStackTrace();
        } finally {
            closeConnections();
        }

    }

    private void closeConnections() {
        System.out.println("closing connections");
        if (hc != null) {

            hc.disconnect();
            hc = null;
        }
        try {
            if (dis != null) {
                dis.close();
                dis = null;
            }
        } catch (IOException ex) {
        }
        try {
            if (dos != null) {
                dos.close();
                dos = null;
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Polls once a second. It returns when the request list is empty or its first entry has status
     * 0; any other status at the head keeps it sleeping, with no limit on the wait. An interrupt
     * is printed and the loop goes on.
     */
    private void waitForRelease() {

        HttpReq req=new HttpReq();

        boolean wait=true;
        while(wait){

            ArrayList<HttpReq> reqs=httpComms.getRequests();
            if(reqs.size()>0){
                req=reqs.get(0);
                if(req.getStatus()==0){
                    wait=false;
                }
                else{
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                wait=false;
            }
        }
    }
}
