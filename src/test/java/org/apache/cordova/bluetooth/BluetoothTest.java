/*
 * Runs the Bluetooth printer plugin through a CordovaHost on Robolectric's simulated adapter, and
 * call() builds the JSON argument array by joining strings that are already quoted. The devices
 * are the ones the host sets up: two printers and a headset in range, plus a bonded Old Phone that
 * discovery does not list. connect keeps one socket per address in the plugin's
 * bluetoothSocketMap, which writeString, isConnect and disconnect look up, so a write needs a
 * prior connect. The host records each write in printed() as the address followed by the bytes in
 * hexadecimal.
 */
package org.apache.cordova.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import example.CordovaHost;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Addresses keep their JSON quotes so they can be passed to call() unchanged.
     */
    private static final String PRINTER = "\"00:11:22:33:44:55\"";
    private static final String NEW_PRINTER = "\"00:11:22:33:44:66\"";
    /** ESC $ 0 0, GS ! 0, ESC M 0, GS E 0, ESC - 0, FS - 0, ESC { 0, GS B 0, ESC V 0 */
    private static final String HEADER = "1B2400001D21001B4D001D45001B2D001C2D001B7B001D42001B5600";

    private CordovaHost host;

    @Before
    public void open() throws Exception {
        host = new CordovaHost().open();
    }

    /**
     * Arguments must already be JSON values; with none, the array is "[]".
     */
    private String call(String action, String... args) throws Exception {
        return host.call("Bluetooth", action, "[" + String.join(",", args) + "]");
    }

    /**
     * Throws if nothing has been printed yet, because the index would be -1.
     */
    private String lastPrinted() {
        List<String> printed = host.printed();
        return printed.get(printed.size() - 1);
    }

    @Test
    public void theAdapterIsTurnedOffAndOnAfterAskingTheUser() throws Exception {
        assertEquals("OK \"true\"", call("isBTEnabled"));
        // disableBT itself answers true, and the change shows in the next isBTEnabled.
        assertEquals("OK \"true\"", call("disableBT"));
        assertEquals("OK \"false\"", call("isBTEnabled"));
        assertEquals("OK \"true\"", call("enableBT"));
        assertEquals("OK \"true\"", call("isBTEnabled"));
    }

    @Test
    public void discoveryListsTheDevicesInRange() throws Exception {
        String found = "OK [{\"name\":\"POS-58 Printer\",\"address\":\"00:11:22:33:44:55\",\"type\":1536},"
                + "{\"name\":\"BT-80 Printer\",\"address\":\"00:11:22:33:44:66\",\"type\":1536},"
                + "{\"name\":\"Headset\",\"address\":\"AA:BB:CC:DD:EE:01\",\"type\":1024}]";
        assertEquals(found, call("discoverDevices"));
        assertEquals("OK \"true\"", call("stopDiscoverDevices"));
        // a second discovery lists each device once
        assertEquals(found, call("discoverDevices"));
    }

    @Test
    public void boundBTPairsAndTheBondedListShowsIt() throws Exception {
        // An empty action name asks whether the address is bonded; NEW_PRINTER is not bonded until
        // boundBT is called.
        assertEquals("OK \"false\"", call("", NEW_PRINTER));
        assertEquals("OK \"true\"", call("boundBT", NEW_PRINTER));
        assertEquals("OK \"true\"", call("", NEW_PRINTER));
        assertEquals("OK [{\"name\":\"POS-58 Printer\",\"address\":\"00:11:22:33:44:55\",\"type\":1536},"
                + "{\"name\":\"BT-80 Printer\",\"address\":\"00:11:22:33:44:66\",\"type\":1536},"
                + "{\"name\":\"Old Phone\",\"address\":\"AA:BB:CC:DD:EE:02\",\"type\":512}]", call("listBoundDevices"));
        // Bonding the headset answers false, while bonding PRINTER, which is already bonded, still
        // answers true.
        assertEquals("OK \"false\"", call("boundBT", "\"AA:BB:CC:DD:EE:01\""));
        assertEquals("OK \"true\"", call("boundBT", PRINTER));
    }

    @Test
    public void oneSocketIsKeptPerAddressUntilDisconnect() throws Exception {
        // Before connect, isConnect gives ERROR with an empty message rather than OK with false.
        assertEquals("ERROR \"\"", call("isConnect", PRINTER));
        assertEquals("OK \"true\"", call("connect", PRINTER));
        // A second connect to the same address keeps the socket and answers with a message instead
        // of true.
        assertEquals("OK \"该设备已链接!\"", call("connect", PRINTER));
        assertEquals("OK \"true\"", call("isConnect", PRINTER));
        assertEquals("OK \"已成功解除设备链接！\"", call("disconnect", PRINTER));
        assertEquals("ERROR \"\"", call("isConnect", PRINTER));
        // A disconnect with no socket is still OK, but with a different message.
        assertEquals("OK \"该设备无可用链接可断开，请重新确认!\"", call("disconnect", PRINTER));
    }

    @Test
    public void writeStringSendsTheHeaderAndTheTextInTheCallersCharset() throws Exception {
        call("connect", PRINTER);
        assertEquals("OK \"Hello\"", call("writeString", PRINTER, "\"Hello\"", "\"GBK\""));
        // Each write is HEADER followed by the text's bytes in the given charset, which is five
        // bytes for Hello.
        assertEquals("printer 00:11:22:33:44:55 received " + HEADER + "48656C6C6F", lastPrinted());
        call("writeString", PRINTER, "\"你好\"", "\"GBK\"");
        assertEquals("printer 00:11:22:33:44:55 received " + HEADER + "C4E3BAC3", lastPrinted());
        call("writeString", PRINTER, "\"你好\"", "\"UTF-8\"");
        // The same two characters take four bytes in GBK but six in UTF-8.
        assertEquals("printer 00:11:22:33:44:55 received " + HEADER + "E4BDA0E5A5BD", lastPrinted());
        // the printer's end of the connection goes away
        Map<?, ?> sockets = (Map<?, ?>) ReflectionHelpers.getField(host.plugin("Bluetooth"), "bluetoothSocketMap");
        shadowOf((BluetoothSocket) sockets.get("00:11:22:33:44:55")).getOutputStreamSink().close();
        assertTrue(call("writeString", PRINTER, "\"Hello\"", "\"GBK\"").startsWith("ERROR "));
    }

    @Test
    public void writeStringNeedsTheAdapterAndAConnection() throws Exception {
        // Without a connection the write gives ERROR with an empty message, and with the adapter
        // off, even after connect, the message differs.
        assertEquals("ERROR \"\"", call("writeString", PRINTER, "\"Hello\"", "\"GBK\""));
        call("connect", PRINTER);
        call("disableBT");
        assertEquals("ERROR \"蓝牙适配器暂不能用，无法写入数据!\"", call("writeString", PRINTER, "\"Hello\"", "\"GBK\""));
        // An unknown action here is ERROR, not INVALID_ACTION as in Hxjiot, and only the start of
        // the message is checked.
        assertTrue(call("unknown").startsWith("ERROR \"Action 'unknown' not supported\""));
    }
}
