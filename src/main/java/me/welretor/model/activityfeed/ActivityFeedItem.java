/*
 * Gson reads one feed activity, including its full source user. getContentValues keeps the fields
 * the feed queries on as columns and the whole object as JSON, so the item can be rebuilt from
 * activity_json alone. getType maps a missing type to UNKNOWN, so both the column and callers see
 * a non-null type.
 */
package me.welretor.model.activityfeed;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import me.welretor.model.BaseModel;
import me.welretor.model.User;

/**
 * One activity of the feed: who did what, when, in which group.
 */
public class ActivityFeedItem extends BaseModel {

    private static final long serialVersionUID = 1L;

    /** The id of the check-in (or other post) the activity is about. */
    @SerializedName("Id")
    private String mId;
    @SerializedName("ActivityId")
    private String mActivityId;
    @SerializedName("ActivityGroupId")
    private String mActivityGroupId;
    @SerializedName("Type")
    private ActivityType mType;
    /**
     * A full User; only its id goes to a column, and the rest survives in activity_json.
     */
    @SerializedName("Source")
    private User mSource;
    @SerializedName("Created")
    private Date mCreated;
    @SerializedName("Disabled")
    private boolean mDisabled;

    public String getId() {
        return mId;
    }

    public String getActivityId() {
        return mActivityId;
    }

    public String getActivityGroupId() {
        return mActivityGroupId;
    }

    public void setActivityGroupId(String activityGroupId) {
        mActivityGroupId = activityGroupId;
    }

    /** Gson leaves an unknown type null; that reads as UNKNOWN. */
    public ActivityType getType() {
        return mType == null ? ActivityType.UNKNOWN : mType;
    }

    public User getSource() {
        return mSource;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * Row of the activity table: the keys the feed queries on, plus the whole item as JSON written
     * with the given Gson.
     */
    public ContentValues getContentValues(Gson gson) {
        ContentValues cv = new ContentValues();
        cv.put("activity_id", mActivityId);
        cv.put("activity_group_id", mActivityGroupId);
        // Goes through getType, so a null type is stored as "UNKNOWN" and the column is never
        // null.
        cv.put("activity_type", getType().name());
        // An activity without a source stores a null user id.
        cv.put("activity_source_user_id", mSource == null ? null : mSource.getId());
        putDate(cv, "activity_created", mCreated);
        // Stored as 1 for disabled and 0 otherwise.
        cv.put("activity_disabled", mDisabled ? 1 : 0);
        // Serializes this whole object, mId and the source user included, with the caller's Gson.
        // Reading activity_json back needs a Gson with the same settings, such as the same date
        // format.
        cv.put("activity_json", gson.toJson(this));
        return cv;
    }
}
