/*
 * Turns parsed server models into lists of ContentProviderOperation that callers apply later;
 * nothing is written to the provider here. Most methods loop over their input and either build
 * insert operations from each model's content values or append the operations the model builds
 * itself. Activity feed parsing is nested: parseActivityFeedGroup emits a group row and calls
 * parseActivityFeed, which stamps each item with the group id and calls parseActivityFeedItem. The
 * static Gson, which serializes nulls and uses upper-camel-case field names, is passed to
 * ActivityFeedItem.getContentValues.
 */
package me.welretor.cache.service;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.model.v2.channels.RoomUser;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.BeaconMessage;
import me.welretor.model.Booth;
import me.welretor.model.ItemRating;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.Poll;
import me.welretor.model.Showup;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityType;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class RemoteContentHandler {

    private static final String TAG = LogUtils.getTag(RemoteContentHandler.class);

    /**
     * Static and shared by all instances; only parseActivityFeedItem uses it.
     */
    private static Gson gson = new GsonBuilder()
            .serializeNulls()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create();

    public List<ContentProviderOperation> parseActivityFeedItem(ActivityFeedItem activityFeedItem) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<>();
        // Exceptions while building operations are logged and swallowed, so the caller gets
        // whatever was added before the failure, possibly an empty list or just the source user
        // insert.
        try {
            if (activityFeedItem.getSource() != null) {
                // The source user insert precedes the activity insert, addressed by that user's
                // id.
                batch.add(ContentProviderOperation.newInsert(UserTable.buildGetByUserId(activityFeedItem.getSource().getId()))
                .withValues(User.getContentValuesForUser(activityFeedItem.getSource(), false))
                .build());
            }

            // fall back to the activity id when no group id is set
            if (activityFeedItem.getActivityGroupId() == null) {
                activityFeedItem.setActivityGroupId(activityFeedItem.getActivityId());
            }
            batch.add(ContentProviderOperation.newInsert(ActivityTable.CONTENT_URI)
                    .withValues(activityFeedItem.getContentValues(gson))
                    .build());
        } catch (Exception e) {
            DDLog.e(TAG, e.getMessage(), e);
        }

        return batch;
    }

    public List<ContentProviderOperation> parseActivityFeed(List<ActivityFeedItem> activityFeed,  String activityGroupId) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<>();
        for (ActivityFeedItem activity : activityFeed) {
            // The id passed in overrides any id already on the item; if it is null,
            // parseActivityFeedItem falls back to the item's activity id.
            activity.setActivityGroupId(activityGroupId);
            batch.addAll(parseActivityFeedItem(activity));
        }
        return batch;
    }

    public List<ContentProviderOperation> parseActivityFeedGroup(List<ActivityFeedGroup> activityFeedGroup, Date modifiedBefore, String groupingId) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<>();

        // With no groupingId and no modifiedBefore the batch starts by deleting all group and
        // activity rows, so the inserts after it replace the feed; otherwise rows are only added.
        if (StringUtils.isBlank(groupingId) && modifiedBefore == null) {
            batch.add(ContentProviderOperation.newDelete(ActivityGroupTable.CONTENT_URI).build());
            batch.add(ContentProviderOperation.newDelete(ActivityTable.CONTENT_URI).build());
        }

        for (ActivityFeedGroup group : activityFeedGroup) {

            // Only the first activity decides whether a group is dropped. getActivities is
            // dereferenced directly, so each group needs a non-null list here.
            if(group.getActivities().isEmpty() || group.getActivities().get(0).isDisabled() || shouldSkipActivityGroup(group)){
                continue;
            }
            batch.add(ContentProviderOperation.newInsert(ActivityGroupTable.CONTENT_URI)
                    .withValues(group.getContentValues(groupingId))
                    .build());

            // The group row above is built from groupingId, while the child activities get the
            // group's own id when it is not blank.
            String groupId = group.getActivityGroupId();
            // fall back to groupingId when the group has no id
            if (StringUtils.isBlank(groupId)) {
                groupId = groupingId;
            }
            batch.addAll(parseActivityFeed(group.getActivities(), groupId));
        }

        return batch;

    }

    /**
     * currentUsers maps user id to stored user values and decides between inserting and updating
     * each lead user.
     */
    public List<ContentProviderOperation> parseLeads(List<Lead> leads, Map<String, ContentValues> currentUsers) throws IOException {

        List<ContentProviderOperation> batch = new ArrayList<>();

        for (Lead lead : leads) {
            if (lead.getLeadUser() != null
                    && StringUtils.isNotBlank(lead.getLeadUser().getId())) {
                LeadUser leadUser = lead.getLeadUser();
                ContentValues cvUser = currentUsers.get(leadUser.getId());
                ContentValues cvLeadUser = LeadUser.getContentValuesFoLeadrUser(leadUser);
                ContentProviderOperation op;
                if (cvUser == null) {
                    op = ContentProviderOperation.newInsert(UserTable.CONTENT_URI)
                            .withValues(cvLeadUser)
                            .build();

                } else {
                    // The lead user's values overwrite matching keys in the stored values, and
                    // stored columns the lead lacks are kept in the update; the map's own entry is
                    // modified.
                    cvUser.putAll(cvLeadUser);
                    op = ContentProviderOperation.newUpdate(UserTable.CONTENT_URI)
                            .withValues(cvUser)
                            .build();
                }
                batch.add(op);
            }
            // Every lead, with or without a user, is marked synced and not syncing before its
            // content values are taken.
            lead.setSynced(true);
            lead.setSyncing(false);
            batch.add(ContentProviderOperation.newInsert(LeadsTable.CONTENT_URI)
                    .withValues(Lead.getContentValuesForLead(lead))
                    .build());
        }

        return batch;
    }

    public List<ContentProviderOperation> parseItemRatings(List<ItemRating> itemRatings) throws IOException {
        // Null or empty input returns null, not an empty list.
        List<ContentProviderOperation> batch = null;

        if (itemRatings != null && !itemRatings.isEmpty()) {
            batch = new ArrayList<>();
            // The delete uses only the first rating's item id, then each rating adds a rating
            // insert and a user insert; e.g. three ratings give one delete plus six inserts, seven
            // operations.
            String itemId = itemRatings.get(0).getItem().getId();
            batch.add(ContentProviderOperation.newDelete(ItemRatingsTable.buildRatingsForItemUri(itemId)).build());
            for (ItemRating rating : itemRatings) {
                batch.add(ContentProviderOperation.newInsert(ItemRatingsTable.CONTENT_URI).withValues(rating.getContentValues()).build());
                batch.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI).withValues(User.getContentValuesForUser(rating.getSource())).build());
            }
        }

        return batch;
    }

    public List<ContentProviderOperation> parseShowups(List<Showup> showups) throws IOException {

        List<ContentProviderOperation> batch = new ArrayList<>();

        for (Showup s : showups) {
            batch.add(ContentProviderOperation.newInsert(ShowupTable.CONTENT_URI).withValues(s.getContentValues()).build());
        }

        return batch;
    }

    public List<ContentProviderOperation> parseBooths(List<Booth> booths) throws IOException {

        List<ContentProviderOperation> batch = new ArrayList<>();

        for(Booth b : booths) {
            batch.addAll(b.getContentProviderOperation());
        }

        return batch;
    }

    public List<ContentProviderOperation> parsePolls(List<Poll> polls) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<>();
        for (Poll b : polls) {
            batch.addAll(parseSinglePoll(b));
        }
        return batch;
    }

    public List<ContentProviderOperation> parseSinglePoll(Poll poll) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<>();

        // Copies the poll's operations into a new list, so callers can add to the result.
        batch.addAll(poll.getContentProviderOperation());

        return batch;
    }

    public List<ContentProviderOperation> parseSingleBeaconMessage(BeaconMessage beaconMessage) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<>();

        batch.addAll(beaconMessage.getContentProviderOperation());
        return batch;
    }

    public List<ContentProviderOperation> parseRooms(List<Room> rooms) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<>();

        // Read once so that each room's member list can leave out the current user.
        String currentUserId = StateManager.getUserId(WelreTorApplication.getInstance());
        for (Room room: rooms) {
            batch.addAll(room.getContentProviderOperation());
            List<String> members = room.getMembers();
            // The id is parsed after the room's operations are added and before the null-members
            // check, so a non-numeric id throws NumberFormatException even for a room without
            // members.
            int roomId = Integer.parseInt(room.getId());

            if(members == null) {
                continue;
            }
            //add every member other than the current user
            for (String userid: members) {
                if (!userid.equals(currentUserId)) {
                    RoomUser roomUser = new RoomUser(roomId, userid);
                    batch.addAll(roomUser.getContentProviderOperation());
                }
            }
        }

        return batch;
    }

    public List<ContentProviderOperation> parseMessages(List<Message> messages) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<>();

        for (Message message: messages) {
            batch.addAll(message.getContentProviderOperation());
        }

        return batch;
    }

    public List<ContentProviderOperation> parseBlockedUsers (List<ChannelBlockedUser> blockedUsers) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<>();

        for (ChannelBlockedUser blockedUser: blockedUsers) {
            batch.addAll(blockedUser.getContentProviderOperation());
        }

        return batch;
    }

    // Skip the group when its first activity has an unknown type
    protected boolean shouldSkipActivityGroup (ActivityFeedGroup group) {
        // A null or empty list returns false here, leaving those cases to the caller; a group
        // whose first activity is UNKNOWN is skipped even if later activities are known.
        return group.getActivities() == null || group.getActivities().isEmpty() ? false :
                group.getActivities().get(0).getType() == ActivityType.UNKNOWN;
    }

}
