/*
 * Tests UserDAO's account calls against the stub server and reads results back through
 * findUserByDid, which returns the server's stored user. It covers creating one user per device,
 * with a cc connection tag only when a context is passed, and lookup by device or by user name and
 * password. It also covers adding, deleting, merging and replacing tags by DID, UID or login,
 * adding and removing devices, device and user extras, topic subscriptions, the uv user count and
 * upload to MDBFS. Failures return null or false and leave a code such as E_NO_USER or E_PASS in
 * Request.lastErrorCode. The count of two users assumes each test starts on an empty server.
 */
package es.zalridex.modumapi.models.dao;

import static com.zalridex.rmtalkingplayers.TestDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.zalridex.rmtalkingplayers.TestDevice;

import es.zalridex.modumapi.models.http.ModelConstants;
import es.zalridex.modumapi.models.http.Request;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDAOTest {

    @Rule
    public final TestDevice.Server modum = new TestDevice.Server();

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp("dao-device");
    }

    /** The user JSON of a device, as User.jsonize() makes it. */
    public static JSONObject device(String did) throws Exception {
        // RequestTest imports this helper as well; each call builds a new object, so callers may
        // change the result freely.
        return new JSONObject().put("uv", ModelConstants.UV)
                .put("id", new JSONObject().put("dtype", "adr").put("did", did))
                .put("tags", new JSONObject().put("lang", "es"));
    }

    /**
     * Reads tags straight from the server's record rather than through UserDAO, so a wrong read
     * path in UserDAO cannot hide a wrong write.
     */
    JSONObject tags(String did) throws Exception {
        return modum.server.findUserByDid(did).getJSONObject("tags");
    }

    @Test
    public void aDeviceIsCreatedFoundTaggedMergedAndDeleted() throws Exception {
        // Passing app() is what lets createUser add the cc tag; the returned string is the new
        // user's id.
        String uid = UserDAO.createUser(device("d1"), app());
        JSONObject usr = UserDAO.getUser(device("d1")).getJSONObject("usr");
        // The server reports the id inside an _id object under $oid.
        assertEquals(uid, usr.getJSONObject("_id").getString("$oid"));
        // With no connect call in this test, the device reports wifi.
        assertEquals("wifi", tags("d1").getString("cc"));

        // Each tag operation is run once by DID and once by UID. Afterwards lang and pos are gone,
        // team remains and cc is untouched.
        assertTrue(UserDAO.addUserTagsByDID("d1", new JSONObject().put("team", "rm")));
        assertTrue(UserDAO.delUserTagByUID(uid, "lang"));
        assertTrue(UserDAO.addUserTagsByUID(uid, new JSONObject().put("pos", "fw")));
        assertTrue(UserDAO.delUserTagByDID("d1", "pos"));
        usr = UserDAO.getUser(device("d1")).getJSONObject("usr");
        // With false the merge starts from the tags inside the usr object passed in, which are cc
        // and team, and adds lang as en.
        assertTrue(UserDAO.updateUserTags(usr, new JSONObject().put("lang", "en"), false));
        assertEquals("{\"lang\":\"en\",\"cc\":\"wifi\",\"team\":\"rm\"}", tags("d1").toString());
        // With true the passed tags replace the whole set, so only x is left.
        assertTrue(UserDAO.updateUserTags(usr, new JSONObject().put("x", "1"), true));
        assertEquals("{\"x\":\"1\"}", tags("d1").toString());
        // set replaces everything each time, so the later set by UID leaves only z and y is gone.
        assertTrue(UserDAO.setUserTagsByDID("d1", new JSONObject().put("y", "2")));
        assertTrue(UserDAO.setUserTagsByUID(uid, new JSONObject().put("z", "3")));
        assertEquals("{\"z\":\"3\"}", tags("d1").toString());

        // Deletion is addressed by uid, with uv in the same body.
        assertTrue(UserDAO.deleteUser(new JSONObject().put("uv", ModelConstants.UV).put("uid", uid)));
        assertNull(UserDAO.getUser(device("d1")));
        // Looking up the deleted device fails with E_NO_USER.
        assertEquals("E_NO_USER", Request.lastErrorCode);
    }

    @Test
    public void theConnectionTagFollowsTheNetworkAndOneDeviceIsCreatedOnce() throws Exception {
        // An LTE mobile connection makes the cc tag 3g.
        TestDevice.connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertNotNull(UserDAO.createUser(device("d2"), app()));
        assertEquals("3g", tags("d2").getString("cc"));
        // Without a context, no cc tag is written.
        assertNotNull(UserDAO.createUser(device("d3")));
        assertFalse(tags("d3").has("cc"));
        // A second create for a device that already exists returns null.
        assertNull(UserDAO.createUser(device("d3")));
    }

    @Test
    public void logInByUserAndPasswordAndTheUvInfo() throws Exception {
        String uid = UserDAO.createUser(device("d1"));
        // The second user cannot take the login name ana once it is set on the first user.
        assertTrue(UserDAO.set_user_pass(uid, "ana", "secret"));
        assertFalse(UserDAO.set_user_pass(UserDAO.createUser(device("d2")), "ana", "other"));
        // Logging in by name and password returns the same user that was created from device d1.
        assertEquals(uid, UserDAO.getUser("ana", "secret").getJSONObject("usr").getJSONObject("_id").getString("$oid"));
        assertNull(UserDAO.getUser("ana", "wrong"));
        assertEquals("E_PASS", Request.lastErrorCode);
        assertNull(UserDAO.getUser("bob", "secret"));
        assertEquals("E_NO_USER", Request.lastErrorCode);
        // getUserNoUvInfo finds the user from a body holding only the uid, with no uv.
        assertNotNull(UserDAO.getUserNoUvInfo(new JSONObject().put("uid", uid)));
        // d1 and d2 are the two users created in this test.
        assertEquals(2, UserDAO.getUVInfo().getInt("users"));

        assertTrue(UserDAO.addUserTags("ana", "secret", new JSONObject().put("a", "1")));
        assertTrue(UserDAO.delUserTag("ana", "secret", "lang"));
        assertTrue(UserDAO.setUserTags("ana", "secret", new JSONObject().put("b", "2")));
        // The merge base is the tags of the passed object, not the server's. This empty array
        // therefore leaves only c, even though b was stored just before.
        JSONObject byName = new JSONObject().put("user", "ana").put("passwd", "secret").put("tags", new JSONArray());
        assertTrue(UserDAO.updateUserTags(byName, new JSONObject().put("c", "3"), false));
        assertEquals("{\"c\":\"3\"}", tags("d1").toString());
        // A wrong password makes the tag call return false.
        assertFalse(UserDAO.addUserTags("ana", "wrong", new JSONObject().put("a", "1")));
    }

    @Test
    public void devicesAreAddedAndRemovedAndTheLastOneTakesTheUser() throws Exception {
        String uid = UserDAO.createUser(device("d1"));
        UserDAO.set_user_pass(uid, "ana", "pw");
        // d2 joins d1's user and its registration id is kept in d2's extra under gcm-reg-id.
        assertTrue(UserDAO.addUserDeviceByDID("d1", "d2", "reg-2"));
        // d2 is the second entry in the ids array, after d1.
        assertEquals("reg-2", modum.server.findUserByDid("d2").getJSONArray("ids").getJSONObject(1).getJSONObject("extra").getString("gcm-reg-id"));
        assertTrue(UserDAO.addUserDeviceByUID(uid, "d3", ""));
        // An empty registration id and a null extra are both accepted.
        assertTrue(UserDAO.addUserDevice("ana", "pw", "d4", (JSONObject) null));
        // Adding a device the user already has fails.
        assertFalse(UserDAO.addUserDeviceByDID("d1", "d2", ""));
        // Four ids: d1 plus the three devices added, and the refused duplicate did not add a
        // fifth.
        assertEquals(4, modum.server.findUserByDid("d1").getJSONArray("ids").length());

        assertTrue(UserDAO.delUserDeviceByDID("d1", "d2"));
        assertTrue(UserDAO.delUserDeviceByUID(uid, "d3"));
        assertTrue(UserDAO.delUserDevice("ana", "pw", "d4"));
        assertNull(modum.server.findUserByDid("d4"));
        // Removing the only remaining device removes the user too, so d1 is no longer found.
        assertTrue(UserDAO.delUserDeviceByDID("d1", "d1"));
        assertNull(modum.server.findUserByDid("d1"));
    }

    @Test
    public void modifyAndSubscriptions() throws Exception {
        UserDAO.createUser(device("d1"));
        // The first form takes a registration id and a user extra; the second takes a device extra
        // and no user extra.
        assertTrue(UserDAO.modifyUser("d1", "reg-9", new JSONObject().put("age", 30)));
        assertTrue(UserDAO.modifyUser("d1", new JSONObject().put("model", "x"), null));
        // user is the server's live record, so the topic checks below see later changes without
        // fetching it again.
        JSONObject user = modum.server.findUserByDid("d1");
        assertEquals("{\"gcm-reg-id\":\"reg-9\",\"model\":\"x\"}", user.getJSONArray("ids").getJSONObject(0).getJSONObject("extra").toString());
        assertEquals(30, user.getJSONObject("extra").getInt("age"));
        // An unknown device makes modifyUser return false.
        assertFalse(UserDAO.modifyUser("nobody", "reg", null));

        // The topic, wildcard included, is stored exactly as given.
        assertTrue(UserDAO.subscribe("d1", "news.*"));
        assertEquals("[\"news.*\"]", user.getJSONArray("topics").toString());
        assertTrue(UserDAO.unsubscribe("d1", "news.*"));
        assertEquals(0, user.getJSONArray("topics").length());
    }

    @Test
    public void anUploadedFileIsReadBackAtTheUrlReturned() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "hola".getBytes());
        // The returned URL joins the files host, the mdbfs path, rmtalkingplayers, pub and the
        // given name.
        String url = UserDAO.uploadFileToMDBFS(file, "hola.txt", "text/plain");
        assertEquals("http://files.example:8080/mdbfs/rmtalkingplayers/pub/hola.txt", url);
        // Reading the file back over plain HTTP confirms the upload is stored at that URL.
        assertEquals("hola", new String(new URL(url).openStream().readAllBytes()));
    }
}
