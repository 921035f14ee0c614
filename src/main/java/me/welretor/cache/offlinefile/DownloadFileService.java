/*
 * Reads pending offline files from FileDownloadDAO and hands each to the system DownloadManager,
 * Wi-Fi only and hidden from the Downloads UI. Each returned download id is stored back through
 * the DAO. Work is enqueued by startFileDownloadService and runs in onHandleWork, which returns
 * early when no event is configured. The volatile mStopJob flag is set when the system stops the
 * job or an EventSelectedEvent reports a changed event, and it ends the loop before the next file.
 * The service is registered on the EventBus between onCreate and onDestroy so it receives that
 * event.
 */
package me.welretor.cache.offlinefile;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Pair;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.events.EventSelectedEvent;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;
import me.welretor.util.proxyhelper.ProxyHelper;

import org.apache.commons.lang3.repacked.StringUtils;

public class DownloadFileService extends JobIntentService {

    /**
     * JobIntentService expects the same job id for every enqueue of this class.
     */
    private static final int JOB_ID = R.id.job_id_download_file_service;
    private static final String LOG_TAG = LogUtils.getTag(DownloadFileService.class);

    @Inject ProxyHelper mProxyHelper;

    private DownloadManager mDownloadManager;
    private FileDownloadDAO mFileDownloadDAO;
    /**
     * Volatile because it is written by the stop and event callbacks and read by the worker loop
     * in startFileDownloadManager.
     */
    private volatile boolean mStopJob;

    public static void startFileDownloadService(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), DownloadFileService.class);
        JobIntentService.enqueueWork(context, DownloadFileService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if(EventConfigManager.getInstance(this).getEventConfig() == null) {
            DDLog.e("User has not selected an event inside DownloadFileService. Returning... ");
            return;
        }

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        mFileDownloadDAO = new FileDownloadDAO(this);
        List<FileDownloadDTO> filesToDownload = mFileDownloadDAO.fetchFileToDownload();
        // Injection must happen before startFileDownloadManager, which uses mProxyHelper.
        WelreTorApplication.getInstance().appComponent().inject(this);
        startFileDownloadManager(filesToDownload);
    }

    @Override
    public boolean onStopCurrentWork() {
        //Indicates that JobIntentService has been stopped
        mStopJob = true;
        // Returning true asks JobIntentService to reschedule the remaining work.
        return true;
    }

    private void startFileDownloadManager(List<FileDownloadDTO> fileDownloadDTOList) {
        Uri uri;
        for (FileDownloadDTO fileDownloadDTO : fileDownloadDTOList) {

            //If we are not logged in or the job was stopped, then we stop here
            if (!StateManager.isLoggedIn(this) || mStopJob) {
                break;
            }

            //Don't do anything if we don't have a valid URL
            if (fileDownloadDTO.url == null || !StringUtils.startsWithAny(fileDownloadDTO.url, "https", "http")) {
                continue;
            }

            // The prefix check runs on the raw URL, but the URI is parsed from the trimmed one.
            uri = Uri.parse(fileDownloadDTO.url.trim());
            DownloadManager.Request fileDownloadRequest = new DownloadManager.Request(uri);

            // Only URLs the ProxyHelper flags get its authorization header attached to the
            // request.
            if(mProxyHelper.doesUrlRequireAuthorization(uri)) {
				Pair<String, String> authKeyValue = mProxyHelper.getAuthorizationHeader();
				fileDownloadRequest.addRequestHeader(authKeyValue.first, authKeyValue.second);
			}

            fileDownloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            fileDownloadRequest.setTitle(fileDownloadDTO.name);
            fileDownloadRequest.setDescription(getString(R.string.offline_files_notification_header));
            fileDownloadRequest.setVisibleInDownloadsUi(false);
            // The file lands in the app's external files dir inside the download folder and is
            // named by its id, e.g. a file with id 42 becomes <folder>/42.
            fileDownloadRequest.setDestinationInExternalFilesDir(this, null, File.separator + DownloadFileUtils.getDownloadFolderName(this) + File.separator + fileDownloadDTO.id);

            long downloadRefId = mDownloadManager.enqueue(fileDownloadRequest);

            // If storing the download id fails after a stop was requested, the loop ends quietly;
            // otherwise the exception propagates out of onHandleWork.
            try {
                mFileDownloadDAO.updateFileDBState(fileDownloadDTO.id, downloadRefId, fileDownloadDTO.type, false);
            } catch (Exception e) {
                if(!mStopJob) {
                    throw e;
                }
                break;
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(EventSelectedEvent event){
        // Only an actual event change stops the job; the loop sees the flag before the next file.
        if(event.getHasEventChanged()) {
            mStopJob = true;
        }
    }

}
