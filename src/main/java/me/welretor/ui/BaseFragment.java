/*
 * Base fragment that tracks a screen view on every resume and gives subclasses guarded access to
 * the host's support action bar. Subclasses override getViewTrackerConstant to name their screen
 * and onBackButtonPressed to handle Back.
 */
package me.welretor.ui;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import me.welretor.analytics.MetricBuilder;

/**
 * Base of the app's fragments: sends the "view" metric each time the fragment is shown and sets the
 * host's action bar.
 */
public class BaseFragment extends Fragment {

    /**
     * Identifier of the view metric; subclasses name their screen.
     */
    public String getViewTrackerConstant() {
        // Without an override, the identifier is the runtime class's simple name, e.g.
        // "BookmarksFragment".
        return getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on each return to the screen, including from the back stack, so every
        // return sends another view metric.
        trackFragmentView();
    }

    protected void trackFragmentView() {
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier(getViewTrackerConstant())
                .track();
    }

    protected void setActionBarTitle(@StringRes int title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Nullable
    private ActionBar getSupportActionBar() {
        // Hosts that are not AppCompatActivity give null, which turns the action-bar setters into
        // no-ops.
        if (getActivity() instanceof AppCompatActivity) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        return null;
    }

    /** Back (or Up) pressed in the host; true when the fragment handled it. */
    public boolean onBackButtonPressed(int keyCode) {
        // Returning false by default leaves Back handling to the host.
        return false;
    }

    protected void setActionBarDisplayShowTitleEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(enabled);
        }
    }
}
