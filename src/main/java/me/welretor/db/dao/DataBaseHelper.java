/*
 * Singleton SQLiteOpenHelper that owns the app's SQLite file, Flock_DB. onCreate creates every
 * table plus the global-search FTS table and its trigger. onUpgrade either adds one column for the
 * known upgrade step or drops and rebuilds everything. clearDatabase takes the same
 * drop-and-rebuild path but leaves the leads table in place. All schema work runs under the shared
 * static lock. Each rebuild also clears the API shared preferences and the stored sync time.
 */
package me.welretor.db.dao;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.BadgesTable;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.db.tables.BoothTable;
import me.welretor.db.tables.ConnectionTable;
import me.welretor.db.tables.ExhibitorPortalMappingTable;
import me.welretor.db.tables.FileTable;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.GlobalSearchFTSTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.HashtagTable;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ListTable;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.db.tables.PhotoFeedTable;
import me.welretor.db.tables.PollTable;
import me.welretor.db.tables.SearchSuggestTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.SurveyListMappingTable;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.db.tables.UserExhibitorMappingTable;
import me.welretor.db.tables.UserGroupsTable;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.ChannelBlockUserTable;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.db.tables.channnel.SessionRoomMappingTable;
import me.welretor.util.DDLog;

/*
 * Database helper, used to create and upgrade databases
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DDDatabase";
    private final static String FLOCK_DB = "Flock_DB";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. onUpgrade's column-only
     * branch is keyed to 90000, so raising this number without changing that branch makes every
     * upgrade drop all data.
     */
    private static final int DATABASE_VERSION = 90000;

    /**
     * Guards both creation of the singleton and all schema changes. Java monitors are reentrant,
     * so dropAndRecreateTables can call onCreate while it still holds this lock.
     */
    private static final Object sLock = new Object();

    private static DataBaseHelper sInstance;

    /**
     * Only the application context reaches the superclass, so the long-lived singleton does not
     * keep the caller's context.
     */
    private DataBaseHelper(Context context) {
        super(context.getApplicationContext(), FLOCK_DB, null, DATABASE_VERSION);
    }

    /**
     * Creates the helper lazily on the first call and returns that same instance afterwards. The
     * context only matters on the first call.
     */
    public static synchronized DataBaseHelper getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new DataBaseHelper(context);
            }
        }
        return sInstance;
    }

    /**
     * Drops and rebuilds every table except leads, because recreate is false here. API preferences
     * and sync time are cleared as well.
     */
    public void clearDatabase(SQLiteDatabase db) {
        dropAndRecreateTables(db, false);
    }

    /**
     * Only delegates to the superclass; the annotation is needed because onConfigure exists only
     * from API 16.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    /**
     * Called by SQLiteOpenHelper when the file has no schema yet, and also from
     * dropAndRecreateTables after the drops.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (sLock) {
            ListTable.createTable(db);
            ItemTable.createTable(db);
            UserTable.createTable(db);
            ActivityTable.createTable(db);
            SearchSuggestTable.createTable(db);
            ActivityGroupTable.createTable(db);
            BadgesTable.createTable(db);
            GroupTable.createTable(db);
            ConnectionTable.createTable(db);
            ItemRatingsTable.createTable(db);
            SurveyTable.createTable(db);
            SurveyQuestionsTable.createTable(db);
            LeadsTable.createTable(db);
            FilterTable.createTable(db);
            FilterReferencesTable.createTable(db);
            NotificationsTable.createTable(db);
            UserSyncTable.createTable(db);
            ItemRelationshipTable.createTable(db);
            UserGroupsTable.createTable(db);
            ShowupTable.createTable(db);
            ItemFileTable.createTable(db);
            FileTable.createTable(db);

            SurveyReferenceTable.createTable(db);
            GlobalSearchFTSTable.createTable(db);
            GlobalSearchFTSTable.createGlobalSearchDataTrigger(db);

            BoothTable.createTable(db);

            PollTable.createTable(db);

            HashtagTable.createTable(db);

            BeaconMessagesTable.createTable(db);

            SurveyListMappingTable.createTable(db);
            UserExhibitorMappingTable.createTable(db);

            ExhibitorPortalMappingTable.createTable(db);

            PhotoFeedTable.createTable(db);
            RoomTable.createTable(db);
            MessageTable.createTable(db);
            RoomUserTable.createTable(db);
            ChannelBlockUserTable.createTable(db);

            SessionRoomMappingTable.createTable(db);

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (sLock) {
            // Only versions at or below 80100 that upgrade to exactly 90000 keep their data; this
            // path adds user_identifier_id to user and changes nothing else. For example, 80100 to
            // 90000 just runs the ALTER, while 85000 to 90000 falls to the branch below and loses
            // all data.
            if (oldVersion <= 80100 && newVersion == 90000) {
                db.execSQL("ALTER TABLE user ADD COLUMN user_identifier_id TEXT");
            } else if(newVersion != oldVersion) {
                DDLog.w(TAG, "Destroying old data during upgrade");
                // Passing true here means the leads table is dropped too, unlike in clearDatabase.
                dropAndRecreateTables(db, true);
            }
        }
    }

    /**
     * Despite its name, recreate only decides whether the leads table is dropped; onCreate runs at
     * the end in both cases.
     */
    private void dropAndRecreateTables(SQLiteDatabase db, boolean recreate) {
        synchronized (sLock) {
            ItemTable.dropTable(db);
            ListTable.dropTable(db);
            UserTable.dropTable(db);
            ActivityTable.dropTable(db);
            ActivityGroupTable.dropTable(db);
            SearchSuggestTable.dropTable(db);
            BadgesTable.dropTable(db);
            GroupTable.dropTable(db);
            ConnectionTable.dropTable(db);

            ItemRatingsTable.dropTable(db);
            SurveyTable.dropTable(db);
            SurveyQuestionsTable.dropTable(db);
            if (recreate) {
                LeadsTable.dropTable(db);
            }

            FilterTable.dropTable(db);
            FilterReferencesTable.dropTable(db);

            NotificationsTable.dropTable(db);
            UserSyncTable.dropTable(db);
            ItemRelationshipTable.dropTable(db);
            UserGroupsTable.dropTable(db);
            ShowupTable.dropTable(db);

            ItemFileTable.dropTable(db);
            FileTable.dropTable(db);

            SurveyReferenceTable.dropTable(db);

            GlobalSearchFTSTable.dropTable(db);

            BoothTable.dropTable(db);

            PollTable.dropTable(db);

            HashtagTable.dropTable(db);

            BeaconMessagesTable.dropTable(db);

            SurveyListMappingTable.dropTable(db);
            UserExhibitorMappingTable.dropTable(db);

            ExhibitorPortalMappingTable.dropTable(db);

            PhotoFeedTable.dropTable(db);

            RoomTable.dropTable(db);
            MessageTable.dropTable(db);
            RoomUserTable.dropTable(db);
            ChannelBlockUserTable.dropTable(db);

            SessionRoomMappingTable.dropTable(db);

            // Uses the application singleton rather than a passed-in context, so it depends on
            // WelreTorApplication having been created.
            StateManager.clearAPISharedPref(WelreTorApplication.getInstance());
            StateManager.clearSyncTime(WelreTorApplication.getInstance());
            // Recreates the dropped tables while sLock is still held; reentrancy lets onCreate
            // take the same lock again.
            onCreate(db);
        }
    }

}
