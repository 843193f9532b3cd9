/*
 * Runs Cordova plugins under Robolectric. open() builds an activity and fills Android settings,
 * the package manager and the shadow Bluetooth adapter from the world JSON. It then parses
 * plugin.xml and starts a CordovaWebViewImpl whose sendPluginResult queues each result instead of
 * sending it to a page. call() runs PluginManager.exec on a daemon bridge thread, while the test
 * thread steps the main looper, plays the phone's side in playAndroid and drains the queue until
 * that call's final result arrives. Bytes the Bluetooth plugin wrote to its sockets are printed as
 * hex after each call. open() must run before call(), plugin() or activity(), which use the web
 * view and activity it sets.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Xml;

import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

import stubs.World;

/**
 * The host runner: Cordova's own classes load the plugins of plugin.xml under Robolectric, as an
 * app does, and each call goes through Cordova's PluginManager on a bridge thread, as
 * cordova.exec does, while the main thread plays Android's part from the world file.
 * Run: mvn -q test -Dtest=CordovaHost -Dscript=FILE (lines "SERVICE ACTION JSON-ARRAY"; "" is an
 * empty action). Tests reuse it through open() and call().
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

    /**
     * Wall-clock bound for idleUntil, so a call whose final result never comes returns null after
     * about three seconds instead of hanging.
     */
    private static final long WAIT_MS = 3000;

    /**
     * Filled by sendPluginResult on whatever thread the plugin answers from, and drained by call()
     * on the test thread; the blocking queue carries results safely between those threads. Each
     * entry holds callbackId, status name, message and keepCallback as "true" or "false".
     */
    private final LinkedBlockingQueue<String[]> results = new LinkedBlockingQueue<>();
    /**
     * Result lines and printer lines in print order, kept across calls so tests can inspect them
     * afterwards.
     */
    private final List<String> printed = new ArrayList<>();
    private JSONObject world;
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private CordovaWebViewImpl webView;
    private BluetoothAdapter adapter;
    /**
     * nanoTime at which playAndroid first saw the adapter discovering; 0 means not seen yet, and
     * it is reset once discovery is finished.
     */
    private long discoverySeenAt;
    /**
     * Counts calls across all services so each callback id is unique per host: the first call of a
     * host to DeviceEncrypt gets "DeviceEncrypt1", and a following call to BlueLock gets
     * "BlueLock2".
     */
    private int calls;

    @Test
    public void runScript() throws Exception {
        open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of three keeps spaces inside the JSON array, so "BlueLock openDoor [{"a":
            // 1}]" splits into the service, the action and "[{"a": 1}]". A line with only one word
            // makes words[1] throw.
            String[] words = line.split("\\s+", 3);
            // A quoted action is decoded as a JSON string, so a written "" gives the empty action;
            // an unquoted action is used as written.
            String action = words[1].startsWith("\"") ? new JSONArray("[" + words[1] + "]").getString(0) : words[1];
            call(words[0], action, words.length > 2 ? words[2] : "[]");
        }
    }

    /** Starts the activity, the world and Cordova's web view with the plugins of plugin.xml. */
    public CordovaHost open() throws Exception {
        world = World.load();
        // Sets the simulated clock to the real current time, so code reading the device time sees
        // today's time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);

        // The world's androidId becomes Settings.Secure.ANDROID_ID for the code under test to
        // read.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, world.getString("androidId"));
        PackageInfo app = new PackageInfo();
        app.packageName = "com.welrador.rent";
        // One signature read from stubs/signing-cert.der; open() throws if the file is missing.
        app.signatures = new Signature[]{new Signature(Files.readAllBytes(Paths.get("stubs/signing-cert.der")))};
        shadowOf(activity.getPackageManager()).installPackage(app);

        JSONObject bluetooth = world.getJSONObject("bluetooth");
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetooth.getBoolean("enabled"));
        Set<BluetoothDevice> bonded = new HashSet<>();
        JSONArray devices = bluetooth.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            // Each world device needs address, name, class, acceptsPairing and bonded here, and
            // inRange later in playAndroid; a missing key throws JSONException.
            BluetoothDevice device = adapter.getRemoteDevice(d.getString("address"));
            shadowOf(device).setName(d.getString("name"));
            shadowOf(device).setBluetoothClass(new BluetoothClass(d.getInt("class")));
            // Robolectric returns this value from createBond for the device, so acceptsPairing
            // decides whether a pairing attempt is accepted.
            shadowOf(device).setCreatedBond(d.getBoolean("acceptsPairing"));
            shadowOf(device).setBondState(d.getBoolean("bonded") ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            if (d.getBoolean("bonded")) {
                bonded.add(device);
            }
        }
        // Only devices marked bonded start in the adapter's bonded set.
        shadowOf(adapter).setBondedDevices(bonded);

        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        // Maps the status index to its enum name, so status 1 prints as OK and 9 as ERROR.
        // getMessage is JSON-encoded, so a string answer abc arrives as "abc" with quotes, and a
        // number as bare digits.
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(new String[]{callbackId, PluginResult.Status.values()[result.getStatus()].name(),
                        result.getMessage(), String.valueOf(result.getKeepCallback())});
            }
        };
        // init creates the PluginManager, so it must come before onCordovaInit, which is handed
        // that manager.
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        cordova.onCordovaInit(webView.getPluginManager());
        return this;
    }

    /**
     * Makes the call on a bridge thread and plays Android's part until its last result arrives or a
     * few seconds pass. Returns "STATUS message" of its last result, or null when none came.
     */
    public String call(String service, String action, String args) throws Exception {
        String callbackId = service + (++calls);
        // exec runs on its own thread so the test thread stays free to step the main looper and
        // answer broadcasts and activity requests while the plugin works. The thread is a daemon,
        // so one still running after a timeout does not keep the JVM alive.
        Thread bridge = new Thread(() -> webView.getPluginManager().exec(service, action, callbackId, args), "bridge");
        bridge.setDaemon(true);
        bridge.start();
        // A one-element array lets the lambda set the result, because a lambda can only capture
        // effectively final locals.
        String[] last = new String[1];
        idleUntil(() -> {
            playAndroid();
            // Drains every queued result and prints it, including keepCallback progress and
            // results for other callback ids.
            for (String[] r; (r = results.poll()) != null; ) {
                print(r[0] + " " + r[1] + " " + r[2] + ("true".equals(r[3]) ? " (keepCallback)" : ""));
                // Only a result for this call's id without keepCallback ends the wait. For
                // example, "BlueLock3 OK 0 (keepCallback)" is printed but does not end it, while a
                // later final OK 87 sets last to "OK 87".
                if (r[0].equals(callbackId) && !"true".equals(r[3])) {
                    last[0] = r[1] + " " + r[2];
                }
            }
            return last[0] != null;
        });
        // Runs even when the call timed out, so bytes written before the timeout are still shown.
        printerOutput();
        return last[0];
    }

    /** What the main thread checks while it idles. */
    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Runs the main looper, its clock going 50 ms a step, until the condition is met or a few
     * seconds pass; returns whether it was met.
     */
    public static boolean idleUntil(Condition condition) throws Exception {
        // Each step advances the looper clock 50 ms but costs only about 5 ms of real time plus
        // the work done. Simulated time therefore runs far ahead of real time, and delayed
        // main-thread tasks fire well within the three-second bound.
        long deadline = System.nanoTime() + WAIT_MS * 1000000;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.met()) {
                return true;
            }
            // The short sleep gives the bridge thread time to run between steps.
            Thread.sleep(5);
        }
        return false;
    }

    /** The plugin of the service, as Cordova's PluginManager makes it. */
    public CordovaPlugin plugin(String service) {
        // Returns the instance PluginManager holds for the service name, the same one exec calls,
        // so tests can inspect its state.
        return webView.getPluginManager().getPlugin(service);
    }

    /** Every line printed so far. */
    public List<String> printed() {
        // Returns the live list, so later calls keep appending to what the caller holds.
        return printed;
    }

    public Activity activity() {
        return activity;
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    /** The phone's side: discovery broadcasts, the user's answer to an enable request, pairing. */
    private void playAndroid() throws Exception {
        // Discovery is answered on a later step, after more than 200 ms of real time. The host
        // then sends ACTION_FOUND for each in-range device, sends DISCOVERY_FINISHED, and cancels
        // discovery so the next step neither sees it running nor repeats the broadcasts.
        if (adapter.isDiscovering()) {
            if (discoverySeenAt == 0) {
                discoverySeenAt = System.nanoTime();
            } else if (System.nanoTime() - discoverySeenAt > 200000000L) {
                JSONArray devices = world.getJSONObject("bluetooth").getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    if (devices.getJSONObject(i).getBoolean("inRange")) {
                        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                                adapter.getRemoteDevice(devices.getJSONObject(i).getString("address"))));
                    }
                }
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                adapter.cancelDiscovery();
                discoverySeenAt = 0;
            }
        }
        // getNextStartedActivityForResult removes the request it returns. Only an enable request
        // is answered: the adapter is enabled and RESULT_OK goes through CordovaInterfaceImpl to
        // the requesting plugin. A request of any other kind is taken off and left unanswered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
            adapter.enable();
            cordova.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        }
        // Starts from the adapter's current set so earlier bonds stay, and adds any device whose
        // bond state became BOND_BONDED during the call, for example after a pairing the world
        // accepts; no device is removed.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        JSONArray devices = world.getJSONObject("bluetooth").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            BluetoothDevice device = adapter.getRemoteDevice(devices.getJSONObject(i).getString("address"));
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                bonded.add(device);
            }
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Prints what the printers received over the Bluetooth plugin's sockets, as hex. */
    private void printerOutput() throws Exception {
        CordovaPlugin plugin = plugin("Bluetooth");
        // Reads the Bluetooth plugin's private socket map by reflection; getDeclaredField throws
        // if the plugin class has no field of that name.
        Field field = plugin.getClass().getDeclaredField("bluetoothSocketMap");
        field.setAccessible(true);
        for (Map.Entry<?, ?> socket : ((Map<?, ?>) field.get(plugin)).entrySet()) {
            // Robolectric's shadow socket exposes what the plugin wrote as an input stream.
            // Reading it consumes the bytes, so each byte is printed only once across calls.
            InputStream sink = shadowOf((BluetoothSocket) socket.getValue()).getOutputStreamSink();
            int available = sink.available();
            if (available > 0) {
                byte[] bytes = new byte[available];
                StringBuilder hex = new StringBuilder();
                // Loops to the count read returned, which can be less than available. %02X prints
                // a negative byte as its unsigned value, so the bytes 0x0A and -1 give "0AFF".
                for (int i = 0, n = sink.read(bytes); i < n; i++) {
                    hex.append(String.format("%02X", bytes[i]));
                }
                print("printer " + socket.getKey() + " received " + hex);
            }
        }
    }
}
