package com.calvoro.driver.iambob.exceptions;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to a log file in the root of external storage. Writing never fails
 * the caller: a missing card, a refused permission or any IO error only loses the line.
 */
public class ExceptionLog {

    private static final String TAG = ExceptionLog.class.getSimpleName();

    static final String LOG_FILE_NAME = "driver_app_exception_log.txt";

    /**
     * Records the place that called this (class, method, file and line), taken from the stack.
     */
    public static void logWrite() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        String place = trace.length > 1 ? trace[1].toString() : "unknown place";
        append("Logged at " + place);
    }

    /**
     * Writes the time stamp, the text and a line end; also sent to the platform log.
     */
    static synchronized void append(String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + text;
        Log.w(TAG, line);
        FileWriter writer = null;
        try {
            File dir = Environment.getExternalStorageDirectory();
            if (dir == null) {
                return;
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            writer = new FileWriter(new File(dir, LOG_FILE_NAME), true);
            writer.append(line).append("\n");
            writer.flush();
        } catch (Exception e) {
            // Swallowed: logging must not break the code that logs.
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                    // nothing more to do
                }
            }
        }
    }
}
