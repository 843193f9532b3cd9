/*
 * Opens a Bluetooth lock through the DMSPub library. execute reads the open action's parameters,
 * and open initialises DMSPub with a provider-specific key pair and sends a KeyObject. The library
 * then calls onOpenLockResult, which answers the saved JavaScript callback and unregisters this
 * plugin.
 */
package com.welrador.rent.plugin;

import android.util.Log;

import com.dh.bluelock.libtest.common.DMSCallBack;
import com.dh.bluelock.libtest.common.DMSPub;
import com.dh.bluelock.libtest.common.KeyObject;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DHLock extends CordovaPlugin implements DMSCallBack {
    // 动作，开锁
    private static  final String ACTION_OPEN = "open";
    private String actionName;
    private DMSPub dmsPub;
    private Map<String, String> tempMap = null;
    /**
     * Holds the callback of the latest open call until onOpenLockResult answers it.
     */
    private CallbackContext callbackContent = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        actionName = action;
        if(ACTION_OPEN.equals(action)){
            callbackContent = callbackContext;
            JSONObject param = args.getJSONObject(0);
            // String.valueOf accepts numbers as well as strings, so a deviceId sent as 123 becomes
            // "123"; a missing key makes param.get throw JSONException and open is never reached.
            String deviceId = String.valueOf(param.get("deviceId"));
            String devicePsw = String.valueOf(param.get("devicePsw"));
            String deviceAddr = String.valueOf(param.get("deviceAddr"));
            String provider = String.valueOf(param.get("provider"));
            this.open(provider, deviceId, devicePsw, deviceAddr);
        }
        return true;
    }


    // 开锁
    private void open(String provider, String deviceId, String devicePsw, String deviceAddr){
        String appPrimaryKey = "";
        String appSecondKey = "";
        // The provider picks the key pair given to dmsPubInit; any provider other than HHZ or
        // PAHHZ passes empty strings for both.
        if("HHZ".equals(provider)){
            appPrimaryKey = "YOUR_HHZ_APP_PRIMARY_KEY";
            appSecondKey = "YOUR_HHZ_APP_SECOND_KEY";
        } else if("PAHHZ".equals(provider)){
            appPrimaryKey =  "YOUR_PAHHZ_APP_PRIMARY_KEY";
            appSecondKey = "YOUR_PAHHZ_APP_SECOND_KEY";
        }

        // The instance is fetched and initialised again on every open, with the application
        // context.
        dmsPub = DMSPub.instance(this.cordova.getActivity().getApplicationContext());

        dmsPub.dmsPubInit(this.cordova.getActivity().getApplicationContext(),
                 "",//HCloud_AppId，没有AppId可用空值或空字符串代替。
                 appPrimaryKey,//HCloud_AppPrimaryKey,
                 appSecondKey,//HCloud_AppSecondKey,
                 "",//g_url,
                 "" );
        KeyObject keyObject = new KeyObject();
        keyObject.setKEYLOCKID(deviceId);
        keyObject.setKEYLOCKPASSWORD(devicePsw);
        keyObject.setKEYLOCKMAC(deviceAddr);
        // deviceAddr fills both the MAC and the address field.
        keyObject.setADDR(deviceAddr);
        keyObject.setKEYLOCKTYPE("11");
        keyObject.setNearBy(true);
        // Registered before openLock so that the result reaches onOpenLockResult, which removes it
        // again once it has answered.
        dmsPub.addResultCallBack(this);
        dmsPub.openLock(keyObject);

    }

    @Override
    public void onOpenLockResult(int resultCode, int batteryLevel, String id) {
        if(resultCode==0)
        {
            Log.e("message", "openCloseDevice ok");
            // Result code 0 sends the battery level to JavaScript as success; any other code is
            // sent as the error value.
            callbackContent.success(batteryLevel);
        } else {
            callbackContent.error(resultCode);
        }
        dmsPub.removeResultCallBack(this);
    }

    @Override
    public void netWorkResult(int resultCode) {

    }

    @Override
    public void onTokenCallBack(int resultCode, String lockId) {

    }

    @Override
    public void onDMSKeyListCallBack(int resultCode, List list) {

    }

    @Override
    public void onSetLockClockCallBack(int resultCode) {

    }
}
