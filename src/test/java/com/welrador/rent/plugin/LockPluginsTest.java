/*
 * Exercises the Hxjiot and DHLock plugins through a CordovaHost under Robolectric, and each test
 * starts from a host opened in open(). Every result is a status name, a space and a JSON-encoded
 * message, and the assertions compare that string whole. pair() scans and parses the first lock of
 * the OK result, and that lock's lockMac, authCode and aesKey are what hxj() must send back to
 * open or delete it. dhOpen() sends a DHLock deviceId, password and provider, and DHLock answers
 * OK or ERROR followed by a number.
 */
package com.welrador.rent.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import example.CordovaHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hxjiot and DHLock through the host. */
@RunWith(RobolectricTestRunner.class)
public class LockPluginsTest {

    private CordovaHost host;

    @Before
    public void open() throws Exception {
        host = new CordovaHost().open();
    }

    /**
     * Scans once and returns the first lock of the OK result; substring(3) drops the three
     * characters of "OK ", and the assertion message shows the whole result if the scan failed.
     */
    private JSONObject pair() throws Exception {
        String result = host.call("Hxjiot", "startScan", "[]");
        assertTrue(result, result.startsWith("OK "));
        return new JSONArray(result.substring(3)).getJSONObject(0);
    }

    /**
     * Packs mac, authCode and aesKey into one JSON object inside a one-element array, which is the
     * argument form that open and deleteLock read.
     */
    private String hxj(String action, String mac, String authCode, String aesKey) throws Exception {
        return host.call("Hxjiot", action, new JSONArray().put(new JSONObject().put("mac", mac)
                .put("authCode", authCode).put("aesKey", aesKey)).toString());
    }

    @Test
    public void startScanPairsTheStrongestFreeDiscoverableLockAboveMinus80() throws Exception {
        JSONObject lock = pair();
        // -55 is paired already and -60 is not discoverable
        assertEquals("DC:0D:30:00:00:01", lock.getString("lockMac"));
        assertEquals(1, lock.getInt("authCodeType"));
        assertEquals(28, lock.getInt("bleProtocolVer"));
        assertEquals("3A7F", lock.getString("lockTag"));
        assertEquals("S3.4.1", lock.getString("softwareVersion"));
        // The key is 32 lowercase hex digits, that is 16 bytes; only its form is checked, not its
        // value.
        assertTrue(lock.getString("aesKey").matches("[0-9a-f]{32}"));
        // A second scan skips the lock just paired and takes the next candidate, so pairing takes
        // a lock out of later scans.
        assertEquals("DC:0D:30:00:00:03", pair().getString("lockMac"));
        // what is left is paired, hidden or at -85
        assertEquals("ERROR \"[err=1],没有找到可添加设备\"", host.call("Hxjiot", "startScan", "[]"));
        // With the adapter off, the scan fails with err=6 rather than reporting that no lock was
        // found.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertEquals("ERROR \"[err=6],扫描失败\"", host.call("Hxjiot", "startScan", "[]"));
    }

    @Test
    public void openAndDeleteTakeTheKeysOfThePairing() throws Exception {
        JSONObject lock = pair();
        String mac = lock.getString("lockMac");
        String authCode = lock.getString("authCode");
        String aesKey = lock.getString("aesKey");
        assertEquals("OK []", hxj("open", mac, authCode, aesKey));
        // Changing only the first byte of the key is enough to fail authentication with err=3.
        assertEquals("ERROR \"[err=3],Authentication failed: wrong auth code or key\"", hxj("open", mac, authCode, "00" + aesKey.substring(2)));
        // An address with no lock in range gives err=7.
        assertEquals("ERROR \"[err=7],The lock is out of range\"", hxj("open", "DC:0D:30:00:00:06", authCode, aesKey));
        assertEquals("ERROR \"[err=3],Authentication failed: wrong auth code or key\"", hxj("deleteLock", mac, "x", aesKey));
        assertEquals("OK []", hxj("deleteLock", mac, authCode, aesKey));
        // After deleteLock the pairing is gone, so the same keys now give err=5 instead of err=3.
        assertEquals("ERROR \"[err=5],The lock is not added\"", hxj("open", mac, authCode, aesKey));
        assertEquals("ERROR \"[err=7],The lock is out of range\"", hxj("deleteLock", "DC:0D:30:00:00:06", authCode, aesKey));
    }

    @Test
    public void stopScanAnswersAndAnUnknownActionIsInvalid() throws Exception {
        assertEquals("OK \"OK\"", host.call("Hxjiot", "stopScan", "[]"));
        assertEquals("INVALID_ACTION \"Invalid action\"", host.call("Hxjiot", "unlock", "[]"));
    }

    /**
     * Builds deviceAddr from the eighth character of the id, so "10001002" gives
     * D1:00:00:00:01:02; the id must therefore have at least eight characters.
     */
    private String dhOpen(String deviceId, String password, String provider) throws Exception {
        return host.call("DHLock", "open", new JSONArray().put(new JSONObject().put("deviceId", deviceId)
                .put("devicePsw", password).put("deviceAddr", "D1:00:00:00:01:0" + deviceId.charAt(7))
                .put("provider", provider)).toString());
    }

    @Test
    public void dhLockOpensWithThePasswordDerivedWithTheProvidersKey() throws Exception {
        assertEquals("OK 64", dhOpen("10001002", "654321", "HHZ"));
        assertEquals("OK 42", dhOpen("10001003", "246810", "PAHHZ"));
        // each provider has its own key, and the match is exact
        assertEquals("ERROR -3", dhOpen("10001003", "246810", "HHZ"));
        assertEquals("ERROR -3", dhOpen("10001003", "246810", "pahhz"));
        // One digit off in the password gives the same -3 as a wrong provider.
        assertEquals("ERROR -3", dhOpen("10001002", "654320", "HHZ"));
        // An id with no lock gives -6, which is distinct from the -3 of a wrong password.
        assertEquals("ERROR -6", dhOpen("10001009", "654321", "HHZ"));
    }
}
