package com.torverel.libbase.bean.YModem;

/**
 * Progress and end of a YModemSender transfer, called on the main thread.
 */
public interface MyYModemSenderListener {

    /**
     * currentSize of the totalSize file bytes have been acknowledged by the device.
     */
    void onProgress(int currentSize, int totalSize);

    void onSuccess();

    void onFailed(String error);
}
