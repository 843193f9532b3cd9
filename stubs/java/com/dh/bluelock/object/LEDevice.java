package com.dh.bluelock.object;

/**
 * Stand-in for the DH lock SDK (a device SDK that no registry serves): a lock as the app names it.
 */
public class LEDevice {

    private String id;
    private String deviceId;
    private String deviceName;
    private String deviceType;
    private String deviceAddr;
    private String devicePsw;
    private String deviceAlias;

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public String getDevicePsw() {
        return devicePsw;
    }

    public void setDevicePsw(String devicePsw) {
        this.devicePsw = devicePsw;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }
}
