/*
 * Plain stand-in for Tencent MTA's DebugMode (the visual tracking SDK is not served).
 */
package com.tencent.mta.track;

public enum DebugMode {
    DEBUG_AND_TRACK, DEBUG_OFF
}
