/*
 * Declares the list table, its provider URI, and builders for one list's type, the lists of a
 * subject, and a text search within a subject. list_id is UNIQUE, and group_id ties a list to one
 * subject group.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Lists of a subject group. type holds a ListType ordinal, sort_order a ListSortOrder name. */
public class ListTable {
    public static final String TABLE_NAME = "list";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static Uri buildGetListTypeByListIdUri(String listId) {
        // For listId "L1" the segments are list, type, L1.
        return DDProvider.contentUri(TABLE_NAME, "type", listId);
    }

    public static Uri buildListBySubjectIdUri(String subjectId) {
        return DDProvider.contentUri(TABLE_NAME, "subject", subjectId);
    }

    /** Path: list/subject/{subjectId}/search/{text} (ListDAO reads segments 2 and 4). */
    public static Uri buildSearchListBySubjectIdUri(String subjectId, String text) {
        return DDProvider.contentUri(TABLE_NAME, "subject", subjectId, "search", text);
    }

    public static void createTable(SQLiteDatabase db) {
        // Because type stores an ordinal, reordering or inserting ListType constants changes the
        // meaning of rows already stored; sort_order stores a name, so renaming a ListSortOrder
        // constant has the same effect on stored rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "list_id TEXT UNIQUE, "
                + "group_id TEXT, "
                + "name TEXT, "
                + "description TEXT, "
                + "type INTEGER, "
                + "sort_order TEXT, "
                + "display_order INTEGER, "
                + "icon TEXT)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
