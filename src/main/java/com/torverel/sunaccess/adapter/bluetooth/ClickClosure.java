/*
 * Runs BluetoothListAdapter.handleClick with the adapter, view and join point stored by onClick.
 */
package com.torverel.sunaccess.adapter.bluetooth;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ClickClosure extends AroundClosure {

    public ClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] params) {
        // Relies on onClick's state order: adapter, view, join point; params is ignored.
        BluetoothListAdapter.handleClick((BluetoothListAdapter) this.state[0], (View) this.state[1], (JoinPoint) this.state[2]);
        return null;
    }
}
