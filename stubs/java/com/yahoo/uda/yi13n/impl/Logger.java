// Stand-in for the event-logging SDK (not served): its log.
package com.yahoo.uda.yi13n.impl;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
