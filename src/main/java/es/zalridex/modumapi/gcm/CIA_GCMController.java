package es.zalridex.modumapi.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Asks GCM for a registration id for the sender, unless one is stored already. GCM answers with
 * its REGISTRATION intent, which CIA_GCMIntentService stores.
 */
public class CIA_GCMController {

    static final String PREFS = "CIA_GCM";
    static final String PROPERTY_REG_ID = "registration_id";

    public CIA_GCMController(Context context, String senderId) {
        if (getRegistrationId(context).length() == 0) {
            Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
            register.setPackage("com.google.android.gms");
            register.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            register.putExtra("sender", senderId);
            context.startService(register);
            Log.d("CIA_GCMController", "GCM registration requested");
        }
    }

    /** The stored registration id, or "" when there is none yet. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }
}
