/*
 * Keeps the server-side OAuth link for a partner in step with the locally cached user. Deleting or
 * updating a partner token goes to ServerApi, and on success the user is fetched again by id.
 * onGetUserByIdCompleted then stores that user in the application and the content provider and
 * posts a SocialNetworkStateUpdatedEvent. Variants without "Silently" show a progress dialog; the
 * silent ones use a plain error-handling callback. Each path reports back through
 * UpdateUserCallback, with a null user meaning the request failed.
 */
package me.welretor.social;

import android.content.Context;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import javax.annotation.Nullable;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.network.BasicNetworkRequestErrorHandlerCallback;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.events.SocialNetworkStateUpdatedEvent;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.ui.UserUpdateContentProviderTask;

import org.jetbrains.annotations.NotNull;

public abstract class BaseSocialProvider {

    public static final String FACEBOOK_USER_ID = "FacebookUserId";

    /**
     * Deletes the partner token behind a progress dialog, then reloads the user from the server so
     * the cached copy loses the partner link. A failed delete calls nothing, so the callback never
     * fires in that case.
     */
    static public void deleteToken(final Context context, final OAuthPartner oauthPartner, final UpdateUserCallback callback) {

        final User user = StateManager.getUser(context);
        ServerApi.deleteUserOAuthToken(oauthPartner, new NetworkRequestProgressDialogCallback<Boolean>(context, R.string.disconnecting_, R.string.disconnected_) {
            @Override
            public void onResult(ApiResponse<Boolean> result) {
                // The user id comes from the user read before the request started, not from
                // whatever is cached when the response arrives.
                onDeleteOAuthToken(context, oauthPartner, user.getId(), callback);
            }

            @Override
            public void onError(ResponseException error) {
                //there's nothing to do here really
            }
        });
    }

    /**
     * Same flow as deleteToken but with no progress dialog. Unlike the dialog version, a failed
     * delete still reports back, by passing null to the callback.
     */
    public static void deleteTokenSilently(final Context context, final OAuthPartner oauthPartner, final UpdateUserCallback callback) {
        final User user = StateManager.getUser(context);
        ServerApi.deleteUserOAuthToken(oauthPartner, new BasicNetworkRequestErrorHandlerCallback<Boolean>() {
            @Override
            public void onResult(@NotNull ApiResponse<Boolean> result) {
                onDeleteOAuthTokenSilently(context, oauthPartner, user.getId(), callback);
            }

            @Override
            public void onError(@NotNull ResponseException error) {
                // Null tells the caller that the delete failed, since a success always ends with
                // the refetched user.
                callback.userUpdated(null);
            }
        });
    }

    /**
     * For LinkedIn, the locally saved access token is cleared only after the user refetch
     * succeeds. It is cleared before the callback runs, so callers already see it gone.
     */
    private static void onDeleteOAuthToken(Context context, OAuthPartner oAuthPartner, String userId, UpdateUserCallback callback) {
        getUser(userId, context, callback, () -> {
            if (oAuthPartner == OAuthPartner.LINKEDIN) {
                StateManager.saveLinkedInAccessToken(context, null);
            }
        });
    }

    private static void onDeleteOAuthTokenSilently(Context context, OAuthPartner oAuthPartner, String userId, UpdateUserCallback callback) {
        getUserSilently(userId, context, callback, () -> {
            if (oAuthPartner == OAuthPartner.LINKEDIN) {
                StateManager.saveLinkedInAccessToken(context, null);
            }
        });
    }

    /**
     * Overload that skips the user refetch: it only reports success or failure to the listener,
     * which may be null.
     */
    static public void deleteToken(final Context context, final OAuthPartner oauthPartner, final OnTokenDeleteListener listener) {

        ServerApi.deleteUserOAuthToken(oauthPartner, new NetworkRequestProgressDialogCallback<Boolean>(context, R.string.disconnecting_, R.string.disconnected_) {
            @Override
            public void onResult(ApiResponse<Boolean> result) {
                if (listener != null) {
                    listener.onTokenDelete();
                }
            }

            @Override
            public void onError(ResponseException error) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });

    }

    /**
     * Sends a new partner token to the server and, on success, reloads the user with the dialog
     * variant of getUser and no extra success step. Failure gives the callback null.
     */
    public void updateToken(final Context context, final OAuthPartner oauthPartner, OAuthTokenRequest oAuthTokenRequest, final UpdateUserCallback callback) {
        final User user = StateManager.getUser(context);
        ServerApi.updateUserOAuthToken(oauthPartner, oAuthTokenRequest,
                new NetworkRequestProgressDialogCallback<Boolean>(context, R.string.login_with_partner, R.string.login_successful) {
                    @Override
                    public void onResult(ApiResponse<Boolean> result) {
                        getUser(user.getId(), context, callback, null);
                    }

                    @Override
                    public void onError(ResponseException error) {
                        if (callback != null) {
                            callback.userUpdated(null);
                        }
                    }
                });
    }

    /**
     * Result hooks for the listener form of deleteToken, which does not reload the user.
     */
    public interface OnTokenDeleteListener {
        void onTokenDelete();

        void onError();
    }

    /**
     * Sends a single-field change to the server as a one-entry map. A null fieldValue is taken as
     * a logout and picks the logging-out and logout dialog strings. Any other value uses the
     * partner-login strings, so for example ("x", "y") shows login_with_partner and then
     * login_successful.
     */
    public void updateUser(final String fieldName, final String fieldValue, final Context context, final UpdateUserCallback callback) {

        HashMap<String, String> deltaFields = new HashMap<>();
        deltaFields.put(fieldName, fieldValue);

        ServerApi.updateUser(deltaFields,
                new NetworkRequestProgressDialogCallback<User>(context, fieldValue == null ? R.string.logging_out : R.string.login_with_partner,
                        fieldValue == null ? R.string.logout : R.string.login_successful) {
                    @Override
                    public void onResult(ApiResponse<User> result) {

                        ((WelreTorApplication) this.context.getApplicationContext()).updateUser(result.getValue());

                        if (callback != null)
                            callback.userUpdated(result.getValue());

                        // Posted after the application and the callback have the new user, so
                        // subscribers that read the application state see the update.
                        EventBus.getDefault().post(new SocialNetworkStateUpdatedEvent(result.getValue()));
                    }

                    @Override
                    public void onError(ResponseException error) {
                        if (callback != null) {
                            callback.userUpdated(null);
                        }
                    }
                });
    }

    /**
     * Fetches the user by id behind an "updating" progress dialog. The optional success step runs
     * only when the fetch succeeds.
     */
    private static void getUser(String userId, Context context, UpdateUserCallback callback, @Nullable OnGetUserSuccessCallback onGetUserSuccessCallback) {
        ServerApi.getUserById(userId,
                new NetworkRequestProgressDialogCallback<User>(context, R.string.updating_results) {
                    @Override
                    public void onResult(ApiResponse<User> result) {
                        onGetUserByIdCompleted(context, result, callback, onGetUserSuccessCallback);
                    }

                    @Override
                    public void onError(ResponseException error) {
                        if (callback != null) {
                            callback.userUpdated(null);
                        }
                    }
                });
    }

    private static void getUserSilently(String userId, Context context, UpdateUserCallback callback, @Nullable OnGetUserSuccessCallback onGetUserSuccessCallback) {
        ServerApi.getUserById(userId, new BasicNetworkRequestErrorHandlerCallback<User>() {
            @Override
            public void onResult(@NotNull ApiResponse<User> result) {
                onGetUserByIdCompleted(context, result, callback, onGetUserSuccessCallback);
            }

            @Override
            public void onError(@NotNull ResponseException error) {
                if (callback != null) {
                    callback.userUpdated(null);
                }
            }
        });
    }

    /**
     * The order of steps matters. The user is stored in the application first, then written to the
     * content provider in the background. The optional success step runs next, then the caller's
     * callback, and last the event bus post. So a LinkedIn disconnect clears the token before
     * anyone is told.
     */
    private static void onGetUserByIdCompleted(Context context, @NotNull ApiResponse<User> result,
                                               UpdateUserCallback callback, @Nullable OnGetUserSuccessCallback onGetUserSuccessCallback) {
        User user = result.getValue();

        ((WelreTorApplication) context.getApplicationContext()).updateUser(user);

        new UserUpdateContentProviderTask(context.getApplicationContext()).execute(user);
        if (onGetUserSuccessCallback != null) {
            onGetUserSuccessCallback.onGetUserSuccess();
        }
        if (callback != null) {
            callback.userUpdated(user);
        }
        EventBus.getDefault().post(new SocialNetworkStateUpdatedEvent(user));
    }

    /**
     * Hook run inside onGetUserByIdCompleted before the caller is told, used to clear
     * partner-specific local state.
     */
    private interface OnGetUserSuccessCallback {
        void onGetUserSuccess();
    }
}
