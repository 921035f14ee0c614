/*
 * Exercises LeadDetailsFragmentActivity in Robolectric using TestKit helpers: lead() builds a lead
 * row and insert() stores it, adding any trailing column/value pairs. Each test opens the screen
 * by server lead id or by temp id and waits until the user name is filled. It then reads views,
 * the next started intent, the latest toast and the JSON lines logged under the "Metrics" tag.
 * Note and rating edits are checked against the stored lead through stored(). The last test first
 * runs the queued lead sync against a StubServer, so the server id is already stored when the
 * rating is saved.
 */
package me.welretor.ui;

import static me.welretor.AppTestHelper.waitFor;
import static me.welretor.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.stream.Collectors;

import me.welretor.AppTestHelper;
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
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LeadDetailsTest {

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
    }

    /**
     * Set only by open, and read by text and notesDialog, so every test must call open before
     * using those helpers.
     */
    private LeadDetailsFragmentActivity mActivity;

    /**
     * idType says whether id is a lead_id or a temp id, and notesDialog asks the screen to open
     * the notes dialog once the lead has loaded.
     */
    private void open(String id, int idType, boolean notesDialog) {
        mActivity = Robolectric.buildActivity(LeadDetailsFragmentActivity.class,
                LeadDetailsFragmentActivity.createIntent(app(), id, idType, notesDialog)).setup().get();
        // A non-empty user name is the sign that the lead has loaded, because views are filled
        // after setup returns.
        waitFor(() -> mActivity.findViewById(R.id.user_name) != null && !text(R.id.user_name).isEmpty());
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private NoteDialogFragment notesDialog() {
        // Returns null when the notes dialog has not been shown, which the refusal test relies on.
        return (NoteDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(NoteDialogFragment.FRAGMENT_TAG);
    }

    private static String metrics() {
        // Joins every Metrics message with newlines, so a test can search all events with a single
        // contains check.
        return ShadowLog.getLogsForTag("Metrics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void linkedLead_showsUserAndNotes_headerOpensProfile_viewMetricLogged() {
        // The trailing pairs give the lead a server id of 7001 and link it to user 102's name,
        // company, title and a note.
        insert(lead("t1", ME, "B-102", true), "lead_id", "7001", "lead_user_id", "102",
                "lead_user_first_name", "Bob", "lead_user_last_name", "Baker", "lead_user_company", "Baker Labs",
                "lead_user_title", "CTO", "lead_notes", "Wants a demo");
        open("7001", LeadDetailsFragment.TYPE_LEAD_ID, false);
        assertEquals("Bob Baker", text(R.id.user_name));
        assertEquals("CTO", text(R.id.user_position));
        assertEquals("Baker Labs", text(R.id.user_company));
        assertEquals(View.GONE, mActivity.findViewById(R.id.syncing_image_view).getVisibility());
        assertEquals("Wants a demo", text(R.id.note_textview));
        // Because a note already exists, the button offers editing instead of adding.
        assertEquals("Edit note", text(R.id.lead_details_add_note_button));
        // The view metric must carry the linked user's id and the badge's unique id; the log text
        // is also the failure message.
        assertTrue(metrics(), metrics().contains(
                "\"MetricType\":\"view\",\"Identifier\":\"leadTimeline\",\"Metadata\":{\"UserId\":\"102\",\"UniqueId\":\"B-102\"}"));

        mActivity.findViewById(R.id.lead_details_header_layout).performClick();
        Intent profile = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ProfileDisplayFragmentActivity.class.getName(), profile.getComponent().getClassName());
        // The header opens the linked user's profile, passing user id "102".
        assertEquals("102", profile.getStringExtra(ProfileDisplayFragmentActivity.EXTRA_USER_ID));
        assertTrue(metrics().contains("\"Identifier\":\"leadProfileButton\""));
    }

    @Test
    public void unlinkedLeadOfSomeoneElse_showsScannedDataAndRefusesNotes() {
        // The lead is owned by user 102, not ME, and has no lead_user columns, so it is unlinked
        // and belongs to someone else.
        insert(lead("t2", "102", "B-999", true), "lead_id", "7002");
        open("7002", LeadDetailsFragment.TYPE_LEAD_ID, false);
        assertEquals("Scanned lead", text(R.id.user_name));
        assertEquals("dd://B-999", text(R.id.user_position));
        assertEquals(View.GONE, mActivity.findViewById(R.id.user_company).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.syncing_image_view).getVisibility());
        mActivity.findViewById(R.id.lead_details_header_layout).performClick();
        // An unlinked lead has no profile to open, so a header click starts nothing.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        mActivity.findViewById(R.id.lead_details_add_note_button).performClick();
        assertEquals("You can only add notes to your own leads.", ShadowToast.getTextOfLatestToast());
        // Notes are refused for another user's lead before any dialog opens.
        assertNull(notesDialog());
    }

    @Test
    public void missingExtras_toastAndFinish() {
        // The intent has leadId but no idType, so the screen cannot open: it finishes and shows a
        // toast.
        assertTrue(Robolectric.buildActivity(LeadDetailsFragmentActivity.class, new Intent(app(),
                LeadDetailsFragmentActivity.class).putExtra("leadId", "7001")).setup().get().isFinishing());
        assertEquals("This screen could not be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteAndRating_storedShownAndMarkedUnsynced() {
        insert(lead("t3", ME, "B-103", true), "lead_id", "7003");
        // As from the scanner's error dialog: the notes dialog opens once the lead has loaded.
        open("t3", LeadDetailsFragment.TYPE_TEMP_ID, true);
        // The dialog exists without a click because notesDialog was true in open.
        AlertDialog dialog = (AlertDialog) notesDialog().getDialog();
        ((EditText) dialog.findViewById(R.id.rating_dialog_comment)).setText("Call back ");
        // The entered text ends with a space; the wait below expects "Call back", so the note is
        // stored trimmed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Call back".equals(stored("t3").getNotes()));
        // Editing the note must clear the synced flag that the lead was inserted with, so the
        // change is sent again.
        assertFalse(stored("t3").isSynced());
        assertEquals("Call back", text(R.id.note_textview).trim());
        assertTrue(metrics().contains("\"Identifier\":\"submitLeadNoteButton\""));

        // The "good" button stores the qualification values {3}, keeps the note and leaves the
        // lead unsynced.
        mActivity.findViewById(R.id.lead_qualification_good_button).performClick();
        waitFor(() -> stored("t3").getQualificationValues() != null);
        assertArrayEquals(new int[] {3}, stored("t3").getQualificationValues());
        assertFalse(stored("t3").isSynced());
        assertEquals("Call back", stored("t3").getNotes());
        assertTrue(mActivity.findViewById(R.id.lead_qualification_good_button).isSelected());
        assertFalse(mActivity.findViewById(R.id.lead_qualification_bad_button).isSelected());
    }

    @Test
    public void ratingAfterTheSyncStoredTheServerId_keepsIt() throws Exception {
        // The server is started keeping app state, and the sign-in follows, so the sync below runs
        // with a signed-in account.
        StubServer server = AppTestHelper.startServerKeepingAppState(null);
        try {
            AppTestHelper.signInOnServer("ann@example.com", "ann-pass");
            // This lead starts unsynced, so it is the work that the queued sync sends.
            insert(lead("t4", ME, "B-102", false));
            open("t4", LeadDetailsFragment.TYPE_TEMP_ID, false);
            // The lead task queue is created so runEnqueuedSync has a job to run; the test
            // requires it to report true.
            app().provideLeadTaskQueue();
            assertTrue(runEnqueuedSync());
            waitFor(() -> stored("t4").isSynced());
            mActivity.findViewById(R.id.lead_qualification_good_button).performClick();
            waitFor(() -> stored("t4").getQualificationValues() != null);
            // The rating update must keep the id the sync stored, equal to the "Id" of ME's lead
            // at index 1 on the server.
            assertEquals(server.getLeadsOf(ME).get(1).get("Id").getAsString(), stored("t4").getId());
        } finally {
            server.stop();
        }
    }
}
