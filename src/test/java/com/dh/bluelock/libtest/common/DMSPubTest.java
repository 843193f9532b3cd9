/*
 * Drives DMSPub against a DmsServer on a free local port, with DmsExample recording every callback
 * as a line. Each step makes one DMSPub call, awaits one more callback than before, and checks
 * that callback's text by its index. Tests must keep this strict one-call, one-callback order, or
 * the indexes shift.
 */
package com.dh.bluelock.libtest.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.DmsExample;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.DmsServer;
import stubs.World;

@RunWith(RobolectricTestRunner.class)
public class DMSPubTest {

    private DmsServer server;
    private DmsExample app;
    private JSONObject dms;

    @Before
    public void start() throws Exception {
        dms = World.load().getJSONObject("dms");
        server = DmsServer.start(0);
        app = new DmsExample();
        // Clears the static instance, so DMSPub.instance does not return the one an earlier test
        // left behind.
        DMSPub.dmsPub = null;
    }

    @After
    public void stop() {
        // Runs after every test, even a failing one, so each test's server is stopped before the
        // next test starts its own.
        server.stop();
    }

    /**
     * Awaits exactly one callback, the token answer, so callbacks.get(0) is the login result.
     */
    private DMSPub login(String user, String password) throws Exception {
        DMSPub pub = app.open(server.url(), dms.getString("appId"), dms.getString("appKey"), user, password);
        pub.loginDMS();
        app.await(1);
        return pub;
    }

    @Test
    public void loginGivesATokenAndTheKeyListHoldsTheUsersKeys() throws Exception {
        DMSPub pub = login("tenant01", "pw-0101");
        // A successful login reports 0 and a 32-character lower-case hex token.
        assertTrue(app.callbacks.get(0), app.callbacks.get(0).matches("onTokenCallBack 0 [0-9a-f]{32}"));
        pub.getDMSKeyList();
        app.await(2);
        // The key list reports 0 and then the key ids in list order; the second key's MAC is
        // checked to confirm the keys were parsed.
        assertEquals("onDMSKeyListCallBack 0 10001001 10001004 10001009", app.callbacks.get(1));
        assertEquals("D1:00:00:00:01:04", app.keys.get(1).getKEYLOCKMAC());
    }

    @Test
    public void aWrongPasswordOrAppKeyFailsLoginAndNoTokenGivesMinus2() throws Exception {
        // A wrong password gives 1002 with an empty token, and a key-list request without a token
        // then gives -2.
        DMSPub pub = login("tenant01", "pw-0102");
        assertEquals("onTokenCallBack 1002 ", app.callbacks.get(0));
        pub.getDMSKeyList();
        app.await(2);
        assertEquals("onDMSKeyListCallBack -2", app.callbacks.get(1));
        // A different app key with correct credentials gives 1001.
        pub.dmsPubInit(null, server.url(), dms.getString("appId"), "another key", "tenant01", "pw-0101");
        pub.loginDMS();
        app.await(3);
        assertEquals("onTokenCallBack 1001 ", app.callbacks.get(2));
        // Nothing listens on port 1, so the connection fails and login reports -1.
        pub.dmsPubInit(null, "http://127.0.0.1:1", "", "", "", "");
        pub.loginDMS();
        app.await(4);
        assertEquals("onTokenCallBack -1 ", app.callbacks.get(3));
        // a server that answers 404
        pub.dmsPubInit(null, server.url() + "/nowhere", dms.getString("appId"), dms.getString("appKey"), "tenant01", "pw-0101");
        pub.loginDMS();
        app.await(5);
        assertEquals("onTokenCallBack -1 ", app.callbacks.get(4));
    }

    @Test
    public void openAutoOpenAndSetTimeReachTheWorldsLocks() throws Exception {
        DMSPub pub = login("tenant01", "pw-0101");
        pub.getDMSKeyList();
        app.await(2);
        pub.openLock(app.keys.get(1));
        app.await(3);
        // Opening the second key reports 0, 91 and its lock id.
        assertEquals("onOpenLockResult 0 91 10001004", app.callbacks.get(2));
        pub.openLock(app.keys.get(2));
        app.await(4);
        // The third key's lock, 10001009, reports -6 with an empty device id.
        assertEquals("onOpenLockResult -6 0 ", app.callbacks.get(3));
        // the strongest listed lock in range: Room 101 at -58
        pub.autoOpenLock(app.keys);
        app.await(5);
        assertEquals("onOpenLockResult 0 87 10001001", app.callbacks.get(4));
        // With only the third key offered, no listed lock is in range, so the result is -6.
        pub.autoOpenLock(app.keys.subList(2, 3));
        app.await(6);
        assertEquals("onOpenLockResult -6 0 ", app.callbacks.get(5));
        pub.setLockTime(app.keys.get(0));
        app.await(7);
        assertEquals("onSetLockClockCallBack 0", app.callbacks.get(6));
        // Changing the key's password makes setting the time fail with -3.
        app.keys.get(0).setKEYLOCKPASSWORD("000000");
        pub.setLockTime(app.keys.get(0));
        app.await(8);
        assertEquals("onSetLockClockCallBack -3", app.callbacks.get(7));
    }
}
