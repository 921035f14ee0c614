package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;
import me.welretor.ui.ItemRouterFragment;

/** Shows one item's details: the router picks the fragment for the item's list type. */
public class ItemDetailsFragmentActivity extends TabFragmentActivity {
    public static final String EXTRA_ITEM_ID = "item_id";
    public static final String EXTRA_ACTIVITY_ID = "activity_id";

    public static Intent createItemDetailsIntent(String itemId, Context context) {
        return new Intent(context, ItemDetailsFragmentActivity.class).putExtra(EXTRA_ITEM_ID, itemId);
    }

    public static Intent createItemDetailsIntent(String itemId, Context context, String activityId) {
        return createItemDetailsIntent(itemId, context).putExtra(EXTRA_ACTIVITY_ID, activityId);
    }

    @Override
    protected Fragment onCreatePane() {
        return ItemRouterFragment.createInstance(getIntent().getStringExtra(EXTRA_ITEM_ID),
                getIntent().getStringExtra(EXTRA_ACTIVITY_ID));
    }
}
