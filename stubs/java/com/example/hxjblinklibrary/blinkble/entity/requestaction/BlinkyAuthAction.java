package com.example.hxjblinklibrary.blinkble.entity.requestaction;

import com.example.hxjblinklibrary.blinkble.scanner.HxjBluetoothDevice;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): the lock that a request addresses and the keys that authorise it.
 */
public class BlinkyAuthAction {

    private String mac;
    private String authCode;
    private String dnaKey;
    private int keyGroupId;
    private int bleProtocolVer;
    private HxjBluetoothDevice hxjBluetoothDevice;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getDnaKey() {
        return dnaKey;
    }

    public void setDnaKey(String dnaKey) {
        this.dnaKey = dnaKey;
    }

    public void setKeyGroupId(int keyGroupId) {
        this.keyGroupId = keyGroupId;
    }

    public void setBleProtocolVer(int bleProtocolVer) {
        this.bleProtocolVer = bleProtocolVer;
    }

    public HxjBluetoothDevice getHxjBluetoothDevice() {
        return hxjBluetoothDevice;
    }

    public void setHxjBluetoothDevice(HxjBluetoothDevice hxjBluetoothDevice) {
        this.hxjBluetoothDevice = hxjBluetoothDevice;
    }

    public static class Builder {

        private final BlinkyAuthAction action = new BlinkyAuthAction();

        /** Addresses the scanned lock, by its mac. */
        public Builder hxjBluetoothDevice(HxjBluetoothDevice device) {
            action.setHxjBluetoothDevice(device);
            action.setMac(device.getMac());
            return this;
        }

        public Builder mac(String mac) {
            action.setMac(mac);
            return this;
        }

        public BlinkyAuthAction build() {
            return action;
        }
    }
}
