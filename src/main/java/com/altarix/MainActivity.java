package com.altarix;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * The launcher screen. Other classes use its statics: the current time stamp, the context and the
 * users last reported online.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set when the launcher is created; code without a context of its own reads it.
     */
    public static Context context;

    private static Vector<OnlineUser> onlineUsers = new Vector<OnlineUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    /**
     * The current local time as "yyyy-MM-dd HH:mm:ss", the form the server and the tables use.
     */
    public static String getDateString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static Vector<OnlineUser> getOnlineUsers() {
        return onlineUsers;
    }
}
