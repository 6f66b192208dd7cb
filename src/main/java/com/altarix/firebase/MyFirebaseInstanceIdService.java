/*
 * Receives Firebase Instance ID token refresh callbacks, fetches the current registration token
 * and logs only that a refresh happened, so the token itself never appears in logcat.
 */
package com.altarix.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MyAndroidFCMIIDService";

    @Override
    public void onTokenRefresh() {

        //Getting registration token
        FirebaseInstanceId.getInstance().getToken();

        //The token itself is not written to logcat
        Log.d(TAG, "Refreshed token received");
    }

    private void sendRegistrationToServer(String token) {

    }
}
