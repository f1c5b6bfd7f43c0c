/*
 * Writes leveled log lines to logcat and appends them to app_log.txt in the app's external files
 * directory. The level filter ranks severity so that DEBUG counts as the lowest level even though
 * its constant is the largest, so the default DEBUG threshold lets every message through. Each
 * call opens the file, appends one line and closes it.
 */
package com.fendanix.clikto.utilities;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    private final File logFile;
    /**
     * The threshold: messages whose severity ranks below this level's severity are dropped.
     */
    private int logLevel;

    /**
     * Severity order is DEBUG (ranked 0 by severity), then INFO 1, WARNING 2 and ERROR 3.
     */
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int DEBUG = 4;

    public FileLogger(Context context) {
        this.logLevel = DEBUG;
        logFile = new File(context.getExternalFilesDir(null), "app_log.txt");
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void log(int logLevel, String tag, String msg) {
        // A message passes when it is at least as severe as the set level.
        if (severity(logLevel) < severity(this.logLevel)) {
            return;
        }

        String level;
        switch (logLevel) {
            case INFO:
                level = "INFO";
                break;
            case WARNING:
                level = "WARNING";
                break;
            case ERROR:
                level = "ERROR";
                break;
            case DEBUG:
                level = "DEBUG";
                break;
            default:
                level = "UNKNOWN";
                break;
        }

        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe to share.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        // Each line reads "[timestamp] [LEVEL] tag: message" and ends with the platform line
        // separator.
        String logMessage = String.format("[%s] [%s] %s: %s%n", timestamp, level, tag, msg);

        switch (logLevel) {
            case INFO:
                Log.i(tag, msg);
                break;
            case WARNING:
                Log.w(tag, msg);
                break;
            case ERROR:
                Log.e(tag, msg);
                break;
            case DEBUG:
                Log.d(tag, msg);
                break;
            default:
                Log.v(tag, msg);
                break;
        }

        // Append mode creates the file if it is missing and keeps earlier lines. If the write
        // fails, the error goes only to logcat and the line is lost from the file.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.append(logMessage);
        } catch (IOException e) {
            Log.e("FileLogger", "Error writing to log file", e);
        }
    }

    /** DEBUG is the least severe level, though its number is the highest. */
    private static int severity(int logLevel) {
        return logLevel == DEBUG ? 0 : logLevel;
    }
}
