package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;
import me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment;

/** Shows one item's details (its fragment brings its own toolbar). */
public class ItemDetailsFragmentActivity extends TabFragmentActivity {
    public static final String EXTRA_ITEM_ID = "item_id";

    public static Intent createItemDetailsIntent(String itemId, Context context) {
        return new Intent(context, ItemDetailsFragmentActivity.class).putExtra(EXTRA_ITEM_ID, itemId);
    }

    @Override
    protected Fragment onCreatePane() {
        return ExhibitorDetailsFragment.createInstance(getIntent().getStringExtra(EXTRA_ITEM_ID));
    }
}
