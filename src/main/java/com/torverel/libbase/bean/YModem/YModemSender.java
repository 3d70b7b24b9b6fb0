package com.torverel.libbase.bean.YModem;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.conn.LiteBleConnector;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.YmodemCRC;
import com.torverel.libbase.utils.ByteUtils;
import com.tencent.bugly.crashreport.BuglyLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends one file to the device over BLE with YMODEM, the counterpart of the receivers YmodemClient
 * and YmodemByteClient. The device asks with 'C' and gets block 0 (file name NUL size NUL, padded
 * with zeros); after its ACK and the next 'C' come the data blocks (1024 bytes after STX, or 128
 * after SOH for a tail that fits, padded with CTRL-Z), each answered with ACK, or with NAK to have
 * it sent again; then EOT until the device ACKs it, and after one more 'C' an empty block 0, whose
 * ACK ends the transfer. A block is start byte, block number, its complement, data and the
 * CRC-16/XMODEM of the data, high byte first. Packets go to the 0x11 characteristic in pieces that
 * fit the MTU, the next piece once the last write completed; the device's bytes come as
 * notifications of the 0x22 characteristic. CAN from the device, too many NAKs or 5 seconds
 * without an answer end the transfer as failed.
 */
public class YModemSender {
    private String TAG = getClass().getSimpleName();

    private static final byte MODEM_SOH = 0x01;
    private static final byte MODEM_STX = 0x02;
    private static final byte MODEM_EOT = 0x04;
    private static final byte MODEM_ACK = 0x06;
    private static final byte MODEM_NAK = 0x15;
    private static final byte MODEM_CAN = 0x18;
    private static final byte MODEM_C = 0x43;
    private static final byte MODEM_CTRLZ = 0x1A;

    private static final int HANDLER_MSG_RECEIVE = 1;
    private static final int HANDLER_MSG_WRITTEN = 2;
    private static final int HANDLER_MSG_TIMEOUT = 3;

    private static final int TIME_OUT_MILLIS = 5000;
    private static final int MAX_ERRORS = 10;

    /**
     * What the sender waits for: START, DATA_START and END_START a 'C', the others an ACK.
     */
    private enum Stage {START, HEADER, DATA_START, DATA, EOT, END_START, END, DONE}

    private final byte[] data;
    private final String fileName;
    private final MyYModemSenderListener listener;
    private final LiteBluetooth bluetooth;
    private LiteBleConnector writeConnector;

    private Stage stage = Stage.START;
    /**
     * The packet whose answer is awaited; a NAK sends it again.
     */
    private byte[] packet;
    private int blockNumber = 0;
    /**
     * File bytes acknowledged so far, and file bytes in the block on its way.
     */
    private int sentBytes = 0;
    private int blockBytes = 0;
    private int errors = 0;
    private ArrayList<byte[]> pieces = new ArrayList<>();
    private int pieceIndex = 0;

    /**
     * The context is not needed: the transfer runs on BaseApp's Bluetooth link.
     */
    public YModemSender(Context context, byte[] data, String fileName, MyYModemSenderListener listener) {
        this.data = data;
        this.fileName = fileName;
        this.listener = listener;
        bluetooth = BaseApp.getInstance().getBluetooth();
    }

    /**
     * Waits for the device's 'C'. Fails at once when Bluetooth is not connected.
     */
    public void ready() {
        if (!bluetooth.isConnected()) {
            stage = Stage.DONE;
            listener.onFailed("Bluetooth disconnected");
            return;
        }
        writeConnector = bluetooth.newBleConnector();
        writeConnector.withUUIDString("00000000-0000-1000-8000-00805f9b34fb", "00000011-0000-1000-8000-00805f9b34fb", null);
        LiteBleConnector notifyConnector = bluetooth.newBleConnector();
        notifyConnector.withUUIDString("00000000-0000-1000-8000-00805f9b34fb", "00000022-0000-1000-8000-00805f9b34fb", null);
        bluetooth.addGattCallback(gattCallback);
        notifyConnector.enableCharacteristicNotification(null);
        restartTimeout();
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic != null && characteristic.getValue() != null) {
                handler.obtainMessage(HANDLER_MSG_RECEIVE, characteristic.getValue().clone()).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.obtainMessage(HANDLER_MSG_WRITTEN, characteristic.getValue()).sendToTarget();
        }
    };

    /**
     * All transfer state is touched on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_RECEIVE:
                    for (byte b : (byte[]) msg.obj) {
                        receive(b);
                    }
                    break;
                case HANDLER_MSG_WRITTEN:
                    // Only the completion of the piece just written moves on to the next one.
                    if (stage != Stage.DONE && pieceIndex > 0 && Arrays.equals((byte[]) msg.obj, pieces.get(pieceIndex - 1))) {
                        writeNextPiece();
                    }
                    break;
                case HANDLER_MSG_TIMEOUT:
                    fail("timeout");
                    break;
            }
        }
    };

    private void receive(byte b) {
        if (stage == Stage.DONE) {
            return;
        }
        restartTimeout();
        switch (b) {
            case MODEM_C:
                if (stage == Stage.START) {
                    stage = Stage.HEADER;
                    byte[] header = (fileName + "\0" + data.length + "\0").getBytes(StandardCharsets.UTF_8);
                    send(block(MODEM_SOH, 0, header, (byte) 0));
                } else if (stage == Stage.DATA_START) {
                    sendNextBlock();
                } else if (stage == Stage.END_START) {
                    stage = Stage.END;
                    send(block(MODEM_SOH, 0, new byte[0], (byte) 0));
                }
                break;
            case MODEM_ACK:
                errors = 0;
                if (stage == Stage.HEADER) {
                    stage = Stage.DATA_START;
                } else if (stage == Stage.DATA) {
                    sentBytes += blockBytes;
                    listener.onProgress(sentBytes, data.length);
                    sendNextBlock();
                } else if (stage == Stage.EOT) {
                    stage = Stage.END_START;
                } else if (stage == Stage.END) {
                    finish();
                    listener.onSuccess();
                }
                break;
            case MODEM_NAK:
                // The packet goes again; receivers commonly answer the first EOT this way.
                if (packet == null) {
                    break;
                }
                if (++errors > MAX_ERRORS) {
                    fail("too many errors");
                } else {
                    send(packet);
                }
                break;
            case MODEM_CAN:
                fail("cancelled by the device");
                break;
        }
    }

    private void sendNextBlock() {
        int remaining = data.length - sentBytes;
        if (remaining <= 0) {
            stage = Stage.EOT;
            send(new byte[]{MODEM_EOT});
            return;
        }
        byte start = remaining > 128 ? MODEM_STX : MODEM_SOH;
        blockBytes = Math.min(remaining, start == MODEM_STX ? 1024 : 128);
        blockNumber++;
        stage = Stage.DATA;
        send(block(start, blockNumber, Arrays.copyOfRange(data, sentBytes, sentBytes + blockBytes), MODEM_CTRLZ));
    }

    /**
     * The payload padded to 128 bytes after SOH or 1024 after STX, with the header and the CRC.
     */
    private static byte[] block(byte start, int number, byte[] payload, byte padding) {
        byte[] body = new byte[start == MODEM_STX ? 1024 : 128];
        Arrays.fill(body, padding);
        System.arraycopy(payload, 0, body, 0, payload.length);
        return ByteUtils.concat(new byte[]{start, (byte) number, (byte) ~number}, new YmodemCRC(body).getSourceWithCRC());
    }

    private void send(byte[] bytes) {
        packet = bytes;
        // Pieces are sized like ModbusClient's: the MTU less 3 bytes, or 20 before an MTU is agreed.
        int mtu = BaseApp.getInstance().getMtu();
        pieces = ModbusClient.splitPackge(bytes, mtu > 23 ? mtu - 3 : 20);
        pieceIndex = 0;
        BuglyLog.e(TAG, "send " + bytes.length + " bytes in " + pieces.size() + " pieces");
        restartTimeout();
        writeNextPiece();
    }

    private void writeNextPiece() {
        if (pieceIndex < pieces.size()) {
            writeConnector.writeCharacteristic(pieces.get(pieceIndex++), null);
        }
    }

    private void restartTimeout() {
        handler.removeMessages(HANDLER_MSG_TIMEOUT);
        handler.sendEmptyMessageDelayed(HANDLER_MSG_TIMEOUT, TIME_OUT_MILLIS);
    }

    private void finish() {
        stage = Stage.DONE;
        handler.removeMessages(HANDLER_MSG_TIMEOUT);
        bluetooth.removeGattCallback(gattCallback);
    }

    private void fail(String error) {
        BuglyLog.e(TAG, "failed: " + error);
        writeConnector.writeCharacteristic(new byte[]{MODEM_CAN, MODEM_CAN}, null);
        finish();
        listener.onFailed(error);
    }
}
