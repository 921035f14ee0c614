/*
 * Builds one ExhibitorDetailsViewModel on a background thread from five content provider queries:
 * the item row, then its categories, booth staff, files and products, each list sorted by name
 * ignoring case. The loaded model is kept in mData, so a restarted loader redelivers it without
 * querying again. The query helper binds the item id to every selection it is given.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;

/** Reads one exhibitor with its categories, booth staff, collateral and products; never null. */
public class ExhibitorDetailsLoader extends AsyncTaskLoader<ExhibitorDetailsViewModel> {
    private final String mItemId;
    /**
     * Set by deliverResult; once set, onStartLoading reuses it instead of loading again.
     */
    private ExhibitorDetailsViewModel mData;

    public ExhibitorDetailsLoader(Context context, String itemId) {
        super(context);
        mItemId = itemId;
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        } else {
            // forceLoad is what runs loadInBackground; AsyncTaskLoader does not start it on its
            // own.
            forceLoad();
        }
    }

    @Override
    public void deliverResult(ExhibitorDetailsViewModel data) {
        mData = data;
        super.deliverResult(data);
    }

    @Override
    public ExhibitorDetailsViewModel loadInBackground() {
        ExhibitorDetailsViewModel m = new ExhibitorDetailsViewModel();
        m.itemId = mItemId;
        // No selection here: the item id is in the URI. When no row matches, only itemId is set
        // and the other single fields stay null.
        try (Cursor c = query(ItemTable.buildItemUri(mItemId), UtilCursor.IItemsQuery.PROJECTION, null, null)) {
            if (c.moveToFirst()) {
                // These indices are positions in UtilCursor.IItemsQuery.PROJECTION, so they must
                // change with its order.
                m.description = c.getString(2);
                m.imageUrl = c.getString(3);
                m.name = c.getString(4);
                m.listId = c.getString(5);
                m.email = c.getString(11);
                m.phone = c.getString(12);
                m.address = c.getString(13);
                m.website = c.getString(14);
                m.exhibitorUID = c.getString(16);
                m.boothIdentifier = c.getString(25);
            }
        }
        // The item id is in this URI too, so no selection or argument is sent.
        try (Cursor c = query(FilterTable.buildExhibitorCategoryByItemIdUri(mItemId),
                new String[] {"filter.filter_id", "filter_name"}, null, "filter_name COLLATE NOCASE")) {
            while (c.moveToNext()) {
                ExhibitorDetailsViewModel.Category category = new ExhibitorDetailsViewModel.Category();
                category.categoryId = c.getString(0);
                category.categoryName = c.getString(1);
                m.categories.add(category);
            }
        }
        // Booth staff are the users mapped to this item in user_exhibitor_mapping, read with the
        // shared user-details projection.
        try (Cursor c = query(UserTable.CONTENT_URI, UtilCursor.IUserDetailsQuery.PROJECTION,
                "user_id IN (SELECT user_id FROM user_exhibitor_mapping WHERE item_id = ?)", "user_first_name COLLATE NOCASE")) {
            while (c.moveToNext()) {
                m.boothStaff.add(User.createUserFromCursor(c));
            }
        }
        try (Cursor c = query(DDProvider.contentUri("file"), new String[] {"name", "url"},
                "file_id IN (SELECT file_id FROM item_file WHERE item_id = ?)", "name COLLATE NOCASE")) {
            while (c.moveToNext()) {
                ExhibitorDetailsViewModel.Collateral file = new ExhibitorDetailsViewModel.Collateral();
                file.name = c.getString(0);
                file.url = c.getString(1);
                m.collateral.add(file);
            }
        }
        // Products are the related items whose relationship_type is product, listed by id and
        // name.
        try (Cursor c = query(ItemTable.CONTENT_URI, new String[] {"id", "name"}, "id IN (SELECT related_item_id"
                + " FROM item_relationship WHERE item_id = ? AND relationship_type = 'product')", "name COLLATE NOCASE")) {
            while (c.moveToNext()) {
                ExhibitorDetailsViewModel.Product product = new ExhibitorDetailsViewModel.Product();
                product.itemId = c.getString(0);
                product.name = c.getString(1);
                m.products.add(product);
            }
        }
        return m;
    }

    /** A query whose selection (if any) takes the item id as its one argument. */
    private Cursor query(Uri uri, String[] projection, String selection, String sortOrder) {
        // Each selection passed here has exactly one placeholder, so the argument array holds only
        // mItemId; a null selection sends no arguments.
        return getContext().getContentResolver().query(uri, projection, selection,
                selection == null ? null : new String[] {mItemId}, sortOrder);
    }
}
