/*
 * Gates logcat output behind two process-wide flags, so logging calls can stay in the code and be
 * switched on at runtime. configure sets both flags. The plain d/e/i/w methods log when
 * verboseEnabled alone is true, while the debug-prefixed ones need both flags. Each method builds
 * its LogMessage only after the flag check passes, then passes the text to logInternal, which
 * picks the android.util.Log call for the level.
 */
package com.uxcam.screenaction.log

import android.util.Log

/**
 * Configurable verbose logger.
 *
 * Usage:
 *   Verbose.d(message, LogTag.SESSION)
 *   Verbose.e(message, LogTag.SESSION_UPLOAD)
 *
 * To enable debug logging:
 *   Verbose.configure(verboseEnabled = true, debugEnabled = true)
 *
 * To enable standard verbose logging (less noisy):
 *   Verbose.configure(verboseEnabled = true)
 */
class Verbose {
    companion object {
        @JvmField
        @Volatile
        var verboseEnabled: Boolean = false

        /**
         * Has no effect on its own: the debug methods check both flags, so debugEnabled=true with
         * verboseEnabled=false still logs nothing.
         */
        @JvmField
        @Volatile
        var debugEnabled: Boolean = false

        /**
         * Configure the logging level.
         *
         * @param verboseEnabled Enable the verbose logging (standard).
         * @param debugEnabled Enable the debug logging.
         */
        @JvmStatic
        fun configure(verboseEnabled: Boolean, debugEnabled: Boolean = false) {
            // The two writes are separate, so a thread logging at the same time may see the new
            // verbose value with the old debug value. Omitting debugEnabled resets it to false
            // rather than keeping its current value.
            this.verboseEnabled = verboseEnabled
            this.debugEnabled = debugEnabled
        }

        @JvmStatic
        @JvmOverloads
        fun d(message: LogMessage, logTag: LogTag = LogTag.DEFAULT) {
            // Because the check comes before message.build(), a disabled logger never formats the
            // message. Any Exception from build or Log is printed with printStackTrace and
            // swallowed, so a logging failure does not reach the caller.
            if (verboseEnabled) try {
                logInternal(message.build(), LogLevel.DEBUG, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun debugD(message: LogMessage, logTag: LogTag = LogTag.DEFAULT) {
            // Example: after configure(true), debugEnabled is false, so this call does nothing,
            // while d with the same message logs at DEBUG.
            if (verboseEnabled && debugEnabled) try {
                logInternal(message.build(), LogLevel.DEBUG, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun debugE(message: LogMessage, logTag: LogTag = LogTag.DEFAULT) {
            if (verboseEnabled && debugEnabled) try {
                logInternal(message.build(), LogLevel.ERROR, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun debugI(message: LogMessage, logTag: LogTag = LogTag.DEFAULT) {
            if (verboseEnabled && debugEnabled) try {
                logInternal(message.build(), LogLevel.INFO, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun debugV(message: LogMessage, logTag: LogTag = LogTag.DEFAULT) {
            // Only debugV writes at VERBOSE priority; the plain set has no verbose-level method.
            if (verboseEnabled && debugEnabled) try {
                logInternal(message.build(), LogLevel.VERBOSE, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun debugW(message: LogMessage, logTag: LogTag = LogTag.DEFAULT) {
            if (verboseEnabled && debugEnabled) try {
                logInternal(message.build(), LogLevel.WARNING, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun e(message: LogMessage, logTag: LogTag = LogTag.DEFAULT) {
            if (verboseEnabled) try {
                logInternal(message.build(), LogLevel.ERROR, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun i(message: LogMessage, logTag: LogTag = LogTag.DEFAULT) {
            if (verboseEnabled) try {
                logInternal(message.build(), LogLevel.INFO, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun w(message: LogMessage, logTag: LogTag = LogTag.DEFAULT) {
            if (verboseEnabled) try {
                logInternal(message.build(), LogLevel.WARNING, logTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Checks neither flag, so a direct call always writes.
         */
        @JvmStatic
        fun logInternal(message: String, level: LogLevel, tag: LogTag) {
            // Writes to android.util.Log under the tag's text, at the priority of the level.
            when (level) {
                LogLevel.DEBUG -> Log.d(tag.tag, message)
                LogLevel.VERBOSE -> Log.v(tag.tag, message)
                LogLevel.INFO -> Log.i(tag.tag, message)
                LogLevel.ERROR -> Log.e(tag.tag, message)
                LogLevel.WARNING -> Log.w(tag.tag, message)
            }
        }
    }

    /**
     * logInternal maps each level to the android.util.Log priority of the same name.
     */
    enum class LogLevel {
        DEBUG,
        VERBOSE,
        INFO,
        ERROR,
        WARNING,
    }

    /**
     * Each entry carries the text used as the logcat tag; toString returns that text, so string
     * templates show the tag instead of the entry name.
     */
    enum class LogTag(val tag: String) {
        DEFAULT("ScreenKit:"),
        VERIFY("ScreenKit: Verify"),
        SESSION("ScreenKit: Session"),
        RECORDING("ScreenKit: Recording"),
        SESSION_UPLOAD("ScreenKit: Session Upload"),
        USER_PROPERTIES("ScreenKit: UserProperties"),
        EVENT("ScreenKit: Event"),
        OCCLUSION("ScreenKit: Occlusion"),
        SCREEN_RECORDING("ScreenKit: Screen Recording");

        override fun toString(): String {
            return tag
        }
    }
}
