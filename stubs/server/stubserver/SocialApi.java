// Stand-in for the event platform's status updates and photo uploads, and for LinkedIn's OAuth and API (part of stubs/server).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * API v2: POST checkins (a CheckinPost; the answer's Confirmation has the cards), POST
 * checkins/{id}/photos and admin/users/{id}/photo (image bytes, answered with the Image
 * {"Url"}), GET /photos/{id}. LinkedIn (data "linkedIn": the app's ClientId/ClientSecret and
 * Members with EmailAddress, Password, Profile, Picture): the authorize page and its form (302 to
 * redirect_uri with code and state, or error=user_cancelled_authorize), the token exchange, the
 * v1 profile (only the fields asked for) and shares, GET /linkedin/media/{memberId}.
 */
public final class SocialApi {
    private static final String LI = "/linkedin/";
    private final StubServer mServer;
    private final JsonObject mLinkedIn;
    final List<JsonObject> mCheckins = new ArrayList<>();
    final Map<String, byte[]> mPhotos = new HashMap<>();
    final Map<String, String> mCodes = new HashMap<>();
    final Map<String, String> mTokens = new HashMap<>();
    final List<JsonObject> mShares = new ArrayList<>();

    SocialApi(StubServer server, JsonObject linkedIn) {
        mServer = server;
        mLinkedIn = linkedIn == null ? new JsonObject() : linkedIn;
    }

    boolean handles(StubServer.Call call) {
        return call.mPath.startsWith(LI) || call.mPath.startsWith("/photos/") || call.mPath.matches(StubServer.API_V2
                + "(checkins(/[^/]+/photos)?|admin/users/[^/]+/photo)");
    }

    JsonElement route(StubServer.Call call, JsonObject user) {
        String path = call.mPath;
        if (path.equals(StubServer.API_V2 + "checkins")) {
            return checkin(call, user);
        } else if (path.startsWith(StubServer.API_V2)) {
            String[] parts = path.substring(StubServer.API_V2.length()).split("/");
            JsonObject owner = parts[0].equals("checkins") ? StubServer.findIn(checkins(), "Id", parts[1]) : null;
            if (owner == null ? !parts[2].equals(StubServer.text(user, "Id")) : !StubServer.text(owner, "UserId").equals(StubServer.text(user, "Id"))) {
                throw fail(403, "Not yours: " + path);
            }
            String url = savePhoto(call);
            if (owner != null) {
                owner.getAsJsonArray("Photos").add(url);
            } else {
                user.addProperty("ImageUrl", url);
            }
            JsonObject image = new JsonObject();
            image.addProperty("Url", url);
            return StubServer.envelope(true, image, 0, null);
        } else if (path.startsWith("/photos/") && mPhotos.containsKey(path.substring(8))) {
            return raw(call, "image/jpeg", mPhotos.get(path.substring(8)));
        } else if (path.startsWith(LI + "media/")) {
            JsonObject member = StubServer.findIn(members(), "Id", path.substring(LI.length() + 6));
            return member == null ? null : raw(call, "image/png", Base64.getDecoder().decode(StubServer.text(member, "Picture")));
        } else if (path.equals(LI + "oauth/v2/authorization")) {
            return authorize(call);
        } else if (path.equals(LI + "oauth/v2/accessToken")) {
            return token(call.mQuery.isEmpty() ? StubServer.parseForm(call.mBody) : call.mQuery);
        } else if (path.startsWith(LI + "v1/people/~")) {
            JsonObject member = memberOfToken(call);
            if (path.endsWith("/shares") && "POST".equals(call.mMethod)) {
                JsonObject share = JsonParser.parseString(call.mBody).getAsJsonObject();
                share.addProperty("Member", StubServer.text(member, "Id"));
                mShares.add(share);
                JsonObject answer = new JsonObject();
                answer.addProperty("updateKey", "UPDATE-" + mShares.size());
                return answer;
            }
            return profile(call, member, path.substring(path.indexOf(":(") + 2, path.lastIndexOf(')')));
        }
        return null;
    }

    /** A check-in of the user: text or photos, an existing item as target; cards confirm it. */
    private JsonElement checkin(StubServer.Call call, JsonObject user) {
        JsonObject post = JsonParser.parseString(call.mBody).getAsJsonObject();
        if (StubServer.text(post, "Notes").trim().isEmpty() && post.get("ExpectedImageCount").getAsInt() == 0) {
            throw fail(400, "Nothing to post");
        }
        JsonElement target = post.get("Target");
        JsonObject item = null;
        for (JsonElement event : target == null || target.isJsonNull() ? new JsonArray() : mServer.array("events")) {
            JsonObject items = event.getAsJsonObject();
            item = item != null || !items.has("Items") ? item
                    : StubServer.findIn(items.getAsJsonArray("Items"), "Id", StubServer.text(target.getAsJsonObject(), "Id"));
        }
        if (item == null && target != null && !target.isJsonNull()) {
            throw fail(404, "No such item: " + target);
        }
        JsonObject checkin = post.deepCopy();
        checkin.addProperty("Id", "c" + (mCheckins.size() + 1));
        checkin.addProperty("UserId", StubServer.text(user, "Id"));
        checkin.add("Photos", new JsonArray());
        mCheckins.add(checkin);
        JsonObject activity = new JsonObject();
        activity.add("Id", checkin.get("Id"));
        activity.addProperty("ActivityId", "a-" + checkin.get("Id").getAsString());
        activity.addProperty("Type", "CHECKIN");
        activity.add("Source", mServer.publicUser(user));
        activity.addProperty("Created", StubServer.formatDate(System.currentTimeMillis()));
        JsonArray cards = new JsonArray();
        cards.add("Your update is posted");
        if (item != null) {
            cards.add("You are at " + StubServer.text(item, "Name"));
        }
        JsonObject confirmation = new JsonObject();
        confirmation.add("Cards", cards);
        JsonObject answer = StubServer.envelope(true, activity, 0, null);
        answer.add("Confirmation", confirmation);
        return answer;
    }

    private String savePhoto(StubServer.Call call) {
        if (call.mBytes.length == 0) {
            throw fail(400, "No image");
        }
        String id = UUID.randomUUID().toString();
        mPhotos.put(id, call.mBytes);
        return "http://" + call.header("Host") + "/photos/" + id;
    }

    /** GET: the sign-in page; POST (its form): the member allows or denies, then goes back to the app. */
    private JsonElement authorize(StubServer.Call call) {
        Map<String, String> q = "POST".equals(call.mMethod) ? StubServer.parseForm(call.mBody) : call.mQuery;
        if (!StubServer.text(mLinkedIn, "ClientId").equals(q.get("client_id")) || q.get("redirect_uri") == null) {
            throw fail(400, "Unknown LinkedIn app");
        }
        String back = q.get("redirect_uri") + "?";
        if ("GET".equals(call.mMethod)) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"post\">");
            for (Map.Entry<String, String> e : q.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\">");
            }
            page.append("<input name=\"email\"><input name=\"password\" type=\"password\">"
                    + "<button name=\"action\" value=\"allow\">Allow</button><button name=\"action\" value=\"deny\">Cancel</button></form></body></html>");
            return raw(call, "text/html", page.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("deny".equals(q.get("action"))) {
            back += "error=user_cancelled_authorize&error_description=" + enc("The user cancelled");
        } else {
            JsonObject member = StubServer.findIn(members(), "EmailAddress", q.get("email"));
            if (member == null || !StubServer.text(member, "Password").equals(q.get("password"))) {
                throw fail(401, "Wrong e-mail address or password");
            }
            String code = UUID.randomUUID().toString();
            mCodes.put(code, StubServer.text(member, "Id") + " " + q.get("redirect_uri"));
            back += "code=" + code;
        }
        call.mExchange.getResponseHeaders().set("Location", back + "&state=" + enc(q.get("state")));
        throw fail(302, "Redirect");
    }

    /** A code is good once, for the app and the redirect URI it was issued for. */
    private JsonObject token(Map<String, String> q) {
        String grant = mCodes.remove(String.valueOf(q.get("code")));
        if (grant == null || !grant.endsWith(" " + q.get("redirect_uri")) || !StubServer.text(mLinkedIn, "ClientId").equals(q.get("client_id"))
                || !StubServer.text(mLinkedIn, "ClientSecret").equals(q.get("client_secret"))) {
            throw new StubServer.Failure(400, error("invalid_grant"));
        }
        String token = UUID.randomUUID().toString();
        mTokens.put(token, grant.substring(0, grant.indexOf(' ')));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", 5184000);
        return answer;
    }

    private JsonObject memberOfToken(StubServer.Call call) {
        String auth = String.valueOf(call.header("Authorization"));
        JsonObject member = StubServer.findIn(members(), "Id", mTokens.get(auth.replaceFirst("^Bearer ", "")));
        if (member == null) {
            throw new StubServer.Failure(401, error("invalid_token"));
        }
        return member;
    }

    /** The profile's members named by the field list ("first-name" is firstName). */
    private JsonObject profile(StubServer.Call call, JsonObject member, String fields) {
        JsonObject profile = member.getAsJsonObject("Profile").deepCopy();
        profile.addProperty("pictureUrl", "http://" + call.header("Host") + LI + "media/" + StubServer.text(member, "Id"));
        JsonObject answer = new JsonObject();
        for (String field : fields.split(",")) {
            String[] words = field.replaceAll("::.*", "").split("-");
            StringBuilder key = new StringBuilder(words[0]);
            for (int i = 1; i < words.length; i++) {
                key.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
            }
            if (profile.has(key.toString())) {
                answer.add(key.toString(), profile.get(key.toString()));
            }
        }
        return answer;
    }

    private JsonArray members() {
        return mLinkedIn.has("Members") ? mLinkedIn.getAsJsonArray("Members") : new JsonArray();
    }

    private JsonArray checkins() {
        JsonArray all = new JsonArray();
        mCheckins.forEach(all::add);
        return all;
    }

    private static JsonElement raw(StubServer.Call call, String type, byte[] bytes) {
        call.mRaw = bytes;
        call.mRawType = type;
        return JsonNull.INSTANCE;
    }

    private static StubServer.Failure fail(int status, String message) {
        return new StubServer.Failure(status, StubServer.envelope(false, null, status, message));
    }

    private static JsonObject error(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return o;
    }

    private static String enc(String text) {
        try {
            return URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The check-ins the server holds, each with its "UserId" and "Photos" (photo URLs). */
    public static List<JsonObject> checkins(StubServer server) {
        synchronized (server) {
            return new ArrayList<>(server.mSocial.mCheckins);
        }
    }

    /** The LinkedIn shares posted, each with its "Member". */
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
