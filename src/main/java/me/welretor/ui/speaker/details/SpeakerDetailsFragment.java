package me.welretor.ui.speaker.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/** A speaker; shown by ItemRouterFragment. */
public class SpeakerDetailsFragment extends Fragment {

    public static Fragment createInstance(String itemId, String activityId) {
        Fragment fragment = new SpeakerDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", itemId);
        args.putString("activity_id", activityId);
        fragment.setArguments(args);
        return fragment;
    }
}
