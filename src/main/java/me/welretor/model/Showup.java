/*
 * Gson reads a show-up from the user dump, and getContentValues turns it into one showup-table
 * row. The created date goes through putDate, which BaseModel shares with the other models.
 */
package me.welretor.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A user's show-up (presence) at an item, e.g. a session or booth.
 */
public class Showup extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("ItemId")
    private String mItemId;
    @SerializedName("UserId")
    private String mUserId;
    @SerializedName("Created")
    private Date mCreated;

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("showup_id", mId);
        cv.put("showup_item_id", mItemId);
        cv.put("showup_user_id", mUserId);
        putDate(cv, "showup_created", mCreated);
        return cv;
    }
}
