package com.brivarex.android.jdxb;

import P6.j_2;

import l7.o_2;
import l7.p_2;

/**
 * Forwards callbacks to MainActivity.
 */
public final class MainActivityCallbacks implements p_2, c.b_2 {
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void l(j_2 result, o_2 call) {
        MainActivity.dispatchMethodCall(activity, call, result);
    }

    @Override
    public void c(Object value) {
        MainActivity.onVpnPermissionResult(activity, (c.a_2) value);
    }
}
