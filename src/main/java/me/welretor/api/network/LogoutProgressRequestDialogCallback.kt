/*
 * A logout network callback that shows a progress dialog using the logging_out string. Success and
 * error end the same way: the application's logout state is updated, then the optional listener is
 * notified.
 */
package me.welretor.api.network

import android.content.Context
import me.welretor.WelreTorApplication
import me.welretor.R
import me.welretor.api.impl.base.ApiResponse
import me.welretor.api.services.ResponseException

class LogoutProgressRequestDialogCallback @JvmOverloads constructor(
        context: Context,
        private val logoutListener: OnLogoutListener? = null
) : NetworkRequestProgressDialogCallback<Boolean>(context, R.string.logging_out) {

    override fun onResult(response: ApiResponse<Boolean>?) {
        onApiLogoutCompleted()
        if (logoutListener != null) {
            logoutListener.onLogout()
        }
    }

    override fun onError(e: ResponseException?) {
        onApiLogoutCompleted()
        if (logoutListener != null) {
            logoutListener.onLogout()
        }
    }

    /**
     * Both paths run this before calling the listener, so the listener always sees the updated
     * application state.
     */
    private fun onApiLogoutCompleted() {
        WelreTorApplication.getInstance().setLoggedOut(false)
    }
}
