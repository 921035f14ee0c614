/*
 * Creates a session details fragment whose arguments hold the item id under "ARGS" and the
 * activity id under "activity_id"; either may be null.
 */
package me.welretor.ui.agenda.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.ItemsDetailsTabFragment;

/** A session (agenda item); shown by ItemRouterFragment with the items' details body. */
public class SessionDetailsFragment extends ItemsDetailsTabFragment {

    public static Fragment createInstance(String itemId, String activityId) {
        Fragment fragment = new SessionDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", itemId);
        args.putString("activity_id", activityId);
        fragment.setArguments(args);
        return fragment;
    }
}
