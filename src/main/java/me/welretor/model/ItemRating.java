/*
 * A rating parsed by Gson, with the rated item and the rating user nested as objects.
 * getContentValues flattens it into one row that keeps only their ids and stores the creation time
 * as epoch milliseconds.
 */
package me.welretor.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's rating (with optional comment) of an item.
 */
public class ItemRating extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("Item")
    private RatedItem mItem;
    @SerializedName("Source")
    private User mSource;
    /**
     * An int, so a rating missing from the JSON is stored as 0.
     */
    @SerializedName("Rating")
    private int mRating;
    @SerializedName("Comment")
    private String mComment;
    @SerializedName("Created")
    private Date mCreated;

    /** The rated item as the rating refers to it. */
    public static class RatedItem implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("Id")
        private String mId;

        public String getId() {
            return mId;
        }
    }

    public RatedItem getItem() {
        return mItem;
    }

    public User getSource() {
        return mSource;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("rating_id", mId);
        // A missing item or source writes a null id rather than failing.
        cv.put("rating_item_id", mItem == null ? null : mItem.getId());
        cv.put("rating_user_id", mSource == null ? null : mSource.getId());
        cv.put("rating_value", mRating);
        cv.put("rating_comment", mComment);
        putDate(cv, "rating_created", mCreated);
        return cv;
    }
}
