/*
 * Receives events from the Bluetooth lock library and relays them to each DMSCallBack in the
 * owning DMSPub's registry whose flag is still true. Open/close results and clock-set results are
 * relayed on every call, while connect events are relayed only for status -6, as an open-lock
 * result. Scan events just set a flag on DMSPub, and disconnects are ignored. A listener that
 * throws while being notified is flagged false, so it gets no further events until
 * addResultCallBack re-enables it.
 */
package com.dh.bluelock.libtest.common;

import android.util.Log;

import com.dh.bluelock.l.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.l.object.LEDevice;

import java.util.Iterator;
import java.util.Set;

public final class DMSBlueLockCallBack extends BlueLockPubCallBackBase {

    /**
     * Owner whose resultCallBackList and hasScannedDaHaoLock flag the handlers below read or
     * write.
     */
    final DMSPub dmsPub;

    public DMSBlueLockCallBack(DMSPub dmsPub) {
        this.dmsPub = dmsPub;
    }

    @Override
    public final void connectDeviceCallBack(int status, int connStatus) {
        // Only status -6 is forwarded, as onOpenLockResult with openFlag 0 and an empty device id;
        // every other connect status is dropped.
        if (-6 == status) {

            Set<DMSCallBack> keySet = dmsPub.resultCallBackList.keySet();
            try {
                Iterator<DMSCallBack> iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    DMSCallBack next = iterator.next();
                    boolean isValid = dmsPub.resultCallBackList.get(next);
                    if (isValid) {
                        try {
                            next.onOpenLockResult(status, 0, "");
                        } catch (Exception e) {
                            // Flagging rather than removing lets the loop over the concurrent key
                            // set carry on; DMSPub.clsInvalidCallBack deletes such entries later.
                            dmsPub.resultCallBackList.put(next, dmsPub.CALLBACK_INVALID);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void disconnectDeviceCallBack(int status, int reason) {
    }

    @Override
    public final void openCloseDeviceCallBack(int status, int batteryVol, String... args) {

        // Stays empty when the library passes no extra arguments, so listeners always receive a
        // non-null device id.
        String deviceIdString = "";
        if (args != null && args.length > 0) {
            Log.e(dmsPub.TAG, " ============device Id: " + args[0]);
            deviceIdString = args[0];

        }

        Set<DMSCallBack> keySet = dmsPub.resultCallBackList.keySet();
        try {
            Iterator<DMSCallBack> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                DMSCallBack next = iterator.next();
                boolean isValid = dmsPub.resultCallBackList.get(next);
                if (isValid) {
                    try {
                        // batteryVol fills the parameter that DMSCallBack names openFlag.
                        next.onOpenLockResult(status, batteryVol, deviceIdString);
                    } catch (Exception e) {
                        dmsPub.resultCallBackList.put(next, dmsPub.CALLBACK_INVALID);
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void scanDeviceCallBack(LEDevice resultDevice, int rssi, int code) {
        dmsPub.hasScannedDaHaoLock = true;
    }

    @Override
    public final void setClockCallBack(int result) {
        // The base class handles the result first; listeners then receive it through
        // onSetLockClockCallBack.
        super.setClockCallBack(result);

        Set<DMSCallBack> keySet = dmsPub.resultCallBackList.keySet();
        try {
            Iterator<DMSCallBack> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                DMSCallBack next = iterator.next();
                boolean isValid = dmsPub.resultCallBackList.get(next);
                if (isValid) {
                    try {
                        next.onSetLockClockCallBack(result);
                    } catch (Exception e) {
                        dmsPub.resultCallBackList.put(next, dmsPub.CALLBACK_INVALID);
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
