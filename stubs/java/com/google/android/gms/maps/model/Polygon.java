// Stand-in for Google Maps' Polygon (play-services-maps is not served): stays on its map until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final PolygonOptions mOptions;
    private final List<Polygon> mMap;

    public Polygon(PolygonOptions options, List<Polygon> map) {
        mOptions = options;
        mMap = map;
    }

    public List<LatLng> getPoints() {
        return mOptions.getPoints();
    }

    public int getFillColor() {
        return mOptions.getFillColor();
    }

    public void remove() {
        mMap.remove(this);
    }
}
