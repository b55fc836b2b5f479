/*
 * Forwards every call straight to android.util.Log with the caller's tag, message and, in the
 * three-argument forms, throwable. No filtering, formatting or level switch happens here, so what
 * appears depends only on Log itself.
 */
package cn.jiguang.log;

import android.util.Log;

/**
 * The library's one logger, over android.util.Log. The other names the sources use for it
 * (d/i/w/e/v, debug/info/..., the Internal and HTTP forms) write at the level the name says.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Verbose level: v, verbose, trace and logDetail make the same Log.v call.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logDetail(String tag, String msg) {
        Log.v(tag, msg);
    }

    /**
     * Debug level: d, debug, debugInternal and log all write through Log.d. The form with a
     * Throwable also writes its stack trace.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void debugInternal(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Info level: i, info, infoInternal, notice and logNotice all use Log.i. The infoInternal form
     * always takes a throwable.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public static void infoInternal(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public static void notice(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logNotice(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Warning level: w, warn, warnInternal, warnAlways and logWarning all use Log.w. warnAlways is
     * an ordinary warning and bypasses nothing.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void warnInternal(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warnAlways(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Error level: e, error, errorInternal, logError, logThrowable, critical, severe and fatal all
     * use Log.e. None of them stops the program or uses Log.wtf, so fatal and critical only log at
     * error level.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void errorInternal(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void logThrowable(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void critical(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void severe(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void fatal(String tag, String msg) {
        Log.e(tag, msg);
    }
}
