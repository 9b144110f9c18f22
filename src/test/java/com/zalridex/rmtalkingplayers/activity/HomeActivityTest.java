/*
 * Robolectric tests of HomeActivity against the MoDUM stub server, which the rule starts before
 * each test and stops after it. home builds the activity from the bundled players asset and an
 * optional payload. shown also waits up to 10 s for NotificationTask to show a dialog and returns
 * it. The tests cover the player buttons and their market links, and the three ways a payload
 * shows: unicast text, a unicast URL, and a broadcast link whose page links the app's web view
 * client handles.
 */
package com.zalridex.rmtalkingplayers.activity;

import static com.zalridex.rmtalkingplayers.TestDevice.app;
import static com.zalridex.rmtalkingplayers.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalridex.rmtalkingplayers.R;
import com.zalridex.rmtalkingplayers.TestDevice;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Served by the stub server on the host and port that DataStore.URL and PORT name.
     */
    static final String PAGE = "http://primary.example:8080/notification.html";

    @Rule
    public final TestDevice.Server modum = new TestDevice.Server();

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp("home-device");
    }

    /**
     * With a null payload the extra holds null, so onCreate starts no NotificationTask.
     */
    private HomeActivity home(String payload) throws Exception {
        Intent intent = new Intent(app(), HomeActivity.class)
                .putExtra("players", new String(app().getAssets().open("data/players.json").readAllBytes()))
                .putExtra("payload", payload);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private Dialog shown(String payload) throws Exception {
        home(payload);
        // waitFor runs the main looper, which lets the task's onPostExecute run and show the
        // dialog.
        waitFor(10, () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String nextStartedUrl() {
        // Each call takes the next started activity off the application's queue, so successive
        // calls see successive starts.
        return shadowOf(app()).getNextStartedActivity().getDataString();
    }

    @Test
    public void aButtonPerPlayerWithItsSavedIconOpensThatPlayersProduct() throws Exception {
        // Only bale gets an icon file, at the path HomeActivity builds, so bale's button has a top
        // drawable and ronaldo's has none.
        File icons = new File(app().getFilesDir(), "files/icons/bale");
        icons.mkdirs();
        Files.copy(new File(System.getProperty("modum.dir"), "www/icons/bale/on.png").toPath(), new File(icons, "bt_home_bale.png").toPath());

        HomeActivity home = home(null);
        LinearLayout buttons = home.findViewById(R.id.players_layout);
        // The asset's three players come in order, ronaldo first and bale second.
        assertEquals(3, buttons.getChildCount());
        assertEquals("ronaldo", ((Button) buttons.getChildAt(0)).getText().toString());
        assertNull(((Button) buttons.getChildAt(0)).getCompoundDrawables()[1]);
        assertNotNull(((Button) buttons.getChildAt(1)).getCompoundDrawables()[1]);

        // A button click and a direct clickOnPlayer call take the same path to the market link.
        buttons.getChildAt(0).performClick();
        assertEquals("market://details?id=com.MoDUMtest.adr.RMTPRonaldo", nextStartedUrl());
        home.clickOnPlayer(1);
        Intent product = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, product.getAction());
        assertEquals("market://details?id=com.MoDUMtest.adr.RMTPBale", product.getDataString());
    }

    @Test
    public void unicastTextShowsAsTextAndTheButtonClosesIt() throws Exception {
        // A plain word in "text" shows as text, with the app name as title.
        Dialog dialog = shown("{\"text\":\"Hola\"}");
        assertEquals("RM Talking Players", ((TextView) dialog.findViewById(R.id.dialog_title_tv)).getText().toString());
        assertEquals("Hola", ((TextView) dialog.findViewById(R.id.dialog_body_tv)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_webview_rl).getVisibility());
        dialog.findViewById(R.id.dialog_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unicastUrlLoadsInTheWebViewWithProgressUntilLoaded() throws Exception {
        // A URL in "text" loads in the web view instead, with the text part hidden.
        Dialog dialog = shown("{\"text\":\"" + PAGE + "\"}");
        WebView webView = dialog.findViewById(R.id.dialog_webview);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_text_rl).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_progress_rl).getVisibility());
        // Robolectric loads no page, so the finish callback is called by hand to check that it
        // hides the progress view.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_progress_rl).getVisibility());
    }

    @Test
    public void broadcastLinkPageShowsAndItsLinksActInTheApp() throws Exception {
        // A "link" payload is fetched and its page is loaded as data with type text/html.
        Dialog dialog = shown("{\"link\":\"" + PAGE + "\"}");
        WebView webView = dialog.findViewById(R.id.dialog_webview);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("goPromo:1"));
        assertEquals("text/html", page.mimeType);
        WebViewClient links = shadowOf(webView).getWebViewClient();

        // goPromo:1 closes the dialog and opens the same market link that position 1 (bale) opens.
        assertTrue(links.shouldOverrideUrlLoading(webView, "goPromo:1"));
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.MoDUMtest.adr.RMTPBale", nextStartedUrl());

        // Each handled link dismisses the dialog, so it is shown again before the next check.
        dialog.show();
        assertTrue(links.shouldOverrideUrlLoading(webView, "goLink:http://primary.example:8080/news.html"));
        assertFalse(dialog.isShowing());
        assertEquals("http://primary.example:8080/news.html", nextStartedUrl());

        // Both spellings of the exit scheme must close the dialog.
        for (String exit : new String[] {"goExit:", "goexit:"}) {
            dialog.show();
            links.shouldOverrideUrlLoading(webView, exit);
            assertFalse(exit, dialog.isShowing());
        }
        // An ordinary page URL is not taken over, so the web view loads it itself.
        assertFalse(links.shouldOverrideUrlLoading(webView, PAGE));
    }
}
