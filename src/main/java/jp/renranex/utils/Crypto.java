/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, passing the ciphertext as
 * Base64 text. The key string's bytes are copied into the front of a 32-byte buffer, giving a
 * 256-bit key. Both sides must use the same key string and IV.
 */
package jp.renranex.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    public static String encrypt(String keyString, String stringToEncrypt, byte[] iv) throws Exception {
        byte[] key = new byte[32];
        // getBytes uses the platform default charset, as do the plaintext bytes below, so both
        // ends need the same default.
        System.arraycopy(keyString.getBytes(), 0, key, 0, keyString.getBytes().length);
        byte[] bytesToEncrypt = stringToEncrypt.getBytes();
        byte[] encryptedBytes = encrypt(key, bytesToEncrypt, iv);
        // PKCS5 pads up to the next multiple of 16 and always adds at least one byte, so 20 bytes
        // of text encrypt to 32 bytes, and so do 16. Base64 of 32 bytes is 44 characters, and the
        // CRLF flag makes any line breaks \r\n.
        return Base64.encodeToString(encryptedBytes, Base64.CRLF);
    }

    public static String decrypt(String keyString, String stringToDecrypt, byte[] iv) throws Exception {
        byte[] key = new byte[32];
        System.arraycopy(keyString.getBytes(), 0, key, 0, keyString.getBytes().length);
        // doFinal throws when the padding check fails, which a wrong key or IV usually causes.
        byte[] bytesToDecrypt = Base64.decode(stringToDecrypt.getBytes(), Base64.CRLF);
        byte[] decryptedBytes = decrypt(key, bytesToDecrypt, iv);
        return new String(decryptedBytes);
    }
    private static byte[] encrypt(byte[] key, byte[] stringBytes, byte[] ivByte) throws Exception {
        // A missing IV is replaced by a new 16-byte array, the length CBC needs for AES. decrypt
        // does the same, so passing null on both sides matches.
        if (ivByte == null) ivByte = new byte[16];

        IvParameterSpec ivSpec = new IvParameterSpec(ivByte);  // 初期化ベクトル
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] encText = cipher.doFinal(stringBytes);    // 暗号化

        return encText;
    }
    private static byte[] decrypt(byte[] key, byte[] encryptedStringBytes, byte[] ivByte) throws Exception {
        if (ivByte == null) ivByte = new byte[16];

        IvParameterSpec ivSpec = new IvParameterSpec(ivByte);  // 初期化ベクトル
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] decryptedText = cipher.doFinal(encryptedStringBytes);    // 復号化

        return decryptedText;
    }
}
