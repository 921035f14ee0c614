// Stand-in for React Native's bridge map (com.facebook.react.bridge.ReadableMap): the map a script passes to a bridge method.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    /**
     * Only toHashMap here; React Native's interface also has typed getters.
     */
    HashMap<String, Object> toHashMap();
}
