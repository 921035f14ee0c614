/*
 * Gson fills a room from the API's keys. getContentProviderOperation inserts its id, name, type
 * and updated date into RoomTable. getMembers exposes the member ids, which this insert does not
 * write.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.model.BaseModel;

/**
 * A chat channel (room). Its members are stored separately as RoomUser rows.
 */
public class Room extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("Name")
    private String mName;
    @SerializedName("Type")
    private String mType;
    @SerializedName("Members")
    private List<String> mMembers;

    /** The numeric room id, as text. */
    public String getId() {
        return mId;
    }

    /** User ids of the room's members; null when the server sent none. */
    public List<String> getMembers() {
        return mMembers;
    }

    public List<ContentProviderOperation> getContentProviderOperation() {
        ContentValues cv = new ContentValues();
        // The id stays text here, while RoomUser and Message hold room ids as int.
        cv.put("room_id", mId);
        cv.put("room_name", mName);
        cv.put("room_type", mType);
        // mUpdated is declared in BaseModel, not in this class.
        putDate(cv, "room_updated", mUpdated);
        return insert(RoomTable.CONTENT_URI, cv);
    }
}
