/*
 * Read queries on the list table, all run against the one SQLiteDatabase given to the
 * package-private constructor. Keys come from the content URI path and are bound as arguments.
 * Projection columns and sort order are pasted into the SQL text.
 */
package me.welretor.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.List;

import org.apache.commons.lang3.repacked.StringUtils;

public class ListDAO {
    SQLiteDatabase mDb;

    ListDAO(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Matches the last path segment against group_id, the column that this method's subjectId
     * value is compared with.
     */
    protected Cursor getListBySubjectId(Uri uri, String[] projection, String sortOrder) {
        String subjectId = uri.getLastPathSegment();
        String select = "group_id = ?";
        String columns = DAOUtils.getColumsfromProj(projection);
        String query = "SELECT distinct " + columns + " FROM list"
                + " where " + select + " order by " + sortOrder;
        return mDb.rawQuery(query, new String[] {
            subjectId
        });
    }

    /**
     * A blank search becomes "", which is wrapped into "%%" and so matches every list in the
     * group. A null subjectId returns a null cursor, so callers must check for null.
     */
    protected Cursor searchListBySubjectId(Uri uri, String[] projection, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String subjectId = segments.get(2);
        String searchQuery = segments.get(4);

        if (StringUtils.isBlank(searchQuery))
            searchQuery = "";

        Cursor c;
        if (subjectId == null) {
            c = null;
        } else {
            String columns = DAOUtils.getColumsfromProj(projection);
            String select = "group_id=  ? AND ( description LIKE ? OR "
                    + "name LIKE ? )";
            String query = "Select distinct " + columns + " FROM list"
                    + " where " + select + " order by " + sortOrder;
            searchQuery = "%" + searchQuery + "%";
            c = mDb.rawQuery(query, new String[] {
                    subjectId, searchQuery, searchQuery
            });
        }
        return c;

    }

    /**
     * Uses the type and name columns when the projection is null or empty; otherwise the caller's
     * columns are used.
     */
    protected Cursor getListType(Uri uri, @Nullable String[] projection) {
        String listId = uri.getLastPathSegment();
        String columns = "type,name";

        if (projection != null && projection.length > 0)
            columns = DAOUtils.getColumsfromProj(projection);

        String query = "select distinct " + columns + " from list"
                + " where  list_id = ?";
        return mDb.rawQuery(query, new String[] {
            listId
        });
    }

}
