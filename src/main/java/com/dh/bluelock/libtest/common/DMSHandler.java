/*
 * Runs on the main looper and routes each message by its what code: token answers go to
 * DMSPub.parseToken and key-list answers to parseKeyList, with msg.obj as the answer body. A
 * message with any other code is ignored.
 */
package com.dh.bluelock.libtest.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the DMS server's answers to DMSPub on the main thread.
 */
final class DMSHandler extends Handler {

    private final DMSPub dmsPub;

    DMSHandler(DMSPub dmsPub) {
        super(Looper.getMainLooper());
        this.dmsPub = dmsPub;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == dmsPub.MSG_WHAT_UPDATE_DMS_TOKEN) {
            dmsPub.parseToken((String) msg.obj);
        } else if (msg.what == dmsPub.MSG_WHAT_UPDATE_DMS_KEY_LIST) {
            dmsPub.parseKeyList((String) msg.obj);
        }
    }
}
