/*
 * Handles GCM intents on the IntentService worker thread. A REGISTRATION intent's
 * "registration_id" is written to the same preferences file and key that CIA_GCMController reads,
 * so the controller stops asking for registration once an id is stored. A RECEIVE intent goes to
 * onMessage, which subclasses override to act on the message. generateNotification is a helper for
 * them: it posts a notification whose tap opens the given activity with the message as "payload",
 * the extra HomeActivity reads.
 */
package es.zalridex.modumapi.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Takes the GCM intents that CIA_GCMReceiver hands on: a REGISTRATION stores its registration id,
 * a RECEIVE goes to onMessage.
 */
public abstract class CIA_GCMIntentService extends IntentService {

    private static final String TAG = "CIA_GCMIntentService";
    private static final String CHANNEL_ID = "modum_notifications";

    public CIA_GCMIntentService(String senderId) {
        // The sender id is used only in the worker thread's name.
        super("CIA_GCMIntentService-" + senderId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String regId = intent.getStringExtra("registration_id");
            // A REGISTRATION reply without this extra leaves any stored id unchanged.
            if (regId != null) {
                getSharedPreferences(CIA_GCMController.PREFS, MODE_PRIVATE).edit()
                        .putString(CIA_GCMController.PROPERTY_REG_ID, regId).apply();
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(this, intent);
        }
    }

    /**
     * The default only logs; the message is dropped unless a subclass overrides this.
     */
    protected void onMessage(Context context, Intent intent) {
        Log.d(TAG, "GCM message received");
    }

    /** Posts a notification whose tap opens activity with the message as the extra "payload". */
    protected void generateNotification(Context context, String message, String title, int icon, Class<?> activity, boolean autoCancel) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every post; for an existing channel id Android keeps the channel and only
        // updates its name, which here becomes the title.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));

        Intent open = new Intent(context, activity);
        open.putExtra("payload", message);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are not part of PendingIntent matching, so posts for the same activity share
        // request code 0 and UPDATE_CURRENT gives them all the newest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel)
                .build();
        // The id is the low 32 bits of the current time in milliseconds, so posts in different
        // milliseconds get different ids and do not replace each other.
        manager.notify((int) System.currentTimeMillis(), notification);
    }
}
