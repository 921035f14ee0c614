/*
 * Gives subclass DAOs a shared cacheAll, which turns a list of models into provider inserts
 * applied as one batch. Subclasses only supply the type label used in error messages and logs.
 */
package me.welretor.db.dao;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import me.welretor.model.BaseModel;
import me.welretor.util.DDLog;

/** Base of the DAOs that cache the server's lists into the local tables. */
public abstract class BaseDao {
    private static final String TAG = "BaseDao";

    /**
     * Stores a server list in one provider batch. optionsParams[0] is the table's Uri; each model
     * becomes a row through DAOUtils.toContentValues (fields named as columns), and the provider
     * drops fields the table has no column for. A row with the same natural id replaces the
     * stored one.
     */
    public void cacheAll(Context appContext, List<? extends BaseModel> allData, Object... optionsParams)
            throws Exception {
        // Checked before any work, so a missing or wrong first option fails with a clear message
        // rather than a ClassCastException.
        if (optionsParams == null || optionsParams.length == 0 || !(optionsParams[0] instanceof Uri)) {
            throw new IllegalArgumentException(type() + ": cacheAll needs the table Uri as first option");
        }
        Uri tableUri = (Uri) optionsParams[0];
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // An empty list still applies an empty batch and logs 0 rows.
        for (BaseModel model : allData) {
            batch.add(ContentProviderOperation.newInsert(tableUri)
                    .withValues(DAOUtils.toContentValues(model))
                    .build());
        }
        // The batch goes to the provider that owns the Uri's authority. With DDProvider it runs in
        // one transaction, so one failing row rolls back the whole list and the exception reaches
        // the caller.
        appContext.getContentResolver().applyBatch(tableUri.getAuthority(), batch);
        DDLog.d(TAG, type() + ": cached " + batch.size() + " rows into " + tableUri);
    }

    /** A label of the cached type, for logs. */
    public abstract String type();
}
