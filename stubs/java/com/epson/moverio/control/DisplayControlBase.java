package com.epson.moverio.control;

import android.content.Context;

/**
 * Stand-in for the glasses device SDK's display control (not served by any registry): it keeps
 * the display mode, backlight and mute in memory. Only the members DisplayControl calls.
 */
public class DisplayControlBase {
    private int mMode = 0;
    private int mBacklight = 10;
    private boolean mMute = false;

    public DisplayControlBase(Context context) {
    }

    /** 0 = 2D, 1 = 3D. */
    public int getMode() {
        return mMode;
    }

    /** Returns 0 on success. */
    public int setMode(int mode, boolean force) {
        mMode = mode;
        return 0;
    }

    public int getBacklight() {
        return mBacklight;
    }

    /** Returns 0 on success. */
    public int setBacklight(int backlight) {
        mBacklight = backlight;
        return 0;
    }

    public boolean getMute() {
        return mMute;
    }

    /** Returns 0 on success. */
    public int setMute(boolean mute) {
        mMute = mute;
        return 0;
    }
}
