/*
 * AES helpers in ECB mode for command frames. supplementFF fills data with 0xFF up to whole
 * 16-byte blocks. The encrypt methods cut their ciphertext to the input length, and the decrypt
 * methods expect whole blocks with no padding. Each variant pair differs only in the key: one uses
 * the key string's bytes, the other decodes the key from hex. Every failure, such as a key of the
 * wrong length, returns null.
 */
package com.torverel.libbase.bean;

import com.torverel.libbase.utils.ByteUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES128 {

    /**
     * 不足16字节整数倍时用0xFF补齐
     */
    public static byte[] supplementFF(byte[] rawData) {
        // Example: 20 bytes give p = 1 and supplemental = 4, so the result is 32 bytes ending in
        // 12 bytes of 0xFF. A length that is already a multiple of 16, including 0, returns the
        // same array.
        if (rawData.length % 16 != 0) {
            int p = rawData.length / 16;
            int supplemental = rawData.length % 16;
            byte[] result = new byte[(p * 16) + 16];
            System.arraycopy(rawData, 0, result, 0, rawData.length);
            for (int i = 0; i < 16 - supplemental; i++) {
                result[rawData.length + i] = (byte) 0xFF;
            }
            return result;
        }
        return rawData;
    }

    public static byte[] encrypt(byte[] srcData, String keyStr) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/Pkcs7Padding");
            // getBytes must yield 16, 24 or 32 bytes, or init throws and null is returned.
            SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Pkcs7Padding adds a full extra block to block-aligned input, so keeping only
            // srcData.length bytes drops it; 32 filled bytes encrypt to 48, and 32 are kept.
            byte[] result = cipher.doFinal(srcData);
            byte[] data = new byte[srcData.length];
            System.arraycopy(result, 0, data, 0, data.length);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] decrypt(byte[] srcData, String keyStr) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // NoPadding needs a multiple of 16 bytes, or doFinal throws and null is returned; any
            // trailing 0xFF fill stays in the output.
            byte[] result = cipher.doFinal(srcData);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 十六进制密钥 AES加密
     */
    public static byte[] encryptForCommand(byte[] srcData, String keyStr) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/Pkcs7Padding");
            // Same as encrypt, except that the key string is decoded from hex, so 32 hex
            // characters give a 16-byte key.
            SecretKeySpec key = new SecretKeySpec(ByteUtils.hexStringToBytes(keyStr), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] result = cipher.doFinal(srcData);
            byte[] data = new byte[srcData.length];
            System.arraycopy(result, 0, data, 0, data.length);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 十六进制密钥 AES解密
     */
    public static byte[] decryptForCommand(byte[] srcData, String keyStr) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(ByteUtils.hexStringToBytes(keyStr), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] result = cipher.doFinal(srcData);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

}
