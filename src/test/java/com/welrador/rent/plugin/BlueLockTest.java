/*
 * Calls the BlueLock plugin through CordovaHost against the world's Bluetooth devices. Each check
 * compares the "STATUS message" text of the call's final result, where message is JSON-encoded.
 * Each test opens a new host.
 */
package com.welrador.rent.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import example.CordovaHost;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlueLockTest {

    /**
     * The device argument used by most calls; other cases are made by replacing its id with
     * 10001009 (out of range) or by changing its password.
     */
    private static final String ROOM_101 = "{\"deviceId\":\"10001001\",\"deviceName\":\"Room 101\",\"deviceType\":\"00\","
            + "\"deviceAddr\":\"D1:00:00:00:01:01\",\"devicePsw\":\"fa9d60cf\"}";

    private CordovaHost host;

    @Before
    public void open() throws Exception {
        host = new CordovaHost().open();
    }

    /**
     * Joins the raw JSON arguments into an array, so call("openDoor", ROOM_101) sends "[{...}]".
     * String arguments must therefore be passed already quoted, as in "\"1234\"".
     */
    private String call(String action, String... args) throws Exception {
        return host.call("BlueLock", action, "[" + String.join(",", args) + "]");
    }

    @Test
    public void blueInitAnswersZeroAndTheErrorStatusWithBluetoothOff() throws Exception {
        assertEquals("OK 0", call("blueInit"));
        // Disables the same default adapter the host set up, so both blueInit and scanDevice
        // answer ERROR -1.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertEquals("ERROR -1", call("blueInit"));
        assertEquals("ERROR -1", call("scanDevice"));
    }

    @Test
    public void scanListsLocksOfTypes00And05InRangeEachOnce() throws Exception {
        String result = call("scanDevice");
        assertTrue(result, result.startsWith("OK "));
        // The message is a JSON array of locks; each is written as its deviceId followed by its
        // deviceType, so Room 101 of type 00 gives "1000100100".
        JSONArray locks = new JSONArray(result.substring(3));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < locks.length(); i++) {
            ids.append(locks.getJSONObject(i).getString("deviceId")).append(locks.getJSONObject(i).getString("deviceType")).append(' ');
        }
        // the gate (type 03) is filtered out, Room 109 is out of range, and each lock advertised twice
        assertEquals("1000100100 1000100205 1000100300 1000100405 ", ids.toString());
    }

    @Test
    public void connectOutOfRangeAndDisconnectAnswerErrors() throws Exception {
        // Out of range gives -6. Disconnecting with no connect earlier in this host gives -2.
        assertEquals("ERROR -6", call("connect", ROOM_101.replace("10001001", "10001009")));
        assertEquals("ERROR -2", call("disconnect", ROOM_101));
    }

    @Test
    public void openDoorAnswersTheBatteryOrTheLocksError() throws Exception {
        // A correct open answers 87. A password differing only in its last character gives -3, and
        // an out-of-range lock gives -6.
        assertEquals("OK 87", call("openDoor", ROOM_101));
        assertEquals("ERROR -3", call("openDoor", ROOM_101.replace("fa9d60cf", "fa9d60ce")));
        assertEquals("ERROR -6", call("openDoor", ROOM_101.replace("10001001", "10001009")));
        // a device argument without a lock id: the library refuses it and openDoor answers 1
        assertEquals("ERROR 1", call("openDoor", "\"x\""));
    }

    @Test
    public void keysAreAddedReadBackAndDeleted() throws Exception {
        String key = "{\"type\":1,\"userId\":\"00000012\",\"keyInfo\":\"135790\",\"activeYear\":2099,\"activeMonth\":12,\"activeDay\":31}";
        // Two keys are added: one active to 2099 and one that ended in 2001. The readbacks show
        // keyStatus 1 for the first and 0 for the second, each with totalKey 2.
        assertEquals("OK 0", call("addPasswordAndCardKey", ROOM_101, key));
        assertEquals("OK 0", call("addPasswordAndCardKey", ROOM_101, key.replace("00000012", "00000013").replace("2099", "2001")));
        assertEquals("OK {\"totalKey\":2,\"currentKey\":0,\"userId\":\"00000012\",\"keyStatus\":1}",
                call("readPasswordAndCardKey", ROOM_101, "{\"keyIndex\":0}"));
        assertEquals("OK {\"totalKey\":2,\"currentKey\":1,\"userId\":\"00000013\",\"keyStatus\":0}",
                call("readPasswordAndCardKey", ROOM_101, "{\"keyIndex\":1}"));
        assertEquals("OK 0", call("deletePasswordAndCardKey", ROOM_101, "{\"type\":1,\"userId\":\"00000012\"}"));
        // Deleting the same user a second time gives -4. After deleteAll, reading index 0 also
        // gives -4, and a wrong password on add gives -3.
        assertEquals("ERROR -4", call("deletePasswordAndCardKey", ROOM_101, "{\"type\":1,\"userId\":\"00000012\"}"));
        assertEquals("OK 0", call("deleteAll", ROOM_101));
        assertEquals("ERROR -4", call("readPasswordAndCardKey", ROOM_101, "{\"keyIndex\":0}"));
        assertEquals("ERROR -3", call("addPasswordAndCardKey", ROOM_101.replace("fa9d60cf", "x"), key));
    }

    @Test
    public void theClockReadsBackWhatWasSetWithMonthsFrom1To12AndTwoDigits() throws Exception {
        assertEquals("OK 0", call("setClock", ROOM_101,
                "{\"year\":2025,\"month\":3,\"date\":7,\"hour\":9,\"minute\":5,\"second\":0}"));
        String clock = call("readClock", ROOM_101);
        // The clock comes back as a JSON string with '/' escaped as \/, and the month is written
        // as two digits, 3 as 03. Only the tens digit of the seconds is checked, so a few seconds
        // may pass between setting and reading.
        assertTrue(clock, clock.startsWith("OK \"2025\\/03\\/07 09:05:0"));
        assertEquals("OK 0", call("setClock", ROOM_101,
                "{\"year\":2031,\"month\":12,\"date\":25,\"hour\":23,\"minute\":59,\"second\":10}"));
        assertTrue(call("readClock", ROOM_101).startsWith("OK \"2031\\/12\\/25 23:59:1"));
    }

    @Test
    public void visitPasswordsFollowTheirInputs() throws Exception {
        String first = call("generateVisitPassword", "\"1234\"", "\"202612171000\"", "\"60\"");
        // A visit password is 8 digits and is the same for the same inputs. It changes when the
        // duration or the base password changes, and an empty base password gives ERROR with an
        // empty string.
        assertTrue(first, first.matches("OK \"\\d{8}\""));
        assertEquals(first, call("generateVisitPassword", "\"1234\"", "\"202612171000\"", "\"60\""));
        assertNotEquals(first, call("generateVisitPassword", "\"1234\"", "\"202612171000\"", "\"120\""));
        assertNotEquals(first, call("generateVisitPassword", "\"4321\"", "\"202612171000\"", "\"60\""));
        assertEquals("ERROR \"\"", call("generateVisitPassword", "\"\"", "\"202612171000\"", "\"60\""));
    }

    @Test
    public void configDeviceAndRemoveCallBackAnswer() throws Exception {
        // The second argument -70 is passed as a bare JSON number. removeCallBack answers the
        // string "true", not a boolean.
        assertEquals("OK 0", call("configDevice", ROOM_101, "-70"));
        assertEquals("OK \"true\"", call("removeCallBack"));
    }
}
