/*
 * Converts level coordinates to map positions by scaling alone, with y negated because latitude
 * grows northwards while y grows downwards.
 */
package me.welretor.ui.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Places a level's booth coordinates (x to the right, y downwards) on the map: the level's origin
 * at 0,0, north up, one unit 0.00001 degrees (about a metre). Pure math, safe on any thread.
 */
public class MapPositionProvider {
    static final double DEGREES_PER_UNIT = 0.00001;

    public LatLng fromBoothXYToLatLang(double x, double y) {
        // For example, x=100, y=50 gives latitude -0.0005 and longitude 0.001.
        return new LatLng(-y * DEGREES_PER_UNIT, x * DEGREES_PER_UNIT);
    }

    /** The centre of the booth. */
    public LatLng fromBoothToLatLng(LocationViewModel booth) {
        return fromBoothXYToLatLang(booth.x + booth.width / 2, booth.y + booth.height / 2);
    }
}
