/*
 * Declares the filter table and builds the provider URIs that select filters by list, by group, by
 * item, or per group with reference counts. Each builder only hands TABLE_NAME, a fixed word and
 * the ids to DDProvider.contentUri as path segments; the provider picks the query. The group
 * fields are repeated on every filter row instead of living in their own table.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/**
 * Filters (categories) of the lists, grouped by filter_group_id. Items point at their filters
 * through filter_reference. The URIs below are answered by FilterDAO.
 */
public class FilterTable {
    public static final String TABLE_NAME = "filter";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static Uri buildFilterByListIdUri(String listId) {
        // For listId "L1" the segments are filter, list, L1.
        return DDProvider.contentUri(TABLE_NAME, "list", listId);
    }

    /** One row per filter of the group with its references counted. */
    public static Uri buildItemCountByFilterGroupIdUri(String filterGroupId) {
        return DDProvider.contentUri(TABLE_NAME, "group_count", filterGroupId);
    }

    /** Path: filter/group_count/{groupId}/search/{text} (FilterDAO reads segments 2 and 4). */
    public static Uri buildItemCountByFilterGroupIdSearchUri(String filterGroupId, String text) {
        return DDProvider.contentUri(TABLE_NAME, "group_count", filterGroupId, "search", text);
    }

    public static Uri buildExhibitorCategoryByItemIdUri(String itemId) {
        // Item lookups have to go through filter_reference, since this table has no item column.
        return DDProvider.contentUri(TABLE_NAME, "item", itemId);
    }

    public static Uri buildFilterGroupByGroupIdUri(String filterGroupId) {
        return DDProvider.contentUri(TABLE_NAME, "group", filterGroupId);
    }

    public static void createTable(SQLiteDatabase db) {
        // filter_id is UNIQUE, so each filter belongs to one list and one group; display_order is
        // only stored here, and any ordering is left to the queries.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "filter_id TEXT UNIQUE, "
                + "list_id TEXT, "
                + "filter_group_id TEXT, "
                + "filter_name TEXT, "
                + "filter_group_type TEXT, "
                + "filter_group_name TEXT, "
                + "display_order INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
