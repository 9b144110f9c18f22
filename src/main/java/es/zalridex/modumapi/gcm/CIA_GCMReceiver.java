package es.zalridex.modumapi.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each GCM intent it receives to the intent service that getGCMIntentServiceClassName names.
 */
public abstract class CIA_GCMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}
