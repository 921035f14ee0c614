/*
 * Holds the one Gson setup that every API v2 body is read and written with, and the date handling
 * behind it. parseJSONv2 reads a stream into an ApiResponse of the caller's generic type and turns
 * empty or malformed JSON into ResponseException. Dates always go out as UTC text with millis and
 * come back from four text forms or from epoch millis.
 */
package me.welretor.api.impl.json.parsers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;

/**
 * Turns the body of an API v2 answer into its ApiResponse envelope. Subclasses name the envelope
 * type; parseJSONv2 reads it with the V2 Gson (UpperCamelCase keys, ISO-8601 dates).
 */
public abstract class BaseJsonParser<T> {

    private static final String V2_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    // Tried in order when reading; patterns without a zone are taken as UTC.
    private static final String[] V2_DATE_INPUTS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"
    };

    public abstract ApiResponse<T> parse(InputStream inputStream) throws ResponseException;

    /**
     * serializeNulls writes null fields as JSON null, and nullSafe lets Gson handle null dates
     * itself, so V2DateAdapter never sees null.
     */
    public static GsonBuilder createV2GsonBuilder() {
        return new GsonBuilder()
                .serializeNulls()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .registerTypeAdapter(Date.class, new V2DateAdapter().nullSafe());
    }

    /**
     * Reads the whole envelope; a body that is not the expected JSON becomes a ResponseException.
     */
    public static <R> ApiResponse<R> parseJSONv2(InputStream inputStream, Type type) throws ResponseException {
        // The stream is not closed here; the caller keeps ownership of it.
        try {
            ApiResponse<R> response = createV2GsonBuilder().create()
                    .fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), type);
            // Gson returns null rather than throwing when the body is empty.
            if (response == null) {
                throw new ResponseException("Empty response");
            }
            return response;
        } catch (JsonParseException e) {
            throw new ResponseException("Unreadable response: " + e.getMessage());
        }
    }

    public static String formatV2Date(Date date) {
        // A new SimpleDateFormat on every call, since SimpleDateFormat is not thread-safe and this
        // method is static.
        SimpleDateFormat format = new SimpleDateFormat(V2_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static Date parseV2Date(String text) {
        // Zoned patterns come first because parse(String) need not consume the whole text.
        // "...T10:00:00+02:00" fails the first pattern at the missing millis, matches the second
        // and gives 08:00 UTC; a zoneless pattern tried first would accept it and drop the offset.
        for (String pattern : V2_DATE_INPUTS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Non-lenient, so out-of-range fields such as minute 61 fail instead of rolling over
            // into the next hour.
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        // Thrown during Gson's read, this reaches parseJSONv2 and comes out as a
        // ResponseException.
        throw new JsonParseException("Not a date: " + text);
    }

    /**
     * Writes ISO-8601 UTC text; reads that text, the same without millis or zone, or epoch ms.
     */
    private static class V2DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(formatV2Date(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // Only a JSON number is taken as epoch millis; a numeric string goes to parseV2Date
            // and fails there.
            if (in.peek() == JsonToken.NUMBER) {
                return new Date(in.nextLong());
            }
            return parseV2Date(in.nextString());
        }
    }
}
