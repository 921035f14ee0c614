/*
 * Sends requests synchronously on one shared OkHttpClient with 15 s connect and 30 s read
 * timeouts. execute(String) builds a GET and passes it to execute(Request), which rewrites
 * LinkedIn URLs before the call. The caller owns the returned Response and must close it.
 */
package me.welretor.network;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import me.welretor.R;
import me.welretor.WelreTorApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Blocking HTTP calls (for background threads). LinkedIn's fixed API host is sent to the origin
 * the settings give for it (@string/linkedin_api_origin), when one is set.
 */
public class NetworkUtils {

    private static final String LINKEDIN_API = "https://api.linkedin.com";
    /**
     * Static so every NetworkUtils instance shares one connection pool and its threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    public Response execute(String url) throws IOException {
        return execute(Builder.create(url).build());
    }

    public Response execute(Request request) throws IOException {
        String url = request.url().toString();
        // Read on every call; a blank string turns the rewrite off.
        String origin = WelreTorApplication.getInstance().getString(R.string.linkedin_api_origin);
        if (url.startsWith(LINKEDIN_API) && StringUtils.isNotBlank(origin)) {
            // Only the origin is swapped and the path and query are kept: LINKEDIN_API +
            // "/v1/people/~" goes to origin + "/v1/people/~".
            request = request.newBuilder().url(origin + url.substring(LINKEDIN_API.length())).build();
        }
        // Blocks until the headers arrive; throws IOException on connection failure or timeout,
        // but not on an HTTP error status.
        return CLIENT.newCall(request).execute();
    }

    /** A GET request with headers. */
    public static class Builder {
        /**
         * Request.Builder defaults to GET, and this wrapper exposes no other method.
         */
        private final Request.Builder mBuilder;

        private Builder(String url) {
            mBuilder = new Request.Builder().url(url);
        }

        public static Builder create(String url) {
            return new Builder(url);
        }

        public Builder addHeader(String name, String value) {
            mBuilder.addHeader(name, value);
            return this;
        }

        public Request build() {
            return mBuilder.build();
        }
    }
}
