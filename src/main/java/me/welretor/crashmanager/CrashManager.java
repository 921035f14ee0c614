/*
 * Sends caught exceptions to a crash-reporting backend, and Sentry is the only backend wired in.
 * The static currentCrashSystem is shared by init and logException: init stores the chosen system
 * and then runs the Sentry setup as a Tasker task. That task reads the DSN from the application
 * object, initialises Sentry and installs a capture listener. The listener tags every event with
 * build, device, OS, package, core API URL and, when someone is logged in, the user id.
 * logException works before init is called because the field already defaults to SENTRY.
 */
package me.welretor.crashmanager;

import android.content.Context;
import android.os.Build;

import com.joshdholtz.sentry.Sentry;
import com.mastertechsoftware.tasker.DefaultTask;
import com.mastertechsoftware.tasker.Tasker;

import java.util.HashMap;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class CrashManager {
    
    /**
     * Only SENTRY exists, so every switch over this enum has a single case and any other value
     * would do nothing.
     */
    public enum CRASH_SYSTEM {
        SENTRY
    }
    
    /**
     * Tag keys and fixed tag values that the capture listener puts on each event, for example
     * Platform=Android and Environment=Production.
     */
    public static final String BUILD_VERSION = "Build-Version";
    public static final String DEVICE_MODEL = "Device-model";
    public static final String OS_VERSION = "OS-version";
    public static final String PLATFORM = "Platform";
    public static final String ANDROID = "Android";
    public static final String ENVIRONMENT = "Environment";
    public static final String PRODUCTION = "Production";
    public static final String DEBUG = "Debug";
    public static final String BUNDLE_IDENTIFIER = "BundleIdentifier";
    public static final String COREAPI = "CoreAPI";
    
    /**
     * Static, so every CrashManager instance and the static logException see the same value; the
     * last init call wins.
     */
    private static CRASH_SYSTEM currentCrashSystem = CRASH_SYSTEM.SENTRY;
    
    public CrashManager() {
    }
    
    public static CRASH_SYSTEM getCurrentCrashSystem() {
        return currentCrashSystem;
    }
    
    /**
     * Reports at WARNING level and swallows anything Sentry throws, so reporting an error can
     * never raise a new one in the caller.
     */
    public static void logException(Throwable e) {
        switch (currentCrashSystem) {
            case SENTRY:
                try {
                    Sentry.captureException(e, Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
                } catch (Exception ex) {}
                break;
        }
    }
    
    /**
     * The choice is stored before setup, so logException already switches on it while the setup
     * task is still pending.
     */
    public void init(Context context, CRASH_SYSTEM crashSystem) {
        currentCrashSystem = crashSystem;
        switch (currentCrashSystem) {
            case SENTRY:
                setupSentry(context);
                break;
        }
    }
    
    /**
     * Builds a Tasker chain holding this one task and runs it; the task's return value is always
     * null.
     */
    private void setupSentry(Context context) {
        Tasker.create()
                .addTask(new DefaultTask() {
                    @Override
                    public Object run() {
                        String DSN;
                        // The DSN comes from the application object. A context whose application
                        // context is not a WelreTorApplication fails here with
                        // ClassCastException.
                        if(context instanceof WelreTorApplication) {
                            DSN = ((WelreTorApplication)context).getSentryDSN();
                        } else {
                            DSN = ((WelreTorApplication)context.getApplicationContext()).getSentryDSN();
                        }
                        // With a null or empty DSN, Sentry is neither initialised nor given the
                        // listener, and only an error line is logged.
                        if (StringUtils.isNotEmpty(DSN)) {
                            Sentry.init(context, DSN);
                            
                            Sentry.setCaptureListener(new Sentry.SentryEventCaptureListener() {

                                // Called for each event before it is sent; the tag map is rebuilt
                                // every time, so the API URL and login state are read at capture
                                // time.
                                @Override
                                public Sentry.SentryEventBuilder beforeCapture(
                                        Sentry.SentryEventBuilder builder) {

                                    //add Sentry-specific labels
                                    Map<String, String> tags = new HashMap<String, String>();
                                    tags.put(BUILD_VERSION, "8.2.2.0");
                                    tags.put(DEVICE_MODEL, Build.DEVICE);
                                    tags.put(OS_VERSION, Build.VERSION.RELEASE);
                                    tags.put(PLATFORM, ANDROID);
                                    tags.put(ENVIRONMENT, PRODUCTION);
                                    tags.put(BUNDLE_IDENTIFIER, context.getPackageName());

                                    // The CoreAPI tag is added only when both the provider and its
                                    // service info are non-null; otherwise the event is sent
                                    // without it.
                                    ServiceProvider api = ServerApi.getProvider();
                                    if (null != api) {

                                        ServiceInfo serviceInfo = api.getServiceInfo();
                                        if (null != serviceInfo) {
                                            tags.put(COREAPI, serviceInfo.getApiV2Url());
                                        }
                                    }

                                    builder.setTags(tags);
                                    // Same literal as the Build-Version tag above, so the two must
                                    // be changed together.
                                    builder.setRelease("8.2.2.0");
                                    
                                    // The user map is attached only for a logged-in user and
                                    // carries just the id.
                                    if (StateManager.isLoggedIn(context)) {
                                        Map<String, String> user = new HashMap<String, String>();
                                        user.put("id", StateManager.getUserId(context));
                                        builder.setUser(user);
                                    }
                                    return builder;
                                }
                            });
                        } else {
                            DDLog.e("DSN not found for Sentry Logging");
                        }
                        return null;
                    }
                }).run();
    }
    
}
