/*
 * Gathers everything one API call needs through setters that each return this, so a request is
 * written as one chain ending in build. build checks that a url, parser and callback were given,
 * then hands this builder itself, with the application instance as context, to a new ApiRequest.
 */
package me.welretor.api.impl.base;

import com.android.volley.Request;

import me.welretor.WelreTorApplication;
import me.welretor.api.SigningMethod;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;

/**
 * Collects what an ApiRequest needs. Defaults: GET, signed with the event user's password token,
 * and a signed-in account required.
 */
public class ApiRequestBuilder<T> {

    /**
     * Package-private, and any field never set stays null or false; build turns away a missing
     * url, parser or callback, while body and tag may stay null.
     */
    String mUrl;
    String mBody;
    int mMethod = Request.Method.GET;
    SigningMethod mSigningMethod = SigningMethod.USER_PASSWORD_TOKEN;
    NetworkRequestCallBack<T> mCallBack;
    BaseJsonParser<T> mParser;
    String mTag;
    /**
     * Defaults to false, so a call needs a signed-in account unless setIsClientCrendentialOk(true)
     * is chained.
     */
    boolean mClientCredentialOk;

    public ApiRequestBuilder<T> setUrl(String url) {
        mUrl = url;
        return this;
    }

    public ApiRequestBuilder<T> setBody(String body) {
        mBody = body;
        return this;
    }

    /**
     * Volley's numbering: 0 GET, 1 POST, 2 PUT, 3 DELETE.
     */
    public ApiRequestBuilder<T> setMethod(int method) {
        mMethod = method;
        return this;
    }

    public ApiRequestBuilder<T> setSigningMethod(SigningMethod signingMethod) {
        mSigningMethod = signingMethod;
        return this;
    }

    public ApiRequestBuilder<T> setNetworkRequestCallBack(NetworkRequestCallBack<T> callBack) {
        mCallBack = callBack;
        return this;
    }

    public ApiRequestBuilder<T> setParser(BaseJsonParser<T> parser) {
        mParser = parser;
        return this;
    }

    public ApiRequestBuilder<T> setTag(String tag) {
        mTag = tag;
        return this;
    }

    /**
     * True when the call may go out without a signed-in account (only the app's own client
     * credentials, e.g. registering an e-mail address).
     */
    public ApiRequestBuilder<T> setIsClientCrendentialOk(boolean clientCredentialOk) {
        mClientCredentialOk = clientCredentialOk;
        return this;
    }

    /**
     * Fails fast with IllegalStateException instead of creating a request nothing could parse or
     * report to; nothing else is checked, so an empty url still passes.
     */
    public ApiRequest<T> build() {
        if (mUrl == null || mParser == null || mCallBack == null) {
            throw new IllegalStateException("An ApiRequest needs a url, a parser and a callback");
        }
        return new ApiRequest<>(WelreTorApplication.getInstance(), this);
    }
}
