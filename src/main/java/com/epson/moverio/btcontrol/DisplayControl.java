package com.epson.moverio.btcontrol;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.control.DisplayControlBase;

/**
 * Every method checks for a null base and returns a fallback value instead of throwing: 2D, 0,
 * false or -1.
 */
public class DisplayControl {
	private static final int WAIT_TIME_MSEC = 50;
	public static final int DISPLAY_MODE_2D = 0;
	public static final int DISPLAY_MODE_3D = 1;
	private static final int MAX_BACKLIGHT = 20;
	private static final int MIN_BACKLIGHT = 0;
	private static final int DISPLAY_CONTROL_SUCCESS = 0;
	private static final int DISPLAY_CONTROL_ERROR = -1;
	private static final String TAG = "DisplayControl";

	private DisplayControlBase mDisplayControlBase;

	public DisplayControl(Context context) {
		mDisplayControlBase = new DisplayControlBase(context);
	}

	/**
	 * Get current display mode.
	 * 
	 * @return displayMode 0:Display mode 2D 1:Display mode 3D
	 */
	public int getMode() {
		int displayMode = DISPLAY_MODE_2D;
		int mode;
		if (mDisplayControlBase == null) {
			Log.e(TAG, "Null DisplayControl");
			return displayMode;
		}
		mode = mDisplayControlBase.getMode();
		// Any value other than 3D from the base is reported as 2D, including unexpected ones.
		if (mode == DISPLAY_MODE_3D) {
			displayMode = DISPLAY_MODE_3D;
		}

		/* Return result. */
		return displayMode;
	}

	/**
	 * Set display mode.
	 * 
	 * @param displayMode
	 *            Display mode 0:Display mode 2D, 1:Display mode 3D
	 * @param force
	 *            true:force mode change , false:use current process
	 * @return success : 0 fail : -1
	 */
	public int setMode(int displayMode, boolean force) {
		int ret;
		if (mDisplayControlBase == null) {
			Log.e(TAG, "Null DisplayControl");
			return DISPLAY_CONTROL_ERROR;
		}
		if (displayMode == DISPLAY_MODE_3D) {
			ret = mDisplayControlBase.setMode(DISPLAY_MODE_3D, force);

		} else if (displayMode == DISPLAY_MODE_2D) {
			ret = mDisplayControlBase.setMode(DISPLAY_MODE_2D, force);
		} else {
			/* Wrong display mode. */
			Log.e(TAG, "Invalid displayMode");
			return DISPLAY_CONTROL_ERROR;
		}

		// The 50 ms wait happens only on success. An interrupt during the wait is printed and the
		// call still returns success.
		if (ret == DISPLAY_CONTROL_SUCCESS) {
			try {
				Thread.sleep(WAIT_TIME_MSEC);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return DISPLAY_CONTROL_SUCCESS;
		} else {
			return DISPLAY_CONTROL_ERROR;
		}
	}

	/**
	 * Get current backlight value.
	 * 
	 * @return current backlight : successful, 0 : fail
	 */
	public int getBacklight() {
		int backlight = 0;
		int backlightRet;
		if (mDisplayControlBase == null) {
			Log.e(TAG, "Null DisplayControl");
			return backlight;
		}

		/* Obtain current backlight value. */
		backlightRet = mDisplayControlBase.getBacklight();

		// A value outside 0..20 is logged and reported as 0, so a return of 0 cannot tell a zero
		// backlight from a failure.
		if ((backlightRet < MIN_BACKLIGHT) || (backlightRet > MAX_BACKLIGHT)) {
			/* Outlier value. */
			Log.e(TAG, "backlight value is outlier");
		} else {
			backlight = backlightRet;
		}

		/* Return result. */
		return backlight;
	}

	/**
	 * Set backlight value.
	 * 
	 * @param backlight
	 *            : Backlight Brightness(0 to 20)
	 * @return success : 0 fail : -1
	 */
	public int setBacklight(int backlight) {
		if (mDisplayControlBase == null) {
			Log.e(TAG, "Null DisplayControl");
			return DISPLAY_CONTROL_ERROR;
		}

		// Out-of-range values (0..20 inclusive is valid) never reach the base.
		if ((backlight < MIN_BACKLIGHT) || (backlight > MAX_BACKLIGHT)) {
			/* Wrong backlight value. */
			Log.e(TAG, "Invalid backlight");
			return DISPLAY_CONTROL_ERROR;
		}

		if (mDisplayControlBase.setBacklight(backlight) == DISPLAY_CONTROL_SUCCESS) {
			try {
				Thread.sleep(WAIT_TIME_MSEC);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return DISPLAY_CONTROL_SUCCESS;
		} else {
			return DISPLAY_CONTROL_ERROR;
		}
	}

	/**
	 * Get current mute.
	 * 
	 * @return Mute state true(Mute on) or false(Mute off)
	 */
	public boolean getMute() {
		if (mDisplayControlBase == null) {
			Log.e(TAG, "Null DisplayControl");
			return false;
		}

		return mDisplayControlBase.getMute();
	}

	/**
	 * Set mute.
	 * 
	 * @param mute
	 *            Mute setting. true(Mute on), false(Mute off)
	 * @return result of the underlying control, -1 if it is unavailable
	 */
	public int setMute(boolean mute) {
		if (mDisplayControlBase == null) {
			Log.e(TAG, "Null DisplayControl");
			return DISPLAY_CONTROL_ERROR;
		}
		// Unlike the other setters, the base's result is passed through unmapped and there is no
		// wait.
		return mDisplayControlBase.setMute(mute);

	}
}
