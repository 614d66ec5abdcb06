/*
 * Key-value settings access that first asks an optional static Delegate and then falls back to the
 * default SharedPreferences. The delegate exchanges every value as a string: booleans as "1" or
 * "0", floats with %f in the US locale, and ints and longs with %d. A read returns the delegate's
 * non-null answer; otherwise it reads SharedPreferences and returns the default if that throws. A
 * write is consumed when the delegate's put returns true; otherwise it is staged in a
 * SharedPreferences editor until commit.
 */
package jp.renranex.udtalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class UDTPreferences {

	/**
	 * get returns null to defer to SharedPreferences; put and remove return true when they have
	 * handled the key themselves.
	 */
	public static interface UDTPreferencesDelegate {
		public String get(String key, String def);
		public boolean put(String key, String value);
		public boolean remove(String key);
	}

	/**
	 * Static, so every instance and every editor sees the same delegate.
	 */
	public static UDTPreferencesDelegate Delegate = null;

	Context _context;
	public UDTPreferences(Context context) {
		_context = context;
	}

	public String getString(String key, String def) {
		String value = null;
        if (Delegate != null) {
            value = Delegate.get(key, def);
            if (value != null) {
                return value;
            }
        }
		try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
            value = preferences.getString(key, def);
		} catch (Exception e) {
            value = def;
		}
        return value;
	}

	public boolean getBoolean(String key, boolean def) {
        if (Delegate != null) {
            String value = Delegate.get(key, def ? "1" : "0");
            if (value != null) {
                // Any value other than "1" reads as false, including "true".
                return value.equals("1");
            }
        }
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
            def = preferences.getBoolean(key, def);
        } catch (Exception e) {
        }
        return def;
	}

	public float getFloat(String key, float def) {
        if (Delegate != null) {
            // %f gives, for example, "20.000000" for 20, with a point in every locale.
            String value = Delegate.get(key, String.format(Locale.US, "%f", def));
            if (value != null) {
                // A non-numeric delegate value makes parseFloat throw NumberFormatException
                // outside the try, so the exception reaches the caller.
                return Float.parseFloat(value);
            }
        }
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
            def = preferences.getFloat(key, def);
        } catch (Exception e) {
        }
        return def;
	}

	public int getInt(String key, int def) {
        if (Delegate != null) {
            String value = Delegate.get(key, String.format("%d", def));
            if (value != null) {
                return Integer.parseInt(value);
            }
        }
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
            def = preferences.getInt(key, def);
        } catch (Exception e) {
        }
        return def;
	}

	public long getLong(String key, long def) {
        if (Delegate != null) {
            String value = Delegate.get(key, String.format("%d", def));
            if (value != null) {
                return Long.parseLong(value);
            }
        }
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
            def = preferences.getLong(key, def);
        } catch (Exception e) {
        }
        return def;
	}

	/**
	 * Each call wraps a new SharedPreferences editor, so staged values stay invisible to reads
	 * until commit.
	 */
	UDTPreferencesEditor edit() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		return new UDTPreferencesEditor(preferences.edit());
	}

	/**
	 * Only SharedPreferences is checked; a key held only by the Delegate is reported as absent.
	 */
	boolean contains(String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		return preferences.contains(key);
	}

	public static class UDTPreferencesEditor {
		SharedPreferences.Editor _editor;
		UDTPreferencesEditor(SharedPreferences.Editor editor) {
			_editor = editor;
		}

		public void putString(String key, String value) {
            if (Delegate != null) {
                if (Delegate.put(key, value)) {
                    return;
                }
            }
            _editor.putString(key, value);
		}

		public void putBoolean(String key, boolean value) {
            if (Delegate != null) {
                if (Delegate.put(key, value ? "1" : "0")) {
                    return;
                }
            }
            _editor.putBoolean(key, value);
		}

		public void putFloat(String key, float value) {
            if (Delegate != null) {
                // Uses the same format as getFloat, so 20.0 becomes "20.000000", which parseFloat
                // reads back as 20.0.
                if (Delegate.put(key, String.format(Locale.US, "%f", value))) {
                    return;
                }
            }
            _editor.putFloat(key, value);
		}

		public void putInt(String key, int value) {
            // Logs every int write at debug level, whether or not the Delegate takes it.
            Log.d("Preferences put", String.format("key = %s, value = %d", key, value));
            if (Delegate != null) {
                if (Delegate.put(key, String.format("%d", value))) {
                    return;
                }
            }
            _editor.putInt(key, value);
		}

		public void putLong(String key, long value) {
            if (Delegate != null) {
                if (Delegate.put(key, String.format("%d", value))) {
                    return;
                }
            }
            _editor.putLong(key, value);
		}

		public void remove(String key) {
            if (Delegate != null) {
                if (Delegate.remove(key)) {
                    return;
                }
            }
            _editor.remove(key);
		}

		public void commit() {
			// Commits synchronously; values consumed by the Delegate were never staged in this
			// editor.
			_editor.commit();
		}
	}
}
