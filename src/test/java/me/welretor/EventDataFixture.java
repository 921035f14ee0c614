/*
 * Fills the app's content-provider tables from the sample data's first event and its users. It
 * also starts a stub server with a user signed in and linked to that event. seed maps JSON fields
 * to columns through copy, then adds the filter_reference rows, turns favourites on and clears the
 * user-context cache. startServerSignedIn leaves the app's state alone, so a test may seed before
 * or after starting the server.
 */
package me.welretor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DDProvider;
import me.welretor.model.User;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.util.CloudConfigFileManager;
import stubserver.StubServer;

/** The sample event's data in the app's tables, and the signed-in stub server. */
public final class EventDataFixture {
    private EventDataFixture() {
    }

    /** The tables as the download of the sample event (2001) fills them; favourites on, no bookmark. */
    public static void seed(Context context) throws Exception {
        ContentResolver cr = context.getContentResolver();
        JsonObject data = AppTestHelper.sampleData();
        // Only the first event of the sample data is copied.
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
        // The same Files array yields both the file rows and the item-to-file links, using each
        // file's ItemId.
        copy(cr, event, "Files", "item_file", "ItemId:item_id", "Id:file_id");
        copy(cr, event, "ItemRelationships", "item_relationship", "ItemId:item_id", "RelatedItemId:related_item_id", "Type:relationship_type");
        copy(cr, data, "users", "user", "Id:user_id", "FirstName:user_first_name", "LastName:user_last_name", "Title:user_title");
        // One filter_reference row is added per (filter, item) pair, so an item whose FilterIds
        // are [3, 7] gives two rows.
        for (JsonElement item : event.getAsJsonArray("Items")) {
            for (JsonElement filterId : item.getAsJsonObject().getAsJsonArray("FilterIds")) {
                ContentValues cv = new ContentValues();
                cv.put("filter_id", filterId.getAsString());
                cv.put("item_id", item.getAsJsonObject().get("Id").getAsString());
                cr.insert(DDProvider.contentUri("filter_reference"), cv);
            }
        }
        CloudConfigFileManager.saveConfigSettings(context, Collections.singletonMap("FavoritesEnabled", "true"));
        // The cache is cleared after the inserts, so user context cached before seeding is not
        // served.
        UserContextCacheImpl.getInstance().clear();
    }

    /** Rows from the array's objects by "JsonKey:column" mappings; arrays are comma-joined. */
    private static void copy(ContentResolver cr, JsonObject data, String array, String table, String... mappings) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            ContentValues cv = new ContentValues();
            for (String mapping : mappings) {
                // A key missing from the JSON object simply leaves that column out of the row.
                JsonElement value = e.getAsJsonObject().get(mapping.split(":")[0]);
                if (value != null) {
                    // Arrays lose their brackets and quotes, so ["a","b"] becomes a,b and [3,7]
                    // becomes 3,7; scalars are stored as strings. A JSON null value makes
                    // getAsString throw.
                    cv.put(mapping.split(":")[1], value.isJsonArray() ? value.toString().replaceAll("[\\[\\]\"]", "") : value.getAsString());
                }
            }
            cr.insert(DDProvider.contentUri(table), cv);
        }
    }

    /** Starts the stub server with the data file, signs the user in as the sign-in does and links it to event 2001. */
    public static StubServer startServerSignedIn(Context context, String email, String password) throws Exception {
        StubServer server = AppTestHelper.startServerKeepingAppState(null);
        // Links the account to event 2001 on the stub server, using the access token just
        // obtained.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT
                + "/api/v2/admin/applications/2001/link?clientid=welretor-android").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + AppTestHelper.signInOnServer(email, password).getAccessToken());
        c.setRequestMethod("POST");
        // Reading the response sends the POST, and an error status throws here, which fails the
        // set-up.
        c.getInputStream().close();
        // The app's own login state is set for the sample user whose EmailAddress equals email,
        // using its PasswordToken. With no match, the server side is signed in but the app is not.
        for (JsonElement e : AppTestHelper.sampleData().getAsJsonArray("users")) {
            if (email.equals(e.getAsJsonObject().get("EmailAddress").getAsString())) {
                User user = new User();
                user.setId(e.getAsJsonObject().get("Id").getAsString());
                StateManager.setLoggedIn(context, user, e.getAsJsonObject().get("PasswordToken").getAsString());
            }
        }
        return server;
    }

    /** Caches the linked event's data dump as the event download does. */
    public static void cacheDump() {
        // An AtomicBoolean is used because the callback may run on a different thread from the
        // waiting test.
        AtomicBoolean done = new AtomicBoolean();
        DataDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
            public void onSuccess(Bundle resultData) { done.set(true); }
            public void onRunning() { }
            public void onError(Bundle resultData) { throw new AssertionError(resultData); }
        });
        AppTestHelper.waitFor(done::get);
    }

    /** The text of the view with that id under root, "" while it is hidden or not there yet. */
    public static String text(View root, int id) {
        TextView t = (TextView) root.findViewById(id);
        // Views that are INVISIBLE or GONE count as empty, just like missing ones, so a test can
        // poll until the text appears.
        return t != null && t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }
}
