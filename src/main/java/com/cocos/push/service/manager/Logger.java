/*
 * Static logging front end that sends every level to logcat under one tag and, for most levels, to
 * a file through a lazily created LogFileWriter. The debug flag controls logcat output for debug,
 * verbose and error, and controls file output only for debug.
 */
package com.cocos.push.service.manager;

import android.util.Log;

/**
 * 日志输出器
 */
public final class Logger {

    /** 记录日志的文件写入句柄 */
    private static LogFileWriter logWriter;

    /** 是否开启了调试模式 */
    private static boolean debugEnabled = false;

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    /**
     * 输出信息和写入日志（无论DEBUG标志是否开启）
     *
     * @param msg
     */
    public static void info(final String msg) {
        // info goes to both logcat and the file regardless of the debug flag.
        Log.i("CocosPush", msg);
        writeToFile(msg);
    }

    /**
     * 输出调试和写入日志
     *
     * @param msg
     */
    public static void debug(final String msg) {
        if (debugEnabled) {
            Log.d("CocosPush", msg);
            writeToFile(msg);
        }
    }

    /**
     * 输出详细调试信息（仅调试模式）
     *
     * @param msg
     */
    public static void verbose(final String msg) {
        if (debugEnabled) {
            // verbose never writes to the file.
            Log.v("CocosPush", msg);
        }
    }

    /**
     * 输出警告和写入日志
     *
     * @param msg
     */
    public static void warn(final String msg) {
        Log.w("CocosPush", msg);
        writeToFile(msg);
    }

    /**
     * 输出错误和写入日志
     * @param msg
     */
    public static void error(final String msg) {
        // error writes to logcat only in debug mode but always writes to the file.
        if (debugEnabled) {
            Log.e("CocosPush", msg);
        }
        writeToFile(msg);
    }

    /**
     * 仅仅写入日志
     *
     * @param msg
     */
    public static void logToFile(final String msg) {
        writeToFile(msg);
    }

    /**
     * 写信息到日志文件
     *
     * @param msg 普通调试信息
     */
    private static void writeToFile(final String msg) {
        // 日志记录器实例化
        if (logWriter == null) {
            // Created on first use, or again after a failed write cleared it.
            logWriter = new LogFileWriter("/pushCache/push/log/");
        }
        // 记录日志
        try {
            // Any exception drops the writer so the next call builds a new one; the message that
            // failed is lost.
            logWriter.write(msg);
        } catch (Exception e) {
            // 异常时置空，下次重建实例
            logWriter = null;
        }
    }
}
