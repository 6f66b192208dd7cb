package com.altarix.Chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message between two users, as stored in the messages table.
 */
public class Message {
    private int msgID;
    private String datetime;
    private String fromName;
    private String fromUID;
    private String toName;
    private String toUID;
    private String message;
    private String uuid;

    public int getMsgID() {
        return msgID;
    }

    public void setMsgID(int msgID) {
        this.msgID = msgID;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromUID() {
        return fromUID;
    }

    public void setFromUID(String fromUID) {
        this.fromUID = fromUID;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getToUID() {
        return toUID;
    }

    public void setToUID(String toUID) {
        this.toUID = toUID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The message with the keys of the push "chat" payload, which FirebaseMsgService.addMessage
     * reads back.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("id", msgID);
        jo.put("datestamp", datetime);
        jo.put("fromName", fromName);
        jo.put("fromID", fromUID);
        jo.put("toName", toName);
        jo.put("toID", toUID);
        jo.put("message", message);
        jo.put("uuid", uuid);
        return jo;
    }
}
