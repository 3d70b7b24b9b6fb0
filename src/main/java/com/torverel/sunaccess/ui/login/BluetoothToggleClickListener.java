/*
 * Routes a tap on the start screen's Bluetooth switch through
 * FastClickFilterAspect.filterFastClick. The wrapped BluetoothToggleClickClosure calls
 * handleBluetoothToggle, which asks SplashActivity to enable Bluetooth.
 */
package com.torverel.sunaccess.ui.login;

import android.view.View;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The Bluetooth switch of the start screen (SplashActivity$3): asks the user to turn Bluetooth on.
 */
class BluetoothToggleClickListener implements View.OnClickListener {

    /**
     * Created once in the static block and reused to build a join point for each click.
     */
    private static JoinPoint.StaticPart joinPoint = null;
    /**
     * The activity whose enableBluetooth runs on a click.
     */
    final SplashActivity activity;

    static {
        Factory factory = new Factory("SplashActivity.java", BluetoothToggleClickListener.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.sunaccess.ui.login.BluetoothToggleClickListener", "android.view.View", "v", "", "void"), 0);
    }

    BluetoothToggleClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        JoinPoint clickJoinPoint = Factory.makeJP(joinPoint, this, this, v);
        // The order must be listener, view, join point, matching the casts in
        // BluetoothToggleClickClosure.run.
        Object[] state = {this, v, clickJoinPoint};
        FastClickFilterAspect.getInstance().filterFastClick(new BluetoothToggleClickClosure(state).linkClosureAndJoinPoint(69648));
    }

    static final void handleBluetoothToggle(BluetoothToggleClickListener listener, View v, JoinPoint joinPoint) {
        listener.activity.enableBluetooth();
    }
}
