// Stand-in for the Twitter kit sign-in service: no Twitter account can be reached here; a session is what the auth result says.
package me.welretor.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import me.welretor.util.DDLog;

/** The app's Twitter connection: sign-in through the kit's auth client, tweets of check-ins. */
public class Twitter {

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

    public void connectAccount(Activity activity) {
        activity.startActivityForResult(new Intent("com.twitter.sdk.android.AUTHORIZE"), mAuthClient.getRequestCode());
    }

    public static void postCheckin(Context context, String text) {
        DDLog.d("Twitter", sConnected ? "Tweeted: " + text : "Not connected");
    }

    /** The kit's TwitterAuthClient: request code 140, a session on RESULT_OK. */
    public static class AuthClient {
        public int getRequestCode() {
            return 140;
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            sConnected = requestCode == getRequestCode() ? resultCode == Activity.RESULT_OK : sConnected;
        }
    }
}
