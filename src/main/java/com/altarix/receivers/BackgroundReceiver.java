/*
 * Restarts the Background service whenever a broadcast reaches it, logging the restart first.
 */
package com.altarix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altarix.service.Background;

public class BackgroundReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(BackgroundReceiver.class.getSimpleName(),
		"Service Stops! Oooooooooooooppppssssss!!!!");
		// Starting a service that is already running only calls its onStartCommand again.
		context.startService(new Intent(context, Background.class));
	}
}
