/*
 * Static front for the app-wide FileLogger. init fetches the logger from MyApplication, and
 * logEvent forwards messages to it. Before init runs, or when the application context is not a
 * MyApplication, messages are silently dropped.
 */
package com.fendanix.clikto.utilities;

import android.content.Context;

import com.fendanix.clikto.MyApplication;

public class LogUtils {
    private static FileLogger fileLogger;

    public static void init(Context context) {
        if (context.getApplicationContext() instanceof MyApplication) {
            fileLogger = ((MyApplication) context.getApplicationContext()).getFileLogger();
        }
    }

    /**
     * Takes (tag, level, message) and reorders them into FileLogger.log's (level, tag, msg).
     */
    public static void logEvent(String tag, int level, String message) {
        if (fileLogger != null) {
            fileLogger.log(level, tag, message);
        }
    }
}
