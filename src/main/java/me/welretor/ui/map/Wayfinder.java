/*
 * Declares the route-finding contract for map screens; WayfinderDijkstraImpl implements it.
 */
package me.welretor.ui.map;

import java.util.List;

/** Finds a walking route between two booths of a level. */
public interface Wayfinder {

    /** The route's points in booth coordinates, from's centre first; empty when there is none. */
    List<Coordinate> findPath(LocationViewModel from, LocationViewModel to, List<LocationViewModel> allBooths);

    /**
     * A route point whose fields are final.
     */
    final class Coordinate {
        private final double mX;
        private final double mY;

        public Coordinate(double x, double y) {
            mX = x;
            mY = y;
        }

        public double getX() {
            return mX;
        }

        public double getY() {
            return mY;
        }
    }
}
