/*
 * Gson fills four lists from the sync answer. Each getter turns a missing list into an empty one,
 * so callers can loop without null checks.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;

/**
 * Answer of admin/usersync/{appUserId}: the signed-in user's own data changed since the last sync.
 * The inherited Updated date is the server time of the dump.
 */
public class UserDump extends BaseModel {
    private static final long serialVersionUID = 1L;

    @SerializedName("Showups")
    private List<Showup> mShowups;
    @SerializedName("Rooms")
    private List<Room> mRooms;
    @SerializedName("Messages")
    private List<Message> mMessages;
    @SerializedName("BlockedUsers")
    private List<ChannelBlockedUser> mBlockedUsers;

    /** Never null. */
    public List<Showup> getShowups() {
        // Like the three getters below, this returns a new empty list on each call and does not
        // store it, so anything added to it is lost; a list the server sent is returned itself.
        return mShowups == null ? new ArrayList<>() : mShowups;
    }

    /** Never null. */
    public List<Room> getRooms() {
        return mRooms == null ? new ArrayList<>() : mRooms;
    }

    /** Never null. */
    public List<Message> getMessages() {
        return mMessages == null ? new ArrayList<>() : mMessages;
    }

    /** Never null. */
    public List<ChannelBlockedUser> getBlockedUsers() {
        return mBlockedUsers == null ? new ArrayList<>() : mBlockedUsers;
    }
}
