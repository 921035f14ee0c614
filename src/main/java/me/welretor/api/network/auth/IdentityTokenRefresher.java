/*
 * Builds an OkHttp form post of the refresh_token grant, with the client id and secret, to the
 * identity service's access/tokens address, and runs it synchronously through NetworkUtils. A
 * credential is saved only when the answer is successful and carries an access token, and true is
 * returned only in that case.
 */
package me.welretor.api.network.auth;

import com.google.gson.Gson;

import java.io.IOException;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.network.NetworkUtils;
import me.welretor.util.DDLog;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Trades the stored refresh token for a new credential at the identity service (blocking) and
 * stores it; the stored credential stays as it was when that fails.
 */
public class IdentityTokenRefresher {
    private final IdentityCredentialStore mStore;
    private final ServiceInfo mServiceInfo;

    public IdentityTokenRefresher(IdentityCredentialStore store, ServiceInfo serviceInfo) {
        mStore = store;
        mServiceInfo = serviceInfo;
    }

    public boolean refreshToken() {
        String refreshToken = mStore.get().getRefreshToken();
        // With no refresh token stored, as in the empty credential the store returns, there is
        // nothing to trade.
        if (refreshToken == null) {
            return false;
        }
        Request request = new Request.Builder().url(mServiceInfo.getIdentityUrl() + "access/tokens")
                .post(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken)
                        .add("client_id", mServiceInfo.getClientId())
                        .add("client_secret", mServiceInfo.getClientSecret()).build())
                .build();
        // try-with-resources closes the response and its body on every path, including the refusal
        // path.
        try (Response response = new NetworkUtils().execute(request)) {
            if (response.isSuccessful()) {
                IdentityCredential credential = new Gson().fromJson(response.body().charStream(), IdentityCredential.class);
                // A successful status without an access token counts as a refusal and falls
                // through to the warning.
                if (credential != null && credential.getAccessToken() != null) {
                    mStore.save(credential);
                    return true;
                }
            }
            DDLog.w(DDLog.DEFAULT_TAG, "Token refresh refused: " + response.code());
        } catch (IOException e) {
            // Network failures are only logged and leave the stored credential unchanged.
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
        return false;
    }
}
