package me.welretor.api.impl;

import me.welretor.api.impl.base.ServiceInfo;

/** The endpoints the network layer uses. */
public class ServiceProvider {
    private final ServiceInfo mServiceInfo;

    public ServiceProvider(ServiceInfo serviceInfo) {
        mServiceInfo = serviceInfo;
    }

    public ServiceInfo getServiceInfo() {
        return mServiceInfo;
    }
}
