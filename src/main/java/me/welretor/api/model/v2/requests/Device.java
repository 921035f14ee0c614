/*
 * Holds the single DeviceId key of the logout body; the getter and setter only read and assign it.
 */
package me.welretor.api.model.v2.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of admin/auth/logout: the device (push registration id) to sign out.
 */
public class Device {
    @SerializedName("DeviceId")
    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
