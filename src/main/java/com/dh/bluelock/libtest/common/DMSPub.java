/*
 * Client for a DMS server and the Bluetooth lock library, shared as one lazily created instance.
 * loginDMS and getDMSKeyList build signed form fields and pass them to Utils.updateData with
 * mHandler and message codes 1 and 2. parseToken and parseKeyList turn reply text into a cached
 * token and a KeyObject list and announce each outcome to the listener registry. The token cached
 * by parseToken is required by getDMSKeyList, so login must succeed before keys can be listed.
 * openLock, autoOpenLock and setLockTime turn keys into LEDevice objects with derived 8-character
 * passwords for the lock library, whose results DMSBlueLockCallBack relays to the same registry.
 */
package com.dh.bluelock.libtest.common;

import android.content.Context;
import android.icu.util.Calendar;
import android.os.Handler;
import android.util.Log;

import com.dh.bluelock.l.imp.BlueLockPubImp;
import com.dh.bluelock.l.imp.OneKeyInterface;
import com.dh.bluelock.l.object.LEDevice;
import com.dh.bluelock.l.pub.BlueLockPub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMSPub {
    final String TAG = DMSPub.class.getName();

    /**
     * Shared instance created by instance(Context); dmsPubInit also works on this instance rather
     * than on this.
     */
    static protected DMSPub dmsPub = null;

    protected Context mContext;

    protected String userName;
    protected String userPassword;

    protected String baseUrl;
    protected String appId;
    protected String appKey;

    /**
     * Set only by parseToken when the server reports result 0; while it is null or empty,
     * getDMSKeyList reports -2 and sends nothing.
     */
    protected String dmsUserToken;

    protected final int MSG_WHAT_UPDATE_DMS_TOKEN = 1;
    protected final int MSG_WHAT_UPDATE_DMS_KEY_LIST = 2;

    protected final int MSG_WHAT_OPERATE_FAIL = 12;
    /**
     * Comes from BlueLockPub.bleLockInit; openLock, autoOpenLock and setLockTime cast it to
     * OneKeyInterface, which throws ClassCastException if it does not implement that interface.
     */
    protected BlueLockPubImp blueLockPub;

    //说明此回调还是可用的
    protected final boolean CALLBACK_VALID = true;
    //说明此回调已经被不可用的
    protected final boolean CALLBACK_INVALID = false;

    /**
     * The Boolean records whether a listener still gets events. Entries are switched to false
     * instead of being removed mid-iteration, and clsInvalidCallBack later deletes the false ones;
     * ConcurrentHashMap iterators accept these updates without ConcurrentModificationException.
     */
    protected ConcurrentHashMap<DMSCallBack, Boolean> resultCallBackList;

    //是否扫描到锁设备
    protected boolean hasScannedDaHaoLock = false;
    protected DMSBlueLockCallBack blueLockCallBack;

    /**
     * Leaves every field at its default; only the Context constructor sets up the lock library,
     * the registry and the handler.
     */
    public DMSPub() {

    }

    protected DMSPub(Context context) {
        mContext = context;
        blueLockPub = BlueLockPub.bleLockInit(context.getApplicationContext());

        blueLockCallBack = new DMSBlueLockCallBack(this);
        // Registers the relay that forwards lock library results to this instance's listeners.
        blueLockPub.addResultCallBack(blueLockCallBack);

        resultCallBackList = new ConcurrentHashMap<>();
        initHandler();

    }


    private void initData(String baseUrl, String appId, String appKey, String userName, String userPassword) {
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.appKey = appKey;
        this.userName = userName;
        this.userPassword = userPassword;
    }

    private Handler mHandler;

    private void initHandler() {
        mHandler = new DMSHandler(this);
    }


    /**
     * The first call builds the instance from the application context; later calls return that
     * same instance and ignore their argument.
     */
    public static DMSPub instance(Context context) {
        if (dmsPub == null) {
            dmsPub = new DMSPub(context.getApplicationContext());
        }

        return dmsPub;
    }


    /**
     * 清理无效回调
     */
    private void clsInvalidCallBack() {
        // Runs from dmsPubInit and deletes every listener flagged false, such as one that was
        // unregistered or threw while being notified; any exception ends the sweep quietly.
        try {
            if (resultCallBackList != null) {
                Set<DMSCallBack> keySet = resultCallBackList.keySet();
                Iterator<DMSCallBack> iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    DMSCallBack next = iterator.next();
                    if (!resultCallBackList.get(next)) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Listeners are matched by reference. A known listener flagged false is switched back to true,
     * a known valid one is left alone, and an unknown one is added as valid, so repeated calls add
     * no second entry.
     */
    public void addResultCallBack(DMSCallBack callBack) {
        try {
            Set<DMSCallBack> keySet = resultCallBackList.keySet();
            Iterator<DMSCallBack> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                DMSCallBack next = iterator.next();
                boolean isValid = resultCallBackList.get(next);
                if (next == callBack) {
                    if (!isValid) {
                        resultCallBackList.put(next, CALLBACK_VALID);
                    }
                    return;
                }
            }
            resultCallBackList.put(callBack, CALLBACK_VALID);
        } catch (Exception e) {
        }
    }

    /**
     * Only flags the listener false, and the entry stays until clsInvalidCallBack runs; a listener
     * that was never added is ignored.
     */
    public void removeResultCallBack(DMSCallBack callBack) {
        try {
            Set<DMSCallBack> keySet = resultCallBackList.keySet();
            Iterator<DMSCallBack> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                DMSCallBack next = iterator.next();
                boolean isValid = resultCallBackList.get(next);
                if (next == callBack) {
                    if (isValid) {
                        resultCallBackList.put(next, CALLBACK_INVALID);
                    }
                    return;
                }
            }
        } catch (Exception e) {
        }
    }


    public void dmsPubInit(Context context, String baseUrl, String appId, String appKey, String userName,
                           String userPassword) {
        // Purging before the new settings are stored drops listeners disabled since the previous
        // init.
        dmsPub.clsInvalidCallBack();

        dmsPub.initData(baseUrl, appId, appKey, userName, userPassword);
    }


    public String generateMD5sign(String responKey, Map<String, String> map) {
        return null;
    }

    //init 完成后，调用此方法即可
    public void loginDMS() {

        // NONCESTR is the current time in milliseconds as a decimal string, so each login signs a
        // different set of values.
        Map<String, String> map = new HashMap<>();

        //用户名
        map.put("USERNAME", userName);
        //用户密码
        map.put("PASSWORD", userPassword);
        //应用标识
        map.put("APPID", appId);
        //手机IP
        map.put("PHONEIP", "phoneIp");
        //手机ID
        map.put("PHONEID", "phoneId");
        //随机字符串
        map.put("NONCESTR", String.valueOf(System.currentTimeMillis()));

        // SIGN is computed before it is put into the map, so it covers the other six fields but
        // not itself.
        String sign = Utils.generateMD5sign(appKey, map);
        map.put("SIGN", sign);

        String url = baseUrl + "/dms/app/appLogin";
        Utils.updateData(url, MSG_WHAT_UPDATE_DMS_TOKEN, map, mHandler);
    }


    public String parseToken(String resultStr) {
        String token = "";
        int result = -1;
        // "failed" is the text HttpPostTask posts when a request throws or the status is not 200;
        // listeners then get result -1 with an empty token, and null is returned.
        if ("failed".equals(resultStr)) {
            Set<DMSCallBack> keySet = resultCallBackList.keySet();
            Iterator<DMSCallBack> iterator = keySet.iterator();
            try {
                while (iterator.hasNext()) {
                    DMSCallBack next = iterator.next();
                    boolean isValid = resultCallBackList.get(next);
                    if (isValid) {
                        try {
                            next.onTokenCallBack(result, token);
                        } catch (Exception e) {
                            resultCallBackList.put(next, CALLBACK_INVALID);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
        try {
            JSONObject object = new JSONObject(resultStr);
            // Example: {"result":"0","token":"abc"} gives result 0, caches "abc" in dmsUserToken
            // and returns "abc"; {"result":"7"} gives result 7 and an empty token; text that is
            // not JSON or lacks "result" leaves result at -1.
            if (object.getString("result") != null) {
                result = Integer.parseInt(object.getString("result"));
                if (result == 0) {
                    token = object.getString("token");
                    dmsUserToken = token;
                }
            }
        } catch (Exception e) {
        }

        // Listeners hear every non-failed outcome, server error codes included, with the token
        // empty unless result was 0.
        Set<DMSCallBack> keySet = resultCallBackList.keySet();
        Iterator<DMSCallBack> iterator = keySet.iterator();
        try {
            while (iterator.hasNext()) {
                DMSCallBack next = iterator.next();
                boolean isValid = resultCallBackList.get(next);
                if (isValid) {
                    try {
                        next.onTokenCallBack(result, token);
                    } catch (Exception e) {
                        resultCallBackList.put(next, CALLBACK_INVALID);
                    }
                }
            }
        } catch (Exception e) {
        }
        return token;
    }

    public int parseKeyList(String resultStr) {
        List<KeyObject> keyObjectList = new ArrayList<>();
        int result = -1;
        // Same handling of "failed" as parseToken: listeners get -1 with an empty list, and -1 is
        // returned.
        if ("failed".equals(resultStr)) {
            Set<DMSCallBack> keySet = resultCallBackList.keySet();
            Iterator<DMSCallBack> iterator = keySet.iterator();
            try {
                while (iterator.hasNext()) {
                    DMSCallBack next = iterator.next();
                    boolean isValid = resultCallBackList.get(next);
                    if (isValid) {
                        try {
                            next.onDMSKeyListCallBack(result, keyObjectList);
                        } catch (Exception e) {
                            resultCallBackList.put(next, CALLBACK_INVALID);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            if (jsonObject.getString("result") != null) {
                result = Integer.parseInt(jsonObject.getString("result"));
                if (result == 0) {
                    // A reply with result 0 but no AppkeyList throws here, leaving the list empty
                    // while result stays 0.
                    JSONArray array = jsonObject.getJSONArray("AppkeyList");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                // An element that raises JSONException is logged and skipped, so
                                // the list keeps the rest; three entries with one bad one give a
                                // list of two.
                                JSONObject object = array.getJSONObject(i);
                                KeyObject keyObject = new KeyObject(object);
                                keyObjectList.add(keyObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        Set<DMSCallBack> keySet = resultCallBackList.keySet();
        Iterator<DMSCallBack> iterator = keySet.iterator();
        try {
            while (iterator.hasNext()) {
                DMSCallBack next = iterator.next();
                boolean isValid = resultCallBackList.get(next);
                if (isValid) {
                    try {
                        next.onDMSKeyListCallBack(result, keyObjectList);
                    } catch (Exception e) {
                        resultCallBackList.put(next, CALLBACK_INVALID);
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }


    //在登录dms成功后调用此方法获取用户的钥匙列表
    public void getDMSKeyList() {

        // Without a token from parseToken, listeners get -2, the not-logged-in code documented in
        // DMSCallBack, with an empty list, and no request is made.
        if (dmsUserToken == null || dmsUserToken.isEmpty()) {
            List<KeyObject> keyObjectList = new ArrayList<>();

            Set<DMSCallBack> keySet = resultCallBackList.keySet();
            try {
                Iterator<DMSCallBack> iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    DMSCallBack next = iterator.next();
                    boolean isValid = resultCallBackList.get(next);
                    if (isValid) {
                        try {
                            next.onDMSKeyListCallBack(-2, keyObjectList);
                        } catch (Exception e) {
                            resultCallBackList.put(next, CALLBACK_INVALID);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return;
        }

        // One timestamp fills both NONCESTR and AT, so the two fields always match in the signed
        // request.
        String nonceStr = "" + System.currentTimeMillis();
        Map<String, String> map = new HashMap<>();

        //应用标识
        map.put("APPID", appId);

        //随机字符串
        map.put("NONCESTR", nonceStr);

        //授权令牌AT，与随机字符串相同
        map.put("AT", nonceStr);

        map.put("TOKEN", dmsUserToken);

        String sign = Utils.generateMD5sign(appKey, map);
        map.put("SIGN", sign);

        String url = baseUrl + "/dms/app/devicesList";

        Utils.updateData(url, MSG_WHAT_UPDATE_DMS_KEY_LIST, map, mHandler);
    }


    //蓝牙开锁
    public void autoOpenLock(List<KeyObject> keyObjects) {

        // Cleared so that the flag, which DMSBlueLockCallBack sets on any scan result, reflects
        // only this attempt.
        hasScannedDaHaoLock = false;

        List<LEDevice> leDevices = new ArrayList<>();
        // Each KeyObject becomes one LEDevice; an empty list still reaches the library as an empty
        // device list.
        for (int i = 0; i < keyObjects.size(); i++) {
            LEDevice device = new LEDevice();
            device.setDeviceId(keyObjects.get(i).getKEYLOCKID());
            device.setDevicePsw(keyObjects.get(i).getKEYLOCKPASSWORD());
            device.setDeviceAddr(keyObjects.get(i).getKEYLOCKMAC());

            // Replaces the raw password set just above with the first 8 characters of the value
            // derived with appKey; a derived string shorter than 8 characters throws
            // StringIndexOutOfBoundsException.
            String key_lock_password = keyObjects.get(i).getKEYLOCKPASSWORD();
            key_lock_password = Utils.derivePassword(key_lock_password, appKey);
            key_lock_password = key_lock_password.substring(0, 8);
            device.setDevicePsw(key_lock_password);

            device.setRssi(-100);
            leDevices.add(device);
        }

        // The device list goes to the library here with mode 3, and the open call below passes
        // null for device, id and password.
        blueLockPub.setLockMode(3, leDevices, false);
        ((OneKeyInterface) blueLockPub).oneKeyOpenDevice(null, null, null);
    }

    //远程开锁
    public void openRemoteLock(KeyObject keyObject) {
    }


    //蓝牙开锁
    public void openLock(KeyObject keyObject) {

        // Unlike autoOpenLock, mode 2 is set with no list, and the single target device goes to
        // the open call itself.
        blueLockPub.setLockMode(2, null, false);

        LEDevice device = new LEDevice();
        device.setDeviceId(keyObject.getKEYLOCKID());
        device.setDeviceAddr(keyObject.getKEYLOCKMAC());

        // Same derivation as autoOpenLock: derivePassword with appKey, cut to 8 characters, which
        // must be present.
        String key_lock_password = keyObject.getKEYLOCKPASSWORD();
        key_lock_password = Utils.derivePassword(key_lock_password, appKey);
        key_lock_password = key_lock_password.substring(0, 8);
        device.setDevicePsw(key_lock_password);

        Log.e(TAG, device.toString());

        ((OneKeyInterface) blueLockPub).oneKeyOpenDevice(device, device.getDeviceId(), device.getDevicePsw());
    }


    /**
     * Writes the phone's current time to one lock, using the same mode-2 device setup as openLock;
     * the outcome reaches listeners as onSetLockClockCallBack through DMSBlueLockCallBack.
     */
    public void setLockTime(KeyObject keyObject) {

        blueLockPub.setLockMode(2, null, false);

        LEDevice device = new LEDevice();
        device.setDeviceId(keyObject.getKEYLOCKID());
        device.setDeviceAddr(keyObject.getKEYLOCKMAC());

        String key_lock_password = keyObject.getKEYLOCKPASSWORD();
        key_lock_password = Utils.derivePassword(key_lock_password, appKey);
        key_lock_password = key_lock_password.substring(0, 8);
        device.setDevicePsw(key_lock_password);

        Log.e(TAG, device.toString());

        ((OneKeyInterface) blueLockPub).oneKeySetClock(device, device.getDeviceId(), device.getDevicePsw(), Calendar.getInstance().getTime());
    }

}
