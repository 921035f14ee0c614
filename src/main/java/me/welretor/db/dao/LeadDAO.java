/*
 * Caches lead records and answers lead queries. cacheAll takes a snapshot of the user table, keyed
 * by user_id, and passes it with the leads to RemoteContentHandler.parseLeads to build provider
 * operations. It applies those operations as one batch on the app's provider authority, notifies
 * observers of the leads URI and stores the newest date under "leadcapture/leads". The query
 * methods build raw SQL on the lead table and bind URI values as arguments.
 * getLeadsExceptExUserUnsynced registers its cursor on the leads URI, which cacheAll notifies.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.BaseModel;
import me.welretor.model.Lead;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/*
 * This class handles all the query and caching for leads
 */
public class LeadDAO extends BaseDao {
    /**
     * Copies every user row into ContentValues keyed by user_id, so a repeated id keeps only its
     * last row. Errors are logged and the map built so far is returned instead of being thrown.
     * The cursor is closed in finally.
     */
    private Map<String, ContentValues> getCurrentUsers(Context appContext) {
        Map<String, ContentValues> users = new HashMap<String, ContentValues>();

        SQLiteDatabase database = DataBaseHelper.getInstance(appContext).getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM user", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);
                    String userId = cv.getAsString("user_id");
                    users.put(userId, cv);
                }
            }
        } catch (Exception e) {
            DDLog.e("Error getting current users: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    @Override
    public void cacheAll(Context appContext, List<? extends BaseModel> allData, Object... optionsParams)
            throws Exception {
        // Unchecked cast: the call only works if every element really is a Lead.
        List<Lead> allLeads = (List<Lead>) allData;
        ContentResolver contentResolver = appContext.getContentResolver();
        RemoteContentHandler remoteContentHandler = new RemoteContentHandler();
        final String mAuthority = appContext.getResources().getString(R.string.provider_authority);
        // The cast requires parseLeads to return an ArrayList; applyBatch throws on a failed
        // operation, and cacheAll passes that exception on to its caller.
        contentResolver.applyBatch(mAuthority, (ArrayList<ContentProviderOperation>) remoteContentHandler
                .parseLeads(allLeads, getCurrentUsers(appContext)));
        // Sent after the batch, so cursors registered on this URI re-query and see the new rows.
        contentResolver.notifyChange(LeadsTable.CONTENT_URI, null);
        BaseModel.getAndStoreMaxDate(allData, "leadcapture/leads");
    }

    @Override
    public String type() {
        return "Leads ";
    }

    /**
     * Matches lead_temp_id against the last path segment, so a lead can be found by its temporary
     * id.
     */
    protected Cursor getLeadForTempId(Uri uri, String[] projection, String sortOrder,
            SQLiteDatabase db) {
        String columns = DAOUtils.getColumsfromProj(projection);
        String leadsId = uri.getLastPathSegment();
        String select = "lead.lead_temp_id = ? ";
        String query = "SELECT distinct " + columns + " FROM lead"
                + " WHERE " + select
                + " ORDER BY " + sortOrder;
        return db.rawQuery(query, new String[] {
                leadsId
        });
    }

    protected Cursor getLeadForId(Uri uri, String[] projection, String sortOrder,
            SQLiteDatabase db) {
        String columns = DAOUtils.getColumsfromProj(projection);
        String leadsId = uri.getLastPathSegment();
        String select = "lead.lead_id = ? ";
        String query = "SELECT distinct " + columns + " FROM lead"
                + " WHERE " + select
                + " ORDER BY " + sortOrder;
        return db.rawQuery(query, new String[] {
                leadsId
        });
    }

    /**
     * The selection is pasted in as raw SQL with no arguments; a null or empty selection returns
     * every lead.
     */
    protected Cursor getLeads(String[] projection, String sortOrder, String selection, SQLiteDatabase db) {
        String columns = DAOUtils.getColumsfromProj(projection);

        String query = "SELECT distinct " + columns + " FROM lead";

        String order_by = " ORDER BY " + sortOrder;

        if (StringUtils.isEmpty(selection)) {
            query += order_by;
        } else {
            String where = " Where " + selection;
            query += where + order_by;
        }
        return db.rawQuery(query, null);
    }

    /*
     * This method will return the leads excluding all the leads by exuser which has been unsynced.
     */
    protected Cursor getLeadsExceptExUserUnsynced(Context appContext, String[] projection, String sortOrder,
            SQLiteDatabase db) {
        // A row is kept if lead_synced is 1, or if it is 0 and lead_capturer_id equals the
        // logged-in user. For user "42": a synced lead by "7" is kept, an unsynced one by "7" is
        // dropped, and an unsynced one by "42" is kept.
        String columns = DAOUtils.getColumsfromProj(projection);
        String loggedInUserId = StateManager.getUserId(appContext);
        String query = "Select distinct " + columns + " from lead where ( "
                + "lead_synced"
                + " =? )  OR ( " + "lead_synced" + " =? AND "
                + "lead_capturer_id" + " =? ) ";

        String order_by = " ORDER BY " + sortOrder;
        query += order_by;
        // Appending "" turns a null user id into the text "null", so with no logged-in user only
        // the synced leads match.
        Cursor c = db.rawQuery(query, new String[] {
                "1", "0", loggedInUserId + ""
        });
        // Ties the cursor to the leads URI, so the notifyChange in cacheAll makes it refresh.
        c.setNotificationUri(appContext.getContentResolver(), LeadsTable.CONTENT_URI);
        return c;
    }
}
