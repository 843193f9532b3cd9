package com.dh.bluelock.l.imp;

import com.dh.bluelock.l.object.LEDevice;

/**
 * Stand-in for the DH lock SDK's second package form (a device SDK that no registry serves): the
 * events of the SDK, each doing nothing until a subclass overrides it.
 */
public class BlueLockPubCallBackBase {

    public void connectDeviceCallBack(int status, int connStatus) {
    }

    public void disconnectDeviceCallBack(int status, int reason) {
    }

    public void openCloseDeviceCallBack(int status, int batteryVol, String... args) {
    }

    public void scanDeviceCallBack(LEDevice device, int rssi, int code) {
    }

    public void setClockCallBack(int status) {
    }
}
