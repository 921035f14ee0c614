/*
 * Implements the response hooks of NetworkRequestCallBack: a success goes straight to onResult,
 * while no-network and server failures first choose a message to toast and then call onError.
 * Subclasses supply only onResult and onError, and may limit when toasts appear by overriding
 * canShowMessage.
 */
package me.welretor.api.network;

import android.content.Context;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Reports a result to onResult, and a failure to onError after telling the user in a toast (no
 * network, or the server's message).
 */
public abstract class NetworkRequestErrorHandlerCallback<T> extends NetworkRequestCallBack<T> {

    protected Context context;

    public NetworkRequestErrorHandlerCallback(Context context) {
        this.context = context;
    }

    @Override
    protected void handleResponse(ApiResponse<T> response) {
        onResult(response);
    }

    @Override
    protected void handleNoNetwork(ResponseException e) {
        // Without a context the message is null and no toast appears, but onError still runs.
        showMessage(context == null ? null : context.getString(R.string.error_no_network));
        onError(e);
    }

    @Override
    protected void handleServerError(ResponseException e) {
        String message = e == null ? null : e.getMessage();
        // A blank server message is swapped for the generic text; without a context it stays as it
        // is, and no toast appears anyway because canShowMessage is false here.
        if (StringUtils.isBlank(message) && context != null) {
            message = context.getString(R.string.generic_error_message);
        }
        showMessage(message);
        onError(e);
    }

    /** Whether a failure may be shown to the user now. */
    protected boolean canShowMessage() {
        return context != null;
    }

    /**
     * Both checks are needed: a null message has nothing to show, and canShowMessage lets
     * subclasses stop toasts while the error is still delivered.
     */
    private void showMessage(String message) {
        if (message != null && canShowMessage()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public abstract void onResult(ApiResponse<T> response);

    public abstract void onError(ResponseException e);
}
