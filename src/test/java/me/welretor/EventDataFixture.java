package me.welretor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DDProvider;
import me.welretor.model.User;
import me.welretor.util.CloudConfigFileManager;
import stubserver.StubServer;

/** The sample event's lists, items, filters and booths put into the app's tables, and the signed-in stub server. */
public final class EventDataFixture {
    public static final String DATA_FILE = "stubs/server/sample-data.json";

    private EventDataFixture() {
    }

    /** Fills the tables from the data file, as the event download leaves them; favourites on, no bookmark. */
    public static void seed(Context context) throws Exception {
        ContentResolver cr = context.getContentResolver();
        for (String table : new String[] {"list", "items", "filter", "filter_reference", "booth", "user", "user_groups"}) {
            cr.delete(DDProvider.contentUri(table), null, null);
        }
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("lists")) {
            JsonObject o = e.getAsJsonObject();
            insert(cr, "list", "list_id", o, "Id", "name", o, "Name", "type", o, "Type", "sort_order", o, "SortOrder");
        }
        for (JsonElement e : data.getAsJsonArray("filters")) {
            JsonObject o = e.getAsJsonObject();
            insert(cr, "filter", "filter_id", o, "Id", "list_id", o, "ListId", "filter_group_id", o, "GroupId",
                    "filter_group_name", o, "GroupName", "filter_group_type", o, "GroupType", "filter_name", o, "Name");
        }
        for (JsonElement e : data.getAsJsonArray("items")) {
            JsonObject o = e.getAsJsonObject();
            StringBuilder filterIds = new StringBuilder();
            for (JsonElement f : o.getAsJsonArray("FilterIds")) {
                filterIds.append(filterIds.length() == 0 ? "" : ",").append(f.getAsString());
                insert(cr, "filter_reference", "filter_id", f, null, "item_id", o, "Id");
            }
            insert(cr, "items", "id", o, "Id", "list_id", o, "ListId", "name", o, "Name", "description", o, "Description",
                    "booth_identifier", o, "BoothIdentifier", "email", o, "Email", "website", o, "Website", "external_id", o, "ExternalId");
            ContentValues cv = new ContentValues();
            cv.put("filter_ids", filterIds.toString());
            cr.update(DDProvider.contentUri("items"), cv, "id = ?", new String[] {o.get("Id").getAsString()});
        }
        for (JsonElement e : data.getAsJsonArray("booths")) {
            JsonObject o = e.getAsJsonObject();
            insert(cr, "booth", "booth_id", o, "Id", "booth_name", o, "Name", "booth_item_id", o, "ItemId", "booth_level_id", o, "LevelId",
                    "booth_x", o, "X", "booth_y", o, "Y", "booth_width", o, "Width", "booth_height", o, "Height");
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            insert(cr, "user", "user_id", o, "Id", "user_first_name", o, "FirstName", "user_last_name", o, "LastName", "user_title", o, "Title");
        }
        CloudConfigFileManager.saveConfigSettings(context, Collections.singletonMap("FavoritesEnabled", "true"));
        UserContextCacheImpl.getInstance().clear();
    }

    /** Rows of (column, json object, key) triples; a null key takes the element itself. */
    private static void insert(ContentResolver cr, String table, Object... triples) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < triples.length; i += 3) {
            JsonElement source = (JsonElement) triples[i + 1];
            JsonElement value = triples[i + 2] == null ? source : source.getAsJsonObject().get((String) triples[i + 2]);
            if (value != null) {
                cv.put((String) triples[i], value.getAsString());
            }
        }
        cr.insert(DDProvider.contentUri(table), cv);
    }

    /** Starts the stub server with the data file and signs the user in as the sign-in would. */
    public static StubServer startServerSignedIn(Context context, String email, String password) throws Exception {
        StubServer server = null;
        // The port may still be held by a server another test run is stopping.
        for (int i = 0; server == null; i++) {
            try {
                server = StubServer.start(DATA_FILE, StubServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/identity/access/tokens").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=password&client_id=welretor-android&client_secret=local-stub-secret&username=" + email
                    + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        JsonObject token;
        try (java.io.InputStreamReader in = new java.io.InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            token = JsonParser.parseReader(in).getAsJsonObject();
        }
        new SharedPrefIdentityCrendentialStore(context).save(
                new IdentityCredential(token.get("access_token").getAsString(), null, "Bearer", 3600));
        JsonObject account = findUser(email);
        User user = new User();
        user.setId(account.get("Id").getAsString());
        StateManager.setLoggedIn(context, user, account.get("PasswordToken").getAsString());
        return server;
    }

    private static JsonObject findUser(String email) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (email.equals(e.getAsJsonObject().get("EmailAddress").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException(email);
    }

    /** Runs the main looper until the condition holds (background work included), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }
}
