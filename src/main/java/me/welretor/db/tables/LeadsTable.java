/*
 * Declares the lead table, its provider URIs, and builders that address a lead by lead_id or by
 * lead_temp_id. lead_id may be null, so lead_temp_id gives a second key for reaching a row. Both
 * columns are indexed but not UNIQUE, so the schema does not stop two rows from sharing an id.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/**
 * Captured leads. Each row also holds the lead user's fields, so every lead query is a plain
 * "FROM lead". The table survives DataBaseHelper.clearDatabase, which then runs createTable again.
 */
public class LeadsTable {
    public static final String TABLE_NAME = "lead";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);
    /** Synced leads plus the logged-in user's unsynced ones (LeadDAO.getLeadsExceptExUserUnsynced). */
    public static final Uri LEAD_LIST_URI = DDProvider.contentUri(TABLE_NAME, "list");

    public static Uri buildLeadForId(String leadId) {
        return DDProvider.contentUri(TABLE_NAME, "id", leadId);
    }

    public static Uri buildLeadForTempId(String tempId) {
        // For tempId "T1" the segments are lead, temp, T1.
        return DDProvider.contentUri(TABLE_NAME, "temp", tempId);
    }

    public static void createTable(SQLiteDatabase db) {
        // The sync and retry columns are NOT NULL DEFAULT 0: leaving them out of an insert gives
        // 0, while an explicit null breaks the constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lead_id TEXT, "
                + "lead_temp_id TEXT, "
                + "lead_synced INTEGER NOT NULL DEFAULT 0, "
                + "lead_is_syncing INTEGER NOT NULL DEFAULT 0, "
                + "lead_capturer_id TEXT, "
                + "lead_try_next_time INTEGER NOT NULL DEFAULT 0, "
                + "lead_retries INTEGER NOT NULL DEFAULT 0, "
                + "lead_scanned_at INTEGER, "
                + "lead_updated INTEGER, "
                + "lead_notes TEXT, "
                + "lead_qualification TEXT, "
                + "lead_scanned_data TEXT, "
                + "lead_scan_type INTEGER, "
                + "lead_source INTEGER, "
                + "lead_user_id TEXT, "
                + "lead_user_identifier TEXT, "
                + "lead_user_first_name TEXT, "
                + "lead_user_last_name TEXT, "
                + "lead_user_email TEXT, "
                + "lead_user_title TEXT, "
                + "lead_user_company TEXT, "
                + "lead_user_image_url TEXT)");
        // Both indexes use IF NOT EXISTS, so running createTable again on a kept table leaves them
        // as they are.
        db.execSQL("CREATE INDEX IF NOT EXISTS lead_id_index ON " + TABLE_NAME + " (lead_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS lead_temp_id_index ON " + TABLE_NAME + " (lead_temp_id)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
