// Stand-in for the event platform's bookmark and leaderboard API (part of stubs/server).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * POST bookmarks {"ItemId", "Bookmarked"} adds or removes an item of the user's linked event in the user's "Bookmarks";
 * GET leaderboard answers {"Users": the users with a "Score", best first, "UserGroups": the linked event's}.
 */
public final class EngagementApi {
    private static final String BOOKMARKS = StubServer.API_V2 + "bookmarks";
    private static final String LEADERBOARD = StubServer.API_V2 + "leaderboard";

    private EngagementApi() {
    }

    static boolean handles(StubServer.Call call) {
        return call.mPath.equals(BOOKMARKS) || call.mPath.equals(LEADERBOARD);
    }

    static JsonElement route(StubServer server, StubServer.Call call, JsonObject user) {
        if ("POST".equals(call.mMethod) && call.mPath.equals(BOOKMARKS)) {
            JsonObject body = JsonParser.parseString(call.mBody).getAsJsonObject();
            String itemId = StubServer.text(body, "ItemId");
            if (StubServer.findIn(eventList(server, user, "Items"), "Id", itemId) == null) {
                throw new StubServer.Failure(404, StubServer.envelope(false, null, 404, "No such item: " + itemId));
            }
            if (!user.has("Bookmarks")) {
                user.add("Bookmarks", new JsonArray());
            }
            JsonArray bookmarks = user.getAsJsonArray("Bookmarks");
            bookmarks.remove(new JsonPrimitive(itemId));
            if (body.get("Bookmarked").getAsBoolean()) {
                bookmarks.add(itemId);
            }
            return StubServer.envelope(true, new JsonPrimitive(true), 0, "");
        }
        if ("GET".equals(call.mMethod) && call.mPath.equals(LEADERBOARD)) {
            List<JsonObject> scored = new ArrayList<>();
            for (JsonElement e : server.array("users")) {
                if (e.getAsJsonObject().has("Score")) {
                    scored.add(e.getAsJsonObject());
                }
            }
            scored.sort((a, b) -> Integer.compare(b.get("Score").getAsInt(), a.get("Score").getAsInt()));
            JsonArray users = new JsonArray();
            for (JsonObject o : scored) {
                JsonObject u = server.publicUser(o);
                u.add("Score", o.get("Score"));
                u.add("UserGroups", o.has("UserGroups") ? o.get("UserGroups") : new JsonArray());
                users.add(u);
            }
            JsonObject value = new JsonObject();
            value.add("Users", users);
            value.add("UserGroups", eventList(server, user, "UserGroups"));
            return StubServer.envelope(true, value, 0, "");
        }
        throw new StubServer.Failure(405, StubServer.envelope(false, null, 405, "Method not allowed: " + call.mMethod));
    }

    /** The named list of the event the user is linked to (empty when none). */
    private static JsonArray eventList(StubServer server, JsonObject user, String name) {
        JsonObject event = StubServer.findIn(server.array("events"), "Id", server.getLinkedEvent(StubServer.text(user, "Id")));
        return event != null && event.has(name) ? event.getAsJsonArray(name) : new JsonArray();
    }

    /** The item ids the user has bookmarked on the server. */
    public static List<String> bookmarksOf(StubServer server, String userId) {
        List<String> ids = new ArrayList<>();
        synchronized (server) {
            JsonObject user = server.findUser("Id", userId);
            if (user != null && user.has("Bookmarks")) {
                for (JsonElement e : user.getAsJsonArray("Bookmarks")) {
                    ids.add(e.getAsString());
                }
            }
        }
        return ids;
    }
}
