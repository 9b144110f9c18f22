/*
 * Stand-in for the Crashlytics crash reporting SDK, which is a service that is not rebuilt and is
 * not served here. Starting it only logs that crash reporting was started.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting started (stand-in)");
    }
}
