// Stand-in for the event platform's account and event API (part of stubs/server): sign-in of the account, its
// events with their configuration and asset package, the event's data dumps, users and push registrations.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Events ("applications") come from the data file's "events": each names its "Attendees" (user ids), its
 * "Configuration", "Assets" (file name to text, served as a zip), its data dump lists and "UserData" per user.
 * A user links to one event at a time (admin/applications/{id}/link); the dumps and the user list answer for
 * that event, with only the rows whose "Updated" is after "modifiedsince".
 */
final class EventsApi {

    private static final Pattern APP = Pattern.compile("admin/applications/([^/]+)(/link)?");
    private static final Pattern USER = Pattern.compile("admin/(users|usersync|bundles)/([^/]+)");
    private static final Pattern OAUTH = Pattern.compile("admin/users/current/oauth/([a-z]+)");
    private static final String[] DUMP = {"Booths", "Polls", "BeaconMessages", "Items", "Lists", "Filters", "BoothStaff", "Files",
        "ItemRelationships", "UserGroups", "Surveys", "SurveyReferences"};
    private static final String[] USER_DUMP = {"Showups", "Rooms", "Messages", "BlockedUsers"};
    private static final String[] EDITABLE = {"FirstName", "LastName", "Title", "Company", "ImageUrl", "LinkedInId", "UserName", "AllowMessaging"};

    private final StubServer mServer;
    final Map<String, String> mLinkedEvent = new HashMap<>();
    final Map<String, String> mPushDevices = new HashMap<>();
    final Map<String, String> mOAuthTokens = new HashMap<>();

    EventsApi(StubServer server) {
        mServer = server;
    }

    /** The answer of an API v2 call of this area, or null when the path is not one of its own. */
    JsonElement route(StubServer.Call call, String path, JsonObject user) {
        String userId = StubServer.text(user, "Id");
        Matcher m;
        switch (call.mMethod + " " + path) {
            case "POST admin/auth/authenticatebundle":
                return authenticate(call, user);
            case "POST admin/auth/logout":
            case "POST admin/push/unregister":
                mPushDevices.remove(StubServer.text(body(call), "DeviceId"));
                return ok(new JsonPrimitive(true));
            case "POST admin/push/register":
                mPushDevices.put(StubServer.text(body(call), "DeviceId"), userId);
                return ok(new JsonPrimitive(true));
            case "GET admin/applications":
                JsonArray events = new JsonArray();
                for (JsonElement e : mServer.array("events")) {
                    if (attends(e.getAsJsonObject(), userId)) {
                        events.add(event(e.getAsJsonObject(), false));
                    }
                }
                return ok(events);
            case "GET admin/users/current/settings":
                JsonObject settings = new JsonObject();
                settings.addProperty("SendToFollowers", user.has("SendToFollowers") && user.get("SendToFollowers").getAsBoolean());
                return ok(settings);
            case "POST admin/users/current":
                JsonObject delta = body(call);
                for (String key : new String[]{"EmailAddress", "UserName"}) {
                    String name = StubServer.text(delta, key);
                    if (name.isEmpty()) {
                        continue;
                    }
                    for (JsonElement other : mServer.array("users")) {
                        if (other != user && (name.equalsIgnoreCase(StubServer.text(other.getAsJsonObject(), "EmailAddress"))
                                || name.equalsIgnoreCase(StubServer.text(other.getAsJsonObject(), "UserName")))) {
                            throw new StubServer.Failure(409, StubServer.envelope(false, null, 316, "Registered to another account: " + name));
                        }
                    }
                }
                for (String key : EDITABLE) {
                    if (delta.has(key)) {
                        user.add(key, delta.get(key));
                    }
                }
                user.addProperty("ProfileSetup", true);
                return ok(mServer.publicUser(user));
            case "GET admin/datasync":
                return ok(dump(linkedEvent(userId), DUMP, since(call)));
            case "GET admin/userlist":
                JsonArray users = new JsonArray();
                for (JsonElement e : mServer.array("users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (attends(linkedEvent(userId), StubServer.text(u, "Id")) && changedAfter(u, since(call))) {
                        users.add(mServer.publicUser(u));
                    }
                }
                return ok(users);
            default:
                break;
        }
        if ((m = APP.matcher(path)).matches()) {
            JsonObject event = StubServer.findIn(mServer.array("events"), "Id", m.group(1));
            if (event == null || !attends(event, userId)) {
                throw new StubServer.Failure(404, StubServer.envelope(false, null, 404, "No such event: " + m.group(1)));
            }
            JsonArray value = new JsonArray();
            if (m.group(2) == null) {
                value.add(event(event, true));
            } else {
                mLinkedEvent.put(userId, m.group(1));
                JsonObject linked = mServer.publicUser(user);
                linked.add("PasswordToken", user.get("PasswordToken"));
                linked.addProperty("ProfileSetup", user.has("ProfileSetup") && user.get("ProfileSetup").getAsBoolean());
                value.add(linked);
            }
            return ok(value);
        }
        if ((m = OAUTH.matcher(path)).matches()) {
            String key = userId + "/" + m.group(1);
            if ("DELETE".equals(call.mMethod)) {
                mOAuthTokens.remove(key);
                if (m.group(1).equals("linkedin")) {
                    user.remove("LinkedInId");
                }
            } else {
                mOAuthTokens.put(key, StubServer.text(body(call), "AccessToken"));
            }
            return ok(new JsonPrimitive(true));
        }
        if ((m = USER.matcher(path)).matches() && "GET".equals(call.mMethod)) {
            if (m.group(1).equals("bundles")) {
                JsonObject bundle = new JsonObject();
                JsonArray apps = new JsonArray();
                for (JsonElement e : mServer.array("events")) {
                    if (m.group(2).equals(StubServer.text(e.getAsJsonObject(), "BundleId"))) {
                        apps.add(event(e.getAsJsonObject(), false));
                    }
                }
                bundle.addProperty("Id", m.group(2));
                bundle.add("Applications", apps);
                return ok(bundle);
            }
            JsonObject other = mServer.findUser("Id", m.group(2));
            if (other == null || m.group(1).equals("usersync") && !other.equals(user)) {
                throw new StubServer.Failure(404, StubServer.envelope(false, null, 404, "No such user: " + m.group(2)));
            }
            if (m.group(1).equals("users")) {
                return ok(mServer.publicUser(other));
            }
            JsonObject event = linkedEvent(userId);
            JsonObject own = event.has("UserData") ? event.getAsJsonObject("UserData").getAsJsonObject(userId) : null;
            return ok(dump(own, USER_DUMP, since(call)));
        }
        return null;
    }

    /** GET exhibitor datasync: the leads the user captured, changed after "since" (epoch seconds). */
    JsonObject exhibitorDump(StubServer.Call call, JsonObject user, LeadCaptureApi leads) {
        String since = call.mQuery.get("since");
        JsonObject dump = new JsonObject();
        dump.addProperty("Updated", StubServer.formatDate(System.currentTimeMillis()));
        JsonArray value = new JsonArray();
        for (JsonObject lead : leads.leadsOf(StubServer.text(user, "Id"), since == null ? Long.MIN_VALUE : Long.parseLong(since) * 1000)) {
            value.add(lead);
        }
        dump.add("Leads", value);
        return ok(dump);
    }

    /** GET assets/{eventId}.zip: the event's "Assets" as a zip, for a signed-in attendee. */
    byte[] assetZip(String eventId, JsonObject user) throws IOException {
        JsonObject event = StubServer.findIn(mServer.array("events"), "Id", eventId);
        if (event == null || !attends(event, StubServer.text(user, "Id")) || !event.has("Assets")) {
            throw new StubServer.Failure(404, StubServer.envelope(false, null, 404, "No asset package " + eventId));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, JsonElement> file : event.getAsJsonObject("Assets").entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The add-event page: the events the user does not attend yet. */
    String addEventPage(JsonObject user) {
        StringBuilder html = new StringBuilder("<html><body><h1>Add an event</h1><ul>");
        for (JsonElement e : mServer.array("events")) {
            if (!attends(e.getAsJsonObject(), StubServer.text(user, "Id"))) {
                html.append("<li>").append(StubServer.text(e.getAsJsonObject(), "Name")).append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    private JsonObject authenticate(StubServer.Call call, JsonObject user) {
        JsonObject sent = body(call);
        if (!StubServer.text(sent, "EmailAddress").equalsIgnoreCase(StubServer.text(user, "EmailAddress"))
                || !StubServer.text(sent, "Password").equals(StubServer.text(user, "Password"))) {
            throw new StubServer.Failure(401, StubServer.envelope(false, null, 401, "The e-mail address or password is wrong"));
        }
        JsonObject global = new JsonObject();
        for (String key : new String[]{"Id", "EmailAddress", "FirstName", "LastName", "PasswordToken"}) {
            global.add(key, user.get(key));
        }
        JsonArray value = new JsonArray();
        value.add(global);
        return ok(value);
    }

    /** The event as the app reads it; the configuration only when asked for. */
    private JsonObject event(JsonObject data, boolean withConfiguration) {
        JsonObject event = new JsonObject();
        for (String key : new String[]{"Id", "Name", "Description", "Icon", "StartDate", "EndDate", "Updated", "BundleId", "Extensions"}) {
            event.add(key, data.get(key));
        }
        event.addProperty("AssetPackageUrl", "http://127.0.0.1:" + mServer.getPort() + "/assets/" + StubServer.text(data, "Id") + ".zip");
        if (withConfiguration) {
            event.add("Configuration", data.get("Configuration"));
        }
        return event;
    }

    private JsonObject linkedEvent(String userId) {
        JsonObject event = StubServer.findIn(mServer.array("events"), "Id", mLinkedEvent.get(userId));
        if (event == null) {
            throw new StubServer.Failure(400, StubServer.envelope(false, null, 400, "Not linked to an event"));
        }
        return event;
    }

    /** The dump lists of source whose rows changed after since, stamped with the server's time. */
    private static JsonObject dump(JsonObject source, String[] lists, long since) {
        JsonObject dump = new JsonObject();
        dump.addProperty("Updated", StubServer.formatDate(System.currentTimeMillis()));
        for (String list : lists) {
            JsonArray rows = new JsonArray();
            if (source != null && source.has(list)) {
                for (JsonElement row : source.getAsJsonArray(list)) {
                    if (changedAfter(row.getAsJsonObject(), since)) {
                        rows.add(row);
                    }
                }
            }
            dump.add(list, rows);
        }
        return dump;
    }

    private static boolean changedAfter(JsonObject row, long since) {
        return !row.has("Updated") || StubServer.parseDate(StubServer.text(row, "Updated")) > since;
    }

    private static long since(StubServer.Call call) {
        String since = call.mQuery.get("modifiedsince");
        return since == null ? Long.MIN_VALUE : StubServer.parseDate(since);
    }

    private static boolean attends(JsonObject event, String userId) {
        return event.has("Attendees") && event.getAsJsonArray("Attendees").contains(new JsonPrimitive(userId));
    }

    private static JsonObject body(StubServer.Call call) {
        try {
            return JsonParser.parseString(call.mBody).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new StubServer.Failure(400, StubServer.envelope(false, null, 400, "The body is not a JSON object"));
        }
    }

    private static JsonObject ok(JsonElement value) {
        return StubServer.envelope(true, value, 0, null);
    }
}
