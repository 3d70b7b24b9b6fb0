/*
 * Stand-in for litesuits BLE's BleException (not served): what went wrong with a connection.
 */
package com.litesuits.bluetooth.exception;

public class BleException extends Exception {

    public static final int ERROR_CODE_GATT = 101;

    private final int code;

    public BleException(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return getMessage();
    }
}
