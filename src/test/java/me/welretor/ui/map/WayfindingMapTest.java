/*
 * Runs the map flow from booth choice to the drawn route. The maps screen lists booths; picking a
 * start and then a target launches the wayfinding map, whose fragment draws the route as one
 * polyline, two markers and a filled start booth. Flipping swaps the ends and redraws, and cancel
 * finishes the activity. route converts the polyline back to booth units so that the expected
 * string matches the one from the pure wayfinder test.
 */
package me.welretor.ui.map;

import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.welretor.EventDataFixture;
import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.ui.MapsActivity;

@RunWith(RobolectricTestRunner.class)
public class WayfindingMapTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The route in booth coordinates, read back from the map. */
    private static String route(WayfindingMapFragment fragment) {
        StringBuilder route = new StringBuilder();
        // Only the first polyline is read; the callers wait until exactly one exists.
        for (LatLng point : fragment.mGoogleMap.getPolylines().get(0).getPoints()) {
            // x = longitude / DEGREES_PER_UNIT and y = -latitude / DEGREES_PER_UNIT, which undoes
            // the scale and the sign flip the fragment applies to booth y.
            route.append(Math.round(point.longitude / MapPositionProvider.DEGREES_PER_UNIT)).append(',')
                    .append(Math.round(-point.latitude / MapPositionProvider.DEGREES_PER_UNIT)).append(' ');
        }
        return route.toString().trim();
    }

    @Test
    public void drawsTheShortestRouteAroundTheOtherBoothsAndFlipsIt() throws Exception {
        EventDataFixture.seed(mContext);
        // The map route without a level lists the first level's booths by name: A1, B2, C3, W1.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class,
                RouteHelper.getIntentFromRoute("dd://map/", mContext, null)).setup().get();
        // The booth list is the only view directly under the content frame.
        ListView booths = (ListView) ((ViewGroup) maps.findViewById(android.R.id.content)).getChildAt(0);
        // The first pick only sets the start booth, so no activity is started yet.
        booths.performItemClick(null, 0, 0);
        assertNull(shadowOf(maps).getNextStartedActivity());
        // The second pick sets the target and launches the wayfinding activity from the intent the
        // maps screen queued.
        booths.performItemClick(null, 1, 1);
        FragmentActivity activity = Robolectric.buildActivity(WayfindingMapActivity.class,
                shadowOf(maps).getNextStartedActivity()).setup().get();
        WayfindingMapFragment fragment = (WayfindingMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
        // The map and the route arrive asynchronously, so the test polls for a ready map with
        // exactly one polyline.
        waitFor(() -> fragment.mGoogleMap != null && fragment.mGoogleMap.getPolylines().size() == 1);

        // W1 (x 20-30, y -6-24) stands between A1 and B2: the route passes over its nearer end.
        assertEquals("5,5 18,-8 32,-8 45,5", route(fragment));
        // One marker for each end of the route.
        assertEquals(2, fragment.mGoogleMap.getMarkers().size());
        // The first polygon is the start booth, filled with the start colour.
        assertEquals(mContext.getResources().getColor(R.color.wayfinding_start_booth_color),
                fragment.mGoogleMap.getPolygons().get(0).getFillColor());

        // Flip swaps start and target, so the from field now names B2.
        activity.findViewById(R.id.wayfinding_map_flip).performClick();
        assertEquals("B2", EventDataFixture.text(activity.findViewById(android.R.id.content), R.id.wayfinding_map_from_booth));
        // The old polyline is replaced, so the test waits for the redraw that begins at B2's
        // centre.
        waitFor(() -> fragment.mGoogleMap.getPolylines().size() == 1 && route(fragment).startsWith("45,5"));
        // The same corners in reverse, with the marker and polygon counts still 2 after the
        // redraw.
        assertEquals("45,5 32,-8 18,-8 5,5 2 2", route(fragment) + " " + fragment.mGoogleMap.getMarkers().size()
                + " " + fragment.mGoogleMap.getPolygons().size());

        activity.findViewById(R.id.wayfinding_map_cancel).performClick();
        // Cancel finishes the wayfinding activity.
        assertTrue(activity.isFinishing());
    }
}
