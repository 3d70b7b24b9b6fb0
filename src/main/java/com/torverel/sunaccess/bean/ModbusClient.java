/*
 * Sends a Modbus request over a Bluetooth LE link and delivers the parsed response to an
 * OnBufferCompleteCallback. send stores the request and arms a timeout on a main-looper Handler.
 * It then writes the request in one piece or splits it into chunks of 20 bytes, or of the MTU
 * minus 3 after negotiation; each write acknowledgement in the GATT callback sends the next chunk.
 * Incoming notifications go to the Handler, which gathers bytes into a frame, checks its length
 * and CRC, and ends the request with a success or failure followed by onFinish. Request state
 * lives in fields that each send resets and overwrites.
 */
package com.torverel.sunaccess.bean;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.litesuits.bluetooth.a.c;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.ByteUtils;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;

public class ModbusClient {
    private static final int HANDLER_MSG_RECEIVE = 1;
    private static final int HANDLER_MSG_TIMEOUT = 2;
    private static final int HANDLER_MSG_SUCCESS = 3;
    private static final int HANDLER_MSG_FAILURE = 4;
    //不使用mtu模式时的分包长度
    private static final int MIN_SPLIT_SIZE = 20;
    //mtu模式协商最大字节长度
    private static final int MAX_MTU_SIZE = 230;
    private String TAG = this.getClass().getSimpleName();
    /**
     * A change made through setTimeOutMillis reaches the Handler timeout on the next send; the
     * connectors only receive the value when initConnector runs.
     */
    private int mTimeOutMillis = 3000;//设置超时
    private android.content.Context mContext;
    /**
     * send sets this to false, and handling a success or failure sets it to true; a timeout
     * message that arrives after that is ignored.
     */
    private boolean isExecute = false;//是否处理完毕
    private MainApplication application;
    /**
     * mIndex counts the chunks already written and mSubDatasSize the total. Both stay 0 for a
     * single unsplit write, and onCharacteristicChanged only forwards data when they are equal,
     * that is, after the last chunk has gone out.
     */
    private int mIndex=0; //当前包号
    private int mSubDatasSize = 0;//分包总数
    private ArrayList<byte[]> mSubDatas; //分包后的数据
    private byte[] mData;
    private int mMtuSize = MAX_MTU_SIZE; //mtu大小
    /**
     * Once a negotiation has succeeded, later long sends skip requestMtu and reuse mMtuSize; a
     * failed negotiation sets this back to false.
     */
    private boolean hasRequestMtu = false;//mtu模式协商成功否
    //处理外接的连接通道
    private c bleToUartConnector;//处理写入数据连接
    private c uartToBleConnector;//处理接受数据连接
    /**
     * Modbus返回结果回调接口
     */
    public interface OnBufferCompleteCallback {
        void onSuccess(byte[] content);
        void onFailure(int statusCode);
        void onFinish();
    }
    OnBufferCompleteCallback mCallback;


    //进行CRC校验
    //modubs相应码相应包长度计算解析数据，进行相应的回调


    /**
     *构造函数
     * @param context
     */
    public ModbusClient(Context context) {
        mContext = context;
        application = (MainApplication) mContext.getApplicationContext();
        if(application.getLiteBluetooth().ʽ()){
            initConnector();
        }
    }


    /**
     * 设置等待返回数据的时常
     * @param timeOutMillis 毫秒数
     */
    public void setTimeOutMillis(int timeOutMillis){
        this.mTimeOutMillis = timeOutMillis;
    }

    /**
     * 设置协商最大传输单元字节 最小为23
     * @param mtu
     */
    public void setMtu(int mtu){
        // send only negotiates when this value is above 23 and the device runs API 21 or later;
        // otherwise long requests go out in 20-byte chunks.
        this.mMtuSize = mtu;
        BuglyLog.e(TAG,"\u8c03\u6574\u6700\u5927\u53d1\u9001\u957f\u5ea6 = " + mMtuSize);
    }

    /**
     * 处理返回的数据
     * 由bt有限机上传回来的数据 需要进行分包后 称为字节数组 包的模式处理
     */
    Handler mHandler = new Handler(Looper.getMainLooper()){
        private byte[]  tempZone = new byte[4096];
        private int tempZonePosition = 0;
        // Stays -1 until the function code or byte count fixes the frame length, so no position
        // can match packgeLength - 1 before then.
        private int packgeLength = -1;
        private int cmdCode = 0 ;

        @Override
        public void handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            if(msg.what == HANDLER_MSG_RECEIVE){


                for(int i =0;i<data.length;i++){
                    // A frame longer than the 4096-byte buffer ends the request with a plain
                    // failure, error code -1.
                    if(tempZonePosition >= tempZone.length){
                        mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                        return;
                    }
                    tempZone[tempZonePosition] = data[i];
                    //校验功能码
                    if(tempZonePosition==1){
                        cmdCode = tempZone[tempZonePosition]& 0xff;
                        //判断具体功能码
                        if(cmdCode != 0x03&&cmdCode!= 0x04&&cmdCode!= 0x10&&cmdCode!=0x90&&cmdCode!=0x83&&cmdCode!=0x84){
                            mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                            return;
                        }

                    }
                    if(tempZonePosition ==2&&(cmdCode == 0x03||cmdCode == 0x04)){
                        // A read reply is address, function, byte count, data and a 2-byte CRC, so
                        // a byte count of 4 gives 4 + 5 = 9 bytes.
                        packgeLength = (tempZone[tempZonePosition]&0xff)+5;
                    }
                    if(tempZonePosition ==1 && cmdCode == 0x10){
                        // A 0x10 write reply always has 8 bytes; the exception replies below have
                        // 5: address, function, exception code and CRC.
                        packgeLength = 8;
                    }
                    if(tempZonePosition ==1 && (cmdCode == 0x90||cmdCode ==0x83||cmdCode ==0x84)){
                        packgeLength = 5;
                    }

                    //判断是否已经是一包数据
                    if(tempZonePosition==packgeLength -1 ){
                        //是一包数据，等待进行数据解析验证
                        byte[] bytes = new byte[packgeLength];
                        System.arraycopy(tempZone,0,bytes,0,packgeLength);
                        //basic cyclic redundancy check (16-bit).
                        byte[] content;//返回的合并包数据
                        // The CRC covers all but the last two bytes of the frame; a mismatch fails
                        // the request with -1.
                        if(ModbusCRC.checkCRC(bytes)){
                            //CRC效验通过,判断是否错误信息
                            if(cmdCode == 0x90||cmdCode ==0x83||cmdCode ==0x84){
                                //是否错误信息,封装异常状态码，发送消息
                                content = new byte[]{bytes[2]};
                                Message message = new Message();
                                message.what = HANDLER_MSG_FAILURE;
                                message.obj = content;
                                mHandler.sendMessage(message);
                            }else{
                                //获取整包，发送消息
                                if(cmdCode == 0x10){
                                    //写操作，是整包
                                    content = new byte[packgeLength];
                                    System.arraycopy(tempZone,0,content,0,packgeLength);

                                }else{
                                    //读操作，是切割整包数据
                                    content = new byte[packgeLength-5];
                                    // Skips address, function and byte count and drops the CRC, so
                                    // a 9-byte read reply yields its 4 data bytes.
                                    System.arraycopy(tempZone,3,content,0,packgeLength-5);
                                }
                                //封装成功码，发送消息
                                Message message = new Message();
                                message.what = HANDLER_MSG_SUCCESS;
                                message.obj = content;
                                mHandler.sendMessage(message);
                            }
                        }else {
                            mHandler.sendEmptyMessage(HANDLER_MSG_FAILURE);
                        }


                    }
                    tempZonePosition++;//放在下一个字节
                }
            }else if(msg.what == HANDLER_MSG_TIMEOUT && !isExecute){
                BuglyLog.e(TAG,"HANDLER_MSG_TIMEOUT");
                mHandler.sendMessage(mHandler.obtainMessage(HANDLER_MSG_FAILURE, ERROR_CODE.TIME_OUT, 0));
            }else if(msg.what == HANDLER_MSG_SUCCESS ){
                BuglyLog.e(TAG,"HANDLER_MSG_SUCCESS");
                isExecute = true;
                // Resetting the frame state here lets the next response start again at position 0.
                packgeLength = -1;//重置数据
                tempZonePosition = 0;
                application.getLiteBluetooth().ʼ(getBleCharactCallback());
                if(null!=mCallback){
                    // data is the payload placed in message.obj: the data bytes for a read, or the
                    // whole frame for a write.
                    mCallback.onSuccess(data);
                    mCallback.onFinish();
                }
            }else if(msg.what == HANDLER_MSG_FAILURE){
                BuglyLog.e(TAG,"HANDLER_MSG_FAILURE");
                isExecute = true;
                packgeLength = -1;//重置数据
                tempZonePosition = 0;
                application.getLiteBluetooth().ʼ(getBleCharactCallback());
                if(null!=mCallback){
                    // A timeout reports 200; other failures sent without a payload (CRC mismatch,
                    // bad function code, overflow) report -1.
                    int errorCode= -1;
                    if(null!=data&&data.length>0){
                        errorCode=  (int) data[0];
                    }else if(msg.arg1 == ERROR_CODE.TIME_OUT){
                        errorCode = ERROR_CODE.TIME_OUT;
                    }
                    mCallback.onFailure(errorCode);
                    mCallback.onFinish();
                }
            }

        }
    };

    /**
     * 回调接口的状态码
     */
    public interface ERROR_CODE{
        /**
         * 异常码
         */
        int WRITE_ERROR = 100;//错误码 写入错误
        int TIME_OUT = 200;//返回超时
        int BT_BROKEN = -100;//蓝牙断开
        int INVALID_CODE = 1;//功能码异常
        int INVALID_ADDRESS = 2;//地址异常
        int INVALID_ADDRESS_NUMBER = 3;//地址个数异常
        int INVALID_DATA = 4;//数据异常
        int DATA_EMPTY = -200 ;
    }

    /**
     * 获取蓝牙特征的读写方法数据回调
     * @return 蓝牙特征方法数据回调对象
     */
    private BluetoothGattCallback bleCharactCallback;

    /**
     * The callback object is built once, lazily, and reused, so every send passes the same
     * instance.
     */
    private BluetoothGattCallback getBleCharactCallback() {
        if(bleCharactCallback==null){
            bleCharactCallback = new BluetoothGattCallback() {
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    if (characteristic != null && characteristic.getValue() != null) {
                        // Notifications that arrive while chunks are still being written are
                        // dropped.
                        if(mIndex==mSubDatasSize) {
                            BuglyLog.e(TAG, "onCharacteristicChanged:" + ByteUtils.toHexString(characteristic.getValue()));
                            Message message = new Message();
                            message.what = HANDLER_MSG_RECEIVE;
                            message.obj = characteristic.getValue();
                            mHandler.sendMessage(message);
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    BuglyLog.e(TAG, "onCharacteristicWrite:" + ByteUtils.toHexString(characteristic.getValue()));
                    // Write acknowledgements drive the chunking. Each one writes the next chunk
                    // and restarts the timeout, so a long request only times out if a single chunk
                    // stalls. For example, 45 bytes in 20-byte chunks give three writes, and the
                    // second and third are sent from here.
                    if(mIndex<mSubDatasSize){
                        //发送分包数据
                        bleToUartConnector.ʻ(mSubDatas.get(mIndex),null);
                        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);
                        mIndex++;
                    }

                }

                /**
                 * 设置最大传输单元回调模式
                 * @param gatt
                 * @param mtu       最大传输单元 注意这个模式是整包通信的数据大小
                 * @param status
                 */
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    // On success the agreed size is stored and used to send; on failure the
                    // request falls back to 20-byte chunks, so the pending request goes out either
                    // way.
                    if(status == BluetoothGatt.GATT_SUCCESS){
                        BuglyLog.e(TAG,"mtu\u6a21\u5f0f\u534f\u5546\u6210\u529f mtu = " + mtu);
                        mMtuSize = mtu;
                        hasRequestMtu = true;
                        mtuSuccessSend();
                    }else{
                        BuglyLog.e(TAG,"mtu\u6a21\u5f0f\u534f\u5546\u5931\u8d25");
                        hasRequestMtu = false;
                        mtuNoneSend();
                    }
                }
            };
        }

        return bleCharactCallback;
    }

    /**
     * 协商成功 后续发包
     */
    private void mtuSuccessSend() {
        // Three bytes of each ATT packet are header, so the usable payload is mMtuSize - 3. With
        // the default of 230, a request under 227 bytes goes out in one write and longer ones in
        // 227-byte chunks.
        if(mMtuSize-3>mData.length){
            BuglyLog.e(TAG,"mtu\u53d1\u9001 \u76f4\u53d1 length = " +mData.length);
            bleToUartConnector.ʻ(mData,null);
        }else {
            mSubDatas = splitPackge(mData, mMtuSize - 3);
            mSubDatasSize = mSubDatas.size();
            BuglyLog.e(TAG,"mtu\u53d1\u9001 \u5206\u5305 length = " +(mMtuSize-3)+"; size = "+mSubDatasSize);
            // Only the first chunk is written here; the rest follow from onCharacteristicWrite.
            bleToUartConnector.ʻ(mSubDatas.get(mIndex),null);
            mIndex++;
        }
    }

    /**
     * 不支持mtu模式 后续发包
     */
    private void mtuNoneSend() {
        mSubDatas = splitPackge(mData, 20);
        mSubDatasSize = mSubDatas.size();
        bleToUartConnector.ʻ(mSubDatas.get(mIndex),null);
        mIndex++;
    }

    /**
     * 发送数据
     * @param msg 数据
     * @param callback 回调
     */
    public void send(byte[] msg, OnBufferCompleteCallback callback){
        // These early exits call the callback directly, without going through the Handler, and
        // leave the previous request's state untouched.
        if(!application.getLiteBluetooth().ʽ()){
            callback.onFailure(ERROR_CODE.BT_BROKEN);
            callback.onFinish();
            return;
        }
        if(null==msg){
            callback.onFailure(ERROR_CODE.DATA_EMPTY);
            callback.onFinish();
            return;
        }
        mData = msg;
        mIndex=0;
        mSubDatasSize = 0;
        mSubDatas = null;
        mCallback = callback;
        // The timeout is re-armed before any write, so a timeout still pending from an earlier
        // request cannot fire for this one.
        mHandler.removeMessages(HANDLER_MSG_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, mTimeOutMillis);//延时超时提醒
        isExecute = false;
        application.getLiteBluetooth().ʻ(getBleCharactCallback());
        if(bleToUartConnector==null||uartToBleConnector==null){
            initConnector();
        }
        // Up to 20 bytes fit in one write without negotiation, so no chunking or MTU request is
        // needed.
        if(msg.length<=20){
            //直接发送字节数组
            BuglyLog.e(TAG,"\u76f4\u63a5\u53d1\u9001");
            bleToUartConnector.ʻ(msg,null);
        }else if(mMtuSize>23&&Build.VERSION.SDK_INT >= 21){
            //可以进行mtu 协商 因为大于23，最小可用传输单元
            if(hasRequestMtu){
                //已经协商过了，直接发
                mtuSuccessSend();
            }else{
                //没有协商过
                BuglyLog.e(TAG,"\u53d1\u8d77mtu\u6a21\u5f0f\u534f\u5546");
                // The negotiated size arrives in onMtuChanged, which then sends the stored
                // request.
                application.getLiteBluetooth().ˉ().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                application.getLiteBluetooth().ˉ().requestMtu(mMtuSize);
            }
        }else {
            //分包发送
            BuglyLog.e(TAG,"\u5206\u5305\u53d1\u9001");
            mtuNoneSend();
        }
    }

    /**
     * 初始化连接器
     */
    private void initConnector() {
        // Builds two connector objects with the same timeout. Per the field comments, one handles
        // the characteristic that is written to and the other the one that receives data.
        bleToUartConnector = application.getLiteBluetooth().ʻ();
        bleToUartConnector.ʻ(mTimeOutMillis);

        uartToBleConnector = application.getLiteBluetooth().ʻ();
        uartToBleConnector.ʻ(mTimeOutMillis);

        uartToBleConnector.ʻ("00000000-0000-1000-8000-00805f9b34fb", "00000022-0000-1000-8000-00805f9b34fb",
                null);
        bleToUartConnector.ʻ("00000000-0000-1000-8000-00805f9b34fb", "00000011-0000-1000-8000-00805f9b34fb",
                null);

        uartToBleConnector.ʻ(null);
    }

    /**
     * 分批字节发送
     * @param data
     * @param msgLength
     * @return
     */
    public static ArrayList<byte[]> splitPackge(byte[] data, int msgLength) {
        ArrayList<byte[]> result = new ArrayList<byte[]>();

        int length = data.length;
        // Rounds up: 45 bytes with msgLength 20 give 3 chunks, and only the last one is shorter,
        // at 5 bytes. Empty data gives an empty list, and a msgLength of 0 throws
        // ArithmeticException.
        int packSize = length % msgLength == 0 ? length / msgLength : length / msgLength + 1;

        for (int i = 0; i < packSize; i++) {
            int subPackLength = i == packSize - 1 && length % msgLength != 0 ? length % msgLength : msgLength;
            byte[] subPack = new byte[subPackLength];
            for (int j = 0; j < subPack.length; j++) {
                subPack[j] = data[i * msgLength + j];
            }
            result.add(subPack);
        }
        return result;
    }

}
