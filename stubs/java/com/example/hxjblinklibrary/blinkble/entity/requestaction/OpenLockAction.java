package com.example.hxjblinklibrary.blinkble.entity.requestaction;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): the request to open a lock.
 */
public class OpenLockAction extends BlinkyAction {
}
