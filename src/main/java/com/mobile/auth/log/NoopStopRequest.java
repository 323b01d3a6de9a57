/*
 * Keeps a static enabled flag together with a call counter and the time of the last call. Every
 * entry point ends in recordLog, which increments logCount and stamps lastLogTime. The gated
 * variants check enabled first, while logAlways does not. Every method hands any Throwable to
 * ExceptionProcessor rather than throwing it.
 */
package com.mobile.auth.log;

import com.mobile.auth.gatewayauth.ExceptionProcessor;

/**
 * 日志开关与写入计数；记录本身只更新计数和时间，不落盘。
 */
public final class NoopStopRequest {

    private static boolean enabled;
    private static long lastLogTime;
    private static int logCount;
    private static int level = 2;

    public static void setEnabled(boolean val) {
        try {
            enabled = val;
        } catch (Throwable e) {
            ExceptionProcessor.processException(e);
        }
    }

    /**
     * Only the count is cleared; lastLogTime keeps the time of the last recorded call.
     */
    public static void resetCount() {
        try {
            logCount = 0;
        } catch (Throwable e) {
            ExceptionProcessor.processException(e);
        }
    }

    public static void prepare() {
    }

    public static void printLine(String message) {
        try {
            // Adds a newline on each side, so "abc" is recorded as "\nabc\n"; it still counts as
            // one entry.
            recordLog("\n" + message + "\n");
        } catch (Throwable e) {
            ExceptionProcessor.processException(e);
        }
    }

    public static void recordLog(String message) {
        try {
            logCount++;
            System.currentTimeMillis();
            System.currentTimeMillis();
            lastLogTime = System.currentTimeMillis();
        } catch (Throwable e) {
            ExceptionProcessor.processException(e);
        }
    }

    public static void logIfEnabled(String message) {
        try {
            // enabled starts as false, so until setEnabled(true) is called these gated calls
            // change neither the count nor the time.
            if (!enabled) {
                return;
            }
            prepare();
            recordLog(message);
        } catch (Throwable e) {
            ExceptionProcessor.processException(e);
        }
    }

    public static void logWhenEnabled(String message) {
        try {
            if (!enabled) {
                return;
            }
            prepare();
            recordLog(message);
        } catch (Throwable e) {
            ExceptionProcessor.processException(e);
        }
    }

    public static void logAlways(String message) {
        try {
            // Ignores the flag and counts even while logging is disabled.
            prepare();
            recordLog(message);
        } catch (Throwable e) {
            ExceptionProcessor.processException(e);
        }
    }
}
