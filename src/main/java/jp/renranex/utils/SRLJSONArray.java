/*
 * Wraps an org.json JSONArray so that reads give null instead of throwing and writes unwrap
 * SRLJSONObject values.
 */
package jp.renranex.utils;

import org.json.JSONArray;

public class SRLJSONArray {
    JSONArray _jsonArray = null;
    public SRLJSONArray() {
        _jsonArray = new JSONArray();
    }
    /**
     * Text that does not parse gives an empty array rather than an exception.
     */
    public SRLJSONArray(String json ) {
        try {
            _jsonArray = new JSONArray(json);
        } catch(Exception e) {
            _jsonArray = new JSONArray();
        }
    }
    public SRLJSONArray(JSONArray jsonArray ) {
        _jsonArray = jsonArray;
    }

    public JSONArray getObject() {
        return _jsonArray;
    }
    /**
     * Null when idx is out of range or the element is not an object.
     */
    public SRLJSONObject getJSONObject(int idx) {
        SRLJSONObject ret = null;
        try {
            ret = new SRLJSONObject(_jsonArray.getJSONObject(idx));
        } catch(Exception e){}
        return ret;
    }
    /**
     * Null when idx is out of range or the element is not an array.
     */
    public SRLJSONArray getJSONArray(int idx) {
        SRLJSONArray ret = null;
        try {
            ret = new SRLJSONArray(_jsonArray.getJSONArray(idx));
        } catch(Exception e){}
        return ret;
    }
    public int length() {
        return _jsonArray.length();
    }

    /**
     * An SRLJSONObject is stored as the object from its getObject, so toString emits plain JSON;
     * other values go in as given.
     */
    public void put(Object obj) {
        if( obj instanceof SRLJSONObject ) {
            SRLJSONObject srljsonObject = (SRLJSONObject)obj;
            _jsonArray.put(srljsonObject.getObject());
        } else {
            _jsonArray.put(obj);
        }
    }

    @Override
    public String toString(){
        return _jsonArray.toString();
    }
}
