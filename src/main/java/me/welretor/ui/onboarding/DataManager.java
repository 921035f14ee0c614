/*
 * Runs the event setup as an ordered Tasker chain, mostly UI tasks. Each task that starts
 * asynchronous work pauses itself and hands itself to that work's callback, which unpauses it. An
 * error callback sets the shared stepFailed flag, reports to the ProgressListener and unpauses.
 * The next task sees the flag and stops the chain. In order, the steps handle event switching
 * (react database, LinkedIn token, push unregister), clean old data, link the user, initialize the
 * app, fetch settings, sync leads, download config, register push, fetch data dumps and fetch
 * bundle data. In update mode, the clean, link, init, settings, lead sync and push registration
 * steps are skipped.
 */
package me.welretor.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.mastertechsoftware.tasker.DefaultTask;
import com.mastertechsoftware.tasker.Tasker;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.ExhibitorDataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.model.v2.services.UsersInAppFetcher;
import me.welretor.api.network.BasicNetworkRequestErrorHandlerCallback;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.NetworkRequestFabIndicatorCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.fcm.FcmUtil;
import me.welretor.ibeacon.BeaconService;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.BaseSocialProvider;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.ConfigAndAssetsDownloader;
import me.welretor.util.DDLog;
import me.welretor.util.OldEventPlumber;
import me.welretor.util.SupportAppHelper;

import org.apache.commons.lang3.repacked.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DataManager implements ConfigAndAssetsDownloader.ConfigAndAssetsDownloadListener, CResultReceiver.Receiver{
    private MetricSessionHandler mMetricSessionHandler;
    private CResultReceiver mBundleDataResultReceiver;
    protected ProgressListener progressListener;
    /**
     * Set by the config download task. The config callbacks and onReceiveResult unpause whatever
     * task is stored here.
     */
    private DefaultTask downloadTask;
    protected Activity activity;
    private Admin currentEvent;
    /**
     * Set to true by the link, settings and data dump error callbacks and checked at the start of
     * later tasks. Nothing in this class sets it back to false.
     */
    private boolean stepFailed = false;
    public DataManager(Activity activity, ProgressListener progressListener){
        this.activity = activity;
        this.progressListener = progressListener;
        mMetricSessionHandler = MetricSessionHandler.getInstance(activity);
    }

    public void startDownload(Admin event,@Nullable Admin previouslySelectedEvent){
        DDLog.d("startDownload");
        currentEvent = event;
        // Update mode needs both stored flags plus a case-insensitive id match with the stored
        // event config. For example, ids "ABC" and "abc" with both flags set give true, so stored
        // data is kept and only the config and data steps run.
        boolean updateMode = StateManager.isConfigDownloaded(activity) && StateManager.isAssetsDownloaded(activity) &&
                event.getId().equalsIgnoreCase(EventConfigManager.getInstance(activity).getEventConfig().getId());
        final boolean isUpdateModeFinal = updateMode;
        String previousId = previouslySelectedEvent == null ? null : previouslySelectedEvent.getId();
        // Switching needs a known previous event whose id differs by exact, case-sensitive
        // comparison. A null previous event, or the same id, gives false.
        final boolean isUserSwitchingEvents = previousId != null && !(event.getId().equals(previousId));
        Tasker.create().addUITask(new DefaultTask(){
            @Override
            public Object run(){
                if (isUserSwitchingEvents) {
                    // Runs without pausing, so the next task starts right after the delete call
                    // returns.
                    WelreTorApplication.getInstance().deleteReactDatabase();
                }
                return null;
            }
        }).addUITask(new DefaultTask(){
            @Override
            public Object run(){
                if (isUserSwitchingEvents) {
                    // The chain waits only when a LinkedIn connection exists. The lambda unpauses
                    // once the silent token delete reports back.
                    if (Utils.isUserConnectedToLinkedIn(activity)) {
                        setPaused(true);
                        BaseSocialProvider.deleteTokenSilently(activity, OAuthPartner.LINKEDIN, user -> setPaused(false));
                    }
                }
                return null;
            }
        }).addUITask(new DefaultTask(){
            @Override
            public Object run() {
                if (isUserSwitchingEvents) {
                    // Both outcomes of the unregister request unpause this task, so an unregister
                    // failure never stops the chain.
                    setPaused(true);
                    unregisterForPushNotifications(this);
                }
                return null;
            }
        }).addUITask(new DefaultTask(){
            @Override
            public Object run() {
                if (!isUpdateModeFinal) {
                    DDLog.d("cleanData");
                    // cleanData unpauses only when cleaning completes while the activity is not
                    // finishing. Otherwise the chain stays paused here.
                    setPaused(true);
                    cleanData(this);
                }
                return null;
            }
        }).addUITask(new DefaultTask() {
            @Override
            public Object run() {
                // This check and the similar ones below read the flag left by an earlier
                // asynchronous step. setShouldContinue(false) stops every remaining task.
                if(stepFailed){
                    DDLog.e("Step Failed for CleanData");
                    setShouldContinue(false);
                } else if (!isUpdateModeFinal) {
                    setPaused(true);
                    linkUser(this);
                }
                return null;
            }
        }).addUITask(new DefaultTask(){
                    @Override
                    public Object run(){
                    if(stepFailed){
                        DDLog.e("Step Failed for linkUser");
                        setShouldContinue(false);
                    }else {
                        DDLog.d("initApp");
                        if (!isUpdateModeFinal) {
                            // initApp is synchronous, so this task does not pause.
                            initApp();
                        }
                    }
                    return null;
                }
        }).addUITask(new DefaultTask(){
            @Override
            public Object run(){
                if(stepFailed){
                    DDLog.e("Step Failed for initApp");
                    setShouldContinue(false);
                }else if(!isUpdateModeFinal){
                    setPaused(true);
                    getUserSettings(this);
                }
                return null;
            }
        }).addUITask(new DefaultTask(){
            @Override
            public Object run(){
                if(stepFailed){
                    DDLog.e("Step Failed for getUserSettings");
                    setShouldContinue(false);
                }else {
                    DDLog.d("syncLeads");
                    if(!isUpdateModeFinal) {
                        // syncLeads is called without pausing, so the chain does not wait for it.
                        WelreTorApplication.getInstance().syncLeads();
                    }
                }
                return null;
            }
        }).addTask(new DefaultTask(){
            @Override
            public Object run(){
                if(stepFailed){
                    DDLog.d("Step Failed for syncLeads");
                    setShouldContinue(false);
                }else {
                    DDLog.d("SupportAppHelper");
                    new SupportAppHelper(activity.getApplicationContext());
                    mMetricSessionHandler.startSession();
                }
                return null;
            }
        }).addUITask(new DefaultTask(){
            @Override
            public Object run(){
                if(stepFailed){
                    DDLog.d("Step Failed for SupportAppHelper");
                    setShouldContinue(false);
                }else {
                    // The task is stored so the ConfigAndAssetsDownloader callbacks, which receive
                    // no task, can unpause it.
                    downloadTask = this;
                    setPaused(true);
                    downloadConfig();
                }
                return null;
            }
        }).addUITask(new DefaultTask() {
            @Override
            public Object run() {
                if(stepFailed){
                    DDLog.d("Step Failed for downloadConfig");
                    setShouldContinue(false);
                }else if  (!isUpdateModeFinal) {
                    // Push registration does not pause the task, so its network result arrives
                    // while the chain moves on.
                    registerForPushNotification();
                }
                return null;
            }
        }).addUITask(new DefaultTask() {
            @Override
            public Object run() {
                if(stepFailed){
                    DDLog.e("Step Failed for registerForPushNotification");
                    setShouldContinue(false);
                }else {
                    setPaused(true);
                    fetchDataDump(this);
                }
                return null;
            }
        }).addUITask(new DefaultTask() {
            @Override
            public Object run() {
                if(stepFailed){
                    DDLog.d("Step Failed for fetchDataDump");
                    setShouldContinue(false);
                }else {
                    // A new receiver is built per run, with a Handler on the thread running this
                    // UI task, so results are delivered there.
                    mBundleDataResultReceiver = new CResultReceiver(new Handler());
                    mBundleDataResultReceiver.setReceiver(DataManager.this);
                    setPaused(true);
                    fetchBundleData(this);
                }
                return null;
            }
        }).run();
    }

    /**
     * Same recovery as the activity's onError: clear event data, reopen onboarding, finish.
     */
    public void onError() {
        WelreTorApplication.getInstance().clearEventData(true);
        activity.startActivity(OnboardingFlowActivity.createIntent(activity));
        activity.finish();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Result codes 2 and 3 mean the bundle data request has finished
        switch (resultCode) {
            case 2:
            case 3:
                mBundleDataResultReceiver = null;
                // Any other result code is ignored, leaving the task paused until a finishing code
                // arrives.
                downloadTask.setPaused(false);
                break;
        }
    }

    @Override
    public void onConfigDownloadSuccess() {
        DDLog.d("onConfigDownloadSuccess");
        Context applicationContext = activity.getApplicationContext();
        Intent agendaAlarmService;
        // The agenda alarm service is told to create alarms if session notifications are enabled
        // in cloud config, or to cancel them otherwise.
        if (CloudConfigFileManager.isSettingEnabled(applicationContext, CloudConfigSetting.SESSION_NOTIFICATIONS_ENABLED)) {
            agendaAlarmService = AgendaAlarmService.createIntent(applicationContext, "CREATE");
        } else {
            agendaAlarmService = AgendaAlarmService.createIntent(applicationContext, "CANCEL");
        }
        AgendaAlarmService.enqueueWork(activity, agendaAlarmService);
        if(progressListener != null) {
            progressListener.setProgress(ProgressStep.ASSET_DOWNLOAD_COMPLETE);
        }
        // The task is unpaused even when no listener is attached, so the chain never depends on
        // the UI being present.
        downloadTask.setPaused(false);
    }

    @Override
    public void onConfigDownloadProgress(int progress) {
        if(progressListener != null){
            // The config download fills half the range above the LINK_USER_COMPLETE mark. For
            // example, progress 35 adds 17, because int division drops the remainder, and progress
            // 100 adds 50.
            progressListener.setProgress(ProgressStep.LINK_USER_COMPLETE.getProgress() + progress / 2);
        }
    }

    @Override
    public void onConfigDownloadError() {
        DDLog.d("onConfigDownloadError");
        // An error still reports ASSET_DOWNLOAD_COMPLETE and unpauses without setting stepFailed.
        // The chain therefore continues to push registration and the data dumps.
        if(progressListener != null) {
            progressListener.setProgress(ProgressStep.ASSET_DOWNLOAD_COMPLETE);
        }
        downloadTask.setPaused(false);
    }

    protected void cleanData(final DefaultTask task) {
        OldEventPlumber cleaner = new OldEventPlumber(activity, new OldEventPlumber.EventCleanerListener() {
            @Override
            public void onCleaningComplete() {
                // If the activity is finishing, nothing runs and the task stays paused.
                if (!activity.isFinishing()) {
                    // The progress update and the unpause are both posted to the UI thread, in
                    // that order.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressListener != null) {
                                progressListener.setProgress(ProgressStep.OLD_CLEANUP_COMPLETE);
                            }
                            task.setPaused(false);
                        }
                    });
                }
            }
        });
        cleaner.clean();
    }

    private void linkUser(final DefaultTask task) {
        DDLog.d("linkUser");
        if (currentEvent == null || StringUtils.isEmpty(currentEvent.getId())) {
            // A missing event or empty id sends the user to onboarding without unpausing the task,
            // so the chain halts here.
            onError();
        } else {
            ServerApi.linkUser(currentEvent.getId(), new NetworkRequestFabIndicatorCallback<List<User>>((AppCompatActivity)activity) {
                @Override
                public void onResult(ApiResponse<List<User>> response) {
                    mMetricSessionHandler.endSession(false);
                    // Only the first user in the response is used, for the token, login and
                    // profile-setup flag.
                    User user = response.getValue().get(0);
                    String passwordToken = user.getPasswordToken();
                    // The clear runs before the new current event and password token are stored,
                    // so those values come after it.
                    StateManager.clearSharedPref(activity, true);
                    StateManager.setCurrentEvent(activity, currentEvent);
                    StateManager.keepPasswordToken(activity, passwordToken);
                    WelreTorApplication.getInstance().setLoggedIn(user, user.getPasswordToken());
                    StateManager.setUserProfileSetup(activity,user.isProfileSetup());
                    task.setPaused(false);
                }

                @Override
                public void onError(ResponseException e) {
                    DDLog.e("Problems linking user", e);
                    // The flag is set before the unpause, so the next task already sees the
                    // failure when it runs.
                    stepFailed = true;
                    if(progressListener != null) {
                        progressListener.onError(e);
                    }
                    task.setPaused(false);
                    task.setError(e);
                }
            });
        }
    }

    protected void initApp() {
        WelreTorApplication app = (WelreTorApplication) activity.getApplication();
        // The event-changed flag is true only for the duration of initialize().
        app.setEventChanged(true);
        app.initialize();
        app.setEventChanged(false);
    }

    private void getUserSettings(final DefaultTask task) {
        DDLog.d("getUserSettings");
        ServerApi.getCurrentUserSettings(new NetworkRequestFabIndicatorCallback<CurrentUserSettings>((AppCompatActivity)activity) {
            @Override
            public void onResult(ApiResponse<CurrentUserSettings> response) {
                StateManager.keepUserSettings(activity, response.getValue());
                if(progressListener != null) {
                    // LINK_USER_COMPLETE is reported here, after settings are stored, not in
                    // linkUser.
                    progressListener.setProgress(ProgressStep.LINK_USER_COMPLETE);
                }
                task.setPaused(false);
            }

            @Override
            public void onError(ResponseException e) {
                DDLog.e("Problems with getUserSettings", e);
                stepFailed = true;
                if(progressListener != null) {
                    progressListener.onError(e);
                }
                task.setError(e);
                task.setPaused(false);
            }
        });
    }

    private void downloadConfig() {
        DDLog.d("downloadConfig");
        // When no download is needed, the success path is called directly. The stored task is then
        // unpaused the same way as after a real download.
        if (ConfigAndAssetsDownloader.shouldDownloadConfig(activity)) {
            ConfigAndAssetsDownloader.downloadConfig((AppCompatActivity)activity, this);
            // Alarms are cancelled while the config downloads. onConfigDownloadSuccess later
            // enqueues CREATE or CANCEL based on the new settings.
            AgendaAlarmService.enqueueWork(activity, AgendaAlarmService.createIntent(activity, "CANCEL"));
        } else {
            onConfigDownloadSuccess();
        }
    }

    private void fetchDataDump(final DefaultTask task) {
        DDLog.d("fetchDataDump");
        // A finishing activity skips the fetch, and the task is unpaused so the chain goes on.
        if (activity.isFinishing()) {
            task.setPaused(false);
        } else {
            DataDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
                @Override
                public void onSuccess(Bundle resultData) {
                    DDLog.d("onSuccess:fetchDataDump");
                    // The user dump starts only after the data dump succeeds. COMPLETE is reported
                    // only after both succeed.
                    UserDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
                        @Override
                        public void onSuccess(Bundle resultData) {
                            DDLog.d("onSuccess:fetchDump");
                            trackEventSelectionMetric();
                            BeaconService.start(activity.getApplicationContext());
                            // These two fetches take no callback, so the task is unpaused without
                            // waiting for them.
                            UsersInAppFetcher.fetchDump();
                            ExhibitorDataDumpFetcher.fetchDump();
                            Intent intent = AgendaAlarmService.createIntent(activity.getApplicationContext(), "CREATE");
                            AgendaAlarmService.enqueueWork(activity, intent);
                            if (progressListener != null) {
                                progressListener.setProgress(ProgressStep.COMPLETE);
                            }
                            task.setPaused(false);
                        }

                        @Override
                        public void onRunning() {

                        }

                        @Override
                        public void onError(Bundle resultData) {
                            DDLog.d("onError");
                            // Both error levels set stepFailed, report a null exception, store a
                            // generic error and unpause. They show different toast messages.
                            stepFailed = true;
                            if (progressListener != null) {
                                progressListener.onError(null);
                            }
                            task.setError(new Exception("fetchDump error"));
                            task.setPaused(false);
                            Toast.makeText(activity, R.string.error_downloading_user_data, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onRunning() {

                }

                @Override
                public void onError(Bundle resultData) {
                    stepFailed = true;
                    task.setError(new Exception("fetchDump error"));
                    task.setPaused(false);
                    if (progressListener != null) {
                        progressListener.onError(null);
                    }
                    Toast.makeText(activity, R.string.error_downloading_data, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void fetchBundleData(final DefaultTask task) {
        DDLog.d("fetchBundleData");
        if (activity.isFinishing()) {
            task.setPaused(false);
        } else {
            // Completion arrives through onReceiveResult on mBundleDataResultReceiver. That method
            // unpauses downloadTask, not the task passed here.
            ServerApi.getAppInfoV2(StateManager.getBundleId(activity), mBundleDataResultReceiver);
        }
    }

    private void unregisterForPushNotifications(final DefaultTask task) {
        ServerApi.unregisterPush(StateManager.getPushRegistrationId(activity), new BasicNetworkRequestErrorHandlerCallback<Boolean>() {
            @Override
            public void onResult(@NotNull ApiResponse<Boolean> response) {
                // Success and error both unpause, so this step cannot set stepFailed.
                task.setPaused(false);
            }

            @Override
            public void onError(@NotNull ResponseException e) {
                task.setPaused(false);
            }
        });
    }

    private void registerForPushNotification(){
        DDLog.d("registerForPushNotification");
        if(FcmUtil.INSTANCE.checkPlayServices(activity)){
            // Registration is attempted only when Play Services are available and no registration
            // id is stored. The id is saved only after a successful server response, so later runs
            // skip this.
            if(StringUtils.isEmpty(StateManager.getPushRegistrationId(activity.getApplicationContext()))){
                FcmUtil.INSTANCE.getToken(token -> {
                    // A null token skips the server call without any error report.
                    if(token != null) {
                        ServerApi.pushRegistration(token, new NetworkRequestCallBack<Boolean>() {
                            @Override
                            protected void handleResponse(ApiResponse<Boolean> response) {
                                if (response.isSuccess()) {
                                    DDLog.i("DataManager", "Registration is " + response.getValue());
                                    StateManager.storePushRegistrationId(activity.getApplicationContext(), token);
                                } else {
                                    DDLog.i("DataManager", "Registration was not successful");
                                }
                            }
                        });
                    }
                    return null;
                });
            }
        }
    }

    private void trackEventSelectionMetric() {
        // The initial-login flag is read from the login-flow tracker and sent as metadata on the
        // checkpoint metric.
        boolean initialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(activity.getApplicationContext()).getInitialLogin();
        MetricBuilder.create().setMetricType("checkpoint")
                .setIdentifier("eventPickerLoginSuccess")
                .addMetadata("InitialLogin",initialLogin)
                .track();
    }
    /**
     * The activity implements this. Progress arrives either as a named ProgressStep or as a raw
     * float, and onError may receive null.
     */
    public interface ProgressListener {
        public void setProgress(float progress);
        public void setProgress(ProgressStep progressStep);
        public void onError(Exception ex);
    }
}
