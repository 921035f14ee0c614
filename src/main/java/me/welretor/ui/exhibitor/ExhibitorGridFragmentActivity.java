/*
 * Opens an exhibitor list screen and builds the Intents that configure it. Two factory overloads
 * pass a filter name and id (one also a list id under "ARGS"), and a third passes a location name
 * plus list id. onCreatePane reads those extras back and picks the matching ExhibitorListFragment
 * factory; whether "location_name" is present decides which. Both branches read "extra_post_tag",
 * which none of these factories set, so it is false unless a caller adds it.
 */
package me.welretor.ui.exhibitor;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;

public class ExhibitorGridFragmentActivity extends TabFragmentActivity {

    /**
     * Extras that record which item and category opened this screen; ExhibitorDetailsFragment adds
     * them when a category label is tapped and reads the category one back.
     */
    public static final String EXTRA_ITEM_ID = "extra_item_id";
    public static final String EXTRA_ITEM_CATEGORY_ID = "extra_item_category_id";

    public static Intent createExhibitorGridFragmentIntent(@NonNull Context context, String tabTitle, String categoryId) {
        Intent intent = new Intent(context, ExhibitorGridFragmentActivity.class);
        intent.putExtra("filterid", categoryId);
        intent.putExtra("filtername", tabTitle);
        return intent;
    }

    public static Intent createExhibitorGridFragmentIntent(@NonNull Context context, String listId, String tabTitle, String categoryId) {
        Intent intent = new Intent(context, ExhibitorGridFragmentActivity.class);
        intent.putExtra("ARGS", listId);
        intent.putExtra("filterid", categoryId);
        intent.putExtra("filtername", tabTitle);
        return intent;
    }

    public static Intent createExhibitorGridFragmentIntentForLocation(@NonNull Context context, String locationName, String listId){
        Intent intent = new Intent(context, ExhibitorGridFragmentActivity.class);
        intent.putExtra("location_name", locationName);
        intent.putExtra("ARGS", listId);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Intent intent = getIntent();
        ExhibitorListFragment fragment;
        // Location intents take precedence: if "location_name" is present, any filter extras on
        // the same intent are ignored.
        if (intent.hasExtra("location_name")){
            fragment = ExhibitorListFragment.newInstanceForLocation(intent.getStringExtra("location_name"), intent.getStringExtra("ARGS"));
            fragment.getArguments().putBoolean("extra_post_tag", intent.getBooleanExtra("extra_post_tag", false));
        } else {
            boolean postToFeed = intent.getBooleanExtra("extra_post_tag", false);
            fragment = ExhibitorListFragment.newInstanceForFilter(intent.getStringExtra("filtername"), intent.getStringExtra("filterid"), postToFeed);
            // The list id is copied in after creation because the filter factory takes no list id;
            // it is null for intents from the three-argument overload.
            fragment.getArguments().putString("ARGS", intent.getStringExtra("ARGS"));
        }
        return fragment;
    }

}
