/*
 * Bridges JavaScript calls to a Bluetooth lock library. execute decodes the device from the first
 * argument and starts a library operation. The outcome usually arrives later through the
 * BlueLockPubCallBack methods, which answer a stored callback context. Scan requests keep their
 * own context, while every other action replaces a single shared one, so library results go to the
 * most recent non-scan call. Scan results gather in a list and a map of seen device ids; the scan
 * action resets both, and the end-of-scan callback sends the list back. Every call first
 * reinitialises the library handle and registers this object for results.
 */
package com.welrador.rent.plugin;

import android.util.Log;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueLock extends CordovaPlugin  implements BlueLockPubCallBack {

    /**
     * Replaced on every execute by initData and used by all action methods, including the one that
     * removes the result registration.
     */
    private BlueLockPub blueLockPub;

    private static final String ACTION_REMOVE_CALLBACK="removeCallBack";
    private static final String ACTION_SCAN_DOOR="scanDevice";
    private static final String ACTION_BLUE_INIT="blueInit";
    private static final String ACTION_CONNECT="connect";
    private static final String ACTION_DISCONNECT="disconnect";
    private static final String ACTION_OPEN_DOOR="openDoor";
    private static final String ACTION_OPEN_DOOR_II="openDoorII";
    private static final String ACTION_CLOSE_DOOR="closeDoor";
    private static final String ACTION_SET_CLOCK="setClock";
    private static final String ACTION_READ_CLOCK="readClock";

    private static final String ACTION_ADD_PASSWORD_CARD="addPasswordAndCardKey";
    private static final String ACTION_DELETE_PASSWORD_CARD="deletePasswordAndCardKey";
    private static final String ACTION_READ_PASSWORD_CARD="readPasswordAndCardKey";

    private static final String ACTION_GENERATE_VISIT_PASSWORD = "generateVisitPassword";
    private static final String ACTION_CONFIG_DEVICE="configDevice";
    private static final String ACTION_DELETE_ALL="deleteAll";
    private static final String ACTION_CHANGE_PASSWORD = "changePassword";

    /**
     * JSON list of scanned locks sent when a scan ends; each scan action resets it, and it is
     * filled on the UI thread.
     */
    private JSONArray scannedLocks=null;
    private String actionName;
    /**
     * Context answered by every library callback except the scan ones; each non-scan execute
     * overwrites it, so an earlier call still waiting loses its answer.
     */
    private CallbackContext callbackContent =null;
    /**
     * Kept apart so a scan in progress still reports to its own caller while other actions run.
     */
    private CallbackContext scanCallbackContent =null;

    /**
     * Device ids already added during the current scan, used to drop repeated reports of the same
     * lock.
     */
    private Map<String,String> scannedLockNames=null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)throws JSONException{
        this.actionName=action;
        if (ACTION_SCAN_DOOR.equals(action))
            scanCallbackContent=callbackContext;
        else
            callbackContent =callbackContext;
        // Runs before every action, so the library handle and result registration are restored
        // even after removeCallBack.
        initData();

        if (ACTION_BLUE_INIT.equals(action)){
            blueInit();
        } else if(ACTION_CONNECT.equals(action)){
                // Only starts the connection; success is never reported, and failures come back
                // through connectDeviceCallBack.
                LEDevice leDevice = this.jsonArrayToDevice(args);
                startConnDev(leDevice);
        } else if (ACTION_DISCONNECT.equals(action)){
            LEDevice leDevice = this.jsonArrayToDevice(args);
            disconnectDevice(leDevice);
        } else if (ACTION_OPEN_DOOR.equals(action)){
            try {
                LEDevice leDevice = this.jsonArrayToDevice(args);
                openDevice(leDevice);

            } catch (Exception e) {
                // jsonArrayToDevice handles its own JSON errors, so this catch sees other
                // exceptions, such as those thrown while starting the open; a normal result
                // arrives in openCloseDeviceCallBack.
                callbackContext.error(1);
            }
        } else if (ACTION_OPEN_DOOR_II.equals(action) || ACTION_CLOSE_DOOR.equals(action)) {
            // these actions are accepted but do nothing
        } else if (ACTION_ADD_PASSWORD_CARD.equals(action)){
            LEDevice leDevice = this.jsonArrayToDevice(args);
            // The second argument carries the operation fields; if it is missing, getJSONObject
            // throws out of execute.
            JSONObject jsonObject = args.getJSONObject(1);
            addPasswordAndCardKey(leDevice,jsonObject);

        } else if (ACTION_DELETE_PASSWORD_CARD.equals(action)){
            LEDevice leDevice = this.jsonArrayToDevice(args);
            JSONObject jsonObject = args.getJSONObject(1);
            deletePasswordAndCardKey(leDevice,jsonObject);

        } else if (ACTION_READ_PASSWORD_CARD.equals(action)){
            LEDevice leDevice = this.jsonArrayToDevice(args);
            JSONObject jsonObject = args.getJSONObject(1);
            readPasswordAndCardKey(leDevice,jsonObject);

        } else if (ACTION_READ_CLOCK.equals(action)) {
            LEDevice leDevice = this.jsonArrayToDevice(args);
            readLockClock(leDevice);

        } else if (ACTION_SET_CLOCK.equals(action)) {
            LEDevice leDevice = this.jsonArrayToDevice(args);
            JSONObject jsonObject = args.getJSONObject(1);
            setLockClock(leDevice,jsonObject);

        }else if (ACTION_GENERATE_VISIT_PASSWORD.equals(action)){

            String validation =   args.getString(0);
            String issueTime  =   args.getString(1);
            // Arguments are read by position; a non-numeric third argument makes parseInt throw
            // out of execute uncaught.
            int durationTime  =  Integer.parseInt(args.getString(2));
            // Answered synchronously, unlike most actions, because the library returns the
            // password directly; null or empty produces an error with an empty message.
            String pwd = blueLockPub.generateVisitPassword(validation,issueTime,durationTime);
            if(pwd!=null&&!pwd.isEmpty())
                callbackContent.success(pwd);
            else
                callbackContent.error("");

        } else if (ACTION_SCAN_DOOR.equals(action)){
            // Fresh collections for each scan, so locks from an earlier scan are not returned
            // again.
            scannedLockNames = new HashMap<String,String>();
            scannedLocks=new JSONArray();
            scanDevice();

        }else if (ACTION_REMOVE_CALLBACK.equals(action)){
            removeCallBack();
            // Answers at once; the registration comes back through initData on the next execute.
            callbackContext.success("true");

        } else if (ACTION_CONFIG_DEVICE.equals(action)){
            LEDevice leDevice = this.jsonArrayToDevice(args);
            // The RSSI threshold is the second argument, read as an int.
            int rssi = args.getInt(1);
            configDevice(leDevice,rssi);

        } else if(ACTION_DELETE_ALL.equals(action)){
            LEDevice leDevice = this.jsonArrayToDevice(args);
            deleteAll(leDevice);
        }

        // Unknown actions also return true, so none is rejected to JavaScript, and such calls get
        // no answer.
        return true;
    }

    private void  initData(){
        blueLockPub = BlueLockPub.bleLockInit(cordova.getActivity()
                .getApplicationContext());
        blueLockPub.addResultCallBack(this);// 注册回调接口
    }

    private void blueInit(){
        // A non-zero status from bleInit is sent as the error code; onBleInit may later report on
        // the same context again.
        int status=blueLockPub.bleInit(cordova.getActivity());
        if(status==0)
            callbackContent.success(status);
        else
            callbackContent.error(status);
        Log.e("message","blueInit ok"+String.valueOf(status));

    }

    private void startConnDev(LEDevice leDevice) {
       blueLockPub.connectDevice(leDevice);
    }

    private void disconnectDevice(LEDevice leDevice){
        blueLockPub.disconnectDevice(leDevice);
    }

    private void closeDevice(LEDevice leDevice){
    }

    private void openDevice(LEDevice leDevice){
        // The device id and password go both inside the LEDevice and as separate arguments.
        blueLockPub.oneKeyOpenDevice(leDevice,leDevice.getDeviceId(),leDevice.getDevicePsw());
    }

    private void addPasswordAndCardKey(LEDevice leDevice,JSONObject data){
        String pwd=leDevice.getDevicePsw();
        String deviceId=leDevice.getDeviceId();
        try {
            // Each field is read with get and String.valueOf, so JSON numbers and numeric strings
            // both parse (3 or "3" gives 3); a non-numeric value throws NumberFormatException,
            // which the JSONException handler does not catch.
            int type=Integer.parseInt(String.valueOf(data.get("type")));
            String userId=String.valueOf(data.get("userId"));
            String keyInfo=String.valueOf(data.get("keyInfo"));
            int activeYear=Integer.parseInt(String.valueOf(data.get("activeYear")));
            int activeMonth=Integer.parseInt(String.valueOf(data.get("activeMonth")));
            int activeDay=Integer.parseInt(String.valueOf(data.get("activeDay")));
            try {
                blueLockPub.oneKeyAddPaswdAndCardKey(leDevice, deviceId, pwd, type, userId, keyInfo, activeYear, activeMonth, activeDay);
            }catch (Throwable t){
                // Failures thrown by the library call are reported as code 10, a missing JSON
                // field as code 1.
                callbackContent.error(10);
            }

        }catch (JSONException e){
            e.printStackTrace();
            callbackContent.error(1);
        }

    }

    private void deletePasswordAndCardKey(LEDevice leDevice,JSONObject data){
        String pwd=leDevice.getDevicePsw();
        String deviceId=leDevice.getDeviceId();
        try {
            int type=Integer.parseInt(String.valueOf(data.get("type")));
            String userId=String.valueOf(data.get("userId"));
            // The result arrives in deletePaswdAndCardKeyCallBack.
            blueLockPub.oneKeyDeletePaswdAndCardKey(leDevice, deviceId, pwd, type, userId);
        }catch (JSONException e){
            e.printStackTrace();
            callbackContent.error(1);
        }

    }

    private void readPasswordAndCardKey(LEDevice leDevice,JSONObject data){
        String pwd=leDevice.getDevicePsw();
        String deviceId=leDevice.getDeviceId();
        try {
            // keyIndex selects which stored key the lock reports; the reply comes through
            // readPaswdAndCardKeyCallBack.
            int keyIndex=Integer.parseInt(String.valueOf(data.get("keyIndex")));
            blueLockPub.readPaswdAndCardKey(leDevice, deviceId, pwd, keyIndex);
        }catch (JSONException e){
            e.printStackTrace();
            callbackContent.error(1);
        }

    }

    private void readLockClock(LEDevice leDevice){
        String pwd=leDevice.getDevicePsw();
        String deviceId=leDevice.getDeviceId();
        blueLockPub.oneKeyReadClock(leDevice,deviceId,pwd);
    }

    private void setLockClock(LEDevice leDevice,JSONObject data){
        try {
            int year= Integer.parseInt(String.valueOf(data.get("year")));
            // Calendar months are zero-based, so month 3 from JavaScript becomes 2, which is
            // March.
            int month=Integer.parseInt(String.valueOf(data.get("month")))-1;
            int date= Integer.parseInt(String.valueOf(data.get("date")));
            int hour=Integer.parseInt(String.valueOf(data.get("hour")));
            int minute= Integer.parseInt(String.valueOf(data.get("minute")));
            int second=Integer.parseInt(String.valueOf(data.get("second")));
            String pwd=leDevice.getDevicePsw();
            String deviceId=leDevice.getDeviceId();

            // Uses the phone's default time zone; set leaves the milliseconds of the current time
            // in place.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year,month,date,hour,minute,second);
            Date time = calendar.getTime();
            blueLockPub.oneKeySetClock(leDevice,deviceId,pwd,time);
        }catch (JSONException e){
            e.printStackTrace();
            callbackContent.error(1);
        }

    }

    private void scanDevice(){
        // 3000 is handed to the library's scan; each device and the end of the scan come back
        // through scanDeviceCallBack and scanDeviceEndCallBack.
        blueLockPub.scanDevice(3000);
    }

    private void configDevice(LEDevice leDevice,int rssi){
        // Only the RSSI comes from the caller; the other three numbers are fixed values passed
        // through, and the result arrives in setDeviceConfigCallBack.
        blueLockPub.oneKeyConfigDevice(leDevice, leDevice.getDeviceId(), leDevice.getDevicePsw(), rssi, 10000, 2, 1300);
    }

    private void deleteAll(LEDevice leDevice){
        // Reuses the delete operation with type 10 and user id "00000000", so its result comes
        // back as a deletePaswdAndCardKeyCallBack answer.
        blueLockPub.oneKeyDeletePaswdAndCardKey(leDevice,leDevice.getDeviceId(),leDevice.getDevicePsw(),10,"00000000");

    }


    private void removeCallBack(){
        blueLockPub.removeResultCallBack(this);
    }
    @Override
    public void onBleInit(int status) {
        if(status==0) {
            Log.e("message", "blueInit ok");
            callbackContent.success(status);
        }
        else
            callbackContent.error(status);
    }

    @Override
    public void connectDeviceCallBack(final int status, final int connStatus) {
        Log.e("connStatus","===============connStatus: "+String.valueOf(connStatus)+"===========");
        // A successful connection sends nothing, so the caller's context stays open until a later
        // failure or another action's result.
        if (0 != status) {
            callbackContent.error(status);
        }
    }

    @Override
    public void disconnectDeviceCallBack(int status, int reason) {
        // Status and reason are ignored: every disconnect reaches JavaScript as error -2.
        callbackContent.error(-2);
    }

    @Override
    public void connectingDeviceCallBack(int connect) {
        Log.e("conning","==============conning："+String.valueOf(connect)+"==============");
    }

    @Override
    public void openCloseDeviceCallBack(int status, int batteryVol,
                                        String... verifyPasswd) {
        if(status==0) {
            Log.e("message", "openCloseDevice ok");
            // Success carries the battery value reported by the lock instead of the status.
            callbackContent.success(batteryVol);
        }
        else
            callbackContent.error(status);
    }

    @Override
    public void readPaswdAndCardKeyCallBack(int status, int totalKeys,
                                            int keyIndex, String userId, int keyStatus) {
        Log.e("message","readPaswdAndCardKey totalKey"+String.valueOf(totalKeys));
        Log.e("message","readPaswdAndCardKey currentKey"+String.valueOf(keyIndex));
        Log.e("message","readPaswdAndCardKey userId"+userId);
        Log.e("message","readPaswdAndCardKey keyStatus"+String.valueOf(keyStatus));
        // Only a zero status builds the result object with the keys totalKey, currentKey, userId
        // and keyStatus.
        if(status==0) {
            JSONObject result=new JSONObject();
            try{
                result.put("totalKey",totalKeys);
                result.put("currentKey",keyIndex);
                result.put("userId",userId);
                result.put("keyStatus",keyStatus);
            }catch (JSONException e){
                e.printStackTrace();
            }
            // A JSON error while filling is only logged, and the partly filled object is still
            // sent.
            callbackContent.success(result);
        }

        else
            callbackContent.error(status);
    }

    @Override
    public void addPaswdAndCardKeyCallBack(int status) {
        Log.e("message","addPaswdAndCardKey ok dep");
        if(status==0)
            callbackContent.success(status);
        else
            callbackContent.error(status);

    }

    @Override
    public void deletePaswdAndCardKeyCallBack(int status) {
        Log.e("message","deletePaswdAndCardKey ok dep");
        if(status==0)
            callbackContent.success(status);
        else
            callbackContent.error(status);
    }

    @Override
    public void readClockCallBack(int status, int year, int month, int day,
                                  int hour, int minute, int second) {
        if (status == 0) {
            // The two-digit year is prefixed with "20", so year 24, month 3, day 7, 9:05:00 gives
            // "2024/03/07 09:05:00".
            String dataTime = "20" + formatNum(year) + "/" + formatNum(month) + "/" + formatNum(day) + " " + formatNum(hour) + ":" + formatNum(minute) + ":" + formatNum(second);
            callbackContent.success(dataTime);
        } else
            callbackContent.error(status);
    }


    @Override
    public void setClockCallBack(int status) {
        if(status==0) {
            Log.e("message", "setClockCallBack ok");
            callbackContent.success(status);
        }
        else
            callbackContent.error(status);

    }

    @Override
    public void scanDeviceCallBack(final LEDevice leDevice, final int validCount,final int deviceIndex) {
        // Runs on the UI thread, so both scan callbacks touch the list and map only there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("scanDeviceCallBack",leDevice.getDeviceName());
                // Created here in case a result arrives before any scan action has set them up.
                if(scannedLockNames==null)
                    scannedLockNames=new HashMap<String, String>();
                if(scannedLocks==null)
                    scannedLocks=new JSONArray();
                // Keeps only device types "00" and "05" and only the first report of each device
                // id, so a lock seen three times in one scan is listed once.
                if(("00".equals(leDevice.getDeviceType())||"05".equals(leDevice.getDeviceType()))&&!scannedLockNames.containsKey(leDevice.getDeviceId())) {
                    scannedLockNames.put(leDevice.getDeviceId(), leDevice.getDeviceName());
                    scannedLocks.put(deviceToJSONObject(leDevice));
                }
            }
        });

    }

    @Override
    public void scanDeviceEndCallBack(final int status) {
        Log.e("scanDeviceEndCallBack", "======================5S后扫描结束=======================");
        // Sent from the UI thread too, after the devices that were reported before the end.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(scanCallbackContent!=null) {
                    // A zero status returns the collected list, or an empty array if none was
                    // created; any other status is sent as the error code.
                    if(scannedLocks!=null&&status==0) {
                        scanCallbackContent.success(scannedLocks);
                    }else if(scannedLocks==null&&status==0){
                        scanCallbackContent.success(new JSONArray());
                    }else{
                        scanCallbackContent.error(status);
                    }
                }
            }
        });

    }

    @Override
    public void setDeviceConfigCallBack(int status) {
        // Answers the configDevice action, with 0 on success.
        if(status==0)
            callbackContent.success(status);
        else
            callbackContent.error(status);
    }

    /**
     * Pads single digits to two places: 7 gives "07", and 12 stays "12".
     */
    private String formatNum(int num) {
        if(num<10)
            return "0"+num;
        return String.valueOf(num);
    }

    /**
     * Reads the first argument's object, and the same deviceId value fills both id and deviceId.
     * All reads happen before any setter, so one missing key leaves every field of the returned
     * device unset instead of failing the call.
     */
    private LEDevice jsonArrayToDevice(JSONArray devices) {
        LEDevice leDevice=new LEDevice();
        try{
            JSONObject deviceJSON=devices.getJSONObject(0);
            String id=String.valueOf(deviceJSON.get("deviceId"));
            String deviceId=String.valueOf(deviceJSON.get("deviceId"));
            String deviceName=String.valueOf(deviceJSON.get("deviceName"));
            String deviceType=String.valueOf(deviceJSON.get("deviceType"));
            String deviceAddr=String.valueOf(deviceJSON.get("deviceAddr"));
            String devicePsw=String.valueOf(deviceJSON.get("devicePsw"));

            leDevice.setId(id);
            leDevice.setDeviceId(deviceId);
            leDevice.setDeviceName(deviceName);
            leDevice.setDeviceType(deviceType);
            leDevice.setDeviceAddr(deviceAddr);
            leDevice.setDevicePsw(devicePsw);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return leDevice;
    }

    /**
     * Writes the keys jsonArrayToDevice reads, plus deviceAlias, so a scanned entry can be passed
     * back as a device argument.
     */
    private JSONObject deviceToJSONObject(LEDevice leDevice){
        JSONObject obj=new JSONObject();
        try{
            obj.put("deviceId",leDevice.getDeviceId());
            obj.put("deviceName",leDevice.getDeviceName());
            obj.put("deviceAddr",leDevice.getDeviceAddr());
            obj.put("deviceAlias",leDevice.getDeviceAlias());
            obj.put("devicePsw",leDevice.getDevicePsw());
            obj.put("deviceType",leDevice.getDeviceType());
        }catch (JSONException e){
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * The remaining callbacks exist to implement the interface and do nothing, so results of those
     * library operations never reach JavaScript and the current context gets no answer from them.
     */
    @Override
    public void confCommunityUnitCallBack(int status) {
    }

    @Override
    public void confDeviceIdAndUnitCallBack(int status) {
    }

    @Override
    public void configServerCallBack(int status) {
    }

    @Override
    public void configWifiCallBack(int status) {
    }

    @Override
    public void configWifiHeartBeatCallBack(int status) {
    }

    @Override
    public void delCommunityUnitCallBack(int status) {
    }

    @Override
    public void delLockRecordCallBack(int status) {
    }

    @Override
    public void flashAddKeyCallBack(int status) {
    }

    @Override
    public void flashDeleteKeyCallBack(int status) {
    }

    @Override
    public void flashReadKeyWithIndexCallBack(int status) {
    }

    @Override
    public void modifyDeviceNamCallBack(int status) {
    }

    @Override
    public void modifyDevicePasswordCallBack(int status) {
    }

    @Override
    public void readCommunityUnitCallBack(int status, int communityId,
                                          int Unit, List result) {
    }

    @Override
    public void readDeviceConfigCallBack(int status, int openRSSI,
                                         int spliteTime, int enableRemote, int monitorCfg) {
    }

    @Override
    public void readDeviceInfoCallBack(int status, String devicePSW,
                                       int deviceType) {
    }

    @Override
    public void readDeviceUnitCallBack(int status, String communityId,
                                       String Unit) {
    }

    @Override
    public void readGPRSAPNCallBack(int status, String apn) {
    }

    @Override
    public void readInputStatusCallBack(int status, int sw) {
    }

    @Override
    public void readLockRecordCallBack(int status, int totalItem,
                                       int currentItem, List result) {
    }

    @Override
    public void readVerInfoCallBack(int status, String verName,
                                    String createDate, int devType) {
    }

    @Override
    public void registeDeviceCallBack(int status) {
    }

    @Override
    public void resetDeviceCallBack(int status) {
    }

    @Override
    public void servicefoundCallBack(int status, int rst) {
    }

    @Override
    public void setDefaultDeviceCallBack(int status) {
    }

    @Override
    public void setGPRSAPNCallBack(int status) {
    }



}
