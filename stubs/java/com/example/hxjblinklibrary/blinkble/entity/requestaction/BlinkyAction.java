package com.example.hxjblinklibrary.blinkble.entity.requestaction;

/**
 * Stand-in for the HXJ BLE lock SDK (a device SDK that no registry serves): a request to a lock, carrying its authorisation.
 */
public class BlinkyAction {

    private BlinkyAuthAction baseAuthAction;

    public BlinkyAuthAction getBaseAuthAction() {
        return baseAuthAction;
    }

    public void setBaseAuthAction(BlinkyAuthAction baseAuthAction) {
        this.baseAuthAction = baseAuthAction;
    }
}
