/*
 * Gson fills the blocked user's id and block time from the channel answer, and
 * getContentProviderOperation turns them into one insert for the blocked-user table.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import me.welretor.db.tables.channnel.ChannelBlockUserTable;
import me.welretor.model.BaseModel;

/**
 * A user the current user has blocked in the channels.
 */
public class ChannelBlockedUser extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("UserId")
    private String mUserId;
    @SerializedName("Created")
    private Date mCreated;

    /**
     * The column names are literals and must match ChannelBlockUserTable; putDate and insert come
     * from BaseModel.
     */
    public List<ContentProviderOperation> getContentProviderOperation() {
        ContentValues cv = new ContentValues();
        cv.put("blocked_user_id", mUserId);
        putDate(cv, "blocked_at", mCreated);
        return insert(ChannelBlockUserTable.CONTENT_URI, cv);
    }
}
