/*
 * Built in code from a room id and a user id rather than read from JSON;
 * getContentProviderOperation turns it into one insert into RoomUserTable.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.List;

import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.model.BaseModel;

/**
 * Membership of one user in one room.
 */
public class RoomUser extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final and set only by the constructor, so one instance always describes one
     * pairing.
     */
    private final int mRoomId;
    private final String mUserId;

    public RoomUser(int roomId, String userId) {
        mRoomId = roomId;
        mUserId = userId;
    }

    public List<ContentProviderOperation> getContentProviderOperation() {
        ContentValues cv = new ContentValues();
        cv.put("room_id", mRoomId);
        cv.put("user_id", mUserId);
        return insert(RoomUserTable.CONTENT_URI, cv);
    }
}
