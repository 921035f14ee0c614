/*
 * Base for identity answer parsers: a subclass's parse reads the stream and can call
 * parseJsonIdentity with its target type. readAll first gathers the whole body as UTF-8 text, so
 * blank bodies and non-JSON text can be recognised before Gson is asked to parse.
 */
package me.welretor.api.network.auth;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Turns an identity service answer into T. The identity service speaks plain OAuth JSON, so keys
 * are taken as the target's @SerializedName spell them (e.g. "access_token"), with no naming policy.
 */
public abstract class IdentityParser<T> {

    /**
     * Gson instances are thread-safe, so one shared instance serves every parser.
     */
    private static final Gson GSON = new Gson();

    public abstract T parse(InputStream inputStream);

    /**
     * An empty body gives null. For a String target, text that is not a JSON string is returned as
     * it is (the logout and magic-link answers may be plain text).
     */
    @SuppressWarnings("unchecked")
    protected T parseJsonIdentity(InputStream inputStream, Type type) {
        String body = readAll(inputStream);
        if (StringUtils.isBlank(body)) {
            return null;
        }
        // Only String targets fall back to the raw text; for any other type a malformed body
        // throws JsonParseException to the caller.
        if (type == String.class) {
            try {
                return GSON.fromJson(body, type);
            } catch (JsonParseException e) {
                // The text is returned trimmed of surrounding whitespace.
                return (T) body.trim();
            }
        }
        return GSON.fromJson(body, type);
    }

    /**
     * Reads to the end in 4096-byte chunks and decodes once at the end, so a multi-byte UTF-8
     * character split across two chunks still decodes correctly. A read failure is rethrown as
     * JsonParseException, which is unchecked, so IdentityRequest's parse step catches it as a
     * RuntimeException and reports a parse error.
     */
    static String readAll(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new JsonParseException(e);
        }
    }
}
