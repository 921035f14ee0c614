/*
 * Firebase messaging service that turns incoming pushes into notifications and keeps the server's
 * push registration in step with token refreshes. onMessageReceived passes the payload entry to
 * sendNotification, which drops the push while landing pages still need to be shown. When the
 * stored credential, the login state and the finished landing pages allow it, onNewToken first
 * unregisters the stored token and then registers the new one. Each server call blocks the worker
 * thread on a latch until its callback fires or five minutes pass, so the two calls run one after
 * the other.
 */
package me.welretor.fcm

import android.support.annotation.WorkerThread
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import me.welretor.StateManager
import me.welretor.api.ServerApi
import me.welretor.api.impl.base.ApiResponse
import me.welretor.api.network.BasicNetworkRequestErrorHandlerCallback
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore
import me.welretor.api.services.ResponseException
import me.welretor.ui.util.PushNotificationHelper
import me.welretor.util.DDLog
import me.welretor.util.LandingPagesManager

class DDFcmService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "DDFcmService"
    }

    @WorkerThread
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        DDLog.i(TAG, "Received: push")

        val data = remoteMessage.data
        // A message with no data map produces nothing, and a missing payload key passes null on to
        // the helper.
        if (!data.isNullOrEmpty()) {
            sendNotification(data["payload"])
        }
    }

    private fun sendNotification(msg: String?) {

        if (LandingPagesManager.INST.shouldShowLandingPages(this)) {
            DDLog.d("TAG", "Dropping the push notification as the user hasn't gone through landing pages")
        } else {
            DDLog.d("TAG", "trying to parse: $msg")
            PushNotificationHelper(applicationContext, msg).showNotification()
        }
    }

    /**
     * All three conditions must hold: a non-blank stored access token, a logged-in state, and
     * landing pages already completed.
     */
    private fun canRegisterNewPushToken(): Boolean {
        val credential = SharedPrefIdentityCrendentialStore(applicationContext).get()
        return !credential.accessToken.isNullOrBlank()
                && StateManager.isLoggedIn(applicationContext)
                && !LandingPagesManager.INST.shouldShowLandingPages(this)
    }

    @WorkerThread
    override fun onNewToken(token: String) {
        // Unregistering blocks until it finishes, so the old id is removed before the new token is
        // sent.
        if (canRegisterNewPushToken()) {
            unregisterCurrentToken()
            registerNewToken(token)
        } else {
            DDLog.d(TAG, "skipping token registration as either user is not logged in or access token is not yet available")
        }
    }

    private fun unregisterCurrentToken() {
        val token = StateManager.getPushRegistrationId(applicationContext)
        if (!token.isNullOrBlank()) {
            // The latch lets this worker thread wait for the asynchronous callback. onResult and
            // onError both count it down, so any outcome releases the wait.
            val latch = CountDownLatch(1)
            ServerApi.unregisterPush(token, object : BasicNetworkRequestErrorHandlerCallback<Boolean>() {
                override fun onResult(response: ApiResponse<Boolean>) {
                    if (response.isSuccess) {
                        DDLog.i(TAG, "Un-registration was successful")
                    } else {
                        DDLog.i(TAG, "Un-registration was unsuccessful")
                    }
                    latch.countDown()
                }

                override fun onError(e: ResponseException) {
                    latch.countDown()
                }
            })
            try {
                // The wait ends after five minutes or on interruption, and the method then returns
                // without knowing the result.
                latch.await(5, TimeUnit.MINUTES)
            } catch (ignored: InterruptedException) {
            }
        }
    }

    private fun registerNewToken(token: String) {
        val latch = CountDownLatch(1)
        ServerApi.pushRegistration(token, object : BasicNetworkRequestErrorHandlerCallback<Boolean>() {
            override fun onResult(response: ApiResponse<Boolean>) {
                if (response.isSuccess) {
                    DDLog.i(TAG, "Registration is ${response.value}")
                    // Only a successful response stores the token, so a failed registration leaves
                    // whatever id was stored before.
                    StateManager.storePushRegistrationId(applicationContext, token)
                } else {
                    DDLog.i(TAG, "Registration was not successful")
                }
                latch.countDown()
            }

            override fun onError(e: ResponseException) {
                latch.countDown()
            }
        })

        try {
            latch.await(5, TimeUnit.MINUTES)
        } catch (ignored: InterruptedException) {
        }
    }
}
