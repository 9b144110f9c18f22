package com.zalridex.rmtalkingplayers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.zalridex.rmtalkingplayers.gcm.MyGCMIntentService;
import com.zalridex.rmtalkingplayers.util.DataStore;

import es.zalridex.modumapi.models.http.ModelConstants;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import modum.stub.ModumServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device's side in tests and the start command: its id, its network, GCM's deliveries. */
public class TestDevice {

    /** The MoDUM stand-in server, running around each test. */
    public static class Server extends ExternalResource {
        public ModumServer server;

        @Override
        protected void before() throws IOException {
            server = ModumServer.startAll();
        }

        @Override
        protected void after() {
            server.stopAll();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device with this id on a connected Wi-Fi, and the app's uv set as SplashActivity sets it. */
    public static void setUp(String did) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, did);
        connect(ConnectivityManager.TYPE_WIFI, 0);
        ModelConstants.setUV(DataStore.UV);
    }

    public static void connect(int type, int subtype) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void waitFor(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that activity starts, waiting for it at most the given seconds. */
    public static Intent nextStarted(Activity activity, int seconds) {
        waitFor(seconds, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** GCM's part: delivers its broadcast, then runs the intent service that the receiver starts. */
    public static void deliverGcm(Intent gcmIntent) {
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(gcmIntent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(MyGCMIntentService.class, service).create().handleIntent();
    }
}
