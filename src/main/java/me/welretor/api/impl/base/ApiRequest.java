/*
 * Wraps one call for Volley. execute refuses a call that needs an account when none is signed in;
 * otherwise it adds the request to the shared queue. Volley then reads the headers and body when
 * sending and parses the answer on its network thread with the builder's parser. It turns
 * explained 4xx error bodies into ResponseException and delivers the envelope or the error to the
 * callback, which also serves as the request's error listener. getRequestQueue keeps one queue per
 * application context, and other requests such as the status-file check share it.
 */
package me.welretor.api.impl.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import me.welretor.StateManager;
import me.welretor.api.SigningMethod;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * One API v2 call on the shared Volley queue. It is signed as its builder says, its body is parsed
 * off the main thread, and the callback hears the result on the main thread: onResponse with the
 * envelope, or onErrorResponse (NoConnectionError when offline, ResponseException for an error the
 * server explained).
 */
public class ApiRequest<T> extends Request<ApiResponse<T>> {

    private static final String TAG = "ApiRequest";
    public static final String PASSWORD_TOKEN_HEADER = "X-Password-Token";
    private static final int TIMEOUT_MS = 15000;
    /**
     * Both static fields are guarded by the class lock in getRequestQueue and always change
     * together.
     */
    private static RequestQueue sRequestQueue;
    private static Context sQueueContext;

    private final Context mContext;
    private final String mBody;
    private final SigningMethod mSigningMethod;
    private final NetworkRequestCallBack<T> mCallBack;
    private final BaseJsonParser<T> mParser;
    private final boolean mClientCredentialOk;

    ApiRequest(Context context, ApiRequestBuilder<T> builder) {
        // The callback doubles as Volley's error listener: errors reach it through deliverError,
        // successes through deliverResponse.
        super(builder.mMethod, builder.mUrl, builder.mCallBack);
        mContext = context;
        mBody = builder.mBody;
        mSigningMethod = builder.mSigningMethod;
        mCallBack = builder.mCallBack;
        mParser = builder.mParser;
        mClientCredentialOk = builder.mClientCredentialOk;
        // A tag lets the queue cancel requests by that tag; with none, no tag is set.
        if (builder.mTag != null) {
            setTag(builder.mTag);
        }
        // No retries: a POST that timed out may have reached the server, and must not be sent twice.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        setShouldCache(false);
    }

    /**
     * One queue per application object; a new application (as each Robolectric test makes) gets a
     * fresh queue delivering to the current main looper.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // Falls back to the context itself when it reports no application context, so the identity
        // check below always has a key.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: a different application object gets a new queue, and the old one's
        // dispatchers are stopped.
        if (sRequestQueue == null || sQueueContext != appContext) {
            if (sRequestQueue != null) {
                sRequestQueue.stop();
            }
            // Built as Volley.newRequestQueue does, without that class: it links the Apache HTTP
            // client, which the platform no longer has (NoClassDefFoundError off a device).
            sRequestQueue = new RequestQueue(new DiskBasedCache(new File(appContext.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            // Started at once. The disk cache in cacheDir/volley is there only because
            // RequestQueue needs one; ApiRequest itself never caches.
            sRequestQueue.start();
            sQueueContext = appContext;
        }
        return sRequestQueue;
    }

    public void execute() {
        // A blank token without mClientCredentialOk, e.g. after sign-out, fails with 401 and never
        // touches the network.
        if (!mClientCredentialOk && StringUtils.isBlank(accessToken())) {
            // Not sent: only a signed-in account may make this call.
            final ResponseException error = new ResponseException("Not signed in", HttpURLConnection.HTTP_UNAUTHORIZED);
            // Posted to the main looper so the callback hears the refusal later and on the main
            // thread, as with any real error, never from inside execute.
            new Handler(Looper.getMainLooper()).post(() -> deliverError(error));
            return;
        }
        DDLog.d(TAG, getMethod() + " " + getUrl());
        getRequestQueue(mContext).add(this);
    }

    private String accessToken() {
        // Read fresh from the store each time, so a token refreshed after the request was built is
        // still used.
        return new SharedPrefIdentityCrendentialStore(mContext).get().getAccessToken();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        String accessToken = accessToken();
        if (StringUtils.isNotBlank(accessToken)) {
            // A blank token means no Authorization header at all, not an empty one.
            headers.put("Authorization", "Bearer " + accessToken);
        }
        // The password token is added only for USER_PASSWORD_TOKEN and only when StateManager
        // holds a non-blank one; GLOBAL_USER_PASSWORD_TOKEN sends the bearer token alone.
        if (mSigningMethod == SigningMethod.USER_PASSWORD_TOKEN) {
            String passwordToken = StateManager.getPasswordToken(mContext);
            if (StringUtils.isNotBlank(passwordToken)) {
                headers.put(PASSWORD_TOKEN_HEADER, passwordToken);
            }
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // UTF-8 matches the charset in getBodyContentType; a null body means Volley sends none.
        return mBody == null ? null : mBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<ApiResponse<T>> parseNetworkResponse(NetworkResponse response) {
        try {
            // Runs on Volley's network thread; response.data already holds the whole body in
            // memory.
            ApiResponse<T> parsed = mParser.parse(new ByteArrayInputStream(response.data));
            if (parsed == null) {
                // A null envelope becomes an error, never a success with nothing in it.
                return Response.error(new ResponseException("Empty response"));
            }
            return Response.success(parsed, null);
        } catch (ResponseException e) {
            // A ResponseException is itself a VolleyError and reaches the callback unchanged.
            return Response.error(e);
        } catch (RuntimeException e) {
            // Any other runtime failure in the parser, such as a Gson type mismatch, becomes a
            // ParseError that wraps it.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * A client error whose body is an envelope with a message becomes a ResponseException with the
     * server's message and code. 404 and 5xx stay as they are (they trigger the status-file check).
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // Only bodies of 400 to 499 other than 404 are read: 401, 403 and 409 are, while 404, 500
        // and 503 pass through.
        if (response != null && response.data != null && response.statusCode >= 400
                && response.statusCode < 500 && response.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
            try {
                ApiResponse<?> envelope = BaseJsonParser.createV2GsonBuilder().create()
                        .fromJson(new String(response.data, StandardCharsets.UTF_8), ApiResponse.class);
                if (envelope != null && envelope.getMessage() != null) {
                    // A 403 whose envelope has a message and error code 0 becomes
                    // ResponseException(message, 403); with error code 316 the code stays 316.
                    int code = envelope.getErrorCode() != 0 ? envelope.getErrorCode() : response.statusCode;
                    return new ResponseException(envelope.getMessage(), code);
                }
            } catch (RuntimeException e) {
                // When the body is not JSON or not the envelope's shape, it is only logged and the
                // original error is returned.
                DDLog.d(TAG, "Error body is no envelope: " + e.getMessage());
            }
        }
        return error;
    }

    @Override
    protected void deliverResponse(ApiResponse<T> response) {
        // Volley calls this on the main thread, since the queue uses its default main-looper
        // delivery.
        mCallBack.onResponse(response);
    }
}
