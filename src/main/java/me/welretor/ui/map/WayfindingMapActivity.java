package me.welretor.ui.map;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;

/** Shows the route between two booths of a level. */
public class WayfindingMapActivity extends TabFragmentActivity {

    public static Intent createIntent(Context context, LocationViewModel fromBooth, LocationViewModel toBooth, String levelId) {
        return new Intent(context, WayfindingMapActivity.class)
                .putExtra(WayfindingMapFragment.FROM_BOOTH_KEY, fromBooth)
                .putExtra(WayfindingMapFragment.TO_BOOTH_KEY, toBooth)
                .putExtra(WayfindingMapFragment.LEVEL_ID_KEY, levelId);
    }

    @Override
    protected Fragment onCreatePane() {
        Intent intent = getIntent();
        return WayfindingMapFragment.createInstance(
                (LocationViewModel) intent.getSerializableExtra(WayfindingMapFragment.FROM_BOOTH_KEY),
                (LocationViewModel) intent.getSerializableExtra(WayfindingMapFragment.TO_BOOTH_KEY),
                intent.getStringExtra(WayfindingMapFragment.LEVEL_ID_KEY));
    }
}
