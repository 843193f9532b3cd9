/*
 * Wraps one HttpURLConnection. Headers and form fields are collected first; request(method) then
 * writes the body and wraps the answer in an HttpResponse, and close disconnects. Headers must be
 * set before request, because a connection takes no new request properties once its body has been
 * written.
 */
package com.dh.bluelock.libtest.common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP request with a form-encoded body.
 */
final class HttpRequest {

    private final HttpURLConnection connection;
    private final StringBuilder body = new StringBuilder();

    private HttpRequest(HttpURLConnection connection) {
        this.connection = connection;
    }

    static HttpRequest create(URL url) throws IOException {
        return new HttpRequest((HttpURLConnection) url.openConnection());
    }

    void setHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    void addPostValue(String name, String value) throws IOException {
        // Fields are joined with '&', and each name and value is URL-encoded as UTF-8, so ("a b",
        // "x&y") adds "a+b=x%26y".
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    HttpResponse request(String method) throws IOException {
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new HttpResponse(connection);
    }

    void close() {
        connection.disconnect();
    }
}
