package com.dh.bluelock.libtest.common;

import android.os.Handler;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Utils {

    /**
     * Signs the request parameters: sorted by name, "name=value" joined with "&", then "&KEY=" and
     * the key; the upper-case hex MD5 of that.
     */
    public static String generateMD5sign(String key, Map<String, String> map) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        text.append("&KEY=").append(key);
        return md5(text.toString()).toUpperCase();
    }

    /**
     * The lock password that the app key derives: the lower-case hex MD5 of password + key.
     */
    public static String derivePassword(String password, String key) {
        return md5(password + key);
    }

    /**
     * Posts the parameters to the url on a new thread; the answer reaches the handler as a message
     * of the given what.
     */
    public static void updateData(String url, int what, Map<String, String> map, Handler handler) {
        new Thread(new HttpPostTask(url, map, what, handler)).start();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
