package com.altarix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import signin.SignInService;

/**
 * The launcher screen: signs in while there is no session, then keeps the main menu open until the
 * user confirms leaving it. Other classes use its statics: the current time stamp, the context and the
 * users last reported online.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set when the launcher is created; code without a context of its own reads it.
     */
    public static Context context;

    private static final int MAIN_MENU = 1;

    private static Vector<OnlineUser> onlineUsers = new Vector<OnlineUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (!getSharedPreferences("CFG", MODE_PRIVATE).contains("SESSID"))
            SignInService.signIn(this);
        startActivityForResult(new Intent(this, MainMenu.class), MAIN_MENU);
    }

    /**
     * MainMenu returns RESULT_OK when the user confirmed leaving; any other end (a tapped
     * notification clears the screens above this one) opens the menu again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
            finish();
        else
            startActivityForResult(new Intent(this, MainMenu.class), MAIN_MENU);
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
