package com.dh.bluelock.pub;

import com.dh.bluelock.object.LEDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.World;

/**
 * Stand-in for the DH lock SDK (a device SDK that no registry serves): the simulated locks of the
 * world file's "dhLocks", shared by both package forms of the SDK. Every answer is computed from
 * the call and the lock's state (its password, battery, keys and clock).
 */
public final class SimulatedLocks {

    public static final int OK = 0;
    public static final int BLUETOOTH_OFF = -1;
    public static final int WRONG_PASSWORD = -3;
    public static final int NO_KEY = -4;
    public static final int OUT_OF_RANGE = -6;

    /** What a lock does once it is connected; status is OK when the password was right. */
    public interface Operation {
        void run(JSONObject lock, int status) throws JSONException;
    }

    private SimulatedLocks() {
    }

    public static int bluetoothStatus() {
        return World.bluetoothOn() ? OK : BLUETOOTH_OFF;
    }

    public static List<JSONObject> inRange() {
        List<JSONObject> locks = new ArrayList<>();
        JSONArray all = World.list("dhLocks");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optBoolean("inRange")) {
                locks.add(all.optJSONObject(i));
            }
        }
        return locks;
    }

    /** The lock of that id when it is in range, else null. */
    public static JSONObject lock(String deviceId) {
        JSONObject lock = World.find("dhLocks", "deviceId", String.valueOf(deviceId));
        return lock != null && lock.optBoolean("inRange") ? lock : null;
    }

    /** What a scan sees of the lock: its id, name, type and address. */
    public static LEDevice describe(JSONObject lock, LEDevice device) {
        device.setDeviceId(lock.optString("deviceId"));
        device.setDeviceName(lock.optString("deviceName"));
        device.setDeviceType(lock.optString("deviceType"));
        device.setDeviceAddr(lock.optString("deviceAddr"));
        return device;
    }

    /**
     * Connects to the lock on the main looper: a lock out of range runs outOfRange, else the
     * operation runs with the password's status. A call without lock id or password is refused.
     */
    public static void operate(String deviceId, String password, Runnable outOfRange, Operation operation) {
        if (deviceId == null || password == null) {
            throw new IllegalArgumentException("a lock id and password are needed");
        }
        World.post(0, () -> {
            JSONObject lock = lock(deviceId);
            if (lock == null) {
                outOfRange.run();
                return;
            }
            try {
                operation.run(lock, lock.optString("devicePsw").equals(password) ? OK : WRONG_PASSWORD);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static int battery(JSONObject lock) {
        return lock.optInt("battery");
    }

    public static void setClock(JSONObject lock, Date time) throws JSONException {
        lock.put("clockOffset", time.getTime() - System.currentTimeMillis());
    }

    public static Calendar clock(JSONObject lock) {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(System.currentTimeMillis() + lock.optLong("clockOffset"));
        return clock;
    }

    /** The lock's keys, made empty on first use. */
    public static JSONArray keys(JSONObject lock) throws JSONException {
        if (!lock.has("keys")) {
            lock.put("keys", new JSONArray());
        }
        return lock.getJSONArray("keys");
    }
}
