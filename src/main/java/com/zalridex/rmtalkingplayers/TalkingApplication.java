/*
 * Holds app-wide state for every activity: a lazily filled cache of Google Analytics trackers
 * keyed by tracker name, and a fixed map from player id to product id string. Both lookups are
 * synchronized, so callers on different threads share the same two maps.
 */
package com.zalridex.rmtalkingplayers;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class TalkingApplication extends Application {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    HashMap<String, String> products = new HashMap<String, String>();


    public TalkingApplication() {
        super();
        // Map each player id to its product id
        products.put("ronaldo", "com.MoDUMtest.adr.RMTPRonaldo");
        products.put("bale", "com.MoDUMtest.adr.RMTPBale");
        products.put("ramos", "com.MoDUMtest.adr.RMTPRamos");
    } 

    /**
     * A name's first request builds a tracker from the R.xml.app_tracker configuration and caches
     * it, and later calls return that instance. Every name uses that same configuration.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    synchronized public String getProductId(String playerId) {
        // An unknown player id gives null.
        return products.get(playerId);
    }

}
