package com.altarix;

import java.io.Serializable;

/**
 * A document attached to a job (appt_docs): documentNo as id, the job it belongs to, and whether
 * it has been downloaded and read. Serializable: HttpComms gets it back from a "JobDoc" request's
 * extraData to know where to save the download.
 */
public class JobDocument implements Serializable {
    private int id;
    private String jobID;
    private String title;
    private String filename;
    private int downloaded;
    private int read;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public void setRead(int read) {
        this.read = read;
    }
}
