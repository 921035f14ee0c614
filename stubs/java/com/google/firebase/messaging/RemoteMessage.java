// Stand-in for Firebase Cloud Messaging's RemoteMessage (push service, not usable here): the data of one push message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData = new HashMap<>();

    /** The message's data are the bundle's string values (a null bundle: no data). */
    public RemoteMessage(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Keeps every string extra, while the library drops its reserved keys such as
                // from.
                if (bundle.get(key) instanceof String) {
                    mData.put(key, bundle.getString(key));
                }
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }
}
