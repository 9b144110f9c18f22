/*
 * Runs the app's start path end to end as one Robolectric test. It starts the MoDUM stub servers,
 * sets up a Wi-Fi device, launches SplashActivity from the launcher intent and prints its view
 * tree. It then answers the GCM registration request, waits up to 15 s for Splash to start
 * HomeActivity, builds Home from that intent and prints its tree. Last it prints the user record
 * the server holds for the device id. The servers are stopped in finally, so a failing step does
 * not leave them running.
 */
package com.zalridex.rmtalkingplayers;

import static com.zalridex.rmtalkingplayers.TestDevice.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalridex.rmtalkingplayers.activity.HomeActivity;
import com.zalridex.rmtalkingplayers.activity.SplashActivity;

import modum.stub.ModumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the app as Android starts it, from its launcher intent, in
 * Robolectric, against the MoDUM stand-in server, with GCM's part done here. It prints what the
 * splash and the home screen show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ModumServer server = ModumServer.startAll();
        try {
            TestDevice.setUp("start-app-device");
            // The manifest's launcher intent, so Splash starts just as a home-screen tap would
            // start it.
            Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            show(splash);

            // CIA_GCMController's REGISTER request is the next service the app started; deliverGcm
            // then plays GCM's reply through the receiver and intent service, which store the id.
            Intent register = shadowOf(app()).getNextStartedService();
            System.out.println("GCM asked: " + register.getAction() + " for sender " + register.getStringExtra("sender"));
            TestDevice.deliverGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                    .putExtra("registration_id", "start-app-registration"));

            // Robolectric records the started activity without creating it, so Home is built by
            // hand from the recorded intent.
            Intent home = TestDevice.nextStarted(splash, 15);
            show(Robolectric.buildActivity(HomeActivity.class, home).setup().get());
            System.out.println("Registered on the server: " + server.findUserByDid("start-app-device"));
        } finally {
            server.stopAll();
        }
    }

    private static void show(Activity activity) {
        System.out.println(activity.getClass().getSimpleName() + " shows:");
        show(activity.findViewById(android.R.id.content), "  ");
    }

    private static void show(View view, String indent) {
        // Views without an id print none; others print their resource entry name.
        String id = view.getId() == View.NO_ID ? "" : " @id/" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Index 1 of the compound drawables is the top one, where HomeActivity puts a player's
        // icon.
        String icon = view instanceof TextView && ((TextView) view).getCompoundDrawables()[1] != null ? " with its icon" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + icon
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
