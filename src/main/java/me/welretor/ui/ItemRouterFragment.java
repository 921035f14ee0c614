/*
 * Chooses which details screen an item needs by reading its list type through a CursorLoader, then
 * places the matching fragment in root_container. onCreate reads the arguments set by
 * createInstance. onResume starts the query while the type is unknown and otherwise relaunches
 * with the cached type. onLoadFinished caches the type but launches only when resumed, so a result
 * that arrives while paused is shown at the next onResume. mFragment keeps the chosen child so
 * later launches reuse it.
 */
package me.welretor.ui;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.ListType;
import me.welretor.ui.agenda.details.SessionDetailsFragment;
import me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment;
import me.welretor.ui.speaker.details.SpeakerDetailsFragment;
import me.welretor.util.DDLog;

/** Loads the item's list type and shows the matching details fragment.
 */
public class ItemRouterFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
    /**
     * Identifies the list-type query to the LoaderManager.
     */
    private static final int LIST_TYPE_LOADER_ID = 130;

    /**
     * Set from this instance's arguments in onCreate and cleared in its onDetach.
     */
    private String mItemId;
    private String mActivityId;
    /**
     * Read from a "TITLE" argument that createInstance never sets, so it is "" unless a caller
     * adds that key itself.
     */
    private String mTitle;
    private ListType mListType = null;
    private Context mContext;
    private Fragment mFragment = null ;
    /**
     * Only ItemsDetailsTabFragment receives this flag.
     */
    private boolean isMicroApp = false;

    public static ItemRouterFragment createInstance(String itemId, String activityId){
        return createInstance(itemId,activityId,false);
    }
    public static ItemRouterFragment createInstance(String itemId, String activityId, boolean isMicroapp) {
        ItemRouterFragment itemRouterFragment = new ItemRouterFragment();
        Bundle bundle =new Bundle();
        // These keys must match the ones onCreate reads back.
        bundle.putString("ARGS", itemId);
        bundle.putBoolean("ARGS2",isMicroapp);
        bundle.putString("activity_id",activityId);
        itemRouterFragment.setArguments(bundle);
        return itemRouterFragment;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItemId = getArguments().getString("ARGS");
        mActivityId = getArguments().getString("activity_id");
        isMicroApp = getArguments().getBoolean("ARGS2",false);
        mTitle = getArguments().getString("TITLE","");
    }


    @Override
    public void onResume() {
        super.onResume();
        if(mListType == null) {
            // Rerun on every resume until a type has been cached.
            getLoaderManager().restartLoader(LIST_TYPE_LOADER_ID, null, this);
        } else {
            launchFragment(mListType);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mItemId = null;
        mActivityId = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries only the "type" column for mItemId; onCreate sets the id before onResume can
        // start this loader.
        return new CursorLoader(mContext, ItemTable.buildGetItemListTypeUri(mItemId), new String[]{
                "type",
        }, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor or a finishing, missing or detached host leaves mListType null, so the
        // next onResume queries again.
        if (data != null && data.moveToFirst() && getActivity() != null && !getActivity().isFinishing() && !isDetached()) {
            // Falls back to REGULAR if reading the column throws.
            int type = ListType.REGULAR.ordinal();
            try {
                type = data.getInt(data.getColumnIndex("type"));
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG,e.getMessage(), e);
            }

            Message msg = new Message();
            msg.what = LIST_TYPE_LOADER_ID;
            msg.arg1 = type;
            // The stored int is used as an enum ordinal; for example 0 gives the first ListType
            // constant, and a value outside the range throws.
            mListType = ListType.values()[type];
            if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                launchFragment(mListType);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void launchFragment(ListType listType) {
        switch (listType) {
            case AGENDA:

                // Both callers pass mListType itself, so the type test is false and a fragment is
                // only built when mFragment is null; later launches reuse the existing one.
                if( (mFragment == null || mListType != listType) && !(mFragment instanceof SessionDetailsFragment))  {
                    mFragment = SessionDetailsFragment.createInstance(mItemId, mActivityId);
                }
                break;

            case REGULAR:
            case FILE:

                if((mFragment == null || mListType != listType) && !(mFragment instanceof ItemsDetailsTabFragment))  {
                    mFragment = ItemsDetailsTabFragment.createInstance(mItemId, mActivityId, listType, isMicroApp,mTitle);
                }

                 break;

            case SPEAKERS:

                if((mFragment == null || mListType != listType) && !(mFragment instanceof SpeakerDetailsFragment))  {
                    mFragment = SpeakerDetailsFragment.createInstance(mItemId, mActivityId);
                }

                break;

            case EXHIBITORS:

                if((mFragment == null || mListType != listType) && !(mFragment instanceof ExhibitorDetailsFragment))  {
                    // Swaps the host activity's entire layout, but only when a new exhibitor
                    // fragment is created.
                    getActivity().setContentView(R.layout.base_container_no_toolbar);
                    mFragment = ExhibitorDetailsFragment.createInstance(mItemId);
                }

                break;
        }

        // Runs for new and reused fragments alike, so each resume replaces root_container again
        // with fade animations for enter, exit and back-stack pop; commit applies asynchronously.
        if(mFragment != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.root_container, mFragment).commit();
        }
    }
}
