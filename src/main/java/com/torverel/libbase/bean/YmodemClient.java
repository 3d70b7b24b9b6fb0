/*
 * Receives one file from a Bluetooth LE serial bridge using a YMODEM-style exchange and appends
 * its data to an app-internal file while reporting progress. download prepares the target file,
 * asks for storage permission, then registers a GATT callback and writes 'C' to ask the device to
 * start sending. Each notification is posted to a main-thread Handler, which rebuilds packets from
 * the byte stream and checks their CRC. The block-0 header packet gives the file size, and data
 * packets are appended up to that size, with each accepted packet answered with ACK. EOT ends in
 * success, while a bad start byte, a cancel request or a silent device ends in failure. The
 * connectors, flags and callback are shared between download and the handler, so calls to download
 * should not overlap.
 */
package com.torverel.libbase.bean;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.resourcelib.R;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Description: 通过蓝牙串口以Ymodem协议接收文件
 */
public class YmodemClient {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * 串口通信相关命令
     */
    private static final int MODEM_SOH = 0x01;
    /**
     * 1 start byte, block number, block-number complement, 128 data bytes and 2 CRC bytes: 3 + 128
     * + 2 = 133.
     */
    private static final int MODEM_SOH_LENGTH = 133;
    private static final int MODEM_STX = 0x02;
    /**
     * Same layout as an SOH packet but with 1024 data bytes: 3 + 1024 + 2 = 1029.
     */
    private static final int MODEM_STX_LENGTH = 1029;
    private static final int MODEM_EOT = 0x04;
    /**
     * 响应询问（0x06）
     */
    private static final int MODEM_ACK = 0x06;
    /**
     * 未响应
     */
    private static final int MODEM_NAK = 0x15;
    /**
     * 停止发送
     */
    private static final int MODEM_CAN = 0x18;
    /**
     * 数据传送完毕标识
     */
    private static final int MODEM_CTRLZ = 0x1A;
    /**
     * ASCII 'C', written once by download to ask the sender to begin in CRC mode.
     */
    private static final int MODEM_C = 0x43;

    /**
     * 消息常量，默认5秒超时
     */
    private static final int HANDLER_MSG_RECEIVE = 1;
    /**
     * The handler posts these codes to itself to split reassembly from per-packet handling, so one
     * notification may lead to several handler passes.
     */
    private static final int HANDLER_MSG_FIRST_CREATE = 2;
    private static final int HANDLER_MSG_NAK = 3;
    private static final int HANDLER_MSG_PACKAGE = 4;
    private static final int HANDLER_MSG_FAILURE = 5;
    private static final int HANDLER_MSG_SUCCESS = 6;
    private static final int HANDLER_MSG_TIMEOUT = 7;
    /**
     * Read when connectors are created and each time the timeout message is armed.
     */
    private int mTimeOutMillis = 1000 * 5;

    /**
     * 重试次数
     */
    private int mRetryTimes = 0;
    /**
     * 要下载的文件长度
     */
    private long mFileSize = -1;

    /**
     * 是否强制停止下载
     */
    private boolean mNeedCancel = false;
    /**
     * 下载的文件
     */
    private File mFileDir;
    /**
     * 是否正在下载
     */
    private boolean mIsDownloading = false;

    /**
     * 回调接口
     */
    public interface OnFileCompleteCallback {

        /**
         * 成功
         * @param file 下载后的文件
         */
        void onSuccess(File file);

        /**
         * 失败
         */
        void onFailure();

        /**
         * 加载中
         *
         * @param remain 已下载长度
         * @param total  总长度
         */
        void onLoading(long remain, long total);

        /**
         * 完成
         */
        void onFinish();
    }

    /**
     * 上下文
     */
    private Activity mContext;
    /**
     * Assigned only once permission is granted, so handler results before that go to whatever
     * callback was stored by an earlier download.
     */
    private OnFileCompleteCallback mCallback;
    private BaseApp mBaseApp;

    /**
     * 下载参数（含保存的文件名）
     */
    private LogUpload mLogUpload;

    /**
     * 上次发送的字节
     */
    private byte[] mLastSend;

    /**
     * 设置超时毫秒数
     */
    public void setTimeOutMillis(int timeOutMillis) {
        // Re-arms of the handler timeout use the new value at once, but connectors that already
        // exist keep the value they were built with.
        mTimeOutMillis = timeOutMillis;
    }

    /**
     * 发送端
     */
    private LiteBleConnector bleToUartConnector;

    /**
     * 接收端
     */
    private LiteBleConnector uartToBleConnector;

    /**
     * The Activity is used for internal file storage and the permission request, so it has to
     * outlive the transfer.
     */
    public YmodemClient(Activity context) {
        mContext = context;
        mBaseApp = BaseApp.getInstance();
        // Connectors are created here if Bluetooth is already connected, otherwise by download.
        if (mBaseApp.getBluetooth().isConnected()) {
            createConnectors();
        }
    }

    /**
     * Two connectors share one service: the one with notifications enabled on the 0x22
     * characteristic carries device-to-phone data, and the other writes replies and commands to
     * the 0x11 characteristic.
     */
    private void createConnectors() {
        uartToBleConnector = mBaseApp.getBluetooth().newBleConnector();
        uartToBleConnector.setTimeOutMillis(mTimeOutMillis);
        bleToUartConnector = mBaseApp.getBluetooth().newBleConnector();
        bleToUartConnector.setTimeOutMillis(mTimeOutMillis);
        uartToBleConnector.withUUIDString("00000000-0000-1000-8000-00805f9b34fb",
                "00000022-0000-1000-8000-00805f9b34fb", null);
        bleToUartConnector.withUUIDString("00000000-0000-1000-8000-00805f9b34fb",
                "00000011-0000-1000-8000-00805f9b34fb", null);
        // Without notifications enabled, no packets would reach bleCharactCallback.
        uartToBleConnector.enableCharacteristicNotification(null);
    }

    /**
     * 把接收的数据回调到UI线程中,并解析其中的内容
     */
    private BluetoothGattCallback bleCharactCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // This runs on a Bluetooth thread, so it only hands the bytes to the main-thread
            // handler and never touches buffer state itself.
            if (characteristic != null && characteristic.getValue() != null) {
                // A pending cancel turns the next incoming notification into a failure instead of
                // data.
                if (mNeedCancel) {
                    mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                    return;
                }
                BuglyLog.e(TAG, "onSuccess:" + ByteUtils.bytesToSpacedHex(characteristic.getValue()));
                Message message = new Message();
                message.what = HANDLER_MSG_RECEIVE;
                message.obj = characteristic.getValue();
                mHandler.sendMessage(message);
            }
        }
    };

    /**
     * 主线程中的handler
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Reassembly state lives in the handler and persists across messages because one packet
        // may arrive split over many notifications. 4096 bytes is enough for the largest 1029-byte
        // packet.
        private byte[] mTempZone = new byte[4096];
        private int mTempZonePosition = 0;
        private int mPackgeLength = -1;

        @Override
        public void handleMessage(Message msg) {
            byte[] receive = (byte[]) msg.obj;
            switch (msg.what) {
                case HANDLER_MSG_RECEIVE:
                    // Bytes are copied one by one until a packet is complete. Each break below
                    // leaves this loop, so bytes after a finished packet, EOT or bad start byte in
                    // the same notification are dropped.
                    for (int index = 0; index < receive.length; index++) {
                        mTempZone[mTempZonePosition] = receive[index];
                        //第一个字符即是包长的标识
                        if (mTempZonePosition == 0) {
                            if (mTempZone[mTempZonePosition] == MODEM_SOH) {
                                mPackgeLength = MODEM_SOH_LENGTH;
                            } else if (mTempZone[mTempZonePosition] == MODEM_STX) {
                                mPackgeLength = MODEM_STX_LENGTH;
                            } else if (mTempZone[mTempZonePosition] == MODEM_EOT) {
                                mTempZonePosition = 0;
                                mPackgeLength = -1;
                                mHandler.sendEmptyMessage(HANDLER_MSG_SUCCESS);
                                break;
                            } else {
                                mTempZonePosition = 0;
                                mPackgeLength = -1;
                                mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                                break;
                            }
                        }
                        // A full SOH packet ends at index 132 (133 - 1), and a full STX packet
                        // ends at index 1028.
                        if (mTempZonePosition >= mPackgeLength - 1) {
                            //验证CRC码
                            byte[] copyOfCRC = new byte[mPackgeLength - 3];
                            System.arraycopy(mTempZone, 3, copyOfCRC, 0, copyOfCRC.length);
                            if (YmodemCRC.checkCRC(copyOfCRC)) {
                                // The payload leaves out header and CRC: 128 bytes for SOH and
                                // 1024 for STX.
                                byte[] temp = new byte[mPackgeLength - 5];
                                System.arraycopy(mTempZone, 3, temp, 0, temp.length);
                                Message message = new Message();
                                message.obj = temp;
                                // Block number 0 counts as the header only while the size is still
                                // unknown (at most 0). Later packets are treated as file data.
                                if (mTempZone[1] == 0x00 && mFileSize <= 0) {
                                    message.what = HANDLER_MSG_FIRST_CREATE;
                                    mHandler.sendMessage(message);
                                } else {
                                    message.what = HANDLER_MSG_PACKAGE;
                                    mHandler.sendMessage(message);
                                }
                            } else {
                                //CRC码错误
                                mHandler.sendEmptyMessage(HANDLER_MSG_NAK);
                            }
                            // The buffer is reset whatever the outcome, so the next byte is read
                            // as a new start byte.
                            mTempZonePosition = 0;
                            mPackgeLength = -1;
                            break;
                        } else {
                            mTempZonePosition++;
                        }
                    }
                    break;
                case HANDLER_MSG_FIRST_CREATE:
                    mIsDownloading = true;
                    //首次创建，获取文件大小
                    mFileSize = getFirstPackageFileSize(receive);
                    //告诉设备开始
                    if (mNeedCancel) {
                        mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                    } else {
                        // Each reply re-arms the timeout, so failure only follows if the device
                        // stays silent for mTimeOutMillis after the last reply.
                        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                        mLastSend = new byte[]{MODEM_ACK};
                        BuglyLog.e(TAG, "HANDLER_MSG_FIRST_CREATE=" + ByteUtils.bytesToSpacedHex(mLastSend));
                        bleToUartConnector.writeCharacteristic(mLastSend, null);
                    }
                    break;
                case HANDLER_MSG_NAK:
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                    mLastSend = new byte[]{MODEM_NAK};
                    BuglyLog.e(TAG, "HANDLER_MSG_NAK=" + ByteUtils.bytesToSpacedHex(mLastSend));
                    bleToUartConnector.writeCharacteristic(mLastSend, null);
                    break;
                case HANDLER_MSG_PACKAGE:
                    mIsDownloading = true;
                    // Progress is based on the bytes already stored in the file, which download
                    // emptied before the transfer.
                    long fileLength = FileUtils.getInternalFileLength(mContext, mFileDir.getName());
                    long receiveLength = fileLength + receive.length;
                    BuglyLog.e(TAG, "fileLength = " + fileLength + ";receive.length = " + receive.length
                        + ";mFileSize = " + mFileSize);
                    // Padding in the last block is cut by size, not by looking for 0x1A bytes.
                    // Example: size 1000, stored 896, packet 128 gives 1024, so only min(1000 -
                    // 896, 128) = 104 bytes are written.
                    if (receiveLength < mFileSize) {
                        FileUtils.saveToInternalStorage(mContext, mLogUpload.getSaveName(), receive);
                    } else {
                        int mod = (int) Math.max(0, Math.min(mFileSize - fileLength, receive.length));
                        byte[] exceedSize = new byte[mod];
                        System.arraycopy(receive, 0, exceedSize, 0, mod);
                        FileUtils.saveToInternalStorage(mContext, mLogUpload.getSaveName(), exceedSize);
                    }
                    if (mCallback != null) {
                        // Capped so the padded last block never reports more than the total, for
                        // example 1000 rather than 1024.
                        if (receiveLength > mFileSize) {
                            receiveLength = mFileSize;
                        }
                        mCallback.onLoading(receiveLength, mFileSize);
                    }

                    //确认当前包，继续下载
                    if (mNeedCancel) {
                        mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                    } else {
                        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                        mLastSend = new byte[]{MODEM_ACK};
                        BuglyLog.e(TAG, "HANDLER_MSG_PACKAGE=" + ByteUtils.bytesToSpacedHex(mLastSend));
                        bleToUartConnector.writeCharacteristic(mLastSend, null);
                    }
                    break;
                case HANDLER_MSG_FAILURE:
                    BuglyLog.e(TAG, "HANDLER_MSG_FAILURE");
                    // Resetting the reassembly state lets a later download start cleanly. Removing
                    // the GATT callback stops further notifications from reaching this client.
                    mIsDownloading = false;
                    mTempZonePosition = 0;
                    mPackgeLength = -1;
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    mBaseApp.getBluetooth().removeGattCallback(bleCharactCallback);
                    if (mCallback != null) {
                        mCallback.onFailure();
                        mCallback.onFinish();
                    }
                    break;
                // The file is not checked against mFileSize here. EOT alone marks success.
                case HANDLER_MSG_SUCCESS:
                    mIsDownloading = false;
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    mBaseApp.getBluetooth().removeGattCallback(bleCharactCallback);
                    BuglyLog.e(TAG, "HANDLER_MSG_SUCCESS");
                    if (mCallback != null) {
                        mCallback.onSuccess(mFileDir);
                        mCallback.onFinish();
                    }
                    break;
                case HANDLER_MSG_TIMEOUT:
                    BuglyLog.e(TAG, "HANDLER_MSG_TIMEOUT");
                    // Five CAN bytes are written to tell the device to abort before the local
                    // failure path runs.
                    bleToUartConnector.writeCharacteristic(new byte[]{MODEM_CAN, MODEM_CAN, MODEM_CAN, MODEM_CAN,
                            MODEM_CAN}, null);
                    mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                    break;
                default:
                    break;

            }

        }


    };

    /**
     * 下载文件
     */
    public void download(final LogUpload logUpload, final OnFileCompleteCallback callback) {
        //初始化状态
        mFileSize = -1;
        // Every state value is reset, so one client can run several downloads one after another.
        mRetryTimes = 0;
        mNeedCancel = false;
        mIsDownloading = false;
        //参数初始化
        mLogUpload = logUpload;
        // When disconnected, callback must be non-null, because it is called without a null check.
        if (!mBaseApp.getBluetooth().isConnected()) {
            callback.onFailure();
            callback.onFinish();
            ToastUtils.showToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
            return;
        }
        // Connectors are created here only if the constructor ran while Bluetooth was
        // disconnected.
        if (uartToBleConnector == null || bleToUartConnector == null) {
            createConnectors();
        }
        if (mLogUpload == null) {
            callback.onFailure();
            callback.onFinish();
            ToastUtils.showToast(R.string.I18N_COMMON_PARAM_UNINITIALIZED);
            return;
        }
        // The file lives in the app's internal files directory under the save name. The data path
        // appends to the same name.
        mFileDir = new File(mContext.getFilesDir(), mLogUpload.getSaveName());
        try {
            // An existing file is replaced with an empty one so that appended data and size-based
            // trimming start from zero. A missing file is left for the storage helper to create.
            if (mFileDir.exists()) {
                boolean deleteResult = mFileDir.delete();
                if (!deleteResult) {
                    BuglyLog.e(TAG, "file delete is failed");
                }
                boolean createNewResult = mFileDir.createNewFile();
                if (!createNewResult) {
                    BuglyLog.e(TAG, "file create is failed");
                }
            }
        } catch (IOException e) {
        }

        //检查权限
        ContextHolder.requestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, new
                ContextHolder.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // The callback, timeout and GATT listener are set up before 'C' is
                        // written, so no early reply can arrive unhandled.
                        mCallback = callback;
                        //设置超时信号
                        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                        //开始发送
                        mBaseApp.getBluetooth().addGattCallback(bleCharactCallback);
                        BuglyLog.e(TAG, "download=" + ByteUtils.bytesToSpacedHex(new byte[]{MODEM_C}));
                        bleToUartConnector.writeCharacteristic(new byte[]{MODEM_C}, null);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (callback != null) {
                            callback.onFinish();
                        }
                        ToastUtils.showToast(R.string.I18N_COMMON_WRITE_STORAGE_PERMISSION);
                    }
                });
    }

    public void cancel() {
        // This only sets a flag. The transfer stops at the next notification or processed packet,
        // and that then reports failure.
        mNeedCancel = true;
    }

    /**
     * Set true once the header or a data packet has been handled, and false on success or failure.
     * It stays false while waiting for the first packet.
     */
    public boolean isDownloading() {
        return mIsDownloading;
    }

    /**
     * 去除0x1A之后的数据
     */
    private byte[] dataVerify(byte[] fileData) {
        // Defaults to the full length, so the input array itself is returned when no 0x1A is
        // found.
        int i = fileData.length;
        for (int index = 0; index < fileData.length; index++) {
            // The first 0x1A cuts the data: {0x41, 0x1A, 0x1A} becomes {0x41}, including any 0x1A
            // that is real data before the padding.
            if (fileData[index] == MODEM_CTRLZ) {
                i = index;
                break;
            }
        }
        if (i != fileData.length) {
            byte[] temp = new byte[i];
            System.arraycopy(fileData, 0, temp, 0, i);
            return temp;
        } else {
            return fileData;
        }
    }

    /**
     * 获取第一个包中的文件大小
     *
     * @param firstPackage 去掉包头后的第一个包数据
     *
     * @return 文件长度
     */
    private long getFirstPackageFileSize(byte[] firstPackage) {
        // The header holds the file name ending in 0x00, then the decimal size. For "a.log\0" +
        // "1234 ..." startIndex is 6 and endIndex is 10, giving 1234.
        int startIndex = 0, endIndex = 0;

        // 数据以文件名开始，文件名与文件长度均以0x00结尾
        for (int index = 0; index < firstPackage.length; index++) {
            if (firstPackage[index] == 0x00) {// 查找到文件名之后的0x00
                startIndex = index + 1;
                break;
            }
        }
        // If no 0x00 is found, startIndex stays 0 and the search starts at the first byte.
        for (int index = startIndex; index < firstPackage.length; index++) {
            // The size ends at a space when more fields (such as the modification time) follow it
            if (firstPackage[index] == 0x00 || firstPackage[index] == ' ') {// 查找到文件长度之后的0x00
                endIndex = index;
                break;
            }
        }

        // With no terminator endIndex stays 0, which is below any found startIndex, so the size is
        // 0.
        if (endIndex < startIndex) {
            return 0;
        }

        // 文件长度
        byte[] file = new byte[endIndex - startIndex];
        System.arraycopy(firstPackage, startIndex, file, 0, file.length);
        try {
            // Empty or non-numeric text throws NumberFormatException, and that and negative values
            // both give 0.
            long size = Long.valueOf(new String(file, StandardCharsets.UTF_8));
            return size < 0 ? 0 : size;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
