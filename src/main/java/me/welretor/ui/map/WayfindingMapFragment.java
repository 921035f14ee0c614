/*
 * Shows a walking route between two booths on one floor level of a venue map. createInstance packs
 * the from and to LocationViewModel and the level id into arguments; onCreate reads them, and
 * onCreateView binds the header texts and nests a DDSupportMapFragment that calls onMapCreated
 * once the map exists. From there, and after every swap, showStartEndMarkers places start and end
 * markers and doWayfinding highlights both booths and starts a WayfindingTask. The task loads the
 * level's booths through the content resolver and asks the Wayfinder for a path off the main
 * thread; onPostExecute draws it as a polyline or shows a "no route" toast, then animates the
 * camera to fit both booths.
 */
package me.welretor.ui.map;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.db.tables.BoothTable;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

public class WayfindingMapFragment extends BaseMapFragment {
    public static final String FROM_BOOTH_KEY = "FROM_BOOTH";
    public static final String TO_BOOTH_KEY = "TO_BOOTH";
    public static final String ALL_BOOTHS_KEY = "ALL_BOOTHS";
    public static final String LEVEL_ID_KEY = "LEVEL_ID_KEY"; //The level id for the currently displayed tiles
    /**
     * Fraction of the booths' combined span added on each side of the camera bounds; a span of
     * 0.004 degrees gains 0.001 on each side.
     */
    private static final double CAMERA_PADDING_PERCENT = .25;
    @BindView(R.id.wayfinding_map_from_booth)
    TextView mFromBoothText;
    @BindView(R.id.wayfinding_map_to_booth)
    TextView mToBoothText;
    private LocationViewModel mFromLocationViewModel;
    private LocationViewModel mToLocationViewModel;
    private String mLevelId;
    private Wayfinder mWayfinder;
    private Polyline mWayfindingPolyline;
    private IconGenerator mIconGenerator;
    private Polygon mFromBoothPolygon;
    private Polygon mToBoothPolygon;
    private Marker mFromBoothMarker;
    private Marker mToBoothMarker;
    /**
     * Chooses which rotation animation the flip button plays next; it toggles on every swap.
     */
    private boolean mFlipped = false;

    /**
     * The level id sets both which map tiles are shown and which booths the route search
     * considers.
     */
    public static WayfindingMapFragment createInstance(LocationViewModel fromBooth, LocationViewModel toBooth, String levlelId) {
        WayfindingMapFragment mapFrag = new WayfindingMapFragment();

        Bundle args = new Bundle();
        args.putSerializable(FROM_BOOTH_KEY, fromBooth);
        args.putSerializable(TO_BOOTH_KEY, toBooth);
        args.putString(LEVEL_ID_KEY, levlelId);

        mapFrag.setArguments(args);

        return mapFrag;
    }

    /**
     * Tapping either booth header or the cancel control closes the whole host activity.
     */
    @OnClick({R.id.wayfinding_map_to_booth_container, R.id.wayfinding_map_cancel, R.id.wayfinding_map_from_booth_container})
    public void cancel() {
        this.getActivity().finish();
    }

    /**
     * Swaps start and end, then updates the header texts, redraws the markers and recomputes the
     * route with the roles reversed.
     */
    @OnClick(R.id.wayfinding_map_flip)
    public void swapDestinations(View v) {
        if (mFlipped) {
            v.startAnimation(UIUtils.getNormalToInvertedRotationAnimation());
        } else {
            v.startAnimation(UIUtils.getInvertedToNormalRotationAnimation());
        }
        LocationViewModel temp = mFromLocationViewModel;
        mFromLocationViewModel = mToLocationViewModel;
        mToLocationViewModel = temp;
        setToFromText();
        mFlipped = !mFlipped;

        showStartEndMarkers();
        doWayfinding();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mWayfinder = new WayfinderDijkstraImpl();

        // Arguments come from createInstance; without them getArguments returns null and these
        // lines throw.
        this.mFromLocationViewModel = (LocationViewModel) this.getArguments().getSerializable(FROM_BOOTH_KEY);
        this.mToLocationViewModel = (LocationViewModel) this.getArguments().getSerializable(TO_BOOTH_KEY);
        this.mLevelId = this.getArguments().getString(LEVEL_ID_KEY);
        // The icon generator draws the "start" and "end" marker labels.
        this.mIconGenerator = new IconGenerator(WelreTorApplication.getInstance());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Must bind before setToFromText, which writes to the bound header views.
        ButterKnife.bind(this, view);

        setToFromText();

        // This fragment registers as the map listener, so markers and the route are drawn only
        // from onMapCreated, once mGoogleMap exists.
        DDSupportMapFragment supportMapFragment = new DDSupportMapFragment();
        supportMapFragment.setMapCreatedListner(this);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.map_container, supportMapFragment, "MapFragment");
        ft.commit();
        return view;
    }

    @Override
    public void onMapCreated(GoogleMap googleMap) {
        super.onMapCreated(googleMap);

        showStartEndMarkers();
        doWayfinding();


    }


    @Override
    protected int getLayoutIdToInflate() {
        return R.layout.wayfinding_map;
    }

    @Override
    protected String getMapTilesLevelId() {
        return mLevelId;
    }

    private void setToFromText() {
        mFromBoothText.setText(this.mFromLocationViewModel.boothName);
        mToBoothText.setText(this.mToLocationViewModel.boothName);
    }

    /**
     * Clears the previous route, starts computing the path between the two booths and highlights both booths
     */
    private void doWayfinding() {
        // Nothing is drawn unless both booths are known.
        if (this.mToLocationViewModel != null && this.mFromLocationViewModel != null) {
            // Old shapes are removed first so repeated swaps do not pile up polygons or paths.
            clearWayfinding();

            // The task runs in the background, so both booth polygons below appear before the path
            // does.
            new WayfindingTask().execute();

            mFromBoothPolygon = mGoogleMap.addPolygon(mFromLocationViewModel.createPolygonFromExhibitorBooth(this.getResources().getColor(R.color.wayfinding_start_booth_color), mMapPositionProvider));
            mToBoothPolygon = mGoogleMap.addPolygon(mToLocationViewModel.createPolygonFromExhibitorBooth(this.getResources().getColor(R.color.wayfinding_end_booth_color), mMapPositionProvider));
        }
    }

    /**
     * The bounds take the lower south-west and higher north-east corner of both booths, then pad
     * each side: latitudes 10.000 to 10.004 become 9.999 to 10.005. The position provider is set
     * first because the corners are computed through it.
     */
    private LatLngBounds calcLatLngBoundsForWayfinding(LocationViewModel fromLocationViewModel, LocationViewModel toLocationViewModel) {
        fromLocationViewModel.setMapPositionProvider(mMapPositionProvider);
        toLocationViewModel.setMapPositionProvider(mMapPositionProvider);

        LatLng fromBoothSW = fromLocationViewModel.getSouthWestLatLng();
        LatLng fromBoothNE = fromLocationViewModel.getNorthEastLatLng();
        LatLng toBoothSW = toLocationViewModel.getSouthWestLatLng();
        LatLng toBoothNE = toLocationViewModel.getNorthEastLatLng();

        double lowestLat;
        if (fromBoothSW.latitude < toBoothSW.latitude) {
            lowestLat = fromBoothSW.latitude;
        } else {
            lowestLat = toBoothSW.latitude;
        }

        double highestLat;
        if (fromBoothNE.latitude > toBoothNE.latitude) {
            highestLat = fromBoothNE.latitude;
        } else {
            highestLat = toBoothNE.latitude;
        }

        double lowestNegLongitude;
        if (fromBoothSW.longitude < toBoothSW.longitude) {
            lowestNegLongitude = fromBoothSW.longitude;
        } else {
            lowestNegLongitude = toBoothSW.longitude;
        }

        double highestNegLongitude;
        if (fromBoothNE.longitude > toBoothNE.longitude) {
            highestNegLongitude = fromBoothNE.longitude;
        } else {
            highestNegLongitude = toBoothNE.longitude;
        }

        //Add some padding so both booths fit on the screen
        double zoom_out_lat = Math.abs((highestLat - lowestLat) * CAMERA_PADDING_PERCENT);
        double zoom_out_lng = Math.abs((highestNegLongitude - lowestNegLongitude) * CAMERA_PADDING_PERCENT);

        lowestLat = lowestLat - zoom_out_lat;
        highestLat = highestLat + zoom_out_lat;

        lowestNegLongitude = lowestNegLongitude - zoom_out_lng;
        highestNegLongitude = highestNegLongitude + zoom_out_lng;

        LatLng southWest = new LatLng(lowestLat, lowestNegLongitude);
        LatLng northEast = new LatLng(highestLat, highestNegLongitude);

        return new LatLngBounds(southWest, northEast);
    }

    private void clearWayfinding() {
        if (mFromBoothPolygon != null) {
            mFromBoothPolygon.remove();
        }
        if (mToBoothPolygon != null) {
            mToBoothPolygon.remove();
        }
        if (mWayfindingPolyline != null) {
            mWayfindingPolyline.remove();
        }
    }

    private void showStartEndMarkers() {
        // Markers are created together below, so checking both before removing keeps the pair in
        // step.
        if (mFromBoothMarker != null && mToBoothMarker != null) {
            mFromBoothMarker.remove();
            mToBoothMarker.remove();
        }
        if (this.mToLocationViewModel != null && this.mFromLocationViewModel != null) {
            Bitmap startBmp = mIconGenerator.makeIcon(mContext.getString(R.string.start));
            // Each marker sits at the booth's position from the position provider and shows a text
            // label drawn as a bitmap.
            mFromBoothMarker = mGoogleMap.addMarker(new MarkerOptions().position(mMapPositionProvider.fromBoothToLatLng(mFromLocationViewModel)).icon(BitmapDescriptorFactory.fromBitmap(startBmp)));

            Bitmap endBmp = mIconGenerator.makeIcon(mContext.getString(R.string.end));
            mToBoothMarker = mGoogleMap.addMarker(new MarkerOptions().position(mMapPositionProvider.fromBoothToLatLng(mToLocationViewModel)).icon(BitmapDescriptorFactory.fromBitmap(endBmp)));
        }
    }

    /**
     * Computes the route off the main thread; every failure path yields an empty list, which
     * onPostExecute reports as "no route".
     */
    private class WayfindingTask extends AsyncTask<Void, Void, Collection<LatLng>> {

        @Override
        protected Collection<LatLng> doInBackground(Void... params) {
            ArrayList<LatLng> returnVal;
            Cursor allBoothsQuery = null;
            List<LocationViewModel> allbooths = new ArrayList<>();
            try {
                // Booths are queried for the current level only; the cursor is closed in the
                // finally block whatever happens.
                allBoothsQuery = mContext.getContentResolver().query(BoothTable.buildBoothByLevelId(mLevelId),
                        LocationViewModel.ExhibitorBoothListQuery.PROJECTION,
                        null,
                        null,
                        null);

                while (allBoothsQuery.moveToNext()) {
                    // Each booth row shares the fragment's position provider, so all booths use
                    // one coordinate mapping.
                    allbooths.add(new LocationViewModel(allBoothsQuery, mMapPositionProvider));
                }

                List<Wayfinder.Coordinate> path = mWayfinder.findPath(mFromLocationViewModel, mToLocationViewModel, allbooths);

                if (path == null || path.isEmpty()) {
                    returnVal = new ArrayList<>(0);
                } else {

                    returnVal = new ArrayList<>();
                    for (Wayfinder.Coordinate coordinate : path) {
                        // Path points arrive as booth-plane X and Y and are converted to map
                        // LatLng.
                        returnVal.add(mMapPositionProvider.fromBoothXYToLatLang(coordinate.getX(), coordinate.getY()));
                    }
                }

            } catch (Exception e) {
                DDLog.e(e.getMessage(), e);
                returnVal = new ArrayList<>(0);
            } finally {
                if (allBoothsQuery != null) {
                    allBoothsQuery.close();
                }
            }
            return returnVal;

        }

        @Override
        protected void onPostExecute(Collection<LatLng> points) {
            // The fragment may have been detached while the task ran; getResources and the map are
            // used only while it is attached.
            if (isAdded()) {
                if (points != null && !points.isEmpty()) {
                    if (mWayfindingPolyline != null) {
                        mWayfindingPolyline.remove();
                    }

                    // Width 10 and a z-index of 1000 keep the path drawn above the booth polygons.
                    PolylineOptions wayfindingPathOptions = new PolylineOptions()
                            .width(10)
                            .color(getResources().getColor(R.color.wayfinding_path_color))
                            .addAll(points)
                            .zIndex(1000);

                    mWayfindingPolyline = mGoogleMap.addPolyline(wayfindingPathOptions);
                } else {
                    Toast.makeText(mContext, R.string.no_route_found, Toast.LENGTH_SHORT).show();
                }

                // The camera is moved even when no route was found, so both booths are still
                // framed; 10 is the pixel padding passed to newLatLngBounds.
                LatLngBounds latLngBounds = calcLatLngBoundsForWayfinding(mFromLocationViewModel, mToLocationViewModel);
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 10));
            }
        }
    }
}
