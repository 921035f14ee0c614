/*
 * Keeps the selected event's configuration and asset package current. shouldDownloadConfig decides
 * whether a refresh is due, and downloadConfig fetches the config. On success,
 * handleAppConfigDownloadSuccess saves the config, rebuilds the grid into tab order, schedules the
 * React bundle download and stores the colors. It also queues the zip download when assets are
 * missing or their URL changed. Progress and results reach the caller's
 * ConfigAndAssetsDownloadListener directly or through DownloadReceiver, and each step reads and
 * writes shared flags and dates through StateManager.
 */
package me.welretor.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.MicroApps;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestFabIndicatorCallback;
import me.welretor.api.network.auth.IdentityCredentialStore;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.api.services.ResponseException;
import me.welretor.bottombar.TabConfig;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.fcm.FcmUtil;
import me.welretor.model.Admin;
import me.welretor.model.Colors;
import me.welretor.model.Grid;
import me.welretor.model.MicroAppsProperty;
import me.welretor.model.Url;
import me.welretor.module.ProxyModule;
import me.welretor.reactsdk.DDReactDownloadService;
import me.welretor.reactsdk.ReactUtils;
import me.welretor.ui.onboarding.OnboardingFlowActivity;

import org.apache.commons.lang3.repacked.StringUtils;

public class ConfigAndAssetsDownloader {

    public static final String DD_ACTIVITY_FEED = "dd://activityfeed/";
    private static final String DD_NOTIFICATIONS = "dd://notifications/";
    private static final String DD_MORE = "dd://more/";
    /**
     * Thirty minutes, 1000 * 60 * 30 = 1,800,000 ms, the age after which isConfigOld reports the
     * saved config as stale.
     */
    private static final long OLD_CONFIG_MILLISECONDS = 1000 * 60 * 30;
    private static final long OLD_CONFIG_MILLISECONDS_DEBUG = 1000 * 60 * 1;
    /**
     * Target indexes in the grid list after arrangeGridItems: activity feed first, notifications
     * second, More at index 4 when the list is long enough.
     */
    private static final int ACTIVITY_MENU_POSITION = 0;
    private static final int NOTIFICATION_POSITION = 1;
    private static final int MORE_MENU_POSITION = 4;

    public static void downloadConfig(final AppCompatActivity context, final ConfigAndAssetsDownloadListener listener) {

        // The event captured here, not the downloaded one, is the one later passed to
        // setConfigDownloadedAt.
        final Admin event = EventConfigManager.getInstance(context).getEventConfig();

        ServerApi.getAppConfigV2(event.getId(), new NetworkRequestFabIndicatorCallback<List<Admin>>(context) {
            @Override
            public void onResult(ApiResponse<List<Admin>> result) {
                handleAppConfigDownloadSuccess(result, context, event, listener);
            }

            @Override
            public void onError(ResponseException error) {
                DDLog.e("Problems Downloading Config", error);
                // On a request error nothing is saved; the error is logged and the listener gets
                // an error.
                listener.onConfigDownloadError();
            }
        });
    }

    public static boolean shouldDownloadConfig(final Context context) {
        boolean shouldDownload = false;
        // Without a network service no download is attempted, whatever the stored state.
        if (!WelreTorApplication.getInstance().checkNetworkService()) {
            return false;
        }
        Admin selectedEvent = EventConfigManager.getInstance(context).getEventConfig();
        // No selected event, or one with a blank id, leaves the result false.
        if (selectedEvent != null && !StringUtils.isBlank(selectedEvent.getId())) {
            if (selectedEvent.getConfiguration() == null) {
                shouldDownload = true;
            } else if ((!StateManager.isConfigDownloaded(context) || !StateManager.isAssetsDownloaded(context) || isAppUpdated(context) || isConfigOld(context, selectedEvent))) {
                shouldDownload = true;
            } else {
                // Otherwise a refresh happens only when the event's updated time is later than the
                // saved config date; an equal time does not count.
                if (selectedEvent.getUpdated().getTime() > StateManager.getUpdatedConfigDate(context).getTime()) {
                    shouldDownload = true;
                }
            }
        }
        return shouldDownload;
    }

    private static void handleAppConfigDownloadSuccess(ApiResponse<List<Admin>> response, Context context, Admin event, ConfigAndAssetsDownloadListener configAndAssetsDownloadListener) {
        List<Admin> result = response.getValue();
        // The running app version is stored first, so it is recorded even when the server returns
        // an empty list.
        StateManager.updateAppVersion(context, FcmUtil.INSTANCE.getAppVersion(context));
        if (result != null && !result.isEmpty()) {
            StateManager.setSyncTime(context, OnboardingFlowActivity.class.getSimpleName() + result.get(0).getId());
            // If the stored config date is at least the server's updated time and assets are
            // present, success is reported with nothing saved. Example: stored 10:00, server
            // 09:59, assets downloaded, early return.
            if (StateManager.getUpdatedConfigDate(context).getTime() >= result.get(0).getUpdated().getTime() && StateManager.isAssetsDownloaded(context)) {
                configAndAssetsDownloadListener.onConfigDownloadSuccess();
                return;
            }
            StateManager.setConfigDownloadedAt(context, event);
            Admin newEventAdmin = result.get(0);
            // The grid is rearranged before saving, so the saved config already holds the tab
            // order.
            arrangeGridItems(context, newEventAdmin);
            boolean isSaved = saveConfig(context, newEventAdmin);
            // The config flag mirrors the save result, and the updated date is stored only on
            // success, so after a failed save the older date stays and the date check in
            // shouldDownloadConfig can still trigger.
            StateManager.setConfigDownloaded(context, isSaved);
            downloadReactTask(context);
            // A config without a configuration section stores null colors.
            keepColors(context, newEventAdmin.getConfiguration() == null ? null : newEventAdmin.getConfiguration().getColors());
            if (isSaved) {
                StateManager.setUpdatedConfigDate(context, result.get(0).getUpdated());
            }
            String assetUrl = newEventAdmin.getAssetPackageUrl();
            if (shouldDownloadAssets(context, assetUrl)) {
                downloadAssetsZip(context, assetUrl, configAndAssetsDownloadListener);
            } else {
                configAndAssetsDownloadListener.onConfigDownloadSuccess();
            }
        } else {
            // A null or empty list counts as an error: a toast is shown and the listener gets an
            // error.
            Toast.makeText(context, context.getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
            configAndAssetsDownloadListener.onConfigDownloadError();
        }
    }

    private static void arrangeGridItems(Context context, Admin event) {
        if(event.getConfiguration() != null) {
            List<Grid> gridList = event.getConfiguration().getGrid();
            // Any "by WelreTor" item is removed before the tab items are inserted, so it never
            // takes one of the fixed positions.
            removeAboutGrid(context, gridList);
            Grid activityFeed = null;
            // Only the first activity feed item is used; it is removed here and re-inserted at the
            // front with a fixed icon and title.
            for (Grid grid : gridList) {
                if(grid.getMicroAppsProperty().getMicroApps().equals(MicroApps.ACTIVITYFEED)) {
                    activityFeed = grid;
                    break;
                }
            }
            if(activityFeed != null) {
                gridList.remove(activityFeed);
            } else {
                activityFeed = new Grid();
                Url url = new Url();
                url.setAndroid(DD_ACTIVITY_FEED);
                activityFeed.setUrl(url);
            }
            Resources resources = context.getResources();
            activityFeed.setIcon(null);
            activityFeed.setIconResourceName(resources.getResourceEntryName(R.drawable.activity));
            activityFeed.setIconType(TabConfig.IconType.DD_ICON);
            activityFeed.setTitle(context.getString(R.string.activity));
            gridList.add(ACTIVITY_MENU_POSITION, activityFeed);
            gridList.add(NOTIFICATION_POSITION, createNotification(context));
            // Example: [A, B, C] becomes [Feed, Notifications, A, B, C]; size 5 is above 4, so
            // More goes in at index 4, giving [Feed, Notifications, A, B, More, C]. With only [A]
            // the list is [Feed, Notifications, A], size 3, and More is appended at the end.
            if(gridList.size() > MORE_MENU_POSITION) {
                gridList.add(MORE_MENU_POSITION, createMoreMenu(context));
            }
            else {
                gridList.add(createMoreMenu(context));
            }
        } else {
            DDLog.e("No configuration for arrangeGridItems");
        }
   }

    /**
     * The flag ends true unless an item matches the "by WelreTor" title, and that item is
     * removed. The break right after the remove keeps the loop from going on over the changed
     * list. An empty list leaves the flag untouched.
     */
    private static void removeAboutGrid(Context context, List<Grid> gridList) {
        for (Grid grid: gridList) {
            if(grid.getTitle().equalsIgnoreCase(context.getString(R.string.app_by_welretor))){
                gridList.remove(grid);
                StateManager.setHideByWelretorSection(context, false);
                break;
            }
            StateManager.setHideByWelretorSection(context, true);
        }
    }

    private static Grid createNotification(Context context){
        Resources resources = context.getResources();
        Grid notificationGrid = new Grid();
        notificationGrid.setTitle(context.getString(R.string.notifications));
        MicroAppsProperty microAppsProperty = new MicroAppsProperty();
        microAppsProperty.setMicroApps(MicroApps.NOTIFICATIONS);
        notificationGrid.setMicroAppsProperty(microAppsProperty);
        notificationGrid.setIconResourceName(resources.getResourceEntryName(R.drawable.notifications));
        notificationGrid.setIconType(TabConfig.IconType.DD_ICON);
        Url url = new Url();
        url.setAndroid(DD_NOTIFICATIONS);
        notificationGrid.setUrl(url);
        return notificationGrid;
    }

    private static Grid createMoreMenu(Context context){
        Resources resources = context.getResources();
        Grid grid = new Grid();
        Url url = new Url();
        url.setAndroid(DD_MORE);
        grid.setUrl(url);
        grid.setIconResourceName(resources.getResourceEntryName(R.drawable.more));
        grid.setTitle(context.getString(R.string.more));
        grid.setIconType(TabConfig.IconType.DD_ICON);
        MicroAppsProperty microAppsProperty = new MicroAppsProperty();
        microAppsProperty.setMicroApps(MicroApps.MORE_MENU);
        grid.setMicroAppsProperty(microAppsProperty);
        return grid;
    }

    private static void keepColors(Context context, List<Colors> color) {
        StateManager.setColors(color, context);
    }

    private static boolean saveConfig(Context context, Admin config) {
        boolean isConfigSaved = CloudConfigFileManager.saveConfigSettingsAndSetFlags(config, context);
        StateManager.setCurrentEvent(context, config);
        return isConfigSaved;
    }

    private static boolean shouldDownloadAssets(Context context, String assetUrl) {
        // Assets are fetched again when they were never downloaded or when the package URL differs
        // from the stored assets URL.
        return !StateManager.isAssetsDownloaded(context) || !StateManager.getAssetsUrl(context).equals(assetUrl);
    }

    private static boolean isConfigOld(Context context, Admin selectedEvent) {
        long oldTime = System.currentTimeMillis() - OLD_CONFIG_MILLISECONDS;
        long timeDownloadedAt = StateManager.getConfigDownloadedAt(context, selectedEvent);
        // Example: downloaded at 12:00 and checked at 12:31, oldTime is 12:01, which is later than
        // 12:00, so the config is old; at 12:29 it is not.
        return oldTime > timeDownloadedAt;
    }

    private static boolean isAppUpdated(Context context) {
        // True only when the installed version is higher than the stored app version.
        return FcmUtil.INSTANCE.getAppVersion(context) > StateManager.getAppVersion(context);
    }

    protected static void downloadAssetsZip(Context context, String assetPackageUrl, ConfigAndAssetsDownloadListener listener) {
        Intent intent = new Intent(context, CloudConfigFileManager.class);
        intent.putExtra("ZIPURL", assetPackageUrl);
        // The Handler is bound to the calling thread's Looper, so results are posted to that
        // thread, and the caller must be on a thread that has one.
        intent.putExtra("CloudConfigReceiver", new DownloadReceiver(new Handler(), assetPackageUrl, listener));
        ProxyModule.ProxyHelperHolder proxyHelperHolder = new ProxyModule.ProxyHelperHolder();
        proxyHelperHolder.initializeProxyHelper(context);
        // The bearer token is attached only when the proxy helper says the asset URL needs
        // authorization.
        if (proxyHelperHolder.getProxyHelper().doesUrlRequireAuthorization(assetPackageUrl)) {
            intent.putExtra("Authorization", getAuthHeaderValue(context));
        }
        CloudConfigFileManager.enqueueWork(context, intent);
    }

    private static void downloadReactTask(Context context) {
        String reactBundleUrl = CloudConfigFileManager.getSetting(context, CloudConfigSetting.REACT_ACTIVITY_CARD_URL);
        // A null or empty setting falls back to the default React cards URL from resources.
        if (reactBundleUrl == null || reactBundleUrl.isEmpty()) {
            reactBundleUrl = context.getString(R.string.default_react_cards_url);
        }
        reactBundleUrl = ReactUtils.configurePluginUrl(context.getResources(), reactBundleUrl);
        // If configurePluginUrl yields a blank URL, no download is scheduled.
        if(StringUtils.isNotBlank(reactBundleUrl)) {
            DDReactDownloadService.scheduleDownload(context, reactBundleUrl);
        }
    }

    private static String getAuthHeaderValue(Context context) {
        IdentityCredentialStore identityCredentialStore = new SharedPrefIdentityCrendentialStore(context);
        DDLog.d("DD", "returning bearer token");
        // The header value is the access token from the shared-preference credential store,
        // prefixed with "Bearer ".
        return "Bearer " + identityCredentialStore.get().getAccessToken();
    }

    /**
     * Receives the asset download progress and result.
     */
    private static class DownloadReceiver extends ResultReceiver {

        private String mAssetsUrl;
        private ConfigAndAssetsDownloadListener mListener;
        /**
         * Set by an error result; a completion result that follows is then ignored, so assets are
         * not marked downloaded after a failed run.
         */
        private boolean mHasError = false;

        public DownloadReceiver(Handler handler, String assetsUrl, ConfigAndAssetsDownloadListener listener) {
            super(handler);
            mAssetsUrl = assetsUrl;
            mListener = listener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Result codes: 1 carries a progress percentage, 2 an error, 3 completion.
            switch (resultCode) {
                case 1:

                    // Progress returns a percentage so we can do a progress bar
                    int progress = resultData.getInt("progress");
                    if(mListener != null) {
                        mListener.onConfigDownloadProgress(progress);
                    }
                    break;
                case 2:
                    Toast.makeText(WelreTorApplication.getInstance(), R.string.error_downloading_assets, Toast.LENGTH_SHORT).show();
                    mHasError = true;
                    if(mListener != null) {
                        mListener.onConfigDownloadError();
                        // The listener is dropped after the error, so it gets at most one final
                        // callback from this receiver.
                        mListener = null;
                    }
                    break;
                case 3:
                    if (!mHasError) {
                        // Marks assets as downloaded together with this receiver's asset URL, then
                        // reports success once and drops the listener.
                        StateManager.setAssetsDownloaded(WelreTorApplication.getInstance(), true, mAssetsUrl);
                        if(mListener != null) {
                            mListener.onConfigDownloadSuccess();
                        }
                        mListener = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Success or error ends a download run; progress is reported only from the asset download.
     */
    public interface ConfigAndAssetsDownloadListener {
        void onConfigDownloadSuccess();
        void onConfigDownloadProgress(int progress);
        void onConfigDownloadError();
    }

}
