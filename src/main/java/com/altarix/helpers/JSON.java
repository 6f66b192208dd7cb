package com.altarix.helpers;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * JSON helpers for sending table rows to the server.
 */
public class JSON {

    /**
     * One key per column, with the column's value; a null value is kept as JSON null.
     */
    public static JSONObject toJSONObject(ContentValues values) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
        }
        return json;
    }
}
