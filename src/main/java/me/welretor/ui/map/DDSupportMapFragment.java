/*
 * Wraps the platform map fragment so a listener receives the map: onActivityCreated requests the
 * map asynchronously and passes it on when it arrives.
 */
package me.welretor.ui.map;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

/** The map view of a map screen; tells its listener once the map is ready. */
public class DDSupportMapFragment extends SupportMapFragment {

    public interface OnMapCreatedListener {
        void onMapCreated(GoogleMap googleMap);
    }

    private OnMapCreatedListener mListener;

    /**
     * The listener is read when the map arrives, not when it is requested, so setting it at any
     * time before then is enough.
     */
    public void setMapCreatedListner(OnMapCreatedListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getMapAsync(map -> {
            if (mListener != null) {
                mListener.onMapCreated(map);
            }
        });
    }
}
