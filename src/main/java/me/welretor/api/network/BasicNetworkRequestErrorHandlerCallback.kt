/*
 * Adapts NetworkRequestCallBack's three outcome hooks into two abstract ones: a response goes to
 * onResult, while both the no-network and the server-error cases go to onError.
 */
package me.welretor.api.network

import me.welretor.api.impl.base.ApiResponse
import me.welretor.api.services.ResponseException

abstract class BasicNetworkRequestErrorHandlerCallback<T> : NetworkRequestCallBack<T>() {
    override fun handleResponse(response: ApiResponse<T>) {
        onResult(response)
    }

    override fun handleNoNetwork(e: ResponseException) {
        onError(e)
    }

    override fun handleServerError(e: ResponseException) {
        onError(e)
    }

    abstract fun onResult(response: ApiResponse<T>)

    abstract fun onError(e: ResponseException)
}
