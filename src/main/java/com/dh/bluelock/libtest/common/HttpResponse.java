/*
 * Reads the whole answer at construction, in this order: the status code first, then the input
 * stream for codes below 400 or the error stream otherwise. The body is decoded as UTF-8, and
 * toString returns it.
 */
package com.dh.bluelock.libtest.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The status and body of an HTTP answer.
 */
final class HttpResponse {

    private final int statusCode;
    private final String body;

    HttpResponse(HttpURLConnection connection) throws IOException {
        statusCode = connection.getResponseCode();
        // For a 404 the error stream is read, and HttpURLConnection may return null for it; the
        // body is then empty rather than an exception.
        InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                // Copies up to 4096 bytes per read until read returns -1 at the end of the stream.
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return body;
    }
}
