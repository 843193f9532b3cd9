package example;

import android.content.Context;
import android.os.SystemClock;

import com.dh.bluelock.libtest.common.DMSCallBack;
import com.dh.bluelock.libtest.common.DMSPub;
import com.dh.bluelock.libtest.common.KeyObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DmsServer;
import stubs.World;

/**
 * Example of the DMS library: log in to the DMS key server (the stand-in in stubs/, started on a
 * free port of 127.0.0.1, or the server that -Ddms.url names), list the user's keys, open one,
 * open the strongest in range, and set a lock's time. Prints each callback.
 * Run: mvn -q test -Dtest=DmsExample
 */
@RunWith(RobolectricTestRunner.class)
public class DmsExample implements DMSCallBack {

    /** Every callback as a line, in order. */
    public final List<String> callbacks = new ArrayList<>();
    public List<KeyObject> keys = new ArrayList<>();

    @Test
    public void run() throws Exception {
        JSONObject dms = World.load().getJSONObject("dms");
        JSONObject user = dms.getJSONArray("users").getJSONObject(0);
        String url = System.getProperty("dms.url", "");
        DmsServer server = url.isEmpty() ? DmsServer.start(0) : null;
        DMSPub pub = open(server != null ? server.url() : url, dms.getString("appId"), dms.getString("appKey"),
                user.getString("userName"), user.getString("password"));

        pub.loginDMS();
        await(1);
        pub.getDMSKeyList();
        await(2);
        keys.get(0).setNearBy(true);
        pub.openLock(keys.get(0));
        await(3);
        pub.autoOpenLock(keys);
        await(4);
        pub.setLockTime(keys.get(0));
        await(5);
        if (server != null) {
            server.stop();
        }
    }

    /** The library as an app sets it up: instance, init, and this as its result callback. */
    public DMSPub open(String url, String appId, String appKey, String userName, String password) {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Context context = RuntimeEnvironment.getApplication();
        DMSPub pub = DMSPub.instance(context);
        pub.dmsPubInit(context, url, appId, appKey, userName, password);
        pub.addResultCallBack(this);
        return pub;
    }

    /** Idles the main looper until there are that many callbacks. */
    public void await(int count) throws Exception {
        CordovaHost.idleUntil(() -> callbacks.size() >= count);
    }

    private void print(String line) {
        System.out.println(line);
        callbacks.add(line);
    }

    @Override
    public void netWorkResult(int result) {
        print("netWorkResult " + result);
    }

    @Override
    public void onDMSKeyListCallBack(int result, List res) {
        keys = res;
        StringBuilder ids = new StringBuilder();
        for (Object key : res) {
            ids.append(' ').append(((KeyObject) key).getKEYLOCKID());
        }
        print("onDMSKeyListCallBack " + result + ids);
    }

    @Override
    public void onOpenLockResult(int result, int openFlag, String deviceId) {
        print("onOpenLockResult " + result + " " + openFlag + " " + deviceId);
    }

    @Override
    public void onTokenCallBack(int status, String res) {
        print("onTokenCallBack " + status + " " + res);
    }

    @Override
    public void onSetLockClockCallBack(int status) {
        print("onSetLockClockCallBack " + status);
    }
}
