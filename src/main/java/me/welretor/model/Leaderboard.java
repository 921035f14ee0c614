/*
 * Turns the leaderboard answer into one batch of provider operations. Each user becomes a full
 * user row with its score and comma-joined group ids, and each group becomes a user_groups row.
 * Users come first in the batch and groups after them. A list the server left out is skipped
 * instead of failing.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.UserTable;

/** Answer of the leaderboard call: the scored users (with their group ids) and the user groups. */
public class Leaderboard extends BaseModel {
    private static final long serialVersionUID = 1L;

    @SerializedName("Users")
    private List<User> mUsers;
    @SerializedName("UserGroups")
    private List<UserGroup> mUserGroups;

    /**
     * Read only by getContentProviderOperations, which copies its three fields into the
     * user_groups columns; DisplayOrder is 0 when the server omits it.
     */
    public static class UserGroup extends BaseModel {
        private static final long serialVersionUID = 1L;
        @SerializedName("Id")
        String mUserGroupId;
        @SerializedName("Name")
        String mName;
        @SerializedName("DisplayOrder")
        int mDisplayOrder;
    }

    /** Upserts the users with their scores and groups, and the user groups. */
    public ArrayList<ContentProviderOperation> getContentProviderOperations() {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        if (mUsers != null) {
            for (User user : mUsers) {
                // The one-argument overload writes the score, which this call exists to store.
                batch.addAll(insert(UserTable.CONTENT_URI, User.getContentValuesForUser(user)));
            }
        }
        if (mUserGroups != null) {
            for (UserGroup group : mUserGroups) {
                ContentValues cv = new ContentValues();
                cv.put("user_group_id", group.mUserGroupId);
                cv.put("name", group.mName);
                cv.put("display_order", group.mDisplayOrder);
                batch.addAll(insert(DDProvider.contentUri("user_groups"), cv));
            }
        }
        return batch;
    }
}
