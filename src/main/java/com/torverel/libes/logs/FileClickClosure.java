/*
 * Holds the adapter, the row view and the join point for one file-row tap, and when run hands them
 * to FileListAdapter.clickClosure, always returning null.
 */
package com.torverel.libes.logs;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FileClickClosure extends AroundClosure {
    public FileClickClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        FileListAdapter.clickClosure((FileListAdapter) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
