/*
 * Lets the result target change after the receiver has been handed to a sender. Callbacks run
 * through the Handler given to the constructor. Calling setReceiver(null) stops delivery without
 * invalidating the receiver the sender holds.
 */
package me.welretor.cache.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver that hands each result to a settable Receiver; results arriving while none is
 * set are dropped.
 */
public class CResultReceiver extends ResultReceiver {
    private Receiver mReceiver;

    public CResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
