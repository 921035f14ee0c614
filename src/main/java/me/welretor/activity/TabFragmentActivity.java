/*
 * Hosts a single fragment pane in R.id.root_container. On a fresh start onCreate adds the pane
 * that onCreatePane returns; when it returns null, a subclass calls showFragment when ready. Up
 * acts as Back.
 */
package me.welretor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import me.welretor.R;

/**
 * An activity showing one fragment pane under the action bar. Subclasses either return the pane
 * from onCreatePane or call showFragment themselves.
 */
public class TabFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_fragment_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up only makes sense when there is a screen to go back to.
            actionBar.setDisplayHomeAsUpEnabled(!isTaskRoot());
        }
        // After recreation the fragment manager restores the pane itself.
        if (savedInstanceState == null) {
            Fragment pane = onCreatePane();
            if (pane != null) {
                showFragment(pane);
            }
        }
    }

    /**
     * The default of null makes onCreate add nothing, so the container stays empty until a
     * subclass calls showFragment.
     */
    protected Fragment onCreatePane() {
        return null;
    }

    protected void showFragment(Fragment fragment) {
        // replace swaps out whatever pane is shown. A plain commit throws IllegalStateException
        // once the activity's state is saved, so call this before onSaveInstanceState.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_container, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Same Up-as-Back handling as BaseLiteActivity; returning true keeps the item from
            // reaching super.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
