/*
 * Maps rows of the connection table through ORMLite and fills them from a JSON object received for
 * a connection. The static updateConnectionObject reads each field into a local that starts with a
 * default, crops any icon image to a square JPEG, and only then copies every local onto the given
 * object. Because the copy comes after the try block, the object is overwritten in full even when
 * reading stops partway.
 */
package jp.renranex.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;

import jp.renranex.utils.SRLJSONObject;

@DatabaseTable(tableName = "connection")
public class ConnectionObject {
    /**
     * Left null until ORMLite creates the row and writes back the generated key.
     */
    @DatabaseField(generatedId = true)
    Integer id;
    @DatabaseField
    public String uniqueIdentifier;
    @DatabaseField
    public String name;
    @DatabaseField
    public String iconUserId;
    @DatabaseField
    public String appName;
    /**
     * Balloon colour components, stored as read from the JSON; 0 when the key is reported null.
     */
    @DatabaseField
    public float r;
    @DatabaseField
    public float g;
    @DatabaseField
    public float b;
    /**
     * When set by updateConnectionObject this holds the square JPEG, the input bytes unchanged if
     * cropping failed, or null.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte[] iconData;

    public static void updateConnectionObject(ConnectionObject connection, SRLJSONObject obj) {
        int right;
        int bottom;
        int x;
        int y;
        // These defaults are what the connection receives for any key reported null, and for every
        // key not yet read when a step throws.
        String uniqueIdentifier = "";
        String name = "";
        String iconUserId = null;
        String appName = "";
        float r = 0;
        float g = 0;
        float b = 0;
        byte[] icon = null;
        try {
            if (obj.isNull("uniqueIdentifier")) {
                uniqueIdentifier = "";
            } else {
                uniqueIdentifier = obj.getString("uniqueIdentifier");
            }

            if (obj.isNull("name")) {
                name = "";
            } else {
                name = obj.getString("name");
            }

            if (!obj.isNull("appName")) {
                appName = obj.getString("appName");
            }

            if (obj.isNull("balloon_color_r")) {
                r = 0;
            } else {
                // Colour values arrive as numbers or strings. Non-numeric text reads as 0, and the
                // later fields are still read.
                r = (float) obj.getDouble("balloon_color_r");
            }

            if (obj.isNull("balloon_color_g")) {
                g = 0;
            } else {
                g = (float) obj.getDouble("balloon_color_g");
            }

            if (obj.isNull("balloon_color_b")) {
                b = 0;
            } else {
                b = (float) obj.getDouble("balloon_color_b");
            }

            if (obj.isNull("icon")) {
                icon = null;
            } else {
                // The icon is cast to a raw byte array, so any other stored type throws here and
                // reading ends with iconUserId still null.
                icon = (byte[]) obj.get("icon");
            }

            if (!obj.isNull("icon_user_id")) {
                iconUserId = (String) obj.get("icon_user_id");
            }

            // An empty array skips cropping and is stored as it came.
            if (icon != null && icon.length > 0) {
                // crop the icon to a centered square and re-encode it as JPEG
                Bitmap bmp = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                Rect rec;
                // Example: a 200x100 image spans x from 50 to 150 over the full height, giving a
                // 100x100 square; an odd difference rounds down, so 201x100 also spans 50 to 150.
                if (bmp.getHeight() < bmp.getWidth()) {
                    x = (bmp.getWidth() - bmp.getHeight()) / 2;
                    y = 0;
                    right = (bmp.getWidth() - bmp.getHeight()) / 2 + bmp.getHeight();
                    bottom = bmp.getHeight();
                    rec = new Rect(x, y, right, bottom);
                } else {
                    x = 0;
                    y = (bmp.getHeight() - bmp.getWidth()) / 2;
                    right = bmp.getWidth();
                    bottom = (bmp.getHeight() - bmp.getWidth()) / 2 + bmp.getWidth();
                    rec = new Rect(x, y, right, bottom);
                }
                Bitmap cbmp = Bitmap.createBitmap(bmp, rec.left, rec.top, rec.width(), rec.height());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting; the result replaces icon, so the
                // cropped bytes are what gets stored.
                cbmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                icon = baos.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after success or after a caught failure, so fields read before a failure keep
        // their values and the rest take the defaults.
        connection.uniqueIdentifier = uniqueIdentifier;
        connection.name = name;
        connection.appName = appName;
        connection.r = r;
        connection.g = g;
        connection.b = b;
        connection.iconData = icon;
        connection.iconUserId = iconUserId;
    }
}
