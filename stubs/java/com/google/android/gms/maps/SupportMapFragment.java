// Stand-in for Google Maps' SupportMapFragment (play-services-maps is not served): an empty view whose map is ready once it is created.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private OnMapReadyCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notifyReady();
    }

    /** The callback runs on the main thread once the map's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Keeps one callback: a second call before the view exists replaces the first, whereas the
        // library calls back every registration.
        mCallback = callback;
        if (getView() != null) {
            notifyReady();
        }
    }

    private void notifyReady() {
        final OnMapReadyCallback callback = mCallback;
        if (callback != null) {
            mCallback = null;
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
        }
    }
}
