/*
 * Checks how the app's SQLite schema is created, upgraded and rebuilt through DataBaseHelper, and
 * reads data back through the DDProvider content URIs the app uses. Helpers run raw SQL on the
 * helper's writable database, count tables and flatten query results into short strings, and each
 * test starts from TestKit.reset. The tests cover an upgrade from an older stored version, a full
 * rebuild when the version is one that is not upgraded, a provider delete that keeps leads, and
 * the list and filter query URIs.
 */
package me.welretor.db.dao;

import static me.welretor.TestKit.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.StateManager;
import me.welretor.TestKit;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ListTable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
    }

    private static SQLiteDatabase db() {
        return DataBaseHelper.getInstance(app()).getWritableDatabase();
    }

    private static long count(String sql) {
        return DatabaseUtils.longForQuery(db(), sql, null);
    }

    private static long tables() {
        // Leaves out Android's metadata table, SQLite's sequence table and any table whose
        // creation SQL gives a quoted name, so only the app's own tables are counted.
        return count("SELECT count(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence') AND sql NOT LIKE 'CREATE TABLE ''%'");
    }

    /** Each row's columns joined with ':'. */
    private static String rows(Uri uri, String[] projection, String sort) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(uri, projection, null, null, sort)) {
            while (c.moveToNext()) {
                // Only the first two columns are used, and a null column prints as null, so Bob
                // with no identifier shows as Bob:null.
                rows.add(c.getString(0) + (c.getColumnCount() > 1 ? ":" + c.getString(1) : ""));
            }
        }
        return String.join(" ", rows);
    }

    private static void seedLeadAndUser(SQLiteDatabase db) {
        db.execSQL("INSERT INTO user (user_id, user_first_name) VALUES ('102', 'Bob')");
        db.execSQL("INSERT INTO lead (lead_temp_id) VALUES ('t1')");
    }

    @Test
    public void upgradeFrom80100_keepsDataAndAddsIdentifierColumn() throws Exception {
        // The file name must match the one DataBaseHelper opens, so the hand-made database below
        // is the one the provider reads.
        File path = app().getDatabasePath("Flock_DB");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE, user_first_name TEXT)");
        LeadsTable.createTable(old);
        seedLeadAndUser(old);
        // The file is stored at version 80100 with the old user columns, and closing it lets the
        // helper reopen it and run its upgrade on the first query.
        old.setVersion(80100);
        old.close();
        // The user row survives, and the added user_identifier_id column exists but is empty.
        assertEquals("Bob:null", rows(DDProvider.contentUri("user", "id", "102"),
                new String[] {"user_first_name", "user_identifier_id"}, null));
        assertEquals(1, count("SELECT count(*) FROM lead"));
    }

    @Test
    public void create_otherVersionChangeWipesAndRebuilds_clearDatabaseKeepsLeads() throws Exception {
        // A fresh database holds 37 app tables at version 90000.
        assertEquals(37, tables());
        assertEquals(90000, db().getVersion());
        seedLeadAndUser(db());
        StateManager.setModifiedSince(app(), "leadcapture/leads", new Date());
        // Deleting through the EventUpdater URI empties user but leaves the lead row.
        app().getContentResolver().delete(DDProvider.EventUpdater.CONTENT_URI, null, null);
        assertEquals(1, count("SELECT count(*) FROM lead"));
        assertEquals(0, count("SELECT count(*) FROM user"));

        seedLeadAndUser(db());
        // A stored version of 85000 is not upgraded in place: after the reset both tables are
        // empty, all 37 tables exist again and the lead modified-since mark is gone.
        db().setVersion(85000);
        TestKit.reset();
        assertEquals(0, count("SELECT count(*) FROM lead") + count("SELECT count(*) FROM user"));
        assertEquals(37, tables());
        assertNull(StateManager.getModifiedSince(app(), "leadcapture/leads"));
    }

    @Test
    public void filterAndListQueries_answerThroughProviderUris() {
        db().execSQL("INSERT INTO list (list_id, group_id, name, description, type) VALUES"
                + " ('L1', 'G1', 'Exhibitors', 'Companies', 2), ('L2', 'G1', 'Sessions', 'Talks', 1), ('L3', 'G2', 'Other', '', 1)");
        db().execSQL("INSERT INTO filter (filter_id, list_id, filter_group_id, filter_name, filter_group_type) VALUES"
                + " ('F1', 'L1', 'FG1', 'Food', 'ExhibitorCategory'), ('F2', 'L1', 'FG1', 'Tech', 'ExhibitorCategory'),"
                + " ('F3', NULL, 'FG1', 'Loose', 'Topic')");
        db().execSQL("INSERT INTO items (id, list_id) VALUES ('I1', 'L1'), ('I2', 'L1')");
        db().execSQL("INSERT INTO filter_reference (filter_id, item_id) VALUES ('F1', 'I1'), ('F1', 'I2'), ('F2', 'I1')");

        // For L1 the list-type URI returns the type and the name, 2 and Exhibitors.
        assertEquals("2:Exhibitors", rows(ListTable.buildGetListTypeByListIdUri("L1"), null, null));
        assertEquals("L1 L2", rows(ListTable.buildListBySubjectIdUri("G1"), new String[] {"list_id"}, "name"));
        // The search term talk matches only L2, whose description is Talks.
        assertEquals("L2", rows(ListTable.buildSearchListBySubjectIdUri("G1", "talk"), new String[] {"list_id"}, "name"));

        String[] countByFilter = {"filter.filter_name", "count(filter_reference.item_id)"};
        assertEquals("Food Tech", rows(FilterTable.buildFilterByListIdUri("L1"), new String[] {"filter_name"}, "filter_name"));
        // Counts come from filter_reference: F1 links two items, F2 links one, and Loose links
        // none but is still listed with 0.
        assertEquals("Food:2 Loose:0 Tech:1",
                rows(FilterTable.buildItemCountByFilterGroupIdUri("FG1"), countByFilter, "filter.filter_name"));
        // The padded term " foo " still matches Food, so surrounding spaces do not spoil the
        // match.
        assertEquals("Food:2",
                rows(FilterTable.buildItemCountByFilterGroupIdSearchUri("FG1", " foo "), countByFilter, null));
        assertEquals("Food Tech",
                rows(FilterTable.buildExhibitorCategoryByItemIdUri("I1"), new String[] {"filter_name"}, "filter_name"));
        // Loose is in group FG1 too, yet it is left out of this result.
        assertEquals("Food Tech",
                rows(FilterTable.buildFilterGroupByGroupIdUri("FG1"), new String[] {"filter_name"}, "filter_name"));
    }
}
