/*
 * Gives every server model a Gson-filled Updated date and tracks the newest one per sync key
 * through StateManager, so the next request can ask only for changes after it. Subclasses reuse
 * the Cursor readers and ContentValues writers below, which store dates as epoch milliseconds and
 * read a missing or null column as null or 0. They also reuse the insert helper, which wraps one
 * ContentValues into a one-operation batch.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;

/**
 * Base of the server models: each carries the date the server last changed it, which drives the
 * "modified since" requests of the next sync.
 */
public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gson fills this from the JSON key; subclasses built from a cursor assign it directly, as
     * Lead does.
     */
    @SerializedName("Updated")
    protected Date mUpdated;

    public Date getUpdated() {
        return mUpdated;
    }

    /**
     * Stores the newest Updated date of the list under key, unless an equal or newer one is
     * already stored, and returns the newest date of the list (null when none has a date).
     */
    public static Date getAndStoreMaxDate(List<? extends BaseModel> models, String key) {
        // Null entries and entries without a date are skipped; for dates t1 and t2 with t2 later,
        // max ends as t2.
        Date max = null;
        if (models != null) {
            for (BaseModel model : models) {
                Date updated = model == null ? null : model.getUpdated();
                if (updated != null && (max == null || updated.after(max))) {
                    max = updated;
                }
            }
        }
        // With no application instance the max is still returned, only not stored.
        WelreTorApplication app = WelreTorApplication.getInstance();
        if (max != null && app != null) {
            Date stored = StateManager.getModifiedSince(app, key);
            // The comparison is strict, so an equal date is not rewritten and an older one never
            // moves the stored mark backwards.
            if (stored == null || max.after(stored)) {
                StateManager.setModifiedSince(app, key, max);
            }
        }
        return max;
    }

    // Cursor and ContentValues helpers shared by the models; a column missing from the cursor reads as null/0.

    protected static String getString(Cursor c, String column) {
        // getColumnIndex gives -1 for a column absent from the projection, and the check below
        // turns that into the null or 0 default instead of a read at a bad index.
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    protected static long getLong(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
    }

    protected static Date getDate(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? null : new Date(c.getLong(index));
    }

    protected static void putDate(ContentValues cv, String column, Date date) {
        if (date == null) {
            cv.putNull(column);
        } else {
            cv.put(column, date.getTime());
        }
    }

    /** The single insert of one row, for the models stored as one row each. */
    protected static List<ContentProviderOperation> insert(Uri uri, ContentValues cv) {
        // Collections.singletonList is immutable, so callers that merge several of these, as Item
        // does, add them into a list of their own.
        return Collections.singletonList(ContentProviderOperation.newInsert(uri).withValues(cv).build());
    }
}
