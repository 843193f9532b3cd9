/*
 * A Cordova plugin that drives the device's Bluetooth adapter on behalf of JavaScript callers and
 * sends text to ESC/POS-style printers over RFCOMM sockets. Each call to execute picks one branch
 * by action name and answers through its CallbackContext. Enabling the adapter and device
 * discovery poll volatile flags every 100 ms until another entry point clears them:
 * onActivityResult for enabling, and the inner broadcast receiver or the stop action for
 * discovery. Open sockets live in a map keyed by device address, so connect must succeed before
 * writeString or disconnect can use a device. writeString turns marked-up text into bytes with
 * toByteFromStringTemp and prefixes formatting commands in POS_S_TextOut.
 */
package org.apache.cordova.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lvrenyang.pos.Cmd;
import com.lvrenyang.utils.DataUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance holds the adapter, the receiver and the socket map across calls, so state
 * set by one action is seen by later ones.
 */
public class Bluetooth extends CordovaPlugin {

    // actions definitions 定义动作
    private static final String ACTION_IS_BT_ENABLED = "isBTEnabled"; // 查询是否启用
    private static final String ACTION_ENABLE_BT = "enableBT"; // 启用蓝牙
    private static final String ACTION_DISABLE_BT = "disableBT"; // 禁用蓝牙
    private static final String ACTION_DISCOVERDEVICES = "discoverDevices"; // 搜索
    private static final String ACTION_STOP_DISCOVERDEVICES = "stopDiscoverDevices"; // 停止搜索
    private static final String ACTION_IS_BOUND_BT = ""; // 查询是否配对
    private static final String ACTION_BOUND_BT = "boundBT"; // 配对
    private static final String ACTION_UNBOUND_BT = ""; // 取消配对
    private static final String ACTION_IS_CONNECT = "isConnect"; // 查询连接
    private static final String ACTION_CONNECT = "connect"; // 连接
    private static final String ACTION_DISCONNECT = "disconnect"; // 断开连接
    private static final String ACTION_WRITE_STRING = "writeString"; // 写入字符串
    private static final String ACTION_LIST_BOUND_DEVICES = "listBoundDevices"; // 查询列表

    // request code of the enable bluetooth activity
    private static final int REQUEST_ENABLE_BT = 1;

    // Bluetooth adapter
    private BluetoothAdapter m_bluetoothAdapter = null;

    // Bluetooth broadcast receiver
    private BPBroadcastReceiver m_bpBroadcastReceiver = null;

    /**
     * Set true by the discovery worker and by the receiver's start event, and set false by the
     * finish event or stopDiscoverDevices; volatile so the polling worker thread sees writes made
     * on other threads.
     */
    private volatile boolean m_discovering = false; // 搜索状态
    /**
     * Raised before the enable-Bluetooth activity starts and lowered only by onActivityResult for
     * REQUEST_ENABLE_BT; execute spins on it meanwhile.
     */
    private volatile boolean m_stateChanging = false;

    /**
     * Replaced with a fresh array at the start of each discovery run and filled by the receiver's
     * found events; the whole array is the discovery result.
     */
    private JSONArray m_discoveredDevices = null; // 搜索到的设备列表
    /**
     * Rebuilt from scratch on every listBoundDevices call, so it only ever holds the latest
     * listing.
     */
    private JSONArray m_boundDevices = null; // 已配对的设备列表
    /**
     * Raw map from address string to BluetoothSocket; entries are added only after a successful
     * connect, removed by disconnect and cleared in onDestroy.
     */
    private Map bluetoothSocketMap = new HashMap(); // this map stores connection sockets

    /**
     * Looks up the default adapter anew on every call, then dispatches on the action string;
     * returns false after reporting an error on some failure paths and for unknown actions, true
     * otherwise, even when a branch reported an error from inside a catch or from the worker
     * thread.
     */
    @Override
    public boolean execute(String action, JSONArray args,
            final CallbackContext callbackContext) throws JSONException {

        // 获取BluetoothAdapter对象 m_bluetoothAdapter
        this.m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 打印动作信息
        Log.d("Bluetooth", "Action: " + action);

        // check bluetooth availability
        if (m_bluetoothAdapter == null) {
            // With no adapter no branch can run, so every action fails here before dispatch.
            callbackContext.error("No bluetooth adapter found"); // 未找到设备
            return false;
        }

        // 查询是否启用
        if (ACTION_IS_BT_ENABLED.equals(action)) {
            try {

                // The boolean is sent as the string "true" or "false", not as a JSON boolean.
                callbackContext.success("" + this.m_bluetoothAdapter.isEnabled());

            } catch (Exception e) {

                Log.d("Bluetooth", "Got Exception " + e.getMessage());

                callbackContext.error(e.getMessage());

            }
        } else if (ACTION_ENABLE_BT.equals(action)) {
            // 启用蓝牙
            if (!m_bluetoothAdapter.isEnabled()) {
                // The flag must be set before the activity starts, because onActivityResult may
                // clear it as soon as the user answers.
                m_stateChanging = true;
                Intent enableBT = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                cordova.startActivityForResult(this, enableBT,
                        REQUEST_ENABLE_BT);
                // wait until onActivityResult reports back
                while (m_stateChanging) {
                    // Each pass sleeps 100 ms; an interrupt is only printed and the loop keeps
                    // waiting for the flag.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The activity's result code is ignored; success is decided only by re-reading
            // isEnabled, so an already-enabled adapter skips the request and reports "true"
            // straight away.
            if (!m_bluetoothAdapter.isEnabled()) {
                callbackContext.error("蓝牙设备启用失败!");
                return false;
            } else {
                callbackContext.success("true");
            }

        } else if (ACTION_DISABLE_BT.equals(action)) {
            // 禁用蓝牙
            boolean ret = true;
            ret = m_bluetoothAdapter.disable();
            // A false return from disable() counts as failure only if the adapter still reports
            // enabled; otherwise the call ends in success.
            if (ret == false) {
                if (m_bluetoothAdapter.isEnabled()) {
                    callbackContext.error("蓝牙设备禁用失败!");
                    return false;
                }
            }

            callbackContext.success("true");
        } else if (ACTION_DISCOVERDEVICES.equals(action)) {
            // The receiver is created and registered for found, started and finished events only
            // once per plugin instance, so repeated discovery calls reuse it.
            if (this.m_bpBroadcastReceiver == null) {
                // 设置接收搜索结果的广播接收器
                this.m_bpBroadcastReceiver = new BPBroadcastReceiver();
                // 动态注册多个IntentFilter的接收处理
                cordova.getActivity().registerReceiver(
                        this.m_bpBroadcastReceiver,
                        new IntentFilter(BluetoothDevice.ACTION_FOUND));
                cordova.getActivity().registerReceiver(
                        this.m_bpBroadcastReceiver,
                        new IntentFilter(
                                BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                cordova.getActivity().registerReceiver(
                        this.m_bpBroadcastReceiver,
                        new IntentFilter(
                                BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }

            // 线程池
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {

                    // The worker runs off the calling thread and answers the callback only when
                    // discovery ends, so the JavaScript side gets one result per discovery call.
                    m_discoveredDevices = new JSONArray();

                    // If we're already discovering, stop it
                    if (m_bluetoothAdapter.isDiscovering()) {
                        // Cancelling a running scan first means startDiscovery begins a new one
                        // whose results land in the freshly created array.
                        m_bluetoothAdapter.cancelDiscovery();
                    }

                    // Request m_discover from m_bluetoothAdapter
                    if (!m_bluetoothAdapter.startDiscovery()) {
                        // If startDiscovery fails, the worker reports an error and returns before
                        // the waiting loop, so m_discovering is not raised.
                        callbackContext.error("无法启动蓝牙搜索!");
                        return;
                    }

                    Log.i("Bluetooth", "Discovering devices...");
                    // The flag is raised here as well as by the started event, so the loop below
                    // cannot exit before the receiver reports a start.
                    m_discovering = true;
                    // wait until discovery has finished
                    //只要在开始请求设备需要启动的时候就让一个循环跑起来，直到接收完成 不影响连接等操作
                    while (m_discovering) {
                        // Wait 0.1s and check if we're still m_discovering
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("Bluetooth",
                            "DiscoveredDevices: " + m_discoveredDevices.length());
                    // Sends every device the receiver collected, an empty array if none were
                    // found, once the finished event or stopDiscoverDevices clears m_discovering.
                    callbackContext.success(m_discoveredDevices);
                }
            });
        } else if (ACTION_STOP_DISCOVERDEVICES.equals(action)) {
            try {
                Log.d("Bluetooth",
                        "Stop Discovering Bluetooth Devices...");
                boolean stop_res = false;
                // Clearing m_discovering also releases a worker waiting in the discoverDevices
                // loop, which then sends whatever it has collected so far.
                if (m_bluetoothAdapter.isDiscovering()) {
                    Log.i("Bluetooth", "Stop discovery...");
                    stop_res = m_bluetoothAdapter.cancelDiscovery();
                    m_discovering = false;
                } else {
                      // With no scan running there is nothing to stop, and the call still reports
                      // "true".
                      stop_res = true;
                }
                callbackContext.success("" + stop_res);
            } catch (Exception e) {
                Log.d("Bluetooth",
                        "Got Exception " + e.getMessage());
                callbackContext.error(e.getMessage());
            }

        } else if (ACTION_IS_BOUND_BT.equals(action)) {
            // Takes a device address in args[0] and reports "true" only when the adapter knows the
            // device and its bond state is BOND_BONDED.
            String address = null;
            try {
                address = args.getString(0);

                boolean result = false;

                BluetoothDevice bd = m_bluetoothAdapter.getRemoteDevice(address);

                if ( bd!=null ) {
                    if (bd.getBondState() == BluetoothDevice.BOND_BONDED )  result = true;
                }

                Log.d("Bluetooth", bd.getName() + "[" + bd.getAddress() + "]" + "isBound: " + result );

                callbackContext.success("" + result);
            } catch (Exception e) {

                Log.d("Bluetooth",
                        "isBoundBT Got Exception " + e.getMessage());

                callbackContext.error(e.getMessage());
            }
        } else if (ACTION_BOUND_BT.equals(action)) {
            String address = null;
            try {
                address = args.getString(0);

                boolean result = false;

                // Discovery is cancelled before bonding starts.
                if (m_bluetoothAdapter.isDiscovering()) {
                    m_bluetoothAdapter.cancelDiscovery();
                }

                BluetoothDevice bd = m_bluetoothAdapter.getRemoteDevice(address);

                if ( bd!=null ) {
                    if (bd.getBondState() == BluetoothDevice.BOND_BONDED ) {

                        // An already bonded device gets "true" at once and createBond is never
                        // called.
                        callbackContext.success("" + true);
                        return true;
                    }
                }

                Log.d("Bluetooth","start createBond with Bluetooth device with name " + bd.getName() + " and address " + bd.getAddress());


                // createBond is looked up and called through reflection; the Boolean it returns is
                // sent back as text, and any reflection or lookup error ends in the catch below.
                Method m = bd.getClass().getMethod("createBond", (Class[]) null);
                result = (Boolean) m.invoke(bd, (Object[]) null);

                Log.d("Bluetooth","Returning Result: " + result);

                callbackContext.success("" + result);
            } catch (Exception e) {

                Log.d("Bluetooth", "Got Exception " + e.getMessage());

                callbackContext.error(e.getMessage());
            }
        } else if (ACTION_UNBOUND_BT.equals(action)) {
            // Removes the bond with the device at args[0] by calling removeBond through reflection
            // after cancelling any scan, and reports that method's Boolean as text.
            String address = null;
            try {
                address = args.getString(0);

                if (m_bluetoothAdapter.isDiscovering()) {
                    m_bluetoothAdapter.cancelDiscovery();
                }

                BluetoothDevice bd = m_bluetoothAdapter.getRemoteDevice(address);
                Log.d("Bluetooth","unBouding Bluetooth device with " + bd.getName() + " and address " + bd.getAddress());

                Method m = bd.getClass().getMethod("removeBond", (Class[]) null);
                boolean result = (Boolean) m.invoke(bd, (Object[]) null);

                Log.d("Bluetooth", "unBoundBT Returning Result: " + result);

                callbackContext.success("" + result);
            } catch (Exception e) {

                Log.d("Bluetooth", "unBoundBT Got Exception " + e.getMessage());

                callbackContext.error(e.getMessage());
            }
        } else if (ACTION_LIST_BOUND_DEVICES.equals(action)) {
            try {
                Log.d("Bluetooth", "Getting paired devices...");

                // Each entry is an object with name, address and type, where type is the major
                // device class as an int.
                m_boundDevices = new JSONArray();
                Set<BluetoothDevice> devices = m_bluetoothAdapter.getBondedDevices();
                if (devices.size() > 0) {
                    for (BluetoothDevice device : devices) {
                        Log.i("Bluetooth", device.getName() + " " + device.getAddress() + " " + device.getBondState());

                        // Devices with no name or no Bluetooth class are logged and skipped, so
                        // the list can be shorter than the bonded set.
                        if (device.getName() != null && device.getBluetoothClass() != null) {
                            JSONObject d;
                            try {
                                d = new JSONObject();
                                d.put("name", device.getName());
                                d.put("address", device.getAddress());
                                d.put("type", device.getBluetoothClass().getMajorDeviceClass());
                                m_boundDevices.put(d);
                            } catch (JSONException e) {
                                Log.e("Bluetooth", e.getMessage());
                            }
                        } else {
                          Log.i("Bluetooth", device.getName() + " Problems retrieving attributes. Device not added ");
                        }
                    }
                }
                Log.d("Bluetooth", "listBoundDevices Returning " + m_boundDevices.toString());
                callbackContext.success(m_boundDevices);
            } catch (Exception e) {
                Log.d("Bluetooth", "listBoundDevices Got Exception " + e.getMessage());
                callbackContext.error(e.getMessage());
            }             
        } else if (ACTION_IS_CONNECT.equals(action)) {
            String addressDevice = args.getString(0);

            // Only checks that a socket was stored for the address by an earlier connect; the
            // socket itself is not probed.
            if (bluetoothSocketMap.containsKey(addressDevice)) {
                callbackContext.success("true");
            } else {
              Log.d("Bluetooth",
                        "");
                  callbackContext.error("");
            }
        } else if (ACTION_CONNECT.equals(action)) {
            BluetoothDevice device;
            String addressDevice;

            try {
                addressDevice = args.getString(0);

                // 避免重复生成连接
                if (bluetoothSocketMap.containsKey(addressDevice)) {
                    // A second connect to an address already in the map returns success without
                    // opening another socket.
                    Log.d("Bluetooth",
                    "该设备已链接，不再重新进行链接");
                    callbackContext.success("该设备已链接!");
                    return true;
                }

                Log.d("Bluetooth", "Connecting...");

                device = m_bluetoothAdapter
                        .getRemoteDevice(addressDevice);

                // RFCOMM socket on channel 1
                Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
                // The RFCOMM socket is created by reflection on channel 1 rather than by service
                // UUID.
                BluetoothSocket socket = (BluetoothSocket) m.invoke(device, 1);

                try {
                    // On failure the socket is closed and not stored, so the map never holds a
                    // socket whose connect threw.
                    socket.connect();
                } catch (IOException e) {
                    Log.d("Bluetooth", "connect fail: " + e.getMessage());
                    callbackContext.error("" + e.getMessage());
                    socket.close();
                    return false;
                }

                // Stored only after connect succeeds; later isConnect, writeString and disconnect
                // calls depend on this entry.
                bluetoothSocketMap.put(addressDevice, socket);

                Log.d("Bluetooth", addressDevice + " 设备链接成功");

                callbackContext.success("true");

            } catch (Exception e) {
                Log.e("Bluetooth",
                        e.toString() + " / " + e.getMessage());

                callbackContext.error("" + e.getMessage());
            }
        } else if (ACTION_DISCONNECT.equals(action)) {
            String addressDevice;
            addressDevice = args.getString(0);
            BluetoothSocket socket;

            if (bluetoothSocketMap.containsKey(addressDevice)) {
                socket = (BluetoothSocket) bluetoothSocketMap
                        .get(addressDevice);
                Log.d("Bluetooth", addressDevice + "断开链接操作中...");

                try {
                    // If close throws, the error is reported and the entry is left in the map, so
                    // isConnect still answers "true" for it.
                    socket.close();
                } catch (IOException e) {
                    Log.e("Bluetooth", e.toString() + " / "
                            + e.getMessage());
                    callbackContext
                            .error("断开链接失败: " + e.getMessage());
                    return false;
                }
                bluetoothSocketMap.remove(addressDevice);
                Log.d("Bluetooth", addressDevice + "已成功断开链接");
                callbackContext.success("已成功解除设备链接！");
            } else {
                Log.d("Bluetooth", addressDevice
                        + " 设备无可用链接可断开，请重新确认!");
                // An address with no stored socket is reported through success, not error.
                callbackContext.success("该设备无可用链接可断开，请重新确认!");
            }
        } else if (ACTION_WRITE_STRING.equals(action)) {

            // Expects args[0] address, args[1] text and args[2] charset name; any running scan is
            // cancelled first.
            if (m_bluetoothAdapter.isDiscovering()) {
                m_bluetoothAdapter.cancelDiscovery();
            }

            try {
                String addressDevice = args.getString(0);
                String text = args.getString(1);
                String charsetName = args.getString(2);

                // isReady reports its own error on the callback, so this branch only returns.
                if (!this.isReady(callbackContext, addressDevice)) {
                    return false;
                }

                BluetoothSocket bluetoothSocket = (BluetoothSocket) bluetoothSocketMap
                        .get(addressDevice);

                Log.d("Bluetooth", "开始写入数据:" + text);

                byte[] textData;
                // Splits the text into plain pieces and command pieces and encodes them into one
                // byte buffer.
                textData = toByteFromStringTemp(text, charsetName);

                // The zero arguments mean origin 0, normal width and height, font 0 and no style
                // bits, so each write is preceded by commands resetting that formatting.
                POS_S_TextOut(bluetoothSocket.getOutputStream(),
                            textData,
                            charsetName, 0, 0, 0, 0, 0x00);

                Log.d("Bluetooth", "写入数据成功");
                callbackContext.success(text);
            } catch (Exception e) {


                Log.d("Bluetooth",
                        "writeString Got Exception " + e.getMessage());

                callbackContext.error(e.getMessage());

            }
        } else {
            callbackContext.error("Action '" + action + "' not supported");
            return false;
        }
        return true;
    }


    /**
     * Called by the inner receiver to update the volatile flag that the discovery worker polls.
     */
    public void setDiscovering(boolean discovering) {
        this.m_discovering = discovering;
    }

    /*
     * 获取返回数据
    **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code for this request, including cancel, releases the enable loop; execute
        // then checks the adapter state itself.
        if (requestCode == REQUEST_ENABLE_BT) {
            m_stateChanging = false;
        }
    }

    /*
     * 关闭蓝牙连接时，退掉广播监听
    **/
    @Override
    public void onDestroy() {
        // Unregisters the discovery receiver if one was created, then closes every stored socket,
        // logging close failures without stopping, and empties the map.
        Log.i("Bluetooth", "onDestroy " + this.getClass());
        try {
            if (this.m_bpBroadcastReceiver != null) {
                cordova.getActivity().unregisterReceiver(this.m_bpBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Bluetooth", "close BroadcastReceiver Fail");
        }
        for (Object socket : bluetoothSocketMap.values()) {
            try {
                ((BluetoothSocket) socket).close();
            } catch (IOException e) {
                Log.e("Bluetooth", e.toString() + " / " + e.getMessage());
            }
        }
        bluetoothSocketMap.clear();
        super.onDestroy();
    }

    /**
     * Runs four checks in order (adapter enabled, device found, device bonded, socket stored) and
     * stops at the first failure, reporting an error on the callback and returning false.
     */
    private boolean isReady(CallbackContext callbackContext, String addressDevice) {
        if (!m_bluetoothAdapter.isEnabled()) {
            Log.d("Bluetooth", "m_bluetoothAdapter isEnabled 不可用，无法写入.");
            callbackContext.error("蓝牙适配器暂不能用，无法写入数据!");
            // 这里应做异常抛出处理吧
            return false;
        }

        BluetoothDevice bluetoothDevice = m_bluetoothAdapter
                .getRemoteDevice(addressDevice);
        if (bluetoothDevice == null) {
            Log.d("Bluetooth", "系统找不到蓝牙设备，无法写入.");
            callbackContext.error("系统找不到蓝牙设备，无法写入数据!");
            // 这里应做异常抛出处理吧
            return false;
        }

        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            Log.d("Bluetooth", "");
            callbackContext.error("");
            // 这里应做异常抛出处理吧
            return false;
        }

        if (!bluetoothSocketMap.containsKey(addressDevice)) {
            Log.d("Bluetooth", "");
            callbackContext.error("");
            // 这里应做异常抛出处理吧
            return false;
        }

        return true;
    }

    /**
     * Parses comma-separated decimal numbers into bytes, e.g. "27,64" becomes {27, 64}; each int
     * is cast to byte, so 300 becomes 44. Any parse error logs and returns null.
     */
    private byte[] toASCII(String value) {
        try {
            String[] ASCIIs = value.split(",");
            byte[] outputBuffer = new byte[ASCIIs.length];
            for (int i = 0; i < ASCIIs.length; i++) {
                outputBuffer[i] = (byte) Integer.parseInt(ASCIIs[i]);
            }
            return outputBuffer;
        } catch (Exception e) {
            Log.d("Bluetooth", "Invalid ASCII code.");
            return null;
        }
    }

    /**
     * tabmap maps command names to the bytes they stand for; many entries map to empty arrays, so
     * those commands add nothing to the output.
     */
    private byte[] toByteFromStringTemp(String pString, String charsetName) {
        Map<String, byte[]> tabmap = new HashMap<String, byte[]>();

        tabmap.put("setHT", new byte[] {});
        tabmap.put("", new byte[] { 9 });
        tabmap.put("", new byte[] {});
        
        tabmap.put("Bold", new byte[] {});
        tabmap.put("unBold", new byte[] {});
        tabmap.put("FontSize", new byte[] {});
        tabmap.put("unFontSize", new byte[] {});
        tabmap.put("TxtLeft", new byte[] {});
        tabmap.put("TxtCenter", new byte[] {});
        tabmap.put("TxtRight", new byte[] {});
        

        // The text is cut at each backquote, and each piece fills one slot of array2d in order,
        // e.g. "a`Bold`b" gives three pieces.
        String[] texts = pString.split("`");

        byte[][] array2d = new byte[texts.length][];
        int nIndex = 0;

        String pattern = "";
        Pattern r = Pattern.compile(pattern);


        for (String currText : texts) {
            String newText = currText.replaceAll("", "");

            // A piece that the replacement changes is treated as a command; an unchanged piece is
            // plain text.
            if (currText.equals(newText) == false) {

                Matcher m = r.matcher(newText);

                // When the pattern matches, group 1 names the command and group 2 carries its
                // data; only the "QRcode" command produces code bytes, built with module width 5
                // and level 4.
                if (m.matches()) {
                        String strCmdStart = m.group(1);
                        String strQRCodeData = m.group(2);
                        if (strCmdStart.equals("QRcode")) {
                            // 对打印二维码的指令进行处理
                            array2d[nIndex] = getQRcode(strQRCodeData, 5, 4);

                        } else {
                            try {
                                array2d[nIndex] = "".getBytes("");
                            } catch (UnsupportedEncodingException e) {
                                Log.d("Bluetooth", "writeString Got Exception " + e.getMessage());
                            }
                        }

                } else {
                    // Command pieces that don't match the pattern are looked up in tabmap by their
                    // replaced text.
                    byte[] data = tabmap.get(newText);
                    if (data != null) {
                        array2d[nIndex] = data;
                    } else {
                        try {
                            array2d[nIndex] = "".getBytes("");
                        } catch (UnsupportedEncodingException e) {
                            Log.d("Bluetooth", "writeString Got Exception " + e.getMessage());
                        }
                    }
                }
            } else {
                try {
                    // Plain text is encoded with the caller's charset; if that charset is
                    // unsupported, the slot stays null and only a log line is written.
                    array2d[nIndex] = newText.getBytes(charsetName);
                } catch (UnsupportedEncodingException e) {
                    Log.d("Bluetooth", "writeString Got Exception " + e.getMessage());
                }
            }

            nIndex += 1;
        }
        // The per-piece byte arrays are passed in piece order to DataUtils.byteArraysToBytes, and
        // its result is the returned buffer.
        return DataUtils.byteArraysToBytes(array2d);
    }

    /**
     * Out-of-range arguments make it return without writing anything; in range, it fills the
     * command arrays held by Cmd.ESCCmd and writes them plus the text in one call.
     */
    private void POS_S_TextOut(OutputStream out, byte[] pszString,
            String pszCodePage, int nOrgx, int nWidthTimes, int nHeightTimes,
            int nFontType, int nFontStyle) throws IOException {
        // Only origin, width, height and font type are range-checked; nFontStyle is used as given.
        if ((nOrgx > 0xFFFF) | (nOrgx < 0) | (nWidthTimes > 7)
                | (nWidthTimes < 0) | (nHeightTimes > 7) | (nHeightTimes < 0)
                | (nFontType < 0) | (nFontType > 4))
            return;

        // The origin is stored low byte first, e.g. 300 gives 44 and 1.
        Cmd.ESCCmd.ESC_dollors_nL_nH[2] = (byte) (nOrgx % 256);
        Cmd.ESCCmd.ESC_dollors_nL_nH[3] = (byte) (nOrgx / 256);
        byte[] widthTimes = {0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70};
        byte[] heightTimes = {0, 1, 2, 3, 4, 5, 6, 7};
        // Width goes in the high nibble and height in the low one, e.g. width 1 and height 2 give
        // 0x10 + 2 = 0x12.
        Cmd.ESCCmd.GS_exclamationmark_n[2] = (byte) (widthTimes[nWidthTimes] + heightTimes[nHeightTimes]);

        // fonttype refers to the ESCCmd array itself, so setting index 2 changes that shared array
        // and the value stays for later calls.
        byte[] fonttype = Cmd.ESCCmd.ESC_M_n;
        if (nFontType == 0 || nFontType == 1) {
            fonttype[2] = (byte) nFontType;
        } else {
            // Font types 2 to 4 pass the range check but send no font command at all.
            fonttype = new byte[0];
        }

        // Style bits are read from fixed positions: bit 3, bits 7 to 8, bit 9, bit 10 and bit 12;
        // e.g. 0x08 turns on only the bit 3 command.
        Cmd.ESCCmd.GS_E_n[2] = (byte) ((nFontStyle >> 3) & 1);
        // One two-bit value is written into both line command arrays.
        Cmd.ESCCmd.ESC_line_n[2] = Cmd.ESCCmd.FS_line_n[2] = (byte) ((nFontStyle >> 7) & 3);
        Cmd.ESCCmd.ESC_lbracket_n[2] = (byte) ((nFontStyle >> 9) & 1);
        Cmd.ESCCmd.GS_B_n[2] = (byte) ((nFontStyle >> 10) & 1);
        Cmd.ESCCmd.ESC_V_n[2] = (byte) ((nFontStyle >> 12) & 1);

        // The order of this array is the order of the commands on the wire, with the text bytes
        // last.
        byte[] sendData = DataUtils.byteArraysToBytes(new byte[][] {
                Cmd.ESCCmd.ESC_dollors_nL_nH,
                Cmd.ESCCmd.GS_exclamationmark_n,
                fonttype,
                Cmd.ESCCmd.GS_E_n,
                Cmd.ESCCmd.ESC_line_n,
                Cmd.ESCCmd.FS_line_n,
                Cmd.ESCCmd.ESC_lbracket_n,
                Cmd.ESCCmd.GS_B_n,
                Cmd.ESCCmd.ESC_V_n, 
                pszString
        });

        try {
            out.write(sendData, 0, sendData.length);
        } catch (Exception e) {
            Log.d("Bluetooth",
                    "writeString Got Exception " + e.getMessage());
            // The write error is logged and rethrown so that writeString reports it on the
            // callback.
            throw e;
        }
    }

    /**
     * Returns module-width and code-store command bytes followed by the data, or null if encoding
     * the data throws.
     */
    private byte[] getQRcode(String strCodedata, int nWidthX, int nErrorCorrectionLevel) {
        try {
            byte[] bCodeData = strCodedata.getBytes("");


            // Like POS_S_TextOut, this writes into the command arrays held by Cmd.ESCCmd, so the
            // values persist between calls.
            Cmd.ESCCmd.GS_w_n[2] = (byte) nWidthX;

            Cmd.ESCCmd.GS_k_m_v_r_nL_nH[4] = (byte) nErrorCorrectionLevel;
            // The data length is split low byte first, e.g. 300 bytes gives 0x2C and 0x01; lengths
            // above 65535 lose their high bits.
            Cmd.ESCCmd.GS_k_m_v_r_nL_nH[5] = (byte) (bCodeData.length & 0xff);
            Cmd.ESCCmd.GS_k_m_v_r_nL_nH[6] = (byte) ((bCodeData.length & 0xff00) >> 8);

            byte[] sendData =DataUtils.byteArraysToBytes(new byte[][] {
                Cmd.ESCCmd.GS_w_n,
                Cmd.ESCCmd.GS_k_m_v_r_nL_nH,
                bCodeData
            });
            return sendData;
        } catch (UnsupportedEncodingException e) {

        }
        return null;
    }

    /**
     * Receives the three broadcasts registered in execute and feeds the discovery worker: found
     * events add devices, start and finish events set the flag it polls.
     */
    private class BPBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d("Bluetooth", "Action: " + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                JSONObject d;

                try {
                    d = new JSONObject();
                    // 对搜索到的设备是否配对的判断
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        d.put("name", device.getName());
                    } else {
                        d.put("name", device.getName());
                    }

                    // Devices that report no Bluetooth class get the UNCATEGORIZED major class, so
                    // every entry carries an int type.
                    int type = device.getBluetoothClass() != null ? device.getBluetoothClass().getMajorDeviceClass() : BluetoothClass.Device.Major.UNCATEGORIZED;
                    d.put("address", device.getAddress());
                    d.put("type", type);
                    // Appends to the array the current discovery run created; the same device may
                    // be added once for each found event.
                    m_discoveredDevices.put(d);
                    Log.i("Bluetooth", "Device[" + device.getName() + " " + device.getAddress()+type + "] add to discoveredDevices");
                } catch (JSONException e) {
                    Log.e("Bluetooth", e.getMessage());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) { // 搜索开始
                Log.i("Bluetooth", "Discovery started");
                // Keeps the worker loop running from the moment the adapter reports discovery has
                // started.
                setDiscovering(true);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 搜索结束
                Log.i("Bluetooth", "Discovery finished");
                // Lowering the flag ends the worker's wait loop, which then sends the collected
                // devices.
                setDiscovering(false);
            }
        }
    }

}
