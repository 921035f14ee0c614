/*
 * Gathers the column lists the list screens query with, so that readers can use fixed indexes. It
 * also has two helpers: one builds the projection of a per-filter summary for a filter group, and
 * the other reads a list's stored sort order and maps it onto ListSortOrder.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import me.welretor.db.tables.ListTable;
import me.welretor.model.ListSortOrder;

import org.apache.commons.lang3.repacked.StringUtils;

/** Projections of the list cursors and small queries shared by the list screens. */
public class UtilCursor {

    /**
     * Not instantiable; only its static members are used.
     */
    private UtilCursor() {
    }

    /** Every column of the lead table (what new Lead(Cursor) reads). */
    public interface ILeadsQuery {
        String[] PROJECTION = {
                "_id", "lead_id", "lead_temp_id", "lead_synced", "lead_is_syncing", "lead_capturer_id",
                "lead_try_next_time", "lead_retries", "lead_scanned_at", "lead_updated", "lead_notes",
                "lead_qualification", "lead_scanned_data", "lead_scan_type", "lead_source",
                "lead_user_id", "lead_user_identifier", "lead_user_first_name", "lead_user_last_name",
                "lead_user_email", "lead_user_title", "lead_user_company", "lead_user_image_url"
        };
    }

    /**
     * Item columns, qualified so they stay unambiguous when items is joined with list or filter
     * tables. Screens read some by index: 1 id, 3 image URL, 4 name, 5 list_id, 25 booth identifier.
     */
    public interface IItemsQuery {
        /**
         * Add new columns at the end, since inserting one shifts every later index that readers
         * use, such as booth_identifier at 25.
         */
        String[] PROJECTION = {
                "items._id", "items.id", "items.description", "items.image_url", "items.name",
                "items.list_id", "items.subtitle", "items.location", "items.display_order", "items.complete",
                "items.url", "items.email", "items.phone", "items.address", "items.website",
                "items.filter_ids", "items.external_id", "items.allow_rating", "items.allow_checkin",
                "items.start_time", "items.end_time", "items.facebook_url", "items.twitter_handle",
                "items.linkedin_url", "items.modified", "items.booth_identifier"
        };
    }

    /** Survey columns (surveys is joined with survey_reference). */
    public interface ISurveysQuery {
        String[] PROJECTION = {
                "surveys._id", "surveys.survey_id", "surveys.name", "surveys.description", "surveys.url",
                "surveys.type", "surveys.display_order"
        };
    }

    /** User columns of the leaderboard rows; 1 is the user id. */
    public interface IUserDetailsQuery {
        /**
         * Column 2, user_first_name, is the section column CUsersListFragment gives its adapter,
         * so it must stay at index 2.
         */
        String[] PROJECTION = {
                "_id", "user_id", "user_first_name", "user_last_name", "user_title", "user_company",
                "user_image_url", "user_email", "user_identifier_id", "score"
        };
    }

    /**
     * One row per filter of the group: 0 the filter name, 1 its id, 2 the number of listed
     * (complete) exhibitors, 3 their names comma-joined in name order, then _id and the group id.
     */
    public static String[] buildFilterGroupProjection(String filterGroupId) {
        // count(DISTINCT ...) counts an item once however many join rows repeat it, and an
        // incomplete item gives NULL, which count skips; because the projection is an aggregate,
        // the query must group by filter. sqlEscapeString quotes the group id and doubles any
        // quote inside it, e.g. o'k becomes 'o''k', so every row carries the id as a string
        // literal.
        return new String[] {
                "filter.filter_name",
                "filter.filter_id",
                "count(DISTINCT CASE WHEN items.complete != 0 THEN items.id END) AS exhibitor_count",
                "(select group_concat(item_name, ', ') from (select i.name as item_name from items i JOIN filter_reference r"
                        + " ON i.id = r.item_id where r.filter_id = filter.filter_id AND i.complete != 0 order by item_name asc))"
                        + " AS exhibitor_names",
                "filter._id AS _id",
                DatabaseUtils.sqlEscapeString(StringUtils.defaultString(filterGroupId)) + " AS filter_group"
        };
    }

    /**
     * The sort order stored for the list (its name, case and underscores ignored), or UNKNOWN when
     * the list or its order is not known.
     */
    public static ListSortOrder getSortOrder(String listId, Context context) {
        // A blank id returns UNKNOWN without running a query.
        if (StringUtils.isBlank(listId)) {
            return ListSortOrder.UNKNOWN;
        }
        String stored = null;
        // Only the first matching row's sort_order is used.
        Cursor cursor = context.getContentResolver().query(ListTable.CONTENT_URI, new String[] {"sort_order"},
                "list_id = ?", new String[] {listId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    stored = cursor.getString(0);
                }
            } finally {
                // The cursor is closed in finally, so a read that fails still releases it.
                cursor.close();
            }
        }
        if (stored != null) {
            // Both sides drop their underscores and case is ignored, e.g. a stored "display_order"
            // would match a constant DISPLAY_ORDER or DISPLAYORDER; the first such constant in
            // declaration order wins.
            String key = stored.replace("_", "");
            for (ListSortOrder order : ListSortOrder.values()) {
                if (order.name().replace("_", "").equalsIgnoreCase(key)) {
                    return order;
                }
            }
        }
        return ListSortOrder.UNKNOWN;
    }
}
