package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.activity.TabFragmentActivity;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.LeadDetailsFragment;
import me.welretor.ui.LeadDetailsFragmentActivity;
import me.welretor.ui.LeadScannerActivity;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The captured leads, newest first; the scan action opens the scanner and a row the lead's details.
 */
public class LeadListFragmentActivity extends TabFragmentActivity {

    @Override
    protected Fragment onCreatePane() {
        return new LeadListFragment();
    }

    public static class LeadListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

        private static final int LEADS_LOADER_ID = 1;

        private CursorAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.lead_list, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setActionBarTitle(R.string.leads);
            mAdapter = new LeadAdapter(getActivity());
            getAbsListView().setAdapter(mAdapter);
            getLoaderManager().restartLoader(LEADS_LOADER_ID, null, this);
        }

        @Override
        public String getViewTrackerConstant() {
            return "leadList";
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.lead_list_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.menu_scan_lead) {
                startActivity(new Intent(getActivity(), LeadScannerActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onListItemClick(AbsListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            Cursor cursor = (Cursor) mAdapter.getItem(position);
            if (cursor == null) {
                return;
            }
            // A lead the server knows is opened by its id; one still waiting for sync by its temp id.
            Lead lead = new Lead(cursor);
            Intent intent = StringUtils.isNotBlank(lead.getId())
                    ? LeadDetailsFragmentActivity.createIntent(getActivity(), lead.getId(), LeadDetailsFragment.TYPE_LEAD_ID)
                    : LeadDetailsFragmentActivity.createIntent(getActivity(), lead.getTempId(), LeadDetailsFragment.TYPE_TEMP_ID);
            startActivity(intent);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getActivity(), LeadsTable.LEAD_LIST_URI, UtilCursor.ILeadsQuery.PROJECTION,
                    null, null, "lead_scanned_at DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.swapCursor(null);
        }
    }

    private static class LeadAdapter extends CursorAdapter {

        LeadAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.lead_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Lead lead = new Lead(cursor);
            LeadUser leadUser = lead.getLeadUser();
            String name = "";
            String detail = lead.getScannedData();
            if (leadUser != null) {
                name = (nonNull(leadUser.getFirstName()) + " " + nonNull(leadUser.getLastName())).trim();
                if (StringUtils.isNotBlank(leadUser.getCompany())) {
                    detail = leadUser.getCompany();
                }
            }
            ((TextView) view.findViewById(R.id.lead_list_item_name))
                    .setText(StringUtils.isBlank(name) ? context.getString(R.string.scanned_lead) : name);
            ((TextView) view.findViewById(R.id.lead_list_item_detail)).setText(nonNull(detail));
            view.findViewById(R.id.lead_list_item_unsynced).setVisibility(lead.isSynced() ? View.GONE : View.VISIBLE);
        }

        private static String nonNull(String text) {
            return text == null ? "" : text;
        }
    }
}
