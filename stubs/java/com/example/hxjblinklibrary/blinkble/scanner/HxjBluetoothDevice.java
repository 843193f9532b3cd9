package com.example.hxjblinklibrary.blinkble.scanner;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): a lock seen by a scan.
 */
public class HxjBluetoothDevice {

    private final String mac;
    private final int rssi;
    private final boolean paired;
    private final boolean discoverable;
    private final int chipType;

    public HxjBluetoothDevice(String mac, int rssi, boolean paired, boolean discoverable, int chipType) {
        this.mac = mac;
        this.rssi = rssi;
        this.paired = paired;
        this.discoverable = discoverable;
        this.chipType = chipType;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public int getChipType() {
        return chipType;
    }
}
