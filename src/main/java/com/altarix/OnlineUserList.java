/*
 * Shows the names in MainActivity's shared online-user list and rebuilds the display every 15
 * seconds for as long as the activity lives. onCreate draws the list once. Each showList call then
 * schedules the next one, and onDestroy cancels the pending call.
 */
package com.altarix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretix.R;

import java.util.Vector;

public class OnlineUserList extends Activity {
    /**
     * Re-enters showList, which schedules this runnable again, forming the 15-second refresh
     * cycle.
     */
    private Runnable updateUI = new Runnable() {
        public void run() {
            showList();
        }
    };
    private Handler updateUITimer;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.userlist);
        //Sets the initial user list of the UI
        showList();
    }

    public void showList() {
        LinearLayout list = findViewById(R.id.userlist_container);
        // Clears the old rows first so that repeated refreshes do not duplicate entries.
        list.removeAllViews();
        Vector<OnlineUser> users = MainActivity.getOnlineUsers();
        for (int i = 0; i < users.size(); i++) {
            OnlineUser user = users.elementAt(i);
            View item = LayoutInflater.from(this).inflate(R.layout.userlistitem, null, false);
            TextView name = item.findViewById(R.id.userlist_name);
            name.setText(user.getName());
            list.addView(item);
        }
        // A new Handler is created on each refresh; only the newest one holds a pending post,
        // because every earlier one has already run, so onDestroy can cancel the cycle through
        // this field.
        updateUITimer = new Handler();
        updateUITimer.postDelayed(updateUI, 15000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        updateUITimer.removeCallbacks(updateUI);
    }

}
