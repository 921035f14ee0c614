package me.welretor.ui;

import static me.welretor.TestKit.ME;
import static me.welretor.TestKit.app;
import static me.welretor.TestKit.await;
import static me.welretor.TestKit.insert;
import static me.welretor.TestKit.lead;
import static me.welretor.TestKit.stored;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.TestKit;
import me.welretor.ui.dialog.NoteDialogFragment;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeadDetailsTest {

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
    }

    private LeadDetailsFragmentActivity open(String id, int idType, boolean notesDialog) {
        LeadDetailsFragmentActivity activity = Robolectric.buildActivity(LeadDetailsFragmentActivity.class,
                LeadDetailsFragmentActivity.createIntent(app(), id, idType, notesDialog)).setup().get();
        await(() -> activity.findViewById(R.id.user_name) != null && !text(activity, R.id.user_name).isEmpty());
        return activity;
    }

    private static String text(LeadDetailsFragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String metrics() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Metrics")) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    @Test
    public void linkedLead_showsUserAndNotes_headerOpensProfile_viewMetricLogged() {
        insert(lead("t1", ME, "B-102", true), "lead_id", "7001", "lead_user_id", "102",
                "lead_user_first_name", "Bob", "lead_user_last_name", "Baker", "lead_user_company", "Baker Labs",
                "lead_user_title", "CTO", "lead_notes", "Wants a demo");
        LeadDetailsFragmentActivity activity = open("7001", LeadDetailsFragment.TYPE_LEAD_ID, false);
        assertEquals("Bob Baker", text(activity, R.id.user_name));
        assertEquals("CTO", text(activity, R.id.user_position));
        assertEquals("Baker Labs", text(activity, R.id.user_company));
        assertEquals(View.GONE, activity.findViewById(R.id.syncing_image_view).getVisibility());
        assertEquals("Wants a demo", text(activity, R.id.note_textview));
        assertEquals("Edit note", text(activity, R.id.lead_details_add_note_button));
        assertTrue(metrics(), metrics().contains(
                "\"MetricType\":\"view\",\"Identifier\":\"leadTimeline\",\"Metadata\":{\"UserId\":\"102\",\"UniqueId\":\"B-102\"}"));

        activity.findViewById(R.id.lead_details_header_layout).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileDisplayFragmentActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("102", profile.getStringExtra(ProfileDisplayFragmentActivity.EXTRA_USER_ID));
        assertTrue(metrics().contains("\"Identifier\":\"leadProfileButton\""));
    }

    @Test
    public void unlinkedLeadOfSomeoneElse_showsScannedDataAndRefusesNotes() {
        insert(lead("t2", "102", "B-999", true), "lead_id", "7002");
        LeadDetailsFragmentActivity activity = open("7002", LeadDetailsFragment.TYPE_LEAD_ID, false);
        assertEquals("Scanned lead", text(activity, R.id.user_name));
        assertEquals("dd://B-999", text(activity, R.id.user_position));
        assertEquals(View.GONE, activity.findViewById(R.id.user_company).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.syncing_image_view).getVisibility());
        activity.findViewById(R.id.lead_details_header_layout).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.lead_details_add_note_button).performClick();
        assertEquals("You can only add notes to your own leads.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(NoteDialogFragment.FRAGMENT_TAG));
    }

    @Test
    public void missingExtras_toastAndFinish() {
        LeadDetailsFragmentActivity activity = Robolectric.buildActivity(LeadDetailsFragmentActivity.class,
                new Intent(app(), LeadDetailsFragmentActivity.class).putExtra("leadId", "7001")).setup().get();
        assertEquals("This screen could not be opened.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noteAndRating_storedShownAndMarkedUnsynced() {
        insert(lead("t3", ME, "B-103", true), "lead_id", "7003");
        // As from the scanner's error dialog: the notes dialog opens once the lead has loaded.
        LeadDetailsFragmentActivity activity = open("t3", LeadDetailsFragment.TYPE_TEMP_ID, true);
        NoteDialogFragment notes = (NoteDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NoteDialogFragment.FRAGMENT_TAG);
        AlertDialog dialog = (AlertDialog) notes.getDialog();
        ((EditText) dialog.findViewById(R.id.rating_dialog_comment)).setText("Call back ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Call back".equals(stored("t3").getNotes()));
        assertFalse(stored("t3").isSynced());
        assertEquals("Call back", text(activity, R.id.note_textview).trim());
        assertTrue(metrics().contains("\"Identifier\":\"submitLeadNoteButton\""));

        // Editing starts from the stored note.
        activity.findViewById(R.id.lead_details_add_note_button).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(NoteDialogFragment.FRAGMENT_TAG) != notes);
        NoteDialogFragment edit = (NoteDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NoteDialogFragment.FRAGMENT_TAG);
        assertEquals("Call back", ((EditText) edit.getDialog().findViewById(R.id.rating_dialog_comment)).getText().toString());
        assertTrue(metrics().contains("\"Identifier\":\"editlLeadNotebButton\""));
        edit.dismiss();

        activity.findViewById(R.id.lead_qualification_good_button).performClick();
        await(() -> stored("t3").getQualificationValues() != null);
        assertArrayEquals(new int[] {3}, stored("t3").getQualificationValues());
        assertFalse(stored("t3").isSynced());
        assertEquals("Call back", stored("t3").getNotes());
        assertTrue(activity.findViewById(R.id.lead_qualification_good_button).isSelected());
        assertFalse(activity.findViewById(R.id.lead_qualification_bad_button).isSelected());
    }
}
