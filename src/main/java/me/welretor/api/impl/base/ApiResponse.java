/*
 * Gson fills this envelope from an API v2 answer through the SerializedName keys, which take
 * precedence over the V2 builder's field naming policy; callers check isSuccess before relying on
 * getValue.
 */
package me.welretor.api.impl.base;

import com.google.gson.annotations.SerializedName;

import me.welretor.model.Confirmation;

/**
 * The envelope every API v2 answer comes in: whether the call succeeded, its value, and on failure
 * the server's message and error code.
 */
public class ApiResponse<T> {

    /**
     * A missing key leaves the primitives at false and 0, so an answer without Success reads as a
     * failure.
     */
    @SerializedName("Success")
    private boolean mSuccess;

    @SerializedName("Value")
    private T mValue;

    @SerializedName("Message")
    private String mMessage;

    @SerializedName("ErrorCode")
    private int mErrorCode;

    /** What a post earned, shown as confirmation cards; null when nothing. */
    @SerializedName("Confirmation")
    private Confirmation mConfirmation;

    public boolean isSuccess() {
        return mSuccess;
    }

    public T getValue() {
        return mValue;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public Confirmation getConfirmation() {
        return mConfirmation;
    }
}
