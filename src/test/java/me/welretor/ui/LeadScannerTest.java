package me.welretor.ui;

import static me.welretor.TestKit.ME;
import static me.welretor.TestKit.app;
import static me.welretor.TestKit.await;
import static me.welretor.TestKit.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
        ContentValues user = new ContentValues();
        user.put("user_id", "102");
        user.put("user_identifier_id", "B-102");
        app().getContentResolver().insert(UserTable.CONTENT_URI, user);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    private LeadScannerActivity open() {
        mController = Robolectric.buildActivity(LeadScannerActivity.class).setup();
        return mController.get();
    }

    private boolean scan(LeadScannerActivity activity, String content, BarcodeFormat format) {
        boolean taken = ((ZBarScannerView) activity.findViewById(R.id.lead_scanner_view))
                .deliverScan(new Result(content, format));
        await(() -> true);
        return taken;
    }

    private Intent nextDetails(LeadScannerActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LeadDetailsFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Lead savedLead(Intent details) {
        String tempId = details.getStringExtra("leadId");
        await(() -> stored(tempId) != null);
        return stored(tempId);
    }

    private void loaded(LeadScannerActivity activity) {
        await(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(LeadScannerActivity.InitializingDialogFragment.TAG) == null);
    }

    @Test
    public void knownBadge_savesLeadQueuesSyncAndOpensDetails() {
        LeadScannerActivity activity = open();
        loaded(activity);
        scan(activity, "dd://B-102", BarcodeFormat.QRCODE);
        Intent details = nextDetails(activity);
        assertEquals(1, details.getIntExtra("idType", -1));
        assertFalse(details.getBooleanExtra("show_notes_dialog", false));
        Lead lead = savedLead(details);
        assertEquals("B-102", lead.getLeadUser().getIdentifier());
        assertEquals(ME, lead.getUser().getId());
        assertFalse(lead.isSynced());
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(R.id.job_id_cache_bound_service));
    }

    @Test
    public void unknownBadge_errorDialogNotesButtonSavesLeadAndOpensNotes() {
        LeadScannerActivity activity = open();
        loaded(activity);
        scan(activity, "dd://B-999", BarcodeFormat.QRCODE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LeadScannerActivity.ScanErrorDialogFragment.TAG);
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> true);
        Intent details = nextDetails(activity);
        assertTrue(details.getBooleanExtra("show_notes_dialog", false));
        assertEquals("B-999", savedLead(details).getLeadUser().getIdentifier());
    }

    @Test
    public void errorDialogOk_resumesScanning() {
        LeadScannerActivity activity = open();
        loaded(activity);
        scan(activity, "dd://B-999", BarcodeFormat.QRCODE);
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LeadScannerActivity.ScanErrorDialogFragment.TAG);
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
        assertTrue(scan(activity, "dd://B-102", BarcodeFormat.QRCODE));
        nextDetails(activity);
    }

    @Test
    public void badgeParsing_cloudConfigRegexAndGroupNames() {
        Map<String, String> settings = new HashMap<>();
        settings.put("BadgeScanParseExpression", "^ID:(\\w+-\\d+);N:(\\w+) (\\w+);C:(.*)$");
        settings.put("BadgeScanParseGroups", "id,firstname,lastname,company,title");
        CloudConfigFileManager.saveConfigSettings(app(), settings);
        LeadScannerActivity activity = open();
        loaded(activity);
        scan(activity, "id:B-102;N:Bob Baker;C:Baker Labs", BarcodeFormat.CODE128);
        Lead lead = savedLead(nextDetails(activity));
        assertEquals("B-102", lead.getLeadUser().getIdentifier());
        assertEquals("Bob", lead.getLeadUser().getFirstName());
        assertEquals("Baker", lead.getLeadUser().getLastName());
        assertEquals("Baker Labs", lead.getLeadUser().getCompany());
        assertNull(lead.getLeadUser().getTitle());
        assertEquals("id:B-102;N:Bob Baker;C:Baker Labs", lead.getScannedData());

        // "dd://" badges ignore the regex; a code the regex does not match has no identifier.
        mController.pause().resume();
        scan(activity, "dd://B-102", BarcodeFormat.QRCODE);
        assertNull(savedLead(nextDetails(activity)).getLeadUser().getFirstName());
        mController.pause().resume();
        scan(activity, "B-102", BarcodeFormat.CODE128);
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag(LeadScannerActivity.ScanErrorDialogFragment.TAG));
    }

    @Test
    public void badgeScannedWhileBadgesLoad_isCheckedAgainstTheLoadedList() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        LeadScannerActivity activity = open();
        assertFalse(scan(activity, "dd://B-102", BarcodeFormat.QRCODE));
        background.runAll();
        loaded(activity);
        scan(activity, "dd://B-102", BarcodeFormat.QRCODE);
        nextDetails(activity);
        assertNull(activity.getSupportFragmentManager()
                .findFragmentByTag(LeadScannerActivity.ScanErrorDialogFragment.TAG));
    }

    @Test
    public void blankScan_keepsScanning() {
        LeadScannerActivity activity = open();
        loaded(activity);
        scan(activity, " ", BarcodeFormat.QRCODE);
        assertTrue(scan(activity, "dd://B-102", BarcodeFormat.QRCODE));
        nextDetails(activity);
    }
}
