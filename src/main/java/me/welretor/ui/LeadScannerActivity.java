/*
 * Scans badge QR codes and barcodes with the camera, turns each scan into an unsynced Lead, stores
 * it offline and opens its details screen. On every resume the camera permission is requested.
 * Once it is granted, a non-cancelable dialog stays up until the view model delivers the known
 * user identifiers, and only then is this activity registered as the scan handler and the camera
 * started. handleResult builds a lead from the scanned text. If the lead's identifier is not among
 * the loaded ones, an error dialog offers to resume scanning or to keep the lead for notes. The
 * camera stops in onPause.
 */
package me.welretor.ui;

import android.Manifest;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.User;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.ui.util.PermissionsManager;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.offline.LeadContentProviderAction;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.RandomStringUtils;
import org.apache.commons.lang3.repacked.StringUtils;

public class LeadScannerActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler, PermissionsManager.PermissionGrantedCallback {

    /**
     * Passed to PermissionsManager and matched in onRequestPermissionsResult, where a grant leads
     * to takeAction.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Scan type stored on the lead: QRCODE when the zbar format id is the QR code id, BARCODE for
     * every other format.
     */
    private static final int QRCODE = 1;
    private static final int BARCODE = 2;

    @BindView(R.id.lead_scanner_view)
    ZBarScannerView mScannerView;
    @BindView(R.id.explore_leads_button)
    ColoredButton mExploreLeadsButton;

    private Context mContext;
    private LeadScannerActivityViewModel mViewModel;
    /**
     * Identifiers a scan must match to be saved straight away; the observer in takeAction only
     * adds to this set and nothing here clears it.
     */
    private Set<String> mUserIdentifierIds = new HashSet<>();

    @Override
    public void takeAction(int requestCode) {
        // Runs after the camera permission is granted; the blocking dialog hides the wait for the
        // identifier list.
        final DialogFragment dialogFragment = new InitializingDialogFragment();
        dialogFragment.show(getSupportFragmentManager(),
                InitializingDialogFragment.TAG);
        mViewModel.getUserIdentifierIds().observe(this, userIdentifierIds -> {
            // A null emission is ignored, so the dialog stays up and the camera stays off until a
            // real list arrives.
            if (userIdentifierIds != null) {
                mUserIdentifierIds.addAll(userIdentifierIds);
                dialogFragment.dismiss();
                // The camera starts only now, so no scan is checked against a half-loaded set.
                mScannerView.setResultHandler(this);
                mScannerView.startCamera();
            }
        });
    }

    @Override
    public void takeCancelAction(int requestCode) {
    }

    /**
     * Hands scanning back to this activity so the next code is delivered; used after empty content
     * and from the error dialog's OK button.
     */
    private void resumeCameraPreview() {
        mScannerView.resumeCameraPreview(LeadScannerActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mViewModel = ViewModelProviders.of(this).get(LeadScannerActivityViewModel.class);
        // The window feature must be requested before setContentView, which runs three lines
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.qr_scanner);
        // Binding has to follow setContentView so the @BindView fields find their views in the
        // inflated layout.
        ButterKnife.bind(this);
        mExploreLeadsButton.setData(getResources().getString(R.string.explore_leads), UIUtils.getPrimaryColor(mContext),
                v -> {
                    mContext.startActivity(new Intent(mContext, LeadListFragmentActivity.class));
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request repeats on each resume because onPause stops the camera and only the granted
        // path in takeAction starts it again.
        requestCameraPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty result array, as when the request is interrupted, is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeAction(REQUEST_CODE_ASK_PERMISSIONS);
                } else {
                    UIUtils.showSnackBar(mContext.getResources().getString(R.string.scan_permission_denied), LeadScannerActivity.this);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Reached from the error dialog's notes button: the lead is stored even though its identifier
     * is unknown, and the details intent gets the extra true flag that handleResult's path does
     * not pass.
     */
    private void takeNotesForLead(Lead lead) {
        if (StringUtils.isNotBlank(lead.getTempId())) {
            saveLeadInDb(lead);
            startActivity(LeadDetailsFragmentActivity.createIntent(mContext, lead.getTempId(), LeadDetailsFragment.TYPE_TEMP_ID, true));
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.lead_is_invalid), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handleResult(Result result) {
        String content = result.getContents();
        BarcodeFormat type = result.getBarcodeFormat();

        try {
            // Blank content is only logged and scanning resumes; no lead is built.
            if (StringUtils.isBlank(content)) {
                DDLog.e("Scanned content is empty");
                resumeCameraPreview();
            } else {
                Lead lead = createLeadObject(content, type.getId());
                // A lead whose identifier is missing from the loaded set goes to the
                // non-cancelable error dialog instead of being saved.
                if (!mUserIdentifierIds.contains(lead.getLeadUser().getIdentifier())) {
                    ScanErrorDialogFragment.newInstance(lead).show(getSupportFragmentManager(), ScanErrorDialogFragment.TAG);
                } else {
                    saveLeadInDb(lead);
                    if (StringUtils.isNotBlank(lead.getTempId())) {
                        startActivity(LeadDetailsFragmentActivity.createIntent(mContext, lead.getTempId(), LeadDetailsFragment.TYPE_TEMP_ID));
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.lead_is_invalid), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a bad cloud-configured pattern rejected by Pattern.compile,
            // shows a toast and closes the activity.
            Toast.makeText(this, R.string.lead_scanning_scan_failed_error_msg, Toast.LENGTH_SHORT).show();
            DDLog.e("Offline", e.getMessage(), e);
            finish();
        }
    }

    private void requestCameraPermission() {
        Map<String, String> permissionMessageMap = new HashMap<>();
        // Only the camera permission is asked for, paired with its readable name.
        permissionMessageMap.put(Manifest.permission.CAMERA, mContext.getString(R.string.camera));

        PermissionsManager.askMultiplePermissions(permissionMessageMap, null, REQUEST_CODE_ASK_PERMISSIONS, this, this, mContext.getString(R.string.scan_permission_denied));
    }

    private Lead createLeadObject(String result, int type) {
        String badgeScanExpression = null;
        String badgeScanParseGroups = null;

        LeadUser leadUser = new LeadUser();

        if (result.startsWith("dd://")) {
            leadUser.setIdentifier(StringUtils.substringAfter(result, "dd://"));
        } else {
            badgeScanExpression = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_EXPRESSION);
            badgeScanParseGroups = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_GROUPS);
        }

        if (!StringUtils.isEmpty(badgeScanParseGroups) && !StringUtils.isEmpty(badgeScanExpression)) {
            // find() accepts a match anywhere in the text, and DOTALL lets "." cross line breaks
            // in multi-line badge data.
            Matcher matcher = Pattern.compile(badgeScanExpression, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(result);
            if (matcher.find()) {
                int groups = matcher.groupCount();
                // Names are compared without trimming, so " firstname" with a leading space
                // matches no field and is skipped, as is any unknown name.
                String[] keys = badgeScanParseGroups.split(",");

                for (int i = 0; i < keys.length; i++) {
                    // The groups > i guard keeps matcher.group(i + 1) in range when the list names
                    // more fields than the pattern captures; the extra names are ignored.
                    if (groups > i) {
                        if ("id".equalsIgnoreCase(keys[i])) {
                            leadUser.setIdentifier(matcher.group(i + 1));
                        } else if ("firstname".equalsIgnoreCase(keys[i])) {
                            leadUser.setFirstName(matcher.group(i + 1));
                        } else if ("lastname".equalsIgnoreCase(keys[i])) {
                            leadUser.setLastName(matcher.group(i + 1));
                        } else if ("email".equalsIgnoreCase(keys[i])) {
                            leadUser.setEmailAddress(matcher.group(i + 1));
                        } else if ("title".equalsIgnoreCase(keys[i])) {
                            leadUser.setTitle(matcher.group(i + 1));
                        } else if ("company".equalsIgnoreCase(keys[i])) {
                            leadUser.setCompany(matcher.group(i + 1));
                        }
                    }
                }
            }
        }

        //Fill other data
        Lead lead = new Lead();
        // The raw text is kept whatever the parse produced.
        lead.setScannedData(result);
        if (type == BarcodeFormat.QRCODE.getId()) {
            lead.setScanType(QRCODE);
        } else {
            lead.setScanType(BARCODE);
        }
        // The same millisecond value is used for the retry stamp and for the creation date set
        // below.
        lead.setTryNextStamp(System.currentTimeMillis());
        lead.setSynced(false);
        lead.setLeadUser(leadUser);
        lead.setSource(1);

        //Generate temp id
        lead.setTempId(RandomStringUtils.randomAlphanumeric(15));

        //Set capturer
        lead.setCreated(new Date(lead.getTryNextStamp()));
        User capturer = new User();
        // Only the id of the logged-in user is set on the capturer.
        capturer.setId(StateManager.getUserId(LeadScannerActivity.this));
        lead.setUser(capturer);

        return lead;
    }

    private void saveLeadInDb(Lead lead) {
        // The lead is handed to LeadContentProviderAction together with the application context.
        new LeadContentProviderAction(getApplication()).execute(lead);
    }

    /**
     * The lead travels in the fragment arguments as a Serializable, so it is still there if the
     * fragment is recreated.
     */
    public static class ScanErrorDialogFragment extends DialogFragment {

        static final String TAG = ScanErrorDialogFragment.class.getCanonicalName();
        private static final String KEY_LEAD = "key_lead";

        static ScanErrorDialogFragment newInstance(Lead lead) {
            final Bundle args = new Bundle();
            args.putSerializable(KEY_LEAD, lead);

            final ScanErrorDialogFragment fragment = new ScanErrorDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Both the fragment and the dialog are non-cancelable, so back or an outside tap
            // cannot dismiss it and one of the two buttons must be chosen.
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.lead_scanning_error_dialog_title)
                    .setMessage(R.string.lead_scanning_error_dialog_msg)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The cast assumes the host activity is LeadScannerActivity.
                        dismiss();
                        ((LeadScannerActivity) getActivity()).resumeCameraPreview();
                    })
                    .setNeutralButton(R.string.lead_scanning_error_dialog_button_notes, (dialog, which) -> {
                        dismiss();
                        Lead lead = (Lead)getArguments().getSerializable(KEY_LEAD);
                        ((LeadScannerActivity) getActivity()).takeNotesForLead(lead);
                    })
                    .setCancelable(false)
                    .create();
        }
    }

    /**
     * Blocking dialog shown by takeAction while the identifiers load; only takeAction's observer
     * dismisses it.
     */
    public static class InitializingDialogFragment extends DialogFragment {

        static final String TAG = InitializingDialogFragment.class.getCanonicalName();

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            View rootView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.lead_scanning_initializing_dialog_fragment, null);

            return new AlertDialog.Builder(getActivity())
                    .setView(rootView)
                    .setCancelable(false)
                    .create();
        }
    }
}
