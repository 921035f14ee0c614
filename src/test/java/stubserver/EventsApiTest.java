/*
 * Plain JUnit tests that talk to the stub server over HTTP, checking sign-in, token revocation,
 * which events an account may see, per-event data dumps and the asset package. setUp starts the
 * server from the sample data and signs Ann in; call sends each request with the bearer token in
 * mToken, keeps the status and body in mStatus and mBody and returns the body, so every mStatus
 * check reads the latest call. Answers from the v2 API are JSON envelopes with the payload under
 * Value, which json, first and ids unwrap.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server side of sign-in and event download: who may see what, and what each answer is made of. */
public class EventsApiTest {
    private static final String V2 = "/api/v2/admin/";
    /**
     * Every v2 call ends with this query, so extra parameters are appended with "&", as in the
     * modifiedsince call below.
     */
    private static final String CLIENT = "?clientid=welretor-android";
    private StubServer mServer;
    private String mToken;
    private int mStatus;
    private byte[] mBody;

    @Before
    public void setUp() throws IOException {
        mServer = StubServer.start("stubs/server/sample-data.json", 0);
        mToken = signIn("ann-pass");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signInNeedsTheRightPasswordTwice() throws IOException {
        // A wrong password gets 400 from the token endpoint, so signIn returns null.
        assertEquals(null, signIn("wrong"));
        assertEquals(400, mStatus);
        // Ann's address with Bob's password is refused with 401, so the bundle endpoint checks the
        // password as well.
        call("POST", V2 + "auth/authenticatebundle" + CLIENT, "{\"EmailAddress\": \"ann@example.com\", \"Password\": \"bob-pass\"}");
        assertEquals(401, mStatus);
        JsonObject global = first(call("POST", V2 + "auth/authenticatebundle" + CLIENT,
                "{\"EmailAddress\": \"ann@example.com\", \"Password\": \"ann-pass\"}"));
        assertEquals("pt-101", global.get("PasswordToken").getAsString());

        // Deleting the access token revokes it, so the next call made with it gets 401.
        call("DELETE", "/identity/access/tokens/" + mToken, null);
        call("GET", V2 + "applications" + CLIENT, null);
        assertEquals(401, mStatus);
    }

    @Test
    public void eventsAreThoseTheAccountAttends() throws IOException {
        JsonElement events = json(call("GET", V2 + "applications" + CLIENT, null));
        assertEquals(2, events.getAsJsonArray().size());
        JsonObject first = events.getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("http://127.0.0.1:" + mServer.getPort() + "/assets/2001.zip", first.get("AssetPackageUrl").getAsString());
        // List entries leave out Configuration, which only the single-event answer carries.
        assertTrue(!first.has("Configuration"));
        assertTrue(first(call("GET", V2 + "applications/2001" + CLIENT, null)).has("Configuration"));
        call("GET", V2 + "applications/2002" + CLIENT, null);
        assertEquals(404, mStatus);
        call("POST", V2 + "applications/2002/link" + CLIENT, "{}");
        assertEquals(404, mStatus);
    }

    @Test
    public void dumpsAnswerForTheLinkedEventSinceTheLastSync() throws IOException {
        // datasync answers 400 until an event has been linked. Linking 2001 returns the user.
        call("GET", V2 + "datasync" + CLIENT, null);
        assertEquals(400, mStatus);
        JsonObject user = first(call("POST", V2 + "applications/2001/link" + CLIENT, "{}"));
        assertEquals("pt-101", user.get("PasswordToken").getAsString());
        assertEquals(4, json(call("GET", V2 + "datasync" + CLIENT, null)).getAsJsonObject().getAsJsonArray("Booths").size());
        // With modifiedsince only the booth changed after that instant, B2, comes back. Without it
        // all four are returned.
        JsonObject changed = json(call("GET", V2 + "datasync" + CLIENT + "&modifiedsince=2024-05-01T12:00:00.000Z", null)).getAsJsonObject();
        assertEquals("[B2]", ids(changed, "Booths") + "");
        assertEquals("[s1]", ids(json(call("GET", V2 + "usersync/101" + CLIENT, null)).getAsJsonObject(), "Showups") + "");
        // Only the signed-in user's own id 101 may be synced, so 102 gets 404.
        call("GET", V2 + "usersync/102" + CLIENT, null);
        assertEquals(404, mStatus);
    }

    @Test
    public void assetPackageIsAZipForSignedInAttendees() throws IOException {
        String token = mToken;
        // With mToken null, call sends no Authorization header, which gives 401. The token is put
        // back afterwards.
        mToken = null;
        call("GET", "/assets/2001.zip", null);
        assertEquals(401, mStatus);
        mToken = token;
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(call("GET", "/assets/2001.zip", null)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        assertEquals("[welcome.txt, images/hall-a.txt]", names.toString());
    }

    private String signIn(String password) throws IOException {
        // %40 encodes "@". The password is appended without encoding.
        String form = "grant_type=password&username=ann%40example.com&password=" + password
                + "&client_id=welretor-android&client_secret=local-stub-secret";
        call("POST", "/identity/access/tokens", form);
        // The access token is read only from a 200 answer; any other status gives null.
        return mStatus == 200 ? JsonParser.parseString(new String(mBody, StandardCharsets.UTF_8))
                .getAsJsonObject().get("access_token").getAsString() : null;
    }

    private byte[] call(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + mServer.getPort() + path).openConnection();
        c.setRequestMethod(method);
        if (mToken != null) {
            c.setRequestProperty("Authorization", "Bearer " + mToken);
        }
        if (body != null) {
            // Writing a body needs setDoOutput. Requests with no body skip it and keep their
            // method.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        mStatus = c.getResponseCode();
        // HttpURLConnection throws on getInputStream for status 400 and above, so those bodies are
        // read from the error stream.
        try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            mBody = in.readAllBytes();
        }
        return mBody;
    }

    private static JsonElement json(byte[] envelope) {
        return JsonParser.parseString(new String(envelope, StandardCharsets.UTF_8)).getAsJsonObject().get("Value");
    }

    private static JsonObject first(byte[] envelope) {
        return json(envelope).getAsJsonArray().get(0).getAsJsonObject();
    }

    private static List<String> ids(JsonObject dump, String list) {
        List<String> ids = new ArrayList<>();
        dump.getAsJsonArray(list).forEach(row -> ids.add(row.getAsJsonObject().get("Id").getAsString()));
        return ids;
    }
}
