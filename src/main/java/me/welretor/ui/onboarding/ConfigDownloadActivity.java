/*
 * Runs the event setup download behind a progress dialog and ends the activity when the dialog's
 * progress animation finishes. After creation it shows an EventPickerDialogFragment. Once that
 * dialog reports it is visible, the activity marks START and passes the current and previous
 * events from the intent extras to DataManager. DataManager reports back through the
 * ProgressListener methods, which forward values to the dialog. On success the activity returns
 * RESULT_OK. On error it clears event data and sends the user back to onboarding.
 */
package me.welretor.ui.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;

import me.welretor.WelreTorApplication;
import me.welretor.activity.BaseLiteActivity;
import me.welretor.fcm.FcmUtil;
import me.welretor.model.Admin;
import me.welretor.progressindicatorfab.FabProgressIndicatorView;
import me.welretor.ui.dialog.EventPickerDialogFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

public class ConfigDownloadActivity extends BaseLiteActivity implements DataManager.ProgressListener {


    public static final String PREVIOUSLY_SELECTED_EVENT = "PREVIOUSLY_SELECTED_EVENT";
    public static final String EVENT = "event";
    public static final String EVENT_PICKER_DIALOG_TAG = "event_picker";
    private DataManager dataManager;
    private Admin mCurrentlySelectedEvent;
    private EventPickerDialogFragment mEventPickerDialogFragment;
    private Admin mPreviouslySelectedEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the DataManager's host and its progress listener, so every progress
        // and error report comes back to the methods below.
        dataManager = new DataManager(this, this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCurrentlySelectedEvent = (Admin) extras.getSerializable(EVENT);
            mPreviouslySelectedEvent = (Admin) extras.getSerializable(PREVIOUSLY_SELECTED_EVENT);
        } else {
            // With no extras there is no event to download, so onError clears event data, starts
            // the onboarding flow and finishes.
            DDLog.e("No event sent");
            onError(null);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // The download begins only once the dialog is visible, so the first progress update
        // already has a shown fragment to draw on.
        ensureFragment(new EventPickerDialogFragment.EventPickerDialogVisibilityListener() {
            @Override
            public void onEventPickerDialogVisible() {
                setProgress(ProgressStep.START);
                dataManager.startDownload(mCurrentlySelectedEvent,mPreviouslySelectedEvent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        FcmUtil.INSTANCE.closeErrorDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() { }

    @Override
    public void setProgress(ProgressStep progressStep) {
        // Recreates the dialog if it was never added or has been dismissed. A dialog made here
        // gets a null visibility listener, so showing it again cannot start a second download.
        ensureFragment(null);
        mEventPickerDialogFragment.setProgress(progressStep.getProgress(),progressStep.getProgressIcon());
        // The brand color is applied only at ASSET_DOWNLOAD_COMPLETE, using the primary color read
        // at that moment.
        if(ProgressStep.ASSET_DOWNLOAD_COMPLETE.equals(progressStep)){
            mEventPickerDialogFragment.setBrandColor(UIUtils.getPrimaryColor(this));
        }
    }

    @Override
    public void setProgress(float progress) {
        ensureFragment(null);
        mEventPickerDialogFragment.setProgress(progress);
    }

    @Override
    public void onError(Exception e) {
        WelreTorApplication.getInstance().clearEventData(true);
        startActivity(OnboardingFlowActivity.createIntent(this));
        finish();
    }

    private void dismissProgressIndicatorFragment(){
        if (mEventPickerDialogFragment != null && mEventPickerDialogFragment.isAdded()) {
            mEventPickerDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * showNow adds the dialog synchronously, so the isAdded check holds on the very next call.
     * Each new dialog gets an animation listener that dismisses it and finishes with RESULT_OK.
     */
    private void ensureFragment(EventPickerDialogFragment.EventPickerDialogVisibilityListener eventPickerDialogVisibilityListener){
        if(mEventPickerDialogFragment == null || !mEventPickerDialogFragment.isAdded()){
            mEventPickerDialogFragment = new EventPickerDialogFragment();
            mEventPickerDialogFragment.setEventPickerDialogVisibilityListener(eventPickerDialogVisibilityListener);
            mEventPickerDialogFragment.showNow(getSupportFragmentManager(),EVENT_PICKER_DIALOG_TAG);
            mEventPickerDialogFragment.setAnimationCompletedListener(new FabProgressIndicatorView.AnimationCompleteListener(){
                @Override
                public void onAnimationCompleted() {
                    dismissProgressIndicatorFragment();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }
}
