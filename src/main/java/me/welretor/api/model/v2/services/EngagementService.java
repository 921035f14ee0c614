/*
 * Builds signed API v2 requests for bookmarking an item and for reading the leaderboard and a
 * single user, passing each to ApiRequestBuilder, which runs it and delivers the parsed answer to
 * the caller's callback. The bookmark call sends a hand-built JSON body and parses a boolean. The
 * two reads share the private get helper and differ only in the Gson type they parse into. Every
 * request is signed with the user's password token.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;

import me.welretor.api.SigningMethod;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Leaderboard;
import me.welretor.model.User;

/** The signed-in user's bookmarks, the event's leaderboard and single user profiles. */
public class EngagementService extends BaseService {

    public static final String BOOKMARKS_URL = "bookmarks";
    public static final String LEADERBOARD_URL = "leaderboard";
    /**
     * Holds a %s placeholder; getUser passes the user id as the extra argument to createApiV2Url.
     */
    public static final String USER_URL = "admin/users/%s";

    /** Adds (bookmarked true) or removes the user's bookmark of the item. */
    public void bookmark(String itemId, boolean bookmarked, NetworkRequestCallBack<Boolean> callBack) {
        // The body is built by hand rather than through the v2 serializer, so these exact key
        // spellings are what the server receives; the Bookmarked flag alone decides between adding
        // and removing.
        JsonObject body = new JsonObject();
        body.addProperty("ItemId", itemId);
        body.addProperty("Bookmarked", bookmarked);
        new ApiRequestBuilder<Boolean>()
                .setUrl(createApiV2Url(BOOKMARKS_URL))
                .setBody(body.toString())
                .setMethod(Request.Method.POST)
                .setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN)
                .setNetworkRequestCallBack(callBack)
                .setParser(createBooleanParser())
                .build()
                .execute();
    }

    /**
     * The anonymous TypeToken subclass keeps the generic argument that erasure would otherwise
     * drop, so Gson knows to build a Leaderboard inside the ApiResponse.
     */
    public void getLeaderboard(NetworkRequestCallBack<Leaderboard> callBack) {
        get(createApiV2Url(LEADERBOARD_URL), callBack, new TypeToken<ApiResponse<Leaderboard>>() {
        }.getType());
    }

    public void getUser(String userId, NetworkRequestCallBack<User> callBack) {
        get(createApiV2Url(USER_URL, userId), callBack, new TypeToken<ApiResponse<User>>() {
        }.getType());
    }

    /**
     * Callers pass the full ApiResponse type, not the bare value type, because it goes unchanged
     * to parseJSONv2, whose result is the ApiResponse itself.
     */
    private <T> void get(String url, NetworkRequestCallBack<T> callBack, final Type type) {
        new ApiRequestBuilder<T>()
                .setUrl(url)
                .setMethod(Request.Method.GET)
                .setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN)
                .setNetworkRequestCallBack(callBack)
                .setParser(new BaseJsonParser<T>() {
                    @Override
                    public ApiResponse<T> parse(InputStream inputStream) throws ResponseException {
                        // type comes from the enclosing call, which is why the parameter is final.
                        return parseJSONv2(inputStream, type);
                    }
                })
                .build()
                .execute();
    }
}
