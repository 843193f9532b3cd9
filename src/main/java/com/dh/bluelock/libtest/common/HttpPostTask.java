/*
 * Runnable that sends one form-encoded POST to a URL and reports the outcome to a Handler as a
 * Message carrying the caller's code in what. On status 200 the message carries the response's
 * toString(). On a non-200 status or any exception it carries the string "failed", which
 * DMSPub.parseToken and parseKeyList check for.
 */
package com.dh.bluelock.libtest.common;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class HttpPostTask implements Runnable {
    private final int what;
    private final String url;
    private final Handler handler;
    /**
     * Raw Map whose keys and values are cast to String when posted; a non-String value throws
     * ClassCastException and is reported as "failed".
     */
    private final Map params;

    HttpPostTask(String url, Map params, int what, Handler handler) {
        this.url = url;
        this.params = params;
        this.what = what;
        this.handler = handler;
    }

    @Override
    public final void run() {
        HttpResponse response;
        HttpRequest req = null;

        try {
            try {
                req = HttpRequest.create(new URL(this.url));
                req.setHeader("Content-Type", "application/x-www-form-urlencoded");
                // A null map sends a POST with no fields.
                if (null != this.params) {
                    Set<String> keys = this.params.keySet();
                    Iterator<String> iterator = keys.iterator();

                    String key;
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        req.addPostValue(key, (String) this.params.get(key));
                    }
                }

                response = req.request("POST");

                if (200 == response.getStatusCode()) {

                    try {
                        Message msg = new Message();
                        msg.what = what;
                        msg.obj = response.toString();

                        this.handler.sendMessage(msg);

                    } catch (Exception e) {
                    }
                    req.close();
                } else {
                    // Throwing here sends non-200 statuses through the same catch as network
                    // errors; status 404, for example, yields a message whose obj is "failed".
                    throw new IOException("HTTP status " + response.getStatusCode());
                }

                if (req == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();

                Message msg = new Message();
                msg.what = what;
                msg.obj = "failed";

                this.handler.sendMessage(msg);
            }
        } finally {
            // Closes the request on every path where it was created.
            if (req != null) {
                try {
                    req.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
