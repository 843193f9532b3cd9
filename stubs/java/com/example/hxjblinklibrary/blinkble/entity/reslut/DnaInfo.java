package com.example.hxjblinklibrary.blinkble.entity.reslut;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): what a lock tells of itself when it is added, with the keys made for this pairing.
 */
public class DnaInfo {

    public int protocolVer;
    public String mac;
    public String initTag;
    public int deviceType;
    public int rFMoudleType;
    public String RFModuleMac;
    public String hardWareVer;
    public String softWareVer;
    public String dnaAes128Key;
    public String authorizedRoot;

    public int getProtocolVer() {
        return protocolVer;
    }

    public String getMac() {
        return mac;
    }

    public String getDnaAes128Key() {
        return dnaAes128Key;
    }

    public String getAuthorizedRoot() {
        return authorizedRoot;
    }
}
