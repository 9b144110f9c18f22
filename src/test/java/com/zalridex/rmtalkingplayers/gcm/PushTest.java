/*
 * Tests both directions of GCM push. On launch, SplashActivity starts a REGISTER service intent
 * that carries DataStore.SENDER_ID. A delivered REGISTRATION broadcast stores its id in
 * CIA_GCMController, and a controller built later sees that id and starts no new registration. A
 * delivered RECEIVE message becomes a notification whose tap opens SplashActivity with the raw
 * payload as an extra. Robolectric shadows record the started services and posted notifications
 * that the asserts read.
 */
package com.zalridex.rmtalkingplayers.gcm;

import static com.zalridex.rmtalkingplayers.TestDevice.app;
import static com.zalridex.rmtalkingplayers.TestDevice.deliverGcm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.zalridex.rmtalkingplayers.TestDevice;
import com.zalridex.rmtalkingplayers.activity.SplashActivity;
import com.zalridex.rmtalkingplayers.util.DataStore;

import es.zalridex.modumapi.gcm.CIA_GCMController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void splashAsksGcmForARegistrationIdAndItsReplyIsStored() {
        TestDevice.setUp("push-device");
        // setup() runs the activity through create, start and resume, and the registration request
        // shows up among the services started during that.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent register = shadowOf(app()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals(DataStore.SENDER_ID, register.getStringExtra("sender"));

        // deliverGcm hands the intent to the app the way GCM would, and its registration_id extra
        // is the value the controller has to keep.
        deliverGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-7"));
        assertEquals("reg-7", CIA_GCMController.getRegistrationId(app()));

        // Clearing the recorded services first means the null check below sees only what the new
        // controller starts.
        shadowOf(app()).clearStartedServices();
        new CIA_GCMController(app(), DataStore.SENDER_ID);
        // Once an id is stored, constructing a controller requests no new registration.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void aMessageBecomesANotificationThatOpensTheSplashWithItsPayload() {
        String payload = "{\"text\":\"Hola\"}";
        deliverGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload));

        // Reads the first notification the shadow NotificationManager recorded for the delivered
        // message.
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("RM Talking Players", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(payload, notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent inside the pending intent is what a tap on the notification would
        // start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(payload, open.getStringExtra("payload"));
    }
}
