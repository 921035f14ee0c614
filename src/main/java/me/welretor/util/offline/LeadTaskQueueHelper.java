/*
 * A single shared instance that uses the leads table as a persistent queue of leads awaiting
 * upload for the logged-in user. A lead is pending while lead_synced is 0. peek also skips rows
 * being synced and returns the one with the earliest lead_try_next_time. add, update with sync
 * true, and construction when pending rows exist all enqueue CacheBoundService, which drains the
 * queue through peek and remove.
 */
package me.welretor.util.offline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import me.welretor.StateManager;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

public class LeadTaskQueueHelper implements PerisitantTask<Lead> {
    private Context mContext;
    private static LeadTaskQueueHelper instance;

    /**
     * Counting pending rows here queries the provider during creation, and restarts uploads left
     * over from an earlier run.
     */
    private LeadTaskQueueHelper(Context context) {
        mContext = context;
        instance = this;
        if (this.size() > 0) {
            startService();
        }
    }

    /**
     * Returns the existing instance when there is one; the context is used only on first creation.
     */
    public static LeadTaskQueueHelper create(Context context, Gson gs) {
        if (instance == null) instance = new LeadTaskQueueHelper(context);

        return instance;
    }

    /**
     * Matches the row by server id when it is set, otherwise by temp id. Example: a lead with an
     * empty id but a temp id updates the row with that lead_temp_id. All columns are written from
     * the lead.
     */
    public void update(Lead lead,boolean sync)
    {
        String where;
        String[] whereArgs;
        if (StringUtils.isNotEmpty(lead.getId())) {
            where = "lead_id = ?";
            whereArgs = new String[]{lead.getId()};
        } else {
            where = "lead_temp_id = ?";
            whereArgs = new String[]{lead.getTempId()};
        }

         mContext.getContentResolver().update(LeadsTable.CONTENT_URI, Lead.getContentValuesForLead(lead),where ,whereArgs);
        if (sync)
             startService();


    }

    /**
     * Reads the stored row and copies over only the notes and the two sync flags, so its other
     * stored columns keep their values. If no stored row is found, the whole lead is written.
     */
    void updateNotesOnly(Lead lead,boolean sync)
    {

        Lead existingLead = getExistingLead(lead);
        if (existingLead == null)
            update(lead,sync);
        else {
            existingLead.setNotes(lead.getNotes());
            existingLead.setSynced(lead.isSynced());
            existingLead.setSyncing(lead.isSyncing());
            update(existingLead,sync);
        }

    }


    /**
     * Returns the newest row by lead_scanned_at. Returns null when neither id is set, when nothing
     * matches, or when the query throws.
     */
    private Lead getExistingLead(Lead l) {

        Uri leadUri = null;
        if (StringUtils.isNotEmpty(l.getId())) {
            leadUri = LeadsTable.buildLeadForId(l.getId());

        } else if (StringUtils.isNotEmpty(l.getTempId())) {
            leadUri = LeadsTable.buildLeadForTempId(l.getTempId());
        }
        if (leadUri == null)
            return null;
        try {
            Cursor c = mContext.getContentResolver().query(
                    leadUri, UtilCursor.ILeadsQuery.PROJECTION, null, null, "lead_scanned_at DESC ");

            if (c != null) {
                if (c.moveToFirst()) {
                    Lead lead = new Lead(c);
                    c.close();
                    return lead;
                }

                c.close();
            }

            return null;
        } catch (Exception ex) {
            return null;
        }


    }


    @Override
    public int size() {
        // Returns 0 when logged out. Otherwise it counts the current user's unsynced rows,
        // including those marked as syncing.
        int count =0;
        if(StateManager.isLoggedIn(mContext))
        {
            String userId = StateManager.getUserId(mContext);

        Cursor c = mContext.getContentResolver().query(LeadsTable.CONTENT_URI,new String[]{"lead._id"} , " lead_synced =0 and lead_capturer_id = "+userId,null,null);
        if(c!=null) {
            count = c.getCount();
            c.close();
        }
        }
        return count;
    }

    @Override
    public void add(Lead lead) {
        mContext.getContentResolver().insert(LeadsTable.CONTENT_URI, Lead.getContentValuesForLead(lead));
        startService();
    }

    @Override
    public Lead peek() {
        String userId = StateManager.getUserId(mContext);

        // LIMIT appended to the sort clause returns a single row: the pending, non-syncing lead
        // with the earliest retry time.
        Cursor c = mContext.getContentResolver().query(LeadsTable.CONTENT_URI,UtilCursor.ILeadsQuery.PROJECTION, "lead_synced =0 and lead_is_syncing =0 and lead_capturer_id = "+userId,null,"lead_try_next_time LIMIT 1");
        if(c!=null)
        {
            if(c.moveToFirst())
            {
                Lead lead = new Lead(c);
                c.close();
                return lead;
            }
            c.close();
        }
        return null;
    }

    @Override
    public void remove(Lead lead) {
        Uri uri = LeadsTable.CONTENT_URI;

                String where = "lead_temp_id =  ? and lead_synced = 0";
                String[] whereArgs = new String[]{lead.getTempId()};

        mContext.getContentResolver().update(uri, Lead.getContentValuesForLead(lead),where, whereArgs);

    }



    private void startService() {
        Intent intent = new Intent(mContext, CacheBoundService.class);
        CacheBoundService.enqueueWork(mContext, intent);

    }
}
