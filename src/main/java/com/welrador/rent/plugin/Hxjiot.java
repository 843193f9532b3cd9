/*
 * Lets JavaScript scan for, pair, open and delete Bluetooth locks through one lazily created
 * HxjBleClient. execute routes each action by name and hands its own CallbackContext down, so
 * every asynchronous library callback answers the JS call that started it. Pairing runs as a
 * chain: a scan, choice of the strongest unpaired discoverable device, addDevice, then
 * pairSuccessInd, after which the lock's keys and details return to JS as a one-item array. Open
 * and delete rebuild an auth action from the mac, authCode and aesKey that JS passes back. Every
 * failure is reported through endFailCallBack, which puts the error code in front of the message.
 */
package com.welrador.rent.plugin;

import android.app.Activity;
import android.util.Log;

import com.example.hxjblinklibrary.blinkble.entity.Response;
import com.example.hxjblinklibrary.blinkble.entity.requestaction.BlinkyAction;
import com.example.hxjblinklibrary.blinkble.entity.requestaction.BlinkyAuthAction;
import com.example.hxjblinklibrary.blinkble.entity.requestaction.OpenLockAction;
import com.example.hxjblinklibrary.blinkble.entity.reslut.DnaInfo;
import com.example.hxjblinklibrary.blinkble.entity.reslut.HxBLEUnlockResult;
import com.example.hxjblinklibrary.blinkble.profile.client.FunCallback;
import com.example.hxjblinklibrary.blinkble.profile.client.HxjBleClient;
import com.example.hxjblinklibrary.blinkble.profile.data.common.HxbleError;
import com.example.hxjblinklibrary.blinkble.profile.data.common.StatusCode;
import com.example.hxjblinklibrary.blinkble.scanner.HxjBluetoothDevice;
import com.example.hxjblinklibrary.blinkble.scanner.HxjScanCallback;
import com.example.hxjblinklibrary.blinkble.scanner.HxjScanner;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hxjiot extends CordovaPlugin {
    // 动作，扫描门锁
    private static final String ACTION_SCAN_DOOR = "startScan";
    // 动作，停止扫描门锁
    private static final String ACTION_STOP_SCAN_DOOR = "stopScan";
    // 动作，打开门锁
    private static final String ACTION_OPEN = "open";
    // 动作，删除门锁
    private static final String ACTION_DEL_LOCK = "deleteLock";
    /**
     * Shared by all actions; stays null until getClient first needs it.
     */
    private HxjBleClient client;

    /**
     * Creates the client on first use with the application context and reuses it for every later
     * scan, open and delete.
     */
    private HxjBleClient getClient() {
        if (client == null) {
            client = new HxjBleClient(this.cordova.getActivity().getApplicationContext());
        }
        return client;
    }

    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Each call answers on its own callback, so a newer call takes no older call's result.
        if (ACTION_SCAN_DOOR.equals(action)) {
            this.startScan(callbackContext);
            return true;
        } else if (ACTION_STOP_SCAN_DOOR.equals(action)) {
            // Stop answers success at once, without waiting for the scanner to confirm.
            this.stopScan();
            callbackContext.success();
            return true;
        } else if (ACTION_OPEN.equals(action)) {
            // getString throws JSONException when mac, authCode or aesKey is missing, so openLock
            // is never started for incomplete input.
            JSONObject param = data.getJSONObject(0);
            String mac = param.getString("mac");
            String authCode = param.getString("authCode");
            String aesKey = param.getString("aesKey");
            this.openLock(mac, authCode, aesKey, callbackContext);
            return true;
        } else if (ACTION_DEL_LOCK.equals(action)) {
            JSONObject param = data.getJSONObject(0);
            String mac = param.getString("mac");
            String authCode = param.getString("authCode");
            String aesKey = param.getString("aesKey");
            this.deleteLock(mac, authCode, aesKey, callbackContext);
            return true;
        }

        // Unknown actions return false, which Cordova reports to JS as an invalid action.
        return false;
    }

    // 扫描
    private void startScan(final CallbackContext callbackContext) {
        final Activity activity = this.cordova.getActivity();
        // The anonymous callback keeps callbackContext and activity from this call, so its results
        // always go to the JS call that started this scan.
        HxjScanner.getInstance().startScan(5000, this.cordova.getActivity().getApplicationContext(),
                new HxjScanCallback() {
                    // Lives in this callback object, so each startScan begins counting from zero.
                    int tryCount = 0;

                    @Override
                    public void onHxjScanResults(List<HxjBluetoothDevice> list) {
                        super.onHxjScanResults(list);
                        // Every batch ends the scan: pairing starts, or the call fails, and no
                        // later batch starts a second addDevice or pairs a lock nobody is told of.
                        Hxjiot.this.stopScan();

                        // An empty batch is reported as "no device found"; a non-empty batch is
                        // searched for one device to pair.
                        if (list.size() > 0) {
                            HxjBluetoothDevice legalPairDevice = null;
                            for (HxjBluetoothDevice device : list) {
                                //discoverable字段表示可以添加的设备。
                                //pair字段表示已经配对的设备。
                                if (!device.isPaired() && device.isDiscoverable() && device.getRssi() > -80) {
                                    if (legalPairDevice == null || legalPairDevice.getRssi() < device.getRssi())
                                        legalPairDevice = device;
                                }
                            }
                            if (legalPairDevice != null) {
                                addDevice(legalPairDevice);
                            } else {
                                // Devices were seen but none qualified, so the call fails with
                                // code 1.
                                endFailCallBack(callbackContext, 1, "没有找到可添加设备");
                            }
                        } else {
                            tryCount++;
                            Log.e("Scan", "No device found. try count = " + tryCount);
                            // The count appears in the message, so the first empty batch yields
                            // "[err=1],没有找到设备，尝试：1".
                            endFailCallBack(callbackContext, 1, "没有找到设备，尝试：" + tryCount);
                        }
                    }

                    // 添加设备
                    public void addDevice(final HxjBluetoothDevice hxjBluetoothDevice) {
                        // 构建添加设备入口类
                        BlinkyAuthAction action = new BlinkyAuthAction.Builder().hxjBluetoothDevice(hxjBluetoothDevice).build();
                        // The chip type comes from the scan result; the DnaInfo body of a code-1
                        // response carries the keys that pairSuccessInd needs.
                        getClient().addDevice(action, hxjBluetoothDevice.getChipType(), new FunCallback<DnaInfo>() {
                            @Override
                            public void onResponse(Response<DnaInfo> response) {
                                //当code()==1时证明第一步AddDevice成功了。
                                if (response.code() == 1) {
                                    //执行后续操作
                                    pairSuccessInd(hxjBluetoothDevice, response);
                                } else {
                                    //添加失败，根据code返回错误详情：
                                    String errorMessage = StatusCode.parse(response.code(), activity);
                                    // StatusCode.parse turns the library code into a readable
                                    // message using the activity as context.
                                    endFailCallBack(callbackContext, response.code(), errorMessage);
                                }
                            }

                            //确认添加成功
                            private void pairSuccessInd(HxjBluetoothDevice hxjBluetoothDevice, final Response<DnaInfo> dnaResponse) {
                                // A fresh auth action for the same device, filled from the DnaInfo
                                // that addDevice returned; pairing is not complete until
                                // pairSuccessInd confirms it.
                                BlinkyAuthAction authAction = new BlinkyAuthAction.Builder().hxjBluetoothDevice(hxjBluetoothDevice).build();
                                //在添加结果中获取设备的协议版本等信息，提取后附加到以下字段中。
                                //设置bleProtocolVer字段如果有，就填如果没有，填0.
                                authAction.setBleProtocolVer(dnaResponse.body().getProtocolVer());
                                //设置authCode字段如果有，就填如果没有，填empty.
                                authAction.setAuthCode(dnaResponse.body().getAuthorizedRoot());
                                //设置dnaKey字段如果有，就填如果没有，填empty.
                                authAction.setDnaKey(dnaResponse.body().getDnaAes128Key());
                                //设置mac字段如果有，就填如果没有，填empty.
                                authAction.setMac(dnaResponse.body().getMac());
                                //设置keyGroupId。
                                authAction.setKeyGroupId(900);
                                //把设备基本信息类赋值进去。
                                authAction.setHxjBluetoothDevice(hxjBluetoothDevice);
                                //建立一个BlinkyAction 对象。
                                BlinkyAction blinkyAction = new BlinkyAction();
                                //赋值BlinkyAction
                                blinkyAction.setBaseAuthAction(authAction);
                                //完成添加，这一步确认以后才算完全添加成功。
                                getClient().pairSuccessInd(blinkyAction, true, new FunCallback() {
                                    @Override
                                    public void onResponse(Response response) {
                                        //添加完成后需要关闭蓝牙。
                                        getClient().disConnectBle(null);
                                        if (response.isSuccessful()) {

                                            // 返回数据给js
                                            buildJsLockInfo(dnaResponse, authAction);

                                        } else {
                                            endFailCallBack(callbackContext, 1, "添加失败");
                                        }

                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        endFailCallBack(callbackContext, 1, t.getMessage());
                                    }
                                });
                            }

                            // 构造对像数组
                            private void buildJsLockInfo(Response<DnaInfo> response, BlinkyAuthAction authAction) {
                                DnaInfo dnaInfo = response.body();
                                // authCode is read back from authAction, which was set from
                                // getAuthorizedRoot; every other field is read straight from
                                // DnaInfo.
                                String authCode = authAction.getAuthCode();
                                int bleProtocolVer = dnaInfo.protocolVer;
                                String mac = dnaInfo.mac;
                                String initTag = dnaInfo.initTag;
                                int lockType = dnaInfo.deviceType;
                                int rfModuleType = dnaInfo.rFMoudleType;
                                String rfModuleMac = dnaInfo.RFModuleMac;
                                String hardwareVersion = dnaInfo.hardWareVer;
                                String softwareVersion = dnaInfo.softWareVer;
                                String dnaKey = dnaInfo.dnaAes128Key;
                                try {
                                    JSONObject item = new JSONObject();
                                    item.put("authCode", authCode);
                                    item.put("authCodeType", 1);//是否是授权码
                                    item.put("bleProtocolVer", bleProtocolVer);
                                    // The MAC is sent as lockMac and the key as aesKey, while open
                                    // and deleteLock read the keys mac, authCode and aesKey from
                                    // their arguments.
                                    item.put("lockMac", mac);
                                    item.put("lockTag", initTag);
                                    item.put("lockType", lockType);
                                    item.put("rfModuleType", rfModuleType);
                                    item.put("rfModuleMac", rfModuleMac);
                                    item.put("aesKey", dnaKey);
                                    item.put("hardwareVersion", hardwareVersion);
                                    item.put("softwareVersion", softwareVersion);
                                    JSONArray result = new JSONArray();
                                    // The result is always an array holding exactly one lock
                                    // object.
                                    result.put(item);
                                    endSuccessCallBack(callbackContext, result);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A failure while building the JSON is reported as code 1 with
                                    // the exception's message.
                                    endFailCallBack(callbackContext, 1, e.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                t.printStackTrace();
                                // Transport or library failures of addDevice are reported with
                                // code 1 and the throwable's message.
                                endFailCallBack(callbackContext, 1, t.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                        // Scanner failures pass the scanner's own error code through to JS.
                        endFailCallBack(callbackContext, errorCode, "扫描失败");
                    }
                });
    }

    // 结束扫描
    private void stopScan() {
        // Acts on the scanner singleton, so it ends whatever scan is running; it is called both by
        // the stopScan action and on the first result batch.
        HxjScanner.getInstance().stopScan();
    }

    // 正确返回
    private void endSuccessCallBack(CallbackContext callbackContext, JSONArray result) {
        Log.e("endSuccessCallBack", "====成功结束====");
        // Success always carries a JSONArray: the one-item lock array after pairing, an empty
        // array after open or delete.
        callbackContext.success(result);
    }

    // 错误返回
    private void endFailCallBack(CallbackContext callbackContext, int errorCode, String msg) {
        Log.e("endFailCallBack", "====失败结束====");
        // Builds the error text as code then message, so code 5 with "扫描失败" becomes
        // "[err=5],扫描失败".
        callbackContext.error("[err=" + errorCode + "]," + msg);
    }

    // 开门
    private void openLock(String mac, String authCode, String dnaKey, final CallbackContext callbackContext) {
        // Built from the MAC alone, then filled with the authCode and key that pairing returned to
        // JS.
        BlinkyAuthAction action = new BlinkyAuthAction.Builder().mac(mac).build();
        action.setAuthCode(authCode);
        action.setDnaKey(dnaKey);
        action.setMac(mac);
        action.setKeyGroupId(900);
        //设置协议版本。
        action.setBleProtocolVer(0x1C);
        OpenLockAction openLockAction = new OpenLockAction();
        openLockAction.setBaseAuthAction(action);
        getClient().openLock(openLockAction, new FunCallback<HxBLEUnlockResult>() {
            @Override
            public void onResponse(Response<HxBLEUnlockResult> response) {
                //开门时需要关闭蓝牙。
                getClient().disConnectBle(null);
                if (response.isSuccessful()) {
                    endSuccessCallBack(callbackContext, new JSONArray());
                } else {
                    // Uses the application context here, where pairing errors use the activity.
                    String errorMessage = StatusCode.parse(response.code(), cordova.getActivity().getApplicationContext());
                    endFailCallBack(callbackContext, response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Throwable t) {

                // The library's error code is read from the HxbleError, and its message is passed
                // on unchanged.
                int errorCode = ((HxbleError) t).getmErrorCode();
                String errorMessage = t.getMessage();
                //开门时需要关闭蓝牙。
                getClient().disConnectBle(null);
                endFailCallBack(callbackContext, errorCode, errorMessage);
            }
        });
    }

    // 删除门锁
    private void deleteLock(String mac, String authCode, String dnaKey, final CallbackContext callbackContext) {
        // Only the MAC, authCode and key are set; unlike openLock, no key group or protocol
        // version is given.
        BlinkyAuthAction action = new BlinkyAuthAction.Builder().mac(mac).build();
        action.setAuthCode(authCode);
        action.setDnaKey(dnaKey);
        action.setMac(mac);
        BlinkyAction blinkyAction = new BlinkyAction();
        blinkyAction.setBaseAuthAction(action);
        getClient().delDevice(blinkyAction, new FunCallback<String>() {
            @Override
            public void onResponse(Response<String> response) {
                //删除后需要关闭蓝牙。
                getClient().disConnectBle(null);
                //删除成功。
                if (response.isSuccessful()) {
                    // Deletion success answers with an empty array, the same as a successful open.
                    endSuccessCallBack(callbackContext, new JSONArray());
                } else {
                    //删除失败。
                    String errorMessage = StatusCode.parse(response.code(), cordova.getActivity().getApplicationContext());
                    endFailCallBack(callbackContext, response.code(), errorMessage);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Failure handling matches openLock: read the HxbleError code, disconnect, then
                // report.
                int errorCode = ((HxbleError) t).getmErrorCode();
                String errorMessage = t.getMessage();
                getClient().disConnectBle(null);
                endFailCallBack(callbackContext, errorCode, errorMessage);
            }
        });
    }
}
