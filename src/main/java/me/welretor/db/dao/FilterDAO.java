/*
 * Read queries over the filter table and its filter_reference join. Each one takes its key from
 * the content URI path and returns a Cursor. Values taken from the URI are bound as ? arguments.
 * Projection columns, sort order and the static method's selection are pasted straight into the
 * SQL text.
 */
package me.welretor.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

public class FilterDAO extends BaseDao {

    /**
     * The list id is the last path segment, and distinct removes duplicate rows for the chosen
     * columns.
     */
    protected Cursor getFilterByListId(Uri uri, String[] projection, String sortOrder, SQLiteDatabase db) {
        String listId = uri.getLastPathSegment();
        String select = "list_id = ?";
        String columns = DAOUtils.getColumsfromProj(projection);
        String query = "Select distinct " + columns + " from filter where "
                + select + " order by " + sortOrder;
        return db.rawQuery(query, new String[] {
            listId
        });
    }

    /**
     * The left outer join keeps filters that have no references. Grouping by filter.filter_id
     * gives one row per filter, so any aggregate column in the projection is computed per filter.
     */
    protected Cursor getItemCountByFilterGroupId(Uri uri, String[] projection, SQLiteDatabase db,
            String sortOrder) {
        String filterGroupId = uri.getLastPathSegment();
        String select = "filter_group_id = ? ";
        String columns = DAOUtils.getColumsfromProj(projection);
        String query = "Select " + columns + " from filter"
                + " LEFT OUTER JOIN filter_reference ON  "
                + "filter.filter_id = filter_reference.filter_id"
                + " where " + select + " group by " + " filter.filter_id order by " + sortOrder;
        return db.rawQuery(query, new String[] {
            filterGroupId
        });
    }

    /**
     * Starts from items rather than filters, and the caller supplies the whole where clause and
     * its arguments. Items with no reference get a null filter_id and fall into one shared group.
     */
    public static Cursor getItemCountByFilterGroupId(SQLiteDatabase db, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        String columns = DAOUtils.getColumsfromProj(projection);
        String query = "Select " + columns + " from items"
                + " LEFT OUTER JOIN filter_reference ON "
                + "items.id = filter_reference.item_id"
                + " LEFT OUTER JOIN filter ON "
                + "filter_reference.filter_id = filter.filter_id" + " where " + selection + " group by "
                + " filter.filter_id order by " + sortOrder;
        return db.rawQuery(query, selectionArgs);
    }

    @Override
    public String type() {
        return "Filter";
    }

    /**
     * Expects the group id at path index 2 and the search text at index 4. The search text is
     * trimmed and wrapped for a substring LIKE, so " expo " becomes "%expo%".
     */
    protected Cursor getItemCountByGroupIdSearch(Uri uri, String[] projection, String sortOrder,
            SQLiteDatabase db) {
        List<String> segments = uri.getPathSegments();
        String filterGroupId = segments.get(2);
        String searchQuery = segments.get(4).trim();
        searchQuery = "%" + searchQuery + "%"; 
        String where = "filter_group_id = ? AND  filter_name LIKE ?";

        String groupBy = "filter.filter_id";

        SQLiteQueryBuilder sQB = new SQLiteQueryBuilder();
        sQB.setTables("filter LEFT OUTER JOIN "
                + "filter_reference ON  "
                + "filter.filter_id = filter_reference.filter_id");
        return sQB.query(db, projection, where, new String[] {
                filterGroupId, searchQuery
        }, groupBy, null, sortOrder);
    }

    /**
     * Returns the filters linked to one item, restricted to the ExhibitorCategory group type.
     * There is no grouping, so the result has one row per matching reference.
     */
    protected Cursor getExhibitorCategoryByItemId(Uri uri, String[] projection, String sortOrder,
            SQLiteDatabase db) {
        String itemId = uri.getLastPathSegment();
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables("filter LEFT OUTER JOIN "
                + "filter_reference ON  "
                + "filter.filter_id = filter_reference.filter_id");
        String select = "item_id =  ? and filter_group_type"
                + " = ?";
        return sqb.query(db, projection, select, new String[] {
                itemId, "ExhibitorCategory"
        }, null, null, sortOrder);

    }

    /**
     * Passing true as the first argument makes this a SELECT DISTINCT. Rows with a null list_id
     * are left out, and no sort order is applied.
     */
    protected Cursor getFilterGroupByGroupId(Uri uri, String[] projection, SQLiteDatabase db) {
        String filterGroupId = uri.getLastPathSegment();
        String select = "filter_group_id = ?  AND list_id IS NOT NULL";
        return db.query(true, "filter", projection, select,
                new String[] {
                    filterGroupId
                }, null, null,
                null, null);

    }

}
