package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logging;

/** Gradle's logger, shown at its default output level for messages at or above the level from embrace.logLevel. */
public final class Logger {

    private static LogLevel embraceLogLevel = LogLevel.WARN;

    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<?> type) {
        logger = Logging.getLogger(type);
    }

    public static Logger newLogger(Class<?> type) {
        return new Logger(type);
    }

    public static void setEmbraceLogLevel(LogLevel level) {
        embraceLogLevel = level;
    }

    public void info(String message) {
        if (LogLevel.INFO.compareTo(embraceLogLevel) >= 0) {
            logger.lifecycle(message);
        }
    }
}
