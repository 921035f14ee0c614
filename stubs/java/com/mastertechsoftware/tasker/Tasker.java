// Stand-in for com.mastertechsoftware.tasker.Tasker (taskerlibrary, not on Maven Central): a small working task chain.
package com.mastertechsoftware.tasker;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs its tasks one after another: UI tasks on the main thread, the others on a background
 * thread. A task still paused when its run() returns holds the chain until setPaused(false); a
 * task that sets shouldContinue to false (or throws) ends the chain.
 */
public class Tasker {
    private static final ExecutorService sBackground = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Tasker");
        thread.setDaemon(true);
        return thread;
    });

    private final List<DefaultTask> mTasks = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mNextIndex;

    public static Tasker create() {
        return new Tasker();
    }

    public Tasker addTask(DefaultTask task) {
        task.attach(this, false);
        mTasks.add(task);
        return this;
    }

    public Tasker addUITask(DefaultTask task) {
        task.attach(this, true);
        mTasks.add(task);
        return this;
    }

    public void run() {
        runNext();
    }

    /** Called by a task once it has run and is neither paused nor stopped. */
    synchronized void runNext() {
        if (mNextIndex >= mTasks.size()) {
            return;
        }
        final DefaultTask task = mTasks.get(mNextIndex++);
        Runnable step = new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        };
        if (task.isUiTask()) {
            mMainHandler.post(step);
        } else {
            sBackground.execute(step);
        }
    }

    /** Drops the tasks that have not run yet. */
    synchronized void stop() {
        mNextIndex = mTasks.size();
    }
}
