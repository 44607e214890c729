package com.calvoro.driver.iambob.exceptions;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records an uncaught exception in the ExceptionLog file, then hands it to the handler that was
 * the default before the app set its own, which decides what happens to the process. Screens set
 * a new instance in each onCreate, so an earlier instance found as the default is skipped over:
 * a crash is recorded once and reaches the platform's handler.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private final String packageName;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public UnCaughtException(Context context) {
        this.packageName = context == null ? "" : context.getPackageName();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof UnCaughtException) {
            current = ((UnCaughtException) current).previousHandler;
        }
        this.previousHandler = current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StackTraceElement[] trace = throwable.getStackTrace();
            String place = trace != null && trace.length > 0 ? trace[0].toString() : "unknown place";
            StringWriter stack = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stack));
            ExceptionLog.append("Crash in " + packageName + " on thread \"" + thread.getName() + "\" at " + place
                    + ": " + throwable + "\n" + stack.toString().trim());
        } catch (Throwable ignored) {
            // Recording must never hide the crash from the handler below.
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            System.err.println("Exception in thread \"" + thread.getName() + "\"");
            throwable.printStackTrace();
        }
    }
}
