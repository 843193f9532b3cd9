package com.example.hxjblinklibrary.blinkble.entity.reslut;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): the result of an unlock.
 */
public class HxBLEUnlockResult {
}
