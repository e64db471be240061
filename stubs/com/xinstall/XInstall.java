/*
 * Stand-in for the XInstall attribution SDK (outside service, plain stand-in): it only records that
 * it was initialised.
 */
package com.xinstall;

import android.content.Context;
import android.util.Log;

public final class XInstall {
    private static Context context;
    private static boolean debug;

    private XInstall() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        Log.i("XInstall", "init " + context.getPackageName());
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
