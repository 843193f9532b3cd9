package com.dh.bluelock.l.imp;

import com.dh.bluelock.l.object.LEDevice;

import java.util.Date;

/**
 * Stand-in for the DH lock SDK's second package form (a device SDK that no registry serves): the
 * one-key operations, each connecting, acting and disconnecting in one call.
 */
public interface OneKeyInterface {

    void oneKeyOpenDevice(LEDevice device, String deviceId, String password);

    void oneKeySetClock(LEDevice device, String deviceId, String password, Date time);
}
