/*
 * Carries a map of string keys to string values through a Parcel, with get and put accessors that
 * log each call. writeToParcel writes the entry count followed by each key and its value, and
 * readFromParcel reads them back in that same order.
 */
package com.altarix;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;

public class DataParcel implements Parcelable {
    private HashMap<String, String> map = new HashMap<String, String>();

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DataParcel createFromParcel(Parcel in) {
            return new DataParcel(in);
        }

        public DataParcel[] newArray(int size) {
            return new DataParcel[size];
        }
    };

    public DataParcel() {
    }

    public DataParcel(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(map.size());
        for (String key : map.keySet()) {
            dest.writeString(key);
            dest.writeString(map.get(key));
        }
    }

    /**
     * Adds to the existing map without clearing it, so a key read twice keeps the later value.
     */
    public void readFromParcel(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            map.put(in.readString(), in.readString());
    }

    /**
     * A missing key and a null value both come back as the empty string, so callers cannot tell
     * them apart.
     */
    public String get(String key) {
        Log.v("DataParcel get", key);
        String str = map.get(key);
        if (str == null)
            str = "";
        return str;
    }

    public void put(String key, String value) {
        // Logs the value as well as the key.
        Log.v("DataParcel put", key + "=" + value);
        map.put(key, value);
    }
}
