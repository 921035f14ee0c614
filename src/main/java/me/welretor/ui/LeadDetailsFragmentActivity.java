/*
 * Opens the lead details screen. The static builders put the lead id, id type and an optional
 * notes-dialog flag into an intent. onCreate checks those extras and shows a LeadDetailsFragment
 * built from them, which receives the values as its own arguments.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.activity.TabFragmentActivity;

public class LeadDetailsFragmentActivity extends TabFragmentActivity {

    private static final String ARG_LEAD_ID = "leadId";
    private static final String ARG_TYPE_ID = "idType";
    private static final String EXTRA_SHOW_NOTES_DIALOG = "show_notes_dialog";

    /**
     * Without the flag, the screen opens with the notes dialog off.
     */
    public static Intent createIntent(final Context context,
                                      String id,
                                      @LeadDetailsFragment.IdType int idType) {
        return new Intent(context, LeadDetailsFragmentActivity.class)
                    .putExtra(ARG_LEAD_ID, id)
                    .putExtra(ARG_TYPE_ID,idType);
    }

    public static Intent createIntent(final Context context,
                                      final String leadId,
                                      @LeadDetailsFragment.IdType final int idType,
                                      boolean showNotesDialog) {
        return createIntent(context, leadId, idType).putExtra(EXTRA_SHOW_NOTES_DIALOG, showNotesDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent passedInIntent = getIntent();
        final Bundle extras = passedInIntent.getExtras();

        // The id and type are required. If either is missing, an error toast shows and the screen
        // closes before any fragment is shown. The notes flag is optional and defaults to false.
        if (extras == null
                || !extras.containsKey(ARG_LEAD_ID)
                || !extras.containsKey(ARG_TYPE_ID)) {
            Toast.makeText(this, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final String id = passedInIntent.getStringExtra(ARG_LEAD_ID);
        // The -1 default is not used here, because the key's presence was checked above.
        final int idType = passedInIntent.getIntExtra(ARG_TYPE_ID, -1);
        boolean showNotesDialog = passedInIntent.getExtras().getBoolean(EXTRA_SHOW_NOTES_DIALOG, false);
        showFragment(LeadDetailsFragment.newInstance(id, idType, showNotesDialog));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
