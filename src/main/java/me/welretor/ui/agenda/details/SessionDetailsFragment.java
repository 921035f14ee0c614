package me.welretor.ui.agenda.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/** A session (agenda item); shown by ItemRouterFragment. */
public class SessionDetailsFragment extends Fragment {

    public static Fragment createInstance(String itemId, String activityId) {
        Fragment fragment = new SessionDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", itemId);
        args.putString("activity_id", activityId);
        fragment.setArguments(args);
        return fragment;
    }
}
