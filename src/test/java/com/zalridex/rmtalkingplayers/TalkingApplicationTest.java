/*
 * Checks that getTracker caches by TrackerName: asking for APP_TRACKER twice gives the same
 * instance, and GLOBAL_TRACKER gives a different one.
 */
package com.zalridex.rmtalkingplayers;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkingApplicationTest {

    @Test
    public void eachTrackerIdHasOneCachedTracker() {
        TalkingApplication app = (TalkingApplication) TestDevice.app();
        Tracker tracker = app.getTracker(TalkingApplication.TrackerName.APP_TRACKER);
        assertSame(tracker, app.getTracker(TalkingApplication.TrackerName.APP_TRACKER));
        assertNotSame(tracker, app.getTracker(TalkingApplication.TrackerName.GLOBAL_TRACKER));
    }
}
