/*
 * Creates its ProxyHelper only through the holder. initializeProxyHelper builds a helper for the
 * given context and getProxyHelper returns it, so initialization must come first. Calling it again
 * replaces the earlier helper.
 */
package me.welretor.module;

import android.content.Context;

import me.welretor.util.proxyhelper.ProxyHelper;

/**
 * Source of the ProxyHelper. Injected code gets it through ProxyHelper's @Inject constructor;
 * code outside injection (static helpers) uses a ProxyHelperHolder.
 */
public class ProxyModule {

    public static class ProxyHelperHolder {
        private ProxyHelper mProxyHelper;

        public void initializeProxyHelper(Context context) {
            mProxyHelper = new ProxyHelper(context);
        }

        /** Null until initializeProxyHelper has been called. */
        public ProxyHelper getProxyHelper() {
            return mProxyHelper;
        }
    }
}
