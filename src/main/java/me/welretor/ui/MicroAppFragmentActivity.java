/*
 * Opens a web grid entry: the grid travels as a serializable extra. onCreatePane lets
 * WebMicroAppHelper fill a MicroApp from the entry's Android URL and settings, then sets the
 * activity title and returns the fragment it builds.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;
import me.welretor.model.Grid;
import me.welretor.ui.util.WebMicroAppHelper;

/** Shows a web grid entry: the fragment WebMicroAppHelper picks from the entry's settings, with its arguments. */
public class MicroAppFragmentActivity extends TabFragmentActivity {
    private static final String EXTRA_GRID = "grid";

    public static Intent createIntent(Context context, Grid grid) {
        return new Intent(context, MicroAppFragmentActivity.class).putExtra(EXTRA_GRID, grid);
    }

    @Override
    protected Fragment onCreatePane() {
        Grid grid = (Grid) getIntent().getSerializableExtra(EXTRA_GRID);
        MicroApp microApp = new MicroApp(grid);
        // The helper sets the fragment class and its arguments on microApp; createFragment relies
        // on that class being set here.
        WebMicroAppHelper.initMicroApp(this, grid.getAndroidUrl(), grid.getMicroAppsProperty(), microApp);
        // The title comes from the grid entry, not from the chosen fragment.
        setTitle(microApp.getTitle());
        return microApp.createFragment(this);
    }
}
