package com.dh.bluelock.callback;

import com.dh.bluelock.object.LEDevice;

import java.util.List;

/**
 * Stand-in for the DH lock SDK (a device SDK that no registry serves): the events that the SDK
 * reports to the app, as BlueLock receives them.
 */
public interface BlueLockPubCallBack {

    void onBleInit(int status);

    void connectDeviceCallBack(int status, int connStatus);

    void disconnectDeviceCallBack(int status, int reason);

    void connectingDeviceCallBack(int connect);

    void openCloseDeviceCallBack(int status, int batteryVol, String... verifyPasswd);

    void readPaswdAndCardKeyCallBack(int status, int totalKeys, int keyIndex, String userId, int keyStatus);

    void addPaswdAndCardKeyCallBack(int status);

    void deletePaswdAndCardKeyCallBack(int status);

    void readClockCallBack(int status, int year, int month, int day, int hour, int minute, int second);

    void setClockCallBack(int status);

    void scanDeviceCallBack(LEDevice leDevice, int validCount, int deviceIndex);

    void scanDeviceEndCallBack(int status);

    void setDeviceConfigCallBack(int status);

    void confCommunityUnitCallBack(int status);

    void confDeviceIdAndUnitCallBack(int status);

    void configServerCallBack(int status);

    void configWifiCallBack(int status);

    void configWifiHeartBeatCallBack(int status);

    void delCommunityUnitCallBack(int status);

    void delLockRecordCallBack(int status);

    void flashAddKeyCallBack(int status);

    void flashDeleteKeyCallBack(int status);

    void flashReadKeyWithIndexCallBack(int status);

    void modifyDeviceNamCallBack(int status);

    void modifyDevicePasswordCallBack(int status);

    void readCommunityUnitCallBack(int status, int communityId, int unit, List result);

    void readDeviceConfigCallBack(int status, int openRSSI, int spliteTime, int enableRemote, int monitorCfg);

    void readDeviceInfoCallBack(int status, String devicePSW, int deviceType);

    void readDeviceUnitCallBack(int status, String communityId, String unit);

    void readGPRSAPNCallBack(int status, String apn);

    void readInputStatusCallBack(int status, int sw);

    void readLockRecordCallBack(int status, int totalItem, int currentItem, List result);

    void readVerInfoCallBack(int status, String verName, String createDate, int devType);

    void registeDeviceCallBack(int status);

    void resetDeviceCallBack(int status);

    void servicefoundCallBack(int status, int rst);

    void setDefaultDeviceCallBack(int status);

    void setGPRSAPNCallBack(int status);
}
