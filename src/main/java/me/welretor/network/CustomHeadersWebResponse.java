/*
 * Does the whole fetch in its constructor, on the calling thread, through NetworkUtils, then
 * copies the answer into the WebResourceResponse setters. It starts as text/plain UTF-8 with no
 * data, and those values stay when the answer has no content type or the fetch fails.
 */
package me.welretor.network;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.welretor.util.DDLog;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * A web view resource fetched again (blocking) with the given request headers; carries the answer's
 * body, MIME type, encoding, status and headers, or status 502 when the fetch fails.
 */
public class CustomHeadersWebResponse extends WebResourceResponse {

    public CustomHeadersWebResponse(String url, Map<String, String> requestHeaders) {
        super("text/plain", "UTF-8", null);
        NetworkUtils.Builder builder = NetworkUtils.Builder.create(url);
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        // Try-with-resources closes the response only after its body has been read fully into
        // memory.
        try (Response response = new NetworkUtils().execute(builder.build())) {
            MediaType type = response.body().contentType();
            if (type != null) {
                setMimeType(type.type() + "/" + type.subtype());
                // "text/html; charset=utf-8" gives MIME "text/html" and encoding "UTF-8"; without
                // a charset the encoding is null.
                setEncoding(type.charset() != null ? type.charset().name() : null);
            }
            Map<String, String> headers = new HashMap<>();
            for (String name : response.headers().names()) {
                // header(name) keeps only the last value, so a header sent several times, such as
                // Set-Cookie, ends with one value.
                headers.put(name, response.header(name));
            }
            // setStatusCodeAndReasonPhrase rejects an empty phrase, and HTTP/2 answers carry none,
            // so "OK" is used then whatever the status code.
            String reason = response.message().isEmpty() ? "OK" : response.message();
            setStatusCodeAndReasonPhrase(response.code(), reason);
            setResponseHeaders(headers);
            setData(new ByteArrayInputStream(response.body().bytes()));
        } catch (IOException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            // No data is set here, so the web view receives an empty text/plain answer with status
            // 502.
            setStatusCodeAndReasonPhrase(502, "Bad Gateway");
        }
    }
}
