package com.peldato.mobiletoolkit;

/**
 * Gestures reported by PeldaToSensorUtil.
 */
public interface PeldaToSensorListener {
    /** The phone was raised to the ear. */
    void onEnterCallMode();
    /** The phone was shaken. */
    void onShaked();
}
