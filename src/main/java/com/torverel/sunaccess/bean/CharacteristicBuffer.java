/*
 * Reassembles packets from Bluetooth characteristic values. setCharacteristic posts each value to
 * a main-thread Handler, which feeds the bytes one at a time into a 4 KB buffer. The buffer's
 * position and expected length persist across messages, so one packet may span several values and
 * one value may hold several packets. Byte 1 is the command: 0x03 and 0x04 take their length from
 * byte 2, and 0x10 is always 8 bytes. Each finished packet goes to the OnBufferCallback, or null
 * when a command is bad or the position leaves the buffer.
 */
package com.torverel.sunaccess.bean;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class CharacteristicBuffer {

    private static final int HANDLER_MSG_RECEIVE = 0x01;

    /**
     * Parsing runs only on the main looper, so the parse state below is touched by one thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        /**
         * 当前接收的字节指向此缓存区中的位置
         */
        private int mTempZonePosition = 0;

        /**
         * 缓存区大小 = 1024 * 4
         */
        private byte[] mTempZone = new byte[4 * 1024];

        /**
         * 整个数据包的长度
         */
        private int mPackgeLength = -1;

        /**
         * 当前数据包的命令号
         */
        private int mCmdCode = 0x00;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_MSG_RECEIVE) {
                byte[] bytes = (byte[]) msg.obj;
                for (int i = 0; i < bytes.length; i++) {
                    Log.e("handleMessage", "mTempZonePosition= " + mTempZonePosition);
                    // Resets the parse and reports null; the return also drops the rest of this
                    // value's bytes.
                    if (mTempZonePosition < 0 || mTempZonePosition >= mTempZone.length) {
                        mPackgeLength = -1;//数据异常判断
                        mTempZonePosition = 0;
                        if (callback != null) {
                            //回调数据包
                            callback.onFinish(null);
                        }
                        return;
                    }
                    mTempZone[mTempZonePosition] = bytes[i];//把此时接收到的一个字节加入临时区

                    if (mTempZonePosition == 1) {//此时读到第2位，为命令号
                        mCmdCode = mTempZone[mTempZonePosition];//命令号缓存起来
                        Log.e("handleMessage", "mCmdCode= " + mCmdCode);
                        // Any other command aborts at byte 1; byte 0 itself is never checked.
                        if (mCmdCode != 0x03 && mCmdCode != 0x04 && mCmdCode != 0x10) {
                            mPackgeLength = -1;//数据异常判断
                            mTempZonePosition = 0;
                            if (callback != null) {
                                //回调数据包
                                callback.onFinish(null);
                            }
                            return;
                        }
                    }

                    if (mTempZonePosition == 2 && (mCmdCode == 0x03 || mCmdCode == 0x04)) {//此时读到第3位，为负载长度
                        //数据包的长度 = 负载长度 + （站号、命令号、负载长度、CRC校验） = 负载 + （1+1+1+2）
                        mPackgeLength = (mTempZone[mTempZonePosition] & 0xFF) + 5;
                        Log.e("handleMessage", "mPackgeLength= " + mPackgeLength);
                    }
                    if (mTempZonePosition == 1 && mCmdCode == 0x10) {
                        mPackgeLength = 8;
                    }

                    // While the length is -1 the target is -2, so nothing finishes before the
                    // length is known.
                    if (mTempZonePosition == mPackgeLength - 1) {//数据包接收完毕
                        byte[] dataPackage;
                        // A 0x10 packet is delivered whole, including its header and last two
                        // bytes.
                        if (mCmdCode == 0x10) {
                            dataPackage = new byte[mPackgeLength];
                            System.arraycopy(mTempZone, 0, dataPackage, 0, mPackgeLength);
                        } else {
                            //移除命令和负载长度标志位
                            dataPackage = new byte[mPackgeLength - 5];

                            System.arraycopy(mTempZone, 3, dataPackage, 0, mPackgeLength - 5);//负载数据包
                        }
                        if (callback != null) {
                            //回调数据包
                            callback.onFinish(dataPackage);
                        }
                        mPackgeLength = -1;
                        mTempZonePosition = 0;
                        // Skipping the increment makes the next byte land at position 0 as a new
                        // packet.
                        continue;
                    }
                    mTempZonePosition++;

                }
            }
        }
    };

    public interface OnBufferCallback {
        void onFinish(byte[] data);
    }

    /**
     * Read only when a message is handled, so setting it in the constructor is early enough; when
     * null, packets are parsed and discarded.
     */
    private OnBufferCallback callback;

    public CharacteristicBuffer(OnBufferCallback callback) {
        this.callback = callback;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {

        Message msg = new Message();
        msg.what = HANDLER_MSG_RECEIVE;
        msg.obj = characteristic.getValue();
        mHandler.sendMessage(msg);

    }
}
