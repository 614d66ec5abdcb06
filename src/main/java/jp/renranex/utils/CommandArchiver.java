/*
 * Serializes a JSONObject into a length-prefixed binary form that CommandUnarchiver reads back.
 * Byte-array values are pulled out of the object, and the remaining JSON text becomes a block
 * named "JSON". Each byte array becomes its own block named after its key. Every block, and each
 * name and value inside it, is preceded by its size as a 4-byte big-endian integer.
 */
package jp.renranex.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class CommandArchiver {
    public static byte[] archiveCommand(JSONObject commandDictionary) {
        try {
            // データ型がバイト配列のオブジェクトがあるか確認
            HashMap<String, Object> byteKeyDictionary = new HashMap<>();
            Iterator<String> iterator = commandDictionary.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                Object value = commandDictionary.get(name);
                // Only values whose class is exactly byte[] are split out; every other value stays
                // in the JSON text.
                if (value.getClass().equals((new byte[] {}).getClass())) {
                    // バイト配列として保持
                    iterator.remove();
                    byteKeyDictionary.put(name, value);
                }
            }

            // 配列作成
            final String SRLArchiverJSON = "JSON";
            String jsonString = commandDictionary.toString();
            // Builds a list of [name, value] pairs with the JSON pair first, followed by the
            // byte-array pairs in HashMap order, which has no fixed sequence.
            ArrayList<Object> array = new ArrayList<Object>();
            ArrayList<Object> jsonArray = new ArrayList<Object>();
            jsonArray.add(SRLArchiverJSON.getBytes(StandardCharsets.UTF_8));
            jsonArray.add(jsonString.getBytes(StandardCharsets.UTF_8));
            array.add(jsonArray);
            Set<String> keySet = byteKeyDictionary.keySet();
            for (String key : keySet) {
                Object object = byteKeyDictionary.get(key);
                ArrayList<Object> keyvalueArray = new ArrayList<Object>();
                keyvalueArray.add(key.getBytes(StandardCharsets.UTF_8));
                keyvalueArray.add(object);
                array.add(keyvalueArray);
                // Puts each byte array back, so the caller's object holds them again once
                // archiving succeeds.
                commandDictionary.put(key, object);
            }

            // データ列作成
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Example: {} with no byte values gives one pair. Its inner part is 4+4 bytes for
            // "JSON" plus 4+2 for "{}", 14 bytes, so the output is 00 00 00 0E followed by those
            // 14 bytes, 18 in all.
            recursiveData(data, array);
            return data.toByteArray();
        } catch (Exception e) {
            Log.d("archiveCommand", e.toString());
            // On failure an empty array is returned, which CommandUnarchiver reads back as an
            // empty object.
            return new byte[0];
        }
    }
    static void recursiveData(ByteArrayOutputStream data, ArrayList<Object> array) {
        // 各要素をサイズ付きで再帰的に書き込む
        try {
            for (Object object : array) {
                // Only an exact ArrayList recurses, and its size is written once its contents are
                // built; any other element is cast to byte[]. If a write throws, the rest of this
                // list is skipped and only logged.
                if (object.getClass().equals((new ArrayList<Object>()).getClass())) {
                    ByteArrayOutputStream tempData = new ByteArrayOutputStream();
                    recursiveData(tempData, (ArrayList<Object>)object);
                    // サイズを記録
                    data.write(toBytes(tempData.size()));
                    data.write(tempData.toByteArray());
                } else {
                    data.write(toBytes(((byte[])object).length));
                    data.write((byte[])object);
                }
            }
        } catch (Exception e) {
            Log.d("recursiveData", e.toString());
        }
    }

    /**
     * Big-endian, matching ByteBuffer's default order in CommandUnarchiver; e.g. 300 becomes 00 00
     * 01 2C.
     */
    static byte[] toBytes(int i)
    {
        byte[] result = new byte[4];

        result[0] = (byte) (i >> 24);
        result[1] = (byte) (i >> 16);
        result[2] = (byte) (i >> 8);
        result[3] = (byte) (i);

        return result;
    }
}
