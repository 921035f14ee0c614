package me.welretor.network;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Blocking HTTP calls (for worker threads); the caller closes the response. */
public class NetworkUtils {
    private static final OkHttpClient sClient = new OkHttpClient();

    public Response execute(String url) throws IOException {
        return execute(Builder.create(url).build());
    }

    public Response execute(Request request) throws IOException {
        return sClient.newCall(request).execute();
    }

    public static class Builder {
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
