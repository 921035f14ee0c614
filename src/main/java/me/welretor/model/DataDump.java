/*
 * Groups everything one datasync answer brings back so the sync can store it table by table.
 * Booths, polls, beacon messages and items come out as model lists that build their own inserts.
 * The remaining rows are small nested classes whose fields Gson fills, and getTableRows pairs each
 * of those lists with its content URI. Every getter hands back an empty list in place of a missing
 * one, so callers can iterate without null checks.
 */
package me.welretor.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.ListTable;
import me.welretor.db.tables.SurveyTable;

/**
 * Answer of admin/datasync: the event's shared content changed since the last sync. The inherited
 * Updated date is the server time of the dump, sent back as "modified since" next time.
 */
public class DataDump extends BaseModel {
    private static final long serialVersionUID = 1L;

    @SerializedName("Booths")
    private List<Booth> mBooths;
    @SerializedName("Polls")
    private List<Poll> mPolls;
    @SerializedName("BeaconMessages")
    private List<BeaconMessage> mBeaconMessages;
    @SerializedName("Items")
    private List<Item> mItems;
    @SerializedName("Lists")
    private List<EventList> mLists;
    @SerializedName("Filters")
    private List<Filter> mFilters;
    @SerializedName("BoothStaff")
    private List<BoothStaff> mBoothStaff;
    @SerializedName("Files")
    private List<ItemFile> mFiles;
    @SerializedName("ItemRelationships")
    private List<ItemRelationship> mItemRelationships;
    /**
     * The row type lives in Leaderboard; getTableRows stores it under the user_groups table.
     */
    @SerializedName("UserGroups")
    private List<Leaderboard.UserGroup> mUserGroups;
    @SerializedName("Surveys")
    private List<EventSurvey> mSurveys;
    @SerializedName("SurveyReferences")
    private List<SurveyReference> mSurveyReferences;

    // Rows cached by BaseDao.cacheAll: each field is named after its column.

    /** A row of the list table. */
    public static class EventList extends BaseModel {
        /**
         * Each nested row class inherits Updated from BaseModel, so any of these lists can be
         * passed to getAndStoreMaxDate.
         */
        @SerializedName("Id") String mListId;
        @SerializedName("GroupId") String mGroupId;
        @SerializedName("Name") String mName;
        /**
         * Integer rather than int, so a Type missing from the JSON stays null instead of becoming
         * 0.
         */
        @SerializedName("Type") Integer mType;
        @SerializedName("SortOrder") String mSortOrder;
    }

    /** A row of the filter table. */
    public static class Filter extends BaseModel {
        @SerializedName("Id") String mFilterId;
        @SerializedName("ListId") String mListId;
        @SerializedName("GroupId") String mFilterGroupId;
        @SerializedName("GroupName") String mFilterGroupName;
        @SerializedName("GroupType") String mFilterGroupType;
        @SerializedName("Name") String mFilterName;
    }

    /** A user staffing an exhibitor (user_exhibitor_mapping). */
    public static class BoothStaff extends BaseModel {
        @SerializedName("UserId") String mUserId;
        @SerializedName("ItemId") String mItemId;
    }

    /** A file of an item: a row of file and of item_file. */
    public static class ItemFile extends BaseModel {
        /**
         * The same objects feed both the file table and item_file (see getTableRows), so this
         * class carries the columns of both.
         */
        @SerializedName("Id") String mFileId;
        @SerializedName("ItemId") String mItemId;
        @SerializedName("Name") String mName;
        @SerializedName("Url") String mUrl;
        @SerializedName("MimeType") String mMimeType;
    }

    /** A row of item_relationship. */
    public static class ItemRelationship extends BaseModel {
        @SerializedName("ItemId") String mItemId;
        @SerializedName("RelatedItemId") String mRelatedItemId;
        @SerializedName("Type") String mRelationshipType;
    }

    /** A row of surveys. */
    public static class EventSurvey extends BaseModel {
        @SerializedName("Id") String mSurveyId;
        @SerializedName("Name") String mName;
        @SerializedName("Description") String mDescription;
        @SerializedName("Url") String mUrl;
        @SerializedName("Type") String mType;
        /**
         * Integer, so a missing display order stays null rather than sorting as 0.
         */
        @SerializedName("DisplayOrder") Integer mDisplayOrder;
    }

    /** A survey shown on an item (survey_reference). */
    public static class SurveyReference extends BaseModel {
        @SerializedName("SurveyId") String mSurveyId;
        @SerializedName("ItemId") String mItemId;
    }

    /** Never null. */
    public List<Booth> getBooths() {
        // The empty list is new on each call and not kept, so anything added to it is lost; the
        // parsed list itself is returned as is.
        return mBooths == null ? new ArrayList<>() : mBooths;
    }

    /** Never null. */
    public List<Poll> getPolls() {
        return mPolls == null ? new ArrayList<>() : mPolls;
    }

    /** Never null. */
    public List<BeaconMessage> getBeaconMessages() {
        return mBeaconMessages == null ? new ArrayList<>() : mBeaconMessages;
    }

    /** Never null. */
    public List<Item> getItems() {
        return mItems == null ? new ArrayList<>() : mItems;
    }

    /**
     * Each list of rows (never null) with its table: lists, filters, booth staff, files, item relationships, user groups,
     * surveys and their items.
     */
    public Map<Uri, List<? extends BaseModel>> getTableRows() {
        // A LinkedHashMap keeps the order of the puts, so callers walking the entries meet lists
        // before filters and file before item_file.
        Map<Uri, List<? extends BaseModel>> rows = new LinkedHashMap<>();
        rows.put(ListTable.CONTENT_URI, mLists);
        rows.put(FilterTable.CONTENT_URI, mFilters);
        // Tables with no table class are addressed by name through DDProvider.contentUri.
        rows.put(DDProvider.contentUri("user_exhibitor_mapping"), mBoothStaff);
        rows.put(DDProvider.contentUri("file"), mFiles);
        // Files go in twice, the same list under file and under item_file, so one parsed file
        // yields a row in each table.
        rows.put(DDProvider.contentUri("item_file"), mFiles);
        rows.put(DDProvider.contentUri("item_relationship"), mItemRelationships);
        rows.put(DDProvider.contentUri("user_groups"), mUserGroups);
        rows.put(SurveyTable.CONTENT_URI, mSurveys);
        rows.put(DDProvider.contentUri("survey_reference"), mSurveyReferences);
        // setValue on an entry is not a structural change, so replacing nulls during the iteration
        // is allowed; afterwards every value is a list, possibly empty.
        for (Map.Entry<Uri, List<? extends BaseModel>> entry : rows.entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue(new ArrayList<>());
            }
        }
        return rows;
    }
}
