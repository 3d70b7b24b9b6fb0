/*
 * Sends one request frame to a BLE-to-UART bridge and reassembles the Modbus reply. send() chooses
 * either a single write or chunked writes, and onCharacteristicWrite chains the remaining chunks
 * while rearming a timeout. Notifications are accepted only after the last chunk has gone out.
 * handleReceiveData can strip and decrypt an envelope, then posts the bytes to a main-looper
 * handler that parses the Modbus frame by function code, checks the CRC and reports to the
 * callback. Request and buffer state live in instance fields, so one instance serves one request
 * at a time, and each send() resets the chunk state.
 */
package com.torverel.libbase.bean;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;

public class ModbusClient {
    protected Context mContext;
    /**
     * Message codes for mHandler. RECEIVE carries raw reply bytes, SUCCESS carries the extracted
     * result, and FAILURE carries an optional exception byte or TIME_OUT in arg1.
     */
    private static final int HANDLER_MSG_RECEIVE = 1;
    private static final int HANDLER_MSG_TIMEOUT = 2;
    private static final int HANDLER_MSG_SUCCESS = 3;
    private static final int HANDLER_MSG_FAILURE = 4;

    /**
     * Payloads up to this many bytes go out in one write. It is also the chunk size when no larger
     * MTU can be used.
     */
    private static final int MIN_SPLIT_SIZE = 20;
    /**
     * Starting MTU, which the constructor replaces with the value held in BaseApp.
     */
    private static final int MAX_MTU_SIZE = 230;

    /**
     * Restarted by send() and by every chunk write, so it bounds the gap between steps rather than
     * the whole exchange. It is copied into the connectors only when they are created.
     */
    private int mTimeOutMillis = 3000;//超时时间 默认

    private LiteBleConnector bleToUartConnector;//发送
    private LiteBleConnector uartToBleConnector;//接收

    private OnBufferCompleteCallback mCallback;//回调

    /**
     * Frame of the current request, read by mtuSuccessSend and mtuNoneSend.
     */
    private byte[] mData;

    /**
     * Set once SUCCESS or FAILURE has been handled, so a still-queued timeout does nothing; send()
     * clears it.
     */
    private boolean isExecute = false;
    private BaseApp mBaseApp;

    public interface OnBufferCompleteCallback {

        void onSuccess(byte[] data);

        void onFailure(int code);

        void onFinish();
    }

    /**
     * Codes passed to onFailure. The handler may instead pass the exception byte of a device error
     * reply, or -1 when neither applies.
     */
    public interface ERROR_CODE {
        int INVALID_CODE = 1;
        int INVALID_ADDRESS = 2;
        int INVALID_ADDRESS_NUMBER = 3;
        int INVALID_DATA = 4;
        int TIME_OUT = 200;
        int WRITE_ERROR = 100;
        int BT_BROKEN = -100;
        int DATA_EMPTY = -200;
        int CONNECTION_FAIL = -500;
    }

    /**
     * Connectors are built here only if the link is already up; otherwise send() builds them on
     * first use.
     */
    public ModbusClient(Context context) {
        this.mContext = context;
        mBaseApp = BaseApp.getInstance();
        mMtuSize = BaseApp.getInstance().getMtu();
        if (mBaseApp.getBluetooth().isConnected()) {
            initConnector();
        }
    }

    /**
     * Applies the next time the timeout is armed. Connectors already built keep the value they
     * were given.
     */
    public void setTimeOutMillis(int timeOutMillis) {
        mTimeOutMillis = timeOutMillis;
    }

    /**
     * Changes the chunk size mtuSuccessSend uses on the next send(). A value of 23 or less makes
     * send() fall back to 20-byte chunks.
     */
    public void setMtu(int mtu) {
        mMtuSize = mtu;
        BuglyLog.e(TAG, "调整最大发送长度 = " + mtu);
    }

    private String TAG = this.getClass().getSimpleName();

    /**
     * mIndex is the next chunk to write and mSubDatasSize is the chunk count; when they are equal,
     * every chunk has gone out. A single unsplit write leaves both at 0, so replies are accepted
     * at once.
     */
    private int mIndex = 0;
    private int mSubDatasSize = 0;
    private ArrayList<byte[]> mSubDatas;

    protected BluetoothGattCallback bleCharactCallback;

    /**
     * Created once and reused, so removeGattCallback receives the same instance that send()
     * registered.
     */
    private BluetoothGattCallback getBleCharactCallback() {
        if (bleCharactCallback == null) {
            bleCharactCallback = new BluetoothGattCallback() {

                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                    if (characteristic != null && characteristic.getValue() != null) {
                        // Replies are ignored until all chunks are written, so a notification is
                        // not parsed while the request is still going out.
                        if (mIndex == mSubDatasSize) {
                            BuglyLog.e(TAG, "handleReceiveData:" + ByteUtils.bytesToSpacedHex(characteristic.getValue()));
                            handleReceiveData(characteristic.getValue());
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {

                    BuglyLog.e(TAG, "Modbus Write:" + ByteUtils.bytesToSpacedHex(characteristic.getValue()));

                        // Each completed write triggers the next chunk and pushes back the
                        // timeout. After the last chunk, mIndex equals mSubDatasSize and the chain
                        // stops.
                        if (mIndex < mSubDatasSize) {
                            bleToUartConnector.writeCharacteristic(mSubDatas.get(mIndex), null);
                            mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                            mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);

                            mIndex++;
                        }
                }
            };
        }

        return bleCharactCallback;
    }

    private int mMtuSize = MAX_MTU_SIZE;

    /**
     * Sends within the MTU, whose ATT payload is the MTU minus 3 bytes; data shorter than that
     * goes out in one write. With an MTU of 230, a 500-byte frame becomes chunks of 227, 227 and
     * 46.
     */
    private void mtuSuccessSend() {
        //mtu 长度成功 后发送
        if (mMtuSize - 3 > mData.length) {
            //直接发送
            BuglyLog.e(TAG, "mtu发送 直发 length = " + mData.length);
            bleToUartConnector.writeCharacteristic(mData, null);
        } else {
            mSubDatas = splitPackge(mData, mMtuSize - 3);
            mSubDatasSize = mSubDatas.size();
            BuglyLog.e(TAG, "mtu发送 分包 length = " + (mMtuSize - 3) + "; size = " + mSubDatasSize);
            // Only the first chunk is written here; onCharacteristicWrite sends the rest.
            bleToUartConnector.writeCharacteristic(mSubDatas.get(mIndex), null);
            mIndex++;
        }
    }

    /**
     * Fallback path that uses 20-byte chunks, for example 45 bytes as 20, 20 and 5. The first
     * chunk is written here and onCharacteristicWrite chains the rest.
     */
    private void mtuNoneSend() {
        //mtu 长度差 后 后发送
        mSubDatas = splitPackge(mData, MIN_SPLIT_SIZE);
        mSubDatasSize = mSubDatas.size();
        bleToUartConnector.writeCharacteristic(mSubDatas.get(mIndex), null);
        mIndex++;
    }


    /**
     * 发送数据
     *
     * @param data         需要发送的数据
     * @param hBufCallback 接收返回数据的callback
     */
    public void send(final byte[] data, final OnBufferCompleteCallback hBufCallback) {
        // Early failures are reported synchronously on the caller's thread and touch neither
        // mCallback nor the timeout.
        if (!mBaseApp.getBluetooth().isConnected()) {
            BuglyLog.e(TAG, "modbus send  BT_BROKEN");
            hBufCallback.onFailure(ERROR_CODE.BT_BROKEN);
            hBufCallback.onFinish();
            return;
        }

        // Only null is rejected. An empty array passes and goes out as a zero-length direct write.
        if (data == null) {
            BuglyLog.e(TAG, "modbus send  DATA_EMPTY");
            hBufCallback.onFailure(ERROR_CODE.DATA_EMPTY);
            hBufCallback.onFinish();
            return;
        } else {
            mData = data;
        }

        // Clears the chunk progress of the previous request so its write callbacks cannot resume
        // it.
        mIndex = 0;
        mSubDatasSize = 0;
        mSubDatas = null;

        mCallback = hBufCallback;

        // Armed before the first write; HANDLER_MSG_TIMEOUT becomes a failure unless a result is
        // handled first.
        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
        isExecute = false;

        // Registered for each request and removed when SUCCESS or FAILURE is handled.
        mBaseApp.getBluetooth().addGattCallback(getBleCharactCallback());

        if (bleToUartConnector == null || uartToBleConnector == null) {
            initConnector();
        }
        // Up to 20 bytes goes out in one write. Larger data is split into MTU-sized chunks when
        // the MTU is above the BLE default of 23 and the API level is at least 21, and into
        // 20-byte chunks otherwise.
        if (mData.length <= MIN_SPLIT_SIZE) {
            BuglyLog.e(TAG, "直接发送");
            bleToUartConnector.writeCharacteristic(mData, null);
        } else if (mMtuSize > 23 && Build.VERSION.SDK_INT >= 21) {
            mtuSuccessSend();
        } else {
            BuglyLog.e(TAG, "分包发送");
            mtuNoneSend();
        }
    }

    /**
     * Both connectors use the same service: one targets the write characteristic and the other the
     * notify characteristic. Notifications must be enabled on the notify characteristic for
     * onCharacteristicChanged to fire.
     */
    private void initConnector() {
        bleToUartConnector = mBaseApp.getBluetooth().newBleConnector();
        bleToUartConnector.setTimeOutMillis(mTimeOutMillis);

        uartToBleConnector = mBaseApp.getBluetooth().newBleConnector();
        uartToBleConnector.setTimeOutMillis(mTimeOutMillis);

        uartToBleConnector.withUUIDString("00000000-0000-1000-8000-00805f9b34fb", "00000022-0000-1000-8000-00805f9b34fb", null);
        bleToUartConnector.withUUIDString("00000000-0000-1000-8000-00805f9b34fb", "00000011-0000-1000-8000-00805f9b34fb", null);

        uartToBleConnector.enableCharacteristicNotification(null);
    }

    /**
     * 分包
     *
     * @param size  分包大小
     */
    public static ArrayList<byte[]> splitPackge(byte[] datas, int size) {
        ArrayList<byte[]> newDatas = new ArrayList<>();
        int s = datas.length % size == 0 ? datas.length / size : datas.length / size + 1;
        for (int i = 0; i < s; i++) {
            int h = i == s - 1 && datas.length % size != 0 ? datas.length % size : size;
            byte[] data = new byte[h];
            for (int j = 0; j < data.length; j++) {
                data[j] = datas[(i * size) + j];
            }
            newDatas.add(data);
        }
        return newDatas;
    }

    //缓冲区
    private byte[] tempZone = new byte[4096];
    /**
     * tempZonePosition is the next free slot in tempZone and packgeLength is the expected frame
     * length. A length of -1 means it is not known yet, so the end check at packgeLength - 1
     * cannot match.
     */
    private int tempZonePosition = 0;
    private int packgeLength = -1;
    private int cmdCode = 0;

    //加密后的数据报文
    private byte[] tempZoneEncrypt = new byte[4096];
    /**
     * State for the encrypted envelope: one header byte, two length bytes and one supplement byte,
     * followed by the ciphertext.
     */
    private int tempZonePositionEncrypt = 0;
    /**
     * -6 keeps the end index (length + 1 + 2 + 1 - 1) at -3 until the length bytes are read, so no
     * frame ends early. The handler resets it to -5, which gives -2 with the same effect.
     */
    private int packgeLengthEncrypt = -6;
    private int cmdCodeEncrypt = 0;
    private byte[] packageByteEncrypt = new byte[2];
    private int supplementLength = 1;//数据补齐位的长度
    private int headerLength = 1;//头部长度

    /**
     * With encryption off, the notification goes straight to the handler. Otherwise bytes are
     * collected until the envelope is complete: byte 0 must be 0x01, bytes 1 and 2 give a length
     * through ByteUtils.bytesToInt, and byte 3 is added to that length. If bytes 1 and 2 give 16
     * and byte 3 is 0, the frame ends at position 19, and bytes 4 to 19 are decrypted and posted
     * as RECEIVE.
     */
    private void handleReceiveData(byte[] obj) {
        if (!AppPreferences.getInstance(mContext).getBoolean("supportCommEncrypt")) {
            packgeLengthEncrypt = -6;
            tempZonePositionEncrypt = 0;
            Message msg = new Message();
            msg.what = HANDLER_MSG_RECEIVE;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        } else {
            byte[] temp = obj;
            for (int i = 0; i < temp.length; i++) {
                if (tempZonePositionEncrypt >= tempZoneEncrypt.length) {
                    BuglyLog.e(TAG, "接受：数据长度超出缓冲区");
                    mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                    return;
                }
                tempZoneEncrypt[tempZonePositionEncrypt] = temp[i];
                if (tempZonePositionEncrypt == headerLength - 1 ) {
                    cmdCodeEncrypt = tempZoneEncrypt[tempZonePositionEncrypt] & 0xFF;
                    if (cmdCodeEncrypt != 0x01) {
                        BuglyLog.e(TAG,"协议头部数据不是0x68 0x68: " + ByteUtils.bytesToSpacedHex(obj));
                        mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                        return;
                    }
                }

                if (tempZonePositionEncrypt == headerLength && cmdCodeEncrypt == 0x01) {
                    packageByteEncrypt[0] = tempZoneEncrypt[tempZonePositionEncrypt];
                }

                if (tempZonePositionEncrypt == headerLength + 1 && cmdCodeEncrypt == 0x01) {
                    packageByteEncrypt[1] = tempZoneEncrypt[tempZonePositionEncrypt];
                    packgeLengthEncrypt = ByteUtils.bytesToInt(packageByteEncrypt);
                }

                if (tempZonePositionEncrypt == headerLength + 2 && cmdCodeEncrypt == 0x01) {
                    packgeLengthEncrypt = packgeLengthEncrypt + (tempZoneEncrypt[tempZonePositionEncrypt] & 0xFF);
                    BuglyLog.e(TAG, "接受：packgeLengthEncrypt：" + packgeLengthEncrypt);
                }

                // Any bytes after the complete envelope in the same notification are not kept.
                if (tempZonePositionEncrypt == packgeLengthEncrypt + headerLength + packageByteEncrypt.length + supplementLength - 1) {
                    byte[] data = new byte[packgeLengthEncrypt];

                    System.arraycopy(tempZoneEncrypt, headerLength + packageByteEncrypt.length + supplementLength, data, 0, packgeLengthEncrypt);
                    BuglyLog.e(TAG, "接受：解密前的数据：" + ByteUtils.bytesToSpacedHex(data));
                    data = AES128.decryptForCommand(data, BaseApp.getInstance().getDeviceModel());
                    BuglyLog.e(TAG, "接受：解密后的数据：" +  ByteUtils.bytesToSpacedHex(data));
                    packgeLengthEncrypt = -6;
                    tempZonePositionEncrypt = 0;
                    Message msg = new Message();
                    msg.what = HANDLER_MSG_RECEIVE;
                    msg.obj = data;
                    mHandler.sendMessage(msg);
                    return;
                }
                tempZonePositionEncrypt++;
            }
        }
    }

    /**
     * Runs on the main looper, so reply parsing and the caller's callbacks happen on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every message, including SUCCESS, FAILURE and TIMEOUT, clears the encrypted-envelope
            // state.
            packgeLengthEncrypt = -5;
            tempZonePositionEncrypt = 0;

            byte[] data = (byte[]) msg.obj;
            if (msg.what == HANDLER_MSG_RECEIVE) {
                // Builds the plain frame across RECEIVE messages. Byte 1 is the function code, and
                // 0x83, 0x84 and 0x90 are accepted as device error replies.
                for (int i = 0; i < data.length; i++) {
                    if (tempZonePosition >= tempZone.length) {
                        BuglyLog.e(TAG,"数据长度超出缓冲区");
                        mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                        return;
                    }
                    tempZone[tempZonePosition] = data[i];

                    if (tempZonePosition == 1) {
                        cmdCode = tempZone[tempZonePosition] & 0xFF;
                        if (cmdCode != 0x03 && cmdCode != 0x04 && cmdCode != 0x10 && cmdCode != 0x90
                                && cmdCode != 0x83 && cmdCode != 0x84) {
                            BuglyLog.e(TAG,"功能码错误");
                            mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                            return;
                        }
                    }
                    // For 0x03 and 0x04, byte 2 is the data byte count, and the frame adds the
                    // address, the function code, the count and two CRC bytes: a count of 4 gives
                    // a 9-byte frame. Write replies (0x10) are 8 bytes and error replies are 5.
                    if (tempZonePosition == 2 && (cmdCode == 0x03 || cmdCode == 0x04)) {
                        packgeLength = (tempZone[tempZonePosition] & 0xFF) + 5;
                    }
                    if (tempZonePosition == 1 && cmdCode == 0x10 ) {
                        packgeLength = 8;
                    }
                    if (tempZonePosition == 1 && (cmdCode == 0x90 || cmdCode == 0x83 || cmdCode == 0x84)) {
                        packgeLength = 5;
                    }

                    // On a full frame with a valid CRC, an error reply posts its exception byte
                    // from index 2. A 0x10 reply returns the whole frame, while 0x03 and 0x04
                    // return only bytes 3 to length - 3, which is the data without the header and
                    // CRC.
                    if (tempZonePosition == packgeLength - 1) {
                        byte[] data1 = new byte[packgeLength];
                        System.arraycopy(tempZone, 0, data1, 0, packgeLength);
                        if (ModbusCRC.checkCRC(data1)) {
                            if (cmdCode == 0x90 || cmdCode == 0x83 || cmdCode == 0x84) {
                                BuglyLog.e(TAG,"返回错误码");
                                Message msgE = new Message();
                                msgE.what = HANDLER_MSG_FAILURE;
                                byte[] result_err = new byte[1];
                                result_err[0] = tempZone[2];
                                msgE.obj = result_err;
                                mHandler.sendMessage(msgE);
                            } else {
                                byte[] result = null;

                                //0x10 返回整帧
                                if (cmdCode == 0x10) {
                                    result = new byte[packgeLength];
                                    System.arraycopy(tempZone, 0, result, 0, packgeLength);
                                } else {
                                    result = new byte[packgeLength - 5];
                                    System.arraycopy(tempZone, 3, result, 0, packgeLength - 5);
                                }

                                Message msgLocal = new Message();
                                msgLocal.what = HANDLER_MSG_SUCCESS;
                                msgLocal.obj = result;
                                mHandler.sendMessage(msgLocal);
                            }
                            return;
                        } else {
                            // A CRC mismatch posts a failure with no data, so the callback
                            // receives -1.
                            BuglyLog.e(TAG,"checkCRC fail");
                            mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                        }
                    }
                    tempZonePosition++;
                }
            } else if (msg.what == HANDLER_MSG_TIMEOUT && !isExecute) {
                // A timeout counts only while no result has been handled; it posts FAILURE with
                // TIME_OUT in arg1 and no data.
                BuglyLog.e(TAG,"HANDLER_MSG_TIMEOUT");
                mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_FAILURE, ERROR_CODE.TIME_OUT, 0));
            } else if (msg.what == HANDLER_MSG_SUCCESS) {
                BuglyLog.e(TAG,"HANDLER_MSG_SUCCESS");
                // Marks the request done, resets the plain buffer and unregisters the GATT
                // callback before handing over the result. The queued timeout remains but is now
                // ignored.
                isExecute = true;
                packgeLength = -1;
                tempZonePosition = 0;
                mBaseApp.getBluetooth().removeGattCallback(getBleCharactCallback());
                if (mCallback != null) {
                    mCallback.onSuccess(data);
                    mCallback.onFinish();
                }
            } else if (msg.what == HANDLER_MSG_FAILURE) {
                BuglyLog.e(TAG,"HANDLER_MSG_FAILURE");
                isExecute = true;
                packgeLength = -1;
                tempZonePosition = 0;
                mBaseApp.getBluetooth().removeGattCallback(getBleCharactCallback());

                if (mCallback != null) {
                    // An exception byte from the device takes priority, then a timeout. Any other
                    // failure, such as a bad function code, a buffer overflow or a CRC mismatch,
                    // reports -1.
                    int code = -1;
                    if (data != null && data.length > 0) {
                        code = (int) data[0];
                    } else if (msg.arg1 == ERROR_CODE.TIME_OUT) {
                        code = ERROR_CODE.TIME_OUT;
                    }
                    mCallback.onFailure(code);
                    mCallback.onFinish();
                }
            }
        }
    };
}
