/*
 * Wraps one identity service call in a Volley Request built from IdentityRequestBuilder. The
 * constructor copies the builder's settings and adds the client credentials to form requests.
 * execute creates the request with overridden body, headers and parsing, and queues it on the
 * app's shared Volley queue. Volley calls parseNetworkResponse on a worker thread, then
 * deliverResponse or the error listener on the main thread, which forward to the
 * IdentityRequestCallback. Failures become a ResponseException through toResponseException, which
 * pulls the OAuth error text out of the body.
 */
package me.welretor.api.network.auth;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * One request to the identity (OAuth sign-in) service: a form post by default, a JSON body when
 * one is set, or a DELETE. The answer is parsed off the main thread and reported to the callback
 * on the main thread.
 */
public class IdentityRequest<T> {

    private static final String TAG = "IdentityRequest";
    /**
     * Fifteen seconds for the single attempt the retry policy allows.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String mUrl;
    private final int mMethod;
    private final Map<String, String> mParams;
    private final String mBody;
    private final IdentityParser<T> mParser;
    private final IdentityRequestCallback<T> mCallback;

    private IdentityRequest(IdentityRequestBuilder<T> builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        // A copy, so later addParam calls on the same builder don't change a request already
        // created, and the client fields added below never reach the builder.
        mParams = new LinkedHashMap<>(builder.mParams);
        mBody = builder.mBody;
        mParser = builder.mParser;
        mCallback = builder.mCallback;
        // The client fields are skipped when a JSON body is set, because getBody then sends the
        // body instead of the form. A blank client id adds neither field, and a missing secret is
        // sent as an empty string.
        ServiceInfo serviceInfo = builder.mServiceInfo;
        // The app identifies itself as the OAuth client of every form request.
        if (serviceInfo != null && mBody == null && StringUtils.isNotBlank(serviceInfo.getClientId())) {
            mParams.put("client_id", serviceInfo.getClientId());
            mParams.put("client_secret", StringUtils.defaultString(serviceInfo.getClientSecret()));
        }
    }

    public void execute() {
        // Parse failures reach this listener too; a ParseError carries no network response, so it
        // becomes a ResponseException with only the error's message.
        Request<T> request = new Request<T>(mMethod, mUrl, error -> {
            ResponseException exception = toResponseException(error);
            DDLog.d(TAG, "Identity request failed: " + exception.getErrorCode() + " " + exception.getMessage());
            if (mCallback != null) {
                mCallback.onError(exception);
            }
        }) {
            @Override
            public String getBodyContentType() {
                // Without a JSON body, Volley's default form content type applies and
                // super.getBody encodes getParams as the form.
                return mBody != null ? "application/json; charset=utf-8" : super.getBodyContentType();
            }

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                return mBody != null ? mBody.getBytes(StandardCharsets.UTF_8) : super.getBody();
            }

            @Override
            protected Map<String, String> getParams() {
                // Returns the copied map, client fields included; it matters only when no JSON
                // body is set.
                return mParams;
            }

            @Override
            public Map<String, String> getHeaders() {
                // A fresh map on each call holding only Accept; identity calls send no
                // Authorization header.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    // With no parser the result is null, which onResult receives just as it would
                    // for an empty body.
                    T value = mParser == null ? null : mParser.parse(new ByteArrayInputStream(response.data));
                    return Response.success(value, null);
                } catch (RuntimeException e) {
                    // Catching RuntimeException covers Gson's JsonParseException and readAll's
                    // wrapped IOException, so any parse failure goes to the error listener instead
                    // of escaping on the worker thread.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T response) {
                if (mCallback != null) {
                    mCallback.onResult(response);
                }
            }
        };
        // Sign-in answers are never served from Volley's cache, and a form is never sent twice.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ApiRequest.getRequestQueue(WelreTorApplication.getInstance()).add(request);
    }

    /**
     * No connection becomes code 1000, an HTTP error its status with the service's
     * error_description (or error) as message.
     */
    static ResponseException toResponseException(VolleyError error) {
        // Checks run from most to least specific: a ResponseException passes through unchanged,
        // and only errors that carry a network response have their body read.
        if (error instanceof ResponseException) {
            return (ResponseException) error;
        }
        if (error instanceof NoConnectionError) {
            return new ResponseException(error.getMessage(), ResponseException.NO_NETWORK);
        }
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            // Timeouts and other failures without a response carry only Volley's message.
            return new ResponseException(error.getMessage());
        }
        // Missing data gives empty text, which yields an empty message.
        String text = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        String message = text;
        try {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                // Example: {"error":"invalid_grant","error_description":"Bad password"} gives "Bad
                // password", and {"error":"invalid_grant"} gives "invalid_grant". A nested object
                // under the key is not a primitive, so the whole text stays the message.
                String key = object.has("error_description") ? "error_description" : "error";
                if (object.has(key) && object.get(key).isJsonPrimitive()) {
                    message = object.get(key).getAsString();
                }
            }
        } catch (RuntimeException e) {
            // not JSON: the raw text is the message
        }
        // The HTTP status becomes the error code, so a rejected sign-in reports e.g. 401 with the
        // service's text.
        return new ResponseException(message, response.statusCode);
    }

    /**
     * Collects the settings for one request, and every setter returns the builder for chaining.
     * Each createIdentityRequest call gives an independent request with its own copy of the form
     * fields.
     */
    public static class IdentityRequestBuilder<T> {
        private String mUrl;
        /**
         * POST unless setMethod says otherwise.
         */
        private int mMethod = Request.Method.POST;
        /**
         * Insertion order is kept, which is the order the fields appear in the form; adding the
         * same name twice keeps its first position with the last value.
         */
        private final Map<String, String> mParams = new LinkedHashMap<>();
        private String mBody;
        private ServiceInfo mServiceInfo;
        private IdentityParser<T> mParser;
        private IdentityRequestCallback<T> mCallback;

        public IdentityRequestBuilder<T> setIdentityRequestCallback(IdentityRequestCallback<T> callback) {
            mCallback = callback;
            return this;
        }

        public IdentityRequestBuilder<T> setUrl(String url) {
            mUrl = url;
            return this;
        }

        public IdentityRequestBuilder<T> setServiceInfo(ServiceInfo serviceInfo) {
            mServiceInfo = serviceInfo;
            return this;
        }

        /** The OAuth grant_type form field: password, client_credentials, authorization_code, magic_link. */
        public IdentityRequestBuilder<T> addGrantTypeParam(String grantType) {
            return addParam("grant_type", grantType);
        }

        public IdentityRequestBuilder<T> addParam(String name, String value) {
            // A null value is sent as an empty field rather than being left out.
            mParams.put(name, value == null ? "" : value);
            return this;
        }

        public IdentityRequestBuilder<T> setIdentityParser(IdentityParser<T> parser) {
            mParser = parser;
            return this;
        }

        /** A JSON body replaces the form fields. */
        public IdentityRequestBuilder<T> setBody(String body) {
            mBody = body;
            return this;
        }

        /** Volley numbering: 1 POST (default), 3 DELETE. */
        public IdentityRequestBuilder<T> setMethod(int method) {
            mMethod = method;
            return this;
        }

        public IdentityRequest<T> createIdentityRequest() {
            return new IdentityRequest<>(this);
        }
    }
}
