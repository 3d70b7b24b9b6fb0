/*
 * Wraps android.util.Log behind one compile-time switch: each public method checks isPrint and
 * then either forwards to the matching Log call and returns its result, or returns -1 without
 * logging. The varargs overloads first join their arguments into one string. Overloads with no tag
 * argument use defaultTag, which setTag replaces.
 */
package com.litesuits.bluetooth.log;

import android.util.Log;

/**
 * 打印日志
 *
 */
public final class BleLog{
    private BleLog() {
    }

    /**
     * A compile-time constant set to false, so every method currently skips logging and returns
     * -1.
     */
    public static final boolean isPrint = false;

    /**
     * Shared tag for the overloads that take no tag; setTag changes it for all later calls.
     */
    private static String defaultTag = "Log";

    public static void setTag(String tag){
        defaultTag = tag;
    }

    /**
     * Concatenates each argument's toString in order with no separator, e.g. ("rssi=", -60) gives
     * "rssi=-60". A null or empty array gives "", and a null element makes toString throw
     * NullPointerException.
     */
    private static String getLogMessage(Object... messages){
        String logMessages;
        if (messages == null || messages.length <= 0) {
            logMessages = "";
        } else {
            StringBuilder msgBuilder = new StringBuilder();
            for (Object msg : messages) {
                if (messages != null) {
                    msgBuilder.append(msg.toString());
                }
            }

            logMessages = msgBuilder.toString();
        }

        return logMessages;
    }

    /**
     * Takes the message first and the tag second. When both arguments are Strings, Java picks
     * v(String tag, String msg) instead, so the first String becomes the tag.
     */
    public static int v(Object  msg, String tag){
        if(isPrint){
            return Log.v(tag, msg.toString());
        }
        return -1;
    }

    public static int v(String tag, String msg){
        if(isPrint){
            return Log.v(tag, msg);
        }
        return -1;
    }

    public static int v(String tag, String msg, Throwable tr){
        if(isPrint){
            return Log.v(tag, msg, tr);
        }
        return -1;
    }

    /**
     * Overload resolution reaches this only when no fixed-arity overload fits, e.g. v("T", 5) or
     * v("T", "a", "b").
     */
    public static int v(String tag, Object... messages){
        if(isPrint){
            String logMessages = getLogMessage(messages);
            return Log.v(tag, logMessages, null);
        }
        return -1;
    }

    public static int i(Object  msg, String tag){
        if(isPrint){
            return Log.i(tag, msg.toString());
        }
        return -1;
    }
    /**
     * A String argument binds to i(String tag) instead; both log under defaultTag.
     */
    public static int i(Object  msg){
        if(isPrint){
            return Log.i(defaultTag, msg.toString());
        }
        return -1;
    }

    public static int i(String tag, String msg){
        if(isPrint){
            return Log.i(tag, msg);
        }
        return -1;
    }

    public static int i(String tag, String msg, Throwable tr){
        if(isPrint){
            return Log.i(tag, msg, tr);
        }
        return -1;
    }

    /**
     * The argument is logged as the message under defaultTag, at verbose level through Log.v.
     */
    public static int i(String tag){
        if(isPrint){
            return Log.v(defaultTag, tag);
        }
        return -1;
    }

    public static int i(String tag, Object... messages){
        if(isPrint){
            String logMessages = getLogMessage(messages);
            return Log.i(tag, logMessages, null);
        }
        return -1;
    }

    public static int d(Object  msg, String tag){
        if(isPrint){
            return Log.d(tag, msg.toString());
        }
        return -1;
    }

    public static int d(String tag, String msg){
        if(isPrint){
            return Log.d(tag, msg);
        }
        return -1;
    }

    public static int d(String tag, String msg, Throwable tr){
        if(isPrint){
            return Log.d(tag, msg, tr);
        }
        return -1;
    }

    public static int d(String tag, Object... messages){
        if(isPrint){
            String logMessages = getLogMessage(messages);
            return Log.d(tag, logMessages, null);
        }
        return -1;
    }

    public static int w(Object  msg, String tag){
        if(isPrint){
            return Log.w(tag, msg.toString());
        }
        return -1;
    }

    public static int w(String tag, String msg){
        if(isPrint){
            return Log.w(tag, msg);
        }
        return -1;
    }

    public static int w(String tag, String msg, Throwable tr){
        if(isPrint){
            return Log.w(tag, msg, tr);
        }
        return -1;
    }

    public static int w(String tag, Object... messages){
        if(isPrint){
            String logMessages = getLogMessage(messages);
            return Log.w(tag, logMessages, null);
        }
        return -1;
    }

    public static int e(Object  msg, String tag){
        if(isPrint){
            return Log.e(tag, msg.toString());
        }
        return -1;
    }

    public static int e(String tag, String msg){
        if(isPrint){
            return Log.e(tag, msg);
        }
        return -1;
    }

    public static int e(String tag, String msg, Throwable tr){
        if(isPrint){
            return Log.e(tag, msg, tr);
        }
        return -1;
    }

    public static int e(String tag, Object... messages){
        if(isPrint){
            String logMessages = getLogMessage(messages);
            return Log.e(tag, logMessages, null);
        }
        return -1;
    }
}
