/*
 * Opens LeaderboardActivity against the seeded event data and a signed-in StubServer. It waits for
 * ranked rows built straight from the list adapter, then filters by group through the spinner and
 * taps a row to open that user's profile.
 */
package me.welretor.ui;

import static me.welretor.EventDataFixture.text;
import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welretor.EventDataFixture;
import me.welretor.R;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Builds each row by calling the adapter's getView directly, so no layout pass is needed; it
     * returns an empty list until an adapter is set.
     */
    private static List<String> rows(FragmentActivity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.userRank) + " " + text(row, R.id.user_name_text) + " " + text(row, R.id.user_point_text));
        }
        return rows;
    }

    @Test
    public void fetchesScoresFiltersByGroupAndOpensAProfile() throws Exception {
        EventDataFixture.seed(mContext);
        StubServer server = EventDataFixture.startServerSignedIn(mContext, "ann@example.com", "ann-pass");
        try {
            FragmentActivity activity = Robolectric.buildActivity(LeaderboardActivity.class,
                    LeaderboardActivity.createIntent(mContext)).setup().get();
            // Rows read "#rank name points", ranked by points: 340, 120, 75.
            waitFor(() -> rows(activity).equals(Arrays.asList("#1 Bob Baker 340", "#2 Ann Archer 120", "#3 Cleo Chen 75")));

            Spinner groups = (Spinner) activity.findViewById(R.id.user_groups_spinner);
            // The group spinner is shown only once its entries have loaded, three in this data.
            waitFor(() -> groups.getVisibility() == View.VISIBLE && groups.getCount() == 3);
            // The selection listener is called directly for position 2. The filtered list drops
            // Ann, and the ranks are renumbered, so Cleo moves from #3 to #2.
            groups.getOnItemSelectedListener().onItemSelected(groups, null, 2, 0);
            waitFor(() -> rows(activity).equals(Arrays.asList("#1 Bob Baker 340", "#2 Cleo Chen 75")));

            ListView list = (ListView) activity.findViewById(android.R.id.list);
            // Position 1 is Cleo Chen in the filtered list, so the profile opened must be user
            // "103", not the second row of the unfiltered list.
            list.performItemClick(null, 1, 0);
            Intent profile = shadowOf(activity).getNextStartedActivity();
            assertEquals(ProfileDisplayFragmentActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals("103", profile.getStringExtra(ProfileDisplayFragmentActivity.EXTRA_USER_ID));
        } finally {
            server.stop();
        }
    }
}
