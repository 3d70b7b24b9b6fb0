/*
 * Carries one history-row click through the click-filter aspect. The constructor's array becomes
 * the state, and run forwards it to HistoryListAdapter.handleClick.
 */
package com.torverel.libpv.adapter.list;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HistoryClickClosure extends AroundClosure {

    public HistoryClickClosure(Object args[]){
        super(args);
    }

    @Override
    public Object run(Object args[]){
        // The arguments passed to run are ignored. The state holds the adapter, the view and the
        // join point at indexes 0 to 2, in the order HistoryListAdapter.onClick builds them.
        Object threadState[] = super.state;
        HistoryListAdapter.handleClick((HistoryListAdapter)threadState[0], (View)threadState[1], (JoinPoint)threadState[2]);
        return null;
    }
}
