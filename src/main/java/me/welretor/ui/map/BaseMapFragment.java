/*
 * Serves as the base for map screens: subclasses supply the layout and the level. As an
 * OnMapCreatedListener, it stores the map and a fresh MapPositionProvider once a map fragment
 * reports that its map is ready.
 */
package me.welretor.ui.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

import me.welretor.ui.BaseFragment;
import me.welretor.util.DDLog;

/** A screen around a map of one level: holds the map once it is created and the booth positions on it. */
public abstract class BaseMapFragment extends BaseFragment implements DDSupportMapFragment.OnMapCreatedListener {
    protected GoogleMap mGoogleMap;
    protected MapPositionProvider mMapPositionProvider;
    /**
     * Set in onAttach, so it is available to every later callback.
     */
    protected Context mContext;

    protected abstract int getLayoutIdToInflate();

    /** The level whose plan the map shows. */
    protected abstract String getMapTilesLevelId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutIdToInflate(), container, false);
    }

    @Override
    public void onMapCreated(GoogleMap googleMap) {
        // Until this runs, mGoogleMap and mMapPositionProvider are null, so subclasses must not
        // use them earlier.
        mGoogleMap = googleMap;
        mMapPositionProvider = new MapPositionProvider();
        DDLog.d("BaseMapFragment", "Map ready for level " + getMapTilesLevelId());
    }
}
