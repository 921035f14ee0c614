/*
 * Services build request URLs by joining a ServiceInfo root with a path, then chaining
 * appendParam-based helpers that add the package type or a stored modified-since date. Each
 * service reads its own ServiceInfo from the application context when constructed. It also hands
 * out a new V2 Gson on every call and a ready parser for envelopes whose value is a boolean.
 */
package me.welretor.api.impl.base;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.Date;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.services.ResponseException;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Base of the API services: builds their URLs from ServiceInfo and gives them the V2 Gson.
 * Every API v2 URL names the calling app client in its query ("clientid"), so more parameters are
 * joined with '&'.
 */
public abstract class BaseService {

    public static final String PARAM_CLIENT_ID = "clientid";
    public static final String PARAM_PACKAGE_TYPE = "packagetype";
    public static final String PARAM_MODIFIED_SINCE = "modifiedsince";
    public static final String PARAM_SINCE = "since";

    protected final Context mContext;
    protected ServiceInfo serviceInfo;

    public BaseService() {
        mContext = WelreTorApplication.getInstance();
        serviceInfo = new ServiceInfo(mContext);
    }

    public String createIdentityUrl(String path) {
        return serviceInfo.getIdentityUrl() + path;
    }

    /**
     * Only arg is percent-encoded before it fills the single %s in format: format "users/%s" with
     * arg "a b" gives "users/a%20b".
     */
    public String createIdentityUrl(String format, String arg) {
        return createIdentityUrl(String.format(format, Uri.encode(arg)));
    }

    /**
     * The path goes straight after the root and clientid is always added last, so a path that
     * already carries a query gets "&clientid=" plus the id.
     */
    public String createApiV2Url(String path) {
        return appendParam(serviceInfo.getApiV2Url() + path, PARAM_CLIENT_ID, serviceInfo.getClientId());
    }

    public String createApiV2Url(String format, String arg) {
        return createApiV2Url(String.format(format, Uri.encode(arg)));
    }

    public String createExhibitorApiUrl(String path) {
        return serviceInfo.getExhibitorApiUrl() + path;
    }

    /**
     * A null, empty or whitespace-only packageType leaves the url unchanged.
     */
    public String appendPackageType(String url, String packageType) {
        return StringUtils.isBlank(packageType) ? url : appendParam(url, PARAM_PACKAGE_TYPE, packageType);
    }

    /**
     * Asks only for what changed after the newest date stored under key (by the last cacheAll);
     * with nothing stored the whole list is asked for.
     */
    public String appendModifiedSince(String url, String key) {
        Date since = StateManager.getModifiedSince(mContext, key);
        // The colons in the formatted date text are percent-encoded by appendParam.
        return since == null ? url : appendParam(url, PARAM_MODIFIED_SINCE, BaseJsonParser.formatV2Date(since));
    }

    /**
     * The exhibitor API takes the same stored date as epoch seconds.
     */
    public String appendModifiedSinceForExhibitor(String url, String key) {
        Date since = StateManager.getModifiedSince(mContext, key);
        // Integer division drops the milliseconds: a stored time of 1500000000999 ms becomes
        // since=1500000000.
        return since == null ? url : appendParam(url, PARAM_SINCE, String.valueOf(since.getTime() / 1000));
    }

    public Gson getV2JsonSerializer() {
        return BaseJsonParser.createV2GsonBuilder().create();
    }

    public BaseJsonParser<Boolean> createBooleanParser() {
        return new BaseJsonParser<Boolean>() {
            @Override
            public ApiResponse<Boolean> parse(InputStream inputStream) throws ResponseException {
                // The anonymous TypeToken subclass keeps the generic type ApiResponse<Boolean>,
                // which erasure would otherwise lose, so Gson builds the value as a Boolean.
                return parseJSONv2(inputStream, new TypeToken<ApiResponse<Boolean>>() {
                }.getType());
            }
        };
    }

    /**
     * Adds name=value with '?' or '&' as the URL needs; a URL already ending in '?' or '&' gets
     * no separator.
     */
    protected static String appendParam(String url, String name, String value) {
        // Example: "items?clientid=7" with since=5 gives "items?clientid=7&since=5", while "items"
        // alone gives "items?since=5". A null value becomes an empty string, so "name=" is still
        // appended; only the value is encoded, never the name.
        String separator;
        if (url.indexOf('?') < 0) {
            separator = "?";
        } else if (url.endsWith("?") || url.endsWith("&")) {
            separator = "";
        } else {
            separator = "&";
        }
        return url + separator + name + "=" + Uri.encode(StringUtils.defaultString(value));
    }
}
