/*
 * Keeps one Gson-serialized credential under a single key in a private preferences file. get
 * decodes it and falls back to a fresh empty credential, so the interface's never-null rule holds
 * even for missing or unreadable data; save overwrites that key and clear removes it.
 */
package me.welretor.api.network.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import me.welretor.util.DDLog;

/**
 * Identity credential kept as JSON in its own SharedPreferences file.
 */
public class SharedPrefIdentityCrendentialStore implements IdentityCredentialStore {

    private static final String TAG = "IdentityStore";
    private static final String PREFS_NAME = "identity_credential";
    private static final String KEY_CREDENTIAL = "credential";

    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();

    public SharedPrefIdentityCrendentialStore(Context context) {
        // The application context is used so that holding the store doesn't keep an activity
        // alive; the fallback covers a context that returns no application context.
        Context appContext = context.getApplicationContext();
        mPrefs = (appContext != null ? appContext : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public IdentityCredential get() {
        String json = mPrefs.getString(KEY_CREDENTIAL, null);
        if (json != null) {
            try {
                IdentityCredential credential = mGson.fromJson(json, IdentityCredential.class);
                // fromJson gives null for a JSON null, which also falls through to the empty
                // credential.
                if (credential != null) {
                    return credential;
                }
            } catch (JsonParseException e) {
                DDLog.e(TAG, "Stored credential unreadable, treated as none", e);
            }
        }
        return new IdentityCredential();
    }

    @Override
    public void save(IdentityCredential credential) {
        // apply writes to disk asynchronously, but a get right after already reads the new value
        // from memory.
        mPrefs.edit().putString(KEY_CREDENTIAL, mGson.toJson(credential)).apply();
    }

    @Override
    public void clear() {
        mPrefs.edit().remove(KEY_CREDENTIAL).apply();
    }
}
