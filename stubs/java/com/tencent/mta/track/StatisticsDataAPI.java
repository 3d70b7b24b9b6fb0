/*
 * Plain stand-in for Tencent MTA's StatisticsDataAPI (the visual tracking SDK is not served): it
 * tracks nothing.
 */
package com.tencent.mta.track;

import android.content.Context;

public class StatisticsDataAPI {

    private static StatisticsDataAPI instance;

    private StatisticsDataAPI() {
    }

    public static StatisticsDataAPI instance(Context context, DebugMode debugMode) {
        if (instance == null) {
            instance = new StatisticsDataAPI();
        }
        return instance;
    }
}
