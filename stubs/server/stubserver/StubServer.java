// Stand-in for the app's servers: the event platform's API v2, its identity (sign-in) service, LinkedIn's API and the status file,
// answered on 127.0.0.1 from a JSON data file (clients, users with passwords, leads...) plus in-memory state.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes: POST /identity/access/tokens (OAuth form: grant_type password, client_credentials or refresh_token) and
 * DELETE /identity/access/tokens/{token}, POST and GET /api/v2/leadcapture/leads, the account and
 * event calls of EventsApi (API v2, exhibitor datasync, asset zips, add-event page), GET /react/{name}
 * (the data's "reactBundles"), GET /status.json. API v2 calls need a known "clientid"
 * query parameter and a user's bearer token; an X-Password-Token header, when sent, must be that
 * user's. Start with main(dataFile, port) or, in tests, start(dataFile, port) ... stop().
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 38080;
    static final String API_V2 = "/api/v2/";
    private static final String TOKENS_PATH = "/identity/access/tokens/";
    private static final long DEFAULT_TOKEN_SECONDS = 3600;
    private static final String[] DATE_INPUTS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"
    };

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final JsonObject mData;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Map<String, Token> mTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final LeadCaptureApi mLeads;
    private final EventsApi mEvents;
    final SocialApi mSocial;
    private final List<String> mRequests = new ArrayList<>();

    private static final class Token {
        final String mUserId;
        final long mExpiresAt;

        Token(String userId, long expiresAt) {
            mUserId = userId;
            mExpiresAt = expiresAt;
        }
    }

    /** A request the server refuses: HTTP status and JSON body. */
    static final class Failure extends RuntimeException {
        final int mStatus;
        final JsonObject mBody;

        Failure(int status, JsonObject body) {
            super(body.toString());
            mStatus = status;
            mBody = body;
        }
    }

    /** The parts of one HTTP request the routes read. */
    static final class Call {
        final String mMethod;
        final String mPath;
        final Map<String, String> mQuery;
        final String mBody;
        final byte[] mBytes;
        final HttpExchange mExchange;
        /** Set by a route that answers with a file instead of JSON. */
        byte[] mRaw;
        String mRawType;

        Call(HttpExchange exchange) throws IOException {
            mExchange = exchange;
            mMethod = exchange.getRequestMethod();
            mPath = exchange.getRequestURI().getPath();
            mQuery = parseForm(exchange.getRequestURI().getRawQuery());
            mBytes = readAll(exchange.getRequestBody());
            mBody = new String(mBytes, StandardCharsets.UTF_8);
        }

        String header(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }
    }

    private StubServer(JsonObject data, int port) throws IOException {
        mData = data;
        mLeads = new LeadCaptureApi(this, array("leads"));
        mEvents = new EventsApi(this);
        mSocial = new SocialApi(this, data.has("linkedIn") ? data.getAsJsonObject("linkedIn") : null);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static StubServer start(String dataFile, int port) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return startWithData(json, port);
    }

    public static StubServer startWithData(String json, int port) throws IOException {
        return new StubServer(JsonParser.parseString(json).getAsJsonObject(), port);
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The leads the server holds for a capturer, as it would send them. */
    public synchronized List<JsonObject> getLeadsOf(String userId) {
        return mLeads.leadsOf(userId, 0);
    }

    /** The event the user last linked to, or null. */
    public synchronized String getLinkedEvent(String userId) {
        return mEvents.mLinkedEvent.get(userId);
    }

    /** The user a push device is registered for, or null. */
    public synchronized String getPushUser(String deviceId) {
        return mEvents.mPushDevices.get(deviceId);
    }

    /** How many requests "METHOD /path" the server has received. */
    public synchronized int countRequests(String methodAndPath) {
        return java.util.Collections.frequency(mRequests, methodAndPath);
    }

    /** A copy of the user as the server holds it now, or null. */
    public synchronized JsonObject getUser(String userId) {
        JsonObject user = findUser("Id", userId);
        return user == null ? null : user.deepCopy();
    }

    public synchronized boolean isTokenActive(String accessToken) {
        return mTokens.containsKey(accessToken);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer <data.json> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(args[0], port);
        System.out.println("Stub server on http://127.0.0.1:" + port + "/ with data " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        Call call = null;
        try {
            call = new Call(exchange);
            synchronized (this) {
                mRequests.add(call.mMethod + " " + call.mPath);
                body = route(call);
            }
            status = 200;
        } catch (Failure f) {
            status = f.mStatus;
            body = f.mBody;
        } catch (RuntimeException e) {
            status = 500;
            body = envelope(false, null, 500, "Stub server error: " + e);
        }
        boolean raw = status == 200 && call.mRaw != null;
        byte[] bytes = raw ? call.mRaw : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", raw ? call.mRawType : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(Call call) {
        String route = call.mMethod + " " + call.mPath;
        if (EngagementApi.handles(call)) return EngagementApi.route(this, call, apiUser(call));
        if (mSocial.handles(call)) {
            JsonElement answer = mSocial.route(call, call.mPath.startsWith(API_V2) ? apiUser(call) : null);
            if (answer != null) return answer;
        }
        switch (route) {
            case "POST /identity/access/tokens":
                return issueToken(call);
            case "GET /status.json":
                return mData.has("status") ? mData.get("status") : status(false, "");
            case "POST " + API_V2 + LeadCaptureApi.PATH:
                return mLeads.add(call, apiUser(call));
            case "GET " + API_V2 + LeadCaptureApi.PATH:
                return mLeads.list(call, apiUser(call));
            case "GET /exhibitor/api/datasync":
                return mEvents.exhibitorDump(call, signedInUser(call), mLeads);
            case "GET /add-event":
                return rawAnswer(call, "text/html; charset=utf-8", mEvents.addEventPage(signedInUser(call)).getBytes(StandardCharsets.UTF_8));
            default:
                break;
        }
        JsonElement answer = null;
        if (call.mPath.startsWith(API_V2)) {
            answer = mEvents.route(call, call.mPath.substring(API_V2.length()), apiUser(call));
        } else if (call.mMethod.equals("DELETE") && call.mPath.startsWith(TOKENS_PATH)) {
            // Identity logout: the token in the path stops working.
            answer = new JsonPrimitive(mTokens.remove(call.mPath.substring(TOKENS_PATH.length())) != null ? "deleted" : "unknown");
        } else if (call.mMethod.equals("GET") && call.mPath.matches("/assets/[^/]+\\.zip")) {
            String eventId = call.mPath.substring(8, call.mPath.length() - 4);
            try {
                answer = rawAnswer(call, "application/zip", mEvents.assetZip(eventId, signedInUser(call)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else if (call.mMethod.equals("GET") && call.mPath.startsWith("/files/")) {
            // An event's offline file (its "Content"), for a signed-in user only.
            signedInUser(call);
            for (JsonElement e : array("events")) {
                JsonObject event = e.getAsJsonObject();
                JsonObject file = event.has("Files") ? findIn(event.getAsJsonArray("Files"), "Id", call.mPath.substring(7)) : null;
                if (file != null && file.has("Content")) {
                    answer = rawAnswer(call, text(file, "MimeType"), text(file, "Content").getBytes(StandardCharsets.UTF_8));
                }
            }
        } else if (call.mMethod.equals("GET") && call.mPath.startsWith("/react/")) {
            String name = call.mPath.substring(7);
            JsonObject bundles = mData.has("reactBundles") ? mData.getAsJsonObject("reactBundles") : new JsonObject();
            answer = bundles.has(name) ? rawAnswer(call, "application/javascript", bundles.get(name).getAsString().getBytes(StandardCharsets.UTF_8)) : null;
        }
        if (answer == null) {
            throw new Failure(404, envelope(false, null, 404, "No such endpoint: " + route));
        }
        return answer;
    }

    private static JsonElement rawAnswer(Call call, String type, byte[] bytes) {
        call.mRaw = bytes;
        call.mRawType = type;
        return JsonNull.INSTANCE;
    }

    // ---- identity service ----

    private JsonObject issueToken(Call call) {
        Map<String, String> form = parseForm(call.mBody);
        checkClient(call, form);
        String grant = form.get("grant_type");
        String userId;
        if ("password".equals(grant)) {
            JsonObject user = findUser("EmailAddress", form.get("username"));
            String password = form.get("password");
            if (user == null || password == null || password.isEmpty() || !text(user, "Password").equals(password)) {
                throw new Failure(400, oauthError("invalid_grant", "The e-mail address or password is wrong"));
            }
            userId = text(user, "Id");
        } else if ("client_credentials".equals(grant)) {
            userId = null;
        } else if ("refresh_token".equals(grant) && mRefreshTokens.containsKey(form.get("refresh_token"))) {
            // A refresh token is good for one refresh: the answer carries its successor.
            userId = mRefreshTokens.remove(form.get("refresh_token"));
        } else if ("refresh_token".equals(grant)) {
            throw new Failure(400, oauthError("invalid_grant", "Unknown refresh token"));
        } else {
            throw new Failure(400, oauthError("unsupported_grant_type", "Grant not supported: " + grant));
        }
        long seconds = mData.has("tokenLifetimeSeconds") ? mData.get("tokenLifetimeSeconds").getAsLong() : DEFAULT_TOKEN_SECONDS;
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(accessToken, new Token(userId, System.currentTimeMillis() + seconds * 1000));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", seconds);
        if (userId != null) {
            String refreshToken = UUID.randomUUID().toString().replace("-", "");
            mRefreshTokens.put(refreshToken, userId);
            answer.addProperty("refresh_token", refreshToken);
        }
        return answer;
    }

    /** The app names itself by client_id/client_secret form fields or HTTP Basic. */
    private void checkClient(Call call, Map<String, String> form) {
        String id = form.get("client_id");
        String secret = form.get("client_secret");
        String auth = call.header("Authorization");
        if (id == null && auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            id = pair[0];
            secret = pair.length > 1 ? pair[1] : "";
        }
        JsonObject client = findIn(array("clients"), "Id", id);
        if (client == null || !text(client, "Secret").equals(secret)) {
            throw new Failure(401, oauthError("invalid_client", "Unknown client"));
        }
    }

    // ---- API v2 ----

    /** The signed-in user an API v2 call is made for, or a refusal. */
    private JsonObject apiUser(Call call) {
        if (findIn(array("clients"), "Id", call.mQuery.get("clientid")) == null) {
            throw new Failure(400, envelope(false, null, 400, "Unknown client"));
        }
        return signedInUser(call);
    }

    /** The user of the call's bearer token (and password token, when sent), or a refusal. */
    private JsonObject signedInUser(Call call) {
        String auth = call.header("Authorization");
        Token token = auth != null && auth.startsWith("Bearer ") ? mTokens.get(auth.substring(7).trim()) : null;
        if (token == null || token.mExpiresAt < System.currentTimeMillis() || token.mUserId == null) {
            throw new Failure(401, envelope(false, null, 401, "Not signed in"));
        }
        JsonObject user = findUser("Id", token.mUserId);
        String passwordToken = call.header("X-Password-Token");
        if (passwordToken != null && !passwordToken.equals(text(user, "PasswordToken"))) {
            throw new Failure(401, envelope(false, null, 401, "Password token does not match the user"));
        }
        return user;
    }

    static JsonObject envelope(boolean success, JsonElement value, int errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Success", success);
        o.add("Value", value);
        o.addProperty("ErrorCode", errorCode);
        o.addProperty("Message", message);
        return o;
    }

    private static JsonObject status(boolean outage, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Outage", outage);
        o.addProperty("Message", message);
        return o;
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    // ---- data helpers ----

    JsonArray array(String name) {
        return mData.has(name) ? mData.getAsJsonArray(name) : new JsonArray();
    }

    JsonObject findUser(String key, String value) {
        return findIn(array("users"), key, value);
    }

    static JsonObject findIn(JsonArray array, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (value.equalsIgnoreCase(text(o, key))) {
                return o;
            }
        }
        return null;
    }

    /** The member as text; "" when absent or null. */
    static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The user as the app's User model reads it (no password, no token). */
    JsonObject publicUser(JsonObject user) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"Id", "FirstName", "LastName", "Title", "Company", "ImageUrl", "EmailAddress", "LinkedInId", "AllowMessaging",
                "UserGroups", "ProfileSetup"}) {
            if (user.has(key)) {
                o.add(key, user.get(key));
            }
        }
        if (user.has("Identifier")) {
            o.add("UserIdentifierId", user.get("Identifier"));
        }
        return o;
    }

    static String formatDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** Epoch ms of an ISO-8601 text (a text without zone is UTC). */
    static long parseDate(String text) {
        for (String pattern : DATE_INPUTS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(text).getTime();
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        throw new Failure(400, envelope(false, null, 400, "Not a date: " + text));
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new Failure(400, envelope(false, null, 400, "Bad form field: " + pair));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
