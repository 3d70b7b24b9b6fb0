/*
 * Receives a file from a Bluetooth LE peer as the YMODEM receiver and appends it to a file in app
 * storage. download resets the state and prepares the target file. Once write-storage permission
 * is granted, it arms a timeout and sends MODEM_C, and bleCharactCallback then posts each
 * notification to mHandler on the main looper. The handler rebuilds SOH or STX packets, checks
 * their CRC, reads the file size from block 0, appends data blocks trimmed to that size and
 * answers each packet with ACK or NAK. EOT ends in success; an unexpected lead byte, a cancel or a
 * silent peer ends in failure. Both outcomes stop the timeout and report through
 * OnFileCompleteCallback.
 */
package com.torverel.sunaccess.bean;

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
import com.litesuits.bluetooth.a.c;
import com.torverel.common.permission.PermissionHelper;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.FileUtils;
import com.torverel.sunaccess.util.ToastUtil;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Description: Log下载Ymodem协议类
 */
public class YmodemClient {
    private String TAG=getClass().getSimpleName();

    //Ymodem通信协议常量
    private static final int MODEM_SOH = 0x1;//128字节数据包开头
    private static final int MODEM_STX = 0x2;//1024字节数据包开头
    private static final int MODEM_EOT = 0x4;//数据发送结束
    private static final int MODEM_ACK = 0x6;//应答响应
    private static final int MODEM_NAK = 0x15;//未应答响应
    private static final int MODEM_C = 0x43;//发起数据传输
    private static final int MODEM_CAN = 0x18;//取消数据传输
    private static final int MODEM_CTRLZ = 0x1A;//填充字节
    /**
     * Packet sizes count from the lead byte: 1 lead + 1 block number + 1 complement + 128 data + 2
     * CRC = 133, and the same layout with 1024 data bytes gives 1029.
     */
    private static final int MODEM_SOH_LENGTH = 133;
    private static final int MODEM_STX_LENGTH = 1029;
    //数据传输超时处理
    private int mTimeOutMillis = 5000;
    private int mRetryTimes = 0;
    //数据传输消息
    private static final int HANDLER_MSG_RECEIVE = 1;
    private static final int HANDLER_MSG_FIRST_CREATE = 2;
    private static final int HANDLER_MSG_NAK = 3;
    private static final int HANDLER_MSG_PACKAGE = 4;
    private static final int HANDLER_MSG_FAILURE = 5;
    private static final int HANDLER_MSG_SUCCESS = 6;
    private static final int HANDLER_MSG_TIMEOUT = 7;

    /**
     * 上下文对象
     */
    private Activity mContext;
    /**
     * 应用程序主对象
     */
    private MainApplication application;
    /**
     * 以下BLE参数
     */
    private c uartToBleConnector;
    /**
     * Every outgoing protocol byte (MODEM_C, ACK, NAK and the run of CAN bytes) is passed to this
     * connector.
     */
    private c bleToUartConnector;
    /**
     * 文件路径
     */
    private File mFileDir;
    /**
     * 文件大小
     */
    private long mFileSize=-1;
    /**
     * Holds the latest single-byte ACK or NAK passed to bleToUartConnector and is replaced on each
     * reply.
     */
    private byte[] mLastSend;
    /**
     * 手动取消下载标识
     */
    private boolean mNeedCancel=false;
    /**
     * Becomes true when the header or a data packet is handled and false on success or failure;
     * download resets it, so it reads false until the first block arrives.
     */
    private boolean mIsDownloading=false;
    /**
     * 下载完成回调
     */
    OnFileCompleteCallback mCallback;
    /**
     * 日志上传对象
     */
    private LogUpload mLogUpload;


    /**
     * Hands each notification's bytes to mHandler, so parsing runs on the main thread; after
     * cancel() any notification posts FAILURE instead of being parsed.
     */
    BluetoothGattCallback bleCharactCallback = new BluetoothGattCallback() {
        //特征值变化通知
        @Override
         public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // A notification with no characteristic or no value is dropped, and the pending
            // timeout keeps running.
            if (characteristic!=null&&characteristic.getValue()!=null) {
                //数据返回
                if (mNeedCancel) {
                    mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                } else {
                    BuglyLog.e(TAG,"onSuccess:" + ByteUtils.toHexString(characteristic.getValue()));
                    Message message = new Message();
                    message.what = HANDLER_MSG_RECEIVE;
                    message.obj = characteristic.getValue();
                    mHandler.sendMessage(message);
                }
            }
        }

    };



    /**
     * Runs on the main looper and owns the reassembly buffer, so every protocol step below runs
     * one message at a time.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        //在一次数据包传输中，uart返回多个数据
        private byte[] mTempZone=new byte[4096];
        // Index of the next free byte in mTempZone; mPackgeLength stays -1 until a lead byte fixes
        // the expected packet size.
        private int mTempZonePosition=0;
        private int mPackgeLength=-1;//每一次形成一个完整的包的预设长度

        @Override
        public void handleMessage(Message msg) {
            // Only RECEIVE, FIRST_CREATE and PACKAGE carry an object; for the other codes receive
            // is null and is not read.
            byte[] receive = (byte[]) msg.obj;
            switch (msg.what) {
                case HANDLER_MSG_RECEIVE:
                    //循环返回的数据内容
                    for (int i = 0; i < receive.length; i++) {
                        mTempZone[mTempZonePosition]=receive[i];

                        // The byte at index 0 chooses the packet size. EOT finishes the transfer
                        // and any other unknown lead byte fails it; each resets the buffer, and
                        // break stops reading the rest of this notification.
                        if (mTempZonePosition==0){
                            //第一个字节起始字节，并设置一个完整的数据包应有的长度（根据头字节来设置）
                            if (mTempZone[mTempZonePosition]==MODEM_SOH){
                                mPackgeLength=MODEM_SOH_LENGTH;
                            }else if (mTempZone[mTempZonePosition]==MODEM_STX){
                                mPackgeLength=MODEM_STX_LENGTH;
                            }else if (mTempZone[mTempZonePosition]==MODEM_EOT){
                                mTempZonePosition=0;
                                mPackgeLength=-1;
                                mHandler.sendEmptyMessage(HANDLER_MSG_SUCCESS);
                                break;
                            }else {
                                mTempZonePosition=0;
                                mPackgeLength=-1;
                                mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                                break;
                            }
                        }

                        // A packet is complete when the index reaches length minus 1; for SOH that
                        // is index 132, the 133rd byte.
                        if (mTempZonePosition>=mPackgeLength-1){
                            //一次传输中的数据包的组成为：头字节1 + 数据包编号1 + 数据包编号反码1 + 数据 + CRC校验数据2；
                            byte[] dataVer = new byte[mPackgeLength - 3];//这里进行校验，所以去除了头部3字节，保留末尾的两个CRC字节
                            // Copying from index 3 gives 133 - 3 = 130 bytes for SOH or 1029 - 3 =
                            // 1026 for STX, which checkCRC receives.
                            System.arraycopy(mTempZone, 3, dataVer, 0, dataVer.length);
                            if (YmodemCRC.checkCRC(dataVer)) {

                                byte[] dataTrue = new byte[mPackgeLength - 5];//这里保存了除去头字节1 + 数据包编号1 + 数据包编号反码1 + CRC校验数据2字节的数据
                                // The same range without the CRC is 128 bytes for SOH or 1024 for
                                // STX; the PACKAGE case later trims it to the file size.
                                System.arraycopy(mTempZone, 3, dataTrue, 0, dataTrue.length);
                                Message message = new Message();
                                message.obj = dataTrue;

                                //判断数据包的类型，若首包，则是文件名及文件大小相关信息，否则就是数据包传文件数据
                                if (mTempZone[1] == 0x0 && mFileSize<=0) {
                                    message.what = HANDLER_MSG_FIRST_CREATE;
                                    mHandler.sendMessage(message);
                                } else {
                                    message.what = HANDLER_MSG_PACKAGE;
                                    mHandler.sendMessage(message);
                                }
                            } else {
                                // A CRC mismatch drops the packet, and the NAK case asks the peer
                                // to send it again.
                                mHandler.sendEmptyMessage(HANDLER_MSG_NAK);
                            }

                            // The buffer resets after each complete packet, and the loop stops
                            // there, so bytes after it in the same notification are not read.
                            mTempZonePosition=0;
                            mPackgeLength=-1;
                            break;
                        }

                        mTempZonePosition++;
                    }
                    break;
                // Reads the size from the header, then re-arms the timeout and sends ACK; if a
                // cancel is pending, it fails without acknowledging.
                case HANDLER_MSG_FIRST_CREATE:
                    mIsDownloading=true;
                    //获取文件大小相关信息
                    mFileSize = getFirstPackageFileSize(receive);
                    if (mNeedCancel) {
                        mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                    }else{
                        // Removing the pending timeout before posting a new one keeps at most one
                        // queued, so the peer gets a full mTimeOutMillis to answer the latest
                        // reply.
                        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT,mTimeOutMillis);

                        mLastSend=new byte[]{MODEM_ACK};
                        BuglyLog.e(TAG,"HANDLER_MSG_FIRST_CREATE="+ ByteUtils.toHexString(mLastSend));
                        bleToUartConnector.ʻ(mLastSend,null);
                    }
                    break;
                // Requests a resend of the packet that failed its CRC and restarts the timeout.
                case HANDLER_MSG_NAK:
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT,mTimeOutMillis);

                    mLastSend=new byte[]{MODEM_NAK};
                    BuglyLog.e(TAG,"HANDLER_MSG_NAK="+ ByteUtils.toHexString(mLastSend));
                    bleToUartConnector.ʻ(mLastSend,null);
                    break;
                case HANDLER_MSG_PACKAGE:
                    mIsDownloading=true;
                    //获取文件大小信息
                    long fileLength= FileUtils.getFileSize(mContext,mFileDir.getName());
                    long afterLength=fileLength + receive.length;
                    BuglyLog.e(TAG,"fileLength = "+ fileLength+";receive.length = "+receive.length + ";mFileSize = "+mFileSize);
                    //每次传输获得文件内容数据保存在本地文件
                    if (afterLength<mFileSize){
                        //未传输完，全部保存
                        FileUtils.appendFile(mContext,mLogUpload.getSaveName(),receive);
                    }else{
                        //到了文件的末尾，截取最后需要的数据保存
                        int subLength=(int) Math.max(0, Math.min(mFileSize-fileLength, receive.length));
                        byte[] save=new byte[subLength];
                        System.arraycopy(receive,0,save,0,subLength);
                        FileUtils.appendFile(mContext,mLogUpload.getSaveName(),save);
                    }
                    if (mCallback!=null){
                        // Progress is capped at the header size: in the example above, 2048 is
                        // reported as 1500.
                        long send=afterLength>mFileSize?mFileSize:afterLength;
                        mCallback.onLoading(send,mFileSize);
                    }

                    // The cancel check comes after the save, so the packet already received stays
                    // in the file.
                    if (mNeedCancel) {
                        mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                    }else{
                        //每在传输完一个数据包后，返回ACK通知下位机继续传输数据
                        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT,mTimeOutMillis);

                        mLastSend=new byte[]{MODEM_ACK};
                        BuglyLog.e(TAG,"HANDLER_MSG_PACKAGE="+ ByteUtils.toHexString(mLastSend));
                        bleToUartConnector.ʻ(mLastSend,null);
                    }
                    break;
                // Resets the reassembly state, stops the timeout and reports onFailure and then
                // onFinish; the partly written file is left in place.
                case HANDLER_MSG_FAILURE:
                    BuglyLog.e(TAG,"HANDLER_MSG_FAILURE");
                    mIsDownloading=false;
                    mTempZonePosition=0;
                    mPackgeLength=-1;
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    application.getBleManager().ʼ(bleCharactCallback);
                    if (mCallback != null) {
                        mCallback.onFailure();
                        mCallback.onFinish();
                    }
                    break;
                // Reached after an EOT lead byte; the saved file goes to onSuccess before
                // onFinish.
                case HANDLER_MSG_SUCCESS:
                    mIsDownloading=false;
                    mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                    application.getBleManager().ʼ(bleCharactCallback);
                    BuglyLog.e(TAG,"HANDLER_MSG_SUCCESS");
                    if (mCallback != null) {
                        mCallback.onSuccess(mFileDir);
                        mCallback.onFinish();
                    }
                    break;
                // Fires when no step re-armed it within mTimeOutMillis; five MODEM_CAN bytes go to
                // the peer connector, then the shared failure path runs.
                case HANDLER_MSG_TIMEOUT:
                    BuglyLog.e(TAG,"HANDLER_MSG_TIMEOUT");
                    bleToUartConnector.ʻ(new byte[]{0x18,0x18,0x18,0x18,0x18},null);
                    mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                    break;
            }

        }
    };

    /**
     * 构造方法；蓝牙已连接时初始化收发通道
     */
    public YmodemClient(Activity context) {
        this.mContext = context;
        application =(MainApplication)context.getApplicationContext();
        // If the manager's ʽ() check fails, both connectors stay null; download repeats the check
        // and builds them then.
        if(!application.getBleManager().ʽ()){
            return;
        }
        uartToBleConnector = application.getBleManager().ʻ();
        uartToBleConnector.ʻ(mTimeOutMillis);
        bleToUartConnector = application.getBleManager().ʻ();
        bleToUartConnector.ʻ(mTimeOutMillis);

        uartToBleConnector.ʻ("00000000-0000-1000-8000-00805f9b34fb", "00000022-0000-1000-8000-00805f9b34fb",null);
        bleToUartConnector.ʻ("00000000-0000-1000-8000-00805f9b34fb", "00000011-0000-1000-8000-00805f9b34fb",null);
        uartToBleConnector.ʻ(null);
    }

    /**
     * 设置通信超时时间，默认5000ms
     */
    public void setTimeOutMillis(int timeOutMillis){
        // Changes the handler delays from the next arming onward; values already passed to the
        // connectors when they were built are not passed again.
        mTimeOutMillis=timeOutMillis;
    }

    /**
     * 开始下载
     */
    public void download(LogUpload logUpload, OnFileCompleteCallback callback) {
        // Per-transfer state is reset first so a previous run's size, cancel flag or status cannot
        // carry over; mFileSize -1 makes the first block 0 count as the header.
        mFileSize=-1;
        mRetryTimes = 0;
        mNeedCancel=false;
        mIsDownloading=false;
        this.mLogUpload=logUpload;
        // Early exits report onFailure and then onFinish through the argument and leave mCallback
        // unchanged.
        if(!application.getBleManager().ʽ()){
            callback.onFailure();
            callback.onFinish();
            ToastUtil.showToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
            return;
        }
        // bleToUartConnector is null only when the constructor returned early, so this builds the
        // connectors the same way the constructor would have.
        if(bleToUartConnector==null){
            uartToBleConnector = application.getBleManager().ʻ();
            uartToBleConnector.ʻ(mTimeOutMillis);
            bleToUartConnector = application.getBleManager().ʻ();
            bleToUartConnector.ʻ(mTimeOutMillis);

            uartToBleConnector.ʻ("00000000-0000-1000-8000-00805f9b34fb", "00000022-0000-1000-8000-00805f9b34fb",null);
            bleToUartConnector.ʻ("00000000-0000-1000-8000-00805f9b34fb", "00000011-0000-1000-8000-00805f9b34fb",null);
            uartToBleConnector.ʻ(null);
        }
        if(mLogUpload==null){
            callback.onFailure();
            callback.onFinish();
            ToastUtil.showToast(R.string.I18N_COMMON_PARAM_UNINITIALIZED);
            return;
        }
        // The target sits in app-private storage under the save name; an existing file is
        // recreated empty so appends start from zero, and an IOException here is ignored.
        mFileDir = new File(mContext.getFilesDir(), mLogUpload.getSaveName());

        try {
            if (mFileDir.exists()){
                mFileDir.delete();
                mFileDir.createNewFile();
            }
        } catch (IOException e) {

        }

        // mCallback is set only when permission is granted; a denial calls onFinish without
        // onFailure.
        PermissionHelper.requestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                mCallback = callback;
                //设置接收数据监听
                mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT,mTimeOutMillis);
                application.getBleManager().ʻ(bleCharactCallback);

                BuglyLog.e(TAG,"download="+ ByteUtils.toHexString(new byte[]{MODEM_C}));
                bleToUartConnector.ʻ(new byte[]{MODEM_C}, null);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                if(callback!=null){
                    callback.onFinish();
                }
                ToastUtil.showToast(R.string.I18N_COMMON_WRITE_STORAGE_PERMISSION);
            }
        });
    }

    /**
     * 取消下载
     */
    public void cancel() {
        // Only sets a flag, which takes effect at the next notification, header or data step; each
        // of these then posts FAILURE, and if the peer stays silent the timeout ends the transfer
        // instead.
        mNeedCancel=true;
    }

    /**
     * 是否正在下载中
     */
    public boolean isDownloading(){
        return mIsDownloading;
    }


    /*数据去尾处理*/
    private byte[] dataVerify(byte[] data) {
        int yesLength=data.length;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == MODEM_CTRLZ) {
                yesLength = i;
                break;
            }
        }
        if (yesLength!=data.length) {
            byte[] temp = new byte[yesLength];
            System.arraycopy(data, 0, temp, 0, temp.length);
            return temp;
        }else{
            return data;
        }
    }

    /*文件大小处理*/
    private long getFirstPackageFileSize(byte[] data) {
        /*判断文件开始位*/
        int dataStart = 0;//开始位
        // Header data is the name, a 0 byte, then the size as decimal text up to the next space or
        // 0 byte. For example, "a.log\0" followed by "2048\0" gives 2048.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                dataStart = i + 1;
                break;
            }
        }
        /*判断文件结束位*/
        int dataEnd = 0;//结束位
        for (int i = dataStart; i < data.length; i++) {
            if (data[i] == 0 || data[i] == ' ') {
                dataEnd = i;
                break;
            }
        }
        // dataEnd stays 0 when no terminator follows the size; with dataStart above 0 this returns
        // 0.
        if (dataEnd < dataStart) {
            return 0;
        }
        byte[] temp = new byte[dataEnd - dataStart];
        System.arraycopy(data, dataStart, temp, 0, temp.length);
        long length = 0;
        // Empty or non-numeric text throws NumberFormatException, which leaves the length at 0;
        // for example, data with no 0 byte and no space yields an empty slice.
        try {
            length = Long.valueOf(new String(temp,StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {

        }
        return length;
    }

    /**
     * onLoading gets the bytes saved so far and the size from the header. Each ending calls
     * onFinish last, after onSuccess or onFailure, except a permission denial, which calls only
     * onFinish.
     */
    public interface OnFileCompleteCallback {
        void onLoading(long current, long total);

        void onSuccess(File file);

        void onFailure();

        void onFinish();
    }
}
