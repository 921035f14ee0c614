/*
 * Maps each content URI to a routing code through a static UriMatcher; query, insert, update and
 * delete then switch on that code. Plain cases use the table named by the first path segment; the
 * others build SQL here or hand off to LeadDAO, FilterDAO and ListDAO. Every write is first cut
 * down to the table's real columns, which are read once per table and cached. Change notifications
 * go out per table URI. Inside applyBatch they are collected per thread and sent only after the
 * transaction commits, so observers never see half a batch.
 */
package me.welretor.db.dao;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.R;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The app's content provider over DataBaseHelper's database. Every table URI is
 * content://AUTHORITY/{table}[/...]; a table's own URI answers plain queries, inserts, updates and
 * deletes, and the sub-paths below route to the DAOs. Cursors are told to reload when anything
 * under their table's URI changes.
 */
public class DDProvider extends ContentProvider {
    private static final String TAG = "DDProvider";

    /** Must equal @string/provider_authority (the manifest's authority), checked in onCreate. */
    public static final String AUTHORITY = "me.welretor.provider";
    /**
     * The root of every URI built by contentUri; wipeEventData notifies it as a whole.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /** Deleting this URI wipes the current event's cached data; leads are kept. */
    public static final class EventUpdater {
        /**
         * Routes to EVENT_UPDATER, which only delete handles; querying or inserting this URI
         * throws.
         */
        public static final Uri CONTENT_URI = contentUri("event_updater");
    }

    /**
     * Table names that also serve as the first path segment of their routes.
     */
    private static final String LEAD = "lead", USER = "user", ITEMS = "items", LIST = "list", FILTER = "filter";

    private static final Uri LEAD_TABLE_URI = contentUri(LEAD);

    /**
     * Routing codes. TABLE means the plain table named by the first segment, and several tables
     * share it: items, list, filter, item_ratings, surveys and booth.
     */
    private static final int TABLE = 1, LEADS = 2, LEAD_ID = 3, LEAD_TEMP_ID = 4, LEAD_LIST = 5,
            USERS = 6, USER_ID = 7, LEADERBOARD = 8, LEADERBOARD_GROUP = 9,
            ITEM_ID = 10, ITEM_LIST_TYPE = 11, EXHIBITORS = 12, EXHIBITORS_BOOTH = 13,
            EXHIBITORS_FILTERED = 14, EXHIBITORS_FILTER_GROUP = 15,
            LIST_TYPE = 16, LIST_SUBJECT = 17, LIST_SUBJECT_SEARCH = 18,
            FILTER_LIST = 19, FILTER_GROUP_COUNT = 20, FILTER_GROUP_COUNT_SEARCH = 21, FILTER_ITEM = 22,
            FILTER_GROUP = 23, RATINGS_FOR_ITEM = 24, SURVEYS_FOR_ITEM = 25, BOOTHS_FOR_LEVEL = 26,
            REACT_QUERY = 27, EVENT_UPDATER = 28;

    /**
     * Unmatched URIs get NO_MATCH, which every switch sends to its default branch.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Fixed paths before "*": UriMatcher takes the first child that matches a segment.
        route(LEAD, LEADS); route("lead/id/*", LEAD_ID); route("lead/temp/*", LEAD_TEMP_ID);
        route("lead/list", LEAD_LIST); route(USER, USERS); route("user/id/*", USER_ID);
        route("user/leaderboard", LEADERBOARD); route("user/leaderboard/*", LEADERBOARD_GROUP);
        route(ITEMS, TABLE); route("items/id/*", ITEM_ID); route("items/list_type/*", ITEM_LIST_TYPE);
        route("items/exhibitors", EXHIBITORS); route("items/exhibitors/booth", EXHIBITORS_BOOTH);
        route("items/exhibitors/filtered", EXHIBITORS_FILTERED);
        route("items/exhibitors/filter_group", EXHIBITORS_FILTER_GROUP); route(LIST, TABLE);
        route("list/type/*", LIST_TYPE); route("list/subject/*", LIST_SUBJECT);
        route("list/subject/*/search/*", LIST_SUBJECT_SEARCH); route(FILTER, TABLE);
        route("filter/list/*", FILTER_LIST); route("filter/group_count/*", FILTER_GROUP_COUNT);
        route("filter/group_count/*/search/*", FILTER_GROUP_COUNT_SEARCH);
        route("filter/item/*", FILTER_ITEM); route("filter/group/*", FILTER_GROUP);
        route("item_ratings", TABLE); route("item_ratings/item/*", RATINGS_FOR_ITEM); route("surveys", TABLE);
        route("surveys/item/*", SURVEYS_FOR_ITEM); route("booth", TABLE);
        route("booth/level/*", BOOTHS_FOR_LEVEL); route("react_query_local", REACT_QUERY);
        // The trailing catch-all sends any other one-segment path to TABLE, and requireTable then
        // rejects names that are not real tables. The lead and user paths never reach it, because
        // they matched earlier.
        route("event_updater", EVENT_UPDATER); route("*", TABLE);
    }

    private static void route(String path, int code) {
        sMatcher.addURI(AUTHORITY, path, code);
    }

    /**
     * Shared by all calls, whereas a ListDAO is built per query around the open database.
     */
    private final LeadDAO mLeadDAO = new LeadDAO();
    private final FilterDAO mFilterDAO = new FilterDAO();
    /** Columns of each table, read once; values for other keys are dropped before a write. */
    private final Map<String, Set<String>> mColumns = new ConcurrentHashMap<>();
    /**
     * Holds the table.column pairs already warned about, so each dropped key is logged once per
     * process.
     */
    private final Set<String> mDroppedColumns = Collections.synchronizedSet(new HashSet<String>());
    /** URIs changed inside the running applyBatch of this thread, notified after it commits. */
    private final ThreadLocal<Set<Uri>> mBatchChanges = new ThreadLocal<>();

    /** content://AUTHORITY/segment/...; a null segment is written as "null" (it matches no row). */
    public static Uri contentUri(String... segments) {
        Uri.Builder builder = BASE_CONTENT_URI.buildUpon();
        for (String segment : segments) {
            // String.valueOf turns a null segment into "null" instead of failing. appendPath
            // encodes each segment, so a value containing a slash stays one segment.
            builder.appendPath(String.valueOf(segment));
        }
        return builder.build();
    }

    @Override
    public boolean onCreate() {
        // The database is opened on first use: opening it here could run an upgrade (which needs
        // the Application instance) before Application.onCreate.
        String authority = getContext().getString(R.string.provider_authority);
        if (!AUTHORITY.equals(authority)) {
            DDLog.w(TAG, "provider_authority " + authority + " differs from " + AUTHORITY);
        }
        // Always returns true; a mismatch is only logged, since the UriMatcher routes on AUTHORITY
        // alone.
        return true;
    }

    private SQLiteDatabase db() {
        // Uses DataBaseHelper's shared instance; getWritableDatabase opens the database on the
        // first call and hands back the same handle afterwards.
        return DataBaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = db();
        ListDAO listDAO = new ListDAO(db);
        // The final segment carries the id or key for the id-style routes, for example 42 in
        // items/id/42.
        String last = uri.getLastPathSegment();
        // Cursors watch their table's URI, so any write notified for items reloads every cursor
        // opened on an items route.
        Uri notifyUri = tableUri(uri);
        Cursor cursor;
        switch (match(uri)) {
            case LEADS:
                // LeadDAO splices the selection as raw SQL; callers with arguments get a plain query.
                cursor = selectionArgs == null ? mLeadDAO.getLeads(projection, sortOrder, selection, db)
                        : db.query(LEAD, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LEAD_ID:
                cursor = mLeadDAO.getLeadForId(uri, projection, sortOrder, db);
                break;
            case LEAD_TEMP_ID:
                cursor = mLeadDAO.getLeadForTempId(uri, projection, sortOrder, db);
                break;
            case LEAD_LIST:
                cursor = mLeadDAO.getLeadsExceptExUserUnsynced(getContext(), projection, sortOrder, db);
                break;
            case USER_ID:
                // where escapes the id into the SQL, so user/id/7 adds user_id = '7';
                // SQLiteQueryBuilder ANDs the caller's selection with it.
                cursor = where(USER, "user_id = ", last).query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LEADERBOARD:
                cursor = where(USER, "score IS NOT NULL", null)
                        .query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Commas on both sides make the match exact: for group 12, ",3,12,40," matches
            // "%,12,%" but ",112," does not.
            case LEADERBOARD_GROUP:
                // user_groups holds the comma-joined group ids of the user.
                cursor = where(USER, "score IS NOT NULL AND (',' || user_groups || ',') LIKE ", "%," + last + ",%")
                        .query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ITEM_ID:
                cursor = where(ITEMS, "items.id = ", last).query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ITEM_LIST_TYPE:
                // The ? in the fixed condition takes the item id through the argument array, so
                // the caller's own selection and arguments are ignored here.
                cursor = where(LIST, "list_id IN (SELECT list_id FROM items WHERE id = ?)", null)
                        .query(db, projection, null, new String[] {last}, null, null, sortOrder);
                break;
            case EXHIBITORS:
                cursor = spliceQuery(db, ITEMS, projection, selection, selectionArgs, sortOrder);
                break;
            case EXHIBITORS_BOOTH:
                cursor = spliceQuery(db, "items JOIN list ON items.list_id = list.list_id",
                        projection, selection, selectionArgs, sortOrder);
                break;
            case EXHIBITORS_FILTERED:
                cursor = spliceQuery(db, "items JOIN filter_reference ON items.id = filter_reference.item_id",
                        projection, selection, selectionArgs, sortOrder);
                break;
            case EXHIBITORS_FILTER_GROUP:
                cursor = FilterDAO.getItemCountByFilterGroupId(db, projection, selection, selectionArgs, sortOrder);
                break;
            case LIST_TYPE:
                cursor = listDAO.getListType(uri, projection);
                break;
            case LIST_SUBJECT:
                cursor = listDAO.getListBySubjectId(uri, projection, sortOrder);
                break;
            case LIST_SUBJECT_SEARCH:
                cursor = listDAO.searchListBySubjectId(uri, projection, sortOrder);
                break;
            case FILTER_LIST:
                cursor = mFilterDAO.getFilterByListId(uri, projection, sortOrder, db);
                break;
            case FILTER_GROUP_COUNT:
                cursor = mFilterDAO.getItemCountByFilterGroupId(uri, projection, db, sortOrder);
                break;
            case FILTER_GROUP_COUNT_SEARCH:
                cursor = mFilterDAO.getItemCountByGroupIdSearch(uri, projection, sortOrder, db);
                break;
            case FILTER_ITEM:
                cursor = mFilterDAO.getExhibitorCategoryByItemId(uri, projection, sortOrder, db);
                break;
            case FILTER_GROUP:
                cursor = mFilterDAO.getFilterGroupByGroupId(uri, projection, db);
                break;
            case RATINGS_FOR_ITEM:
                cursor = where("item_ratings", "rating_item_id = ", last)
                        .query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SURVEYS_FOR_ITEM:
                cursor = where("surveys JOIN survey_reference ON surveys.survey_id = survey_reference.survey_id",
                        "survey_reference.item_id = ", last)
                        .query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case BOOTHS_FOR_LEVEL:
                cursor = where("booth", "booth_level_id = ", last)
                        .query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case REACT_QUERY:
                // The sort may end in " LIMIT n"; SQLiteDatabase.query appends it after ORDER BY.
                String table = requireTable(db, uri.getQueryParameter("Table"));
                // Observers then hear writes to that table rather than to react_query_local, which
                // no write route accepts.
                notifyUri = contentUri(table);
                cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case USERS:
            case TABLE:
                cursor = db.query(requireTable(db, uri.getPathSegments().get(0)), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                // Reached by EVENT_UPDATER and by every unmatched URI.
                throw new IllegalArgumentException("Unsupported query URI: " + uri);
        }
        if (cursor != null) {
            // Set even on an empty cursor, so a list reloads once rows arrive.
            cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        }
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = db();
        Uri result;
        switch (match(uri)) {
            case LEADS:
                // Leads go through insertLead, which may update an existing row instead of adding
                // one.
                result = insertLead(db, values);
                break;
            case USERS:
            case USER_ID:
                ContentValues user = new ContentValues(values);
                // Only the id route fills user_id from the path, and only when the values don't
                // already carry one.
                if (!user.containsKey("user_id") && match(uri) == USER_ID) {
                    user.put("user_id", uri.getLastPathSegment());
                }
                result = upsertUser(db, user);
                break;
            case TABLE:
                String table = requireTable(db, uri.getPathSegments().get(0));
                // CONFLICT_REPLACE deletes any row that clashes on a unique constraint and inserts
                // the new one, so re-caching a server list replaces stale rows.
                long rowId = db.insertWithOnConflict(table, null, writable(db, table, values),
                        SQLiteDatabase.CONFLICT_REPLACE);
                // A row id of -1 means the insert failed; null is returned and nobody is notified.
                result = rowId < 0 ? null : ContentUris.withAppendedId(contentUri(table), rowId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported insert URI: " + uri);
        }
        if (result != null) {
            // The change is notified on the table URI, so an insert on user/id/7 reaches observers
            // of user.
            notifyChange(tableUri(uri));
        }
        return result;
    }

    /**
     * A lead with a server id updates the stored copy of that lead instead of adding a second row,
     * unless the stored copy has local changes still to sync and the new values come from the server.
     */
    private Uri insertLead(SQLiteDatabase db, ContentValues values) {
        // Unknown keys are dropped first, so lead_id and lead_synced below are read from what will
        // actually be stored.
        ContentValues lead = writable(db, LEAD, values);
        String leadId = lead.getAsString("lead_id");
        // A lead without a server id is always inserted as a new row.
        if (StringUtils.isNotEmpty(leadId)) {
            String[] args = {leadId};
            try (Cursor c = db.query(LEAD, new String[] {"_id", "lead_synced"}, "lead_id = ?", args, null, null, null)) {
                if (c.moveToFirst()) {
                    Integer synced = lead.getAsInteger("lead_synced");
                    // Example: a stored row with lead_synced 0 and incoming values with
                    // lead_synced 1 skip the update. The row is updated when the stored row is
                    // synced, or when the incoming values lack lead_synced or carry 0.
                    if (c.getInt(1) != 0 || synced == null || synced == 0) {
                        db.update(LEAD, lead, "lead_id = ?", args);
                    }
                    // The existing row's URI is returned even when the update was skipped, so
                    // insert still notifies.
                    return ContentUris.withAppendedId(LEAD_TABLE_URI, c.getLong(0));
                }
            }
        }
        long rowId = db.insert(LEAD, null, lead);
        return rowId < 0 ? null : ContentUris.withAppendedId(LEAD_TABLE_URI, rowId);
    }

    /** Updates the row with the same user_id, keeping the columns the values leave out; inserts otherwise. */
    private Uri upsertUser(SQLiteDatabase db, ContentValues values) {
        ContentValues user = writable(db, USER, values);
        // Removing _id keeps the update from touching the matched row's key, and an insert gets a
        // fresh one.
        user.remove("_id");
        String userId = user.getAsString("user_id");
        // update returns the number of changed rows. Zero changed rows, or an empty user_id, falls
        // through to an insert.
        if (StringUtils.isNotEmpty(userId) && db.update(USER, user, "user_id = ?", new String[] {userId}) > 0) {
            // Returns the user_id route, such as user/id/7, rather than a row id.
            return contentUri(USER, "id", userId);
        }
        long rowId = db.insert(USER, null, user);
        return rowId < 0 ? null : ContentUris.withAppendedId(contentUri(USER), rowId);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        String last = uri.getLastPathSegment();
        int count;
        switch (match(uri)) {
            case USERS:
            case USER_ID:
                ContentValues user = writable(db, USER, values);
                // Values copied from a stored row carry its _id; the row is found by user_id instead.
                user.remove("_id");
                // On the id route the path wins over any user_id in the values.
                String userId = match(uri) == USER_ID ? last : user.getAsString("user_id");
                // A caller's selection is used as it stands. With neither a selection nor a
                // user_id, the null selection updates every user row.
                if (StringUtils.isEmpty(selection) && StringUtils.isNotEmpty(userId)) {
                    count = db.update(USER, user, "user_id = ?", new String[] {userId});
                } else {
                    count = db.update(USER, user, selection, selectionArgs);
                }
                break;
            case LEAD_ID:
                // The lead routes match by lead_id or lead_temp_id taken from the path, ignoring
                // the caller's selection.
                count = db.update(LEAD, writable(db, LEAD, values), "lead_id = ?", new String[] {last});
                break;
            case LEAD_TEMP_ID:
                count = db.update(LEAD, writable(db, LEAD, values), "lead_temp_id = ?", new String[] {last});
                break;
            case LEADS:
            case TABLE:
                // LEADS lands here too, so an update by selection on lead does not apply
                // insertLead's sync rule.
                String table = requireTable(db, uri.getPathSegments().get(0));
                count = db.update(table, writable(db, table, values), selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported update URI: " + uri);
        }
        // When no rows change, nothing is notified, so a no-op update does not reload cursors.
        if (count > 0) {
            notifyChange(tableUri(uri));
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        String last = uri.getLastPathSegment();
        int count;
        switch (match(uri)) {
            case EVENT_UPDATER:
                // Returns the number of tables wiped, so the count check below also notifies
                // event_updater.
                count = wipeEventData(db);
                break;
            case RATINGS_FOR_ITEM:
                // Deletes every rating of the item named in the path.
                count = db.delete("item_ratings", "rating_item_id = ?", new String[] {last});
                break;
            case LEAD_ID:
                count = db.delete(LEAD, "lead_id = ?", new String[] {last});
                break;
            case LEAD_TEMP_ID:
                count = db.delete(LEAD, "lead_temp_id = ?", new String[] {last});
                break;
            case LEADS:
            case USERS:
            case TABLE:
                // No selection deletes every row.
                count = db.delete(requireTable(db, uri.getPathSegments().get(0)), selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported delete URI: " + uri);
        }
        if (count > 0) {
            notifyChange(tableUri(uri));
        }
        return count;
    }

    /** Drops and recreates every table but lead; returns how many cached tables were wiped. */
    private int wipeEventData(SQLiteDatabase db) {
        // Counted before the wipe. The ? binds lead, and SQLite's own bookkeeping tables are left
        // out, so the result is the number of cached tables about to be cleared.
        int tables = (int) DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN (?, 'android_metadata', 'sqlite_sequence')", new String[] {LEAD});
        DataBaseHelper.getInstance(getContext()).clearDatabase(db);
        // Recreated tables may have different columns, so the cached column sets are dropped and
        // read again on next use.
        mColumns.clear();
        notifyChange(BASE_CONTENT_URI);
        DDLog.d(TAG, "Event data wiped");
        return tables;
    }

    /** Runs the whole batch in one transaction; observers hear of the changes once it commits. */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = db();
        // A LinkedHashSet keeps one entry per URI, so 200 inserts into items produce a single
        // notification for items.
        Set<Uri> changes = new LinkedHashSet<>();
        // Each insert, update and delete run by super.applyBatch reaches this set through
        // notifyChange and records its table URI instead of notifying at once.
        mBatchChanges.set(changes);
        boolean committed = false;
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only when every operation succeeded. An exception skips it, and
            // endTransaction then rolls everything back.
            db.setTransactionSuccessful();
            committed = true;
            return results;
        } finally {
            db.endTransaction();
            // Cleared before notifying, so later calls on this thread notify directly again.
            mBatchChanges.remove();
            // After a rollback nothing is announced, since no data changed.
            for (Uri changed : committed ? changes : Collections.<Uri>emptySet()) {
                getContext().getContentResolver().notifyChange(changed, null);
            }
        }
    }

    @Override
    public String getType(@NonNull Uri uri) {
        int match = match(uri);
        // Only the id routes name a single row; every other route, including the search and join
        // routes, reports a directory type.
        boolean single = match == LEAD_ID || match == LEAD_TEMP_ID || match == USER_ID || match == ITEM_ID;
        // Example: lead/id/42 gives vnd.android.cursor.item/vnd.me.welretor.provider.lead.
        return (single ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.") + AUTHORITY + "."
                + tableUri(uri).getLastPathSegment();
    }

    private static int match(Uri uri) {
        return sMatcher.match(uri);
    }

    /** The URI of the table an URI belongs to (its first path segment). */
    private static Uri tableUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? BASE_CONTENT_URI : contentUri(segments.get(0));
    }

    private void notifyChange(Uri uri) {
        Set<Uri> batch = mBatchChanges.get();
        // Inside an applyBatch on this thread, the URI is only recorded, and applyBatch sends it
        // after the commit.
        if (batch != null) {
            batch.add(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /** A query builder over tables with a fixed condition, its value (if any) appended escaped. */
    private static SQLiteQueryBuilder where(String tables, String condition, String value) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tables);
        builder.appendWhere(condition);
        // A null value means the condition is complete on its own, as in "score IS NOT NULL".
        if (value != null) {
            // The value is quoted as an SQL string, so a condition ends with its operator:
            // "booth_level_id = " plus 3 gives booth_level_id = '3'.
            builder.appendWhereEscapeString(value);
        }
        return builder;
    }

    /**
     * SELECT over the exhibitor tables with the selection spliced verbatim: it may be empty, end in
     * a "group by" clause, or be only one, which SQLiteQueryBuilder would wrap in parentheses.
     */
    private static Cursor spliceQuery(SQLiteDatabase db, String from, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        StringBuilder sql = new StringBuilder("SELECT ").append(DAOUtils.getColumsfromProj(projection))
                .append(" FROM ").append(from);
        if (StringUtils.isNotBlank(selection)) {
            // Example: "group by filter_group_id" is appended as it stands, while "list_id = ?"
            // gets WHERE in front of it.
            boolean groupByOnly = selection.trim().toLowerCase(Locale.US).startsWith("group by");
            sql.append(groupByOnly ? " " : " WHERE ").append(selection);
        }
        if (StringUtils.isNotBlank(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        // selectionArgs bind the ? marks in order; the projection becomes "*" when it is null or
        // empty.
        return db.rawQuery(sql.toString(), selectionArgs);
    }

    /** The name of an existing table, or IllegalArgumentException (names come from URIs). */
    private String requireTable(SQLiteDatabase db, String table) {
        // A table with no columns counts as absent, so a name taken from a URI must match an
        // existing table before it is used in SQL.
        if (table == null || columns(db, table).isEmpty()) {
            throw new IllegalArgumentException("Unknown table: " + table);
        }
        return table;
    }

    private Set<String> columns(SQLiteDatabase db, String table) {
        // A ConcurrentHashMap lets provider threads share the cache. Two threads may both read a
        // new table's columns, and the later put replaces an equal set.
        Set<String> columns = mColumns.get(table);
        if (columns == null) {
            columns = new HashSet<>();
            if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[] {table}) > 0) {
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + DatabaseUtils.sqlEscapeString(table) + ")", null)) {
                    while (c.moveToNext()) {
                        columns.add(c.getString(c.getColumnIndexOrThrow("name")));
                    }
                }
            }
            columns = Collections.unmodifiableSet(columns);
            // Empty sets are not cached, so a table created later is found on the next call
            // instead of staying unknown.
            if (!columns.isEmpty()) {
                mColumns.put(table, columns);
            }
        }
        return columns;
    }

    /** A copy of the values without the keys the table has no column for (each logged once). */
    private ContentValues writable(SQLiteDatabase db, String table, ContentValues values) {
        // Works on a copy, so the caller's ContentValues never change; null values give an empty
        // set.
        ContentValues kept = values == null ? new ContentValues() : new ContentValues(values);
        Set<String> columns = columns(db, table);
        // Iterates over a copy of the keys, because keys are removed from kept inside the loop.
        for (String key : new ArrayList<>(kept.keySet())) {
            // If the table is absent, its column set is empty and every key is dropped.
            if (!columns.contains(key)) {
                kept.remove(key);
                // Set.add returns false for a pair already seen, so items.foo is warned about
                // once, however many rows carry it.
                if (mDroppedColumns.add(table + "." + key)) {
                    DDLog.w(TAG, "No column " + key + " in " + table + "; value dropped");
                }
            }
        }
        return kept;
    }
}
