package me.welretor.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WayfinderDijkstraImplTest {

    private static LocationViewModel booth(String id, double x, double y, double width, double height) {
        MatrixCursor c = new MatrixCursor(LocationViewModel.ExhibitorBoothListQuery.PROJECTION);
        c.addRow(new Object[] {1, id, id, null, "L1", x, y, width, height});
        c.moveToFirst();
        return new LocationViewModel(c, null);
    }

    private static String path(List<Wayfinder.Coordinate> path) {
        StringBuilder s = new StringBuilder();
        for (Wayfinder.Coordinate c : path) {
            s.append(Math.round(c.getX())).append(',').append(Math.round(c.getY())).append(' ');
        }
        return s.toString().trim();
    }

    private static List<LocationViewModel> level(LocationViewModel... booths) {
        List<LocationViewModel> all = new ArrayList<>();
        for (LocationViewModel b : booths) {
            all.add(b);
        }
        return all;
    }

    @Test
    public void goesStraightWhenNothingIsInTheWayAndAroundTheNearerEndOtherwise() {
        LocationViewModel from = booth("A", 0, 0, 10, 10);
        LocationViewModel to = booth("B", 40, 0, 10, 10);
        LocationViewModel aside = booth("S", 20, 30, 10, 10);
        WayfinderDijkstraImpl wayfinder = new WayfinderDijkstraImpl();
        assertEquals("5,5 45,5", path(wayfinder.findPath(from, to, level(from, to, aside))));

        // A wall reaching further down than up: the route rounds its top corners, clear by 2.
        LocationViewModel wall = booth("W", 20, -6, 10, 30);
        assertEquals("5,5 18,-8 32,-8 45,5", path(wayfinder.findPath(from, to, level(from, to, wall, aside))));
        // Two walls, the second one blocking the top: the shortest route now passes below both.
        LocationViewModel top = booth("T", 30, -20, 6, 22);
        assertEquals("5,5 18,26 32,26 45,5", path(wayfinder.findPath(from, to, level(from, to, wall, top))));
    }

    @Test
    public void findsNoRouteToAnEnclosedBooth() {
        LocationViewModel from = booth("A", 0, 0, 10, 10);
        LocationViewModel to = booth("B", 40, 40, 10, 10);
        List<LocationViewModel> all = level(from, to, booth("N", 30, 30, 30, 5), booth("S", 30, 55, 30, 5),
                booth("W", 30, 30, 5, 30), booth("E", 55, 30, 5, 30));
        assertTrue(new WayfinderDijkstraImpl().findPath(from, to, all).isEmpty());
    }

    @Test
    public void onlyCrossingTheInsideOfABoothBlocksASegment() {
        double[] box = {0, 0, 10, 10};
        assertTrue(WayfinderDijkstraImpl.crossesInterior(new Wayfinder.Coordinate(-5, 5), new Wayfinder.Coordinate(15, 5), box));
        assertFalse(WayfinderDijkstraImpl.crossesInterior(new Wayfinder.Coordinate(-5, 0), new Wayfinder.Coordinate(15, 0), box));
        assertFalse(WayfinderDijkstraImpl.crossesInterior(new Wayfinder.Coordinate(-5, 5), new Wayfinder.Coordinate(5, -5), box));
        assertFalse(WayfinderDijkstraImpl.crossesInterior(new Wayfinder.Coordinate(-5, -5), new Wayfinder.Coordinate(-1, 3), box));
    }
}
