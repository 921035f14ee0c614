package me.welretor.api.network.auth;

import me.welretor.api.services.ResponseException;

/**
 * Result of an identity (sign-in service) request, delivered on the main thread.
 */
public interface IdentityRequestCallback<T> {

    /** The parsed answer; null when the service answered with an empty body. */
    void onResult(T result);

    /** Error code 1000 means no network, otherwise the HTTP status (e.g. 400 or 401 for bad credentials). */
    void onError(ResponseException error);
}
