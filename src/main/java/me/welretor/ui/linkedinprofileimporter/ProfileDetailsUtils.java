/*
 * Binds a profile form to a User: first name, last name, title and company text views, a circular
 * profile photo view and an optional menu with a "done" item. The owner sets the views and menu
 * through the setters, calls initialize or initializeForFragment to create the PhotoPicker, then
 * setupUI to attach text watchers and the photo click handler. Picked or downloaded images flow
 * into uploadImage, which starts an upload through ImageUploadService and points the User's image
 * URL at the local image. registerPhotoReceiver listens for the "me.welretor.photo_uploaded"
 * broadcast to adopt the uploaded URL and must be paired with unRegisterPhotoReceiver on the same
 * activity.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ImageUploadService;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.DownloadImageTask;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.model.User;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.PhotoPicker;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class ProfileDetailsUtils {

    /**
     * Substring looked for in the lowercased required-fields setting; see isFieldRequired.
     */
    private static final String COMPANY_FIELD_SETTING = "company";
    private static final String TITLE_FIELD_SETTING = "title";
    private Menu mMenu;
    private User mUser;
    private PhotoPicker mPhotoPicker;
    private TextView mFirstName;
    private TextView mLastName;
    private TextView mTitle;
    private TextView mCompany;
    private CircularPersonView mProfilePhotoImageView;
    private BroadcastReceiver mPhotoUploadedReceiver;

    private Fragment mFragment;
    private Activity mActivity;
    /**
     * When true, every action metric built here also carries "InitialLogin" metadata from the
     * login flow tracker.
     */
    private boolean mFromLogin = false;

    public ProfileDetailsUtils(User user, Activity activity, Fragment fragment, boolean fromLogin) {
        mUser = user;
        mFragment = fragment;
        mActivity = activity;
        mFromLogin = fromLogin;
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(@NonNull User user) {
        mUser = user;
    }

    public PhotoPicker getPhotoPicker() {
        return mPhotoPicker;
    }

    public void setPhotoPicker(@NonNull PhotoPicker photoPicker) {
        mPhotoPicker = photoPicker;
    }

    public TextView getFirstName() {
        return mFirstName;
    }

    public void setFirstName(@NonNull TextView firstName) {
        mFirstName = firstName;
    }

    public TextView getLastName() {
        return mLastName;
    }

    public void setLastName(@NonNull TextView lastName) {
        mLastName = lastName;
    }

    public TextView getTitle() {
        return mTitle;
    }

    public void setTitle(@NonNull TextView title) {
        mTitle = title;
    }

    public TextView getCompany() {
        return mCompany;
    }

    public void setCompany(@NonNull TextView company) {
        mCompany = company;
    }

    public CircularPersonView getProfilePhotoImageView() {
        return mProfilePhotoImageView;
    }

    public void setProfilePhotoImageView(@NonNull CircularPersonView profilePhotoImageView) {
        mProfilePhotoImageView = profilePhotoImageView;
    }

    /**
     * The picker hands each chosen image to uploadImage; this or initializeForFragment must run
     * before the photo click handler or handleOnActivityResult, both of which dereference
     * mPhotoPicker.
     */
    public void initialize() {
        mPhotoPicker = new PhotoPicker(mActivity, this::uploadImage);
    }

    /**
     * Same as initialize, but the picker is bound to the fragment, so its results must come
     * through the fragment's onActivityResult.
     */
    public void initializeForFragment() {
        mPhotoPicker = new PhotoPicker(mFragment, this::uploadImage);
    }

    /**
     * Requires mProfilePhotoImageView to be set, and when a menu is set all four text views too,
     * because the watchers are attached without null checks.
     */
    public void setupUI() {
        // Remember any text already entered so it can be restored after the listeners are attached
        String firstName = null;
        String lastName = null;
        String title = null;
        String company = null;

        if (mFirstName != null)
            firstName = mFirstName.getText().toString();
        if (mLastName != null)
            lastName = mLastName.getText().toString();
        if (mTitle != null)
            title = mTitle.getText().toString();
        if (mCompany != null)
            company = mCompany.getText().toString();

        // Watchers are attached only when a menu exists, since afterTextChanged looks up the done
        // item in mMenu.
        if (mMenu != null) {
            mFirstName.addTextChangedListener(new ProfileTextWatcher("enterFirstNameTextField"));
            mLastName.addTextChangedListener(new ProfileTextWatcher("enterLastNameTextField"));
            mTitle.addTextChangedListener(new ProfileTextWatcher("enterTitleTextField"));
            mCompany.addTextChangedListener(new ProfileTextWatcher("enterCompanyTextField"));
        }

        // The click handler is installed only if the view is already clickable; otherwise tapping
        // the photo does nothing here.
        if (mProfilePhotoImageView.isClickable()) {
            mProfilePhotoImageView.setOnClickListener(v -> {
                MetricBuilder metricBuilder = MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("changeProfilePhotoButton")
                        .addMetadata("View", "profileFiller");
                addInitialLoginMetric(metricBuilder);
                metricBuilder.track();

                // This second builder is the base the picker uses for its cancel metric, and it
                // does not get the InitialLogin metadata.
                mPhotoPicker.showSelectPhotoDialog("cancelProfilePhotoAction", MetricBuilder.create().addMetadata("View", "profileFiller"));
            });
        }

        // setText notifies the watchers just attached, so each restored field records its metric
        // once and resyncs the done item.
        if (firstName != null) {
            mFirstName.setText(firstName);
        }
        if (lastName != null) {
            mLastName.setText(lastName);
        }
        if (title != null) {
            mTitle.setText(title);
        }
        if (company != null) {
            mCompany.setText(company);
        }

        // Syncs the done item with the current text; setUpMenu does nothing when there is no menu.
        setUpMenu(areRequiredFieldsFilled());
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the picker, which calls uploadImage when an image was chosen.
        mPhotoPicker.handleOnActivityResult(requestCode, resultCode, data);
    }

    public void registerPhotoReceiver() {
        // If the broadcast carries a non-null Image, its URL replaces the User's; the photo view
        // is redrawn either way.
        mPhotoUploadedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("photoUploadResult")) {
                    Image profilePhoto = (Image) intent.getSerializableExtra("photoUploadResult");
                    if (profilePhoto != null) {
                        mUser.setImageUrl(profilePhoto.getUrl());
                    }
                }
                mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
            }
        };
        // Registered on the activity, so unRegisterPhotoReceiver must run against the same
        // activity.
        mActivity.registerReceiver(mPhotoUploadedReceiver, new IntentFilter("me.welretor.photo_uploaded"));
    }

    public void unRegisterPhotoReceiver() {
        // The null check allows unregistering before any registration; unregisterReceiver throws
        // for a receiver that is no longer registered, so call this once per
        // registerPhotoReceiver.
        if (mPhotoUploadedReceiver != null) {
            mActivity.unregisterReceiver(mPhotoUploadedReceiver);
        }
    }

    /**
     * Blank or null User values leave whatever text the view already holds.
     */
    public void updateProfileDetails() {
        if (StringUtils.isNotBlank(mUser.getFirstName())) {
            mFirstName.setText(mUser.getFirstName());
        }
        if (StringUtils.isNotBlank(mUser.getLastName())) {
            mLastName.setText(mUser.getLastName());
        }
        if (StringUtils.isNotBlank(mUser.getTitle())) {
            mTitle.setText(mUser.getTitle());
        }
        if (StringUtils.isNotBlank(mUser.getCompany())) {
            mCompany.setText(mUser.getCompany());
        }
    }

    public boolean isTitleFieldRequired() {
        return isFieldRequired(TITLE_FIELD_SETTING);
    }

    public boolean isCompanyFieldRequired() {
        return isFieldRequired(COMPANY_FIELD_SETTING);
    }

    /**
     * Only the setting is lowercased, so field must be lowercase: a setting of "FirstName,Title"
     * becomes "firstname,title", which contains "title" and yields true.
     */
    public boolean isFieldRequired(String field) {
        String fields = CloudConfigFileManager.getSetting(mActivity, CloudConfigSetting.REQUIRED_FIELDS_FOR_REGISTRATION);
        fields = fields.toLowerCase(Locale.US);
        return fields.contains(field);
    }

    /**
     * Trimming makes whitespace-only names count as empty; title and company never affect this
     * result.
     */
    public boolean areRequiredFieldsFilled() {
        return mFirstName.getText().toString().trim().length() > 0
                && mLastName.getText().toString().trim().length() > 0;
    }

    /**
     * Downloads the image at the User's current URL and feeds the local copy through uploadImage;
     * a null result is silently ignored.
     */
    public void updateProfilePic() {
        DownloadImageTask downloadImageTask = new DownloadImageTask(mActivity, mActivity.getString(R.string.downloading_image_));

        downloadImageTask.setImageDownloadedCallback(downloadedImageUri -> {
            if (downloadedImageUri != null) {
                uploadImage(downloadedImageUri);
            }
        });
        downloadImageTask.execute(mUser.getImageUrl());
    }

    /**
     * Visibility and enabled state always change together, so a hidden done item is also disabled.
     */
    private void setUpMenu(boolean enable) {
        if (mMenu != null) {
            MenuItem menuitem = mMenu.findItem(R.id.action_done);
            menuitem.setVisible(enable);
            menuitem.setEnabled(enable);
        }
    }

    /**
     * Content URIs are resolved to a file URI first; if resolution fails, a toast is shown and no
     * upload starts, yet the User still gets the original URI so the photo view shows the local
     * image.
     */
    private void uploadImage(Uri imageUri) {
        Uri uri = imageUri;
        if (uri != null
                && uri.getScheme() != null
                && "content".equalsIgnoreCase(uri.getScheme())) {
            uri = Utils.getRealPathFromURI(mActivity, uri);
        }
        if (uri == null) {
            Toast.makeText(mActivity, R.string.error_uploading_photo, Toast.LENGTH_SHORT).show();
        } else {
            // The user id is turned into a string by concatenating it to an empty string.
            ImageUploadService.uploadProfilePhotos(mActivity, "" + mUser.getId(), uri);
        }
        mUser.setImageUrl(imageUri.toString());

        mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
    }

    private void initUI() {
        if (StringUtils.isNotBlank(mUser.getFirstName())) {
            mFirstName.setText(mUser.getFirstName());
        }
        if (StringUtils.isNotBlank(mUser.getLastName())) {
            mLastName.setText(mUser.getLastName());
        }
        if (StringUtils.isNotBlank(mUser.getTitle())) {
            mTitle.setText(mUser.getTitle());
        }
        if (StringUtils.isNotBlank(mUser.getCompany())) {
            mCompany.setText(mUser.getCompany());
        }
        mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
        mProfilePhotoImageView.shouldHandleClicks(false);
        setUpMenu(areRequiredFieldsFilled());
    }

    private void addInitialLoginMetric(MetricBuilder metricBuilder) {
        if (mFromLogin) {
            metricBuilder.addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mActivity).getInitialLogin());
        }
    }

    /**
     * One watcher per field: it records its field's action metric on the first text change only
     * and, after every change, shows or hides the done item.
     */
    private class ProfileTextWatcher implements TextWatcher {
        private String mAction;
        private boolean isTracked = false;

        public ProfileTextWatcher(String action) {
            mAction = action;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // isTracked is per instance, so a fresh watcher from another setupUI call tracks
            // again.
            if ((!isTracked) && StringUtils.isNotBlank(mAction)) {
                trackProfileFillAction();
                isTracked = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            MenuItem menuItem = mMenu.findItem(R.id.action_done);
            if (menuItem != null) {
                // setUpMenu is called only when the required-fields state differs from the item's
                // enabled flag.
                if (areRequiredFieldsFilled() && !menuItem.isEnabled()) {
                    setUpMenu(true);
                } else if (!areRequiredFieldsFilled() && menuItem.isEnabled()) {
                    setUpMenu(false);
                }
            }
        }

        private void trackProfileFillAction() {
            MetricBuilder metricBuilder = MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier(mAction)
                    .addMetadata("View", "profileFiller");
            addInitialLoginMetric(metricBuilder);
            metricBuilder.track();
        }
    }
}
