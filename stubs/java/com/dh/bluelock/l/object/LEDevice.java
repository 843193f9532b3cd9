package com.dh.bluelock.l.object;

/**
 * Stand-in for the DH lock SDK's second package form (a device SDK that no registry serves): a
 * lock as DMSPub names it, with the signal strength of a scan.
 */
public class LEDevice extends com.dh.bluelock.object.LEDevice {

    private int rssi;

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "LEDevice{deviceId=" + getDeviceId() + ", deviceAddr=" + getDeviceAddr() + ", rssi=" + rssi + "}";
    }
}
