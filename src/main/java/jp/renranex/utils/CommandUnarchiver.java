/*
 * Reverses CommandArchiver by reading size-prefixed blocks until the input is used up, each block
 * holding a name and a value. A "JSON" block becomes the result object, and other blocks are added
 * to it as byte arrays under their names. Malformed input of any kind yields an empty object.
 */
package jp.renranex.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CommandUnarchiver {
    public static JSONObject unarchiveCommand(byte[] data) {
        try {
            JSONObject ret = new JSONObject();

            // 全データから取り出す
            ByteBuffer buffer = ByteBuffer.wrap(data);
            long remainingSize = data.length;
            while(true) {
                // Each pass consumes one block, and remainingSize drops by the 4-byte header plus
                // the block size, e.g. 18 for a 14-byte block.
                if (remainingSize == 0) break;

                // ブロックのサイズ
                byte[] intData = new byte[Integer.SIZE/8];
                buffer.get(intData, 0, intData.length);
                int blockSize = ByteBuffer.wrap(intData).getInt();
                remainingSize -= 4 + blockSize;

                // 変数名
                buffer.get(intData, 0, intData.length);
                byte[] nameData = new byte[ByteBuffer.wrap(intData).getInt()];
                buffer.get(nameData, 0, nameData.length);
                String name = new String(nameData, StandardCharsets.UTF_8);

                // 変数値
                buffer.get(intData, 0, intData.length);
                byte[] jsonData = new byte[ByteBuffer.wrap(intData).getInt()];
                buffer.get(jsonData, 0, jsonData.length);
                String jsonString = new String(jsonData, StandardCharsets.UTF_8);

                // JSONならオブジェクトを置き換え、それ以外はバイト配列としてセット
                if (name.equals("JSON")) ret = new JSONObject(jsonString);
                else ret.put(name, jsonData);

            }
            return ret;
        } catch (Exception e) {
            // Short reads (BufferUnderflowException), negative sizes and unparsable JSON all end
            // here.
            return new JSONObject();
        }
    }
}
