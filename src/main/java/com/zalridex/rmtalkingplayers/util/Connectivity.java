/*
 * Classifies the active network as fast or slow from its type and mobile subtype alone, without
 * measuring throughput.
 */
package com.zalridex.rmtalkingplayers.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Connectivity {

    /** True for a connected Wi-Fi, or a connected mobile network of a fast kind (3G and later). */
    public static boolean isConnectedFast(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as slow.
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        // Any type other than Wi-Fi or mobile, such as Ethernet, is treated as slow.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only UNKNOWN and the listed older subtypes are slow; every other subtype, e.g.
        // NETWORK_TYPE_UMTS or LTE, falls to default and counts as fast.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }
}
