/*
 * Reads every endpoint plus the client id and secret once from string resources and keeps them in
 * final fields, so a ServiceInfo never changes after construction. The no-argument constructor is
 * the injection entry point and reads through the application instance; services that already hold
 * a context pass it in directly.
 */
package me.welretor.api.impl.base;

import android.content.Context;
import android.content.res.Resources;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.WelreTorApplication;

/**
 * The endpoints of the current environment, read from res/values/settings.xml: the API v2 root,
 * the identity (sign-in) service, the exhibitor API, LinkedIn's token URL and the status file,
 * plus the client credentials the identity service knows this app by.
 */
public class ServiceInfo {

    /**
     * Fixed at construction; values for another environment show up only in a newly built
     * ServiceInfo.
     */
    private final String mApiV2Url;
    private final String mIdentityUrl;
    private final String mExhibitorApiUrl;
    private final String mLinkedInAccessTokenUrl;
    private final String mStatusFileUrl;
    private final String mClientId;
    private final String mClientSecret;

    @Inject
    public ServiceInfo() {
        this(WelreTorApplication.getInstance());
    }

    public ServiceInfo(Context context) {
        Resources res = context.getResources();
        mApiV2Url = res.getString(R.string.api_v2_url);
        mIdentityUrl = res.getString(R.string.identity_url);
        mExhibitorApiUrl = res.getString(R.string.exhibitor_api_url);
        mLinkedInAccessTokenUrl = res.getString(R.string.linkedin_access_token_url);
        mStatusFileUrl = res.getString(R.string.status_file_url);
        mClientId = res.getString(R.string.identity_client_id);
        mClientSecret = res.getString(R.string.identity_client_secret);
    }

    /**
     * Returns the URI of the proper API root, given the current environment (ends with '/').
     */
    public String getApiV2Url() {
        // BaseService appends paths to this value with no separator of its own, which is why the
        // trailing '/' matters.
        return mApiV2Url;
    }

    public String getIdentityUrl() {
        return mIdentityUrl;
    }

    public String getExhibitorApiUrl() {
        return mExhibitorApiUrl;
    }

    /**
     * A format with four %s: code, encoded redirect uri, app id, secret.
     */
    public String getLinkedInAccessTokenUrl() {
        return mLinkedInAccessTokenUrl;
    }

    public String getStatusFileUrl() {
        return mStatusFileUrl;
    }

    /**
     * BaseService adds this to every API v2 URL as the clientid parameter.
     */
    public String getClientId() {
        return mClientId;
    }

    public String getClientSecret() {
        return mClientSecret;
    }
}
