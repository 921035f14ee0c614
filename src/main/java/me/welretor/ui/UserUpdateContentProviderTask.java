/*
 * Stores each given user through the content resolver on AsyncTask's background thread, skipping
 * nulls and logging failures one user at a time.
 */
package me.welretor.ui;

import android.content.Context;
import android.os.AsyncTask;

import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.util.DDLog;

/**
 * Writes updated users into the local user table (an upsert by user id) off the main thread.
 */
public class UserUpdateContentProviderTask extends AsyncTask<User, Void, Void> {
    private final Context mContext;

    public UserUpdateContentProviderTask(Context context) {
        // The application context lets the task outlive the screen that started it without holding
        // on to that screen.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(User... users) {
        for (User user : users) {
            if (user == null) {
                continue;
            }
            // Catching per user means one failed insert does not stop the rest of the batch.
            try {
                mContext.getContentResolver().insert(UserTable.CONTENT_URI, User.getContentValuesForUser(user));
            } catch (RuntimeException e) {
                DDLog.e("Could not store the updated user", e);
            }
        }
        return null;
    }
}
