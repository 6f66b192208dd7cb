// Stand-in for the remote stack-trace reporter (com.nullwire.trace): crash reporting is an
// outside service, so registering leaves the default uncaught-exception handling as it is.
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

public class ExceptionHandler {

    public static void register(Context context, String url) {
        Log.v("ExceptionHandler", "crash reports not sent to " + url);
    }
}
