// Stand-in for the React Native engine (com.facebook.react.ReactInstanceManager): no JavaScript runs here. It keeps the
// bundle and the native modules the app registers; whoever plays an extension's script calls their bridge methods.
package com.facebook.react;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager implements Closeable {
    private final String mJSBundleFile;
    private final List<Object> mNativeModules;

    private ReactInstanceManager(Builder builder) {
        mJSBundleFile = builder.mJSBundleFile;
        mNativeModules = builder.mNativeModules;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getJSBundleFile() {
        return mJSBundleFile;
    }

    /** The registered module of that type, null when none is (or after destroy). */
    public <T> T getNativeModule(Class<T> type) {
        for (Object module : mNativeModules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    /**
     * destroy only empties the module list, so getNativeModule returns null afterwards. React
     * Native's manager instead tears down its React context and JavaScript instance.
     */
    public void destroy() {
        mNativeModules.clear();
    }

    @Override
    public void close() {
        destroy();
    }

    public static class Builder {
        private String mJSBundleFile;
        private final List<Object> mNativeModules = new ArrayList<>();

        public Builder setJSBundleFile(String jsBundleFile) {
            mJSBundleFile = jsBundleFile;
            return this;
        }

        public Builder addNativeModule(Object module) {
            mNativeModules.add(module);
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
