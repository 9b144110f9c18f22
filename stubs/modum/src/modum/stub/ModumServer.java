/*
 * Stand-in for the MoDUM back end, which can't be had here: a small working server on the JDK's
 * com.sun.net.httpserver, started in-process by the tests and by the start command. It listens on
 * the code's own host names (primary.example, secondary.example, files.example, port 8080), which
 * stubs/hosts points at loopback addresses of this machine. Users, purchases and uploaded files
 * are kept in memory; www/ is served as files. Billing is not rebuilt: a receipt is unpaid until a
 * test's own call to markPaid.
 */
package modum.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import es.zalridex.modumapi.models.crypt.Generator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModumServer {

    public static final String PRIMARY = "primary.example";
    public static final String SECONDARY = "secondary.example";
    public static final String FILES = "files.example";
    public static final int PORT = 8080;

    private final File www;
    private final Map<String, HttpServer> servers = new HashMap<>();
    private final List<JSONObject> users = new ArrayList<>();
    private final Set<String> paidReceipts = new HashSet<>();
    private final Map<String, JSONObject> purchases = new HashMap<>();
    private final Map<String, byte[]> mdbfs = new HashMap<>();
    private final Map<String, String> mdbfsTypes = new HashMap<>();
    private int lastId;

    /** A request that fails with an HTTP status and a MoDUM error code. */
    static class Fail extends Exception {
        final int status;
        final String code;

        Fail(int status, String code, String text) {
            super(code + ": " + text);
            this.status = status;
            this.code = code;
        }
    }

    public ModumServer(File dir) {
        www = new File(dir, "www");
    }

    /** Starts the server on all three host names, serving the stubs/modum folder (modum.dir). */
    public static ModumServer startAll() throws IOException {
        ModumServer server = new ModumServer(new File(System.getProperty("modum.dir", "stubs/modum")));
        server.start(PRIMARY);
        server.start(SECONDARY);
        server.start(FILES);
        return server;
    }

    public void start(String host) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        servers.put(host, server);
    }

    public void stop(String host) {
        HttpServer server = servers.remove(host);
        if (server != null) {
            server.stop(0);
        }
    }

    public void stopAll() {
        for (String host : new ArrayList<>(servers.keySet())) {
            stop(host);
        }
    }

    /** Billing's part: marks a receipt paid, so that /purchase/add takes it. */
    public synchronized void markPaid(JSONObject receipt) {
        paidReceipts.add(receipt.toString());
    }

    public synchronized JSONObject findUserByDid(String did) {
        return byDid(did);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/mdbfs/")) {
                mdbfs(ex, path, body);
            } else if (ex.getRequestMethod().equals("GET")) {
                serveFile(ex, path);
            } else {
                reply(ex, 200, post(path, parseBody(ex, body)));
            }
        } catch (Fail f) {
            error(ex, f.status, f.code, f.getMessage());
        } catch (JSONException e) {
            error(ex, 400, "E_FORMAT", "E_FORMAT: " + e.getMessage());
        }
    }

    private JSONObject parseBody(HttpExchange ex, byte[] body) throws Fail, JSONException {
        String text = new String(body, StandardCharsets.UTF_8);
        if ("application/ubk-raus".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
            byte[] plain = new Generator().getDecryptedData(text);
            if (plain == null) {
                throw new Fail(400, "E_FORMAT", "body can't be decrypted");
            }
            text = new String(plain, StandardCharsets.UTF_8);
        }
        return new JSONObject(text);
    }

    private JSONObject post(String path, JSONObject data) throws Fail, JSONException, IOException {
        if (path.matches("/lua/[^/]+/get_players")) {
            String players = new String(Files.readAllBytes(new File(www, "players.json").toPath()), StandardCharsets.UTF_8);
            return new JSONObject().put("content", new JSONArray(players));
        }
        switch (path) {
            case "/usr":
                return lookUp(data);
            case "/usr/create":
                return create(data);
            case "/purchase/add":
                return addPurchase(data);
            case "/store":
                return store(data);
            default:
                break;
        }
        JSONObject user;
        JSONObject id = data.optJSONObject("id");
        switch (path) {
            case "/usr/delete":
                users.remove(find(data, true));
                break;
            case "/usr/add-tags":
                user = find(data, true);
                JSONObject add = data.getJSONObject("tags");
                for (Iterator<String> keys = add.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    user.getJSONObject("tags").put(key, add.get(key));
                }
                break;
            case "/usr/set-tags":
                find(data, true).put("tags", data.getJSONObject("tags"));
                break;
            case "/usr/unset-tag":
                find(data, true).getJSONObject("tags").remove(data.getString("tag"));
                break;
            case "/usr/add-device":
                user = find(data, false);
                if (byDid(id.getString("did")) != null) {
                    throw new Fail(409, "E_DUP", "device already registered");
                }
                user.getJSONArray("ids").put(id);
                break;
            case "/usr/remove-device":
                user = find(data, false);
                JSONArray ids = user.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    if (ids.getJSONObject(i).optString("did").equals(id.getString("did"))) {
                        ids.remove(i);
                        if (ids.length() == 0) {
                            users.remove(user);
                        }
                        return ok();
                    }
                }
                throw new Fail(404, "E_NO_MATCH", "no such device");
            case "/usr/modify":
                user = find(data, true);
                JSONObject device = device(user, id.getString("did"));
                merge(device, "extra", id.optJSONObject("extra"));
                merge(user, "extra", data.optJSONObject("extra"));
                break;
            case "/usr/subscribe":
            case "/usr/unsubscribe":
                user = find(data, true);
                JSONArray topics = user.getJSONArray("topics");
                String topic = data.getString("topic-mask");
                for (int i = topics.length() - 1; i >= 0; i--) {
                    if (topics.getString(i).equals(topic)) {
                        topics.remove(i);
                    }
                }
                if (path.equals("/usr/subscribe")) {
                    topics.put(topic);
                }
                break;
            case "/usr/set-user":
                user = find(data, true);
                JSONObject other = byUser(data.getString("user"));
                if (other != null && other != user) {
                    throw new Fail(409, "E_DUP", "user name taken");
                }
                user.put("user", data.getString("user"));
                user.put("passwd", data.getString("passwd"));
                break;
            default:
                throw new Fail(404, "E_NO_MATCH", "no such operation " + path);
        }
        return ok();
    }

    /** /usr: a user by uid, did or user/passwd, or the uv's own info for the did "empty". */
    private JSONObject lookUp(JSONObject data) throws Fail, JSONException {
        JSONObject id = data.optJSONObject("id");
        if (id != null && id.optString("did").equals("empty")) {
            int count = 0;
            for (JSONObject user : users) {
                if (user.optString("uv").equals(data.optString("uv"))) {
                    count++;
                }
            }
            return new JSONObject().put("uv", data.optString("uv")).put("users", count);
        }
        JSONObject user = find(data, true);
        JSONObject view = new JSONObject(user.toString());
        view.remove("passwd");
        JSONArray tags = new JSONArray();
        JSONObject userTags = user.getJSONObject("tags");
        for (Iterator<String> keys = userTags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            tags.put(new JSONObject().put("k", key).put("v", userTags.get(key)));
        }
        view.put("tags", tags);
        return new JSONObject().put("usr", view);
    }

    private JSONObject create(JSONObject data) throws Fail, JSONException {
        JSONObject id = data.getJSONObject("id");
        if (byDid(id.getString("did")) != null) {
            throw new Fail(409, "E_DUP", "device already registered");
        }
        String uid = String.format("%024x", ++lastId);
        JSONObject user = new JSONObject()
                .put("_id", new JSONObject().put("$oid", uid))
                .put("uv", data.optString("uv"))
                .put("ids", new JSONArray().put(id))
                .put("tags", data.optJSONObject("tags") != null ? data.getJSONObject("tags") : new JSONObject())
                .put("topics", new JSONArray());
        users.add(user);
        return ok().put("uid", uid);
    }

    private JSONObject addPurchase(JSONObject data) throws Fail, JSONException {
        JSONObject receipt = data.getJSONObject("receipt");
        if (!paidReceipts.contains(receipt.toString())) {
            throw new Fail(402, "E_REFUSED", "receipt not paid");
        }
        String rid = String.format("r%d", ++lastId);
        purchases.put(rid, new JSONObject()
                .put("rid", rid)
                .put("did", data.getJSONObject("id").getString("did"))
                .put("method", data.getString("method"))
                .put("receipt", receipt));
        return ok().put("resource-id", rid);
    }

    private JSONObject store(JSONObject data) throws Fail, JSONException {
        JSONObject purchase = purchases.get(data.getString("rid"));
        if (purchase == null || !purchase.getString("did").equals(data.getJSONObject("id").getString("did"))) {
            throw new Fail(404, "E_NO_MATCH", "no such purchase for this device");
        }
        return new JSONObject().put("product", purchase.getString("rid")).put("purchase", purchase);
    }

    /**
     * The user that data names: by uid, by its own "did", by id.did (when byId) or by
     * user/passwd. Fails with 404 for no such user and 403 for a wrong password.
     */
    private JSONObject find(JSONObject data, boolean byId) throws Fail, JSONException {
        JSONObject user = null;
        JSONObject id = data.optJSONObject("id");
        if (data.has("uid")) {
            for (JSONObject u : users) {
                if (u.getJSONObject("_id").getString("$oid").equals(data.getString("uid"))) {
                    user = u;
                }
            }
        } else if (data.has("did")) {
            user = byDid(data.getString("did"));
        } else if (byId && id != null) {
            user = byDid(id.getString("did"));
        } else if (data.has("user")) {
            user = byUser(data.getString("user"));
            if (user != null && !user.optString("passwd").equals(data.optString("passwd"))) {
                throw new Fail(403, "E_PASS", "wrong password");
            }
        }
        if (user == null) {
            throw new Fail(404, "E_NO_MATCH", "no such user");
        }
        return user;
    }

    private JSONObject byDid(String did) {
        for (JSONObject user : users) {
            if (device(user, did) != null) {
                return user;
            }
        }
        return null;
    }

    private JSONObject byUser(String name) {
        for (JSONObject user : users) {
            if (user.optString("user").equals(name)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject device(JSONObject user, String did) {
        JSONArray ids = user.optJSONArray("ids");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optJSONObject(i).optString("did").equals(did)) {
                return ids.optJSONObject(i);
            }
        }
        return null;
    }

    private static void merge(JSONObject target, String key, JSONObject values) throws JSONException {
        if (values == null) {
            return;
        }
        JSONObject merged = target.optJSONObject(key) != null ? target.getJSONObject(key) : new JSONObject();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String k = keys.next();
            merged.put(k, values.get(k));
        }
        target.put(key, merged);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("res", "ok");
    }

    /** /mdbfs/<uv>/pub/<name>: POST with Basic auth stores the file, GET gives it back. */
    private void mdbfs(HttpExchange ex, String path, byte[] body) throws IOException, Fail, JSONException {
        if (ex.getRequestMethod().equals("POST")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                throw new Fail(401, "E_PERMISSION", "Basic authentication needed");
            }
            mdbfs.put(path, body);
            mdbfsTypes.put(path, ex.getRequestHeaders().getFirst("Content-Type"));
            reply(ex, 200, ok());
        } else if (mdbfs.containsKey(path)) {
            send(ex, 200, mdbfsTypes.get(path), mdbfs.get(path));
        } else {
            throw new Fail(404, "E_NO_MATCH", "no such file");
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException, Fail {
        File file = new File(www, path).getCanonicalFile();
        if (!file.getPath().startsWith(www.getCanonicalPath() + File.separator) || !file.isFile()) {
            throw new Fail(404, "E_NO_MATCH", "no such file");
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".xml") ? "text/xml; charset=utf-8"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void error(HttpExchange ex, int status, String code, String text) throws IOException {
        String json = "{\"ec\":" + JSONObject.quote(code) + ",\"et\":" + JSONObject.quote(text) + "}";
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
