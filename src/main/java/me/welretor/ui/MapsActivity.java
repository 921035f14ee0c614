/*
 * Lists the booths of one map level and starts wayfinding between two of them. onCreate resolves
 * the level, loading the first level by sort order when none is given, then fills a list of booth
 * names. A parallel list of LocationViewModel holds one entry per row. Taps alternate between
 * picking a start booth and picking a destination, which opens the route screen.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.repacked.StringUtils;

import me.welretor.db.tables.BoothTable;
import me.welretor.ui.map.LocationViewModel;
import me.welretor.ui.map.WayfindingMapActivity;

/**
 * A map level (route MAP; the first level there when the route names none): lists its booths.
 * Tapping a start booth, then a destination booth, shows the route between the two.
 */
public class MapsActivity extends AppCompatActivity {
    /**
     * Kept in the same order as the adapter's names, so a row position indexes straight into this
     * list.
     */
    private final List<LocationViewModel> mBooths = new ArrayList<>();
    /**
     * Null while waiting for a start tap; set while waiting for the destination.
     */
    private LocationViewModel mStartBooth;

    public static Intent createIntent(Context context, String id) {
        return new Intent(context, MapsActivity.class).putExtra("ARGS", id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String levelId = getIntent().getStringExtra("ARGS");
        if (StringUtils.isBlank(levelId)) {
            // Rows are sorted by booth_level_id, so the first row gives the lowest level id; with
            // no booths at all the level stays null.
            try (Cursor c = getContentResolver().query(BoothTable.CONTENT_URI, new String[] {"booth_level_id"},
                    null, null, "booth_level_id")) {
                levelId = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        // Copied into a final local so the click lambda can capture it.
        final String level = levelId;
        List<String> names = new ArrayList<>();
        try (Cursor c = getContentResolver().query(BoothTable.buildBoothByLevelId(level),
                LocationViewModel.ExhibitorBoothListQuery.PROJECTION, null, null, "booth_name")) {
            while (c.moveToNext()) {
                mBooths.add(new LocationViewModel(c, null));
                // Column 2 of the booth projection supplies the row label, while the view model is
                // built from the same cursor row.
                names.add(c.getString(2));
            }
        }
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The first tap of a pair only stores the start and leaves the row highlighted through
            // single choice mode.
            if (mStartBooth == null) {
                mStartBooth = mBooths.get(position);
                return;
            }
            // The wayfinding screen closes to pick again: the next tap starts a new pair.
            startActivity(WayfindingMapActivity.createIntent(this, mStartBooth, mBooths.get(position), level));
            // Reset right after launching, so the next tap starts a fresh pair.
            mStartBooth = null;
            list.clearChoices();
        });
        setContentView(list);
    }
}
