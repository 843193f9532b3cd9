package com.example.hxjblinklibrary.blinkble.entity;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): an answer of the lock, code 1 meaning success.
 */
public class Response<T> {

    private final int code;
    private final T body;

    public Response(int code, T body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public T body() {
        return body;
    }

    public boolean isSuccessful() {
        return code == 1;
    }
}
