/*
 * Modbus client that can wrap commands in AES. sendCommand checks a stored preference and either
 * sends the plain frame or fills, encrypts and prefixes it. An encrypted frame is one header byte
 * 0x01, the plain length in two bytes, the fill length in one byte, and then the ciphertext. The
 * key is the hex string returned by the application's getDeviceModel.
 */
package com.torverel.libbase.bean;

import android.content.Context;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.tencent.bugly.crashreport.BuglyLog;

public class AES128ModbusClient extends ModbusClient {

    private static final String TAG = "AES128ModbusClient";
    /**
     * This preference key is read on every sendCommand, so a change takes effect on the next
     * command.
     */
    public static final String SUPPORT_COMM_ENCRYPT = "supportCommEncrypt";

    /**
     * 数据包的开头字节
     */
    private final byte[] messageHeader = new byte[]{0x01};

    public AES128ModbusClient(Context context) {
        super(context);
    }

    /**
     * 区分AES加密还是modbus
     */
    public void sendCommand(byte[] data, OnBufferCompleteCallback onComplete) {
        if (!AppPreferences.getInstance(mContext).getBoolean(SUPPORT_COMM_ENCRYPT)) {
            super.send(data, onComplete);
        } else {
            sendEncryptCommand(data, onComplete);
        }
    }

    private void sendEncryptCommand(byte[] data, OnBufferCompleteCallback onComplete) {
        // A failure reports code -200 and then onFinish, the same pair used when encryption
        // returns null.
        if (data == null) {
            onComplete.onFailure(-200);
            onComplete.onFinish();
            return;
        }

        byte[] fillData = AES128.supplementFF(data);

        BuglyLog.e(TAG, "发送：加密前的数据：" + ByteUtils.bytesToHexString(fillData));
        byte[] encryptData = AES128.encryptForCommand(fillData, BaseApp.getInstance().getDeviceModel());
        if (encryptData == null) {
            onComplete.onFailure(-200);
            onComplete.onFinish();
            return;
        }
        BuglyLog.e(TAG, "发送：加密后的数据：" + ByteUtils.bytesToHexString(encryptData));
        // Example: 20 data bytes are filled to 32, so paddingLength is 12 and the frame sent is 1
        // + 2 + 1 + 32 = 36 bytes.
        int paddingLength = fillData.length - data.length;
        BuglyLog.e(TAG, "发送：补位长度：" + paddingLength
                + " -- 有效数据长度：" + data.length
                + " -- 加密后 AES数据长度：" + encryptData.length);
        byte[] finalData = ByteUtils.concatAll(new byte[][]{messageHeader, ByteUtils.longToBytes(data.length, 2),
                ByteUtils.longToBytes(paddingLength, 1), encryptData});
        send(finalData, onComplete);
    }
}
