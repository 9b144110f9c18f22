/*
 * Receives GCM push messages through the library base service and turns each payload extra into a
 * notification. The notification is titled with the app name and leads to SplashActivity.
 */
package com.zalridex.rmtalkingplayers.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalridex.rmtalkingplayers.R;
import com.zalridex.rmtalkingplayers.activity.SplashActivity;

import es.zalridex.modumapi.gcm.CIA_GCMIntentService;

public class MyGCMIntentService extends CIA_GCMIntentService {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public MyGCMIntentService() {
        // The sender ID is handed to the base service.
        super(SENDER_ID);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        // The base handling runs first, then the notification is posted.
        super.onMessage(context, intent);

        Bundle extras = intent.getExtras();
        String payload = extras.getString("payload");

        // Any failure while building the notification is swallowed, so one bad message does not
        // break message handling.
        try {
            generateNotification(context, payload, getResources().getString(R.string.app_name), R.drawable.notif_icon, SplashActivity.class, true);
        } catch (Exception e) {
        }
    }
}
