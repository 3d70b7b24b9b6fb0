/*
 * Receives a file from the connected Bluetooth device with the YMODEM protocol in CRC mode.
 * download sends 'C', the device's frames arrive as notifications, and each is answered with ACK,
 * NAK or CAN. The GATT callback forwards each notification to a main-looper handler, which
 * rebuilds frames byte by byte, checks them with YmodemCRC and steps through header, data, EOT and
 * closing header. Write completions drive the two steps that must follow a finished write: a 'C'
 * after some ACKs, and the final success. A delayed timeout message, re-armed at each step, ends
 * the transfer with CAN bytes when the device goes silent.
 */
package com.torverel.libbase.bean;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.resourcelib.R;
import com.tencent.bugly.crashreport.BuglyLog;

import java.nio.charset.StandardCharsets;

public class YmodemByteClient {
    private String TAG = getClass().getSimpleName();

    private static final int MODEM_SOH = 0x01; //一包数据

    private static final int MODEM_SOH_LENGTH = 128 + 5; //一包数据包的总长度
    private static final int MODEM_STX = 0x02; //一包数据 长度为1024字节
    private static final int MODEM_STX_LENGTH = 1024 + 5; //一包数据包的总长度

    private static final int MODEM_EOT = 0x04; //传输完毕,仅一个字节
    private static final int MODEM_ACK = 0x06; //确认帧,仅一个字节,请求发送模式
    private static final int MODEM_NAK = 0x15; //校验失败,仅一个字节
    private static final int MODEM_CAN = 0x18; //取消发送
    private static final int MODEM_C = 0x43; //准备进行CRC传送模式的字符
    private static final int MODEM_CTRLZ = 0x1A; //结束符

    /**
     * Message codes for mHandler: RECEIVE carries raw notification bytes, FIRST_CREATE and PACKAGE
     * carry a frame's data with the CRC removed, and the rest carry nothing.
     */
    private static final int HANDLER_MSG_RECEIVE = 1;
    private static final int HANDLER_MSG_FIRST_CREATE = 2;
    private static final int HANDLER_MSG_NAK = 3;
    private static final int HANDLER_MSG_PACKAGE = 4;
    private static final int HANDLER_MSG_FAILURE = 5;
    private static final int HANDLER_MSG_COMPLETE = 6;
    private static final int HANDLER_MSG_TIMEOUT = 7;
    private static final int HANDLER_MSG_SUCCESS = 8;


    private Activity mContext;
    private BaseApp mBaseApp;
    private LiteBleConnector uartToBleConnector;
    private LiteBleConnector bleToUartConnector;
    private OnCompleteCallback mCallback;
    /**
     * Stays -1 until the header is parsed. While it is -1 or 0, every data frame adds nothing to
     * mMsg.
     */
    private long mFileSize = -1;
    private int mTimeOutMillis = 5000;
    private byte[] mLastSend;
    /**
     * Collects the file bytes, cut to mFileSize, and is reset by each download.
     */
    private byte[] mMsg = new byte[0];
    /**
     * Set by cancel and checked when a notification arrives and after a header or data frame, so
     * cancelling takes effect at the next frame, not at once.
     */
    private boolean mNeedCancel = false;
    /**
     * Both flags are set on the main thread and read in onCharacteristicWrite, which may run on
     * another thread.
     */
    private volatile boolean mNeedAddC = false;
    private volatile boolean mLastACK = false;
    /**
     * Marks that EOT has come, so the next block 0 is treated as the closing header rather than a
     * new file header.
     */
    private boolean afterEOT = false;

    /**
     * The connectors are created here only if Bluetooth is already connected, otherwise when
     * download is called. Notifications are enabled
     * on the 0x22 characteristic connector only, and every write goes through bleToUartConnector.
     */
    public YmodemByteClient(Activity activity) {
        this.mContext = activity;
        mBaseApp = BaseApp.getInstance();
        if (mBaseApp.getBluetooth().isConnected()) {
            createConnectors();
        }
    }

    private void createConnectors() {
        uartToBleConnector = mBaseApp.getBluetooth().newBleConnector();
        uartToBleConnector.setTimeOutMillis(mTimeOutMillis);
        bleToUartConnector = mBaseApp.getBluetooth().newBleConnector();
        bleToUartConnector.setTimeOutMillis(mTimeOutMillis);
        uartToBleConnector.withUUIDString("00000000-0000-1000-8000-00805f9b34fb", "00000022-0000-1000-8000-00805f9b34fb", null);
        bleToUartConnector.withUUIDString("00000000-0000-1000-8000-00805f9b34fb", "00000011-0000-1000-8000-00805f9b34fb", null);
        uartToBleConnector.enableCharacteristicNotification(null);
    }

    /**
     * This only changes the handler's watchdog delay. The connectors keep the timeout they were
     * given when they were created.
     */
    public void setTimeOutMillis(int timeOutMillis) {
        mTimeOutMillis = timeOutMillis;
    }

    public void download(OnCompleteCallback callback) {
        mFileSize = -1;
        mNeedCancel = false;
        afterEOT = false;
        mLastACK = false;
        mNeedAddC = false;
        mMsg = new byte[0];
        if (!mBaseApp.getBluetooth().isConnected()) {
            // Without a connection the callback is told at once and nothing is sent; mCallback is
            // left as it was.
            callback.onFailure();
            callback.onFinish();
            ToastUtils.showToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
            return;
        } else {
            mCallback = callback;
        }
        if (bleToUartConnector == null) {
            createConnectors();
        }
        // Clears any timeout left by an earlier run before arming a new one for the first reply.
        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
        // The callback is registered before the 'C' is written, so a reply cannot arrive while no
        // callback is registered.
        mBaseApp.getBluetooth().addGattCallback(bleCharactCallback);
        BuglyLog.e(TAG, "download = " + ByteUtils.bytesToSpacedHex(new byte[]{MODEM_C}));
        // A single 'C' asks the device to start sending, with a CRC on each frame.
        bleToUartConnector.writeCharacteristic(new byte[]{MODEM_C}, null);
    }

    public void cancel() {
        mNeedCancel = true;
    }

    private BluetoothGattCallback bleCharactCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if (characteristic != null && characteristic.getValue() != null) {
                // After cancel, the next notification ends the transfer instead of being parsed.
                if (mNeedCancel) {
                    mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                    return;
                }
                BuglyLog.e(TAG, "onCharacteristicChanged: " + ByteUtils.bytesToSpacedHex(characteristic.getValue()));
                final Message message = new Message();
                message.what = HANDLER_MSG_RECEIVE;
                message.obj = characteristic.getValue();
                mHandler.sendMessage(message);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The flag is cleared before writing 'C', so that write's own completion does not send
            // another 'C'.
            if (mNeedAddC) {
                mNeedAddC = false;
                mLastSend = new byte[]{MODEM_C};
                BuglyLog.e(TAG, "---------------MODEM_ACK-------MODEM_C--------------");
                bleToUartConnector.writeCharacteristic(mLastSend, null);
            }
            // Only the final ACK sets this flag, so its completed write is what reports success.
            if (mLastACK) {
                mLastACK = false;
                mHandler.sendEmptyMessage(HANDLER_MSG_SUCCESS);
                mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
            }
        }
    };

    /**
     * Runs on the main looper, so frame assembly and every state change made here happen on one
     * thread. The three fields below keep a partly received frame between notifications.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        private byte[] mTempZone = new byte[4096];

        private int mTempZonePosition = 0;

        private int mPackgeLength = -1;

        @Override
        public void handleMessage(Message msg) {
            final byte[] receive = (byte[]) msg.obj;
            switch (msg.what) {
                case HANDLER_MSG_RECEIVE:
                    // Bytes are copied one by one and the position persists between messages, so a
                    // frame split over several notifications is rebuilt.
                    for (int i = 0; i < receive.length; i++) {
                        mTempZone[mTempZonePosition] = receive[i];

                        // The first byte of a frame picks its total length: type byte, block
                        // number, its complement, data and two CRC bytes.
                        if (mTempZonePosition == 0) {
                            if (mTempZone[mTempZonePosition] == MODEM_SOH) {
                                // 开始下一包的数据接收
                                mPackgeLength = MODEM_SOH_LENGTH;
                            } else if (mTempZone[mTempZonePosition] == MODEM_STX) {
                                // 开始下一包的数据接收
                                mPackgeLength = MODEM_STX_LENGTH;
                            } else if (mTempZone[mTempZonePosition] == MODEM_EOT) {
                                // 结束接收
                                mTempZonePosition = 0;
                                mPackgeLength = -1;
                                mHandler.sendEmptyMessage(HANDLER_MSG_COMPLETE);
                                afterEOT = true;
                                // This break leaves the for loop, so any bytes after EOT in the
                                // same notification are dropped.
                                break;
                            } else {
                                // 开始下一包的数据接收
                                mTempZonePosition = 0;
                                mPackgeLength = -1;
                                // Any other leading byte ends the whole transfer.
                                mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                                break;
                            }
                        }

                        // For a SOH frame the length is 133, so the frame is complete when the
                        // position reaches 132. verify then holds bytes 3 to 132 (128 data plus 2
                        // CRC bytes), and result holds the 128 data bytes. For STX the same steps
                        // give 1026 and 1024.
                        if (mTempZonePosition >= mPackgeLength - 1) {
                            // 已获取到全部一包数据
                            final byte[] verify = new byte[mPackgeLength - 3];
                            System.arraycopy(mTempZone, 3, verify, 0, verify.length);
                            // 校验CRC码是否正确
                            final boolean checkCRC = YmodemCRC.checkCRC(verify);
                            if (checkCRC) {
                                final byte[] result = new byte[mPackgeLength - 5];
                                System.arraycopy(mTempZone, 3, result, 0, result.length);
                                Message msgBuilder = new Message();
                                msgBuilder.obj = result;
                                // Block 0x00 counts as a header only while the file size is
                                // unknown and no EOT has come. Once the size is positive, or after
                                // EOT (an empty file), a later block 0 goes to the package path.
                                if (mTempZone[1] == 0x00 && mFileSize <= 0 && !afterEOT) {
                                    msgBuilder.what = HANDLER_MSG_FIRST_CREATE;
                                    mHandler.sendMessage(msgBuilder);
                                } else {
                                    msgBuilder.what = HANDLER_MSG_PACKAGE;
                                    mHandler.sendMessage(msgBuilder);
                                }
                            } else {
                                // A CRC mismatch asks the device to send the same frame again.
                                mHandler.sendEmptyMessage(HANDLER_MSG_NAK);
                            }

                            // 开始下一包的数据接收
                            mTempZonePosition = 0;
                            mPackgeLength = -1;
                            // As with EOT, bytes after a complete frame in the same notification
                            // are not parsed.
                            break;
                        } else {
                            mTempZonePosition++;
                        }
                    }

                    break;

                case HANDLER_MSG_FIRST_CREATE:

                    // The header payload gives the expected length, which is later used to cut the
                    // padding off the last data frame.
                    mFileSize = getFirstPackageFileSize(receive);

                    if (mNeedCancel) {
                        mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                        return;
                    }
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    // Every step re-arms the timeout, so it measures silence between steps, not
                    // the length of the whole transfer.
                    mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                    mLastSend = new byte[]{MODEM_ACK};
                    BuglyLog.e(TAG, "HANDLER_MSG_FIRST_CREATE = " + ByteUtils.bytesToSpacedHex(mLastSend));
                    // This is set before the ACK write is issued, so onCharacteristicWrite for that
                    // ACK sends the follow-up 'C'.
                    mNeedAddC = true;
                    bleToUartConnector.writeCharacteristic(mLastSend, null);

                    break;

                case HANDLER_MSG_NAK:

                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                    mLastSend = new byte[]{MODEM_NAK};
                    BuglyLog.e(TAG, "HANDLER_MSG_NAK=" + ByteUtils.bytesToSpacedHex(mLastSend));
                    bleToUartConnector.writeCharacteristic(mLastSend, null);

                    break;

                case HANDLER_MSG_PACKAGE:

                    // After EOT the only frame expected is the closing header. Its ACK is the last
                    // write, and the completion of that write posts SUCCESS through
                    // onCharacteristicWrite.
                    if (afterEOT) {
                        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                        mLastSend = new byte[]{MODEM_ACK};
                        BuglyLog.e(TAG, "发送最后一个ack,写入成功后结束");
                        mLastACK = true;
                        bleToUartConnector.writeCharacteristic(mLastSend, null);
                        return;
                    }

                    final long fileLength = mMsg.length;
                    final long receiveLength = fileLength + receive.length;
                    BuglyLog.e(TAG, "fileLength = " + fileLength + ";receive.length = " + receive.length + ";mFileSize = " + mFileSize);
                    if (receiveLength < mFileSize) {
                        mMsg = ByteUtils.concat(mMsg, receive);
                    } else {
                        // Trims the padding of the last frame. With mFileSize 1000, 896 bytes held
                        // and 128 received, receiveLength is 1024, so lastLength is min(104, 128)
                        // = 104 and mMsg ends at 1000 bytes. The max with 0 keeps the length from
                        // going negative.
                        final int lastLength = (int) Math.max(0, Math.min(mFileSize - fileLength, receive.length));

                        final byte[] last = new byte[lastLength];
                        System.arraycopy(receive, 0, last, 0, last.length);
                        mMsg = ByteUtils.concat(mMsg, last);
                    }
                    if (mCallback != null) {
                        // Progress is capped at mFileSize, so the last frame in the example above
                        // reports 1000 of 1000.
                        final long current = receiveLength > mFileSize ? mFileSize : receiveLength;
                        mCallback.onLoading(current, mFileSize);
                    }

                    if (mNeedCancel) {
                        mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                        return;
                    }
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                    mLastSend = new byte[]{MODEM_ACK};
                    BuglyLog.e(TAG, "HANDLER_MSG_PACKAGE=" + ByteUtils.bytesToSpacedHex(mLastSend));
                    bleToUartConnector.writeCharacteristic(mLastSend, null);

                    break;

                case HANDLER_MSG_FAILURE:

                    BuglyLog.e(TAG, "HANDLER_MSG_FAILURE");
                    // Resets frame assembly so the next download starts at a frame boundary, and
                    // removes the GATT callback added by download.
                    mTempZonePosition = 0;
                    mPackgeLength = -1;
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    mBaseApp.getBluetooth().removeGattCallback(bleCharactCallback);
                    if (mCallback != null) {
                        mCallback.onFailure();
                        mCallback.onFinish();
                    }

                    break;

                case HANDLER_MSG_COMPLETE:

                    // EOT is answered with ACK and, through mNeedAddC, a following 'C' that asks
                    // for the next header. With afterEOT set, that block 0 goes to the PACKAGE
                    // branch.
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                    mLastSend = new byte[]{MODEM_ACK};
                    mNeedAddC = true;
                    bleToUartConnector.writeCharacteristic(mLastSend, null);

                    break;

                case HANDLER_MSG_TIMEOUT:

                    BuglyLog.e(TAG, "HANDLER_MSG_TIMEOUT");
                    // Five CAN bytes ask the device to abort, then FAILURE cleans up and reports.
                    bleToUartConnector.writeCharacteristic(new byte[]{MODEM_CAN, MODEM_CAN, MODEM_CAN, MODEM_CAN, MODEM_CAN}, null);
                    mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);

                    break;

                case HANDLER_MSG_SUCCESS:
                    // Reached only from the write completion of the final ACK; mMsg is handed over
                    // as it stands.
                    mBaseApp.getBluetooth().removeGattCallback(bleCharactCallback);
                    BuglyLog.e(TAG, "HANDLER_MSG_SUCCESS");
                    if (mCallback != null) {
                        BuglyLog.e(TAG, new String(mMsg));
                        mCallback.onSuccess(mMsg);
                        mCallback.onFinish();
                    }
                    break;
            }
        }
    };

    private byte[] dataVerify(byte[] receive) {
        int l = receive.length;
        for (int i = 0; i < receive.length; i++) {
            if (receive[i] == MODEM_CTRLZ) {
                l = i;
                break;
            }
        }
        if (l != receive.length) {
            final byte[] result = new byte[l];
            System.arraycopy(receive, 0, result, 0, result.length);
            return result;
        }
        return receive;
    }

    /**
     * 获取第一个数据包中的文件大小
     */
    private long getFirstPackageFileSize(final byte[] firstData) {
        // The header payload is name NUL size NUL. For example, "a.bin\0" followed by "1024\0"
        // gives 1024. The size ends at the first space, so further fields (such as the
        // modification time) after it are skipped.
        int startLength = 0;
        for (int i = 0; i < firstData.length; i++) {
            if (firstData[i] == 0) {
                startLength = i + 1;
                break;
            }
        }
        int endLength = 0;
        for (int i = startLength; i < firstData.length; i++) {
            if (firstData[i] == 0 || firstData[i] == ' ') {
                endLength = i;
                break;
            }
        }
        // Returns 0 when the name ends in a NUL but nothing after it ends in NUL or space, since
        // endLength then stays 0.
        if (endLength < startLength) {
            return 0;
        }
        final int length = endLength - startLength;
        final byte[] result = new byte[length];
        System.arraycopy(firstData, startLength, result, 0, result.length);
        long resultLong;
        try {
            // Empty or non-numeric text, such as an empty slice, throws NumberFormatException and
            // maps to 0; a negative number is clamped to 0 below.
            resultLong = Long.valueOf(new String(result, StandardCharsets.UTF_8));
        } catch (final NumberFormatException e) {
            resultLong = 0;
        }
        if (resultLong < 0) {
            resultLong = 0;
        }
        return resultLong;
    }

    /**
     * In each ending of a transfer, onFinish comes right after onSuccess or onFailure. onLoading
     * reports the bytes kept so far against mFileSize.
     */
    public interface OnCompleteCallback {
        void onSuccess(final byte[] result);

        void onFailure();

        void onLoading(final long current, final long max);

        void onFinish();
    }
}
