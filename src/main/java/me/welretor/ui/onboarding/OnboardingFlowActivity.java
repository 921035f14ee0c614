package me.welretor.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.repacked.StringUtils;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.MicroApps;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.api.model.v2.services.CurrentUserUpdater;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Admin;
import me.welretor.model.GlobalUser;
import me.welretor.model.Grid;
import me.welretor.ui.MicroAppFragmentActivity;
import me.welretor.ui.NotificationsActivity;
import me.welretor.ui.linkedinprofileimporter.CreateProfileFragmentActivity;
import me.welretor.util.LandingPagesManager;
import me.welretor.util.UrlUtil;

/**
 * The launcher and router of onboarding: a sign-in form when nobody is signed in, the event picker
 * when no event is downloaded yet, otherwise the event home, which lists the event's grid entries.
 */
public class OnboardingFlowActivity extends AppCompatActivity {
    private static final int REQUEST_PICK_EVENT = 1;
    private static final String STATE_PICKER_OPEN = "picker_open";

    private OnboardingState mState;
    private boolean mPickerOpen;
    private boolean mSigningIn;
    private View mSignInForm;
    private EditText mEmail;
    private EditText mPassword;
    private TextView mError;
    private View mProgress;
    private View mEventHome;
    private ListView mGridList;

    /** Brings an existing onboarding screen to the front (dropping the screens above it) to route again. */
    public static Intent createIntent(Context context) {
        return new Intent(context, OnboardingFlowActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mState = new OnboardingState(this);
        mPickerOpen = savedInstanceState != null && savedInstanceState.getBoolean(STATE_PICKER_OPEN);
        setContentView(R.layout.onboarding_flow);
        mSignInForm = findViewById(R.id.onboarding_sign_in_form);
        mEmail = findViewById(R.id.onboarding_email);
        mPassword = findViewById(R.id.onboarding_password);
        mError = findViewById(R.id.onboarding_error);
        mProgress = findViewById(R.id.onboarding_progress);
        mEventHome = findViewById(R.id.onboarding_event_home);
        mGridList = findViewById(R.id.onboarding_grid_list);
        findViewById(R.id.onboarding_sign_in_button).setOnClickListener(v -> onSignInClicked());
        findViewById(R.id.onboarding_switch_event).setOnClickListener(v -> openEventPicker(true));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PICKER_OPEN, mPickerOpen);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_EVENT) {
            mPickerOpen = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        route();
    }

    private void route() {
        if (!mState.isSignedIn()) {
            showSignIn();
        } else if (mState.hasDownloadedEvent()) {
            showEventHome();
            askForProfile();
        } else {
            openEventPicker(false);
        }
    }

    /** A user whose profile is not set up is asked once, after the event download, to fill it in. */
    private void askForProfile() {
        if (!StateManager.isUserProfileSetup(this)) {
            StateManager.setUserProfileSetup(this, true);
            startActivity(CreateProfileFragmentActivity.createIntent(this, true));
        }
    }

    private void openEventPicker(boolean switchingEvents) {
        if (mPickerOpen) {
            return;
        }
        mPickerOpen = true;
        Intent intent = new Intent(this, SignInEventPickerActivity.class)
                .putExtra(SignInEventPickerActivity.FROM_MAIN_ACTIVITY_KEY, switchingEvents);
        startActivityForResult(intent, REQUEST_PICK_EVENT);
    }

    private void showSignIn() {
        setTitle(R.string.sign_in);
        mEventHome.setVisibility(View.GONE);
        mSignInForm.setVisibility(View.VISIBLE);
        mProgress.setVisibility(mSigningIn ? View.VISIBLE : View.GONE);
    }

    private void onSignInClicked() {
        final String email = mEmail.getText().toString().trim();
        final String password = mPassword.getText().toString();
        if (mSigningIn) {
            return;
        }
        if (StringUtils.isBlank(email) || StringUtils.isBlank(password)) {
            showError(getString(R.string.sign_in_missing_fields));
            return;
        }
        setSigningIn(true);
        final AdminV2Service service = new AdminV2Service();
        service.authenticateIdentityLogin(email, password, new IdentityRequestCallback<IdentityCredential>() {
            @Override
            public void onResult(IdentityCredential credential) {
                if (credential == null || StringUtils.isBlank(credential.getAccessToken())) {
                    onSignInFailed(null);
                    return;
                }
                // The account call below is signed with this token.
                new SharedPrefIdentityCrendentialStore(OnboardingFlowActivity.this).save(credential);
                fetchGlobalUser(service, email, password, credential);
            }

            @Override
            public void onError(ResponseException error) {
                onSignInFailed(error);
            }
        });
    }

    /** The identity token alone is not enough: the account of the global (cross-event) user is needed too. */
    private void fetchGlobalUser(AdminV2Service service, String email, String password, final IdentityCredential credential) {
        service.authenticate(email, password, mState.getInstallId(), new NetworkRequestCallBack<List<GlobalUser>>() {
            @Override
            protected void handleResponse(ApiResponse<List<GlobalUser>> response) {
                List<GlobalUser> users = response.getValue();
                if (users == null || users.isEmpty()) {
                    onSignInFailed(null);
                    return;
                }
                mState.onSignedIn(credential, users.get(0));
                setSigningIn(false);
                mPassword.setText("");
                route();
            }

            @Override
            protected void handleNoNetwork(ResponseException e) {
                onSignInFailed(e);
            }

            @Override
            protected void handleServerError(ResponseException e) {
                onSignInFailed(e);
            }
        });
    }

    private void onSignInFailed(ResponseException error) {
        new SharedPrefIdentityCrendentialStore(this).clear();
        setSigningIn(false);
        if (error != null && error.getErrorCode() == ResponseException.NO_NETWORK) {
            showError(getString(R.string.sign_in_no_network));
        } else if (error == null || error.getErrorCode() == 400 || error.getErrorCode() == 401) {
            showError(getString(R.string.sign_in_wrong_credentials));
        } else {
            showError(getString(R.string.generic_error_message));
        }
    }

    private void setSigningIn(boolean signingIn) {
        mSigningIn = signingIn;
        mProgress.setVisibility(signingIn ? View.VISIBLE : View.GONE);
        if (signingIn) {
            mError.setVisibility(View.GONE);
        }
    }

    private void showError(String message) {
        mError.setText(message);
        mError.setVisibility(View.VISIBLE);
    }

    private void showEventHome() {
        Admin event = EventConfigManager.getInstance(this).getEventConfig();
        setTitle(event.getName());
        mSignInForm.setVisibility(View.GONE);
        mEventHome.setVisibility(View.VISIBLE);
        List<Grid> grids = event.getConfiguration() != null ? event.getConfiguration().getGrid() : new ArrayList<Grid>();
        // The home lists the entries up to and including More; More lists the rest.
        showGridEntries(this, mGridList, grids.subList(0, moreMenuEnd(grids)));
        // The event home comes after the landing pages.
        LandingPagesManager.INST.setHaveLandingPagesBeenPresentedToUser(true);
        CurrentUserUpdater.update();
    }

    /** The index just after the grid's More entry; the grid's size when it has none. */
    static int moreMenuEnd(List<Grid> grids) {
        for (int i = 0; i < grids.size(); i++) {
            if (grids.get(i).getMicroAppsProperty().getMicroApps() == MicroApps.MORE_MENU) {
                return i + 1;
            }
        }
        return grids.size();
    }

    /** Lists the grid entries by title (the route when untitled); a tap opens the entry. */
    static void showGridEntries(final Activity activity, ListView list, final List<Grid> grids) {
        List<String> titles = new ArrayList<>();
        for (Grid grid : grids) {
            titles.add(StringUtils.isBlank(grid.getTitle()) ? grid.getAndroidUrl() : grid.getTitle());
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> openGridEntry(activity, grids.get(position)));
    }

    /** Notifications and More open their lists, a web entry the screen its settings pick, the rest their route. */
    private static void openGridEntry(Activity activity, Grid grid) {
        MicroApps microApps = grid.getMicroAppsProperty().getMicroApps();
        Intent intent;
        if (microApps == MicroApps.NOTIFICATIONS) {
            intent = new Intent(activity, NotificationsActivity.class);
        } else if (microApps == MicroApps.MORE_MENU) {
            intent = new Intent(activity, MoreMenuActivity.class);
        } else if (microApps == MicroApps.WEB) {
            intent = MicroAppFragmentActivity.createIntent(activity, grid);
        } else {
            intent = RouteHelper.getIntentFromRoute(grid.getAndroidUrl(), activity, null);
        }
        UrlUtil.safelyOpenIntentOrShowToast(activity, intent, R.string.Unable_to_open_URL);
    }
}
