/*
 * Runs the profile screen where a signed-in user fills in first name, last name, title, company
 * and photo, may link LinkedIn or import data from it, and then submits the result to the server.
 * Field binding and photo handling go through ProfileDetailsUtils, which is created in onCreate,
 * given the bound views in onCreateView, and refreshed whenever a LinkedIn result arrives. Both
 * LinkedIn flows start WebOAuthActivity with their own request code. onActivityResult then applies
 * the returned User, and synchronizeUI lines up the switch, the import button and the imported
 * label with the current user and config flags. Submitting builds a new User from the trimmed
 * field text and finishes the activity with RESULT_OK on success.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.BaseSocialProvider;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.UserUpdateContentProviderTask;
import me.welretor.ui.util.PermissionsManager;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Implements PermissionGrantedCallback so that PermissionsManager can report storage permission
 * outcomes back through takeAction and takeCancelAction.
 */
public class CreateProfileFragment extends BaseFragment implements PermissionsManager.PermissionGrantedCallback {
    /**
     * Request code for the import flow: the returned user is applied to the form and the imported
     * label is shown.
     */
    private static final int LINKED_IN_AUTHORIZATION = 1;
    /**
     * Request code for the switch flow, which asks WebOAuthActivity to save the user and token;
     * its result refreshes the form but leaves the imported label off.
     */
    private static final int LINKED_IN_AUTHORIZATION_SAVE_TOKEN_ONLY = 2;
    /**
     * Request code for the storage permission request; a grant leads to startLinkedIn from either
     * takeAction or onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ASK_PHOTO_PERMISSIONS = 223;
    /**
     * Set when launch provisioning runs and cleared on disconnect; a successful submit persists it
     * through StateManager only while it is true.
     */
    private boolean mHasImportFromLinkedInCurrentContext;
    private Context mContext;
    private User mUser;
    private DialogInterface.OnClickListener mNegativeButtonListener;
    /**
     * True only for bundled apps whose SOCIAL_NETWORKS setting mentions linkedinplugin; when
     * false, synchronizeUI hides the switch and the social layout.
     */
    private boolean mSocialEnabled;
    /**
     * Comes from ENABLE_LINKEDIN_PROFILE_IMPORT and is read only for bundled apps; it decides
     * whether the import button and label can be visible at all.
     */
    private boolean mImportLinkedInProfileEnabled;
    /**
     * Comes from the ProvisionLinkedIn argument; onViewCreated then fires the switch listener as
     * if it were toggled on, and the flag is cleared by synchronizeUI or by any non-OK activity
     * result.
     */
    private boolean mProvisionLinkedInOnLaunch;
    /**
     * When true, addInitialLoginMetric attaches the InitialLogin flag to every metric this screen
     * sends.
     */
    private boolean mFromLogin = false;
    /**
     * Set only by a successful import-flow result; it makes enableLinkedInButton hide the import
     * button and show the imported label.
     */
    private boolean mShowLinkedInProfileImported = false;

    private ProfileDetailsUtils mProfileDetailsUtils;

    /**
     * Kept in a field so that synchronizeUI can detach it while setting the checked state in code
     * and then reattach it; otherwise each sync would start OAuth or the disconnect dialog.
     */
    private CompoundButton.OnCheckedChangeListener mLinkedInkListener;

    public static CreateProfileFragment createInstance() {
        return new CreateProfileFragment();
    }

    @BindView(R.id.linkedin_button)
    Button mImportLinkedinButton;

    @BindView(R.id.linkedInProfileImported)
    TextView mLinkedInProfileImported;

    /**
     * Records the click metric and then may ask for storage permission; the import flow starts
     * only once that permission is granted.
     */
    @OnClick(R.id.linkedin_button)
    public void linkedinButtonOnClick() {
        sendActionMetrics("linkedIn");
        launchOAuthLinkedIn();
    }

    @BindView(R.id.first_name_editText)
    TextView mFirstName;

    @BindView(R.id.last_name_editText)
    TextView mLastName;

    @BindView(R.id.title_editText)
    TextView mTitle;

    @BindView(R.id.company_editText)
    TextView mCompany;

    @BindView(R.id.linkedin_switch)
    Switch mLinkedin;

    @BindView(R.id.profile_pic_view)
    CircularPersonView mProfilePhotoImageView;

    @BindView(R.id.social_layout)
    RelativeLayout socialLayout;

    /**
     * Both storage permissions share one explanation string; this fragment is passed as the
     * callback, so a grant arrives in takeAction under REQUEST_CODE_ASK_PHOTO_PERMISSIONS.
     */
    public void askMemoryCardPermission() {
        Map<String, String> permissionMessageMap = new HashMap();
        permissionMessageMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, getResources().getString(R.string.memory_card));
        permissionMessageMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, getResources().getString(R.string.memory_card));
        PermissionsManager.askMultiplePermissions(permissionMessageMap, this, REQUEST_CODE_ASK_PHOTO_PERMISSIONS, this, getActivity(), getString(R.string.request_select_picture_permission));
    }

    /**
     * Only the storage request code starts the import flow; any other code is ignored.
     */
    @Override
    public void takeAction(int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PHOTO_PERMISSIONS:
                startLinkedIn();
                break;
            default:
                break;
        }
    }

    /**
     * A refused or cancelled permission request leaves the screen as it is.
     */
    @Override
    public void takeCancelAction(int requestCode) {
    }

    /**
     * The photo receiver is registered only while the fragment is resumed, paired with
     * unregistration in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mProfileDetailsUtils.registerPhotoReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        mProfileDetailsUtils.unRegisterPhotoReceiver();
    }

    @Override
    protected void trackFragmentView() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("profileFiller");

        addInitialLoginMetric(metricBuilder);
        metricBuilder.track();
    }

    /**
     * Every result goes to ProfileDetailsUtils first, for photo picker results, before any
     * LinkedIn handling. A non-OK result with any request code logs a warning and cancels launch
     * provisioning. synchronizeUI runs in all cases; for example, if the switch was turned on but
     * OAuth was cancelled, the switch returns to the state implied by the user's LinkedIn id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mProfileDetailsUtils.handleOnActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case LINKED_IN_AUTHORIZATION:
                case LINKED_IN_AUTHORIZATION_SAVE_TOKEN_ONLY:
                    if (data != null) {
                        // Only the import flow marks the profile as imported; the token-only flow
                        // still replaces the user.
                        mShowLinkedInProfileImported = requestCode == LINKED_IN_AUTHORIZATION;
                        // The USER extra replaces mUser entirely, and updateProfileDetails then
                        // overwrites what was typed into the form with its fields.
                        mUser = (User) data.getSerializableExtra("USER");
                        mProfileDetailsUtils.setUser(mUser);
                        mProfileDetailsUtils.updateProfileDetails();
                        // The photo is refreshed only when the returned user has a non-empty image
                        // URL.
                        if (!StringUtils.isEmpty(mUser.getImageUrl())) {
                            mProfileDetailsUtils.updateProfilePic();
                        }
                    }
                    break;
            }
        } else {
            DDLog.w("OAuth", "Unknown result");
            mProvisionLinkedInOnLaunch = false;
        }
        synchronizeUI();
    }

    /**
     * True only when read and write storage are both granted; if either is missing the result is
     * false.
     */
    private boolean photoPermissionsGranted() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Codes 123 and 124 are passed on to the photo picker. For the storage request, permissions
     * are checked again directly rather than read from grantResults, and the import flow starts
     * only if both are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
            case 124:
                mProfileDetailsUtils.getPhotoPicker().onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case REQUEST_CODE_ASK_PHOTO_PERMISSIONS:
                if (photoPermissionsGranted()) {
                    startLinkedIn();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for updateProfile and the metric helpers, which use this context rather than
        // getActivity.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = StateManager.getUser(getActivity());
        // With no stored user or a blank user id, logout is triggered and none of the setup below
        // runs.
        if (mUser == null || StringUtils.isBlank(mUser.getUserId())) {
            Utils.logout(getActivity());
        } else {
            // Arguments are optional; a missing bundle or missing key leaves both flags false.
            Bundle bundle = getArguments();
            if (bundle != null) {
                mFromLogin = bundle.getBoolean("fromLogin");
                mProvisionLinkedInOnLaunch = bundle.getBoolean("ProvisionLinkedIn");
            }
            // Must exist before onCreateView, which passes it the bound views.
            mProfileDetailsUtils = new ProfileDetailsUtils(mUser, getActivity(), this, mFromLogin);
            mProfileDetailsUtils.initializeForFragment();
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.create_profile, container, false);
        // Binding must happen before the views are handed to ProfileDetailsUtils.
        ButterKnife.bind(this, root);

        mProfileDetailsUtils.setFirstName(mFirstName);
        mProfileDetailsUtils.setLastName(mLastName);
        mProfileDetailsUtils.setTitle(mTitle);
        mProfileDetailsUtils.setCompany(mCompany);
        mProfileDetailsUtils.setProfilePhotoImageView(mProfilePhotoImageView);
        mProfileDetailsUtils.setUser(mUser);
        mProfileDetailsUtils.updateProfileDetails();
        // Config is read before initUI because enableLinkedInButton depends on the import flag.
        // The toggle listener is attached last, so the setChecked(true) call in initUI does not
        // start OAuth.
        readConfig();
        initUI();
        setToggleListeners();
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Provisioning calls the listener directly with a null view, which starts the token-saving
        // OAuth flow; synchronizeUI then runs from onActivityResult instead.
        if (mProvisionLinkedInOnLaunch) {
            mLinkedInkListener.onCheckedChanged(null, true);
        } else {
            synchronizeUI();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title reads Create Profile until the user is marked as set up, and Edit Profile
        // after that.
        if (mUser == null || !mUser.isProfileSetup()) {
            setActionBarTitle(R.string.create_profile);
        } else {
            setActionBarTitle(R.string.edit_profile);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating so that only this screen's items remain;
        // ProfileDetailsUtils receives the menu before setupUI runs.
        menu.clear();
        inflater.inflate(R.menu.menu_create_profile, menu);
        mProfileDetailsUtils.setMenu(menu);
        mProfileDetailsUtils.setupUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes with RESULT_CANCELED, done records metrics and submits, and any
        // other item is left to the superclass.
        boolean result = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            case R.id.action_done:
                trackDoneAction();
                updateProfile();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Always tracks the submit action. During an active login flow it also records the
     * profile-filler view and checkpoint, then clears and saves the progress flag, so later
     * submits skip them.
     */
    private void trackDoneAction() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("submitProfileButton")
                .addMetadata("View", "profileFiller");

        addInitialLoginMetric(metricBuilder);
        metricBuilder.track();

        LoginFlowMetricsTracker loginFlow = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getActivity());
        if (loginFlow.getLoginFlowProgess()) {
            trackProfileFillerMetric();
            loginFlow.setLoginFlowProgress(false);
            LoginFlowMetricsTracker.saveLoginFlowMetricsTracker(getActivity(), loginFlow);
        }
    }

    private void readConfig() {
        // Non-bundled apps skip this step and both flags stay false, which hides the switch, the
        // social layout, the import button and the label.
        if (StateManager.isBundledApp(getActivity())) {
            String enabledSocialNetworks = CloudConfigFileManager.getSetting(getActivity(), CloudConfigSetting.SOCIAL_NETWORKS);
            // A plain substring test: a setting of TwitterPlugin,LinkedInPlugin lowercases to one
            // that contains linkedinplugin, which enables social.
            mSocialEnabled = enabledSocialNetworks.toLowerCase(Locale.US).contains("linkedinplugin");
            mImportLinkedInProfileEnabled = CloudConfigFileManager.isSettingEnabled(getContext(), CloudConfigSetting.ENABLE_LINKEDIN_PROFILE_IMPORT);
        }
    }

    private void initUI() {
        // Keyboard focus moves from last name to title to company, and the company field's IME
        // action submits.
        mLastName.setNextFocusDownId(R.id.title_editText);
        mTitle.setNextFocusDownId(R.id.company_editText);
        setDoneAction(mCompany);
        String hint = getString(R.string.title);
        // When the field isn't required, the hint gets a space and the optional suffix added.
        if (!mProfileDetailsUtils.isTitleFieldRequired()) {
            hint += " " + getString(R.string._optional_);
        }
        mTitle.setHint(hint);
        hint = getString(R.string.company);
        if (!mProfileDetailsUtils.isCompanyFieldRequired()) {
            hint += " " + getString(R.string._optional_);
        }
        mCompany.setHint(hint);
        enableLinkedInButton();
        // Pre-checks the switch when the user already has a LinkedIn id; no listener is attached
        // yet, so no flow starts.
        if (!StringUtils.isEmpty(mUser.getLinkedInId())) {
            mLinkedin.setChecked(true);
        }
        mProfilePhotoImageView.setUserData(mUser, 1, getViewTrackerConstant());
    }

    /**
     * Brings the screen back in line with mUser after a launch, an activity result, a disconnect
     * or a cancelled disconnect dialog.
     */
    private void synchronizeUI() {
        if (mSocialEnabled) {
            // The listener is detached around setChecked so that syncing the state doesn't start
            // OAuth or the disconnect dialog.
            mLinkedin.setOnCheckedChangeListener(null);
            mLinkedin.setChecked(!StringUtils.isEmpty(mUser.getLinkedInId()));
            mLinkedin.setOnCheckedChangeListener(mLinkedInkListener);
        } else {
            mLinkedin.setVisibility(View.GONE);
        }

        if (!mSocialEnabled) {
            socialLayout.setVisibility(View.GONE);
        }

        // Provisioning runs only once: it marks an import for this session, reloads the form from
        // mUser, and clears the flag.
        if (mProvisionLinkedInOnLaunch) {
            mHasImportFromLinkedInCurrentContext = true;
            mProfileDetailsUtils.setUser(mUser);
            mProfileDetailsUtils.updateProfileDetails();
            mProvisionLinkedInOnLaunch = false;
        }
        enableLinkedInButton();
    }

    /**
     * With import disabled, both the button and the label are hidden. With import enabled and the
     * profile imported, only the label shows. Otherwise the button shows with its import text and
     * the label is hidden.
     */
    private void enableLinkedInButton() {
        if (!mImportLinkedInProfileEnabled) {
            mLinkedInProfileImported.setVisibility(View.INVISIBLE);
            mImportLinkedinButton.setVisibility(View.INVISIBLE);
        } else {
            mLinkedInProfileImported.setVisibility(View.VISIBLE);
            mImportLinkedinButton.setVisibility(View.VISIBLE);
            if (mShowLinkedInProfileImported) {
                if (mImportLinkedinButton != null) {
                    mImportLinkedinButton.setVisibility(View.INVISIBLE);
                }
                if (mLinkedInProfileImported != null) {
                    mLinkedInProfileImported.setVisibility(View.VISIBLE);
                }
            } else {
                if (mImportLinkedinButton != null) {
                    mImportLinkedinButton.setText(R.string.import_linkedin_profile);
                }
                if (mLinkedInProfileImported != null) {
                    mLinkedInProfileImported.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void setToggleListeners() {
        // Turning the switch on starts the token-saving OAuth flow; turning it off asks the user
        // to confirm the disconnect.
        mLinkedInkListener = (buttonView, isChecked) -> {
            trackSocialNetworkToggleAction("linkedIn", isChecked);
            if (isChecked) {
                startLinkedInForAuthToken();
            } else {
                disconnectLinkedIn();
            }
        };
        mLinkedin.setOnCheckedChangeListener(mLinkedInkListener);

        // Cancelling the disconnect dialog runs a resync, which turns the switch back on while the
        // user still has a LinkedIn id.
        mNegativeButtonListener = (dialog, which) -> {
            synchronizeUI();
        };
    }

    protected void launchOAuthLinkedIn() {
        // Skip the import when the profile has already been imported from LinkedIn
        boolean needPermission;
        // When launched for provisioning, permission is requested only if no import has been
        // recorded. Otherwise it is also requested when the user has no LinkedIn id. For example,
        // a user with an id and a recorded import gets no request.
        if (mProvisionLinkedInOnLaunch) {
            needPermission = !StateManager.isImportFromLinkedin(getActivity());
        } else {
            needPermission = StringUtils.isEmpty(mUser.getLinkedInId()) || !StateManager.isImportFromLinkedin(getActivity());
        }

        if (needPermission) {
            askMemoryCardPermission();
        }
    }

    /**
     * Import flow: WebOAuthActivity is told not to save the user, and the result returns under
     * LINKED_IN_AUTHORIZATION.
     */
    private void startLinkedIn() {
        Intent intent = new Intent(getActivity(), WebOAuthActivity.class);
        intent.putExtra(WebOAuthActivity.EXTRA_MODE, WebOAuthActivity.MODE_LINKEDIN);
        intent.putExtra("LINKEDIN_SAVE_USER", false);
        startActivityForResult(intent, LINKED_IN_AUTHORIZATION);
    }

    /**
     * Switch flow: WebOAuthActivity is asked to save both the user and the token, and the result
     * returns under the token-only code.
     */
    private void startLinkedInForAuthToken() {
        Intent intent = new Intent(getActivity(), WebOAuthActivity.class);
        intent.putExtra(WebOAuthActivity.EXTRA_MODE, WebOAuthActivity.MODE_LINKEDIN);
        intent.putExtra("LINKEDIN_SAVE_USER", true);
        intent.putExtra("LINKEDIN_SAVE_TOKEN", true);
        startActivityForResult(intent, LINKED_IN_AUTHORIZATION_SAVE_TOKEN_ONLY);
    }

    private void disconnectLinkedIn() {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.disconnect_linkedin)
                .setMessage(R.string.settings_logout_confirm_message)
                .setPositiveButton(R.string.settings_logout_confirm_yes, (dialog, id) -> {
                    // On confirmation the LinkedIn token is deleted. The callback adopts the user
                    // it receives, clears the session and persisted import flags, and resyncs the
                    // screen.
                    BaseSocialProvider.deleteToken(getActivity(), OAuthPartner.LINKEDIN, user -> {
                        mUser = user;
                        mHasImportFromLinkedInCurrentContext = false;
                        StateManager.setImportFromLinkedin(getActivity(), false);
                        synchronizeUI();
                    });
                })
                .setNegativeButton(R.string.settings_logout_confirm_no, mNegativeButtonListener)
                .show();
    }

    private void setDoneAction(TextView editText) {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Submits from the keyboard only when the required fields are filled; returning false
        // keeps the default IME handling.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (mProfileDetailsUtils.areRequiredFieldsFilled() && actionId == EditorInfo.IME_ACTION_DONE) {
                updateProfile();
            }
            return false;
        });
    }

    private void updateProfile() {
        // The id and username come from StateManager rather than mUser, while the image URL,
        // messaging setting and LinkedIn id below are carried over from mUser.
        String userId = StateManager.getUserId(mContext);
        String userName = StateManager.getUsername(mContext);
        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();
        String title = mTitle.getText().toString().trim();
        String company = mCompany.getText().toString().trim();

        User user = new User();
        user.setId(userId);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setUserName(userName);
        user.setTitle(title);
        user.setCompany(company);
        user.setImageUrl(mUser.getImageUrl());
        user.setAllowMessaging(mUser.isAllowMessaging());
        user.setLinkedInId(mUser.getLinkedInId());

        // A progress dialog with the profile_updating text is shown while the request runs.
        ServerApi.updateUser(user, new NetworkRequestProgressDialogCallback<User>(mContext, R.string.profile_updating) {
            @Override
            public void onResult(ApiResponse<User> response) {
                User user = response.getValue();
                // A null value does nothing and leaves the screen open.
                if (user != null) {
                    // The import state is persisted only when true; a false value here does not
                    // clear it, since disconnect clears it directly.
                    if (mHasImportFromLinkedInCurrentContext) {
                        StateManager.setImportFromLinkedin(getActivity(), mHasImportFromLinkedInCurrentContext);
                    }
                    ((WelreTorApplication) getActivity().getApplication()).updateUser(user);
                    new UserUpdateContentProviderTask(getActivity().getApplicationContext()).execute(user);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }

            @Override
            public void onError(ResponseException e) {
                // Only code 316 shows a toast; any other error is not reported here.
                if (e.getErrorCode() == 316) {
                    Toast.makeText(getActivity(), getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private String getErrorMessage() {
        // The wording depends on the use_username boolean resource: username text when it is true,
        // email text otherwise.
        return isUsingUserName() ? getString(R.string.this_username_is_registered_to_another_account)
                : getString(R.string.this_email_address_is_registered_to_another_account);
    }

    private boolean isUsingUserName() {
        return getResources().getBoolean(R.bool.use_username);
    }

    /**
     * Tracks a createProfileButton action whose Type metadata names the source, here only
     * linkedIn.
     */
    private void sendActionMetrics(String action) {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("createProfileButton")
                .addMetadata("Type", action)
                .addMetadata("View", "profileFiller");

        addInitialLoginMetric(metricBuilder);
        metricBuilder.track();
    }

    private void trackSocialNetworkToggleAction(String type, boolean isToggledOn) {
        // The toggle state is recorded as on or off in the ToggledTo metadata.
        String status = isToggledOn ? "on" : "off";
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("addSocialNetworkToProfileButton")
                .addMetadata("ToggledTo", status)
                .addMetadata("Type", type)
                .addMetadata("View", "profileFiller");

        addInitialLoginMetric(metricBuilder);
        metricBuilder.track();
    }

    private void trackProfileFillerMetric() {
        // Reads InitialLogin through mContext, then tracks a profileFiller view and a
        // profileFillerLoginSuccess checkpoint that carries it.
        boolean initialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext).getInitialLogin();

        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("profileFiller")
                .track();

        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("profileFillerLoginSuccess")
                .addMetadata("InitialLogin", initialLogin)
                .track();
    }

    private void addInitialLoginMetric(MetricBuilder metricBuilder) {
        // Adds InitialLogin only when the screen was opened from login.
        if (mFromLogin) {
            metricBuilder.addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext).getInitialLogin());
        }
    }
}
