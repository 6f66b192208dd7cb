package com.altarix.http;

import android.content.Context;

import com.altarix.HttpReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a queued "TaskFormsFile" request. Its data is the path of the task file TaskFormSubmission
 * wrote (the forms of one task as JSON, with SESSID and ts inside); the file's JSON is posted to
 * the request's url, sendTaskForms.phtml.
 */
public class TaskForms extends SSLHTTP {
    private final String serverAddr;
    private final HttpReq req;

    public TaskForms(Context context, String serverAddr, HttpReq req) {
        this.serverAddr = serverAddr;
        this.req = req;
    }

    /**
     * Returns the server's reply, "filenotfound" when the task file is gone, or "false" when the
     * post fails or the server does not answer 200.
     */
    public String Send_Now() {
        File file = new File(new String(req.getData()).trim());
        if (!file.exists()) {
            return "filenotfound";
        }
        HttpURLConnection conn = null;
        try {
            byte[] body = read(new FileInputStream(file));

            URL url = new URL(req.getUrl().contains("http") ? req.getUrl() : serverAddr + req.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "false";
            }
            return new String(read(conn.getInputStream()), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "false";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
