/*
 * Holds one booth read from a booth-list cursor and turns its rectangle into map shapes: a polygon
 * through a MapPositionProvider that is passed in, and corner positions through the provider the
 * object holds.
 */
package me.welretor.ui.map;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.Serializable;

/** One booth of a level: a rectangle in the level's coordinates (x right, y down). */
public class LocationViewModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Booth columns read by the constructor, in this order. */
    public interface ExhibitorBoothListQuery {
        String[] PROJECTION = {"_id", "booth_id", "booth_name", "booth_item_id", "booth_level_id",
                "booth_x", "booth_y", "booth_width", "booth_height"};
    }

    public final String boothId;
    public final String boothName;
    public final String itemId;
    public final double x;
    public final double y;
    public final double width;
    public final double height;
    /**
     * Transient, so after deserialization it is null until setMapPositionProvider sets it again;
     * the corner getters need it.
     */
    private transient MapPositionProvider mMapPositionProvider;

    /**
     * Reads columns by index, so the cursor must use ExhibitorBoothListQuery.PROJECTION; _id and
     * the level id (columns 0 and 4) are not kept.
     */
    public LocationViewModel(Cursor c, MapPositionProvider mapPositionProvider) {
        boothId = c.getString(1);
        boothName = c.getString(2);
        itemId = c.getString(3);
        x = c.getDouble(5);
        y = c.getDouble(6);
        width = c.getDouble(7);
        height = c.getDouble(8);
        mMapPositionProvider = mapPositionProvider;
    }

    /**
     * Uses the provider passed in, not the held one. The corners go (x,y), (x+width,y),
     * (x+width,y+height), (x,y+height), and fill and stroke share one colour.
     */
    public PolygonOptions createPolygonFromExhibitorBooth(int fillColor, MapPositionProvider provider) {
        return new PolygonOptions()
                .add(provider.fromBoothXYToLatLang(x, y), provider.fromBoothXYToLatLang(x + width, y),
                        provider.fromBoothXYToLatLang(x + width, y + height), provider.fromBoothXYToLatLang(x, y + height))
                .fillColor(fillColor)
                .strokeColor(fillColor);
    }

    public void setMapPositionProvider(MapPositionProvider mapPositionProvider) {
        mMapPositionProvider = mapPositionProvider;
    }

    /**
     * Because y grows downwards, the bottom-left corner is the south-west one, e.g. x=10, y=20,
     * width 4, height 6 gives (10,26), and getNorthEastLatLng gives (14,20).
     */
    public LatLng getSouthWestLatLng() {
        return mMapPositionProvider.fromBoothXYToLatLang(x, y + height);
    }

    public LatLng getNorthEastLatLng() {
        return mMapPositionProvider.fromBoothXYToLatLang(x + width, y);
    }
}
