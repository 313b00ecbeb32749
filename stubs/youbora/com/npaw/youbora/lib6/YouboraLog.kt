// Stand-in for the NPAW Youbora library (lib6): its log, written to logcat under the tag "Youbora".
package com.npaw.youbora.lib6

import android.util.Log

class YouboraLog {
    /** How much is logged: a message goes out when its level is at least the level set. */
    enum class Level(val level: Int, val priority: Int) {
        ERROR(5, Log.ERROR),
        NOTICE(3, Log.INFO),
        DEBUG(2, Log.DEBUG),
        VERBOSE(1, Log.VERBOSE)
    }

    companion object {
        private var debugLevel = Level.ERROR

        @JvmStatic
        fun setDebugLevel(level: Level) {
            debugLevel = level
        }

        @JvmStatic
        fun error(message: String) = log(Level.ERROR, message)

        @JvmStatic
        fun notice(message: String) = log(Level.NOTICE, message)

        @JvmStatic
        fun debug(message: String) = log(Level.DEBUG, message)

        private fun log(level: Level, message: String) {
            if (level.level >= debugLevel.level) {
                Log.println(level.priority, "Youbora", message)
            }
        }
    }
}
