/*
 * Runs the compose screen for a status update: the user types text, may attach one photo, may tag
 * an item, may switch LinkedIn or Twitter sharing on, and then posts it through ServerApi.checkin.
 * onCreate prepares the photo picker, the update objects from the event config, the tinted icons
 * and the animations, and onCreateView wires the views and reads any item, item id or shared
 * content from the launching intent. Tagging runs from an update-object button through the view
 * model's list type, then to a list activity started for SELECT_ITEM, and back through
 * onActivityResult to addItem. Posting runs from the menu to checkin and
 * CheckinNetworkRequestCallback, which starts the photo upload, shows the confirmation cards and
 * finishes the activity. The fields mTagItem, mPhotoUri, mCameFromItem and
 * isUpdateObjectPickerShowing are shared by the click handlers, the back handling and the post.
 */
package me.welretor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.CheckinUploaderService;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.Confirmation;
import me.welretor.model.Item;
import me.welretor.model.ListType;
import me.welretor.model.UpdateObjects;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.social.LinkedIn;
import me.welretor.social.Twitter;
import me.welretor.ui.confirmationcard.ConfirmationCardFragmentActivity;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.HyveItemsWithTimingsFragmentActivity;
import me.welretor.ui.phone.SubjectListFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;
import me.welretor.util.PhotoPicker;
import me.welretor.util.PicassoHelper;
import me.welretor.views.SocialAutoCompleteTextView;

import org.apache.commons.lang3.repacked.StringUtils;

public class UpdateFragment extends BaseFragment {

    private static final String TAG = LogUtils.getTag(UpdateFragment.class);
    /**
     * Extra flag set to true on every list activity started from launchActivity.
     */
    private static final String IS_INTENT_UPDATE = "isUpdate";

    public static final String ITEM_KEY = "item";
    public static final String ITEM_ID_KEY = "itemid";
    public static final String INTENT_ARGS = "ARGS";

    private static final int TWITTER_AUTHORIZATION = 201;

    /**
     * Request code for the LinkedIn web sign-in started by launchOAuthLinkedIn and matched again
     * in onActivityResult.
     */
    private static final int LINKEDIN_AUTHORIZATION = 202;

    /**
     * onActivityResult treats SELECT_PLACE and SELECT_ITEM alike and reads the chosen Item under
     * ITEM_KEY; launchActivity itself only starts activities with SELECT_ITEM.
     */
    public static final int SELECT_PLACE = 0;

    public static final int SELECT_ITEM = 1;
    private ViewGroup mContentContainer;
    private boolean isBundledApp = false;
    /**
     * Filled only in bundled apps; otherwise mUpdateObjectsCount stays 0, so no update-object
     * buttons are built and the tag button is disabled unless the screen was opened for an item.
     */
    private List<UpdateObjects> mUpdateObjects;

    private ViewGroup mUpdateObjectsContainer;
    private ScrollView mUpdateObjectsContainerScrollView;

    private int mUpdateObjectsCount;

    private SocialAutoCompleteTextView mUpdateTextView;

    private View mPictureContainer;

    private ImageView mPictureView;

    private Button mTagButton;

    /**
     * Active-state icons, tinted with the app's primary color in onCreate and shown by
     * AbstractAction.setActive when an action is on.
     */
    private Drawable mActivePhoto;

    private Drawable mActiveTwitter;

    private Drawable mActiveLinkedin;

    private User mUser;

    private Twitter twitter;

    private AbstractAction mAddPhoto;
    private AbstractAction mTwitter;
    private AbstractAction mLinkedin;

    private PhotoPicker mPhotoPicker;
    /**
     * Picasso instance for the currently shown photo; updatePhoto replaces it on each new pick and
     * onDestroy shuts it down.
     */
    private Picasso mPicasso;


    /**
     * Set by the picker callback and cleared by removePhoto; when non-null at post time the post
     * expects one image, and the callback hands this uri to the uploader.
     */
    private Uri mPhotoUri;

    private Animation slideUpAnim;
    private Animation slideDownAnim;
    private Animation fadeOutAnim;
    private Animation fadeInAnim;
    private MenuItem mPostButton;
    /**
     * True while the update-object picker covers the compose view, so the back key closes the
     * picker instead of the screen.
     */
    private boolean isUpdateObjectPickerShowing = false;
    /**
     * True when the screen was opened for a specific item; the tag button then only shows the
     * tagged toast and the tag cannot be removed.
     */
    private boolean mCameFromItem;
    /**
     * Item the post is tagged with, sent as the post target; null means no tag and the tag button
     * opens the picker.
     */
    private Item mTagItem = null;
    private Confirmation mConfirmation;
    /**
     * Makes the text-entry metric fire once per fragment instance, on the first change only.
     */
    private boolean isPostTextViewEnterTextTracked = false;
    /**
     * Blocks a second tap on the update-object buttons while a list type is loading or a list
     * activity is open; onResume clears it so a new tap works after returning.
     */
    private boolean mHandledUpdateButtonOnClick = false;
    private UpdateFragmentViewModel mViewModel;

    @Override
    public String getViewTrackerConstant() {
        return "statusUpdateCompose";
    }

    /**
     * Three outcomes: close the open picker, ask before discarding when text, a photo or a tag
     * exists, or finish straight away; it always returns true so the key is treated as handled.
     */
    @Override
    public boolean onBackButtonPressed(int keyCode) {
        if (isUpdateObjectPickerShowing) {
            hideUpdateObjectView();
        } else if (hasUserTakenAction()) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
            alertbox.setTitle(R.string.update);
            alertbox.setMessage(R.string.discard_update_confirmation);
            alertbox.setPositiveButton(R.string.yes, (dialog, which) -> {
                MetricBuilder.create().setMetricType("action")
                        .setIdentifier("cancelStatusUpdateButton")
                        .addMetadata("View", "statusUpdateCompose")
                        .track();
                getActivity().finish();
            });

            // Choosing no only dismisses the dialog and keeps the draft.
            alertbox.setNegativeButton(R.string.no, (dialog, which) -> {
            });
            alertbox.show();
        } else {
            getActivity().finish();
        }
        return true;

    }

    /**
     * Undoes showUpdateObjectView with animation: the compose view fades in, the picker slides
     * down and the post button shows again.
     */
    public void hideUpdateObjectView() {
        isUpdateObjectPickerShowing = false;
        mContentContainer.setVisibility(View.VISIBLE);
        mContentContainer.setAnimation(fadeInAnim);
        fadeInAnim.start();
        mUpdateObjectsContainerScrollView.setAnimation(slideDownAnim);
        slideDownAnim.start();
        mUpdateObjectsContainerScrollView.setVisibility(View.INVISIBLE);
        if (mPostButton != null) {
            mPostButton.setVisible(true);
        }
    }

    /**
     * Same end state as hideUpdateObjectView without animating, used when a result comes back from
     * another activity.
     */
    public void hideUpdateObjectViewNoAnimation() {
        isUpdateObjectPickerShowing = false;
        mContentContainer.setVisibility(View.VISIBLE);
        mUpdateObjectsContainerScrollView.setVisibility(View.INVISIBLE);
        if (mPostButton != null) {
            mPostButton.setVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandledUpdateButtonOnClick = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever activity returned, the compose view is made visible again before the result is
        // handled.
        hideUpdateObjectViewNoAnimation();

        boolean showKeyboard = true;

        // The Twitter sign-in result is always passed to its auth client; RESULT_OK switches
        // Twitter sharing on and any other result switches it off, which needs twitter created in
        // onCreate.
        if (resultCode == Activity.RESULT_OK && requestCode == twitter.getTwitterAuthClient().getRequestCode()) {
            twitter.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
            mTwitter.setActive(true);
        } else if (requestCode == twitter.getTwitterAuthClient().getRequestCode()) {
            twitter.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
            mTwitter.setActive(false);
        }

        // Request codes 9991 to 9993 are handed to PhotoPicker.
        if (requestCode == 9991 ||
                requestCode == 9992 ||
                requestCode == 9993) {

            mPhotoPicker.handleOnActivityResult(requestCode, resultCode, data);

            // Photo results go to the PhotoPicker; the keyboard is not shown for them
            showKeyboard = false;

        } else if (requestCode == LINKEDIN_AUTHORIZATION) {
            // On success the push-to-LinkedIn preference is saved and mUser is reloaded, so
            // launchOAuthLinkedIn finds a LinkedIn id on the next tap and toggles instead of
            // signing in again.
            if (resultCode != Activity.RESULT_OK) {
                mLinkedin.setActive(false);
                DDLog.w(TAG, "LinkedIn not ok");
            } else {
                mLinkedin.setActive(true);
                StateManager.setPushToLinkedIn(getActivity(), true);
                mUser = StateManager.getUser(getActivity());
            }
        } else if (resultCode == Activity.RESULT_OK &&
                (requestCode == SELECT_PLACE || requestCode == SELECT_ITEM) &&
                data != null) {
            addItem((Item) data.getSerializableExtra(ITEM_KEY));
        }

        if (showKeyboard) {
            UIUtils.showKeyboard(getActivity(), mUpdateTextView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission requests 123 and 124 belong to PhotoPicker; any other code goes to the base
        // class.
        switch (requestCode) {
            case 123:
            case 124: {
                mPhotoPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enabling the options menu makes the post item appear through onCreateOptionsMenu; the
        // view model is scoped to this fragment, so handleUpdateButtonOnClick reuses it across
        // taps.
        setHasOptionsMenu(true);
        mViewModel = ViewModelProviders.of(this).get(UpdateFragmentViewModel.class);

        mUser = StateManager.getUser(getActivity());

        // A null uri only shows an error toast; otherwise the uri is kept for the upload and
        // GetImagePath resolves a file path in the background before updatePhoto shows it.
        mPhotoPicker = new PhotoPicker(this, uri -> {
            if (uri != null) {
                mPhotoUri = uri;
                new GetImagePath().execute(uri);
            } else {
                Toast.makeText(getActivity(), R.string.error_loading_image, Toast.LENGTH_SHORT).show();
            }
        });

        // Only bundled apps read the update objects from the event config; the count set here
        // decides in onCreateView whether buttons are built.
        if (StateManager.isBundledApp(getActivity())) {
            Admin eventConfig = CloudConfigFileManager.getEventConfig(getActivity());
            mUpdateObjects = eventConfig.getConfiguration().getUpdateObjects();
            mUpdateObjectsCount = mUpdateObjects.size();
            isBundledApp = true;
        }

        int primaryColor = UIUtils.getPrimaryColor(getActivity());

        mActivePhoto = UIUtils.colorImageDrawablesAndMutate(R.drawable.add_photo_selected, getActivity(),
                primaryColor);
        mActiveTwitter = UIUtils.colorImageDrawablesAndMutate(R.drawable.twitter_selected, getActivity(), primaryColor);
        mActiveLinkedin = UIUtils.colorImageDrawablesAndMutate(R.drawable.linkedin_selected, getActivity(),
                primaryColor);

        // The slide animations move the picker in and out and the fades hide and show the compose
        // view; show and hide both reuse these instances.
        slideUpAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_from_bottom);
        slideDownAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_to_bottom);

        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out);

        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        super.onCreate(savedInstanceState);

        // Created in onCreate because onActivityResult reads its auth client's request code on
        // every result.
        twitter = new Twitter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.update, container, false);

        Resources res = getActivity().getResources();
        mContentContainer = root.findViewById(R.id.update_content_container);
        mUpdateObjectsContainer = root.findViewById(R.id.update_objects_container);
        mUpdateObjectsContainerScrollView = root.findViewById(R.id.updateObjectsContainerScrollView);

        // Each action wraps an ImageButton and swaps its icon between the normal selector and the
        // tinted active drawable built in onCreate.
        mAddPhoto = new AddPhotoAction(root.findViewById(R.id.update_add_photo),
                res.getDrawable(R.drawable.add_photo_selector), mActivePhoto);
        mTagButton = root.findViewById(R.id.update_locate);
        mTwitter = new TwitterAction(root.findViewById(R.id.update_twitter),
                res.getDrawable(R.drawable.twitter_selector), mActiveTwitter);
        mLinkedin = new LinkedinAction(root.findViewById(R.id.update_linkedin),
                res.getDrawable(R.drawable.linkedin_selector), mActiveLinkedin);


        // Three cases: opened for an item shows the tag toast only, no tag opens the picker, and
        // an existing tag asks whether to remove it.
        mTagButton.setOnClickListener(view -> {
            if (mCameFromItem) {
                showTaggedItemToast();
            } else if (mTagItem == null) {
                showUpdateObjectView();
                trackAddItemAction();
            } else {
                trackRemoveItemAction(mTagItem);
                removeItem();
            }
        });

        mPictureContainer = root.findViewById(R.id.update_picture_container);
        mPictureView = root.findViewById(R.id.update_picture);
        mUpdateTextView = root.findViewById(R.id.update_text);
        // Only onTextChanged acts, and only once, to record that the user started typing.
        mUpdateTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isPostTextViewEnterTextTracked) {
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("enterStatusUpdateTextField")
                            .addMetadata("View",
                                    "statusUpdateCompose")
                            .track();
                    isPostTextViewEnterTextTracked = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Tapping the small remove control on the picture asks the same confirmation as tapping
        // the active photo button.
        root.findViewById(R.id.update_picture_remove).setOnClickListener(v -> removePhoto());

        // A Serializable item is tagged at once, while an item id is loaded off the main thread by
        // GetItemTask; mCameFromItem is set before the task runs, so with id 42 and no update
        // objects the tag button stays enabled while loading.
        if (getActivity().getIntent().hasExtra(ITEM_KEY)) {
            Item item = (Item) getActivity().getIntent().getSerializableExtra(ITEM_KEY);
            if (item != null) {
                setInitialItem(item);
            }
        } else if (getActivity().getIntent().hasExtra(ITEM_ID_KEY)) {
            String id = getActivity().getIntent().getStringExtra(ITEM_ID_KEY);
            if (StringUtils.isNotBlank(id)) {
                mCameFromItem = true;
                new GetItemTask().execute(new String[]{id});
            }
        }

        // Runs after the action objects exist, because it sets their visibility and active state.
        initiliazeSocialConnections();

        // The tag button is only disabled when there is nothing to pick and no item came from the
        // intent.
        if (mUpdateObjectsCount > 0) {
            initializeUpdateObjects();
        } else if (!mCameFromItem) {
            mTagButton.setEnabled(false);
        }
        // For an ACTION_SEND share, text is parsed as HTML into the text field and wins over an
        // image stream; a stream alone goes to PhotoPicker as request 9994 with the launch intent
        // as its data, and any exception here is ignored so the screen still opens.
        try {
            if (getActivity().getIntent().getAction() != null) {
                if (getActivity().getIntent().getAction().equals(Intent.ACTION_SEND)) {
                    Bundle extras = getActivity().getIntent().getExtras();
                    if (extras != null && extras.get(Intent.EXTRA_TEXT) != null) {
                        String text = getActivity().getIntent().getExtras().get(Intent.EXTRA_TEXT).toString();
                        mUpdateTextView.setText(Html.fromHtml(text));
                    } else if (extras != null && extras.get(Intent.EXTRA_STREAM) != null) {
                        mPhotoPicker.handleOnActivityResult(9994, Activity.RESULT_OK,
                                getActivity().getIntent());
                    }
                }
            }
        } catch (Exception e) {

        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyboard opens on the text field as soon as the screen is shown.
        UIUtils.showKeyboard(getActivity(), mUpdateTextView);

        setActionBarTitle(R.string.status);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restores the action bar title display when the screen goes away.
        setActionBarDisplayShowTitleEnabled(true);

        if (mPhotoPicker != null) {
            mPhotoPicker = null;
        }
        if (mPicasso != null) {
            mPicasso.shutdown();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this screen's menu; mPostButton is kept so posting, failures
        // and the picker can disable or hide it.
        menu.clear();
        inflater.inflate(R.menu.update_menu, menu);
        mPostButton = menu.findItem(R.id.menu_update_post);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Posting needs a visible photo or text that is not blank, so "   " only shows a toast;
        // the button stays disabled until the callback reports no network or a server error, or
        // the screen finishes.
        if (item.getItemId() == R.id.menu_update_post) {
            if (!isDataEntered()) {
                Toast.makeText(getActivity(), R.string.nothing_to_post, Toast.LENGTH_SHORT).show();
            } else {
                mPostButton.setEnabled(false);
                UIUtils.hideKeyboard(getActivity());
                trackUserCheckin();
                checkin();
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The Up button follows the same discard check as the back key.
            onBackButtonPressed(0);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Hides the compose view and the post button, slides the picker in and hides the keyboard, so
     * only an update-object button or back can follow.
     */
    private void showUpdateObjectView() {
        isUpdateObjectPickerShowing = true;
        mContentContainer.setAnimation(fadeOutAnim);
        fadeOutAnim.start();
        mUpdateObjectsContainerScrollView.setVisibility(View.VISIBLE);
        mUpdateObjectsContainerScrollView.setAnimation(slideUpAnim);
        slideUpAnim.start();
        UIUtils.hideKeyboard(getActivity());
        mContentContainer.setVisibility(View.INVISIBLE);
        if (mPostButton != null) {
            mPostButton.setVisible(false);
        }

        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("checkIntoList")
                .track();
    }

    /**
     * Ignored when the fragment is not attached, since GetItemTask can finish after the fragment
     * has left its activity.
     */
    private void setInitialItem(Item item) {
        if (isAdded()) {
            if (item != null) {
                mCameFromItem = true;
                addItem(item);
            } else {
                mCameFromItem = false;
            }
        }
    }

    /**
     * Confirming hides the picture, switches the photo action off and drops the uri so no image is
     * posted; the removePhotoButton metric fires as soon as the dialog opens.
     */
    private void removePhoto() {
        // set up dialog
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        alertbox.setTitle(R.string.remove_picture);
        alertbox.setMessage(R.string.remove_picture_message);
        alertbox.setPositiveButton(R.string.yes, (dialog, which) -> {
            mPictureContainer.setVisibility(View.GONE);
            mAddPhoto.setActive(false);
            mPhotoUri = null;
            // The text field goes back to full height, undoing the WRAP_CONTENT set when a photo
            // was shown.
            mUpdateTextView.setLayoutParams((new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)));

            MetricBuilder.create()
                    .setMetricType("action")
                    .addMetadata("View", "statusUpdateCompose")
                    .setIdentifier("confirmRemovePhoto")
                    .track();
        });

        alertbox.setNeutralButton(R.string.no, (dialog, which) ->
                MetricBuilder.create().setMetricType("action")
                        .addMetadata("View", "statusUpdateCompose")
                        .setIdentifier("cancelRemovePhoto")
                        .track());
        alertbox.show();

        MetricBuilder.create().setMetricType("action")
                .addMetadata("View", "statusUpdateCompose")
                .setIdentifier("removePhotoButton")
                .track();

    }

    /**
     * One MetricBuilder carrying the tag's item id, taken when the dialog opens, serves both
     * buttons; confirming resets the button label and clears the tag.
     */
    private void removeItem() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .addMetadata("View", "statusUpdateCompose")
                .addMetadata("ItemId", mTagItem.getId());
        // set up dialog
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        alertbox.setTitle(R.string.remove_tag);
        alertbox.setMessage(getResources().getString(R.string.remove_tag_message) + "\n" + mTagItem.getName());
        alertbox.setPositiveButton(R.string.yes, (dialog, which) -> {
            metricBuilder.setIdentifier("confirmRemoveItem")
                    .track();
            mTagButton.setText(R.string.im_at);
            mTagItem = null;
        });

        alertbox.setNeutralButton(R.string.no, (dialog, which) -> metricBuilder
                .setIdentifier("cancelRemoveItem")
                .track());

        alertbox.show();
    }

    /**
     * Replaces any earlier tag, shows the item name on the tag button and confirms with a toast.
     */
    private void addItem(Item item) {
        MetricBuilder.create()
                .setMetricType("action")
                .addMetadata("View", "statusUpdateCompose")
                .addMetadata("ItemId", item.getId())
                .setIdentifier("itemButton")
                .track();


        mTagItem = item;
        mTagButton.setText(item.getName());

        showTaggedItemToast();
    }

    /**
     * No toast when nothing is tagged or the item has no name.
     */
    private void showTaggedItemToast() {
        if (mTagItem != null && mTagItem.getName() != null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.you_tagged, mTagItem.getName()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null path from GetImagePath only shows the error toast; otherwise the text field shrinks
     * to its content and the picture container appears before loading starts.
     */
    private void updatePhoto(String path) {
        if (path != null) {
            mUpdateTextView.setLayoutParams((new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)));

            mPictureContainer.setVisibility(View.VISIBLE);
            mAddPhoto.setActive(true);
          try {
            // The class name must equal IOException exactly, so subclasses of IOException do not
            // trigger the retry. The retry loads the same file without fit(), through the app's
            // Picasso, so a failed retry is not retried again. The previous pick's instance is
            // shut down.
            if (mPicasso != null) {
                mPicasso.shutdown();
            }
            mPicasso = new Picasso.Builder(getActivity()).listener((picasso, uri, exception) -> {
                if (exception.getClass().getName().equals(IOException.class.getName())) {
                    PicassoHelper.with(mPictureView.getContext()).load(new File(path)).into(mPictureView);
                }
            }).build();
            // fit() scales the image to the ImageView's measured size; the listener above only
            // retries on a plain IOException.
            mPicasso.load(new File(path))
                    .fit()
                    .into(mPictureView);

          } catch (Exception e) {
            // After a failure while setting up or starting the load, the photo action is switched
            // back off.
            DDLog.e(TAG, e.getLocalizedMessage(), e);
            displayErrorToast();
            mAddPhoto.setActive(false);
          }
        } else {
            displayErrorToast();
        }
    }

  private void displayErrorToast() {
    Toast.makeText(getActivity(), R.string.could_not_retrieve_photo_,
                         Toast.LENGTH_SHORT).show();
  }

    /**
     * After the config decides which buttons show, the saved sharing preferences set the initial
     * active state of the enabled ones.
     */
    private void initiliazeSocialConnections() {

        parseSocialConfig();

        if (mTwitter.isEnabled()) {
            mTwitter.setActive(WelreTorApplication.getInstance().isToPushToTwitter());
        }

        if (mLinkedin.isEnabled()) {
            mLinkedin.setActive(WelreTorApplication.getInstance().isPushToLinkedIn());
        }

    }

    /**
     * The Twitter button is always hidden; LinkedIn shows only when the cloud setting text
     * contains "LinkedInPlugin".
     */
    private void parseSocialConfig() {
        String enabledSocialNetworks = CloudConfigFileManager.getSetting(
                getActivity(), CloudConfigSetting.SOCIAL_NETWORKS);
        mTwitter.setEnabled(false);
        mLinkedin.setEnabled(enabledSocialNetworks.contains("LinkedInPlugin"));
    }

    /**
     * With no connected account the connect flow starts and its result comes back through
     * onActivityResult; with one, a tap just toggles sharing.
     */
    protected void launchOAuthTwitter() {
        if (!Twitter.isConnected()) {
            twitter.connectAccount(getActivity());
        } else {
            mTwitter.toggleActive();
        }
    }

    /**
     * A user without a LinkedIn id goes through the web sign-in for result with save flags set;
     * otherwise the tap toggles sharing.
     */
    protected void launchOAuthLinkedIn() {
        if (StringUtils.isEmpty(mUser.getLinkedInId())) {
            Intent intent = new Intent(getActivity(), WebOAuthActivity.class);
            intent.putExtra(WebOAuthActivity.EXTRA_MODE, WebOAuthActivity.MODE_LINKEDIN);
            intent.putExtra("LINKEDIN_SAVE_USER", true);
            intent.putExtra("LINKEDIN_SAVE_TOKEN", true);
            startActivityForResult(intent, LINKEDIN_AUTHORIZATION);
        } else {
            mLinkedin.toggleActive();
        }

    }

    /**
     * One button per update object, in config order, with its index used for the button's new id.
     */
    private void initializeUpdateObjects() {
        for (int i = 0; i < mUpdateObjectsCount; i++) {
            createUpdateObjectButton(mUpdateObjects.get(i), i);
        }
    }

    /**
     * With attachToRoot true, inflate returns the container, so findViewById returns the first
     * child still carrying R.id.update_button.
     */
    protected Button createUpdateObjectButton(final UpdateObjects updateObject, int counter) {

        Button button = getActivity().getLayoutInflater().inflate(
                R.layout.update_button, mUpdateObjectsContainer, true)
                .findViewById(R.id.update_button);

        if (isBundledApp) {
            // The question mark is removed before localizing and added back after, so "Where are
            // you?" is looked up as "Where are you" and shown with "?" again.
            String desc = updateObject.getDescription().replace("?", "");
            desc = Utils.getLocalizeString(getActivity(), desc);
            desc = desc + "?";
            button.setText(desc);

            String[] descSplit = desc.split(" ");
            String secondWord = null;

            if (descSplit.length > 1) {
                secondWord = descSplit[1];
            }

            desc = secondWord == null ? desc : secondWord;
            desc = desc.replace("?", "");

            if (isBundledApp) {
                // Renaming each button to counter + 2 takes R.id.update_button off it, so the
                // lookup above finds the newly inflated button on the next call rather than the
                // first one.
                button.setId(counter + 2);
            }

        }

        // Only the first tap is handled until onResume clears the flag.
        button.setOnClickListener(v -> {
            if (!mHandledUpdateButtonOnClick) {
                mHandledUpdateButtonOnClick = true;
                handleUpdateButtonOnClick(updateObject);
            }
        });
        return button;
    }

    /**
     * A non-cancelable loading dialog covers the wait for the list type; the first non-null value
     * dismisses it, stops observing that topic and starts the list activity, while null values
     * keep it waiting.
     */
    private void handleUpdateButtonOnClick(final UpdateObjects updateObject) {

        LoadingDialogFragment dialogFragment = new LoadingDialogFragment();
        dialogFragment.show(getFragmentManager(), LoadingDialogFragment.TAG);

        mViewModel.getListType(updateObject.getTopicId()).observe(this, listTypeEntity -> {
            if (listTypeEntity != null) {
                dialogFragment.dismissAllowingStateLoss();
                mViewModel.stopObserving(updateObject.getTopicId(), this);
                launchActivity(updateObject, listTypeEntity.getListType());
            }
        });

    }

    /**
     * For bundled apps a controller name containing "Topics" opens the item list and one
     * containing "Subjects" opens the subject list; in any other case no activity is started,
     * though the metric is still tracked.
     */
    private void launchActivity(UpdateObjects updateObject, @Nullable ListType listType) {
        Class activityClass = null;

        String textTitle = null;
        String id = null;
        int iconId = 0;

        // Bundled apps only

        if (isBundledApp) {
            MetricBuilder metricBuilder = MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("itemButton")
                    .addMetadata("View", "statusUpdateCompose");

            id = updateObject.getTopicId();
            textTitle = updateObject.getDescription();

            if (updateObject.getController().contains("Topics")) {
                metricBuilder.addMetadata("ListId", id);
                activityClass = HyveItemsWithTimingsFragmentActivity.class;
            } else if (updateObject.getController().contains("Subjects")) {
                metricBuilder.addMetadata("ListGroupId", id);
                activityClass = SubjectListFragmentActivity.class;
            }
            metricBuilder.track();
            iconId = R.drawable.icon;
        }

        if (activityClass != null) {
            Intent intent = new Intent(getActivity(), activityClass);
            intent.putExtra(INTENT_ARGS, id);
            intent.putExtra("ICON", iconId);
            intent.putExtra("icon", updateObject.getIcon());
            if (textTitle != null) {
                intent.putExtra("TITLE", textTitle);
            }
            intent.putExtra(IS_INTENT_UPDATE, true);
            // True only for the EXHIBITORS list type; a null list type gives false.
            intent.putExtra("extra_open_exhibitor", listType == ListType.EXHIBITORS);
            // The chosen item comes back through onActivityResult as SELECT_ITEM.
            startActivityForResult(intent, SELECT_ITEM);
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    /**
     * Untrimmed text counts here while isDataEntered trims, so whitespace-only text triggers the
     * discard dialog but still cannot be posted.
     */
    private boolean hasUserTakenAction() {
        return getCheckinNotes().length() > 0 || mPictureContainer.isShown() || mTagItem != null;
    }

    private boolean isDataEntered() {
        return mPictureContainer.isShown() || getCheckinNotes().trim().length() > 0;
    }

    /**
     * The server post always has its social flags off; LinkedIn and Twitter are posted from the
     * device with the same notes when their actions are active, and the photo is uploaded only
     * after the server returns the new item's id.
     */
    private void checkin() {
        CheckinPost post = new CheckinPost();
        post.setNotes(getCheckinNotes());
        post.setTarget(mTagItem);
        post.setPostToFacebook(false);
        post.setPostToTwitter(false);
        post.setPostToLinkedIn(false);
        post.setNotify(StateManager.getUserSettings(getActivity()).isSendToFollowers());
        post.setMetadataTags(mUpdateTextView.getMetadataTags());

        if (mPhotoUri != null) {
            post.setExpectedImageCount(1);
        }

        if (mLinkedin.isActive()) {
            LinkedIn.postToLinkedIn(getCheckinNotes());
        }

        if (mTwitter.isActive()) {
            Twitter.postCheckin(getActivity(), getCheckinNotes());
        }

        ServerApi.checkin(post, new CheckinNetworkRequestCallback(this));
    }

    /**
     * Holds the fragment weakly so a pending request does not keep it alive; the application
     * context and photo uri are copied at creation so the upload can start even if the fragment is
     * gone.
     */
    private static class CheckinNetworkRequestCallback extends NetworkRequestCallBack<ActivityFeedItem> {

        private WeakReference<UpdateFragment> mRef;
        private Context mAppContext;
        private Uri mPhotoUri;

        CheckinNetworkRequestCallback(UpdateFragment fragment) {
            mAppContext = fragment.getContext().getApplicationContext();
            mPhotoUri = fragment.mPhotoUri;
            mRef = new WeakReference<>(fragment);
        }

        /**
         * Without a network only the post button is enabled again, with no message.
         */
        @Override
        protected void handleNoNetwork(ResponseException ex) {
            final UpdateFragment fragment = mRef.get();
            if (fragment != null) {
                fragment.mPostButton.setEnabled(true);
            }
        }

        /**
         * A toast appears only while the fragment is attached; the post button is then enabled for
         * another try.
         */
        @Override
        protected void handleServerError(ResponseException ex) {
            final UpdateFragment fragment = mRef.get();
            if (fragment != null && fragment.isAdded()) {
                if (fragment.getActivity() != null) {
                    Toast.makeText(fragment.getActivity(),
                            R.string.couldnt_post_update_please_try_again, Toast.LENGTH_SHORT).show();
                }
                fragment.mPostButton.setEnabled(true);
            }
        }

        /**
         * The upload service starts before the fragment is checked, so the photo is sent even if
         * the screen has closed.
         */
        @Override
        protected void handleResponse(ApiResponse<ActivityFeedItem> response) {
            CheckinUploaderService.start(mAppContext, response.getValue().getId(), mPhotoUri);
            final UpdateFragment fragment = mRef.get();
            if (fragment != null) {
                fragment.mConfirmation = response.getConfirmation();
                fragment.showConformationCard();
            }
        }
    }

    /**
     * Shows the confirmation cards, returns RESULT_OK with shouldRefresh to the caller and
     * finishes only while attached, then drops the confirmation.
     */
    private void showConformationCard() {
        Activity activity = getActivity();
        ConfirmationCardFragmentActivity.showConfirmationCards(mConfirmation, activity);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("shouldRefresh", true);
        if (isAdded()) {
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }
        mConfirmation = null;
    }

    /**
     * Raw text, not trimmed; used for the post, the social posts and the discard check.
     */
    private String getCheckinNotes() {
        return mUpdateTextView.getText().toString();
    }


    /**
     * Resolves the picked uri to a file path off the main thread, falling back to the uri's own
     * path when no real path is found; onPostExecute then shows it on the main thread.
     */
    private class GetImagePath extends AsyncTask<Uri, Void, String> {
        private Uri mUploadedImageUri;

        @Override
        protected String doInBackground(Uri... uri) {
            mUploadedImageUri = uri[0];
            Uri path = Utils.getRealPathFromURI(WelreTorApplication.getInstance().getApplicationContext(),
                    mUploadedImageUri);
            return path != null ? path.toString() : mUploadedImageUri.getPath();
        }

        @Override
        protected void onPostExecute(String url) {
            updatePhoto(url);
        }
    }

    /**
     * Both the fragment and its dialog are non-cancelable, so back cannot close it and only the
     * list-type observer dismisses it.
     */
    public static class LoadingDialogFragment extends DialogFragment {
        static final String TAG = "LoadingDialogFragment";

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setView(R.layout.loading_dialog_fragment)
                    .create();
        }
    }

    /**
     * Records the post with the tagged item id, whether a photo is attached and this screen's
     * tracker name.
     */
    private void trackUserCheckin() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("submitStatusUpdateButton")
                .addMetadata("ItemId", mTagItem == null ? null : mTagItem.getId())
                .addMetadata("Image", mPhotoUri != null)
                .addMetadata("View", getViewTrackerConstant())
                .track();
    }

    private void trackAddItemAction() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("addItemButton")
                .addMetadata("View", "statusUpdateCompose")
                .track();
    }

    private void trackRemoveItemAction(@Nullable Item item) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("removeItemButton")
                .addMetadata("View", "statusUpdateCompose")
                .addMetadata("ItemId", item != null ? item.getId() : null)
                .track();

    }

    /**
     * A tap on an active button calls toggleActive and a tap on an inactive one calls doAction;
     * subclasses override both, so active photo means remove and active network means switch off.
     */
    private abstract class AbstractAction {

        private boolean active = false;
        private boolean enabled = true;
        private ImageButton actionButton;
        private Drawable normalDrawable;
        private Drawable activeDrawable;

        public AbstractAction(ImageButton button, Drawable normalDrawable, Drawable activeDrawable) {
            this.actionButton = button;
            this.normalDrawable = normalDrawable;
            this.activeDrawable = activeDrawable;
            this.actionButton.setOnClickListener(view -> {
                if (this.isActive()) {
                    this.toggleActive();
                } else {
                    this.doAction();
                }
            });
        }

        public boolean isActive() {
            return this.active;
        }

        /**
         * Changes only the flag and the icon; saving the preference is left to the subclasses'
         * toggleActive or the caller.
         */
        public void setActive(boolean active) {
            this.active = active;

            if (this.actionButton != null) {
                if (active) {
                    this.actionButton.setImageDrawable(activeDrawable);
                } else {
                    this.actionButton.setImageDrawable(normalDrawable);
                }
            }
        }

        public void toggleActive() {
            setActive(!isActive());
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        /**
         * A disabled action's button is GONE, taking no space in the layout.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (enabled) {
                this.actionButton.setVisibility(View.VISIBLE);
            } else {
                this.actionButton.setVisibility(View.GONE);
            }
        }

        public abstract void doAction();
    }

    /**
     * Toggling is replaced with the removal dialog, so the photo action only turns on through
     * updatePhoto and off through removePhoto or a failed load.
     */
    private class AddPhotoAction extends AbstractAction {

        public AddPhotoAction(ImageButton button, Drawable normalDrawable, Drawable activeDrawable) {
            super(button, normalDrawable, activeDrawable);
        }

        @Override
        public void toggleActive() {
            removePhoto();
        }

        @Override
        public void doAction() {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("uploadPhotoButton")
                    .addMetadata("View", "statusUpdateCompose")
                    .track();
            mPhotoPicker.showSelectPhotoDialog(
                    "cancelUploadPhotoButton",
                    MetricBuilder
                            .create()
                            .addMetadata("View", "statusUpdateCompose"));
        }

    }

    /**
     * Toggling saves the push-to-Twitter preference; doAction proceeds only when
     * Utils.checkAndHandleGuestMode returns false.
     */
    private class TwitterAction extends AbstractAction {

        public TwitterAction(ImageButton button, Drawable normalDrawable, Drawable activeDrawable) {
            super(button, normalDrawable, activeDrawable);
        }

        @Override
        public void toggleActive() {
            super.toggleActive();
            StateManager.setPushToTwitter(getActivity(), isActive());
        }

        @Override
        public void doAction() {
            if (!Utils.checkAndHandleGuestMode(getActivity())) {
                launchOAuthTwitter();
            }
        }

    }

    /**
     * Toggling saves the push-to-LinkedIn preference; doAction also requires the action to be
     * enabled.
     */
    private class LinkedinAction extends AbstractAction {

        public LinkedinAction(ImageButton button, Drawable normalDrawable, Drawable activeDrawable) {
            super(button, normalDrawable, activeDrawable);
        }

        @Override
        public void toggleActive() {
            super.toggleActive();
            StateManager.setPushToLinkedIn(getActivity(), isActive());
        }

        @Override
        public void doAction() {
            if (!Utils.checkAndHandleGuestMode(getActivity()) && isEnabled()) {
                launchOAuthLinkedIn();
            }
        }

    }

    /**
     * Loads one item by id from the content provider, taking the first row or null, and tags it
     * once loaded so the tag button shows its name.
     */
    private class GetItemTask extends AsyncTask<String, Void, Item> {

        private String itemId;

        @Override
        protected Item doInBackground(String... strings) {
            itemId = strings[0];
            Cursor cursor = getActivity().getContentResolver().query(
                    ItemTable.buildItemUri(itemId), UtilCursor.IItemsQuery.PROJECTION, null, null, null);
            Item item = null;
            if (cursor.moveToFirst()) {
                item = new Item(cursor, false);
            }
            cursor.close();
            return item;
        }

        @Override
        protected void onPostExecute(Item item) {
            super.onPostExecute(item);
            if (item != null) {
                setInitialItem(item);
            }
        }
    }
}
