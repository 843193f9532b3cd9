package com.example.hxjblinklibrary.blinkble.scanner;

import android.content.Context;

import com.example.hxjblinklibrary.blinkble.profile.data.common.StatusCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.World;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): scans the world file's "hxjLocks" and reports one batch of the locks in range a second
 * after the start, unless the scan was stopped before.
 */
public class HxjScanner {

    private static final long BATCH_DELAY_MS = 1000;

    private int scan;

    public static HxjScanner getInstance() {
        return World.single(HxjScanner.class, HxjScanner::new);
    }

    public synchronized void startScan(long timeoutMs, Context context, HxjScanCallback callback) {
        int thisScan = ++scan;
        if (!World.bluetoothOn()) {
            World.post(0, () -> callback.onScanFailed(StatusCode.BLUETOOTH_OFF));
            return;
        }
        World.post(Math.min(BATCH_DELAY_MS, timeoutMs), () -> {
            synchronized (this) {
                if (thisScan != scan) {
                    return;
                }
            }
            List<HxjBluetoothDevice> batch = new ArrayList<>();
            JSONArray locks = World.list("hxjLocks");
            for (int i = 0; i < locks.length(); i++) {
                JSONObject lock = locks.optJSONObject(i);
                if (lock.optBoolean("inRange")) {
                    batch.add(new HxjBluetoothDevice(lock.optString("mac"), lock.optInt("rssi"),
                            lock.optBoolean("paired"), lock.optBoolean("discoverable"), lock.optInt("chipType")));
                }
            }
            callback.onHxjScanResults(batch);
        });
    }

    public synchronized void stopScan() {
        scan++;
    }
}
