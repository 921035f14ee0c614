/*
 * Gson fills a chat message from the API's keys, and getContentProviderOperation maps each field
 * to its column in one insert into MessageTable.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.model.BaseModel;

/**
 * One chat message posted in a room.
 */
public class Message extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    /**
     * Primitive, so a message without RoomId is stored with room 0.
     */
    @SerializedName("RoomId")
    private int mRoomId;
    @SerializedName("UserId")
    private String mUserId;
    @SerializedName("Text")
    private String mText;
    @SerializedName("Created")
    private Date mCreated;

    /**
     * The created date goes through BaseModel.putDate rather than cv.put, since ContentValues has
     * no Date overload.
     */
    public List<ContentProviderOperation> getContentProviderOperation() {
        ContentValues cv = new ContentValues();
        cv.put("message_id", mId);
        cv.put("message_room_id", mRoomId);
        cv.put("message_user_id", mUserId);
        cv.put("message_text", mText);
        putDate(cv, "message_created", mCreated);
        return insert(MessageTable.CONTENT_URI, cv);
    }
}
