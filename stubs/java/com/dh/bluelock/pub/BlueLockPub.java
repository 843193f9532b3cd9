package com.dh.bluelock.pub;

import static com.dh.bluelock.pub.SimulatedLocks.NO_KEY;
import static com.dh.bluelock.pub.SimulatedLocks.OK;
import static com.dh.bluelock.pub.SimulatedLocks.OUT_OF_RANGE;

import android.content.Context;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.World;

/**
 * Stand-in for the DH lock SDK (a device SDK that no registry serves): drives the simulated locks
 * of {@link SimulatedLocks} and reports every event to the registered callbacks on the main looper.
 */
public class BlueLockPub {

    private final Set<BlueLockPubCallBack> callBacks = new CopyOnWriteArraySet<>();

    public static BlueLockPub bleLockInit(Context context) {
        return World.single(BlueLockPub.class, BlueLockPub::new);
    }

    public void addResultCallBack(BlueLockPubCallBack callBack) {
        callBacks.add(callBack);
    }

    public void removeResultCallBack(BlueLockPubCallBack callBack) {
        callBacks.remove(callBack);
    }

    private void report(Consumer<BlueLockPubCallBack> event) {
        callBacks.forEach(event);
    }

    private void operate(String deviceId, String password, SimulatedLocks.Operation operation) {
        SimulatedLocks.operate(deviceId, password, () -> report(c -> c.connectDeviceCallBack(OUT_OF_RANGE, 0)), operation);
    }

    public int bleInit(Context context) {
        int status = SimulatedLocks.bluetoothStatus();
        World.post(0, () -> report(c -> c.onBleInit(status)));
        return status;
    }

    /** Each lock in range advertises at the start of the scan and again halfway; the end comes after ms. */
    public void scanDevice(int ms) {
        int status = SimulatedLocks.bluetoothStatus();
        if (status == OK) {
            for (long at : new long[]{0, ms / 2}) {
                World.post(at, () -> {
                    List<JSONObject> locks = SimulatedLocks.inRange();
                    for (int i = 0; i < locks.size(); i++) {
                        LEDevice device = SimulatedLocks.describe(locks.get(i), new LEDevice());
                        int index = i;
                        report(c -> c.scanDeviceCallBack(device, locks.size(), index));
                    }
                });
            }
        }
        World.post(status == OK ? ms : 0, () -> report(c -> c.scanDeviceEndCallBack(status)));
    }

    public void connectDevice(LEDevice device) {
        World.post(0, () -> {
            boolean found = SimulatedLocks.lock(device.getDeviceId()) != null;
            report(c -> c.connectDeviceCallBack(found ? OK : OUT_OF_RANGE, found ? 1 : 0));
        });
    }

    public void disconnectDevice(LEDevice device) {
        World.post(0, () -> report(c -> c.disconnectDeviceCallBack(OK, 0)));
    }

    public void oneKeyOpenDevice(LEDevice device, String deviceId, String password) {
        operate(deviceId, password, (lock, status) -> report(c -> c.openCloseDeviceCallBack(status,
                status == OK ? SimulatedLocks.battery(lock) : 0, deviceId)));
    }

    /** Adds a key that is valid up to the given day (a two-digit year is of this century). */
    public void oneKeyAddPaswdAndCardKey(LEDevice device, String deviceId, String password, int type, String userId,
                                         String keyInfo, int activeYear, int activeMonth, int activeDay) {
        operate(deviceId, password, (lock, status) -> {
            if (status == OK) {
                SimulatedLocks.keys(lock).put(new JSONObject().put("type", type).put("userId", userId)
                        .put("keyInfo", keyInfo).put("until", String.format("%04d%02d%02d",
                                activeYear < 100 ? 2000 + activeYear : activeYear, activeMonth, activeDay)));
            }
            report(c -> c.addPaswdAndCardKeyCallBack(status));
        });
    }

    /** Deletes the user's keys of that type; type 10 with user "00000000" deletes every key. */
    public void oneKeyDeletePaswdAndCardKey(LEDevice device, String deviceId, String password, int type, String userId) {
        operate(deviceId, password, (lock, status) -> {
            int result = status;
            if (status == OK) {
                JSONArray keys = SimulatedLocks.keys(lock);
                boolean all = type == 10 && "00000000".equals(userId);
                int before = keys.length();
                for (int i = keys.length() - 1; i >= 0; i--) {
                    JSONObject key = keys.getJSONObject(i);
                    if (all || (key.getInt("type") == type && key.getString("userId").equals(userId))) {
                        keys.remove(i);
                    }
                }
                result = all || keys.length() < before ? OK : NO_KEY;
            }
            int answer = result;
            report(c -> c.deletePaswdAndCardKeyCallBack(answer));
        });
    }

    /** Reads the key at the index; its status is 1 while it is valid, 0 after its last day. */
    public void readPaswdAndCardKey(LEDevice device, String deviceId, String password, int keyIndex) {
        operate(deviceId, password, (lock, status) -> {
            JSONArray keys = SimulatedLocks.keys(lock);
            JSONObject key = status == OK ? keys.optJSONObject(keyIndex) : null;
            if (key == null) {
                report(c -> c.readPaswdAndCardKeyCallBack(status == OK ? NO_KEY : status, keys.length(), keyIndex, "", 0));
                return;
            }
            String today = String.format("%1$tY%1$tm%1$td", SimulatedLocks.clock(lock));
            int keyStatus = key.getString("until").compareTo(today) >= 0 ? 1 : 0;
            report(c -> c.readPaswdAndCardKeyCallBack(OK, keys.length(), keyIndex, key.optString("userId"), keyStatus));
        });
    }

    /** Reads the lock's clock; the year comes with two digits and the month from 1 to 12. */
    public void oneKeyReadClock(LEDevice device, String deviceId, String password) {
        operate(deviceId, password, (lock, status) -> {
            Calendar clock = SimulatedLocks.clock(lock);
            report(c -> c.readClockCallBack(status, clock.get(Calendar.YEAR) % 100, clock.get(Calendar.MONTH) + 1,
                    clock.get(Calendar.DAY_OF_MONTH), clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE),
                    clock.get(Calendar.SECOND)));
        });
    }

    public void oneKeySetClock(LEDevice device, String deviceId, String password, Date time) {
        operate(deviceId, password, (lock, status) -> {
            if (status == OK) {
                SimulatedLocks.setClock(lock, time);
            }
            report(c -> c.setClockCallBack(status));
        });
    }

    public void oneKeyConfigDevice(LEDevice device, String deviceId, String password, int openRssi, int splitTime,
                                   int enableRemote, int monitorCfg) {
        operate(deviceId, password, (lock, status) -> {
            if (status == OK) {
                lock.put("openRssi", openRssi).put("splitTime", splitTime);
            }
            report(c -> c.setDeviceConfigCallBack(status));
        });
    }

    /**
     * A visitor password of eight digits that the lock can check offline: computed from the
     * validation code, the issue time and the duration; "" for blank input.
     */
    public String generateVisitPassword(String validation, String issueTime, int durationTime) {
        if (validation == null || validation.trim().isEmpty() || issueTime == null || issueTime.trim().isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (validation + "|" + issueTime + "|" + durationTime).getBytes(StandardCharsets.UTF_8));
            return String.format("%08d", new BigInteger(1, digest).mod(BigInteger.valueOf(100000000)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
