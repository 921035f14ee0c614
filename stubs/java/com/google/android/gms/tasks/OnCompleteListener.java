// Stand-in for Play Services' OnCompleteListener (push service, not usable here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
