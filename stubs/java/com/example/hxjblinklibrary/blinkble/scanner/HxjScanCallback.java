package com.example.hxjblinklibrary.blinkble.scanner;

import java.util.List;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): receives the scan's batches of locks, or its failure.
 */
public class HxjScanCallback {

    public void onHxjScanResults(List<HxjBluetoothDevice> list) {
    }

    public void onScanFailed(int errorCode) {
    }
}
