// Stand-in for Play Services' Task (push service, not usable here): a result delivered once to its listeners.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (mComplete) {
            // Called on this thread; the library posts to the main thread.
            listener.onComplete(this);
        } else {
            mListeners.add(listener);
        }
        return this;
    }

    public boolean isSuccessful() {
        // A null result means failure here, unlike the library.
        return mComplete && mResult != null;
    }

    public TResult getResult() {
        return mResult;
    }

    /** Called by the service that produced the result. */
    public void complete(TResult result) {
        mResult = result;
        mComplete = true;
        for (OnCompleteListener<TResult> listener : new ArrayList<>(mListeners)) {
            listener.onComplete(this);
        }
        mListeners.clear();
    }
}
