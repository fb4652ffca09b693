/*
 * Wraps android.util.Log so that d and e write only while the shared static debug flag is true.
 */
package cn.dradaria.upgrade.util;

import android.util.Log;

/**
 * Logging that only writes while the SDK's debug switch is on.
 */
public class Ulog {
    public static boolean debug = false;

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }
}
