/*
 * Robolectric tests of SplashActivity against the MoDUM stub server, for device "device-1" on
 * Wi-Fi. The fast start must register the user with tags, save the players JSON and two icons per
 * player, and start Home within 3 s with the players and the launch's "source" extra. A later
 * start with a GCM id must merge into the server's record. With the server down the stored file,
 * else the bundled asset, gives the players. Other tests cover the wait without a connection, ids
 * holding "..", and the options menu. waitFor and nextStarted run the main looper so Splash's
 * background work and delayed posts finish.
 */
package com.zalridex.rmtalkingplayers.activity;

import static com.zalridex.rmtalkingplayers.TestDevice.app;
import static com.zalridex.rmtalkingplayers.TestDevice.nextStarted;
import static com.zalridex.rmtalkingplayers.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.zalridex.rmtalkingplayers.R;
import com.zalridex.rmtalkingplayers.TestDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import modum.stub.ModumServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final TestDevice.Server modum = new TestDevice.Server();

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp("device-1");
    }

    @Test
    public void fastStartRegistersStoresPlayersAndIconsAndOpensHome() throws Exception {
        // The "source" extra is checked later to be passed on unchanged to Home.
        Intent launch = new Intent(app(), SplashActivity.class).putExtra("source", "launcher");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertTrue(splash.findViewById(R.id.progressBar) instanceof ProgressBar);

        // Splash's storage layout: the players list under files/json/players, icons under
        // files/icons/<id>.
        File players = new File(splash.getFilesDir(), "files/json/players/players.json");
        File icons = new File(splash.getFilesDir(), "files/icons");
        // Saving the list and registering run in the background in either order, so both are
        // awaited together.
        waitFor(10, () -> players.exists() && modum.server.findUserByDid("device-1") != null);
        assertEquals(3, new JSONArray(new String(Files.readAllBytes(players.toPath()))).length());
        JSONObject tags = modum.server.findUserByDid("device-1").getJSONObject("tags");
        // The connection type set by TestDevice.setUp must reach the server as the "cc" tag.
        assertEquals("wifi", tags.getString("cc"));
        assertTrue(tags.has("lang"));

        for (String id : new String[] {"ronaldo", "bale", "ramos"}) {
            // Each player needs both its normal icon and its "_dis" icon saved, non-empty.
            File on = new File(icons, id + "/bt_home_" + id + ".png");
            File dis = new File(icons, id + "/bt_home_" + id + "_dis.png");
            waitFor(10, () -> on.length() > 0 && dis.length() > 0);
        }

        long shown = System.currentTimeMillis();
        Intent home = nextStarted(splash, 10);
        // Timed from when everything is saved, so Home must follow within 3 s of that.
        assertTrue(System.currentTimeMillis() - shown < 3000);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("launcher", home.getStringExtra("source"));
        assertEquals(3, new JSONArray(home.getStringExtra("players")).length());
    }

    @Test
    public void knownDeviceIsModifiedWithItsRegistrationIdAndTagsMerged() throws Exception {
        // The first start registers the device before any GCM id exists.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(10, () -> modum.server.findUserByDid("device-1") != null);
        // Server-side tags are changed directly so the merge can be observed: a new "team" tag,
        // and "lang" set to a value the app will overwrite.
        modum.server.findUserByDid("device-1").getJSONObject("tags").put("team", "rm").put("lang", "xx");

        // The id is stored first, so the second start sends it with its update.
        TestDevice.deliverGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        Robolectric.buildActivity(SplashActivity.class).setup();

        // Waits until the ids entry carries "extra" and "lang" is no longer "xx", i.e. the second
        // start's update has arrived.
        waitFor(10, () -> modum.server.findUserByDid("device-1").optJSONArray("ids").optJSONObject(0).has("extra")
                && !modum.server.findUserByDid("device-1").optJSONObject("tags").optString("lang").equals("xx"));
        JSONObject user = modum.server.findUserByDid("device-1");
        assertEquals("reg-42", user.getJSONArray("ids").getJSONObject(0).getJSONObject("extra").getString("gcm-reg-id"));
        JSONObject tags = user.getJSONObject("tags");
        // The server-only "team" tag survives, so the update merges tags rather than replacing
        // them.
        assertEquals("rm", tags.getString("team"));
        assertEquals("wifi", tags.getString("cc"));
    }

    @Test
    public void withTheServerDownTheStoredFileElseTheAssetGivesThePlayers() throws Exception {
        // With the servers stopped nothing is downloaded or stored, so the first start hands on
        // the asset verbatim.
        modum.server.stopAll();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String asset = new String(app().getAssets().open("data/players.json").readAllBytes());
        assertEquals(asset, nextStarted(splash, 10).getStringExtra("players"));

        File stored = new File(splash.getFilesDir(), "files/json/players/players.json");
        // Once a stored list exists, the next start prefers it over the asset.
        Files.write(stored.toPath(), "[{\"_id\":\"bale\"}]".getBytes());
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("[{\"_id\":\"bale\"}]", nextStarted(splash, 10).getStringExtra("players").trim());
    }

    @Test
    public void withoutAConnectionHomeOpensAfterSixSecondsWithTheBundledPlayers() throws Exception {
        // No active network, so isConnectedFast is false and Splash takes its offline path.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = nextStarted(splash, 10);
        // 5900 ms leaves slack for timer rounding under the six-second wait.
        assertTrue(System.currentTimeMillis() - start >= 5900);
        assertEquals(new String(app().getAssets().open("data/players.json").readAllBytes()), home.getStringExtra("players"));
    }

    @Test
    public void aPlayerIdLeadingOutOfTheIconsFolderSavesNothingThere() throws Exception {
        // The default server is replaced by one serving a custom folder: a list with ids "../x"
        // and "bale", both pointing at the same icon.
        modum.server.stopAll();
        File dir = Files.createTempDirectory("modum").toFile();
        File www = new File(dir, "www");
        www.mkdirs();
        Files.copy(new File(System.getProperty("modum.dir"), "www/icons/bale/on.png").toPath(), new File(www, "on.png").toPath());
        String icons = "\"adr_icon\":\"http://primary.example:8080/on.png\",\"adr_icon_dis\":\"http://primary.example:8080/on.png\"";
        Files.write(new File(www, "players.json").toPath(),
                ("[{\"_id\":\"../x\"," + icons + "},{\"_id\":\"bale\"," + icons + "}]").getBytes());
        modum.server = new ModumServer(dir);
        modum.server.start(ModumServer.PRIMARY);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        File filesDir = splash.getFilesDir();
        // Bale's last icon is awaited so Splash has worked through the whole list.
        waitFor(10, () -> new File(filesDir, "files/icons/bale/bt_home_bale_dis.png").length() > 0);
        nextStarted(splash, 10);
        // Every regular file under the files dir must lie in bale's icon folder or the json
        // folder, so nothing may be saved for "../x" anywhere.
        try (Stream<Path> all = Files.walk(filesDir.toPath())) {
            all.filter(Files::isRegularFile).forEach(p -> assertTrue(p.toString(),
                    p.startsWith(new File(filesDir, "files/icons/bale").toPath())
                            || p.startsWith(new File(filesDir, "files/json").toPath())));
        }
    }

    @Test
    public void optionsMenuHasTheSettingsItem() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A PopupMenu supplies an empty Menu to pass to onCreateOptionsMenu directly.
        Menu menu = new PopupMenu(splash, splash.findViewById(R.id.progressBar)).getMenu();
        assertTrue(splash.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        // Choosing the settings item must be reported as handled.
        assertTrue(splash.onOptionsItemSelected(settings));
    }
}
