package com.example.hxjblinklibrary.blinkble.profile.client;

import android.content.Context;

import com.example.hxjblinklibrary.blinkble.entity.Response;
import com.example.hxjblinklibrary.blinkble.entity.requestaction.BlinkyAction;
import com.example.hxjblinklibrary.blinkble.entity.requestaction.BlinkyAuthAction;
import com.example.hxjblinklibrary.blinkble.entity.requestaction.OpenLockAction;
import com.example.hxjblinklibrary.blinkble.entity.reslut.DnaInfo;
import com.example.hxjblinklibrary.blinkble.entity.reslut.HxBLEUnlockResult;
import com.example.hxjblinklibrary.blinkble.profile.data.common.HxbleError;
import com.example.hxjblinklibrary.blinkble.profile.data.common.StatusCode;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.World;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): talks to the simulated
 * locks of the world file's "hxjLocks". Adding a lock makes a fresh auth code and AES key, which
 * pairSuccessInd binds to the lock; open and delete check them. Answers come on the main looper.
 */
public class HxjBleClient {

    private static final SecureRandom RANDOM = new SecureRandom();

    private interface LockRequest<T> {
        Response<T> run(JSONObject lock) throws JSONException;
    }

    public HxjBleClient(Context context) {
    }

    /** Reaches the lock of the mac, or fails with an HxbleError when it is out of range. */
    private <T> void request(String mac, FunCallback<T> callback, LockRequest<T> request) {
        World.post(0, () -> {
            JSONObject lock = World.find("hxjLocks", "mac", String.valueOf(mac));
            if (lock == null || !lock.optBoolean("inRange")) {
                callback.onFailure(new HxbleError(StatusCode.OUT_OF_RANGE, StatusCode.parse(StatusCode.OUT_OF_RANGE, null)));
                return;
            }
            try {
                callback.onResponse(request.run(lock));
            } catch (JSONException e) {
                callback.onFailure(new HxbleError(0, e.getMessage()));
            }
        });
    }

    private static String randomHex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return hex.toString();
    }

    /** The paired lock accepts the request only with the auth code and key of its pairing. */
    private static int authorize(JSONObject lock, BlinkyAuthAction auth) {
        if (!lock.optBoolean("paired") || !lock.has("authCode")) {
            return StatusCode.NOT_ADDED;
        }
        return lock.optString("authCode").equals(auth.getAuthCode()) && lock.optString("aesKey").equals(auth.getDnaKey())
                ? StatusCode.SUCCESS : StatusCode.AUTH_FAILED;
    }

    public void addDevice(BlinkyAuthAction action, int chipType, FunCallback<DnaInfo> callback) {
        request(action.getMac(), callback, lock -> {
            if (lock.optBoolean("paired")) {
                return new Response<>(StatusCode.ALREADY_ADDED, null);
            }
            DnaInfo info = new DnaInfo();
            info.mac = lock.optString("mac");
            info.protocolVer = lock.optInt("protocolVer");
            info.initTag = lock.optString("initTag");
            info.deviceType = lock.optInt("deviceType");
            info.rFMoudleType = lock.optInt("rfModuleType");
            info.RFModuleMac = lock.optString("rfModuleMac");
            info.hardWareVer = lock.optString("hardwareVersion");
            info.softWareVer = lock.optString("softwareVersion");
            info.authorizedRoot = randomHex(4);
            info.dnaAes128Key = randomHex(16);
            lock.put("pendingAuthCode", info.authorizedRoot).put("pendingAesKey", info.dnaAes128Key);
            return new Response<>(StatusCode.SUCCESS, info);
        });
    }

    /** Confirms the pairing that addDevice began, with the auth code and key it gave. */
    public void pairSuccessInd(BlinkyAction action, boolean success, FunCallback callback) {
        BlinkyAuthAction auth = action.getBaseAuthAction();
        request(auth.getMac(), (FunCallback<Object>) callback, lock -> {
            if (!success || !lock.optString("pendingAuthCode").equals(auth.getAuthCode())
                    || !lock.optString("pendingAesKey").equals(auth.getDnaKey())) {
                return new Response<>(StatusCode.AUTH_FAILED, null);
            }
            lock.put("paired", true).put("discoverable", false)
                    .put("authCode", lock.remove("pendingAuthCode")).put("aesKey", lock.remove("pendingAesKey"));
            return new Response<>(StatusCode.SUCCESS, null);
        });
    }

    public void disConnectBle(FunCallback callback) {
    }

    public void openLock(OpenLockAction action, FunCallback<HxBLEUnlockResult> callback) {
        BlinkyAuthAction auth = action.getBaseAuthAction();
        request(auth.getMac(), callback, lock -> {
            int code = authorize(lock, auth);
            return new Response<>(code, code == StatusCode.SUCCESS ? new HxBLEUnlockResult() : null);
        });
    }

    /** Removes the pairing; the lock becomes discoverable again. */
    public void delDevice(BlinkyAction action, FunCallback<String> callback) {
        BlinkyAuthAction auth = action.getBaseAuthAction();
        request(auth.getMac(), callback, lock -> {
            int code = authorize(lock, auth);
            if (code == StatusCode.SUCCESS) {
                lock.put("paired", false).put("discoverable", true);
                lock.remove("authCode");
                lock.remove("aesKey");
            }
            return new Response<>(code, "");
        });
    }
}
