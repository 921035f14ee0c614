package me.welretor.ui.speaker.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.ItemsDetailsTabFragment;

/** A speaker; shown by ItemRouterFragment with the items' details body. */
public class SpeakerDetailsFragment extends ItemsDetailsTabFragment {

    public static Fragment createInstance(String itemId, String activityId) {
        Fragment fragment = new SpeakerDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", itemId);
        args.putString("activity_id", activityId);
        fragment.setArguments(args);
        return fragment;
    }
}
