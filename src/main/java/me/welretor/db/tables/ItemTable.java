/*
 * Declares the items table, the content URIs for items and their exhibitor views, and builders for
 * URIs of a single item. The table feeds the global_search index: GlobalSearchFTSTable's triggers
 * fire on every insert, update and delete here. The URIs differ only in their path segments, and
 * DDProvider decides the query behind each one.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/**
 * List items (exhibitors, sessions, speakers...). The column order matches
 * UtilCursor.IItemsQuery.PROJECTION. The exhibitor URIs take a raw selection that the provider
 * splices after WHERE, so it may end in a "group by" clause.
 */
public class ItemTable {
    public static final String TABLE_NAME = "items";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);
    public static final Uri EXHIBITOR_CONTENT_URI = DDProvider.contentUri(TABLE_NAME, "exhibitors");
    /** Items joined with their list (selections may test list.type). */
    public static final Uri EXHIBITOR_BOOTH_CONTENT_URI = DDProvider.contentUri(TABLE_NAME, "exhibitors", "booth");
    /** Items joined with filter_reference (selections may test filter_id). */
    public static final Uri EXHIBITOR_FILTER_GROUP_FILTERED_CONTENT_URI =
            DDProvider.contentUri(TABLE_NAME, "exhibitors", "filtered");
    /** One row per filter of a group, with its exhibitor count (FilterDAO). */
    public static final Uri EXHIBITOR_FILTER_GROUP_CONTENT_URI =
            DDProvider.contentUri(TABLE_NAME, "exhibitors", "filter_group");

    public static Uri buildItemUri(String itemId) {
        // For itemId "I7" the segments are items, id, I7.
        return DDProvider.contentUri(TABLE_NAME, "id", itemId);
    }

    /** Answers the columns of the list that holds the item (e.g. "type"). */
    public static Uri buildGetItemListTypeUri(String itemId) {
        // The segment is list_type and the argument is an item id, unlike
        // ListTable.buildGetListTypeByListIdUri, which takes a list id.
        return DDProvider.contentUri(TABLE_NAME, "list_type", itemId);
    }

    public static void createTable(SQLiteDatabase db) {
        // id is the item's own identifier, while _id is only the local row key; complete is 1 when
        // an insert leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id TEXT UNIQUE, "
                + "description TEXT, "
                + "image_url TEXT, "
                + "name TEXT, "
                + "list_id TEXT, "
                + "subtitle TEXT, "
                + "location TEXT, "
                + "display_order INTEGER, "
                + "complete INTEGER DEFAULT 1, "
                + "url TEXT, "
                + "email TEXT, "
                + "phone TEXT, "
                + "address TEXT, "
                + "website TEXT, "
                + "filter_ids TEXT, "
                + "external_id TEXT, "
                + "allow_rating INTEGER, "
                + "allow_checkin INTEGER, "
                + "start_time INTEGER, "
                + "end_time INTEGER, "
                + "facebook_url TEXT, "
                + "twitter_handle TEXT, "
                + "linkedin_url TEXT, "
                + "modified INTEGER, "
                + "booth_identifier TEXT)");
        // The index on list_id lets per-list queries skip a full scan, and IF NOT EXISTS lets
        // createTable run again on an existing database.
        db.execSQL("CREATE INDEX IF NOT EXISTS items_list_id_index ON " + TABLE_NAME + " (list_id)");
    }

    public static void dropTable(SQLiteDatabase db) {
        // Dropping items also drops the global_search triggers defined on it, so they must be
        // created again after createTable.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
