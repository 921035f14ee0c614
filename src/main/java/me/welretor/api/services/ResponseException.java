/*
 * Carries a failed call's message and an integer error code along Volley's error path. Callers
 * read the code with getErrorCode to tell a no-network failure (NO_NETWORK) from the rest. The
 * one-argument constructor sets the code to 0.
 */
package me.welretor.api.services;

import com.android.volley.VolleyError;

/**
 * A failed API call as the app sees it: the server's (or the app's) message and an error code.
 * Code 1000 means there was no network; 0 means the failure carried no code.
 */
public class ResponseException extends VolleyError {

    public static final int NO_NETWORK = 1000;

    private final int mErrorCode;

    public ResponseException(String message) {
        this(message, 0);
    }

    public ResponseException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ResponseException{" + mErrorCode + ": " + getMessage() + "}";
    }
}
