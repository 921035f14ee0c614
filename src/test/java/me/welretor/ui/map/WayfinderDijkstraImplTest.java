/*
 * Checks the routes WayfinderDijkstraImpl finds between booth centres on a small floor plan of
 * rectangles. booth wraps a one-row cursor in the booth-list projection as a LocationViewModel,
 * and path renders a route as rounded "x,y" pairs so that expected routes read as plain strings.
 */
package me.welretor.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WayfinderDijkstraImplTest {

    private static LocationViewModel booth(String id, double x, double y, double width, double height) {
        MatrixCursor c = new MatrixCursor(LocationViewModel.ExhibitorBoothListQuery.PROJECTION);
        // The id fills two columns, all booths share level "L1", and the last four values are the
        // rectangle passed in as x, y, width and height.
        c.addRow(new Object[] {1, id, id, null, "L1", x, y, width, height});
        // The cursor is moved onto its row before the constructor reads from it.
        c.moveToFirst();
        return new LocationViewModel(c, null);
    }

    private static String path(List<Wayfinder.Coordinate> path) {
        StringBuilder s = new StringBuilder();
        for (Wayfinder.Coordinate c : path) {
            // Rounding hides floating-point offsets so the routes compare as whole units.
            s.append(Math.round(c.getX())).append(',').append(Math.round(c.getY())).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void goesStraightWhenNothingIsInTheWayAndAroundTheNearerEndOtherwise() {
        LocationViewModel from = booth("A", 0, 0, 10, 10);
        LocationViewModel to = booth("B", 40, 0, 10, 10);
        LocationViewModel aside = booth("S", 20, 30, 10, 10);
        WayfinderDijkstraImpl wayfinder = new WayfinderDijkstraImpl();
        // The route runs centre to centre, from (5,5) to (45,5); S spans y 30 to 40, well off the
        // line y = 5, so no detour is taken.
        assertEquals("5,5 45,5", path(wayfinder.findPath(from, to, Arrays.asList(from, to, aside))));

        // The route rounds the wall's nearer end, clear by 2.
        LocationViewModel wall = booth("W", 20, -6, 10, 30);
        // W spans x 20 to 30 and y -6 to 24. Its top end is 11 above the line and its bottom end
        // 19 below, so the route turns over the top, clear by 2: x 20-2 = 18 and 30+2 = 32, y -6-2
        // = -8.
        assertEquals("5,5 18,-8 32,-8 45,5", path(wayfinder.findPath(from, to, Arrays.asList(from, to, wall, aside))));
        // With the top blocked too, it passes below.
        LocationViewModel top = booth("T", 30, -20, 6, 22);
        // T covers x 30 to 36 and y -20 to 2, which includes the corner point (32,-8). The route
        // therefore passes below W at y 24+2 = 26.
        assertEquals("5,5 18,26 32,26 45,5", path(wayfinder.findPath(from, to, Arrays.asList(from, to, wall, top))));
    }

    @Test
    public void findsNoRouteToAnEnclosedBooth() {
        LocationViewModel from = booth("A", 0, 0, 10, 10);
        LocationViewModel to = booth("B", 40, 40, 10, 10);
        // N, S, W and E form a closed ring around x 30 to 60 and y 30 to 60, which contains B at x
        // 40 to 50.
        List<LocationViewModel> all = Arrays.asList(from, to, booth("N", 30, 30, 30, 5), booth("S", 30, 55, 30, 5),
                booth("W", 30, 30, 5, 30), booth("E", 55, 30, 5, 30));
        // An unreachable target gives an empty path, not null.
        assertTrue(new WayfinderDijkstraImpl().findPath(from, to, all).isEmpty());
    }
}
