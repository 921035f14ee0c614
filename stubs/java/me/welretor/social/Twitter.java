// Stand-in for the Twitter kit sign-in service: no Twitter account or app can be reached here, so a session is what the auth result says.
package me.welretor.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import me.welretor.util.DDLog;

/** The app's Twitter connection: sign-in through the kit's auth client, and tweets of check-ins. */
public class Twitter {

    /** Texts tweeted through the stand-in, oldest first. */
    public static final List<String> TWEETS = new ArrayList<>();
    private static boolean sConnected;
    private final AuthClient mAuthClient = new AuthClient();

    public Twitter(Activity activity) {
    }

    public AuthClient getTwitterAuthClient() {
        return mAuthClient;
    }

    public static boolean isConnected() {
        return sConnected;
    }

    /** Starts the kit's sign-in; its result comes back through the auth client. */
    public void connectAccount(Activity activity) {
        activity.startActivityForResult(new Intent("com.twitter.sdk.android.AUTHORIZE"), mAuthClient.getRequestCode());
    }

    public static void postCheckin(Context context, String text) {
        if (sConnected) {
            TWEETS.add(text);
            DDLog.d("Twitter", "Tweeted: " + text);
        }
    }

    /** The kit's TwitterAuthClient: request code 140, a session on RESULT_OK. */
    public static class AuthClient {
        public int getRequestCode() {
            return 140;
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == getRequestCode()) {
                sConnected = resultCode == Activity.RESULT_OK;
            }
        }
    }
}
