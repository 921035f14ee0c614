// Stand-in for com.mastertechsoftware.tasker.DefaultTask (taskerlibrary, not on Maven Central): one step of a Tasker chain.
package com.mastertechsoftware.tasker;

import android.util.Log;

public abstract class DefaultTask {
    private static final String TAG = "Tasker";

    private Tasker mTasker;
    private boolean mUiTask;
    private boolean mPaused;
    private boolean mShouldContinue = true;
    private boolean mFinishedRun;
    private boolean mHandedOn;
    private Exception mError;

    public abstract Object run();

    public void setPaused(boolean paused) {
        synchronized (this) {
            mPaused = paused;
        }
        if (!paused) {
            handOn();
        }
    }

    public synchronized void setShouldContinue(boolean shouldContinue) {
        mShouldContinue = shouldContinue;
    }

    /** Only records the error; whether the chain goes on is decided by shouldContinue. */
    public synchronized void setError(Exception error) {
        mError = error;
        Log.w(TAG, "Task error recorded", error);
    }

    void attach(Tasker tasker, boolean uiTask) {
        mTasker = tasker;
        mUiTask = uiTask;
    }

    boolean isUiTask() {
        return mUiTask;
    }

    void execute() {
        try {
            run();
        } catch (RuntimeException e) {
            setError(e);
            setShouldContinue(false);
        }
        synchronized (this) {
            mFinishedRun = true;
        }
        handOn();
    }

    /** Moves the chain on exactly once, after run() has returned and the task is no longer paused. */
    private void handOn() {
        boolean goOn;
        synchronized (this) {
            if (!mFinishedRun || mPaused || mHandedOn) {
                return;
            }
            mHandedOn = true;
            goOn = mShouldContinue;
        }
        if (goOn) {
            mTasker.runNext();
        } else {
            mTasker.stop();
        }
    }
}
