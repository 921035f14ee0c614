/*
 * Shows one scanned lead. The fragment reads a lead id and id type from its arguments and restarts
 * a cursor loader over the leads content provider. When the first row arrives it builds a Lead,
 * fills the header, notes card and qualification buttons, and logs a view metric. The notes dialog
 * opens only for the user who scanned the lead, and a submitted note updates the in-memory lead. A
 * qualification tap re-reads the stored row, sets the chosen code, marks the lead unsynced and
 * hands it to an update action.
 */
package me.welretor.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.User;
import me.welretor.ui.dialog.NoteDialogFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.offline.LeadContentProviderAction;
import me.welretor.views.CircularPersonView;
import me.welretor.views.ColoredButton;
import me.welretor.views.RoundedButton;

import org.apache.commons.lang3.repacked.StringUtils;

public class LeadDetailsFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * These id types choose the LeadsTable URI builder in createUriByIdAndType; any other value
     * gives a null URI.
     */
    public static final int TYPE_LEAD_ID = 0;
    public static final int TYPE_TEMP_ID = 1;
    /**
     * onCreateLoader checks this id, and only this id gets a CursorLoader.
     */
    private static final int LEADS_LOADER_ID = 1001;
    private static final String ARG_LEAD_ID = "leadId";
    private static final String ARG_TYPE_ID = "idType";
    /**
     * This flag is used once. onLoadFinished sets it back to false in the arguments, so later
     * loader deliveries do not open the dialog again.
     */
    private static final String KEY_SHOW_NOTES_DIALOG = "arg_show_notes_dialog";

    @BindView(R.id.lead_details_header_layout)
    RelativeLayout mDetailsHeader;
    @BindView(R.id.syncing_image_view)
    ImageView mSyncingImageView;
    @BindView(R.id.activity_info_userImg)
    CircularPersonView mUserImg;
    @BindView(R.id.user_name)
    TextView mUserName;
    @BindView(R.id.user_position)
    TextView mUserPosition;
    @BindView(R.id.user_company)
    TextView mUserCompany;
    @BindView(R.id.lead_details_add_note_button)
    ColoredButton mAddNote;
    @BindView(R.id.card_view)
    CardView mCardView;
    @BindView(R.id.note_textview)
    TextView mNoteTextView;
    @BindView(R.id.lead_notes_label)
    TextView mNotesLabel;
    @BindView(R.id.lead_qualification_bad_button)
    RoundedButton mQualBadButton;
    @BindView(R.id.lead_qualification_neutral_button)
    RoundedButton mQualNeutralButton;
    @BindView(R.id.lead_qualification_good_button)
    RoundedButton mQualGoodButton;
    @BindView(R.id.lead_qualification_label)
    TextView mQualLabel;

    /**
     * Holds TYPE_LEAD_ID or TYPE_TEMP_ID as passed in. Together with mLeadId it rebuilds the URI
     * both for the loader and for the re-query in saveLeadQualificationValue.
     */
    private int mIdType;
    private int mPrimaryColor;
    /**
     * Set in onAttach and read by onCreate, the setup and click code, and showNotesDialogFragment,
     * which casts it to FragmentActivity.
     */
    @NonNull
    private Context mContext;
    /**
     * Stays null until onLoadFinished gets a non-empty cursor. It is replaced on each such
     * delivery and again on each qualification save.
     */
    @Nullable
    private Lead mLead;
    @Nullable
    private String mLeadId;

    @Override
    protected void trackFragmentView() {
        // do nothing
    }

    /**
     * Same as the three-argument version, with the notes dialog off.
     */
    public static LeadDetailsFragment newInstance(@NonNull String leadId, @IdType int idType) {
        return newInstance(leadId, idType, false);
    }

    /**
     * The values go into the fragment arguments, so they are restored when the framework
     * re-creates the fragment.
     */
    public static LeadDetailsFragment newInstance(@NonNull String leadId, @IdType int idType, boolean showNotesDialog) {
        LeadDetailsFragment fragment = new LeadDetailsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_LEAD_ID, leadId);
        args.putInt(ARG_TYPE_ID, idType);
        args.putBoolean(KEY_SHOW_NOTES_DIALOG, showNotesDialog);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds "UserId" when a user is linked and "UniqueId" when the lead user has a non-blank
     * identifier. "ScannedData" is added only when there is no linked user with a non-blank
     * identifier and scanned data exists. For example, a bare scan gets only ScannedData, and a
     * linked user with a blank identifier gets UserId and ScannedData. Returns the same builder so
     * callers can chain track().
     */
    @NonNull
    public static MetricBuilder addTargetIdAndMetadataToMetric(@NonNull MetricBuilder metricBuilder, @NonNull Lead lead) {
        if (lead.hasLinkedUser()) {
            metricBuilder.addMetadata("UserId", lead.getLeadUser().getId());
        }
        if (lead.getLeadUser() != null && StringUtils.isNotBlank(lead.getLeadUser().getIdentifier())) {
            metricBuilder.addMetadata("UniqueId", lead.getLeadUser().getIdentifier());
        }
        if ((lead.getLeadUser() == null || !lead.hasLinkedUser() ||
            StringUtils.isBlank(lead.getLeadUser().getIdentifier())) && lead.hasScannedData()) {
            metricBuilder.addMetadata("ScannedData", lead.getScannedData());
        }
        return metricBuilder;
    }

    /**
     * Returns true only when the lead's scanning user has a non-null id equal to currentUserId. A
     * null user or null id gives false. This result decides note editing and the empty-notes hint.
     */
    public boolean isUserLeadScanner(@NonNull final Lead lead, @NonNull final String currentUserId) {
        return (lead.getUser() != null && lead.getUser().getId() != null
                && StringUtils.equals(lead.getUser().getId(), currentUserId));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here because onCreate may show a toast before any view exists, and onCreateView
        // needs the primary color.
        mContext = context;
        mPrimaryColor = UIUtils.getPrimaryColor(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys must be present. If either is missing, or the id string is null, the user sees
        // a toast and the host activity is finished.
        if (getArguments() != null && (getArguments().containsKey(ARG_LEAD_ID) &&
                getArguments().containsKey(ARG_TYPE_ID))) {
            mLeadId = getArguments().getString(ARG_LEAD_ID);
            mIdType = getArguments().getInt(ARG_TYPE_ID);

            if (mLeadId == null) {
                Toast.makeText(mContext, mContext.getString(R.string.no_lead_provided), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.no_lead_provided), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(R.string.scanned_lead);
        // restartLoader replaces any earlier loader under this id, so the lead is queried afresh
        // each time the activity is created.
        getLoaderManager().restartLoader(LEADS_LOADER_ID, null, this);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lead_details, container, false);
        // Binding has to happen before the setup calls below, because they use the bound views.
        ButterKnife.bind(this, view);

        // The add-note button and the notes card share one handler, which opens the dialog and
        // logs a metric.
        mAddNote.setData(mContext.getString(R.string.add_note), mPrimaryColor, v -> addOrEditNotes());
        mCardView.setOnClickListener(v -> addOrEditNotes());

        mNotesLabel.setText(getResources().getString(R.string.lead_notes_label));

        // Qualification handlers are wired before any lead has loaded; the save path checks mLead
        // for null.
        setupLeadQualificationCard();
        return view;
    }

    private void addOrEditNotes() {
        showNotesDialogFragment();
        trackAddEditNoteButtonClick();
    }

    @Override
    public String getViewTrackerConstant() {
        return "leadTimeline";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        if (id == LEADS_LOADER_ID) {
            cursorLoader =
                new CursorLoader(getActivity(),
                                 createUriByIdAndType(mLeadId, mIdType),
                                 UtilCursor.ILeadsQuery.PROJECTION,
                                 null, null, "lead_scanned_at DESC ");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty or null cursor leaves mLead and the views as they were.
        if (data != null && data.moveToFirst()) {
            mLead = new Lead(data);
            refreshViews();
            trackView();

            // The flag is cleared in the arguments before the dialog opens, so a later delivery
            // after the note changes does not reopen it.
            if (getArguments().getBoolean(KEY_SHOW_NOTES_DIALOG, false)) {
                getArguments().putBoolean(KEY_SHOW_NOTES_DIALOG, false);
                addOrEditNotes();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Nullable
    private Uri createUriByIdAndType(@NonNull String leadId, @IdType int idType) {
        final Uri uri;

        if (idType == TYPE_LEAD_ID) {
            uri = LeadsTable.buildLeadForId(leadId);
        } else if (idType == TYPE_TEMP_ID) {
            uri = LeadsTable.buildLeadForTempId(leadId);
        } else {
            uri = null;
        }

        return uri;
    }

    private void showNotesDialogFragment() {
        // Shows a toast instead of the dialog when the lead has not loaded yet or the current user
        // did not scan it.
        if (mLead == null || !isUserLeadScanner(mLead, StateManager.getUserId(mContext))) {
            Toast.makeText(mContext, mContext.getString(R.string.you_can_only_add_notes_to_your_own_leads), Toast.LENGTH_SHORT).show();
        } else {
            // The context stored in onAttach is the host activity, and its support fragment
            // manager hosts the dialog.
            FragmentActivity activity = (FragmentActivity)mContext;
            NoteDialogFragment noteDialog = NoteDialogFragment.createInstance(mLead);
            noteDialog.setCallback(new NoteDialogFragment.NoteDialogCallback() {
                @Override
                public void noteSubmitted(String note) {
                    // An empty submission leaves the notes unchanged. A non-empty one updates only
                    // the in-memory lead and the views here.
                    if (StringUtils.isNotEmpty(note)) {
                        mLead.setNotes(note);
                        refreshViews();
                    }
                }
                @Override
                public void onDialogClosed() {

                }
            });
            noteDialog.show(activity.getSupportFragmentManager(), "NoteDialogFragment");
        }
    }

    /**
     * Needs mLead to be non-null. It is called after a non-empty load, or from the dialog
     * callback, which only exists once mLead is set.
     */
    private void refreshViews() {
        if (mLead.hasLinkedUser()) {
            setupLinkedUserHeaderView(mLead.getLeadUser());
        } else {
            setupNoLinkedUserHeaderView(mLead);
        }
        // With no notes the card stays visible and shows a hint that depends on whether the
        // current user scanned the lead.
        if (StringUtils.isNotEmpty(mLead.getNotes())) {
            setupNotesView();
        } else {
            setupNoNotesView();
            setupEmptyNoteTextView(mLead);
        }
        // Applies only when exactly one stored code exists and that code indexes an enum constant.
        // For example, [3] selects GOOD, while [7] or two codes leave the buttons unchanged.
        if (mLead.getQualificationValues() != null && mLead.getQualificationValues().length == 1
                && mLead.getQualificationValues()[0] < LeadQualificationValue.values().length) {
            updateLeadQualificationView(LeadQualificationValue.values()[mLead.getQualificationValues()[0]]);
        }

    }

    private void setupNotesView() {
        mCardView.setVisibility(View.VISIBLE);
        mNoteTextView.setText(mLead.getNotes());
        mAddNote.setText(getString(R.string.edit_note));
    }

    private void setupNoNotesView() {
        mAddNote.setText(getString(R.string.add_note));
    }

    private void setupEmptyNoteTextView(@NonNull Lead lead) {
        final String waterMark;
        if (isUserLeadScanner(lead, StateManager.getUserId(mContext))) {
            waterMark = getString(R.string.once_you_add_a_lead_it_will_show_up_here);
        } else {
            waterMark = getString(R.string.someone_else_scanned_this_lead);
        }
        mCardView.setVisibility(View.VISIBLE);
        mNoteTextView.setHint(waterMark);
    }

    private void setupLinkedUserHeaderView(@NonNull LeadUser leadUser) {
        String fullName = leadUser.getFirstName() +  " "  + leadUser.getLastName();
        User cPVUser = User.createUserForCircularPersonView(leadUser.getId(), leadUser.getFirstName(), leadUser.getLastName(), leadUser.getImageUrl(), null);
        mUserImg.setUserData(cPVUser, 1, getViewTrackerConstant());
        // The profile-picture metric takes its metadata from mLead as it is at this moment.
        mUserImg.setCustomMetric(createProfilePicMetricBuilder());

        mUserName.setText(fullName);
        // A blank title hides the position row rather than showing empty text.
        if(StringUtils.isNotBlank(leadUser.getTitle())) {
            mUserPosition.setText(leadUser.getTitle());
        } else {
            mUserPosition.setVisibility(View.GONE);
        }

        mUserCompany.setText(leadUser.getCompany());
        mSyncingImageView.setVisibility(View.GONE);
        // A tap on the header logs a metric and opens the linked user's profile by id.
        mDetailsHeader.setOnClickListener(view -> {
            trackViewProfileButtonClick();
            mContext.startActivity(ProfileDisplayFragmentActivity.createProfileActivityIntent(leadUser.getId(), mContext));
        });
    }

    /**
     * BAD, NEUTRAL and GOOD each select exactly one button; NONE clears all three.
     */
    private void updateLeadQualificationView(LeadQualificationValue qualValue) {
        switch (qualValue) {
            case BAD:
                mQualBadButton.setSelected();
                mQualNeutralButton.setUnselected();
                mQualGoodButton.setUnselected();
                break;
            case NEUTRAL:
                mQualBadButton.setUnselected();
                mQualGoodButton.setUnselected();
                mQualNeutralButton.setSelected();
                break;
            case GOOD:
                mQualGoodButton.setSelected();
                mQualNeutralButton.setUnselected();
                mQualBadButton.setUnselected();
                break;
            default:
                mQualGoodButton.setUnselected();
                mQualNeutralButton.setUnselected();
                mQualBadButton.setUnselected();
                break;
        }
    }

    /**
     * Does nothing until a lead has loaded.
     */
    private void saveLeadQualificationValue(LeadQualificationValue value) {
        if(mLead != null) {
            // The sync may have stored the server id since the loader's last delivery: rate the stored row.
            try (Cursor c = getActivity().getContentResolver().query(createUriByIdAndType(mLeadId, mIdType),
                    UtilCursor.ILeadsQuery.PROJECTION, null, null, "lead_scanned_at DESC ")) {
                // When the query returns no row, the in-memory lead is rated instead.
                mLead = c != null && c.moveToFirst() ? new Lead(c) : mLead;
            }
            // Replaces any earlier codes with the single chosen one, so GOOD stores [3]. The lead
            // is then marked as not synced.
            mLead.setQualificationValues(new int[] {value.code});
            mLead.setSynced(false);

            LeadContentProviderAction leadContentProviderAction = new LeadContentProviderAction(getActivity().getApplication(),
                                                                                                LeadContentProviderAction.LeadContentProviderActionOperations.UPDATE);
            // The view is not reloaded from the provider; the click handler updates the button
            // selection directly.
            leadContentProviderAction.execute(mLead);
        }
    }

    private void setupLeadQualificationCard() {
        mQualBadButton.setText(getResources().getString(R.string.lead_qualification_bad));
        mQualGoodButton.setText(getResources().getString(R.string.lead_qualification_good));
        mQualNeutralButton.setText(getResources().getString(R.string.lead_qualification_neutral));
        mQualLabel.setText(getResources().getString(R.string.lead_qualification_label));

        // Each button saves first and then selects itself at once, without waiting for a loader
        // delivery.
        mQualBadButton.handleClick(v -> {
            saveLeadQualificationValue(LeadQualificationValue.BAD);
            updateLeadQualificationView(LeadQualificationValue.BAD);
        });

        mQualGoodButton.handleClick(v -> {
            saveLeadQualificationValue(LeadQualificationValue.GOOD);
            updateLeadQualificationView(LeadQualificationValue.GOOD);
        });

        mQualNeutralButton.handleClick(v -> {
            saveLeadQualificationValue(LeadQualificationValue.NEUTRAL);
            updateLeadQualificationView(LeadQualificationValue.NEUTRAL);
        });
    }


    /**
     * With no linked user, the header shows a generic gray title, the raw scanned data in gray if
     * any, and the syncing icon, and it hides the company row.
     */
    private void setupNoLinkedUserHeaderView(@NonNull Lead lead) {
        mUserName.setText(getString(R.string.scanned_lead));
        mUserName.setTextColor(getResources().getColor(R.color.scanned_lead_gray_color));
        mSyncingImageView.setVisibility(View.VISIBLE);
        if (lead.hasScannedData()) {
            mUserPosition.setText(lead.getScannedData());
            mUserPosition.setTextColor(getResources().getColor(R.color.scanned_lead_gray_color));
        }
        mUserCompany.setVisibility(View.GONE);
    }

    /**
     * Runs on every non-empty loader delivery, so each reload logs another view metric.
     */
    private void trackView() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                                             .setMetricType("view")
                                             .setIdentifier(getViewTrackerConstant());

        addTargetIdAndMetadataToMetric(metricBuilder, mLead).track();
    }

    /**
     * Built while the linked-user header is set up, so its metadata reflects mLead at that time.
     */
    private MetricBuilder createProfilePicMetricBuilder() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                                                   .setMetricType("action")
                                                   .setIdentifier("leadProfilePicButton");
        metricBuilder = addTargetIdAndMetadataToMetric(metricBuilder, mLead);
        metricBuilder.addMetadata("View", getViewTrackerConstant());
        return metricBuilder;
    }

    private void trackEditLeadNoteCardButton() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                                         .setMetricType("action")
                                         .addMetadata("View", getViewTrackerConstant())
                                         .setIdentifier("editLeadNoteCardButton");
        addTargetIdAndMetadataToMetric(metricBuilder, mLead).track();
    }

    private void trackViewProfileButtonClick() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                                       .setMetricType("action")
                                       .setIdentifier("leadProfileButton");
        metricBuilder = addTargetIdAndMetadataToMetric(metricBuilder, mLead);
        metricBuilder.addMetadata("View", getViewTrackerConstant());
        metricBuilder.track();
    }

    /**
     * The identifier depends on whether the lead already has notes, which separates an edit from
     * an add.
     */
    private void trackAddEditNoteButtonClick() {
        // the lead may not be loaded yet
        if (mLead == null) {
            return;
        }
        MetricBuilder metricBuilder = MetricBuilder.create()
                                      .setMetricType("action");
        if (mLead.hasNotes()) {
            metricBuilder.setIdentifier("editlLeadNotebButton");
        } else {
            metricBuilder.setIdentifier("addLeadNoteButton");
        }
        metricBuilder.addMetadata("View", getViewTrackerConstant());
        addTargetIdAndMetadataToMetric(metricBuilder, mLead).track();
    }

    /**
     * Each code equals the constant's position in values(). refreshViews uses that to turn a
     * stored code back into a constant.
     */
    public enum LeadQualificationValue {
        NONE(0),
        BAD(1),
        NEUTRAL(2),
        GOOD(3);

        private int code;

        LeadQualificationValue(int code) {
            this.code = code;
        }
    }

    /**
     * Marks int parameters that take TYPE_LEAD_ID or TYPE_TEMP_ID. The annotation itself declares
     * no members or allowed values.
     */
    public @interface IdType {}
}
