package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.linkedinprofileimporter.CreateProfileFragmentActivity;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A user's profile; for now it shows the user's name from the local user table.
 */
public class ProfileDisplayFragmentActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String EXTRA_USER_ID = "user_id";
    private static final int USER_LOADER_ID = 1;

    private TextView mNameView;

    public static Intent createProfileActivityIntent(String userId, Context context) {
        return new Intent(context, ProfileDisplayFragmentActivity.class).putExtra(EXTRA_USER_ID, userId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_display);
        mNameView = findViewById(R.id.profile_display_name);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportLoaderManager().initLoader(USER_LOADER_ID, null, this);
    }

    /** The signed-in user's own profile can be edited. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (StringUtils.equals(getIntent().getStringExtra(EXTRA_USER_ID), StateManager.getUserId(this))) {
            menu.add(Menu.NONE, R.id.menu_edit_profile, Menu.NONE, R.string.edit_profile);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_edit_profile) {
            startActivity(CreateProfileFragmentActivity.createIntent(this, false));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        return new CursorLoader(this, UserTable.buildGetByUserId(userId == null ? "" : userId),
                UtilCursor.IUserDetailsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && data.moveToFirst()) {
            User user = User.createUserFromCursor(data);
            String name = nonNull(user.getFirstName()) + " " + nonNull(user.getLastName());
            mNameView.setText(name.trim());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mNameView.setText(null);
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
