/*
 * Gson reads a group together with its activities. getContentValues turns the group into one row
 * recording how many activities it held and the grouping it was fetched under. Each activity gets
 * its own row through ActivityFeedItem.getContentValues.
 */
package me.welretor.model.activityfeed;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import me.welretor.model.BaseModel;

/**
 * A group of related activities shown as one feed card.
 */
public class ActivityFeedGroup extends BaseModel {

    private static final long serialVersionUID = 1L;

    @SerializedName("ActivityGroupId")
    private String mActivityGroupId;
    @SerializedName("Activities")
    private List<ActivityFeedItem> mActivities;

    public String getActivityGroupId() {
        return mActivityGroupId;
    }

    /** Never null: a group sent without activities has an empty list. */
    public List<ActivityFeedItem> getActivities() {
        // Stored, so later calls and any additions see the same list.
        if (mActivities == null) {
            mActivities = new ArrayList<>();
        }
        return mActivities;
    }

    /**
     * Row of the activity group table; groupingId names the grouping the group was fetched under
     * (null for the main feed).
     */
    public ContentValues getContentValues(String groupingId) {
        ContentValues cv = new ContentValues();
        cv.put("activity_group_id", mActivityGroupId);
        cv.put("activity_grouping_id", groupingId);
        // Counted through getActivities, so a group without activities stores 0 instead of failing
        // on null.
        cv.put("activity_group_count", getActivities().size());
        // mUpdated comes from BaseModel, not from this class.
        putDate(cv, "activity_group_updated", mUpdated);
        return cv;
    }
}
