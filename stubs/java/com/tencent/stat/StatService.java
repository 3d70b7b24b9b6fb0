/*
 * Plain stand-in for Tencent MTA's StatService (the statistics SDK is not served, and its server
 * is not reachable): it keeps nothing and sends nothing; each call is logged.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatService {

    private static final String TAG = "StatService";

    public static void startStatService(Context context, String appKey, String version) throws MtaSDkException {
        if (context == null) {
            throw new MtaSDkException("no context");
        }
        Log.d(TAG, "start " + version);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void trackBeginPage(Context context, String page) {
        Log.d(TAG, "begin " + page);
    }

    public static void trackEndPage(Context context, String page) {
        Log.d(TAG, "end " + page);
    }
}
