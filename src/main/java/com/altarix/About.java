package com.altarix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.melretix.BuildConfig;
import com.melretix.R;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView version = findViewById(R.id.about_version);
        version.setText("Version " + BuildConfig.VERSION_NAME);
    }
}
