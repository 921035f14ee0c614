/*
 * Creates and drops the user table and builds the provider Uris for all users, one user by
 * user_id, the whole leaderboard and the leaderboard of one user group.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/**
 * Users of the event. An insert is an upsert on user_id; score is filled by the leaderboard and
 * user_groups holds the comma-joined ids of the user's groups.
 */
public class UserTable {
    public static final String TABLE_NAME = "user";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);
    /** Users that have a score; sort as given (e.g. "score DESC"). */
    public static final Uri LEADERBOARD_URI = DDProvider.contentUri(TABLE_NAME, "leaderboard");

    /**
     * The user id goes to contentUri after the id segment; since user_id is UNIQUE it names at
     * most one row.
     */
    public static Uri buildGetByUserId(String userId) {
        return DDProvider.contentUri(TABLE_NAME, "id", userId);
    }

    /**
     * Shares the leaderboard segment with LEADERBOARD_URI and adds the group id, one of the ids
     * that user_groups joins with commas.
     */
    public static Uri buildLeaderboardForUserGroupUri(String groupId) {
        return DDProvider.contentUri(TABLE_NAME, "leaderboard", groupId);
    }

    public static void createTable(SQLiteDatabase db) {
        // score has no NOT NULL or default, so a user the leaderboard never filled keeps a null
        // score.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT UNIQUE, "
                + "user_identifier_id TEXT, "
                + "user_first_name TEXT, "
                + "user_last_name TEXT, "
                + "user_title TEXT, "
                + "user_company TEXT, "
                + "user_image_url TEXT, "
                + "user_email TEXT, "
                + "user_linkedin_id TEXT, "
                + "score INTEGER, "
                + "user_groups TEXT)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
