package com.example.hxjblinklibrary.blinkble.profile.data.common;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): a failure to reach a lock, with its code.
 */
public class HxbleError extends Exception {

    private final int mErrorCode;

    public HxbleError(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getmErrorCode() {
        return mErrorCode;
    }
}
