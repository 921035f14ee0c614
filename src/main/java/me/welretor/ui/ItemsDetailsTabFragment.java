package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.model.ListType;

/** A regular or file item (listType tells them apart); shown by ItemRouterFragment. */
public class ItemsDetailsTabFragment extends Fragment {

    public static Fragment createInstance(String itemId, String activityId, ListType listType, boolean isMicroApp,
            String title) {
        Fragment fragment = new ItemsDetailsTabFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", itemId);
        args.putString("activity_id", activityId);
        args.putSerializable("list_type", listType);
        args.putBoolean("ARGS2", isMicroApp);
        args.putString("TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }
}
