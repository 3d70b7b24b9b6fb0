/*
 * Stand-in for litesuits BLE's DefaultBleExceptionHandler (not served): tells the user, in a
 * toast on the main thread, what went wrong with the connection.
 */
package com.litesuits.bluetooth.exception.hanlder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.litesuits.bluetooth.exception.BleException;

public class DefaultBleExceptionHandler {

    private final Context context;

    public DefaultBleExceptionHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void handleException(final BleException exception) {
        Log.e("BleException", exception.getCode() + ": " + exception.getDescription());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, exception.getDescription(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
