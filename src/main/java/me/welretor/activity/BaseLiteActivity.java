/*
 * Sends the action bar's Up item through onBackPressed, so Up acts exactly like the Back key on
 * every subclassed screen.
 */
package me.welretor.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Light base of the onboarding screens: an AppCompat activity whose Up button acts as Back.
 */
public abstract class BaseLiteActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true marks the item handled, so super never sees it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
