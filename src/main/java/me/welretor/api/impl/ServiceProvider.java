/*
 * Wraps one ServiceInfo built from the given context. ServerApi.getProvider makes a new provider
 * on each call.
 */
package me.welretor.api.impl;

import android.content.Context;

import me.welretor.api.impl.base.ServiceInfo;

/** Provides the services' endpoints of the current environment. */
public class ServiceProvider {
    private final ServiceInfo mServiceInfo;

    public ServiceProvider(Context context) {
        mServiceInfo = new ServiceInfo(context);
    }

    public ServiceInfo getServiceInfo() {
        return mServiceInfo;
    }
}
