/*
 * Tests Request's reply handling and ModumClient's transport against the stub server. Error
 * replies make the post methods return null and fill Request.lastErrorCode and lastErrorMsg.
 * postRequestUsr reports a missing user as E_NO_USER and a bad password as E_PASS, while plain
 * postRequest reports the same missing user as E_NO_MATCH. Other tests check GET on JSON and HTML,
 * that only executeRequestWithAuth gets past the 401, failover to the secondary host under both
 * balancing policies, and that hosts which accept but never answer make a request fail within the
 * timeout. Policy and timeout are static settings, so the tests restore them in finally blocks.
 */
package es.zalridex.modumapi.models.http;

import static es.zalridex.modumapi.models.dao.UserDAOTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalridex.rmtalkingplayers.TestDevice;

import es.zalridex.modumapi.models.dao.UserDAO;

import java.net.InetAddress;
import java.net.ServerSocket;

import modum.stub.ModumServer;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Rule
    public final TestDevice.Server modum = new TestDevice.Server();

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp("request-device");
    }

    @Test
    public void anErrorReplyGivesNullWithItsCodeAndText() throws Exception {
        // A uid with no user gives E_NO_MATCH, and the server's message is kept in lastErrorMsg.
        assertNull(Request.postRequestCrypt("/usr/add-tags", new JSONObject().put("uid", "none").put("tags", new JSONObject())));
        assertEquals("E_NO_MATCH", Request.lastErrorCode);
        assertTrue(Request.lastErrorMsg.contains("no such user"));

        UserDAO.createUser(device("d1"));
        // A duplicate create comes back as E_UNKNOWN, so the duplicate can only be recognised from
        // the E_DUP prefix of the message.
        assertNull(Request.postRequestCrypt("/usr/create", device("d1")));
        assertEquals("E_UNKNOWN", Request.lastErrorCode);
        assertTrue(Request.lastErrorMsg.startsWith("E_DUP"));
    }

    @Test
    public void userRequestsMap404And403() throws Exception {
        // The same body gives different codes depending on the method used: postRequestUsr says
        // E_NO_USER, postRequest says E_NO_MATCH.
        assertNull(Request.postRequestUsr("/usr", device("none")));
        assertEquals("E_NO_USER", Request.lastErrorCode);
        assertNull(Request.postRequest("/usr", device("none")));
        assertEquals("E_NO_MATCH", Request.lastErrorCode);

        UserDAO.set_user_pass(UserDAO.createUser(device("d1")), "ana", "pw");
        JSONObject login = new JSONObject().put("uv", ModelConstants.UV).put("user", "ana");
        // This form takes a charset name as its third argument.
        assertNull(Request.postRequestUsr("/usr", login.put("passwd", "wrong"), "UTF-8"));
        assertEquals("E_PASS", Request.lastErrorCode);
        // put changes the same login object, so passwd is overwritten from wrong to pw.
        assertNotNull(((JSONObject) Request.postRequestUsr("/usr", login.put("passwd", "pw"))).getJSONObject("usr"));
    }

    @Test
    public void getAndTheAuthenticatedPost() throws Exception {
        // players.json holds three entries and comes back as a JSONArray.
        assertEquals(3, ((JSONArray) Request.getRequest("/players.json")).length());
        // An HTML page does not parse as JSON, so getRequest gives null with E_UNKNOWN.
        assertNull(Request.getRequest("/notification.html"));
        assertEquals("E_UNKNOWN", Request.lastErrorCode);
        // The same upload path accepts the authenticated request and answers 401 to the one
        // without credentials.
        assertEquals(200, ModumClient.executeRequestWithAuth("POST", "/mdbfs/uv/pub/a.txt", new StringEntity("a"))
                .getStatusLine().getStatusCode());
        assertEquals(401, ModumClient.executeRequest("POST", "/mdbfs/uv/pub/b.txt", new StringEntity("b"))
                .getStatusLine().getStatusCode());
    }

    @Test
    public void requestsFailOverToTheSecondaryUnderBothPolicies() throws Exception {
        // With the primary stopped, the create still succeeds through the secondary under the
        // default master-slave policy.
        modum.server.stop(ModumServer.PRIMARY);
        assertNotNull(UserDAO.createUser(device("d1")));
        // Six lookups under the balance policy give the stopped primary several chances to be
        // picked, and every one must still succeed.
        ModumClient.setBalancePolicy();
        try {
            for (int i = 0; i < 6; i++) {
                assertNotNull(UserDAO.getUser(device("d1")));
            }
        } finally {
            // The policy is set through a static call, so master-slave is put back for any test
            // that runs after this one.
            ModumClient.setMasterSlavePolicy();
        }
        modum.server.stop(ModumServer.SECONDARY);
        // With both hosts stopped, the request returns null.
        assertNull(Request.postRequest("/usr", device("d1"), "UTF-8"));
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        modum.server.stopAll();
        // Both sockets accept connections into a backlog of 5 but never reply, so only the timeout
        // can end the request.
        try (ServerSocket primary = new ServerSocket(ModumServer.PORT, 5, InetAddress.getByName(ModumServer.PRIMARY));
             ServerSocket secondary = new ServerSocket(ModumServer.PORT, 5, InetAddress.getByName(ModumServer.SECONDARY))) {
            // A 300 ms timeout leaves room to try both hosts well inside the 3000 ms bound checked
            // below.
            ModumClient.setConnectionTimeout(300);
            long start = System.currentTimeMillis();
            assertNull(Request.postRequest("/usr", device("d1")));
            assertTrue(System.currentTimeMillis() - start < 3000);
        } finally {
            // Restores the 10000 ms timeout for later tests.
            ModumClient.setConnectionTimeout(10000);
        }
    }
}
