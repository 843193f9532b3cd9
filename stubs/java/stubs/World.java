package stubs;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in support, not product code: the world around the phone, read from the world file
 * (stubs/devices.json, or the file that -Ddevices names). The device stand-ins read and change
 * their part of it; load() starts over from the file, with new stand-in instances.
 */
public final class World {

    private static JSONObject current;
    private static final Map<Class<?>, Object> singletons = new HashMap<>();
    private static Handler mainHandler;

    private World() {
    }

    public static synchronized JSONObject load() {
        String path = System.getProperty("devices", "");
        try {
            byte[] data = Files.readAllBytes(Paths.get(path.isEmpty() ? "stubs/devices.json" : path));
            current = new JSONObject(new String(data, StandardCharsets.UTF_8));
            singletons.clear();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("world file " + path, e);
        }
        return current;
    }

    public static synchronized JSONObject get() {
        return current == null ? load() : current;
    }

    /** The stand-in's one instance in this world: a new world starts with new SDK instances. */
    public static synchronized <T> T single(Class<T> type, Supplier<T> make) {
        get();
        return type.cast(singletons.computeIfAbsent(type, t -> make.get()));
    }

    /** The items of a list of the world, such as "dhLocks". */
    public static JSONArray list(String name) {
        return get().optJSONArray(name);
    }

    /** The item of the named list whose field holds the value, or null. */
    public static JSONObject find(String name, String field, String value) {
        JSONArray items = list(name);
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optString(field).equals(value)) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    /** Runs the event on the main looper after the delay, as the device SDKs report their events. */
    public static synchronized void post(long delayMs, Runnable event) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(event, delayMs);
    }

    /** Whether the phone's Bluetooth adapter is on. */
    public static boolean bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
