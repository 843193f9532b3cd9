/*
 * Checks that the host maps each service name to its plugin class, and that a service with no
 * entry is answered with CLASS_NOT_FOUND_EXCEPTION rather than an exception.
 */
package example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void pluginXmlRegistersEachServiceWithItsClass() throws Exception {
        CordovaHost host = new CordovaHost().open();
        String[][] features = {{"BlueLock", "com.welrador.rent.plugin.BlueLock"}, {"DHLock", "com.welrador.rent.plugin.DHLock"},
                {"Hxjiot", "com.welrador.rent.plugin.Hxjiot"}, {"DeviceEncrypt", "com.welrador.rent.deviceencrypt.DeviceEncrypt"},
                {"Bluetooth", "org.apache.cordova.bluetooth.Bluetooth"}};
        for (String[] feature : features) {
            // getName compares the exact class, so a subclass or wrapper would fail.
            assertEquals(feature[1], host.plugin(feature[0]).getClass().getName());
        }
        assertEquals("CLASS_NOT_FOUND_EXCEPTION \"Class not found\"", host.call("Camera", "takePicture", "[]"));
    }
}
