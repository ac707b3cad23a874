/*
 * Formats info and error lines the same way as LogcatSdkLogger, with the level, a per-thread
 * timestamp, the thread name, the tag and the method, and passes them to two shared writers.
 * Output needs both debugEnabled and enabled to be true, and the writers must be assigned first.
 */
package com.melbebex.www.jcprintersdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SdkLogger {
    public static boolean enabled;
    public static LogWriter primaryWriter, secondaryWriter;
    public static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<>();
    public static boolean  debugEnabled = false;
    /**
     *  输出一条消息
     */
    public static void logInfo(String tag, String methodName, String message) {
        if (!debugEnabled)return;
        if (!enabled) {
            return;
        }
        // Neither write is guarded, so an exception from the primary writer means the secondary
        // writer gets nothing.
        primaryWriter.write("INFO", formatMessage("INFO",tag, methodName, message));
        secondaryWriter.write("INFO", formatMessage("INFO",tag, methodName, message));
    }

    /**
     * 输出一条错误消息
     */
    public static void logError(String tag, String methodName, String message) {
        if (!debugEnabled) return;
        if (!enabled) {
            return;
        }

        // Each write has its own try, so an IllegalArgumentException from the primary writer still
        // lets the secondary writer log the error.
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

    /**
     * 返回一条日志
     */
    public static String formatMessage(String level,String tag, String methodName, String message) {
        // A null message becomes an empty string instead of failing at trim.
        if (message == null) {
            return "";
        }
        message = message.trim();
        Date date = new Date();
        SimpleDateFormat format = dateFormat.get();
        // The formatter is built once per thread and reused, which keeps SimpleDateFormat from
        // being shared across threads.
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            dateFormat.set(format);
        }
        return "PrintSDK: " + level + ": " + format.format(date) + ": " + Thread.currentThread().getName() + ": " + tag + "#" + methodName + "(): " + message;
    }
}
