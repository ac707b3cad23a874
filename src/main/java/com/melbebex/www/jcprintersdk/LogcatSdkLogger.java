/*
 * Formats log lines that carry the level, a timestamp, the thread name, the tag and the method. It
 * passes each line to two shared LogWriter fields. Nothing is written unless both debugEnabled and
 * enabled are true. Both writers must be set by then, because they are used without a null check.
 */
package com.melbebex.www.jcprintersdk;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogcatSdkLogger {
    public static boolean enabled;
    public static LogWriter primaryWriter, secondaryWriter;
    /**
     * SimpleDateFormat is not thread safe, so each thread keeps its own copy, created on first use
     * in formatMessage.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<>();
    public static boolean  debugEnabled = false;

    /**
     * Info goes to the primary writer first and then the secondary one. Unlike debug and error, it
     * catches no exception, so a failing primary writer stops the secondary write.
     */
    public static void logInfo(String tag, String methodName, String message) {
        if (!debugEnabled)return;
        if (!enabled) {
            return;
        }
        primaryWriter.write("INFO", formatMessage("INFO",tag, methodName, message));
        secondaryWriter.write("INFO", formatMessage("INFO",tag, methodName, message));
    }

    /**
     * Debug goes to the secondary writer first. An IllegalArgumentException from either writer is
     * swallowed, so the other writer still gets the line.
     */
    public static void logDebug(String tag, String methodName, String message) {
        if (!debugEnabled)return;
        if (!enabled) {
            return;
        }
        try {
            secondaryWriter.write("DEBUG", formatMessage("DEBUG",tag, methodName, message) );
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
        try {
            primaryWriter.write("DEBUG", formatMessage("DEBUG",tag, methodName, message));
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    /**
     * Error goes to the primary writer and then the secondary one. An IllegalArgumentException
     * from one writer does not stop the other.
     */
    public static void logError(String tag, String methodName, String message) {
        if (!debugEnabled) return;
        if (!enabled) {
            return;
        }

        try {
            primaryWriter.write("ERROR", formatMessage("ERROR",tag, methodName, message));

        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
        try {
            secondaryWriter.write("ERROR", formatMessage("ERROR",tag, methodName, message) );
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    public static String formatMessage(String level,String tag, String methodName, String message) {
        // A null message gives an empty string, and the writers still receive it.
        if (message == null) {
            return "";
        }
        message = message.trim();
        Date date = new Date();
        SimpleDateFormat format = dateFormat.get();
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            dateFormat.set(format);
        }
        // The result reads PrintSDK, the level, a timestamp with milliseconds, the thread name,
        // then tag#method(): and the trimmed message.
        return "PrintSDK: " + level + ": " + format.format(date) + ": " + Thread.currentThread().getName() + ": " + tag + "#" + methodName + "(): " + message;
    }


    /**
     * A helper method that will log an {@link Exception}'s stack trace if enabled.
     *
     * @param tag the tag
     * @param methodName the method name
     * @param e the exception
     */
    public static void logException(String tag, String methodName, Exception e) {
        // Only enabled is checked here, but logError also needs debugEnabled before it writes the
        // stack trace.
        if (enabled)
            logError(tag, methodName, Log.getStackTraceString(e));
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
