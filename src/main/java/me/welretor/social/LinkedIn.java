/*
 * Runs the LinkedIn OAuth sign-in for an Activity and copies profile data into the local user. A
 * redirect URL is passed to processResult or importProfileWithoutAccessToken, which check the
 * state code and then exchange the authorization code on a background task. ConnectToLinkedInTask
 * only marks the user as linked. LinkedInImportProfileTask also copies name, job, picture and
 * email. Both hand an Intent holding the user and token to LoginCallback. If saveUser is set, the
 * user is first pushed to the server through updateUser. linkedInState makes a flow run only once
 * per instance. postToLinkedIn shares a comment using the stored token.
 */
package me.welretor.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.model.LinkedInProfile;
import me.welretor.model.User;
import me.welretor.network.NetworkUtils;
import me.welretor.ui.UserUpdateContentProviderTask;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.repacked.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedIn {

    /**
     * Token-exchange URL built from the redirect, kept in the instance as well as passed to the
     * task.
     */
    private String linkedInAccessTokenURL;

    /**
     * AUTHORIZING until a valid redirect is seen, then ACCESS_TOKEN for good. In ACCESS_TOKEN,
     * further redirect URLs are ignored unless they carry an error.
     */
    static enum LINKED_IN_STATE {
        AUTHORIZING,
        ACCESS_TOKEN
    }

    public interface LoginCallback {
        void onResult(Intent intent);
    }

    public static final String LINKED_IN_POST_URL = "https://api.linkedin.com/v1/people/~/shares?format=json";
    public static final String LINKED_IN_FIELDS = "id,first-name,last-name,positions,picture-url,picture-urls::(original),public-profile-url";
    /**
     * The %1$s placeholder is filled with LINKED_IN_FIELDS in getLinkedInProfile.
     */
    public static final String LINKED_IN_PROFILE_URL = "https://api.linkedin.com/v1/people/~:(%1$s)?format=json";
    /**
     * Made once per process and shared by every instance. A redirect is accepted only if its
     * "state" parameter equals this value.
     */
    public static final String STATE_CODE = newStateCode();

    private static String newStateCode() {
        // 130 random bits written in base 32 give a string of at most 26 characters.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    private LINKED_IN_STATE linkedInState = LINKED_IN_STATE.AUTHORIZING;
    private LoginCallback loginCallback;
    private WelreTorApplication application;
    private Activity activity;
    private String linkedInCallbackUrl;
    private String encodedCallback;


    /**
     * When true, the finished login also saves the user: the server is updated before
     * LoginCallback runs, and the import flow marks the user as logged in.
     */
    private boolean saveUser;

    /**
     * Reads the redirect URL from the application once and URL-encodes it, because it is passed as
     * a query value in the token-exchange URL.
     */
    public LinkedIn(Activity activity, LoginCallback loginCallback) {
        this.activity = activity;
        this.application = (WelreTorApplication) activity.getApplication();

        this.loginCallback = loginCallback;

        this.linkedInCallbackUrl = application.getLinkedInCallbackUrl();

        try {
            encodedCallback = URLEncoder.encode(linkedInCallbackUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            DDLog.e("Problems Encoding callback", e);
        }
    }

    /**
     * Posts on a background task and returns at once. The outcome is only logged, never reported
     * to the caller.
     */
    public static void postToLinkedIn(String message) {
        new LinkedInPostTask().execute(message);
    }

    public void setSaveUser(boolean saveUser) {
        this.saveUser = saveUser;
    }

    /**
     * Handles a redirect URL for the connect-only flow. An error redirect, or a state code that
     * does not match, gives LoginCallback null. A valid redirect takes its "code" parameter and
     * starts ConnectToLinkedInTask.
     */
    public void processResult(String url) {

        Uri resultUri = Uri.parse(url);
        // A plain substring test on the raw URL, so it matches only when "error" is the first
        // query parameter.
        if (url.contains("?error")) {

            if (loginCallback != null) {
                loginCallback.onResult(null);
            }

        } else if (linkedInState == LINKED_IN_STATE.AUTHORIZING) {
            String token = resultUri.getQueryParameter("code");
            String responseStateCode = resultUri.getQueryParameter("state");

            if (!STATE_CODE.equals(responseStateCode)) {
                DDLog.e("State codes don't match");
                if (loginCallback != null) {
                    loginCallback.onResult(null);
                }
                return;
            }

            // The state is switched before the task starts, so a second redirect for the same
            // instance cannot start another exchange.
            linkedInState = LINKED_IN_STATE.ACCESS_TOKEN;

            // The application's template receives, in order, the code, the encoded redirect URL,
            // the app id and the secret.
            linkedInAccessTokenURL = String.format(application.getLinkedInAccessTokenUrl(),
                    token, encodedCallback, application.getLinkedInAppId(), application.getLinkedInSecret());

            new ConnectToLinkedInTask().execute(linkedInAccessTokenURL);
        }
    }


    /**
     * Skips the code exchange and loads the profile directly with a token the caller already
     * holds.
     */
    public void importProfileWithAccessToken(String accessToken) {
        new LinkedInImportProfileTask(accessToken).execute();
    }

    /**
     * Same redirect checks as processResult, but it starts the full profile import. Passing null
     * as the token makes the task exchange the code first.
     */
    public void importProfileWithoutAccessToken(String url) {

        Uri resultUri = Uri.parse(url);
        if (url.contains("?error")) {

            if (loginCallback != null) {
                loginCallback.onResult(null);
            }

        } else if (linkedInState == LINKED_IN_STATE.AUTHORIZING) {
            String token = resultUri.getQueryParameter("code");
            String responseStateCode = resultUri.getQueryParameter("state");

            if (!STATE_CODE.equals(responseStateCode)) {
                DDLog.e("State codes don't match");
                if (loginCallback != null) {
                    loginCallback.onResult(null);
                }
                return;
            }

            linkedInState = LINKED_IN_STATE.ACCESS_TOKEN;

            linkedInAccessTokenURL = String.format(application.getLinkedInAccessTokenUrl(),
                    token, encodedCallback, application.getLinkedInAppId(), application.getLinkedInSecret());

            new LinkedInImportProfileTask(null).execute(linkedInAccessTokenURL);
        }
    }

    /**
     * Pushes the cached user to the server. The locally set image URL is kept over the server's if
     * it is not blank. The result goes to the application and the content provider and replaces
     * the "USER" extra before LoginCallback runs.
     */
    private void updateUser(final Intent userIntent) {

        final User user = StateManager.getUser(application);

        ServerApi.updateUser(user, new NetworkRequestProgressDialogCallback<User>(activity, R.string.profile_updating) {

            @Override
            public void onResult(ApiResponse<User> result) {
                User userResult = result.getValue();

                // Keep the locally set image URL, if any
                if (StringUtils.isNotBlank(user.getImageUrl()))
                    userResult.setImageUrl(user.getImageUrl());

                ((WelreTorApplication) activity.getApplication()).updateUser(userResult);

                new UserUpdateContentProviderTask(activity.getApplicationContext()).execute(userResult);

                userIntent.putExtra("USER", userResult);
                loginCallback.onResult(userIntent);
            }

            @Override
            public void onError(ResponseException error) {
                Toast.makeText(activity, R.string.error_user_update, Toast.LENGTH_SHORT).show();
                // On failure the intent still goes to the caller, carrying the user the task put
                // in it rather than a server copy.
                loginCallback.onResult(userIntent);
            }

        });
    }

    /**
     * Connect-only flow: it exchanges the code, fetches the profile, and records only the public
     * profile URL and the connected flag on the cached user. A failed exchange returns a null
     * intent. A failed profile fetch still returns an intent with the token and the unchanged
     * user.
     */
    private class ConnectToLinkedInTask extends AsyncTask<String, Void, Intent> {

        @Override
        protected Intent doInBackground(String... params) {

            Intent returnIntent = null;
            // Nothing runs if the activity is no longer usable, and the null result then reaches
            // no callback either, since onPostExecute makes the same check.
            if (UIUtils.isActivityInValidState(activity)) {
                String accessTokenUrl = params[0];

                String linkedInToken = getAndSaveAccessToken(accessTokenUrl);
                if (null != linkedInToken) {
                    LinkedInProfile profile = getLinkedInProfile(linkedInToken);

                    User user = StateManager.getUser(activity);
                    if (null != profile && null != user) {
                        user.setLinkedInId(profile.getPublicProfileUrl());
                        user.setOAuthConnectedToLinkedIn(true);
                        // Saved together with the current password token.
                        StateManager.updateUser(application, user, StateManager.getPasswordToken(activity));
                    }

                    returnIntent = new Intent().putExtra(WebOAuthActivity.EXTRA_MODE, WebOAuthActivity.MODE_LINKEDIN)
                            .putExtra("USER", user)
                            .putExtra("TOKEN", linkedInToken);
                }

            }

            return returnIntent;
        }

        @Override
        protected void onPostExecute(Intent result) {
            if (UIUtils.isActivityInValidState(activity)) {

                // A null result skips the server update and goes to the callback as a failure.
                if (saveUser && result != null) {
                    updateUser(result);
                } else {
                    loginCallback.onResult(result);
                }
            }
        }
    }

    /**
     * Full import flow: it gets a token if none was given, fetches the profile, and copies its
     * fields onto the cached user. A null intent results unless both a token and a profile were
     * obtained.
     */
    @SuppressLint("StaticFieldLeak")
    private class LinkedInImportProfileTask extends AsyncTask<String, Void, Intent> {

        private String mAccessToken;

        LinkedInImportProfileTask(String accessToken) {
            mAccessToken = accessToken;
        }

        @Override
        protected Intent doInBackground(String... params) {

            Intent returnIntent = null;
            if (UIUtils.isActivityInValidState(activity)) {

                // A token given to the constructor means params is not read, which is why
                // importProfileWithAccessToken runs with no arguments.
                if (mAccessToken == null) {
                    String accessTokenUrl = params[0];
                    mAccessToken = getAndSaveAccessToken(accessTokenUrl);
                    if (null == mAccessToken) {
                        return returnIntent;
                    }
                }

                User user = StateManager.getUser(application);
                LinkedInProfile profile = getLinkedInProfile(mAccessToken);
                if (null != user && null != profile) {
                    updateUserWithLinkedInProfile(user, profile);

                    // The user is marked logged in right away on the background thread; the server
                    // update happens later in onPostExecute.
                    if (saveUser) {
                        StateManager.setLoggedIn(application, user, StateManager.getPasswordToken(application));
                    }

                    returnIntent = new Intent().putExtra(WebOAuthActivity.EXTRA_MODE, WebOAuthActivity.MODE_LINKEDIN)
                            .putExtra("USER", user)
                            .putExtra("TOKEN", mAccessToken);
                }

            }

            return returnIntent;
        }

        @Override
        protected void onPostExecute(Intent result) {
            if (UIUtils.isActivityInValidState(activity)) {
                if (null == result) {
                    if (loginCallback != null) {
                        loginCallback.onResult(null);
                    }
                } else {
                    if (saveUser) {
                        updateUser(result);
                    } else {
                        loginCallback.onResult(result);
                    }
                }
            }
        }
    }

    /**
     * Turns LinkedIn's expires_in seconds into an absolute time in milliseconds. For example
     * "3600" gives 3,600,000 plus the current time. If the value cannot be parsed, the metric is
     * still tracked with 0.
     */
    private void trackCheckpointMetric(String expiresInSecondsString) {

        long checkpointTime = 0;

        try {
            checkpointTime = Long.valueOf(expiresInSecondsString) * 1000;
            Calendar currentDate = Calendar.getInstance();
            checkpointTime += currentDate.getTimeInMillis();
        } catch (NumberFormatException nfe) {
            DDLog.e("Problems parsing " + expiresInSecondsString);
        }

        MetricBuilder.create().setMetricType("checkpoint").setIdentifier("eventProfileChoiceSuccess").addMetadata("ExpirationDate", checkpointTime).track();
    }

    /**
     * Calls the token endpoint synchronously, so it must run off the main thread. Only a
     * successful, non-empty JSON reply with access_token and expires_in saves the token and
     * returns it. Any network or JSON problem is logged and gives null.
     */
    private String getAndSaveAccessToken(String accessTokenUrl) {

        NetworkUtils networkUtils = new NetworkUtils();

        try {
            Response response = networkUtils.execute(accessTokenUrl);

            String responseBody = response.body().string();
            if (response.isSuccessful() && !StringUtils.isEmpty(responseBody)) {

                JSONObject jsonResponse = new JSONObject(responseBody);
                String linkedInToken = jsonResponse.getString("access_token");
                String linkedInExpires = jsonResponse.getString("expires_in");

                trackCheckpointMetric(linkedInExpires);

                StateManager.saveLinkedInAccessToken(application, linkedInToken);
                return linkedInToken;
            }

        } catch (IOException | JSONException e) {
            DDLog.e("Problems requesting Access Token", e);
        }

        return null;
    }

    /**
     * Requests the fixed field list with a bearer token and maps the JSON onto LinkedInProfile
     * using Gson. Any failure, including a parse error, is logged and gives null.
     */
    private LinkedInProfile getLinkedInProfile(String accessToken) {

        NetworkUtils networkUtils = new NetworkUtils();

        try {
            String profileUrl = String.format(LINKED_IN_PROFILE_URL, LINKED_IN_FIELDS);

            Response response = networkUtils.execute(
                    NetworkUtils.Builder.create(profileUrl)
                            .addHeader("Authorization", "Bearer " + accessToken)
                            .build());

            String responseBody = response.body().string();
            if (response.isSuccessful() && !StringUtils.isEmpty(responseBody)) {
                return new Gson().fromJson(responseBody, new TypeToken<LinkedInProfile>() {
                }.getType());
            }

        } catch (Exception e) {
            DDLog.e("Problems importing LinkedIn Profile", e);
        }

        return null;

    }

    /**
     * Fields are overwritten only when the profile value is not empty, so blanks from LinkedIn
     * keep existing data. The LinkedIn id and the connected flag are always set.
     */
    private void updateUserWithLinkedInProfile(User user, LinkedInProfile profile) {
        if (!StringUtils.isEmpty(profile.getFirstName())) {
            user.setFirstName(profile.getFirstName());
        }

        if (!StringUtils.isEmpty(profile.getLastName())) {
            user.setLastName(profile.getLastName());
        }

        LinkedInProfile.Position position = profile.getPositions();
        if (position != null) {
            List<LinkedInProfile.Value> values = position.getValues();

            // Only the first listed position supplies company and title; any others are ignored.
            if (values != null && values.size() > 0) {
                // get first position
                LinkedInProfile.Value value = values.get(0);
                LinkedInProfile.Company company = value.getCompany();
                if (company != null) {
                    String companyName = company.getName();
                    if (!StringUtils.isEmpty(companyName)) {
                        user.setCompany(companyName);
                    }
                }

                String title = value.getTitle();
                if (!StringUtils.isEmpty(title)) {
                    user.setTitle(title);
                }
            }
        }

        String linkedInProfileImage = profile.getPictureUrl();
        if (!StringUtils.isEmpty(linkedInProfileImage)) {
            user.setImageUrl(linkedInProfileImage);
        }

        if (!StringUtils.isEmpty(profile.getEmailAddress())) {
            user.setEmailAddress(profile.getEmailAddress());
        }

        // Always overwritten, even when the public profile URL is empty.
        user.setLinkedInId(profile.getPublicProfileUrl());
        user.setOAuthConnectedToLinkedIn(true);

    }

    /**
     * Shares one comment, visible to anyone, using the access token stored in StateManager.
     * params[0] is the comment text. Failures are logged only.
     */
    private static class LinkedInPostTask extends AsyncTask<String, Void, Void> {

        public static final String COMMENT = "comment";
        public static final String VISIBILITY = "visibility";
        public static final String CODE = "code";
        public static final String AUTHORIZATION = "Authorization";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String APPLICATION_JSON = "application/json";
        public static final String X_LI_FORMAT = "x-li-format";
        public final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
        public static final String JSON = "json";


        @Override
        protected Void doInBackground(String... params) {

            NetworkUtils networkUtils = new NetworkUtils();
            String comment = params[0];
            ResponseBody responseBody = null;
            try {
                // The body has the shape {"comment": text, "visibility": {"code": "anyone"}}.
                JSONObject json = new JSONObject();
                JSONObject visibility = new JSONObject();
                visibility.put(CODE, "anyone");
                json.put(COMMENT, comment);
                json.put(VISIBILITY, visibility);

                Request request = new Request.Builder()
                        .url(LINKED_IN_POST_URL)
                        .post(RequestBody.create(MEDIA_TYPE_JSON, json.toString()))
                        .addHeader(CONTENT_TYPE, APPLICATION_JSON)
                        .addHeader(X_LI_FORMAT, JSON)
                        .addHeader(AUTHORIZATION, "Bearer " + StateManager.getLinkedInAccessToken(WelreTorApplication.getInstance()))
                        .build();

                Response response = networkUtils.execute(request);
                responseBody = response.body();

                if (!response.isSuccessful()) {
                    DDLog.e(responseBody.string());
                }

            } catch (IOException | JSONException e) {
                DDLog.e("Problems requesting Access Token", e);
            } finally {
                if (responseBody != null) {
                    responseBody.close();
                }
            }

            return null;
        }
    }
}
