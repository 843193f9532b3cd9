package com.example.hxjblinklibrary.blinkble.profile.client;

import com.example.hxjblinklibrary.blinkble.entity.Response;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): receives the lock's answer, or the failure to reach it.
 */
public interface FunCallback<T> {

    void onResponse(Response<T> response);

    void onFailure(Throwable t);
}
