/*
 * Builds a full-text index of item names and descriptions that SQLite triggers on the items table
 * keep current. The triggers can only be created once items exists, and once they exist,
 * global_search must exist before any items row is written, because each trigger body writes to
 * it.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Full-text index over the items. The triggers hang off the items table, so dropping items drops
 * them as well.
 */
public class GlobalSearchFTSTable {
    public static final String TABLE_NAME = "global_search";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + TABLE_NAME
                + " USING fts4(item_id, list_id, name, description)");
    }

    /** Keeps the index in step with items; an insert first removes any older entry of the item. */
    public static void createGlobalSearchDataTrigger(SQLiteDatabase db) {
        // Shared tail of the insert and update triggers: it writes the new row's fields and closes
        // the trigger body with END.
        String reindex = " INSERT INTO " + TABLE_NAME + " (item_id, list_id, name, description)"
                + " VALUES (new.id, new.list_id, new.name, new.description); END";
        db.execSQL("CREATE TRIGGER IF NOT EXISTS global_search_items_insert AFTER INSERT ON items BEGIN"
                + " DELETE FROM " + TABLE_NAME + " WHERE item_id = new.id;" + reindex);
        // Deleting by old.id also removes the stale entry when an update changes the item's id;
        // every update rewrites the entry, even one that touches no indexed column.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS global_search_items_update AFTER UPDATE ON items BEGIN"
                + " DELETE FROM " + TABLE_NAME + " WHERE item_id = old.id;" + reindex);
        db.execSQL("CREATE TRIGGER IF NOT EXISTS global_search_items_delete AFTER DELETE ON items BEGIN"
                + " DELETE FROM " + TABLE_NAME + " WHERE item_id = old.id; END");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
