/*
 * Shows the current GPS coordinates and refreshes them every 30 seconds. updateGPS reads
 * AltaRix.gps, writes latitude and longitude into the layout and schedules updateUI. updateUI
 * calls updateGPS again, so the loop keeps itself going until onDestroy removes the pending
 * callback.
 */
package com.altarix;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.melretix.R;

public class GPSScreen extends Activity {
    // Refreshes the displayed coordinates
    private Runnable updateUI = new Runnable()
    {
        public void run()
        {
            updateGPS();
        }
    };
    private Handler h;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps);

        updateGPS();

    }

    public void updateGPS() {
        String longitude = "null";
        // The text "null" stays on screen if getCoords throws or returns null.
        String latitude = "null";

        try {

            Location location = AltaRix.gps.getCoords();

            if(location!=null) {
                latitude = Double.toString(location.getLatitude());
                longitude = Double.toString(location.getLongitude());
            }

        } catch (Exception ex) {
        }
        // The layout is inflated again on each refresh, so the views are looked up afresh each
        // time.
        setContentView(R.layout.gps);
        TextView textLong = findViewById(R.id.gps_longitude);
        textLong.setText(longitude);
        TextView textLat = findViewById(R.id.gps_latitude);
        textLat.setText(latitude);

        // A new Handler is made on each refresh. h always holds the latest one, which carries the
        // only pending callback, and onDestroy removes it from there.
        h = new Handler();

        h.postDelayed(updateUI, 30000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        h.removeCallbacks(updateUI);
    }

}
