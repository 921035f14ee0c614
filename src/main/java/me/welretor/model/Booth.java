/*
 * Holds one booth parsed by Gson from a data dump and maps it to a single insert into the booth
 * table. The row links the booth to its item and level by id and keeps its rectangle as double x,
 * y, width and height.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.welretor.db.tables.BoothTable;

/**
 * An exhibitor booth on a map level, as a rectangle in the level's coordinate space.
 */
public class Booth extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("Name")
    private String mName;
    @SerializedName("ItemId")
    private String mItemId;
    @SerializedName("LevelId")
    private String mLevelId;
    @SerializedName("X")
    private double mX;
    @SerializedName("Y")
    private double mY;
    @SerializedName("Width")
    private double mWidth;
    @SerializedName("Height")
    private double mHeight;

    public List<ContentProviderOperation> getContentProviderOperation() {
        ContentValues cv = new ContentValues();
        cv.put("booth_id", mId);
        cv.put("booth_name", mName);
        cv.put("booth_item_id", mItemId);
        cv.put("booth_level_id", mLevelId);
        // Absent coordinates arrive as 0.0 from Gson and are stored as such, so a booth without
        // geometry sits at the origin with zero size.
        cv.put("booth_x", mX);
        cv.put("booth_y", mY);
        cv.put("booth_width", mWidth);
        cv.put("booth_height", mHeight);
        return insert(BoothTable.CONTENT_URI, cv);
    }
}
