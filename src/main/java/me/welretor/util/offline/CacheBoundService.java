/*
 * Uploads the leads waiting in the local queue one at a time. onHandleWork takes the queue helper
 * and connectivity manager from the application, then executeNext peeks the pending lead with the
 * earliest retry time, sleeps until that time if needed and hands it to syncLead, which marks the
 * row as syncing and runs a LeadTask with this service as callback. The shared isRunning flag is
 * set before each task, cleared by onSuccess and by the retry branch of onTaskFailed, and left set
 * after a no-network failure. The loop moves to another lead only if isRunning is already false
 * when it checks again. On no network it watches connectivity and enqueues itself again once
 * connected.
 */
package me.welretor.util.offline;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import de.greenrobot.event.EventBus;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.services.ResponseException;
import me.welretor.events.ApiSyncEvent;
import me.welretor.events.ApiSyncStatus;
import me.welretor.model.Lead;
import me.welretor.util.DDLog;

public class CacheBoundService extends JobIntentService implements TaskCallback {
    private static final String TAG = "CacheBoundService";
    /**
     * One minute in milliseconds (60000), the base unit of the retry backoff.
     */
    private static final long ONE_MIN = 1000 * 60;
    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = R.id.job_id_cache_bound_service;
    /**
     * The message what value the handler is registered under; handleMessage acts only on messages
     * with this value.
     */
    public static final int HANDLER_KEY = 102;
    private LeadTaskQueueHelper leadTaskQueue;


    private NetworkConnectivityManager connectivityManager;
    private Handler handler;

    /**
     * True while a LeadTask is in flight or after a no-network failure; executeNext neither starts
     * nor continues its loop while it is set.
     */
    private boolean isRunning;

    /**
     * True only while executeNext is blocked in Thread.sleep waiting for a lead's retry time.
     */
    private boolean isSleeping = false;

    public boolean isSleeping()
    {
        return isSleeping;
    }

    public void setSleeping( boolean sleeping)
    {
        isSleeping = sleeping;
    }

    /**
     * Called by the queue helper after writes and by the network handler after connectivity
     * returns; repeated calls share the one job id.
     */
    public static void enqueueWork(@NonNull Context context, Intent work) {
        enqueueWork(context, CacheBoundService.class, R.id.job_id_cache_bound_service, work);
    }

    /**
     * The result is cast to a list whose first element is the server's copy. The cached lead's
     * temp id is copied onto it so the row can still be matched by lead_temp_id. Saving it with
     * shouldSync true makes the queue enqueue this service again.
     */
    @Override
    public void onSuccess(Object result, Object cacheObj) {
        Lead cacheLead = (Lead) cacheObj;
        List<Lead> leadsFromServer = (List<Lead>) result;
        Lead lead = leadsFromServer.get(0);
        lead.setSynced(true);
        lead.setTempId(cacheLead.getTempId());
        updateLeadInDb(lead, true);
        // Rewrites the still-unsynced row matched by temp id with the server values, which are
        // marked synced, so peek no longer returns it.
        leadTaskQueue.remove(lead);
        isRunning = false;

    }

    @Override
    public void onTaskFailed(Exception ex, Object cacheObj) {
        Lead lead = (Lead) cacheObj;
        // Error code 1000 is handled as no network. isRunning stays true so the loop stops,
        // and the row is saved with shouldSync false so saving it does not enqueue the service
        // again. Any other failure, or none given, takes the retry path below.
        if (ex instanceof ResponseException && ((ResponseException) ex).getErrorCode() == ResponseException.NO_NETWORK) {
            isRunning = true;
            startMonitoringNetwork();
            EventBus.getDefault().postSticky(new ApiSyncEvent(ApiSyncStatus.NO_NETWORK));
            lead.setSynced(false);
            lead.setSyncing(false);
            //We want to persist it in the database to try later.
            updateLeadInDb(lead, false);

        } else {
            // Example: the first failure sets the retry count to 1, so the next try is due in 2
            // minutes; the third is due in 8; from the sixth on, in 30.
            isRunning = false;

            lead.setNumberOFRetries(lead.getNumberOFRetries() + 1);
            lead.setTryNextStamp(System.currentTimeMillis() + gettryNextTime(lead.getNumberOFRetries()));
            lead.setSynced(false);
            lead.setSyncing(false);
            updateLeadInDb(lead, true);

        }

    }



    /**
     * The intent's contents are not read; each run refetches the shared queue and connectivity
     * manager and drains the queue.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {


        leadTaskQueue = WelreTorApplication.getInstance().provideLeadTaskQueue();
        connectivityManager = WelreTorApplication.getInstance().getConnectivityManager();

        executeNext();


    }

    private void executeNext() {


        // Nothing runs when logged out, or while this instance still has a task in flight or is
        // waiting for the network.
        if (StateManager.isLoggedIn(WelreTorApplication.getInstance()) && !isRunning) {
            Lead lead = leadTaskQueue.peek();
            while (lead != null && !isRunning) {
                // A lead that is not yet due is slept on for the remaining milliseconds. Math.max
                // keeps the value from going negative if the stamp passes between the check and
                // the sleep. An interrupted sleep still syncs the lead.
                if (lead.getTryNextStamp() <= System.currentTimeMillis())
                    syncLead(lead);
                else {
                    try {
                        isSleeping = true;
                        Thread.sleep(Math.max(0, lead.getTryNextStamp() - System.currentTimeMillis()));
                        isSleeping = false;
                        syncLead(lead);

                    } catch (InterruptedException e) {

                        isSleeping = false;
                        DDLog.e(TAG, e.getLocalizedMessage(), e);
                        syncLead(lead);
                    }
                }
                // peek skips rows marked syncing, so the lead just handed over is not picked up
                // again unless its row was reset.
                lead = leadTaskQueue.peek();
            }
            // Only an empty queue reports NOTHING_TO_SYNC; a loop stopped by isRunning posts
            // nothing.
            if (lead == null)
                EventBus.getDefault().post(new ApiSyncEvent(ApiSyncStatus.NOTHING_TO_SYNC));
        }
    }

    /**
     * Removing the sticky event clears any earlier sticky NO_NETWORK status. The row is saved as
     * syncing with shouldSync true before the task starts, so peek excludes it while it runs.
     */
    private void syncLead(Lead lead) {
        EventBus.getDefault().post(new ApiSyncEvent(ApiSyncStatus.SYNCING));
        EventBus.getDefault().removeStickyEvent(ApiSyncEvent.class);
        LeadTask leadTask = new LeadTask(lead);
        lead.setSynced(false);
        lead.setSyncing(true);
        updateLeadInDb(lead, true);
        isRunning = true;
        leadTask.execute(this);
    }

    /**
     * Doubles from one minute: 2^n minutes up to 32 minutes at n = 5, then a flat 30 minutes for
     * any count above 5.
     */
    private long gettryNextTime(int tryCount) {
        if (tryCount > 5)
            return ONE_MIN * 30;
        return (long) (ONE_MIN * Math.pow(2, tryCount));
    }


    /**
     * The handler is created once and reused. Both branches register it and start listening again,
     * because it is unregistered each time the network returns.
     */
    private void startMonitoringNetwork() {
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    boolean retVal = false;
                    if (msg.what == HANDLER_KEY) {
                        retVal = true;

                        // Unregistering first means later connectivity messages do not enqueue the
                        // work again.
                        if (connectivityManager.getNetworkState() == NetworkConnectivityManager.State.CONNECTED) {
                            connectivityManager.unregisterHandler(handler);
                            DDLog.i("Offline", "network connected");
                            enqueueWork(WelreTorApplication.getInstance(), new Intent());
                        }
                    }
                    return retVal;

                }
            });

            connectivityManager.registerHandler(handler, HANDLER_KEY);
            connectivityManager.startListening(WelreTorApplication.getInstance());
        } else {
            connectivityManager.registerHandler(handler, HANDLER_KEY);
            connectivityManager.startListening(WelreTorApplication.getInstance());
        }
    }


    /**
     * Runs the write on an AsyncTask, so it finishes after this method returns. shouldSync decides
     * whether the queue enqueues this service after the write.
     */
    private void updateLeadInDb(Lead lead, boolean shouldSync) {
        LeadContentProviderAction leadContentProviderAction = new LeadContentProviderAction(getApplication(), LeadContentProviderAction.LeadContentProviderActionOperations.UPDATE);
        leadContentProviderAction.setShouldSync(shouldSync);
        leadContentProviderAction.execute(lead);
    }


}
