/*
 * Tests how NotificationDAO.getNotifEntity turns a push payload into a NotificationEntity. A text
 * field with plain words gives text/plain with the words as body. A text field holding an http or
 * https URL gives url/ext with the URL as body. A link field is fetched from the stub server and
 * gives the page body with an HTML content type, the same body getBodyFromExtUrl returns. Invalid
 * JSON, or a link whose server is stopped, gives null.
 */
package es.zalridex.modumapi.models.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalridex.rmtalkingplayers.TestDevice;

import es.zalridex.modumapi.models.entity.NotificationEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationDAOTest {

    /**
     * Page on the stub server whose body contains goPromo:1.
     */
    static final String PAGE = "http://primary.example:8080/notification.html";

    @Rule
    public final TestDevice.Server modum = new TestDevice.Server();

    @Test
    public void unicastTextOrUrlAndABroadcastLinkFetchedWithItsContentType() {
        NotificationEntity text = NotificationDAO.getNotifEntity("{\"text\":\"Hola\"}");
        assertEquals("Hola", text.getNotificationBody());
        assertEquals("text/plain", text.getNotifContentType());

        NotificationEntity url = NotificationDAO.getNotifEntity("{\"text\":\"" + PAGE + "\"}");
        assertEquals(PAGE, url.getNotificationBody());
        assertEquals("url/ext", url.getNotifContentType());
        // An https address is classed as url/ext as well, not only http.
        assertEquals("url/ext", NotificationDAO.getNotifEntity("{\"text\":\"https://shop.example/kit\"}").getNotifContentType());

        NotificationEntity link = NotificationDAO.getNotifEntity("{\"link\":\"" + PAGE + "\"}");
        assertTrue(link.getNotificationBody().contains("goPromo:1"));
        // startsWith leaves room for parameters after the media type, such as a charset.
        assertTrue(link.getNotifContentType().startsWith("text/html"));
        assertEquals(link.getNotificationBody(), NotificationDAO.getBodyFromExtUrl(PAGE));
    }

    @Test
    public void aBadPayloadOrAnUnreachableLinkGivesNull() {
        assertNull(NotificationDAO.getNotifEntity("not json"));
        // Stopping the server only after the JSON case means only the link fetches below can fail
        // for lack of a server.
        modum.server.stopAll();
        assertNull(NotificationDAO.getNotifEntity("{\"link\":\"" + PAGE + "\"}"));
        assertNull(NotificationDAO.getBodyFromExtUrl(PAGE));
    }
}
