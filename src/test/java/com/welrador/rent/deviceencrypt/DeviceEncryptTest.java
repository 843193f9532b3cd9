/*
 * Calls DeviceEncrypt through CordovaHost and checks the shape of its answer and where its device
 * id comes from. Each test opens a new host and clears the static uuid, so the plugin derives the
 * id again instead of reusing one from an earlier test.
 */
package com.welrador.rent.deviceencrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import example.CordovaHost;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceEncryptTest {

    private CordovaHost host;

    @Before
    public void open() throws Exception {
        host = new CordovaHost().open();
        DeviceEncrypt.uuid = null;
    }

    @Test
    public void getDeviceInfoAnswersOneRsaBlockInBase64AndBlankInputEmpty() throws Exception {
        String result = host.call("DeviceEncrypt", "getDeviceInfo", "[\"abc\"]");
        assertTrue(result, result.startsWith("OK "));
        // The message is a JSON string, so it is wrapped in brackets to parse it, then
        // base64-decoded: the result must be exactly 128 bytes.
        assertEquals(128, Base64.decode(new JSONArray("[" + result.substring(3) + "]").getString(0), Base64.DEFAULT).length);
        // Input of only spaces gives an empty string, which is encoded as "".
        assertEquals("OK \"\"", host.call("DeviceEncrypt", "getDeviceInfo", "[\"  \"]"));
    }

    @Test
    public void theUuidComesFromAndroidIdAndIsKeptInThePrefsFile() throws Exception {
        host.call("DeviceEncrypt", "getDeviceInfo", "[\"abc\"]");
        SharedPreferences prefs = host.activity().getSharedPreferences("device_id.xml", 0);
        // The expected id is the name-based UUID of a fixed ANDROID_ID string, stored under
        // device_id in the preferences file device_id.xml.
        String kept = UUID.nameUUIDFromBytes("5f3c2a9e81b7d4c6".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(kept, prefs.getString("device_id", null));

        // a new process reads the kept id, whatever ANDROID_ID says now
        DeviceEncrypt.uuid = null;
        // After the uuid is cleared and ANDROID_ID changed, the id must still equal the one in
        // preferences, which shows the stored value wins over a fresh derivation.
        Settings.Secure.putString(host.activity().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertTrue(host.call("DeviceEncrypt", "getDeviceInfo", "[\"abc\"]").startsWith("OK \""));
        assertEquals(kept, DeviceEncrypt.uuid.toString());
    }
}
