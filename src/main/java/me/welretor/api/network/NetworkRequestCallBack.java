/*
 * Routes the outcome of a Volley request into three hooks. Connection failures go to
 * handleNoNetwork, and server-side errors or unsuccessful API replies go to handleServerError.
 * Successful ApiResponse objects go to handleResponse, which subclasses must implement, while the
 * two error hooks do nothing unless overridden.
 */
package me.welretor.api.network;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;

public abstract class NetworkRequestCallBack<T> implements Response.ErrorListener {

    @Override
    public void onErrorResponse(VolleyError error) {
        // Checked first so a missing connection carries the NO_NETWORK code instead of being
        // reported as a server error.
        if (error instanceof NoConnectionError) {
            handleNoNetwork(new ResponseException(error.getMessage(), ResponseException.NO_NETWORK));
        } else if (error instanceof ResponseException) {
            handleServerError((ResponseException) error);
        } else if (error != null) {
            // Other Volley errors are wrapped with their message only; timeouts, server errors and
            // 404 replies also trigger ServerApi.getOhShitFile after the hook has run.
            handleServerError(new ResponseException(error.getMessage()));
            if(error instanceof TimeoutError || error instanceof ServerError || (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND)) {
                ServerApi.getOhShitFile();
            }
        }
    }

    protected abstract void handleResponse(ApiResponse<T> response);

    protected void handleNoNetwork(ResponseException e) {

    }

    protected void handleServerError(ResponseException e) {

    }

    public void onResponse(ApiResponse<T> response) {
        // A null response is ignored; an unsuccessful one becomes a ResponseException carrying the
        // server's message and error code.
        if (response != null) {
            if (!response.isSuccess()) {
                handleServerError(new ResponseException(response.getMessage(),response.getErrorCode()));
            } else {
                handleResponse(response);
            }
        }
    }

}
