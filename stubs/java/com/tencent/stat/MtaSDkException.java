/*
 * Plain stand-in for Tencent MTA's MtaSDkException (the statistics SDK is not served).
 */
package com.tencent.stat;

public class MtaSDkException extends Exception {

    public MtaSDkException(String message) {
        super(message);
    }
}
