/*
 * Wraps a Gradle logger so that info messages appear only when the shared level allows them, and
 * then at lifecycle level.
 */
package io.embrace.android.gradle.swazzler

import org.gradle.api.logging.*

class Logger private constructor(type: Class<*>) {

    private val logger = Logging.getLogger(type)

    fun info(message: String) {
        // Gradle orders its levels DEBUG, INFO, LIFECYCLE, WARN, so this check is false at the
        // default WARN and true only at INFO or DEBUG.
        if (LogLevel.INFO >= embraceLogLevel) logger.lifecycle(message)
    }

    companion object {
        @JvmStatic
        var embraceLogLevel = LogLevel.WARN

        @JvmStatic
        fun newLogger(type: Class<*>) = Logger(type)
    }
}
