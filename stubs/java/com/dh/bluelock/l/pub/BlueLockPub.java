package com.dh.bluelock.l.pub;

import android.content.Context;

import com.dh.bluelock.l.imp.BlueLockPubImp;

/**
 * Stand-in for the DH lock SDK's second package form (a device SDK that no registry serves): hands
 * out the one SDK instance.
 */
public class BlueLockPub {

    private static BlueLockPubImp instance;

    public static synchronized BlueLockPubImp bleLockInit(Context context) {
        if (instance == null) {
            instance = new BlueLockPubImp();
        }
        return instance;
    }
}
