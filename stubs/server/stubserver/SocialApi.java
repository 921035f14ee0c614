// Stand-in for the event platform's status updates and photo uploads, and for LinkedIn's OAuth and API (part of stubs/server).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * API v2: POST checkins (the answer's Confirmation holds the cards), POST checkins/{id}/photos and
 * admin/users/{id}/photo (image bytes; answers the Image {"Url"}), GET /photos/{id}. LinkedIn (data
 * "linkedIn": ClientId, ClientSecret, Members with EmailAddress, Password, Profile, Picture): the
 * authorize page and its form (302 to redirect_uri with code, or error=user_cancelled_authorize,
 * and the state), the token exchange, the v1 profile and shares, GET /linkedin/media/{memberId}.
 */
public final class SocialApi {
    private static final String LI = "/linkedin/";
    private final StubServer mServer;
    private final JsonObject mLinkedIn;
    private final List<JsonObject> mCheckins = new ArrayList<>();
    private final List<JsonObject> mShares = new ArrayList<>();
    private final Map<String, byte[]> mPhotos = new HashMap<>();
    /** Codes and tokens to the member id (codes: "member redirect_uri"). */
    private final Map<String, String> mGrants = new HashMap<>();

    SocialApi(StubServer server, JsonObject linkedIn) {
        mServer = server;
        mLinkedIn = linkedIn == null ? new JsonObject() : linkedIn;
    }

    boolean handles(StubServer.Call call) {
        return call.mPath.matches("/(linkedin|photos)/.*|" + StubServer.API_V2 + "(checkins(/[^/]+/photos)?|admin/users/[^/]+/photo)");
    }

    JsonElement route(StubServer.Call call, JsonObject user) {
        String path = call.mPath;
        if (path.equals(StubServer.API_V2 + "checkins")) {
            return checkin(JsonParser.parseString(call.mBody).getAsJsonObject(), user);
        } else if (path.startsWith(StubServer.API_V2)) {
            String[] parts = path.substring(StubServer.API_V2.length()).split("/");
            JsonObject checkin = null;
            for (JsonObject c : mCheckins) {
                checkin = parts[0].equals("checkins") && parts[1].equals(StubServer.text(c, "Id")) ? c : checkin;
            }
            String owner = checkin != null ? StubServer.text(checkin, "UserId") : parts[0].equals("admin") ? parts[2] : null;
            if (!StubServer.text(user, "Id").equals(owner) || call.mBytes.length == 0) {
                throw fail(403, "No image of yours: " + path);
            }
            String id = UUID.randomUUID().toString();
            mPhotos.put(id, call.mBytes);
            JsonObject image = new JsonObject();
            image.addProperty("Url", "http://" + call.header("Host") + "/photos/" + id);
            if (checkin != null) {
                checkin.getAsJsonArray("Photos").add(image.get("Url"));
            } else {
                user.add("ImageUrl", image.get("Url"));
            }
            return StubServer.envelope(true, image, 0, null);
        } else if (path.startsWith("/photos/") && mPhotos.containsKey(path.substring(8))) {
            return raw(call, "image/jpeg", mPhotos.get(path.substring(8)));
        } else if (path.startsWith(LI + "media/") && member("Id", path.substring(LI.length() + 6)) != null) {
            return raw(call, "image/png", Base64.getDecoder().decode(StubServer.text(member("Id", path.substring(LI.length() + 6)), "Picture")));
        } else if (path.equals(LI + "oauth/v2/authorization")) {
            return authorize(call, "POST".equals(call.mMethod) ? StubServer.parseForm(call.mBody) : call.mQuery);
        } else if (path.equals(LI + "oauth/v2/accessToken")) {
            return token(call.mQuery);
        } else if (path.startsWith(LI + "v1/people/~")) {
            String auth = String.valueOf(call.header("Authorization"));
            // Only a Bearer token in the Authorization header is read here. Without that header,
            // String.valueOf gives "null", and no grant has "null" as its key, so the call fails
            // with invalid_token.
            JsonObject member = member("Id", mGrants.get(auth.replaceFirst("^Bearer ", "")));
            if (member == null) {
                throw new StubServer.Failure(401, error("invalid_token"));
            }
            if (path.endsWith("/shares")) {
                JsonObject share = JsonParser.parseString(call.mBody).getAsJsonObject();
                share.add("Member", member.get("Id"));
                mShares.add(share);
                JsonObject answer = new JsonObject();
                answer.addProperty("updateKey", "UPDATE-" + mShares.size());
                return answer;
            }
            JsonObject profile = member.getAsJsonObject("Profile").deepCopy();
            profile.addProperty("pictureUrl", "http://" + call.header("Host") + LI + "media/" + StubServer.text(member, "Id"));
            return profile;
        }
        return null;
    }

    /** Text or a photo to come, and an item of an event as the optional target; cards confirm it. */
    private JsonObject checkin(JsonObject post, JsonObject user) {
        if (StubServer.text(post, "Notes").trim().isEmpty() && post.get("ExpectedImageCount").getAsInt() == 0) {
            throw fail(400, "Nothing to post");
        }
        JsonArray cards = new JsonArray();
        cards.add("Your update is posted");
        if (!post.get("Target").isJsonNull()) {
            JsonObject item = null;
            for (JsonElement event : mServer.array("events")) {
                JsonObject e = event.getAsJsonObject();
                item = item != null || !e.has("Items") ? item : StubServer.findIn(e.getAsJsonArray("Items"), "Id",
                        StubServer.text(post.getAsJsonObject("Target"), "Id"));
            }
            if (item == null) {
                throw fail(404, "No such item: " + post.get("Target"));
            }
            cards.add("You are at " + StubServer.text(item, "Name"));
        }
        JsonObject checkin = post.deepCopy();
        checkin.addProperty("Id", "c" + (mCheckins.size() + 1));
        checkin.add("UserId", user.get("Id"));
        checkin.add("Photos", new JsonArray());
        mCheckins.add(checkin);
        JsonObject activity = new JsonObject();
        activity.add("Id", checkin.get("Id"));
        activity.addProperty("Type", "CHECKIN");
        activity.add("Source", mServer.publicUser(user));
        JsonObject answer = StubServer.envelope(true, activity, 0, null);
        answer.add("Confirmation", new JsonObject());
        answer.getAsJsonObject("Confirmation").add("Cards", cards);
        return answer;
    }

    /** GET: the member's sign-in page; its POST: allow or deny, then back to the app. */
    private JsonElement authorize(StubServer.Call call, Map<String, String> q) {
        if (!StubServer.text(mLinkedIn, "ClientId").equals(q.get("client_id")) || q.get("redirect_uri") == null) {
            throw fail(400, "Unknown LinkedIn app");
        }
        String back = q.get("redirect_uri") + "?";
        if ("GET".equals(call.mMethod)) {
            StringBuilder page = new StringBuilder("<html><body><form method='post'>");
            q.forEach((k, v) -> page.append("<input type='hidden' name='").append(k).append("' value='").append(v).append("'>"));
            page.append("<input name='email'><input name='password' type='password'><button name='action' value='allow'>Allow</button>"
                    + "<button name='action' value='deny'>Cancel</button></form></body></html>");
            return raw(call, "text/html", page.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("deny".equals(q.get("action"))) {
            back += "error=user_cancelled_authorize";
        } else {
            JsonObject member = member("EmailAddress", q.get("email"));
            if (member == null || !StubServer.text(member, "Password").equals(q.get("password"))) {
                throw fail(401, "Wrong e-mail address or password");
            }
            String code = UUID.randomUUID().toString();
            mGrants.put(code, StubServer.text(member, "Id") + " " + q.get("redirect_uri"));
            back += "code=" + code;
        }
        call.mExchange.getResponseHeaders().set("Location", back + "&state=" + q.get("state"));
        throw fail(302, "Redirect");
    }

    /** A code is good once, for the app and the redirect URI it was issued for. */
    private JsonObject token(Map<String, String> q) {
        // Codes here never expire and leave only when exchanged, whereas LinkedIn's authorization
        // codes are short-lived and are refused once that time has passed.
        String grant = String.valueOf(mGrants.remove(String.valueOf(q.get("code"))));
        if (!grant.endsWith(" " + q.get("redirect_uri")) || !StubServer.text(mLinkedIn, "ClientId").equals(q.get("client_id"))
                || !StubServer.text(mLinkedIn, "ClientSecret").equals(q.get("client_secret"))) {
            throw new StubServer.Failure(400, error("invalid_grant"));
        }
        String token = UUID.randomUUID().toString();
        mGrants.put(token, grant.substring(0, grant.indexOf(' ')));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        // The answer states LinkedIn's sixty-day lifetime, but the stub never expires its tokens.
        // A token stays in mGrants and keeps working for as long as this server runs.
        answer.addProperty("expires_in", 5184000);
        return answer;
    }

    private JsonObject member(String key, String value) {
        return StubServer.findIn(mLinkedIn.has("Members") ? mLinkedIn.getAsJsonArray("Members") : new JsonArray(), key, value);
    }

    private static JsonElement raw(StubServer.Call call, String type, byte[] bytes) {
        call.mRaw = bytes;
        call.mRawType = type;
        return JsonNull.INSTANCE;
    }

    private static StubServer.Failure fail(int status, String message) {
        return new StubServer.Failure(status, StubServer.envelope(false, null, status, message));
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o;
    }

    /** The check-ins held (each with "UserId" and its "Photos" URLs) and the LinkedIn shares (with "Member"). */
    public static List<JsonObject> checkins(StubServer server) {
        synchronized (server) {
            return new ArrayList<>(server.mSocial.mCheckins);
        }
    }

    public static List<JsonObject> shares(StubServer server) {
        synchronized (server) {
            return new ArrayList<>(server.mSocial.mShares);
        }
    }

    /** The bytes of an uploaded photo by its URL, or null. */
    public static byte[] photo(StubServer server, String url) {
        synchronized (server) {
            return server.mSocial.mPhotos.get(url.substring(url.lastIndexOf('/') + 1));
        }
    }
}
