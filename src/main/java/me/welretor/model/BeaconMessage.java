/*
 * Holds one beacon message parsed by Gson from a data dump and turns it into a single insert into
 * the beacon messages table. The beacon's uuid, major and minor are copied alongside the message
 * text, so a row can be matched to a sighted beacon.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.welretor.db.tables.BeaconMessagesTable;

/**
 * A message shown when the device comes near a beacon (uuid, major, minor).
 */
public class BeaconMessage extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("Title")
    private String mTitle;
    @SerializedName("Body")
    private String mBody;
    @SerializedName("Url")
    private String mUrl;
    @SerializedName("Uuid")
    private String mUuid;
    @SerializedName("Major")
    private int mMajor;
    @SerializedName("Minor")
    private int mMinor;

    public List<ContentProviderOperation> getContentProviderOperation() {
        ContentValues cv = new ContentValues();
        cv.put("beacon_message_id", mId);
        cv.put("beacon_message_title", mTitle);
        cv.put("beacon_message_body", mBody);
        cv.put("beacon_message_url", mUrl);
        cv.put("beacon_uuid", mUuid);
        cv.put("beacon_major", mMajor);
        // Major and minor are ints, so a key absent from the JSON is stored as 0, not null.
        cv.put("beacon_minor", mMinor);
        return insert(BeaconMessagesTable.CONTENT_URI, cv);
    }
}
