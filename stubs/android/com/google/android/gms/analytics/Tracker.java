/*
 * Stand-in for a Google Analytics tracker (see GoogleAnalytics): it keeps the configuration
 * resource it was made from and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

    final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }
}
