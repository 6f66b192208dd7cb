package com.altarix.Chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.altarix.AltaRix;

import java.util.ArrayList;

/**
 * The local chat history, kept in the messages table.
 */
public class Chat {

    /**
     * Stores the message and returns its row id. A message whose msgID is already stored is not
     * stored again, and -1 comes back.
     */
    public long addMessage(Message m) {
        ContentValues values = new ContentValues();
        values.put("msgID", m.getMsgID());
        values.put("message", m.getMessage());
        values.put("uidFrom", m.getFromUID());
        values.put("fromName", m.getFromName());
        values.put("uidTo", m.getToUID());
        values.put("toName", m.getToName());
        values.put("datestamp", m.getDatetime());
        values.put("uuid", m.getUUID());
        return AltaRix.sql.getDB().insert("messages", null, values);
    }

    /**
     * The messages between the two users, sent either way, oldest first.
     */
    public ArrayList<Message> getMessages(String userID, String otherID) {
        ArrayList<Message> messages = new ArrayList<Message>();
        Cursor cur = AltaRix.sql.getDB().rawQuery("select msgID,message,uidFrom,fromName,uidTo,toName,datestamp,uuid from messages" +
                " where (uidFrom=? and uidTo=?) or (uidFrom=? and uidTo=?) order by datestamp, msgID",
                new String[]{userID, otherID, otherID, userID});
        try {
            while (cur.moveToNext()) {
                Message m = new Message();
                m.setMsgID(cur.getInt(0));
                m.setMessage(cur.getString(1));
                m.setFromUID(cur.getString(2));
                m.setFromName(cur.getString(3));
                m.setToUID(cur.getString(4));
                m.setToName(cur.getString(5));
                m.setDatetime(cur.getString(6));
                m.setUUID(cur.getString(7));
                messages.add(m);
            }
        } finally {
            cur.close();
        }
        return messages;
    }
}
