package com.dh.bluelock.l.imp;

import static com.dh.bluelock.pub.SimulatedLocks.OK;
import static com.dh.bluelock.pub.SimulatedLocks.OUT_OF_RANGE;

import com.dh.bluelock.l.object.LEDevice;
import com.dh.bluelock.pub.SimulatedLocks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.json.JSONObject;

import stubs.World;

/**
 * Stand-in for the DH lock SDK's second package form (a device SDK that no registry serves): drives
 * the same simulated locks as the first form. Mode 2 opens the given lock; mode 3 opens the
 * strongest of the listed locks in range.
 */
public class BlueLockPubImp implements OneKeyInterface {

    private final Set<BlueLockPubCallBackBase> callBacks = new CopyOnWriteArraySet<>();
    private int lockMode = 2;
    private List<LEDevice> lockList = new ArrayList<>();

    public void addResultCallBack(BlueLockPubCallBackBase callBack) {
        callBacks.add(callBack);
    }

    public void setLockMode(int mode, List<LEDevice> devices, boolean flag) {
        lockMode = mode;
        lockList = devices == null ? new ArrayList<>() : devices;
    }

    private void report(Consumer<BlueLockPubCallBackBase> event) {
        callBacks.forEach(event);
    }

    private void operate(String deviceId, String password, SimulatedLocks.Operation operation) {
        SimulatedLocks.operate(deviceId, password, () -> report(c -> c.connectDeviceCallBack(OUT_OF_RANGE, 0)), operation);
    }

    @Override
    public void oneKeyOpenDevice(LEDevice device, String deviceId, String password) {
        if (lockMode == 3) {
            World.post(0, this::openStrongest);
        } else {
            open(deviceId, password);
        }
    }

    private void open(String deviceId, String password) {
        operate(deviceId, password, (lock, status) -> report(c -> c.openCloseDeviceCallBack(status,
                status == OK ? SimulatedLocks.battery(lock) : 0, deviceId)));
    }

    /** Scans for the listed locks and opens the one with the strongest signal. */
    private void openStrongest() {
        LEDevice strongest = null;
        for (LEDevice device : lockList) {
            JSONObject lock = SimulatedLocks.lock(device.getDeviceId());
            if (lock != null) {
                device.setRssi(lock.optInt("rssi"));
                report(c -> c.scanDeviceCallBack(device, device.getRssi(), 0));
                if (strongest == null || strongest.getRssi() < device.getRssi()) {
                    strongest = device;
                }
            }
        }
        if (strongest == null) {
            report(c -> c.connectDeviceCallBack(OUT_OF_RANGE, 0));
        } else {
            open(strongest.getDeviceId(), strongest.getDevicePsw());
        }
    }

    @Override
    public void oneKeySetClock(LEDevice device, String deviceId, String password, Date time) {
        operate(deviceId, password, (lock, status) -> {
            if (status == OK) {
                SimulatedLocks.setClock(lock, time);
            }
            report(c -> c.setClockCallBack(status));
        });
    }
}
