/*
 * Wraps an org.json JSONObject so that callers never handle its exceptions: each typed getter
 * returns a default (null, 0 or false) when the key is missing, the value has the wrong type, or
 * there is no wrapped object, and each put drops any failure. A constructor that cannot parse its
 * string leaves the wrapped object null. After that, getters and puts fall to their defaults,
 * while remove, isNull, has and toString check for null directly. Nested values come back wrapped
 * as SRLJSONObject or SRLJSONArray.
 */
package jp.renranex.utils;

import org.json.JSONObject;

public class SRLJSONObject {

	JSONObject _jsonObject = null;

	public SRLJSONObject(){
		try {
			_jsonObject = new JSONObject();
		} catch (Exception e) {
			_jsonObject = null;
		}
	}

	public SRLJSONObject(String json){
		try {
			_jsonObject = new JSONObject(json);
		} catch (Exception e) {
			_jsonObject = null;
		}
	}

	/**
	 * Keeps the given reference, so changes made through this wrapper are seen by anyone holding
	 * the same JSONObject; null gives the same fallback behaviour as a failed parse.
	 */
	public SRLJSONObject(JSONObject jsonObject) {
		_jsonObject = jsonObject;
	}

	public JSONObject getObject() {
		return _jsonObject;
	}

	public String getString(String key) {
		try {
			return _jsonObject.getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	public Object get(String key) {
		try {
			return _jsonObject.get(key);
		} catch (Exception e) {
			return null;
		}
	}

	public void put(String key, String value) {
		try {
			_jsonObject.put(key, value);
		} catch (Exception e) {
		}
	}

	public int getInt(String key) {
		try {
			return _jsonObject.getInt(key);
		} catch (Exception e) {
			// A missing key also yields 0, so use has first when a real 0 must be told apart.
			return 0;
		}
	}

	public long getLong(String key) {
		try {
			return _jsonObject.getLong(key);
		} catch (Exception e) {
			return 0;
		}
	}

	public Boolean getBoolean(String key) {
		try {
			return _jsonObject.getBoolean(key);
		} catch (Exception e) {
			return false;
		}
	}

	public void put(String key, int value) {
		try {
			_jsonObject.put(key, value);
		} catch (Exception e) {
		}
	}

	public void put(String key, Boolean value) {
		try {
			_jsonObject.put(key, value);
		} catch (Exception e) {
		}
	}

	public void put(String key, Object value) {
		try {
			_jsonObject.put(key, value);
		} catch (Exception e) {
		}
	}

	public double getDouble(String key) {
		try {
			return _jsonObject.getDouble(key);
		} catch (Exception e) {
			return 0;
		}
	}

	public void put(String key, double d) {
		try {
			_jsonObject.put(key, d);
		} catch (Exception e) {
		}
	}

	public SRLJSONArray getJSONArray(String key) {
		try {
			return new SRLJSONArray(_jsonObject.getJSONArray(key));
		} catch (Exception e) {
			return null;
		}
	}

	public SRLJSONObject getJSONObject(String key) {
		try {
			return new SRLJSONObject(_jsonObject.getJSONObject(key));
		} catch (Exception e) {
			return null;
		}
	}

	public void remove(String key) {
		if (_jsonObject!=null) {
			_jsonObject.remove(key);
		}
	}

	public Boolean isNull(String key) {
		if (_jsonObject!=null) {
			return _jsonObject.isNull(key);
		}
		// With no wrapped object, every key counts as null.
		return true;
	}

	public Boolean has(String key) {
		if (_jsonObject!=null) {
			return _jsonObject.has(key);
		}
		return false;
	}

	public String toString(){
		if (_jsonObject!=null) {
			return _jsonObject.toString();
		}
		return "";
	}
}
