/*
 * Checks Connectivity.isConnectedFast against network states set with TestDevice.connect. Wi-Fi
 * and HSPA mobile count as fast and EDGE mobile does not. With no active network at all the method
 * returns false rather than failing.
 */
package com.zalridex.rmtalkingplayers.util;

import static com.zalridex.rmtalkingplayers.TestDevice.app;
import static com.zalridex.rmtalkingplayers.TestDevice.connect;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @Test
    public void fastIsAConnectedWifiOrAFastMobileNetwork() {
        connect(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(Connectivity.isConnectedFast(app()));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertTrue(Connectivity.isConnectedFast(app()));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertFalse(Connectivity.isConnectedFast(app()));
        // Clearing the active network covers the case where the system reports no NetworkInfo.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Connectivity.isConnectedFast(app()));
    }
}
