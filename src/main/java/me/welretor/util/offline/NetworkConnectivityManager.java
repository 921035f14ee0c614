/*
 * Turns the platform connectivity broadcast into Handler messages. startListening registers a
 * receiver, and each broadcast re-reads the active network into mState and posts every registered
 * handler its own message code. Handlers are added separately with registerHandler, and removing
 * the last one unregisters the receiver. All methods share one lock, so only one thread at a time
 * changes the handler map or the receiver field.
 */
package me.welretor.util.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

import me.welretor.util.DDLog;

/**
 * Watches connectivity and sends each registered handler its message on every connectivity
 * broadcast. The receiver is registered while at least one handler is registered.
 */
public class NetworkConnectivityManager {

    private static final String TAG = "NetworkConnectivity";

    public enum State { UNKNOWN, CONNECTED, NOT_CONNECTED }

    private final Context mContext;
    /**
     * Maps each handler to its message code. Registering the same handler again replaces its code,
     * and insertion order sets the order in which messages are sent.
     */
    private final Map<Handler, Integer> mHandlers = new LinkedHashMap<>();
    private State mState = State.UNKNOWN;
    private BroadcastReceiver mReceiver;

    public NetworkConnectivityManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Reads the live state on each call rather than returning the last broadcast's value.
     */
    public synchronized State getNetworkState() {
        mState = readState(mContext);
        return mState;
    }

    public synchronized void registerHandler(Handler handler, int what) {
        mHandlers.put(handler, what);
    }

    public synchronized void unregisterHandler(Handler handler) {
        mHandlers.remove(handler);
        if (mHandlers.isEmpty()) {
            stopListening();
        }
    }

    public synchronized void startListening(Context context) {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onConnectivityChanged();
            }
        };
        // Registered on the application context, the same one mContext holds, which stopListening
        // uses to unregister it.
        context.getApplicationContext().registerReceiver(mReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void stopListening() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private synchronized void onConnectivityChanged() {
        mState = readState(mContext);
        DDLog.d(TAG, "network state " + mState);
        for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
            // The message carries only the code and no state; the state is available from
            // getNetworkState.
            entry.getKey().obtainMessage(entry.getValue()).sendToTarget();
        }
    }

    private static State readState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service the state is UNKNOWN, not NOT_CONNECTED.
        if (cm == null) {
            return State.UNKNOWN;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? State.CONNECTED : State.NOT_CONNECTED;
    }
}
