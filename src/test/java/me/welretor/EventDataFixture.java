package me.welretor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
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

/** The sample event's data in the app's tables, and the signed-in stub server. */
public final class EventDataFixture {
    public static final String DATA_FILE = "stubs/server/sample-data.json";

    private EventDataFixture() {
    }

    private static JsonObject data() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The tables as the download of the sample event (2001) fills them; favourites on, no bookmark. */
    public static void seed(Context context) throws Exception {
        ContentResolver cr = context.getContentResolver();
        JsonObject data = data();
        JsonObject event = data.getAsJsonArray("events").get(0).getAsJsonObject();
        copy(cr, event, "Lists", "list", "Id:list_id", "Name:name", "Type:type", "SortOrder:sort_order");
        copy(cr, event, "Filters", "filter", "Id:filter_id", "ListId:list_id", "GroupId:filter_group_id",
                "GroupName:filter_group_name", "GroupType:filter_group_type", "Name:filter_name");
        copy(cr, event, "Items", "items", "Id:id", "ListId:list_id", "Name:name", "Description:description",
                "BoothIdentifier:booth_identifier", "Email:email", "Website:website", "ExternalId:external_id", "FilterIds:filter_ids");
        copy(cr, event, "Booths", "booth", "Id:booth_id", "Name:booth_name", "ItemId:booth_item_id", "LevelId:booth_level_id",
                "X:booth_x", "Y:booth_y", "Width:booth_width", "Height:booth_height");
        copy(cr, event, "BoothStaff", "user_exhibitor_mapping", "UserId:user_id", "ItemId:item_id");
        copy(cr, event, "Files", "file", "Id:file_id", "Name:name", "Url:url");
        copy(cr, event, "Files", "item_file", "ItemId:item_id", "Id:file_id");
        copy(cr, event, "ItemRelationships", "item_relationship", "ItemId:item_id", "RelatedItemId:related_item_id", "Type:relationship_type");
        copy(cr, data, "users", "user", "Id:user_id", "FirstName:user_first_name", "LastName:user_last_name", "Title:user_title");
        for (JsonElement item : event.getAsJsonArray("Items")) {
            for (JsonElement filterId : item.getAsJsonObject().getAsJsonArray("FilterIds")) {
                ContentValues cv = new ContentValues();
                cv.put("filter_id", filterId.getAsString());
                cv.put("item_id", item.getAsJsonObject().get("Id").getAsString());
                cr.insert(DDProvider.contentUri("filter_reference"), cv);
            }
        }
        CloudConfigFileManager.saveConfigSettings(context, Collections.singletonMap("FavoritesEnabled", "true"));
        UserContextCacheImpl.getInstance().clear();
    }

    /** Rows from the array's objects by "JsonKey:column" mappings; arrays are comma-joined. */
    private static void copy(ContentResolver cr, JsonObject data, String array, String table, String... mappings) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            ContentValues cv = new ContentValues();
            for (String mapping : mappings) {
                JsonElement value = e.getAsJsonObject().get(mapping.split(":")[0]);
                if (value != null) {
                    cv.put(mapping.split(":")[1], value.isJsonArray() ? value.toString().replaceAll("[\\[\\]\"]", "") : value.getAsString());
                }
            }
            cr.insert(DDProvider.contentUri(table), cv);
        }
    }

    /** Starts the stub server with the data file, signs the user in as the sign-in does and links it to event 2001. */
    public static StubServer startServerSignedIn(Context context, String email, String password) throws Exception {
        StubServer server = null;
        // The port may still be held by another test run's server.
        for (int i = 0; server == null; i++) {
            try {
                server = StubServer.start(DATA_FILE, StubServer.DEFAULT_PORT);
            } catch (BindException e) {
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
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            String token = JsonParser.parseReader(in).getAsJsonObject().get("access_token").getAsString();
            new SharedPrefIdentityCrendentialStore(context).save(new IdentityCredential(token, null, "Bearer", 3600));
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT
                    + "/api/v2/admin/applications/2001/link?clientid=welretor-android").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestMethod("POST");
            c.getInputStream().close();
        }
        for (JsonElement e : data().getAsJsonArray("users")) {
            if (email.equals(e.getAsJsonObject().get("EmailAddress").getAsString())) {
                User user = new User();
                user.setId(e.getAsJsonObject().get("Id").getAsString());
                StateManager.setLoggedIn(context, user, e.getAsJsonObject().get("PasswordToken").getAsString());
            }
        }
        return server;
    }

    /** The text of the view with that id under root, "" while it is hidden or not there yet. */
    public static String text(View root, int id) {
        TextView t = (TextView) root.findViewById(id);
        return t != null && t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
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
