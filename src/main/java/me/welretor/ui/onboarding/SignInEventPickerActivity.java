/*
 * Shows the signed-in user the events fetched from the server and lets them pick one, which starts
 * ConfigDownloadActivity for a result. Each onResume refetches the list and rebuilds it as an
 * upcoming section and a past section. If there is exactly one event and the screen was not opened
 * from the main activity, that event is picked automatically. A result of RESULT_OK from the
 * config download ends sign-in, while any other result clears mEventSelected so another row can be
 * tapped. Back and home both cancel: when opened from the main activity this only finishes the
 * screen, and otherwise it clears the stored user and event and restarts the onboarding flow.
 */
package me.welretor.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.activity.BaseLiteActivity;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.events.EventSelectedEvent;
import me.welretor.ibeacon.BeaconService;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.GlobalUser;
import me.welretor.model.User;
import me.welretor.reactsdk.DDGlobalReactInstanceManager;
import me.welretor.ui.dialog.LogoutAlertDialog;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.util.LandingPagesManager;
import me.welretor.util.PicassoHelper;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Sign-in step where the user chooses an event; menu items, list rows and the add-event button all
 * lead to selectEvent, logout or the add-event web screen, and each path records its own metric.
 */
public class SignInEventPickerActivity extends BaseLiteActivity {
    public static final String EVENT_PICKER_DIALOG_TAG     = "event_picker";

    public static final String PROPERTY_REG_ID           = "registration_id";
    /**
     * Request code for ConfigDownloadActivity, matched in onActivityResult.
     */
    private static final int CONFIG_DOWNLOAD_ACTIVITY    = 4;

    @BindView(R.id.signin_signed_in_as) TextView         mSignedInAsTextView;
    @BindView(R.id.signin_add_event_layout) LinearLayout mAddEventLayout;
    @BindView(R.id.signin_event_list)          ListView  mEventsList;
    @BindView(R.id.signin_add_event_button)    ColoredButton mAddEventButton;

    public static final String EXTRA_MESSAGE             = "message";
    public static final String FROM_MAIN_ACTIVITY_KEY    = "frommainactivity";
    /**
     * Set from the intent extra in onCreate. It hides the up button, changes what finishSignIn
     * does, blocks the single-event auto-select and leaves InitialLogin out of the metrics.
     */
    private boolean            mFromMainActivity         = false;
    /**
     * Reloaded from LoginFlowMetricsTracker on every onResume, before the list fetch that reports
     * it.
     */
    private boolean            mInitialLogin             = false;
    /**
     * Set when a row is tapped so further taps are ignored until the config download returns
     * something other than RESULT_OK.
     */
    private boolean            mEventSelected = false;

    /**
     * Event config read once in onCreate and used only to mark the matching row with the indicator
     * view; it is not refreshed on resume.
     */
    private Admin mCurrentlySelectedEvent;

    /**
     * Used by finishSignIn to clear the user and event when sign-in is cancelled.
     */
    protected OnboardingState state;

    /**
     * Number of event rows, headers and spacer excluded, sent as the Count metadata when an event
     * is picked.
     */
    private int mTotalRows;

    private MetricSessionHandler mMetricSessionHandler;

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        // With no extras the default of false stays, so the screen acts as part of onboarding.
        if (intent.getExtras() != null) {
            mFromMainActivity = intent.getExtras().getBoolean(FROM_MAIN_ACTIVITY_KEY, false);
        }

        state = new OnboardingState(this);

        mMetricSessionHandler = MetricSessionHandler.getInstance(this);

        setContentView(R.layout.signin_event_picker);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The beacon service is stopped as soon as the picker opens.
        BeaconService.stop(this);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setTitle(R.string.select_event);
            // The up button appears only during onboarding; tapping it goes to finishSignIn with
            // RESULT_CANCELED.
            actionBar.setDisplayHomeAsUpEnabled(!mFromMainActivity);
            actionBar.setHomeButtonEnabled(!mFromMainActivity);
        }

        // Used only in the non-guest greeting below.
        String username = StateManager.getUsername(this);
        mAddEventButton.setData(getString(R.string.add_event), getResources().getColor(R.color.material_color_primary), new View.OnClickListener() {

            @Override public void onClick(View view) {
                trackAddEventButton("addevent");
                launchAddEventScreen();
            }
        });

        if(StateManager.isGuestMode(this)) {
            mSignedInAsTextView.setText(getString(R.string.signed_in_as_a_guest));
        } else {
            mSignedInAsTextView.setText(getString(R.string.signed_in_as, username));
        }

        // Snapshot of the event chosen before this screen opened, for the row indicator.
        mCurrentlySelectedEvent = EventConfigManager.getInstance(this).getEventConfig();

        // Agenda alarms are cancelled by queueing work with the CANCEL intent.
        Intent cancelIntent = AgendaAlarmService.createIntent(getApplicationContext(), "CANCEL");
        AgendaAlarmService.enqueueWork(getApplicationContext(), cancelIntent);
    }

    @Override protected void onStop() {
        super.onStop();

        // Session metrics are told about backgrounding only when the whole app leaves the
        // foreground, not when this activity stops because another one opened.
        if(Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        // Logout is offered only once the user context cache has been initialized.
        if (UserContextCacheImpl.getInstance().isInitialized()) {
            menuInflater.inflate(R.menu.logout_menu, menu);
        }

        // The plus item is added only when the add-event flow URL string is not blank.
        if(hasAddEventOption()) {
            menuInflater.inflate(R.menu.add_menu, menu);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            finishSignIn(RESULT_CANCELED);
        } else if (item.getItemId() == R.id.menu_logout) {
            trackLogoutAction();
            logout();
        } else if (item.getItemId() == R.id.menu_add) {
            trackAddEventButton("plus");
            launchAddEventScreen();
        } else {
            // Unhandled items go to the superclass, and its return value is passed back.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. RESULT_OK finishes sign-in with that result, and any
        // other result re-enables row taps.
        if (requestCode == CONFIG_DOWNLOAD_ACTIVITY) {
            if(resultCode == RESULT_OK) {
                finishSignIn(resultCode);
            } else {
                mEventSelected = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishSignIn(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read before getEvents so the view metric sent after the fetch carries the current value.
        mInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext()).getInitialLogin();

        // Refetched on every resume, so coming back from the add-event screen or a failed config
        // download rebuilds the list and its adapter.
        getEvents();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    protected void finishSignIn(int resultCode) {
        // When opened from the main activity, only the slide transition is set before finishing;
        // no state is cleared.
        if(mFromMainActivity) {
            this.overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
        } else {
            // During onboarding a cancel clears the user and event and resets the logged-out flag.
            // The onboarding flow is restarted for both results.
            boolean canceled = resultCode == RESULT_CANCELED;
            if (canceled) {
                state.clearUserAndEvent(false);
                WelreTorApplication.getInstance().setLoggedOut(false);
            }

            startActivity(OnboardingFlowActivity.createIntent(this));
        }

        // The result is set before finish so the caller receives it.
        setResult(resultCode);
        finish();
    }

    private void trackLogoutAction() {
        MetricBuilder metricBuilder = MetricBuilder
                .create().setMetricType("action").setIdentifier("logoutButton")
                .addMetadata("View", "eventPicker");

        // InitialLogin is reported only on the onboarding path.
        if(!mFromMainActivity) {
            metricBuilder.addMetadata("InitialLogin", mInitialLogin);
        }

        metricBuilder.track();
    }

    protected void logout() {
        new LogoutAlertDialog(this).show();
    }

    private void getEvents() {
        // A progress dialog with the fetching text is shown during the request. onError is empty,
        // so a failed fetch leaves the list as it was.
        ServerApi.listApplicationsV2(new NetworkRequestProgressDialogCallback<List<Admin>>(this, R.string.fetching_events_) {

            @Override public void onResult(final ApiResponse<List<Admin>> response) {
                List<Admin> events = response.getValue();

                // A null value changes no views and sends no view metric.
                if (events != null) {
                    // Sorting happens before the split, so both sections keep start-date order.
                    Admin.sortEventsByStartDate(events);

                    List<Admin> upcomingEvents = new ArrayList<>();
                    List<Admin> pastEvents = new ArrayList<>();

                    for (Admin event : events) {
                        // A null end date skips the shift and the event lands in the upcoming list.
                        Date endDate = event.getEndDate();
                        // An event only counts as past once a full day after its end date has passed
                        if (endDate != null) {
                            // Calendar.add rolls months and years correctly. For example, an end
                            // date of March 31 10:00 becomes April 1 10:00, so at April 1 09:00
                            // the event is still upcoming.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(endDate);
                            calendar.add(Calendar.DATE, 1);
                            endDate = calendar.getTime();
                        }

                        if (endDate != null && DateUtils.isInPast(endDate)) {
                            pastEvents.add(event);
                        } else {
                            upcomingEvents.add(event);
                        }
                    }

                    final EventListAdapter eventListAdapter = new EventListAdapter(SignInEventPickerActivity.this, upcomingEvents, pastEvents);

                    // Equals events.size(), because every event lands in exactly one of the two
                    // lists.
                    mTotalRows = upcomingEvents.size() + pastEvents.size();

                    // The list is shown and the add-event layout hidden by default. The branch
                    // below may reverse this.
                    mEventsList.setAdapter(eventListAdapter);
                    mEventsList.setVisibility(View.VISIBLE);
                    mAddEventLayout.setVisibility(View.GONE);

                    // With no events and an add-event URL, the add-event layout replaces the list;
                    // with no URL, the empty list stays visible. A single event during onboarding
                    // is selected directly, skipping the tap guard, canSelectEvent and the pick
                    // metrics.
                    if (events.isEmpty() && SignInEventPickerActivity.this.hasAddEventOption()) {
                        mEventsList.setVisibility(View.GONE);
                        mAddEventLayout.setVisibility(View.VISIBLE);
                    } else if (events.size() == 1 && !mFromMainActivity) {
                        selectEvent(events.get(0));
                    }

                    // The view metric is sent for every non-null response, with Type marked
                    // "empty" when no events came back.
                    trackView(events.isEmpty());
                }
            }

            @Override public void onError(ResponseException e) {}
        });
    }

    /**
     * Flattens both sections into one mixed list whose String entries are header rows and whose
     * Admin entries are event rows. The superclass storage is left empty and getCount is
     * overridden to use mObjects.
     */
    private class EventListAdapter extends ArrayAdapter<Admin> {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_EVENT  = 1;

        private Context mContext;
        /**
         * Mixed list of String headers and spacers and Admin events, in display order.
         */
        private List<Object> mObjects;
        public EventListAdapter(final Context context, final List<Admin> upcomingEvents, final List<Admin> pastEvents) {
            super(context, 0);
            mContext = context;
            mObjects = new ArrayList<>();
            createEventList(upcomingEvents, pastEvents);
        }

        @Override public int getCount() {
            return mObjects.size();
        }

        @Override public View getView(final int position, final View convertView, final ViewGroup parent) {
            return getItemViewType(position) == VIEW_TYPE_HEADER ? getHeaderView(position, convertView) : getEventView(position, convertView);
        }

        /**
         * Any String counts as a header, including the empty spacer, which is drawn by
         * getHeaderView with no text.
         */
        public int getItemViewType(final int position) {
            Object obj = mObjects.get(position);
            return (obj instanceof String) ? VIEW_TYPE_HEADER : VIEW_TYPE_EVENT;
        }

        /**
         * Two types, so recycled views passed to getView always match the row kind.
         */
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * For example, 2 upcoming and 1 past event give [current header, U1, U2, "", prior header,
         * P1], six rows. The spacer follows the upcoming section even when there are no past
         * events, and an empty section adds no header.
         */
        private void createEventList(List<Admin> upcomingEvents, List<Admin> pastEvents) {
            if (upcomingEvents != null && !upcomingEvents.isEmpty()) {
                String header = getContext().getString(R.string.current_events);
                mObjects.add(header);
                mObjects.addAll(upcomingEvents);
                mObjects.add("");
            }
            
            if (pastEvents != null && !pastEvents.isEmpty()) {
                String header = getContext().getString(R.string.prior_events);
                mObjects.add(header);
                mObjects.addAll(pastEvents);
            }
        }

        private View getHeaderView(final int position, final View convertView) {
            View view = convertView;

            if (view == null) {
                // Inflated with no parent. getHeaderView casts the layout root straight to
                // TextView, so the root must be a TextView.
                view = LayoutInflater.from(mContext).inflate(R.layout.signin_event_list_header, null);
            }

            String headerText = (String)mObjects.get(position);
            ((TextView) view).setText(headerText);
            // Consumes every touch, so header and spacer rows never respond to taps.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            
            return view;
        }

        private View getEventView(final int position, final View convertView) {
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.signin_event_listitem, null);
            }

            // The first event after a header, or at position 0, gets the top-bordered background,
            // and all others get the middle/bottom one.
            if(position == 0 || getItemViewType(position - 1) == VIEW_TYPE_HEADER) {
                view.setBackgroundResource(R.drawable.v3_button_with_border_top);
            } else {
                view.setBackgroundResource(R.drawable.v3_button_with_border_middle_bottom);
            }

            final Admin event = (Admin) mObjects.get(position);

            View currentEventIndicatorView = view.findViewById(R.id.signin_current_event_indicator_view);
            // Compares ids with the onCreate snapshot, so getId must not be null for listed
            // events.
            if (mCurrentlySelectedEvent != null && event.getId().equals(mCurrentlySelectedEvent.getId())) {
                currentEventIndicatorView.setVisibility(View.VISIBLE);
                currentEventIndicatorView.setBackgroundColor(UIUtils.getPrimaryColor(mContext));
            } else {
                currentEventIndicatorView.setVisibility(View.INVISIBLE);
            }

            TextView txt = view.findViewById(R.id.signin_event_name);
            txt.setText(event.getName());

            txt = view.findViewById(R.id.signin_event_time);
            // The period is shown only when both dates exist. Otherwise the text is cleared, so a
            // recycled view keeps no old value.
            if (event.getStartDate() != null && event.getEndDate() != null) {
                txt.setText(DateUtils.getEventPeriod(event.getStartDate(), event.getEndDate()));
            } else {
                txt.setText("");
            }
            
            txt = view.findViewById(R.id.signin_event_location);
            txt.setText(event.getDescription());

            ImageView img = view.findViewById(R.id.signin_event_image);
            // An IllegalArgumentException from the load, logged as a null URL, clears the image so
            // a recycled view does not show another event's icon.
            try {
                PicassoHelper.with(getApplicationContext())
                    .load(event.getIcon())
                    .error(R.drawable.icon)
                    .fit()
                    .centerInside()
                    .into(img);
            } catch (IllegalArgumentException e) {
                DDLog.e("Image URL is null", e);
                img.setImageDrawable(null);
            }
            
            // The position passed to the metric is the adapter position, so it counts header rows:
            // U1 in the example above is index 1.
            view.setOnClickListener(v -> {
                if (!mEventSelected && canSelectEvent()) {
                    mEventSelected = true;
                    trackEventPicked(position, event);
                    trackEventPickerSuccessMetric();
                    selectEvent(event);
                }
            });
            return view;
        }

        /**
         * Selection is allowed when either a user or a global user is stored.
         */
        private boolean canSelectEvent() {
            Context context = getContext();
            User user = StateManager.getUser(context);
            GlobalUser globalUser = StateManager.getGlobalUser(context);

            return user != null || globalUser != null;
        }
    }

    private void selectEvent(final Admin event) {
        // Release the global react instance before switching to the selected event
        DDGlobalReactInstanceManager.release();
        // The landing-page flag is reset so landing pages can be shown again for the chosen event.
        LandingPagesManager.INST.setHaveLandingPagesBeenPresentedToUser(false);
        // The current config is read before ConfigDownloadActivity starts and is passed along as
        // the previous event.
        Admin lastEvent = EventConfigManager.getInstance(this).getEventConfig();
        startConfigActivity(event, lastEvent);
        String previouslySelectedEventId = lastEvent == null ? null : lastEvent.getId();
        // True only when there was a previous event with a different id. Picking "B" after "A"
        // gives true, while picking the same event or having no previous event gives false.
        boolean newEventSelected = previouslySelectedEventId != null && !event.getId().equals(previouslySelectedEventId);
        EventSelectedEvent.Companion.post(event.getId(), newEventSelected);
    }

    private void startConfigActivity(final Admin event, final Admin lastEvent) {
        Intent intent = new Intent(SignInEventPickerActivity.this, ConfigDownloadActivity.class);
        // The previous event may be null when none was chosen before.
        intent.putExtra(ConfigDownloadActivity.PREVIOUSLY_SELECTED_EVENT, lastEvent);
        intent.putExtra(ConfigDownloadActivity.EVENT, event);
        // The outcome returns to onActivityResult under CONFIG_DOWNLOAD_ACTIVITY.
        startActivityForResult(intent, CONFIG_DOWNLOAD_ACTIVITY);
        // The new screen fades in with no exit animation for this one.
        overridePendingTransition(android.R.anim.fade_in, 0);
    }
    
    private boolean hasAddEventOption() {
        // Returns false for an empty or whitespace-only URL, which hides both the plus menu item
        // and the empty-list add-event layout.
        return StringUtils.isNoneBlank(getString(R.string.add_event_flow_url));
    }
    
    private void launchAddEventScreen() {
        // Started without a result; the onResume refetch picks up any event that was added.
        startActivity(WebOAuthActivity.createIntent(this, WebOAuthActivity.MODE_ADD_EVENT));
    }

    private void trackView(boolean isEmpty) {
        MetricBuilder metricBuilder = MetricBuilder
                .create().setMetricType("view").setIdentifier("eventPicker")
                .addMetadata("Type", isEmpty ? "empty" : null);

        if(!mFromMainActivity) {
            metricBuilder.addMetadata("InitialLogin", mInitialLogin);
        }

        metricBuilder.track();
    }

    /**
     * The type is "addevent" for the layout button and "plus" for the menu item.
     */
    private void trackAddEventButton(String type) {
        MetricBuilder.create().setMetricType("action").setIdentifier("addEventButton")
                .addMetadata("Type", type).track();
    }

    protected void trackEventPicked(int position, Admin event) {
        MetricBuilder builder = MetricBuilder
            .create()
            .setMetricType("action")
            .setIdentifier("eventSelectButton")
            .addMetadata("View", "eventPicker")
            .addMetadata("Index", position)
            .addMetadata("Count", mTotalRows);

        // This checks the unshifted end date. An event that ended less than a day ago is listed
        // among current events but reported here as past.
        String eventtime = "upcoming";
        if (event.getEndDate() != null && DateUtils.isInPast(event.getEndDate())) {
            eventtime = "past";
        }

        if(!mFromMainActivity) {
            builder.addMetadata("InitialLogin", mInitialLogin);
        }
        builder.addMetadata("Type", eventtime).track();
    }

    private void trackEventPickerSuccessMetric() {
        // Read fresh from the tracker rather than from mInitialLogin, and sent even when the
        // screen was opened from the main activity.
        boolean initialLogin = LoginFlowMetricsTracker
                .getLoginFlowMetricsTracker(this).getInitialLogin();
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("eventPickerLoginSuccess")
                .addMetadata("InitialLogin", initialLogin)
                .track();
    }
}
