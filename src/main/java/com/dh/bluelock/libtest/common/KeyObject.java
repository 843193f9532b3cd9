/*
 * Holds one key of the DMS key list. The JSON constructor requires all five string fields and
 * throws JSONException if any is missing. nearBy is never read from JSON: it stays false until a
 * caller sets it, as DmsExample does before openLock.
 */
package com.dh.bluelock.libtest.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lock key of the DMS key list.
 */
public class KeyObject {

    private String KEYLOCKID;
    private String KEYLOCKPASSWORD;
    private String KEYLOCKMAC;
    private String ADDR;
    private String KEYLOCKTYPE;
    private boolean nearBy;

    /**
     * Leaves every string field null until it is set.
     */
    public KeyObject() {
    }

    public KeyObject(JSONObject object) throws JSONException {
        KEYLOCKID = object.getString("KEYLOCKID");
        KEYLOCKPASSWORD = object.getString("KEYLOCKPASSWORD");
        KEYLOCKMAC = object.getString("KEYLOCKMAC");
        ADDR = object.getString("ADDR");
        KEYLOCKTYPE = object.getString("KEYLOCKTYPE");
    }

    public String getKEYLOCKID() {
        return KEYLOCKID;
    }

    public void setKEYLOCKID(String KEYLOCKID) {
        this.KEYLOCKID = KEYLOCKID;
    }

    public String getKEYLOCKPASSWORD() {
        return KEYLOCKPASSWORD;
    }

    public void setKEYLOCKPASSWORD(String KEYLOCKPASSWORD) {
        this.KEYLOCKPASSWORD = KEYLOCKPASSWORD;
    }

    public String getKEYLOCKMAC() {
        return KEYLOCKMAC;
    }

    public void setKEYLOCKMAC(String KEYLOCKMAC) {
        this.KEYLOCKMAC = KEYLOCKMAC;
    }

    public void setADDR(String ADDR) {
        this.ADDR = ADDR;
    }

    public void setKEYLOCKTYPE(String KEYLOCKTYPE) {
        this.KEYLOCKTYPE = KEYLOCKTYPE;
    }

    public boolean isNearBy() {
        return nearBy;
    }

    public void setNearBy(boolean nearBy) {
        this.nearBy = nearBy;
    }
}
