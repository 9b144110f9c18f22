/*
 * Tells the library's GCM receiver which intent service class handles incoming messages.
 */
package com.zalridex.rmtalkingplayers.gcm;

import android.content.Context;

import es.zalridex.modumapi.gcm.CIA_GCMReceiver;

public class MyGCMReceiver extends CIA_GCMReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return MyGCMIntentService.class.getName();
    }
}
