// Stand-in for Google Maps' Polyline (play-services-maps is not served): stays on its map until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions mOptions;
    private final List<Polyline> mMap;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        mOptions = options;
        mMap = map;
    }

    public List<LatLng> getPoints() {
        return mOptions.getPoints();
    }

    public void remove() {
        mMap.remove(this);
    }
}
