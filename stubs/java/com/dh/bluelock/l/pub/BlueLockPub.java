package com.dh.bluelock.l.pub;

import android.content.Context;

import com.dh.bluelock.l.imp.BlueLockPubImp;

import stubs.World;

/**
 * Stand-in for the DH lock SDK's second package form (a device SDK that no registry serves): hands
 * out the one SDK instance.
 */
public class BlueLockPub {

    public static BlueLockPubImp bleLockInit(Context context) {
        return World.single(BlueLockPubImp.class, BlueLockPubImp::new);
    }
}
