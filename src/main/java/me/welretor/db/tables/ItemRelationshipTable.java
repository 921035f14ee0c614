/*
 * Creates and drops the item relationship table; the UNIQUE triple lets two items be linked under
 * several relationship types, but under each type only once per direction.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Relations between items (e.g. a session and its speakers). */
public class ItemRelationshipTable {
    public static final String TABLE_NAME = "item_relationship";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "item_id TEXT, related_item_id TEXT, relationship_type TEXT, UNIQUE (item_id, related_item_id, relationship_type))");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
