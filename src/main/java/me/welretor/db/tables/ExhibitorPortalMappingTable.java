/*
 * Creates and drops the exhibitor portal mapping table; the UNIQUE pair lets an item map to many
 * portals and a portal to many items, but each item and portal pair only once.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Links exhibitors to their portal accounts. */
public class ExhibitorPortalMappingTable {
    public static final String TABLE_NAME = "exhibitor_portal_mapping";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "item_id TEXT, portal_id TEXT, role TEXT, UNIQUE (item_id, portal_id))");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
