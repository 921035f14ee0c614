/*
 * Runs one write to the leads table or the lead queue on a background AsyncTask. The constructor
 * picks the operation, and INSERT is the default. The caller sets shouldSync before execute, and
 * the UPDATE variants pass it on to the queue to decide whether the upload service is enqueued
 * again.
 */
package me.welretor.util.offline;

import android.app.Application;
import android.os.AsyncTask;

import me.welretor.WelreTorApplication;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;

public class LeadContentProviderAction extends AsyncTask<Lead, Void, Void> {
    private LeadContentProviderActionOperations mOperation = LeadContentProviderActionOperations.INSERT;
    private Application application;
    private LeadTaskQueueHelper queue;
    private boolean mShouldSync =true;

    public enum LeadContentProviderActionOperations {INSERT,DELETE,UPDATE,UPDATE_NOTES_ONLY}

    public LeadContentProviderAction(Application application){
        this.application = application;
        this.queue = WelreTorApplication.getInstance().provideLeadTaskQueue();
    }

    public LeadContentProviderAction(Application application, LeadContentProviderActionOperations operations) {
        this(application);
        this.mOperation = operations;

    }

    public boolean isShouldSync() {
        return mShouldSync;
    }

    public void setShouldSync(boolean shouldSync)
    {
       mShouldSync = shouldSync;
    }

    @Override
    protected Void doInBackground(Lead... params) {

        // Only params[0] is used. DELETE ignores its argument and removes every row already marked
        // synced. INSERT relies on queue.add to enqueue the service. Both UPDATE variants then
        // notify observers of the leads URI so lists reload.
        switch (mOperation) {
            case DELETE:
                 application.getContentResolver().delete(LeadsTable.CONTENT_URI, "lead_synced=1", null);
                break;
            case INSERT:
                queue.add(params[0]);
                break;
            case UPDATE:
                queue.update(params[0],mShouldSync);
                application.getContentResolver().notifyChange(LeadsTable.CONTENT_URI, null);
                break;
            case UPDATE_NOTES_ONLY:
                queue.updateNotesOnly(params[0],mShouldSync);
                application.getContentResolver().notifyChange(LeadsTable.CONTENT_URI, null);
                break;
        }
        return null;
    }
}
