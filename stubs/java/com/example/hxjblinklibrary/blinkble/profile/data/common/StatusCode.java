/*
 * Fixed status codes with English texts; parse ignores its Context and gives "Unknown error" for
 * others.
 */
package com.example.hxjblinklibrary.blinkble.profile.data.common;

import android.content.Context;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): the lock's status codes and their texts.
 */
public class StatusCode {

    public static final int SUCCESS = 1;
    public static final int AUTH_FAILED = 3;
    public static final int ALREADY_ADDED = 4;
    public static final int NOT_ADDED = 5;
    public static final int BLUETOOTH_OFF = 6;
    public static final int OUT_OF_RANGE = 7;

    public static String parse(int code, Context context) {
        switch (code) {
            case SUCCESS:
                return "Success";
            case AUTH_FAILED:
                return "Authentication failed: wrong auth code or key";
            case ALREADY_ADDED:
                return "The lock is already added";
            case NOT_ADDED:
                return "The lock is not added";
            case BLUETOOTH_OFF:
                return "Bluetooth is off";
            case OUT_OF_RANGE:
                return "The lock is out of range";
            default:
                return "Unknown error " + code;
        }
    }
}
