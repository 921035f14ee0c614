/*
 * Runs LeadScannerActivity in Robolectric with a granted camera permission and one known badge,
 * B-102 for user 102. Scans are fed to ZBarScannerView through deliverScan, whose return value
 * says whether the scan was taken. Known badges save a lead, queue a sync job and open details by
 * temp id. Unknown badges, and codes the cloud-config regex does not match, raise the scan error
 * dialog. One test pauses AsyncTask work to show that scans are refused until the badge list has
 * loaded.
 */
package me.welretor.ui;

import static me.welretor.AppTestHelper.waitFor;
import static me.welretor.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.R;
import me.welretor.TestKit;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Lead;
import me.welretor.util.CloudConfigFileManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LeadScannerTest {

    private ActivityController<LeadScannerActivity> mController;
    private LeadScannerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
        // User 102 with identifier B-102 makes that badge known; B-999 stays unknown.
        ContentValues user = new ContentValues();
        user.put("user_id", "102");
        user.put("user_identifier_id", "B-102");
        app().getContentResolver().insert(UserTable.CONTENT_URI, user);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * With waitForBadges true, open returns only after the initializing dialog is gone, meaning
     * the badge list has loaded.
     */
    private void open(boolean waitForBadges) {
        mController = Robolectric.buildActivity(LeadScannerActivity.class).setup();
        mActivity = mController.get();
        if (waitForBadges) {
            waitFor(() -> mActivity.getSupportFragmentManager()
                    .findFragmentByTag(LeadScannerActivity.InitializingDialogFragment.TAG) == null);
        }
    }

    private boolean scan(String content, BarcodeFormat format) {
        boolean taken = ((ZBarScannerView) mActivity.findViewById(R.id.lead_scanner_view)).deliverScan(new Result(content, format));
        // waitFor is called with a condition that is already true, so whatever it processes before
        // checking runs once after each scan.
        waitFor(() -> true);
        return taken;
    }

    private Intent nextDetails() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LeadDetailsFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The details intent carries the lead's temp id as leadId; the lead is saved asynchronously,
     * so it is awaited before being returned.
     */
    private static Lead savedLead(Intent details) {
        String tempId = details.getStringExtra("leadId");
        waitFor(() -> stored(tempId) != null);
        return stored(tempId);
    }

    private void clickErrorDialog(int button) {
        DialogFragment error = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(LeadScannerActivity.ScanErrorDialogFragment.TAG);
        ((AlertDialog) error.getDialog()).getButton(button).performClick();
        waitFor(() -> true);
    }

    @Test
    public void knownBadge_savesLeadQueuesSyncAndOpensDetails() {
        open(true);
        scan("dd://B-102", BarcodeFormat.QRCODE);
        Intent details = nextDetails();
        // A freshly scanned lead has no server id yet, so details are opened by temp id.
        assertEquals(LeadDetailsFragment.TYPE_TEMP_ID, details.getIntExtra("idType", -1));
        assertFalse(details.getBooleanExtra("show_notes_dialog", false));
        Lead lead = savedLead(details);
        assertEquals("B-102", lead.getLeadUser().getIdentifier());
        // The lead is owned by ME, the current user, and links to the scanned user by badge
        // identifier.
        assertEquals(ME, lead.getUser().getId());
        assertFalse(lead.isSynced());
        // The saved lead also schedules the job under job_id_cache_bound_service, which presumably
        // carries the sync.
        waitFor(() -> app().getSystemService(JobScheduler.class).getPendingJob(R.id.job_id_cache_bound_service) != null);
    }

    @Test
    public void unknownBadge_errorDialogNotesButtonSavesLeadAndOpensNotes() {
        open(true);
        scan("dd://B-999", BarcodeFormat.QRCODE);
        // An unknown badge opens nothing; the error dialog is shown instead.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // The neutral button still saves the lead and opens details with the notes dialog
        // requested.
        clickErrorDialog(AlertDialog.BUTTON_NEUTRAL);
        Intent details = nextDetails();
        assertTrue(details.getBooleanExtra("show_notes_dialog", false));
        assertEquals("B-999", savedLead(details).getLeadUser().getIdentifier());
    }

    @Test
    public void scanningGoesOn_afterErrorDialogOkAndAfterBlankScan() {
        open(true);
        scan("dd://B-999", BarcodeFormat.QRCODE);
        // OK only dismisses the dialog; the next two scans must still be taken.
        clickErrorDialog(AlertDialog.BUTTON_POSITIVE);
        // A blank scan is taken (true) and scanning continues to the known badge.
        assertTrue(scan(" ", BarcodeFormat.QRCODE));
        assertTrue(scan("dd://B-102", BarcodeFormat.QRCODE));
        nextDetails();
    }

    @Test
    public void badgeParsing_cloudConfigRegexAndGroupNames() {
        Map<String, String> settings = new HashMap<>();
        // Four capture groups but five group names: the names are applied in order, so "title"
        // gets no group.
        settings.put("BadgeScanParseExpression", "^ID:(\\w+-\\d+);N:(\\w+) (\\w+);C:(.*)$");
        settings.put("BadgeScanParseGroups", "id,firstname,lastname,company,title");
        CloudConfigFileManager.saveConfigSettings(app(), settings);
        open(true);
        // "id:" is lowercase but the pattern has "ID:", and the scan still parses, so matching
        // ignores case; the groups give B-102, Bob, Baker and Baker Labs, and the title is null.
        scan("id:B-102;N:Bob Baker;C:Baker Labs", BarcodeFormat.CODE128);
        Lead lead = savedLead(nextDetails());
        assertEquals("B-102 Bob Baker Baker Labs null", lead.getLeadUser().getIdentifier() + " " + lead.getLeadUser().getFirstName()
                + " " + lead.getLeadUser().getLastName() + " " + lead.getLeadUser().getCompany() + " " + lead.getLeadUser().getTitle());

        // "dd://" badges skip the regex; a code the regex does not match has no identifier.
        mController.pause().resume();
        scan("dd://B-102", BarcodeFormat.QRCODE);
        assertNull(savedLead(nextDetails()).getLeadUser().getFirstName());
        mController.pause().resume();
        // Plain "B-102" does not match the pattern, so it yields no identifier and raises the
        // error dialog.
        scan("B-102", BarcodeFormat.CODE128);
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(LeadScannerActivity.ScanErrorDialogFragment.TAG));
    }

    @Test
    public void badgeScannedWhileBadgesLoad_isNotCheckedAgainstAnEmptyList() {
        // The paused executor holds AsyncTask work, so the badge list cannot load until runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        open(false);
        // While badges are loading, the scan is refused (false) rather than rejected as unknown
        // against an empty list.
        assertFalse(scan("dd://B-102", BarcodeFormat.QRCODE));
        background.runAll();
        // Once the load has run, repeated scans are tried until one is taken, and that one must
        // open details.
        waitFor(() -> scan("dd://B-102", BarcodeFormat.QRCODE));
        nextDetails();
    }
}
