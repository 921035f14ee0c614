/*
 * A single injected job queue for API work; WelreTorApplication's instance must exist before it is
 * first injected.
 */
package me.welretor.job;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

import javax.inject.Inject;
import javax.inject.Singleton;

import me.welretor.WelreTorApplication;

/** The app's queue of API jobs (run in the background, retried while the network is down). */
@Singleton
public class ApiJobManager extends JobManager {

    @Inject
    public ApiJobManager() {
        // No consumer thread runs while idle, at most two jobs run at once, and an idle consumer
        // ends after 60 seconds.
        super(new Configuration.Builder(WelreTorApplication.getInstance())
                .id("api_jobs")
                .minConsumerCount(0)
                .maxConsumerCount(2)
                .consumerKeepAlive(60)
                .build());
    }
}
