/*
 * Encrypts and decrypts byte arrays with AES, taking both the key and the Cipher transformation
 * string from a native library, and exposes further native-supplied strings through one lazily
 * created instance. decryptAsset reads a whole asset into memory and passes it to decrypt. decrypt
 * and encrypt build a new key spec and Cipher on every call. All three catch any exception, log
 * its message through Bugly and return null, so callers must check for null.
 */
package com.torverel.libbase.utils;

import android.content.Context;

import com.tencent.bugly.crashreport.BuglyLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具类
 */
public class AESUtils {

    static {
        // Loading here, in the static initializer, ensures the native library is present before
        // any native method below can run.
        System.loadLibrary("native-lib");
    }

    private static AESUtils instance = null;

    /**
     * 私有
     */
    private AESUtils() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AESUtils getInstance() {

        if (instance == null) {

            instance = new AESUtils();
        }

        return instance;
    }

    /**
     * These are implemented in the native library; each public getter below returns its result
     * unchanged.
     */
    private native String aesKeyFromJNI();
    private native String cipherModeFromJNI();
    private native String userName();
    private native String adminName();
    private native String userPassword();
    private native String adminPassword();
    private native String sqlCipherPassword();
    private native String publicAES128Password();



    public String getAesKey(){
        return aesKeyFromJNI();
    }

    public String getCipherMode(){
        return cipherModeFromJNI();
    }

    public String getUserName(){
        return userName();
    }
    public String getAdminName(){
        return adminName();
    }
    public String getUserPassword(){
        return userPassword();
    }

    public String getAdminPassword(){
        return adminPassword();
    }
    public String getSqlCipherPassword(){
        return sqlCipherPassword();
    }

    public String getPublicAES128Password(){
        return publicAES128Password();
    }
    /**
     * 解密assets文件
     *
     * @param context
     * @param assetsFilename
     * @return
     */
    public static byte[] decryptAsset(Context context, String assetsFilename) {

        try {

            InputStream in = context.getAssets().open(assetsFilename);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Reads in chunks of up to 1024 bytes until read returns -1, and writes only the len
            // bytes actually filled, so the last short chunk adds no stale bytes.
            byte[] buf = new byte[1024];

            int len = 0;

            while ((len = in.read(buf)) != -1) {

                out.write(buf,  0, len);
            }

            out.close();

            in.close();

            // 解密数据

            byte[] decryptBytes = AESUtils.decrypt(out.toByteArray());

            return decryptBytes;
        } catch (Exception e) {

            BuglyLog.e("AESUtils", e.getMessage());

            return null;
        }
    }

    /**
     * 解密字节数组
     *
     * @param encryptBytes
     *            待解密的字节数组
     *
     * @return 解密后的字节数组
     */
    public static byte[] decrypt(byte[] encryptBytes) {

        // The key bytes come from getBytes() in the platform default charset, and their count sets
        // the AES key size. Cipher.init rejects any length other than 16, 24 or 32 bytes, and that
        // exception, like a padding failure in doFinal, ends in the catch and a null result.
        try {

            // 构造密钥并指定算法名称

            SecretKeySpec keySpec = new SecretKeySpec(AESUtils.getInstance().getAesKey().getBytes(), "AES");
            // 创建密码器，其中包含密码执行的算法

            Cipher cipher = Cipher.getInstance(AESUtils.getInstance().getCipherMode());
            // 初始化密码器，其中包含密钥和执行模式

            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // 解密字节数组

            byte[] decryptBytes = cipher.doFinal(encryptBytes);

            return decryptBytes;
        } catch (Exception e) {

            BuglyLog.e("AESUtils", e.getMessage());

            return null;
        }
    }

    /**
     * 加密字节数组
     *
     * @param decryptBytes
     *            待加密的字节数组
     *
     * @return 加密后的字节数组
     */
    public static byte[] encrypt(byte[] decryptBytes) {

        // Uses the same key and transformation as decrypt, so encrypt's output is meant to be read
        // back through decrypt.
        try {

            // 构造密钥并指定算法名称

            SecretKeySpec keySpec = new SecretKeySpec(AESUtils.getInstance().getAesKey().getBytes(), "AES");
            // 创建密码器，其中包含密码执行的算法

            Cipher cipher = Cipher.getInstance(AESUtils.getInstance().getCipherMode());
            // 初始化密码器，其中包含密钥和执行模式

            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // 加密字节数组

            byte[] encryptBytes = cipher.doFinal(decryptBytes);

            return encryptBytes;
        } catch (Exception e) {

            BuglyLog.e("AESUtils", e.getMessage());

            return null;
        }
    }
}
