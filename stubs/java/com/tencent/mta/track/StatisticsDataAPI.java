/*
 * Plain stand-in for Tencent MTA's StatisticsDataAPI (the visual tracking SDK is not served): it
 * keeps the debug mode and tracks nothing.
 */
package com.tencent.mta.track;

import android.content.Context;

public class StatisticsDataAPI {

    private static StatisticsDataAPI instance;
    private final DebugMode debugMode;

    private StatisticsDataAPI(DebugMode debugMode) {
        this.debugMode = debugMode;
    }

    public static StatisticsDataAPI instance(Context context, DebugMode debugMode) {
        if (instance == null) {
            instance = new StatisticsDataAPI(debugMode);
        }
        return instance;
    }

    public DebugMode getDebugMode() {
        return debugMode;
    }
}
